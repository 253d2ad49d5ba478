/*
 * Moves, draws and resolves hits for a Sprite whose behaviour is chosen by kind and whose life
 * runs through facing states switched by applyFacing. Positions are fixed point with 10 fraction
 * bits, as the shift in render shows, so 1024 units are one pixel. think runs the state machine on
 * each tick: facing 0 covers travel and wall tests, facings 3, 4 and 5 form a timed sequence, and
 * facings 1, 2, 5, 8 and 9 end in deactivate. attack rolls damage from target's stats against any
 * creature the unit touches.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Short-lived effect or projectile. kind selects its behaviour and target supplies the damage
 * range.
 */
public final class Unit extends Sprite
{
    public Creature target;
    public int kind;
    public int timer;
    public int counter2;
    /**
     * One period of a sine in 24 steps of 15 degrees, scaled so the peak is 1024.
     */
    public static final int waveTable[] = {
            0, 265, 511, 724, 886, 989, 1024, 989, 886, 724, 511, 265, 0, -265, -511, -724, -886, -989, -1024, -989, -886, -724, -511, -265
        };
    /**
     * render picks an entry by ring radius r / 4.
     */
    public static final int colorTable[] = { 0x84FF, 0xCCFF, 0xF0FF, 0xFFFFFF, 0x17F0FF };

    public Unit(int id, SpriteSheet sprite)
    {
        super(id, sprite);
    }

    public final void move()
    {
        super.move();
        if (kind == 4)
        {
            // Index timer + 6 is a quarter period ahead, so X follows a cosine and the unit
            // circles the hero at 1024 * 18 units, which is 18 pixels. At timer 0 it sits 18
            // pixels to the right. counter2 counts the ticks down and switches to facing 2 exactly
            // at 0.
            posX = world.hero.posX + waveTable[(timer + 6) % 24] * 18;
            posY = world.hero.posY + waveTable[timer % 24] * 18;
            timer++;
            counter2--;
            if (counter2 == 0)
            {
                applyFacing(2);
            }
        }
        else if (kind == 6)
        {
            // Kind 6 stays pinned one unit below the hero.
            posX = world.hero.posX;
            posY = world.hero.posY + 1;
        }
    }

    public final void render(Graphics g, int cameraX, int cameraY)
    {
        if (kind == 5 || kind == 6)
        {
            super.render(g, cameraX, cameraY);
            return;
        }
        if (kind == 8)
        {
            g.setClip(0, 0, GameScreen.width, GameScreen.height);
            int rx = (posX >> 10) - cameraX + left;
            int ry = (posY >> 10) - cameraY + top;
            int r = 0;
            // Radii start at 0, or at counter2 / 3 once that exceeds 3, and stop below 12 -
            // counter2 / 3, so the rings thin from both sides as counter2 grows. With counter2 at
            // 6 the radii are 0, 2, 4, 6 and 8. Each radius is drawn three times: full size, one
            // pixel smaller, and one pixel smaller shifted by a pixel.
            if (counter2 / 3 > 3)
            {
                r = counter2 / 3;
            }
            while (r < 12 - counter2 / 3)
            {
                g.setColor(colorTable[r / 4]);
                g.drawRoundRect(rx - r / 2, ry - r / 2, right - left + r, bottom - top + r, right - left + r,
                    bottom - top + r);

                g.drawRoundRect(rx - r / 2, ry - r / 2, right - left + r - 1, bottom - top + r - 1, right - left + r - 1,
                    bottom - top + r - 1);
                g.drawRoundRect(rx - r / 2 + 1, ry - r / 2 + 1, right - left + r - 1, bottom - top + r - 1,
                    right - left + r - 1, bottom - top + r - 1);
                r += 2;
            }
            return;
        }
        // Other kinds are drawn 16 pixels (16384 units) above their position. The shift is undone
        // at once, so movement and collision are unaffected.
        posY -= 16384;
        super.render(g, cameraX, cameraY);
        posY += 16384;
    }

