/*
 * Drives an enemy creature with a per-tick phase machine. spawnAt or loadFromBytes fills stats
 * from a statTable row, then resetState records a home point and faces the monster. think runs the
 * flash, takes one phase step and resolves swing, hurt and death animations, choosing nextVelX and
 * nextVelY, which move then applies with wall collision. Wandering keeps the monster near home,
 * kinds above 0 cast skills when the hero is close, and takeDamage starts the death that think
 * finishes by dropping items and granting experience.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Creature {
   /**
    * halfSize is half the screen width in pixels; fixedScale is the full width in fixed point.
    */
   public static final int halfSize = GameScreen.width / 2;
   public static final int fixedScale = GameScreen.width << 10;
   /**
    * Tick counter reused by each phase: steps left to walk, wait before the next decision, or
    * swing and freeze time.
    */
   public int cooldown;
   /**
    * Counted down on every think; a kind above 0 may cast only once it reaches 0.
    */
   public int idleTimer;
   public int phase;
   public int moveSpeed;
   /**
    * Column 0 of the stat row; the wait after a swing and the spread of the delay between casts.
    */
   public int senseRange;
   public boolean special;
   public int size;
   public int stepSize;
   /**
    * Distance from home in fixed point beyond which phase 0 walks the monster back.
    */
   public int awareRange;
   /**
    * Skin restored when frozen phase 4 ends.
    */
   public int armor;
   public int chaseDir;
   public int attackDir;
   public boolean charging;
   /**
    * One row per monster type, indexed by typeId - 4.
    */
   public static byte[][] statTable;
   /**
    * Set while the death effect has not yet been drawn, so render restarts it at frame 0 once.
    */
   boolean needsInit = true;

   public Monster(int type, SpriteSheet sheet) {
      super(type, sheet);
      this.stats = new int[10];
      // 10 is no facing, so the first setStateAndDir always rebuilds the melee box.
      this.state = 10;
   }

   public final void dispose() {
      super.dispose();
   }

   public final boolean spawnAt(int x, int y, int variant, int baseLevel) {
      super.spawn(0, x, y, variant);
      // Stats must come before resetState, which reads kind and size.
      this.initStats(statTable[this.typeId - 4], baseLevel);
      if (this.kind > 0) {
         this.awareRange = 40960;
      } else {
         this.awareRange = fixedScale;
      }

      this.cooldown = GameMIDlet.randomInt(5) * 2;
      this.resetState();
      // A roll of 3 maps to the left facing.
      this.state = GameMIDlet.randomInt(4);
      if (this.state == 3) {
         this.setStateAndDir(0, Integer.MIN_VALUE);
      } else if (this.state < 3) {
         this.setStateAndDir(0, this.state);
      }

      this.active = true;
      return true;
   }

   public final boolean loadFromBytes(byte[] data) {
      super.loadFromBytes(data);
      // Byte 7 of the record is the base level; loaded monsters are special with a 70 pixel home
      // range.
      this.initStats(statTable[this.typeId - 4], data[7]);
      this.special = true;
      this.awareRange = 71680;
      // resetState faces the monster right, so the left facing is set after it.
      this.resetState();
      this.setStateAndDir(0, Integer.MIN_VALUE);
      return true;
   }

   private void resetState() {
      // remember the home point the monster wanders around
      this.counter = this.posX;
      this.aux = this.posY;
      if (this.kind >= 0) {
         // stats[3] adds 1 plus 5 percent to stats[2]: 20 gives 22.
         this.stats[2] = Player.statTable[2][2 * this.kind] / 2 + Player.statTable[2][2 * this.kind + 1] * this.size;
         this.stats[3] = this.stats[2] + 1 + this.stats[2] * 5 / 100;
      }

      this.phase = 0;
      // -1 means no chase or attack-spot target.
      this.chaseDir = -1;
      this.attackDir = -1;
      this.setFlash(0, 0);
      this.setStateAndDir(0, 0);
   }

   public final void render(Graphics g, int offsetX, int offsetY) {
      super.render(g, offsetX, offsetY);
      // Effect facings 6 and 7 are the death effects chosen in takeDamage.
      if (this.effectSprite.facing == 7 || this.effectSprite.facing == 6) {
         if (this.needsInit) {
            this.effectSprite.frameIndex = 0;
            this.needsInit = false;
         }

         // Drawn 4 pixels below the body; move copies the body position back each tick it runs.
         this.effectSprite.posY += 4096;
         this.effectSprite.render(g, offsetX, offsetY);
      }

   }

   public final boolean isFarFromPlayer() {
      // True once the monster is more than 128 pixels (131072) from the hero on either axis.
      return this.posX - Sprite.world.hero.posX <= 131072 && this.posX - Sprite.world.hero.posX >= -131072 && this.posY - Sprite.world.hero.posY <= 131072 && this.posY - Sprite.world.hero.posY >= -131072 ? false : true;
   }

   /**
    * Only special monsters or kinds of zero and below check this. Both boxes must be non-empty and
    * the target not dying; a player with action -1 is never a target. The box reaches half a
    * screen each way.
    */
   private boolean canAttackTarget(Creature target) {
      if (target != null && (this.special || this.kind <= 0)) {
         if (this.left != this.right && this.top != this.bottom && target.left != target.right && target.top != target.bottom && target.action < 6) {
            if (target.typeId == 0 && target.action == -1) {
               return false;
            } else {
               return target.overlaps((this.posX >> 10) - halfSize, (this.posY >> 10) - halfSize, (this.posX >> 10) + halfSize, (this.posY >> 10) + halfSize);
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public final void move() {
      // Phase 4 freezes animation, movement and the effect sprite.
      if (this.phase != 4) {
         this.advanceFrame();
         this.velX = this.nextVelX;
         this.velY = this.nextVelY;
         // A wall hit picks a new move leaning 4 in 10 to a fixed turn and never repeating the
         // blocked facing's move.
         switch(this.state) {
         case -2147483648:
            if (this.collideLeft(Sprite.world.background, 0)) {
               this.chooseMove(1, 4, 4, 0);
            }
            break;
         case 0:
            if (this.collideRight(Sprite.world.background, 0)) {
               this.chooseMove(2, 3, 4, Integer.MIN_VALUE);
            }
            break;
         case 1:
            if (this.collideDown(Sprite.world.background, 0)) {
               this.chooseMove(3, 1, 4, 2);
            }
            break;
         case 2:
            if (this.collideUp(Sprite.world.background, 0)) {
               this.chooseMove(4, 2, 4, 1);
            }
         }

         this.posX += this.velX;
         this.posY += this.velY;
         super.move();
      }

   }

   // Heads back towards the home point once it is farther away than range.
   private boolean seekTarget(int range, int bias) {
      // X is checked before y, so one axis is corrected per call; bias 10 always takes the move
      // toward home.
      if (this.posX > this.counter + range) {
         this.chooseMove(-1, 1, bias, Integer.MIN_VALUE);
      } else if (this.posX < this.counter - range) {
         this.chooseMove(-1, 2, bias, 0);
      } else if (this.posY > this.aux + range) {
         this.chooseMove(-1, 3, bias, 1);
      } else {
         if (this.posY >= this.aux - range) {
            return false;
         }

         this.chooseMove(-1, 4, bias, 2);
      }

      return true;
   }

   // Picks the preferred move if a roll of 10 is below bias, else a random one other than avoidDir.
   private void chooseMove(int avoidDir, int preferredDir, int bias, int idleDir) {
      int roll;
      int choice;
      // Bias 3 and roll 6 give 6 % 5 = 1, moved on to 2 if 1 is avoided; avoidDir -1 avoids
      // nothing. Choices 1 to 4 walk left, right, up, down at stepSize; 0 stands facing idleDir.
      if ((roll = GameMIDlet.randomInt(10)) < bias) {
         choice = preferredDir;
      } else if ((choice = roll % 5) == avoidDir) {
         choice = (choice + 1) % 5;
      }

      this.nextVelX = 0;
      this.nextVelY = 0;
      switch(choice) {
      case 0:
         if (this.action != 0) {
            this.setStateAndDir(0, idleDir);
         }
         break;
      case 1:
         this.setStateAndDir(1, Integer.MIN_VALUE);
         this.nextVelX = -this.stepSize;
         break;
      case 2:
         this.setStateAndDir(1, 0);
         this.nextVelX = this.stepSize;
         break;
      case 3:
         this.setStateAndDir(1, 1);
         this.nextVelY = -this.stepSize;
         break;
      case 4:
         this.setStateAndDir(1, 2);
         this.nextVelY = this.stepSize;
      }

      // Ticks before the next decision, shorter for non-special kinds above 0.
      if (this.kind > 0 && !this.special) {
         this.cooldown = 2 + GameMIDlet.randomInt(4);
      } else {
         this.cooldown = 5 + GameMIDlet.randomInt(8);
      }

   }

   /**
    * Phases: 0 decide, 1 walk until cooldown runs out, 2 pounce, 3 wait out the cast flash, 4
    * frozen, 5 dying, 6 set by a hit. The second switch then advances the action animation.
    */
   public final void think() {
      this.updateFlash();
      // Losing the focus drops any targets and stops the monster before the phase step.
      if (Sprite.world.focus == null) {
         this.chaseDir = -1;
         this.attackDir = -1;
         this.phase = 0;
         if (this.action != 0) {
            this.setStateAndDir(0, this.state);
            this.nextVelX = 0;
            this.nextVelY = 0;
         }
      }

      --this.idleTimer;
      switch(this.phase) {
      case 0:
         // Phase 0 tries in order: chase, attack spot, cast, return home, close on a focus within
         // half a screen, then wander once cooldown is spent.
         if (this.chaseDir >= 0) {
            this.approachTarget();
            return;
         } else if (this.attackDir >= 0) {
            if (this.charging) {
               this.moveToAttackSpot();
               return;
            } else if (this.kind >= 0 && !this.special) {
               if (this.seekTarget(this.awareRange, 10)) {
                  this.phase = 1;
                  return;
               } else {
                  this.moveToMidpoint();
                  return;
               }
            } else {
               this.moveToMidpoint();
               return;
            }
         } else if (this.playerInRange()) {
            this.startCharge();
            return;
         } else if (this.seekTarget(this.awareRange, 10)) {
            this.phase = 1;
            return;
         } else if (this.canAttackTarget(Sprite.world.focus)) {
            this.moveToMidpoint();
            return;
         } else if (this.cooldown <= 0) {
            // Wandering returns home from beyond half a screen leaning 3 in 10; otherwise it leans
            // to standing still, 8 in 10 for non-special kinds above 0.
            if (!this.seekTarget(halfSize << 10, 3)) {
               if (this.special) {
                  this.chooseMove(-1, 0, 3, this.state);
                  break;
               } else if (this.kind > 0) {
                  this.chooseMove(-1, 0, 8, this.state);
                  break;
               } else {
                  this.chooseMove(-1, 0, 3, this.state);
                  break;
               }
            } else {
               if (this.action != 0) {
                  this.phase = 1;
               }
               break;
            }
         } else {
            --this.cooldown;
            break;
         }
      // Phase 1 returns before the action switch, so swing and hurt animations resolve only in
      // other phases; a hit turns phase 0 or 1 into 6, which reaches that switch through default.
      case 1:
         if (this.chaseDir >= 0) {
            this.approachTarget();
         } else if (this.attackDir >= 0) {
            if (this.charging) {
               this.moveToAttackSpot();
            } else {
               --this.cooldown;
               if (this.cooldown < 0) {
                  this.phase = 0;
               }
            }
         } else {
            --this.cooldown;
            if (this.cooldown < 0) {
               this.phase = 0;
            }
         }
         return;
      case 2:
         // A pounce ends only after the swing (action 3) is over and the cooldown it set has run
         // out.
         if (this.action != 3) {
            --this.cooldown;
            if (this.cooldown <= 0) {
               this.phase = 0;
            }
         }
         break;
      case 3:
         // Phase 3 ends when the flash set by castSkill runs out.
         if (this.flashTimer <= 0) {
            this.setStateAndDir(0, this.state);
            this.phase = 0;
         }
         break;
      case 4:
         --this.cooldown;
         if (this.cooldown <= 0) {
            this.nextVelX = 0;
            this.nextVelY = 0;
            this.setSkin(this.armor);
            this.phase = 0;
         }

         return;
      default:
         break;
      }

      switch(this.action) {
      case 2:
      default:
         break;
      case 3:
         if (this.isAnimEnded()) {
            // After a swing the monster waits senseRange ticks in phase 2 before deciding again.
            this.cooldown = this.senseRange;
            this.setStateAndDir(0, this.state);
         } else if (Sprite.world.focus != null && Sprite.world.focus.action != 4 && Sprite.world.focus.action < 6 && this.canAttackEntity((Sprite)Sprite.world.focus)) {
            // Skipped while the focus is hurt (action 4) or dying.
            this.attack(Sprite.world.focus);
         }
         break;
      case 4:
         this.nextVelX = 0;
         this.nextVelY = 0;
         if (this.isAnimEnded()) {
            this.setStateAndDir(0, this.state);
            // Outside a pounce the cooldown is cleared so phase 0 decides at once.
            if (this.phase != 2) {
               this.cooldown = 0;
            }

            this.phase = 0;
         }
         break;
      case 6:
         if (this.effectSprite.isAnimEnded()) {
            this.effectSprite.applyFacing(0);
            this.needsInit = true;
            byte dropCount = 1;
            byte itemType = 0;
            byte itemBonus = 0;
            // A special monster reads drop count, item type and bonus from its stage cell and is
            // deactivated; others drop one item of type 0.
            if (this.special) {
               dropCount = Sprite.world.stage.cellInfo[this.cellIndex][8];
               itemType = Sprite.world.stage.cellInfo[this.cellIndex][10];
               itemBonus = Sprite.world.stage.cellInfo[this.cellIndex][9];
               this.deactivate();
            }

            for(int n = 0; n < dropCount; ++n) {
               Item item;
               if ((item = (Item)Stage.findFreeCell(2)) != null) {
                  // Drop n sits 5n pixels right with a random vertical offset scaled by n; with no
                  // free item cell that drop is skipped.
                  item.generate(this.level, this.special, (this.posX >> 10) + n * 5, (this.posY >> 10) + (GameMIDlet.randomInt(6) - 3) * n, itemType, itemBonus);
               }
            }

            Sprite.world.hero.gainExp(this);
            // action 7 makes Creature.render skip the monster entirely.
            this.setStateAndDir(7, this.state);
         }
      }

   }

   private void approachTarget() {
      // chaseDir 4 walks to 32 pixels left of the focus; other values pounce when in bump range,
      // else idle.
      if (this.chaseDir == 4) {
         this.cooldown = this.aimAt(Sprite.world.focus.posX - 32768, Sprite.world.focus.posY);
         this.phase = 1;
      } else if (this.canBump(Sprite.world.focus)) {
         this.startPounce();
      } else {
         if (this.action != 0) {
            this.setStateAndDir(0, this.state);
         }

         this.phase = 0;
      }

   }

   private void moveToAttackSpot() {
      // attackDir indexes a 3 by 3 grid 32 pixels around the focus: 0 to 2 down the right column,
      // 3 and 5 above and below, 6 to 8 down the left; 4 and other values keep the old cooldown.
      switch(this.attackDir) {
      case 0:
         this.cooldown = this.aimAt(Sprite.world.focus.posX + 32768, Sprite.world.focus.posY - 32768);
         break;
      case 1:
         this.cooldown = this.aimAt(Sprite.world.focus.posX + 32768, Sprite.world.focus.posY);
         break;
      case 2:
         this.cooldown = this.aimAt(Sprite.world.focus.posX + 32768, Sprite.world.focus.posY + 32768);
         break;
      case 3:
         this.cooldown = this.aimAt(Sprite.world.focus.posX, Sprite.world.focus.posY - 32768);
         break;
      case 4:
      default:
         break;
      case 5:
         this.cooldown = this.aimAt(Sprite.world.focus.posX, Sprite.world.focus.posY + 32768);
         break;
      case 6:
         this.cooldown = this.aimAt(Sprite.world.focus.posX - 32768, Sprite.world.focus.posY - 32768);
         break;
      case 7:
         this.cooldown = this.aimAt(Sprite.world.focus.posX - 32768, Sprite.world.focus.posY);
         break;
      case 8:
         this.cooldown = this.aimAt(Sprite.world.focus.posX - 32768, Sprite.world.focus.posY + 32768);
      }

      this.phase = 1;
   }

   private void moveToMidpoint() {
      // The step count to the halfway point becomes the walk time.
      this.cooldown = this.aimAt((Sprite.world.focus.posX + this.posX) / 2, (Sprite.world.focus.posY + this.posY) / 2);
      this.phase = 1;
   }

   public final void takeDamage(int amount, int damageType) {
      super.takeDamage(amount, damageType);
      // super.takeDamage already showed the hurt action for a hit that leaves hp above 0.
      if (this.hp <= 0) {
         this.lastDamage = damageType;
         // Killing a special monster raises the player's maxProgress to loadCount plus column 11 of
         // its cell when that is higher, and refills progress.
         if (this.special && Sprite.world.hero.maxProgress < Stage.loadCount + Sprite.world.stage.cellInfo[this.cellIndex][11]) {
            Sprite.world.hero.maxProgress = Stage.loadCount + Sprite.world.stage.cellInfo[this.cellIndex][11];
            Sprite.world.hero.progress = Sprite.world.hero.maxProgress;
            Sprite.world.showMessage = true;
         }

         this.setStateAndDir(6, this.state);
         // damageType 0 to 2, 3 to 5 and 6 to 8 pick the effect facing and skin; other values
         // leave the effect as it was.
         switch(this.lastDamage / 3) {
         case 0:
            this.effectSprite.applyFacing(6);
            this.effectSprite.setSkin(2);
            break;
         case 1:
            this.effectSprite.applyFacing(6);
            this.effectSprite.setSkin(0);
            break;
         case 2:
            this.effectSprite.applyFacing(7);
            this.effectSprite.setSkin(1);
         }

         GameScreen.playSound(1, 200);
         this.phase = 5;
      } else if (this.phase < 2) {
         // Phase 6 is left through the hurt-animation handling in think.
         this.phase = 6;
      }

   }

   private void startPounce() {
      // Faces the focus on the longer axis, vertical on a tie, in the swing action and stands
      // still; think deals the damage.
      this.phase = 2;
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

      if (distX > distY) {
         this.setStateAndDir(3, this.nextVelX > 0 ? 0 : Integer.MIN_VALUE);
      } else {
         this.setStateAndDir(3, this.nextVelY > 0 ? 2 : 1);
      }

      this.nextVelX = 0;
      this.nextVelY = 0;
   }

   private void startCharge() {
      // Faces the focus in action 2, stands still and casts; phase 3 waits out the cast flash.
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

      if (distX > distY) {
         this.setStateAndDir(2, this.nextVelX > 0 ? 0 : Integer.MIN_VALUE);
      } else {
         this.setStateAndDir(2, this.nextVelY > 0 ? 2 : 1);
      }

      this.nextVelX = 0;
      this.nextVelY = 0;
      this.phase = 3;
      if (this.special) {
         // Delay before the next cast: 30 plus a random part of senseRange when special, else 50
         // plus a random part of four times it.
         this.idleTimer = 30 + GameMIDlet.randomInt(this.senseRange);
      } else {
         this.idleTimer = 50 + GameMIDlet.randomInt(4 * this.senseRange);
      }

      // Projectile count and power are 1 + size / 4 capped at 4: size 10 gives 3, size 20 gives 4.
      this.cooldown = 1 + this.size / 4;
      if (this.cooldown > 4) {
         this.cooldown = 4;
      }

      super.castSkill(this.cooldown, this.cooldown);
      // Phase 0 counts this down before wandering again.
      this.cooldown = 16;
   }

   private boolean playerInRange() {
      // The box is 70 by 80 each way around the hero's tileX and tileY, halved for kind 8; it
      // follows the hero, not the focus.
      if (Sprite.world.focus != null && this.kind > 0 && this.idleTimer <= 0) {
         return this.kind == 8 ? this.overlaps(Sprite.world.hero.tileX - 35, Sprite.world.hero.tileY - 40, Sprite.world.hero.tileX + 35, Sprite.world.hero.tileY + 40) : this.overlaps(Sprite.world.hero.tileX - 70, Sprite.world.hero.tileY - 80, Sprite.world.hero.tileX + 70, Sprite.world.hero.tileY + 80);
      } else {
         return false;
      }
   }

   private void initStats(byte[] table, int baseLevel) {
      try {
         // Adds 1 only when randomInt(5) returns 4.
         baseLevel += GameMIDlet.randomInt(5) / 4;
         this.level = baseLevel;
         this.hp = 10;
         this.maxHp = this.hp;
         // Each stat is a base column plus level * 10 / a divisor column: base 20, divisor 5,
         // level 3 gives 26.
         this.stats[4] = table[16] + this.level * 10 / table[17];
         this.stats[5] = this.level / 2;
         this.stats[6] = table[14] + this.level * 10 / table[15];
         this.stats[7] = table[5] + this.level * 10 / table[6];
         this.stats[8] = table[7] + this.level * 10 / table[8];
         this.stats[9] = table[9] + this.level * 10 / table[10];
         this.stepSize = table[4] << 10;
         // Both damage bounds start at table[2] plus a fifteenth of stats 7 to 9; base 7, table[3]
         // 5 and level 3 give 10 and 14.
         this.stats[0] = table[2] + (this.stats[7] + this.stats[8] + this.stats[9]) / 15;
         this.stats[1] = this.stats[0];
         this.stats[0] += this.level * 10 / (2 * table[3]);
         this.stats[1] += this.level * 10 / table[3] + 1;
         this.senseRange = table[0];
         this.moveSpeed = this.level * 10 / table[1];
         this.moveSpeed += GameMIDlet.randomInt(this.moveSpeed) / this.level;
         this.size = this.level * 10 / table[11];
         // Above 0 the monster casts by kind; 0 and below may close on a focus within half a
         // screen.
         this.kind = table[18];
      } catch (Exception e) {
         // A zero divisor or any other exception stops the fill here, leaving later fields at
         // their old values.
         e.printStackTrace();
      }
   }
}
