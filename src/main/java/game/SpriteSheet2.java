/*
 * Loads a 4-bit paletted sprite sheet from a chunk of a packed resource file and draws single
 * frames with Nokia DirectGraphics. drawFrame unpacks one frame through a chosen palette into a
 * static buffer of ARGB4444 colours and passes it to drawPixels. release drops the arrays, after
 * which the sheet cannot be drawn.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet2 {
	
	/**
	 * High flag bits of the frame argument, which drawFrame masks off with 0xffffff to get the
	 * index.
	 */
	public static int mirrorXFlag = 0x80000000;
	public static int mirrorYFlag = 0x40000000;

	/**
	 * A frame's width times height must fit in pixelBuffer.
	 */
	public static int bufferSize = 540;
	
	public short frameCount;
	private short frameX[];
	private short frameY[];
	private short frameWidth[];
	private short frameHeight[];
	private byte paletteIndex[];
	private int stride;
	private int rows;
	private byte pixels[];
	private short palettes[][];
	public int paletteCount;
	
	/**
	 * Shared by every sheet and refilled on each drawFrame call.
	 */
	static short[] pixelBuffer = new short[bufferSize];
	
	private SpriteSheet2() {
		
		
	}
	
	public final void drawFrame(Graphics g, int x, int y, int frame, int palette, int mirror) {
		
		DirectGraphics graphics = DirectUtils.getDirectGraphics(g);
		
		int ref = 0;
		
		// pixels are packed two per byte, so odd start/end columns need a half byte
		int base = this.paletteIndex[frame & 0xffffff] << 4;
		boolean misalignedStart = this.frameX[frame & 0xffffff] % 2 == 1;
		boolean misalignedEnd = (this.frameWidth[frame & 0xffffff] - this.frameX[frame & 0xffffff] % 2) % 2 == 1;
		
		int rowWidth = (this.frameWidth[frame & 0xffffff])  / 2;
		int offset = this.frameX[frame & 0xffffff] / 2;
		
		// rowWidth counts the whole bytes read between the edge half-bytes; e.g. x 3 and width 5
		// reads one low nibble, then two whole bytes.
		if (misalignedStart && !misalignedEnd) {
			
			rowWidth += 1;
		}
		
		// 0x2000 and 0x4000 are DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL; the anchor moves
		// back by the frame size.
		if ((frame & this.mirrorXFlag) != 0) {

			ref |= 0x2000;
			x -= this.frameWidth[frame & 0xffffff];
		}
		
		if ((frame & this.mirrorYFlag) != 0) {
			
			ref |= 0x4000;
			y -= this.frameHeight[frame & 0xffffff];
		}
		
		// Frames that lie wholly off screen return before unpacking.
		if (x > GameScreen.width + 8 || x + this.frameWidth[frame & 0xffffff] < 0 || y > GameScreen.height || y + frameHeight[frame & 0xffffff] < 0) {
			
			return;
		}
		
		int index = 0;
			
		for (int j = this.frameY[frame & 0xffffff]; j < this.frameY[frame & 0xffffff] + this.frameHeight[frame & 0xffffff]; j++) {
			
			int i = 0;
			
			if (misalignedStart) {
				
				// The left pixel is the high nibble, so an odd start takes a lone low nibble; base
				// selects the frame's 16-colour block.
				pixelBuffer[index] = this.palettes[palette][base + (this.pixels[j * this.stride + offset] & 0xf)];
				index++;
				i = 1;
			}
			
			for (; i < rowWidth; i++) {

				byte pixel = this.pixels[j * this.stride + i + offset];
				pixelBuffer[index] = this.palettes[palette][base + ((pixel >> 4) & 0xf)];
				index++;
				pixelBuffer[index] = this.palettes[palette][base + (pixel & 0xf)];
				index++;
			}
			
			if (misalignedEnd) {
				
				pixelBuffer[index] = this.palettes[palette][base + ((this.pixels[j * this.stride + i + offset] >> 4) & 0xf)];
				index++;
			}
		}
		
		// The scan length equals the frame width because rows are packed without padding.
		graphics.drawPixels(pixelBuffer, true, 0, this.frameWidth[frame & 0xffffff], x, y, this.frameWidth[frame & 0xffffff], this.frameHeight[frame & 0xffffff], ref | mirror, DirectGraphics.TYPE_USHORT_4444_ARGB);
		
		return;
	}
	
	public final void release() {
		
		this.frameX = null;
		this.frameY = null;
		this.frameWidth = null;
		this.frameHeight = null;
		this.paletteIndex = null;
		this.pixels = null;

		if (this.palettes != null) {

			for (int i = 0; i < this.paletteCount; i++) {

				this.palettes[i] = null;
			}

			this.palettes = null;
		}
	}
	
	
	public static SpriteSheet2 load(int which) {
		
		SpriteSheet2 sheet = new SpriteSheet2();
		
		try {
			
			// Layout: version byte 0x10, frame records, palettes of 16 colours per block, then
			// stride, rows and pixels; any failure returns null.
			InputStream stream = GameMIDlet.openChunk("/res/p.ptx", which);
			
			if (GameMIDlet.readByte(stream) != 0x10) {
				
				return null;
			}
			
			sheet.frameCount = GameMIDlet.readShort(stream);
			
			sheet.frameX = new short[sheet.frameCount];
			sheet.frameY = new short[sheet.frameCount];
			sheet.frameWidth = new short[sheet.frameCount];
			sheet.frameHeight = new short[sheet.frameCount];
			sheet.paletteIndex = new byte[sheet.frameCount];
			
			for (int i = 0; i < sheet.frameCount; i++) {
				
				sheet.paletteIndex[i] = GameMIDlet.readByte(stream);
				sheet.frameX[i] = GameMIDlet.readShort(stream);
				sheet.frameY[i] = GameMIDlet.readShort(stream);
				sheet.frameWidth[i] = GameMIDlet.readByte(stream);
				
				// Sizes are stored as unsigned bytes.
				if (sheet.frameWidth[i] < 0) {
					
					sheet.frameWidth[i] += 256;
				}
				
				sheet.frameHeight[i] = GameMIDlet.readByte(stream);
				
				if (sheet.frameHeight[i] < 0) {
					
					sheet.frameHeight[i] += 256;
				}
			}
			
			sheet.paletteCount = GameMIDlet.readByte(stream);
			byte colorCount = GameMIDlet.readByte(stream);
			sheet.palettes = new short[sheet.paletteCount][colorCount << 4];
			
			for (int i = 0; i < sheet.paletteCount; i++) {
				
				for (int k = 0; k < colorCount << 4; k++) {
					
					sheet.palettes[i][k] = GameMIDlet.readShort(stream);
				}			
			}
			
			sheet.stride = GameMIDlet.readShort(stream);
			sheet.rows = GameMIDlet.readShort(stream);
			
			// Stride is read in pixels and halved to bytes.
			sheet.stride /= 2;
			
			sheet.pixels = new byte[sheet.stride * sheet.rows];
			
			new DataInputStream(stream).readFully(sheet.pixels);
			
			stream.close();
						
			return sheet;
			
		} catch (Exception e) {
			
			 return null;
		}
	}
	
	
}
