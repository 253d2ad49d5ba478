/*
 * Gives a sprite combat behaviour: a facing with a matching melee box, a blinking colored marker,
 * hit and damage rolls, and skill projectiles. Positions are fixed point with 10 fractional bits,
 * so >> 10 gives pixels and 1024 is one pixel. The inherited state field holds the facing, coded
 * Integer.MIN_VALUE left, 0 right, 1 up, 2 down; setStateAndDir and aimAt keep facing, melee box
 * and animation row in step. A subclass moves the body and then calls move so the effect sprite
 * follows, and calls updateFlash each tick to run blinks started by setFlash or castSkill.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class Creature extends Sprite {
   /**
    * Melee box in pixels relative to the position, rebuilt by setHitBox from the facing; equal
    * bounds on an axis make canAttackEntity and canBump return false.
    */
   int hitX0;
   int hitX1;
   int hitY0;
   int hitY1;
   /**
    * Up to 4, setStateAndDir shows animation row action * 3 plus the facing's low byte; 3 is the
    * swing in which hits land, 4 is set by a non-lethal hit, 6 and above zero the collision box,
    * and 7 hides the creature in render.
    */
   public int action;
   public int hp;
   public int maxHp;
   public int level;
   public int kind;
   /**
    * Indexes read here: 0 and 1 bound the damage roll, 4 raises hit chance, 5 raises critical
    * chance, 6 lowers an attacker's hit chance, and 25, read only on type 0, is damage returned to
    * an attacker.
    */
   public int[] stats;
   public Sprite effectSprite;
   public int flashTimer;
   public int flashIndex;
   public int flashColor;
   /**
    * Index 0 is the resting color, shown between blinks and after a flash ends.
    */
   public int[] flashColors = new int[]{0, 8355711, 16711680, 255};
   public int lastDamage;

   public Creature(int type, SpriteSheet sheet) {
      super(type, sheet);
      this.effectSprite = new Sprite(1, Stage.tileSets[1]);
      this.effectSprite.active = true;
   }

   /**
    * The index picks the blink color and duration is the tick count updateFlash runs down; with
    * index 0 updateFlash does nothing and the marker keeps color 0.
    */
   public final void setFlash(int index, int duration) {
      this.flashIndex = index;
      this.flashColor = this.flashColors[index];
      this.flashTimer = duration;
   }

   public final void updateFlash() {
      if (this.flashIndex > 0) {
         // The blink color shows only when timer % 4 is 3, one tick in four; a duration of 8 shows
         // it at 7 and 3.
         this.flashColor = this.flashTimer % 4 > 2 ? this.flashColors[this.flashIndex] : this.flashColors[0];
         --this.flashTimer;
         if (this.flashTimer <= 0) {
            this.setFlash(0, 0);
            // Ending the flash also resets the effect sprite's facing, so a skill effect lasts as
            // long as its flash.
            this.effectSprite.applyFacing(0);
         }
      }

   }

   /**
    * Only the effect sprite moves here, onto the current position; Monster.move updates posX and
    * posY first and then calls this.
    */
   public void move() {
      this.effectSprite.posX = this.posX;
      this.effectSprite.posY = this.posY;
      this.effectSprite.move();
   }

   public void dispose() {
      super.dispose();
      if (this.stats != null) {
         this.stats = null;
      }

   }

   public void render(Graphics g, int offsetX, int offsetY) {
      // Action 6 skips the body so a subclass can draw its death effect instead.
      if (this.action != 7) {
         if (this.action < 6) {
            g.setColor(this.flashColor);
            // A 10 by 6 pixel rounded rectangle centred on the position, in the current flash
            // color, drawn under the sprite.
            g.fillRoundRect((this.posX >> 10) - 5 - offsetX, (this.posY >> 10) - 3 - offsetY, 10, 6, 8, 4);
            super.render(g, offsetX, offsetY);
         }

      }
   }

   /**
    * Each box reaches 12 pixels ahead and 8 pixels to each side of the facing axis; any other dir
    * keeps the previous box.
    */
   public final void setHitBox(int dir) {
      switch(dir) {
      case -2147483648:
         this.hitX0 = -12;
         this.hitX1 = 0;
         this.hitY0 = -8;
         this.hitY1 = 8;
         return;
      case 0:
         this.hitX0 = 0;
         this.hitX1 = 12;
         this.hitY0 = -8;
         this.hitY1 = 8;
         return;
      case 1:
         this.hitX0 = -8;
         this.hitX1 = 8;
         this.hitY0 = -12;
         this.hitY1 = 0;
         return;
      case 2:
         this.hitX0 = -8;
         this.hitX1 = 8;
         this.hitY0 = 0;
         this.hitY1 = 12;
      default:
      }
   }

   public final void setStateAndDir(int newState, int dir) {
      this.action = newState;
      if (this.state != dir) {
         this.setHitBox(dir);
      }

      // Actions above 4 keep the old facing and zero the collision box, so overlap tests against
      // this creature fail while it dies or is gone.
      if (newState <= 4) {
         this.state = dir;
         // low byte picks the frame row, high bits keep the flip flags
         this.applyFacing(newState * 3 + (dir & 255) | dir & 0xf0000000);
      } else {
         this.bottom = 0;
         this.top = 0;
         this.right = 0;
         this.left = 0;
      }

   }

   /**
    * A hit lands only on frame 2 of a swing with both boxes non-empty; type 0 is cast to Player
    * and a player with action -1 is never hit.
    */
   public final boolean canAttackEntity(Sprite target) {
      if (this.action == 3 && this.hitX0 != this.hitX1 && this.hitY0 != this.hitY1 && target.left != target.right && target.top != target.bottom) {
         if (this.frameIndex != 2) {
            return false;
         } else if (target.typeId == 0 && ((Player)target).action == -1) {
            return false;
         } else {
            return target.overlaps((this.posX >> 10) + this.hitX0, (this.posY >> 10) + this.hitY0, (this.posX >> 10) + this.hitX1, (this.posY >> 10) + this.hitY1);
         }
      } else {
         return false;
      }
   }

   // Sets the walking velocity towards the point and returns the number of steps needed.
   public final int aimAt(int targetX, int targetY) {
      this.nextVelX = targetX - this.posX;
      this.nextVelY = targetY - this.posY;
      int distX = this.nextVelX;
      int distY = this.nextVelY;
      if (distX < 0) {
         distX = -distX;
      }

      if (distY < 0) {
         distY = -distY;
      }

      // A zero distance becomes 1 so the divisions below never divide by zero; the sign term
      // nextVel / dist is then 0 on that axis.
      if (distX == 0) {
         distX = 1;
      }

      if (distY == 0) {
         distY = 1;
      }

      int dir;
      int steps;
      // The longer axis moves 3072 (3 pixels) per step and the other is scaled to keep the line:
      // dx 30720 and dy -10240 give dir 0, 10 steps, nextVelX 3072 and nextVelY -1024. Under 3
      // pixels returns 0 steps.
      if (distX > distY) {
         dir = this.nextVelX > 0 ? 0 : Integer.MIN_VALUE;
         steps = distX / 3072;
         this.nextVelX = 3072 * (this.nextVelX / distX);
         this.nextVelY = this.nextVelY / distY * (distY * 3072 / distX);
      } else {
         dir = this.nextVelY > 0 ? 2 : 1;
         steps = distY / 3072;
         this.nextVelY = 3072 * (this.nextVelY / distY);
         this.nextVelX = this.nextVelX / distX * (distX * 3072 / distY);
      }

      // The walk row (action 1 times 3) is shown without changing action.
      if (this.nextVelX != 0 || this.nextVelY != 0 || dir != this.state || this.action != 1) {
         this.setHitBox(dir);
         this.state = dir;
         this.applyFacing(3 + (dir & 255) | dir & 0xf0000000);
      }

      return steps;
   }

   /**
    * Bumping needs this creature not swinging, both boxes non-empty and the other not dying; the
    * reach is a 32 pixel square centred here.
    */
   public final boolean canBump(Creature other) {
      if (this.action != 3 && this.hitX0 != this.hitX1 && this.hitY0 != this.hitY1 && other.left != other.right && other.top != other.bottom && other.action < 6) {
         if (other.typeId == 0 && other.action == -1) {
            return false;
         } else {
            return other.overlaps((this.posX >> 10) - 16, (this.posY >> 10) - 16, (this.posX >> 10) + 16, (this.posY >> 10) + 16);
         }
      } else {
         return false;
      }
   }

   public boolean attack(Creature target) {
      // Critical chance in percent is s5² * 100 / (s5² + 40000): 0 for a stat of 10, 50 for 200,
      // and always below 100.
      int critical = GameMIDlet.randomInt(100) < this.stats[5] * this.stats[5] * 100 / (this.stats[5] * this.stats[5] + 40000) ? 1 : 0;
      int hitChance;
      // hit chance in percent, clamped to 5..95
      if ((hitChance = this.stats[4] * 200 * this.level / ((this.stats[4] + target.stats[6]) * (this.level + target.level))) < 5) {
         hitChance = 5;
      } else if (hitChance > 95) {
         hitChance = 95;
      }

      // A miss gets a second roll only on a critical. Equal hit and defence stats at equal levels
      // give 200 * s * L / (2s * 2L) = 50 percent.
      if (GameMIDlet.randomInt(100) > hitChance) {
         if (critical == 0) {
            return false;
         }

         if (GameMIDlet.randomInt(100) > hitChance) {
            return false;
         }
      }

      int damage;
      // A critical roll below the midpoint of stats[0]..stats[1] is rolled again over a range one
      // wider, keeping the higher value.
      if ((damage = this.stats[0] + GameMIDlet.randomInt(this.stats[1] - this.stats[0])) < (this.stats[1] + this.stats[0]) / 2 && critical != 0) {
         int reroll;
         if ((reroll = this.stats[0] + GameMIDlet.randomInt(this.stats[1] - this.stats[0] + 1)) > damage) {
            damage = reroll;
         }
      }

      target.takeDamage(damage, 0);
      if (target.typeId == 0 && target.stats[25] > 0) {
         this.takeDamage(target.stats[25], 0);
      }

      return true;
   }

   public void takeDamage(int amount, int damageType) {
      // Here hp may reach zero or below with nothing more done; Monster.takeDamage handles death.
      this.hp -= amount;
      if (this.hp > 0) {
         // A non-lethal hit shows the hurt state unless the type is 7 or action is 2 or 5; only
         // type 0 plays the sound.
         if (damageType != 7 && this.action != 2 && this.action != 5) {
            this.setStateAndDir(4, this.state);
         }

         if (damageType == 0) {
            GameScreen.playSound(2, 200);
         }

      }
   }

   public final void castSkill(int count, int power) {
      // Kinds 3 to 5 spawn count projectiles living 24 + 3 * count, kinds 7 and 8 spawn one whose
      // lifetime scales with power, and other kinds do nothing.
      switch(this.kind) {
      case 3:
      case 4:
      case 5:
         // A non-player caster needs a focus because kind 3 shots aim at it; without one the flash
         // is cleared and nothing spawns.
         if (this.typeId != 0 && Sprite.world.focus == null) {
            this.setFlash(0, 0);
         } else {
            if (this.kind == 4) {
               this.setFlash(2, 24 + 3 * count);
            } else {
               this.setFlash(2, 8);
            }

            this.spawnProjectiles(count, 24 + 3 * count);
         }
         break;
      default:
         break;
      case 7:
         this.setFlash(3, 8);
         this.spawnProjectiles(1, power * 6);
         break;
      case 8:
         this.setFlash(3, 8);
         this.spawnProjectiles(1, power * 3);
      }

   }

   public final void spawnProjectiles(int count, int lifetime) {
      // angle index into Unit.waveTable (24 steps per turn)
      int angle = 0;
      Unit projectile;
      // Kinds 4 and 5 start from the facing's angle; a state that is none of the four facings
      // keeps the random angle.
      if (this.kind == 5 || this.kind == 4) {
         angle = GameMIDlet.randomInt(24);
         switch(this.state) {
         case Integer.MIN_VALUE:
            angle = 12;
            break;
         case 0:
            angle = 0;
            break;
         case 1:
            angle = 6;
            break;
         case 2:
            angle = 18;
         }
      }

      for(int n = 0; n < count; ++n) {
         // With no free cell that projectile is skipped, so fewer than count may spawn.
         if ((projectile = (Unit)Stage.findFreeCell(1)) != null) {
            projectile.spawn(0, this.posX >> 10, (this.posY >> 10) + 1, 0);
            projectile.active = true;
            projectile.target = this;
            projectile.state = this.state;
            projectile.kind = this.kind;
            switch(this.kind) {
            // Kind 3 lines shots up across the facing at 7168 (7 pixels) per tick; count 3
            // sideways gives x offsets 2, 0, -2 and y offsets -8, 0, 8 pixels.
            case 3:
               switch(this.state) {
               case Integer.MIN_VALUE:
                  projectile.nextVelX = -7168;
                  projectile.posX = this.posX + ((count - 1) * 2 / 2 - n * 2 << 10);
                  projectile.posY = this.posY + ((1 - count + 2 * n) * 4 << 10);
                  break;
               case 0:
                  projectile.nextVelX = 7168;
                  projectile.posX = this.posX + ((count - 1) * 2 / 2 - n * 2 << 10);
                  projectile.posY = this.posY + ((1 - count + 2 * n) * 4 << 10);
                  break;
               case 1:
                  projectile.nextVelY = -7168;
                  projectile.posX = this.posX + ((1 - count + 2 * n) * 4 << 10);
                  break;
               case 2:
                  projectile.nextVelY = 7168;
                  projectile.posX = this.posX + ((1 - count + 2 * n) * 4 << 10);
               }

               projectile.setSkin(0);
               // A non-player caster aims each shot at the focus, splitting 7168 between axes by
               // |dx| / (|dx| + |dy|); an axis with zero distance keeps the velocity set above,
               // and the caster's nextVel is only scratch and is cleared.
               if (this.typeId != 0) {
                  this.nextVelX = Sprite.world.focus.posX - this.posX;
                  this.nextVelY = Sprite.world.focus.posY - this.posY;
                  int distX = this.nextVelX;
                  int distY = this.nextVelY;
                  if (distX < 0) {
                     distX = -distX;
                  }

                  if (distY < 0) {
                     distY = -distY;
                  }

                  if (distX != 0) {
                     projectile.nextVelX = 7168 * distX / (distX + distY) * (this.nextVelX / distX);
                  }

                  if (distY != 0) {
                     projectile.nextVelY = 7168 * distY / (distX + distY) * (this.nextVelY / distY);
                  }

                  this.nextVelX = 0;
                  this.nextVelY = 0;
               }
               break;
            // Kind 4 places shots 18 table units out on a ring, x reading the table a quarter turn
            // ahead of y, spaced 24 / count angle steps; the angle goes to timer and the lifetime
            // to counter2.
            case 4:
               projectile.timer = angle;
               projectile.counter2 = lifetime;
               projectile.posX += 18 * Unit.waveTable[(angle + 6) % 24];
               projectile.posY += 18 * Unit.waveTable[angle % 24];
               angle = (angle + 24 / count) % 24;
               break;
            // Kind 5 starts shots 98 pixels above the ring point, falling 14 pixels per tick.
            case 5:
               projectile.state = 2;
               projectile.nextVelY = 14336;
               projectile.posX += 18 * Unit.waveTable[(angle + 6) % 24];
               projectile.posY += -100352 + 18 * Unit.waveTable[angle % 24];
               projectile.timer = 7;
               angle = (angle + 24 / count) % 24;
               break;
            case 7:
               switch(this.state) {
               case Integer.MIN_VALUE:
                  projectile.nextVelX = -7168;
                  break;
               case 0:
                  projectile.nextVelX = 7168;
                  break;
               case 1:
                  projectile.nextVelY = -7168;
                  break;
               case 2:
                  projectile.nextVelY = 7168;
               }

               projectile.timer = lifetime;
               projectile.setSkin(1);
               break;
            // Kind 8 starts 2 pixels above the caster with no velocity set here.
            case 8:
               projectile.timer = 18;
               projectile.counter2 = 3;
               projectile.posY -= 2048;
            }
         }
      }

   }
}