    public final void attack(Creature creature)
    {
        // A kind 5 unit in facing 4 hurts only once its timer is at most 2, in the last ticks of
        // that state. A creature whose action is 4 is never hit.
        if ((kind != 5 || facing != 4 || timer <= 2) && creature.action != 4)
        {
            if (collidesWith(creature))
            {
                // The roll runs from stats[2] to stats[3] - 1, and stats[3] must exceed stats[2].
                // The result is then cut by a percentage: kind 4 and 5 read stats[8], 6 to 8
                // read stats[9]. For example, 50 with 20 gives 40.
                int dmg = target.stats[2]
                    + GameMIDlet.randomInt(target.stats[3] - target.stats[2]);
                creature.takeDamage(dmg * (100 - creature.stats[7 + kind / 3]) / 100, kind);
                // After a hit, every kind except 8 stops and moves onto the creature, one pixel
                // below it. All of them except kind 4 also switch to facing 1.
                if (kind != 8)
                {
                    if (kind != 4)
                    {
                        applyFacing(1);
                    }
                    if (kind == 7 && creature.hp > 0)
                    {
                        // When kind is 7 the creature must be a Monster, or this cast throws.
                        Monster monster = (Monster) creature;
                    	// A surviving monster gets phase 4 and action 5, with its cooldown set
                    	// from this unit's timer. Its current skin is saved in armor and replaced
                    	// by the sheet's last palette.
                    	monster.phase = 4;
                        creature.action = 5;
                    	monster.cooldown = timer;
                    	monster.armor = creature.skin;
                    	creature.setSkin(creature.sheet.sprite.paletteCount - 1);
                    	creature.setFlash(0, 0);
                    }
                    nextVelX = nextVelY = 0;
                    posX = creature.posX;
                    posY = creature.posY + 1024;
                }
            }
        }
    }

    public final void think()
    {
        switch (facing)
        {
        case 0:
            if (kind == 8)
            {
                // If timer and counter2 start at 0, timer goes 0, 3, 9 and the unit is deactivated
                // on the third tick, when counter2 reaches 9. The box grows with timer, so at 9 it
                // spans -7..7 across and -4..9 down.
                timer += counter2;
                counter2 += 3;
                if (counter2 > 6)
                {
                    deactivate();
                }
                left = - (right = timer * 5 / 6);
                top = - (bottom = 5 + timer / 2) + 5;
                return;
            }
            // The first flight tick records the start point in counter and aux. A counter of 0
            // means no start is recorded, so resetting it to 0 re-arms this step.
            if (counter == 0)
            {
                counter = posX;
                aux = posY;
                return;
            }
            // Give up once the unit has travelled too far from its start point.
            if (counter - posX > 92160 || counter - posX < -92160
                    || aux - posY > 92160 || aux - posY < -92160)
            {
                applyFacing(2);
                counter = 0;
            }
            else if (kind == 5)
            {
                // Kind 5 flies until timer falls to 1, then stops vertically and enters facing 3,
                // which leads to 4 and then 5.
                if (--timer == 1)
                {
                    nextVelY = 0;
                    counter = 0;
                    applyFacing(3);
                }
            }
            else
            {
                // state gives the direction of travel: 0 right, -2147483648 (bit 31, the same
                // value as the horizontal-flip flag) left, 1 down and 2 up. On touching the
                // background the unit is shifted by a fixed amount: 5 pixels right or left, 4 up
                // when moving down, or 6 right and 20 down when moving up. It then stops and
                // enters facing 1.
                switch (state)
                {
                case 0:
                    if (collideRight(world.background, 1))
                    {
                        posX += 5120;
                        applyFacing(1);
                        nextVelX = nextVelY = 0;
                    }
                    break;

                case -2147483648:
                    if (collideLeft(world.background, 1))
                    {
                        posX -= 5120;
                        applyFacing(1);
                        nextVelX = nextVelY = 0;
                    }
                    break;

                case 1:
                    if (collideDown(world.background, 1))
                    {
                        posY -= 4096;
                        applyFacing(1);
                        nextVelX = nextVelY = 0;
                    }
                    break;

                case 2:
                    if (collideUp(world.background, 1))
                    {
                        posX += 6144;
                        posY += 20480;
                        applyFacing(1);
                        nextVelX = nextVelY = 0;
                    }
                    break;
                }
            }
            return;

        case 9:
            if (--timer == 0)
            {
                deactivate();
                // When the facing 9 countdown ends, the hero's stats[6] goes back to savedAttack.
                world.hero.stats[6] = world.hero.savedAttack;
            }
            break;

        case 1:
        case 2:
        case 5:
        case 8:
            if (isAnimEnded())
            {
                deactivate();
            }
            break;

        case 3:
            if (isAnimEnded())
            {
                applyFacing(4);
                // Facing 4 holds for 16 ticks before facing 5, and the unit is deactivated when
                // facing 5's animation ends.
                timer = 16;
            }
            break;

        case 4:
            if (--timer == 0)
            {
                applyFacing(5);
            }
            break;
        }
    }
}
