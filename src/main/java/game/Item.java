/*
 * Represents one game item as a sprite. generate rolls its category, power and rarity tier from
 * weighted tables, and rollModifiers fills up to four bonus slots. load and save pack the same
 * state into bytes starting at an offset. setKind must run before setTier, because setTier looks
 * up the set group for the current kind. Each frame, think lets the hero pick up the item by
 * touching it and deactivates the item once it lies far from the hero; render and drawDetails draw
 * its text.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Item extends Sprite {

	/**
	 * Cumulative odds for the item category in generate; the entries sum to 100 to match the
	 * randomInt(100) roll.
	 */
	public static final byte[] weights = {3, 2, 3, 3, 3, 3, 3, 2, 8, 40, 30};
	/**
	 * Relative odds for tiers 0 to 3; with scale 100, generate's thresholds become 8100, 9600 and
	 * 9900 out of a 10000 roll.
	 */
	public static final byte[] magicWeights = {81, 15, 3, 1};
	/**
	 * Size of the modifier id range for tiers 1 to 3, which rollModifiers splits into one band per
	 * modifier.
	 */
	public static final byte[] splitTotals = {20, 29, 29};
	/**
	 * Base stat per category, indexed by kind / 4; categories at or past its length become
	 * potions.
	 */
	public static final byte[] basePower = {5, 5, 10, 10, 4, 3, 2, 5};
	public static final byte[][] slotGroups = {{2, 9, 13, 22}, {5, 14, 17, 26}, {3, 7, 11, 15, 19, 23, 27}};
	
	public static String iconPath;
	/**
	 * First potion kind: 4 kinds per category times 8 categories gives 32.
	 */
	public static int potionOffset = 4 * basePower.length;
	public static String[] potionNames = {"\u4ed9\u77f3", "\u8840\u836f", "\u6cd5\u836f"};
	
	/**
	 * Four slots of {modifier id, value}; an id of -1 marks an empty slot.
	 */
	public byte modifiers[][] = new byte[4][2];
	public int kind;
	public int tier;
	public int level;
	public int group;

	public static final int[] levelColors = {0xffffff, 0x00ff, 0xff00, 0xc0c000};

	public Item(int type, SpriteSheet sheet) {

		super(type, sheet);
	}

	/**
	 * Kind is set before tier so that setTier finds the group for the copied kind.
	 */
	public final void copyFrom(Item otherItem) {

		this.level = otherItem.level;

		for (int i = 0; i < this.modifiers.length; i++) {

			this.modifiers[i][0] = otherItem.modifiers[i][0];
			this.modifiers[i][1] = otherItem.modifiers[i][1];
		}

		this.setKind(otherItem.kind);
		this.setTier(otherItem.tier);
		active = otherItem.active;
	}

	public final void load(byte[] chunk, int offset) {

		kind = GameMIDlet.bytesToInt(chunk, offset, 1);

		// Bit 0x20 marks an empty slot; otherwise the low five bits are the kind.
		if ((kind & 0x20) == 0) {

			active = true;

			this.setKind(kind & 0x1f);

			level = GameMIDlet.bytesToInt(chunk, offset + 1, 1);

			// tier sits at bits 20-21, below it four 5-bit modifier ids (31 = none)
			int mods = GameMIDlet.bytesToInt(chunk, offset + 2, 3);
			// Tier is set before the loop because calcModifierValue adds it to every value, which
			// is recomputed here rather than stored.
			this.setTier((mods >> 20) & 3);

			for (int i = 0; i < this.modifiers.length; i++) {

				this.modifiers[i][0] = (byte) (mods & 0x1f);

				if (this.modifiers[i][0] < 0x1f) {

					this.modifiers[i][1] = (byte) calcModifierValue(this.modifiers[i][0]);

				} else {

					this.modifiers[i][0] = -1;
				}

				mods >>= 5;
			}

		} else {

			active = false;
		}
	}

	public final void save(byte[] chunk, int offset) {

		if (active) {

			int mods;

			chunk[offset] = (byte) kind;
			chunk[offset + 1] = (byte) level;

			mods = tier;

			// Builds the inverse of load's layout, with slot 0 in the lowest 5 bits; e.g. tier 2
			// with only slot 0 set to id 3 gives 3145699, written low byte first.
			for (int i = this.modifiers.length - 1; i >= 0; i--) {

				mods <<= 5;

				if (this.modifiers[i][0] < 0) {

					mods |= 0x1f;

				} else {

					mods |= modifiers[i][0];
				}
			}

			for (int i = 0; i < 3; i++) {

				chunk[offset + 2 + i] = (byte) (mods & 255);
				mods >>= 8;
			}

		} else {

			// Only the flag byte is written; the other bytes are left unchanged.
			chunk[offset] = 0x20;
		}
	}

	/**
	 * kind / 4 picks the facing and kind % 4 the skin, except on single-frame sheets, which use
	 * skin 0.
	 */
	private void setKind(int toKind) {

		this.kind = toKind;
		this.applyFacing(this.kind / 4);

		if (sheet.sprite.frameCount == 1) {

			this.setSkin(0);

		} else {

			this.setSkin(this.kind % 4);
		}
	}

	/**
	 * Group stays -1 unless the tier is 2 and the kind is listed in slotGroups; e.g. kind 14 at
	 * tier 2 gives group 1.
	 */
	private void setTier(int toTier) {

		this.tier = toTier;
		this.group = -1;

		if (this.tier == 2) {

			for (int i = 0; i < slotGroups.length; i++) {

				for (int j = 0; j < slotGroups[i].length; j++) {

					if (this.kind == slotGroups[i][j]) {

						this.group = i;
						return;
					}
				}
			}
		}
	}

	public final void render(Graphics g, int shiftX, int shiftY) {

		super.render(g, shiftX, shiftY);
		
		if (world.hero.carried == this) {

			if (this.kind < potionOffset) {
				
				GameScreen.drawTextSegment((this.posX >> 10) - shiftX, (this.posY >> 10) - shiftY - 10, world.itemNames, this.kind, 3, 0xffff00);
				
			} else {
				
				g.setColor(0xffff00);
				g.drawString(potionNames[this.kind - potionOffset], (this.posX >> 10) - shiftX, (this.posY >> 10) - shiftY - 10, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void think() {

		// Pickup happens only while the hero carries nothing, and carried is released once the
		// hero stops touching this item.
		if (world.hero.carried == null) {

			if (this.collidesWith(world.hero)) {

				world.hero.carried = this;

			} else if (!this.overlaps(world.hero.tileX + world.hero.left - 90, world.hero.tileY + world.hero.top - 110,
									  world.hero.tileX + world.hero.right + 90, world.hero.tileY + world.hero.bottom + 110)) {

				// Reached when the item lies outside the hero's box widened by 90 sideways and 110
				// vertically.
				this.deactivate();
			}

		} else {

			if (!this.collidesWith(world.hero) && world.hero.carried == this) {

				world.hero.carried = null;
			}
		}
	}

	public final void generate(int appliedLevel, boolean canBeMagic, int toX, int toY, int wantedWeapon, int wantedTier) {

		// When canBeMagic is false and the level is non-negative, a roll of 40 or more leaves the
		// item untouched; a negative level skips this check, and its absolute value is used.
		int roll = GameMIDlet.randomInt(100);

		if (appliedLevel >= 0 && !canBeMagic && roll >= 40) {

			return;
		}

		if (appliedLevel < 0) {

			appliedLevel = -appliedLevel;
		}

		level = appliedLevel;

		int propensity;

		if (wantedWeapon <= 0) {

			int sum;
			roll = GameMIDlet.randomInt(100);
			sum = weights[0];

			// E.g. roll 4 passes weights[0]=3, reaches sum 5 and stops at category 1.
			for (propensity = 0; propensity < weights.length - 1 && roll >= sum; propensity++, sum += weights[propensity]) {
			}

		} else {

			propensity = wantedWeapon - 1;
		}

		if (toX >= 0) {

			spawn(propensity, toX, toY, 0);
		}

		roll = GameMIDlet.randomInt(100);

		if (propensity == 7 || propensity == 1) {

			kind = propensity * 4 + roll / 25;

		} else if (propensity < basePower.length) {

			int sum = 40;
			int power = 0;

			// The thresholds run 40, 70, 130, so a roll below 40 gives power 0, 40 to 69 gives
			// power 1, and 70 or more gives power 2.
			for (; power < 3 && roll >= sum; power++, sum += sum - 10) {
			}

			// Power above the cap level / 5 is usually pulled back to it; e.g. level 4, power 2
			// keeps power 2 only if randomInt(200) is at most 2.
			if (power > appliedLevel / 5 && GameMIDlet.randomInt((power - appliedLevel / 5) * 100) > 5 / (power - appliedLevel / 5)) {

				power = appliedLevel / 5;
			}

			kind = propensity * 4 + power;

			if (wantedTier <= 0) {

				roll = GameMIDlet.randomInt(10000);
				// A larger scale raises every threshold, which pushes rolls toward lower tiers;
				// the tier cap of level / 3 below works the same way as the power cap.
				int scale = 100 + world.hero.stats[5];

				if (canBeMagic) {

					scale = scale * (100 + appliedLevel) / 100;
				}

				int tier;
				sum = magicWeights[0] * scale;

				for (tier = 0; tier < magicWeights.length - 1 && roll >= sum; tier++, sum += magicWeights[tier] * scale) {
				}

				if (tier > appliedLevel / 3 && GameMIDlet.randomInt((tier - appliedLevel / 3) * 100) > 10) {

					tier = appliedLevel / 3;
				}

				this.tier = tier;

			} else {

				this.tier = wantedTier - 1;
			}

		} else {

			// Categories 8 to 10 map to potion kinds 32 to 34; their tier is not set here.
			this.kind = potionOffset + (propensity - basePower.length);
		}

		active = true;
	}

	public final void drawDetails() {

		if (!active) {

			return;
		}

		int textY = 3;

		if (group >= 0) {

			if (world.hero.setBonus == group) {

				GameScreen.drawTextSegment(10, textY, this.iconPath, this.group, 4, 0x00ff00);

			} else {

				GameScreen.drawTextSegment(10, textY, this.iconPath, this.group, 4, 0x4c00);
			}
		}

		textY += 14;
		GameScreen.drawTextSegment(14, textY, world.itemNames, this.kind, 3, levelColors[this.tier]);

		textY += 14;

		// Category 2 shows a min~max range; categories 1 and 7 offset the stat name by kind % 4.
		if (this.kind / 4 == 2) {

			GameScreen.drawWrappedText(world.statNames, 3, textY, 14, 0, 1, 0xaf0000);
			GameScreen.g.drawString(this.getStat(true) + "~" + this.getStat(false), 63, textY + 2, Graphics.TOP | Graphics.RIGHT);

		} else if (this.kind / 4 == 1) {

			GameScreen.drawWrappedText(world.statNames, 3, textY, 14, 6 + this.kind % 4, 1, 0xc000c0);
			GameScreen.g.drawString("+" + String.valueOf(this.getStat(false)), 63, textY + 2, Graphics.TOP | Graphics.RIGHT);

		} else if (this.kind / 4 == 7) {

			GameScreen.drawWrappedText(world.statNames, 3, textY, 14, 10 + this.kind % 4, 1, 0xc000c0);
			GameScreen.g.drawString("+" + String.valueOf(this.getStat(false)), 63, textY + 2, Graphics.TOP | Graphics.RIGHT);

		} else {

			GameScreen.drawWrappedText(world.statNames, 3, textY, 14, 6, 1, 0xc000c0);
			GameScreen.g.drawString("+" + String.valueOf(this.getStat(false)), 63, textY + 2, Graphics.TOP | Graphics.RIGHT);
		}

		for (int i = 0; i < this.modifiers.length; i++) {

			if (this.modifiers[i][0] >= 0) {

				textY += 14;

				GameScreen.drawWrappedText(world.statNames, 3, textY, 0, this.modifiers[i][0], 1, i % 2 == 0 ? 0xc0c0 : 0x8080);
				GameScreen.g.drawString("+" + String.valueOf(this.modifiers[i][1]), 63, textY + 2, Graphics.TOP | Graphics.RIGHT);
			}
		}
			
		if (group >= 0) {
			
			textY += 14;

			int bonusStat = 0;
			int bonusMagnitude = 0;
			
			switch (group) {
			
				case 0: {
					
					bonusStat = 24;
					bonusMagnitude = 30;
					break;
				}
				case 1: {
					
					bonusStat = 25;
					bonusMagnitude = 30;
					break;
				}
				
				case 2: {
					
					bonusStat = 3;
					bonusMagnitude = 5;
					break;
				}
			}
			
			GameScreen.drawWrappedText(world.statNames, 3, textY, 0, bonusStat, 1, world.hero.setBonus == group ? 0xff00 : 0x4c00);
			GameScreen.g.drawString("+" + String.valueOf(bonusMagnitude), 63, textY + 2, Graphics.TOP | Graphics.RIGHT);
		}
	}

	public final void rollModifiers() {

		for (int i = 0; i < this.modifiers.length; i++) {

			this.modifiers[i][0] = -1;
		}

		// The id range is cut into modifierCount equal bands, with the last band taking the
		// remainder, so ids never repeat; e.g. tier 2 with 3 modifiers draws from 0-8, 9-17 and
		// 18-28.
		if (this.tier > 0) {

			int modifierCount = GameMIDlet.randomInt(2) + this.tier;
			int table = splitTotals[this.tier - 1] / modifierCount;

			for (int i = 0; i < modifierCount; i++) {

				if (i == modifierCount - 1) {

					this.modifiers[i][0] = (byte) (GameMIDlet.randomInt(splitTotals[this.tier - 1] - table * i) + table * i);

				} else {

					this.modifiers[i][0] = (byte) (GameMIDlet.randomInt(table) + table * i);
				}

				this.modifiers[i][1] = (byte) calcModifierValue(this.modifiers[i][0]);
			}
		}
	}

	/**
	 * Returns 1 plus level divided by a divisor chosen by id range, plus tier; e.g. id 10 at level
	 * 20 and tier 1 gives 1 + 5 + 1 = 7.
	 */
	private int calcModifierValue(int forModifier) {
		
		int mod;

		if (forModifier == 3) {
			
			mod = (1 + level / 50) + this.tier;
			
		} else if (forModifier < 22) {
			
			mod = (1 + level / 4) + this.tier;
			
		} else if (forModifier < 24) {

			mod = (1 + level / 20) + this.tier;

		} else if (forModifier < 26) {

			mod = (1 + level / 6) + this.tier;

		} else {
			
			mod = (1 + level / 40) + this.tier;
		}

		return mod;
	}

	/**
	 * With secondStat, category 2 gives the range's first number using half the level, category 6
	 * gives 10 * (2 + kind % 4), and other categories give 0; e.g. kind 9 at level 10 gives 25,
	 * then 30 without secondStat.
	 */
	public final int getStat(boolean secondStat) {

		int stat = 0;

		if (secondStat) {
			switch (this.kind / 4) {
				case 2: {

					stat = basePower[this.kind / 4] * (1 + this.kind % 4) + this.level / 2;
					break;
				}
				case 6: {

					stat = 10 * (2 + this.kind % 4);
					break;
				}
			}

		} else {

			if (this.kind / 4 == 1 || this.kind / 4 == 7) {

				stat = basePower[this.kind / 4] + this.level;

			} else {

				stat = basePower[this.kind / 4] * (1 + this.kind % 4) + this.level;
			}
		}


		return stat;
	}

	/**
	 * Returns 0 when no slot holds whichOne.
	 */
	public final int getModifierTotal(int whichOne) {

		int total = 0;


		for (int i = 0; i < this.modifiers.length; i++) {

			if (this.modifiers[i][0] == whichOne) {

				total += this.modifiers[i][1];
			}
		}

		return total;
	}
}
