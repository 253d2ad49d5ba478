/*
 * Base for positioned, animated sprites. Coordinates are fixed point with 10 fractional bits, and
 * the facing word selects the animation in its low 24 bits and mirrors it with bits 31 and 30.
 * applyFacing() derives the collision box and animation length from the sheet, and advanceFrame()
 * steps through it. The collide methods adjust velocity so that the box stops just outside a
 * blocking tile before move() adds it to the position. render() draws only frames whose bounds fit
 * on the screen.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class Sprite 
{
	public boolean active, paused;
	
	protected int typeId;

	protected SpriteSheet sheet; //tileset for this Sprite
	protected boolean looping;
	
	protected int facing;
	
	protected boolean animEnded;
	protected int frameIndex; //current frame index
	protected short frameDelay; //length of the current animation in ticks
	protected int left, right, top,	bottom; //AABB rectangle, affected by flip
	
	
	public int cellIndex, posX, posY, velX, velY, nextVelX, nextVelY, counter, aux, variant, skin;
	
	public static GameScreen world;
	public int state = -1;
	
	public Sprite(int typeId, SpriteSheet tiles)
	{
		this.typeId = typeId;
		this.sheet = tiles;
		active = false; //inactive by default; call deactivate() to switch off
		looping = true; //looping means the animation rewinds when reaching the end
	}
	/**
	 * Takes whole-pixel coordinates and clears all motion, so stale velocities from earlier use do
	 * not carry over.
	 */
	public final boolean spawn(int facing, int x, int y, int skin)
	{
	
		applyFacing(facing);
		
		posX = (x<<10);
		posY = (y<<10);
		velY = velX = nextVelY = nextVelX = 0;
		this.variant = 0;
		this.skin = skin;

		return true;
	}
	/**
	 * Reads the facing from byte 5, x and y as 2-byte values at offsets 1 and 3, and the skin from
	 * byte 6.
	 */
	public boolean loadFromBytes(byte data[])
	{
		return this.spawn(data[5], GameMIDlet.bytesToInt(data, 1, 2), GameMIDlet.bytesToInt(data, 3, 2), data[6] );
	}
	public final void deactivate()
	{
		active = false;
	}
	public void dispose()
	{
		
	}
	/**
	 * The full word is stored in facing even when the frame index is out of range; in that case
	 * the box, length and frame counter keep their previous values. Mirroring negates and swaps
	 * the box edges.
	 */
	public final void applyFacing(int dirValue)
	{
		facing = dirValue;
		dirValue &= 0x00ffffff;
		if(dirValue < 0 || dirValue >= sheet.frameCount)
		{
			return;
		}
		//bit 31 mirrors horizontally, bit 30 vertically
		if((facing & 0x80000000) == 0)
		{
			left = sheet.frameStep[dirValue];
			right = sheet.frameType[dirValue];
		}
		else
		{
			left = -sheet.frameType[dirValue];
			right = -sheet.frameStep[dirValue];
		}
		if((facing & 0x40000000) == 0)
		{
			top = sheet.frameMode[dirValue];
			bottom = sheet.frameAlpha[dirValue];
		}
		else
		{
			top = -sheet.frameAlpha[dirValue];
			bottom = -sheet.frameMode[dirValue];
		}
		this.frameDelay = this.sheet.frameLengths[dirValue];
		frameIndex = 0;
		animEnded = false;
	}
	/**
	 * A non-looping animation stays on its last frame. animEnded remains true until applyFacing()
	 * resets it.
	 */
	public final void advanceFrame()
	{
		++frameIndex;
		if(frameIndex >= frameDelay)
		{
			if(this.looping)
			{
				frameIndex = 0;
			}
			else
			{
				--frameIndex;
			}
			animEnded = true; // animation reached its end
		}
	}
	public final boolean isAnimEnded()
	{
		return animEnded;
	}
	public void move()
	{
		advanceFrame();
		velX = nextVelX;
		velY = nextVelY;
		posX += velX;
		posY += velY;
	}
	public void think() 
	{

	}
	/**
	 * Culls against the screen in pixels relative to the camera offset cx, cy. The horizontal
	 * extent comes from boundsY1 and boundsX1, which are negated when bit 31 mirrors the frame.
	 */
	public void render(Graphics g, int cx, int cy)
	{
		if(!active)
		{
			return;
		}
		int drawSX = posX>>10, drawSY = posY>>10, tempL, tempR, tempT, tempB;
		
		drawSX -= cx;
		drawSY -= cy;
		
		int flip = facing & 0x80000000;
		int reverse = facing & 0x40000000;
		if(flip != 0)
		{
			tempR = -sheet.boundsY1;
			tempL = -sheet.boundsX1;
		}
		else
		{
			tempR = sheet.boundsX1;
			tempL = sheet.boundsY1;
		}
		if(drawSX + tempL >= 0 && drawSX + tempR <=  GameScreen.width)
		{
			if(reverse != 0)
			{
				tempB = -sheet.boundsY2;
				tempT = -sheet.boundsX2;
			}
			else
			{
				tempB = sheet.boundsX2;
				tempT = sheet.boundsY2;
			}
			if(drawSY + tempT >= 0 && drawSY + tempB <= GameScreen.height)
			{
				sheet.drawFrame(g, drawSX,drawSY, facing, frameIndex, skin, variant);
			}
		}
	}
	/**
	 * A box with zero width or height never collides.
	 */
	public final boolean collidesWith(Sprite second) //AABB collisions
	{
		return (left != right && top != bottom && second.left != second.right && second.top != second.bottom) && 
			overlaps( (second.posX>>10) + second.left, (second.posY>>10) + second.top,(second.posX>>10) + second.right,(second.posY>>10) + second.bottom);
	}
	public final boolean overlaps(int left, int top, int right, int bottom)
	{
		int x = posX>>10;
		int y = posY>>10;
		return x+this.right >= left && x+this.left <= right && top <= y+this.bottom && y+this.top <= bottom;
	}
	/**
	 * Probes the left edge at the next position, one sample per cell height between the top and
	 * bottom edges inset by a pixel. Tiles whose value is at most level do not block.
	 */
	public final boolean collideLeft(TileMap map, int level)
	{
		int x, y, start, end;
		if(velX >= 0)
		{
			return false;	
		}
		x = ((posX+velX)>>10) + left;
		start = ((posY+velY)>>10) + top + 1;
		end = ((posY+velY)>>10) + bottom - 1;
		for( y = start; y <= end; y += map.cellH)
		{
			if( map.collisionAt(x, y) > level)
			{
				nextVelX = 0;
				// posX is snapped to a whole pixel so the computed velocity lands exactly. Shift
				// binds after the additions: with cellW 16 and x 37, the left edge is placed at
				// 37/16*16+16+1 = 49.
				posX &= 0xfffffc00;
				velX = (x/map.cellW)*map.cellW+map.cellW+1<<10;
				velX -= (posX+(left<<10));
				return true;
			}	
		}
		return false;
	}		
	public final boolean collideRight(TileMap map, int level)
	{
		int x, y, start, end;
		if(velX <= 0)
		{
			return false;	
		}
		x = ((posX+velX)>>10) + right;
		start = ((posY+velY)>>10) + top + 1;
		end = ((posY+velY)>>10) + bottom - 1;
		for( y = start; y <= end; y += map.cellH)
		{
			if( map.collisionAt(x, y) > level)
			{
				nextVelX = 0;
				posX &= 0xfffffc00;
				velX = (x/map.cellW)*map.cellW-1<<10;
				velX -= (posX+(right<<10));
				return true;
			}	
		}
		return false;
	}
	/**
	 * Despite its name, this checks the bottom edge when moving down (velY ≥ 0). It places the
	 * bottom one pixel above the blocking cell by making velY the full distance from posY.
	 */
	public final boolean collideUp(TileMap map, int level)
	{
		int x, y, start, end;
		if(velY < 0)
		{
			return false;	
		}
		y = ((posY+velY)>>10) + bottom;
		start = ((posX+velX)>>10) + left + 1;
		end = ((posX+velX)>>10) + right - 1;
		for( x = start; x <= end; x += map.cellW)
		{
			if( map.collisionAt(x, y) > level)
			{
				nextVelY = 0;
				velY = (y/map.cellH)*map.cellH-1-bottom<<10;
				velY -= posY;
				return true;
			}	
		}
		return false;
	}
	/**
	 * Checks the top edge when velY ≤ 0 and places it one pixel below the blocking cell.
	 */
	public final boolean collideDown(TileMap map, int level)
	{
		int x, y, start, end;
		if(velY > 0)
		{
			return false;	
		}
		y = ((posY+velY)>>10) + top;
		start = ((posX+velX)>>10) + left + 1;
		end = ((posX+velX)>>10) + right - 1;
		for( x = start; x <= end; x += map.cellW)
		{
			if( map.collisionAt(x, y) > level)
			{
				nextVelY = 0;
				velY = (y/map.cellH)*map.cellH+map.cellH+1-top<<10;
				velY -= posY;
				return true;
			}	
		}
		return false;
	}
	/**
	 * A skin index outside the sheet's palette count is ignored and the current skin is kept.
	 */
	public final void setSkin(int skin)
	{
		if(skin < sheet.sprite.paletteCount)
		{
			this.skin = skin;
		}
	}
}
