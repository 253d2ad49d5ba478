/*
 * Holds the player's progress, equipment and spell state and drives it each tick. Positions are
 * fixed point, with 1024 units per pixel, so `>>10` gives pixels. load() and save() map the fields
 * to and from one flat byte layout. recalcStats() rebuilds the derived stats array from the eight
 * equipped items (indices 0-7); indices 8-15 are the inventory. Each tick think() handles death,
 * then the current action, then input, and move() applies the resulting velocities against tile
 * collisions.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Player extends Creature
{
	public Monster slots[];
	/**
	 * tileX and tileY are refreshed by move() as posX and posY in whole pixels. cooldown is the
	 * remaining recall time counted down by tickRecall().
	 */
	public int capacity, activeTrigger, spawnPoint, tileX, tileY, mana, maxMana, shield, lastTarget, lastAttack, savedAttack, exp, nextLevelExp, levelBaseExp, setBonus, progress, maxProgress, statPoints, cooldown;
	public boolean locked;
	public static final byte keyTable[] = 
	{ 
		6, 1, 0, 0, 3, 0, 0, 1, 0, 1, 7, -1, 1, -1, 4, 1, 0, 1, 0, 0, 8, 0, 2, 1, 5
	};
	public static final byte statTable[][] =	
	{	
		//base cooldowns
		{5, 15, 20, 5, 10, 25, 0, 20, 25}, 
		//mana cost: base, additive for each level
		{5, 0, 15, 2, 20, 2, 10, 0, 15, 2, 20, 2, 5, 1, 20, 2, 25, 3},
		//percentage boost: base, additive for each level
		{5, 1, 60, 1, 60, 1, 10, 2, 20, 3, 35, 4, 5, 1, 10, 2, 40, 4},
		{2,3,4,5,5,5,6,7,7},
		{8,8,8,9,9,9,8,10,10}
	};
	/**
	 * charges[1] and charges[2] share the capacity limit enforced by addCharges(). charges[0] is
	 * unbounded and is saved in three bytes.
	 */
	public int skillPoints, charges[] = {0,0,0};
	public byte[] upgrades;
	
	public Item items[], carried, cursor;
	
	/**
	 * Separates the two phases of action 2 in handleState(): waiting for the effect animation,
	 * then the post-cast countdown.
	 */
	private boolean ready = true;
	
	/**
	 * Creates the cursor and all sixteen item actors up front, so later code can index items[]
	 * without null checks and tests `active` instead.
	 */
	public Player(int infoIndex, SpriteSheet tiles)
	{
		super(infoIndex, tiles);
		stats = new int[33];
		items = new Item[16];
		cursor = (Item)world.createActor(2, Stage.tileSets[2]);
		for(int i = 0; i < 16; i++)
		{
			items[i] = (Item)world.createActor(2, Stage.tileSets[2]);
		}
		for(int i = 0; i < 8; i++)
		{
			// Equipped items sit at their button positions, offset 7 pixels right and 8 down,
			// converted to fixed point.
			items[i].posX = ((GameScreen.buttonsPos[i][0] + 7) << 10);
			items[i].posY = ((GameScreen.buttonsPos[i][1] + 7 + 1) << 10);
		}
		//inventory cells are laid out in a 4-column grid
		for(int i = 8; i < 16; i++)
		{
			items[i].posX = ((GameScreen.buttonsPos[8][0] + 14*((i-8) % 4) + 7) << 10);
			items[i].posY = ((GameScreen.buttonsPos[8][1] + 14*((i-8) / 4) + 7 + 1) << 10);
		}
		upgrades = new byte[9];
		slots = new Monster[9];
	}

	/**
	 * Reads the layout documented in save(). The array must hold at least 113 bytes, because the
	 * sixteen 5-byte items end at index 112.
	 */
	public final void load(byte data[])	
	{
		level = GameMIDlet.bytesToInt(data, 0, 1);
		// Experience thresholds are 20·level². At level 3 the level starts at 80 and the next
		// level needs 180.
		nextLevelExp = level*level*20;
		levelBaseExp = (level-1)*(level-1)*20;
		exp = GameMIDlet.bytesToInt(data, 1, 3);
		for(int i = 0; i < 9; i++)
		{
			upgrades[i] = data[4 + i];
		}
		// Resets the selected spell kind to 6 on every load, since the selection is not part of
		// the saved data.
		kind = 6;
		for(int i = 10; i < 14; ++i)
		{
			stats[i] = GameMIDlet.bytesToInt(data, 13 + (i-10), 1);
		}
		charges[0] = GameMIDlet.bytesToInt(data, 17, 3);
		charges[1] = data[20];
		charges[2] = data[21];
		maxProgress = GameMIDlet.bytesToInt(data, 22, 2);
		progress = maxProgress;
		statPoints = GameMIDlet.bytesToInt(data, 24, 2);
		skillPoints = GameMIDlet.bytesToInt(data, 26, 2);		
		world.sceneIndex = (data[28] & 0x0f);
		spawnPoint = 0;
		hp = GameMIDlet.bytesToInt(data, 29, 2);
		mana = GameMIDlet.bytesToInt(data, 31, 2);
		for(int i = 0; i < 16; ++i)
		{
			items[i].load(data, 33+5*i);
		}
		// Passing false keeps the hp and mana just read instead of refilling them to the new
		// maxima.
		recalcStats(false);
		setStateAndDir(0, 0);
		effectSprite.applyFacing(0);
		effectSprite.setSkin(0);
		world.focus = this;
		world.companion.deactivate();
		lastTarget = -1;
	}
	public final byte[] save()	
	{
		// The 114-byte layout writes multi-byte values low byte first. Byte 0 is level, 1-3 exp,
		// 4-12 upgrades, 13-16 stats[10..13], 17-19 charges[0] and 20-21 charges[1..2]. Then 22-23
		// hold maxProgress, 24-25 statPoints, 26-27 skillPoints, 28 sceneIndex and spawnPoint,
		// 29-32 hp and mana, 33-112 sixteen 5-byte items and 113 the save flag.
		byte[] data = new byte[114];
		data[0] = (byte)level;
		for(int i = 0; i < 3; i++)
		{
		data[1+i] = (byte)(exp>>(i*8));
		}
		for(int i = 0; i < 9; i++)
		{
			data[4+i] = (byte)upgrades[i];
		}
		for(int i = 0; i < 4; i++)
		{
			data[13+i] = (byte)stats[10+i];
		}
		for(int i = 0; i < 3; i++)
		{
			data[17+i] = (byte)(charges[0]>>i*8);
		}
		data[20] = (byte)charges[1];
		data[21] = (byte)charges[2];
		for(int i = 0; i < 2; i++)
		{
			data[22+i] = (byte)(maxProgress>>i*8);
		}
		for(int i = 0; i < 2; i++)
		{
			data[24+i] = (byte)(statPoints>>i*8);
		}
		for(int i = 0; i < 2; i++)
		{
			data[26+i] = (byte)(skillPoints>>i*8);
		}
		// The low nibble holds sceneIndex and the high nibble holds spawnPoint. load() keeps only
		// the low nibble and always resets spawnPoint to 0.
		data[28] = (byte)(world.sceneIndex | (spawnPoint << 4));
		// This also repairs the live hp field, so a save taken after death stores full health.
		if(hp <= 0)
		{
			hp = maxHp;
		}
		for(int i = 0; i < 2; i++)
		{
			data[29+i] = (byte)(hp>>i*8);
		}
		for(int i = 0; i < 2; i++)
		{
			data[31+i] = (byte)(mana>>i*8);
		}
		for(int i = 0; i < 16; i++)
		{
			items[i].save(data, 33+5*i);
		}
		data[113] = (byte)(GameScreen.musicOn? 1 : 0);
		return data;
		
	}

	/**
	 * Writes a 41-byte summary: the level followed by the eight equipped items at 5 bytes each.
	 */
	public final byte[] saveSlots()	
	{
		byte[] data = new byte[41];
		data[0] = (byte)level;
		for(int i = 0; i < 8; i++)
		{
			items[i].save(data, 1+5*i);
		}
		return data;
	}
	
	/**
	 * Sets stats[2] and stats[3] for the selected kind. Kinds 3, 4, 5, 7 and 8 add the group bonus
	 * stats[17+kind/3], and stats[3] becomes that value plus 1 plus 5%; for example 40 gives
	 * 40+1+2 = 43. Kinds 0, 1, 2 and 6 use getDuration() instead.
	 */
	private void updateSpellStats()
	{
		stats[2] = getShieldPercent(kind);
		if(kind/3 > 0 && kind != 6)
		{
			stats[2] += stats[17+kind/3];
			stats[3] = stats[2]+1+stats[2]*5/100;
		}
		else
		{
			stats[3] = getDuration(kind);
		}
	}
	
	/**
	 * Order matters: slot modifier sums come first, then the set bonus, then the values that
	 * depend on them, and finally the caps. capacity is briefly reused as a scratch total before
	 * it gets its real value.
	 */
	public final void recalcStats(boolean renewHp) //updates non-dynamic stats
	{
		for(int i = 4; i < 10; i++)
		{
			stats[i] = sumSlotStat(i);
		}
		if(items[1].active)
		{
			stats[6 + items[1].kind % 4]+= items[1].getStat(false);
		}
		for(int i = 14; i < 33; i++)
		{
			stats[i] = sumSlotStat(i-4);
		}
		if(items[7].active)
		{
			stats[14+items[7].kind % 4] += items[7].getStat(false);
		}
		// A group counts as complete only when every kind in it is equipped in slot kind/4 at tier
		// 2. The first complete group wins, and -1 means none.
		setBonus=-1;
		for(int i = 0; i < Item.slotGroups.length; ++i)
		{
			int counter = 0;
			for(int j = 0; j < Item.slotGroups[i].length; ++j)
			{
				if((items[Item.slotGroups[i][j]/4].active) && 
						Item.slotGroups[i][j] == items[Item.slotGroups[i][j]/4].kind && 
						items[Item.slotGroups[i][j]/4].tier == 2)
				{
					++counter;
				}
			}
			if(counter == Item.slotGroups[i].length)	
			{
				setBonus = i;
				break;
			}
		}
		switch(setBonus)
		{
			case 0:
				for(int i = 14; i < 18; ++i)
				{
					stats[i]+=30;
				}
				break;
			case 1:
				for(int i = 7; i < 10; ++i)
				{
					stats[i]+=30;
					stats[i+14]+=30;
				}
				break;
			case 2:
				for(int i = 30; i < 33; ++i)
				{
					stats[i]+=5;
				}
				break;
		}
		// This is the modifier-3 total, added to stats[30..32]. It is overwritten further down by
		// the item 6 stat or the default of 10.
		capacity = sumSlotStat(3);
		for(int i = 30; i < 33; i++)
		{
			stats[i] += capacity;
		}
		for(int i = 14; i < 18; i++)
		{
			stats[i] += stats[28];
		}
		for(int i = 7; i < 10; i++)
		{
			stats[i] += stats[29];
		}
		// mindmg is added to both ends of the damage range. The second term is the average of
		// stats[18..20].
		int mindmg = this.sumSlotStat(0) + (stats[18] + stats[19] + stats[20])/3;
		
		// The weapon in items[2] scales with stats[10]+stats[14]. For example a sum of 25 and a
		// getStat(true) of 10 give 75*10/50 = 15, plus mindmg.
		stats[0] = (50 + stats[10] + stats[14])*items[2].getStat(true)/50 + mindmg;
		stats[1] = 1 + (40 + stats[10] + stats[14])*items[2].getStat(false)/40 + mindmg;
		stats[4] += 5*(stats[11] + stats[15]);
		stats[6] += (stats[11] + stats[15])/4;
		
		// Slot 2 is skipped because its stat already fed the damage range above.
		for(int i = 0; i < 8; i++)
		{
			if(i != 2 && items[i].active)
			{
				stats[6] += items[i].getStat(false);
			}
		}
		maxHp = 10 + 2*(stats[12] + stats[16]) + 2*level + sumSlotStat(1); 
		if(renewHp)
		{
			hp = maxHp;
		}
		maxMana = 20 + 3*(stats[13] + stats[17]) + 3*level + sumSlotStat(2);  
		if(renewHp)
		{
			mana = maxMana;
		}
		if(items[6].active)
		{
			capacity = items[6].getStat(true);
		}
		else
		{
			capacity = 10;
		}
		// Keeps each of stats[7..9] at or below level+1 plus its matching stat 14 places higher.
		for(int i = 7; i < 10; i++)
		{
			if(stats[i] > level+1+stats[i+14])
			{
				stats[i] = level+1+stats[i+14];
			}
		}
		if(items[3].active)
		{
			this.setSkin(items[3].skin);
		}
		else
		{
			this.setSkin(0);
		}
		updateSpellStats();
	}
	public final void dispose()
	{
		super.dispose();
		charges = null;
		slots = null;
		upgrades = null;
	}
	/**
	 * The axis velocity is zeroed only when the facing side has no collision and the matching
	 * slots entry is set. handleInput() pairs state MIN_VALUE with left, 0 with right, 1 with up
	 * and 2 with down.
	 */
	public final void move()
	{
		advanceFrame();
		velX = nextVelX;
		velY = nextVelY;
		
		switch(state)
		{
			case Integer.MIN_VALUE:
				if( !collideLeft(world.background, 0) && slots[3] != null)
				{
					velX = 0;
				}
				break;
			case 0:
				if( !collideRight(world.background, 0) && slots[5] != null)
				{
					velX = 0;
				}
				break;
			case 1:
				if( !collideDown(world.background, 0) && slots[1] != null)
				{
					velY = 0;
				}
				break;
			case 2:
				if( !collideUp(world.background, 0) && slots[7] != null)
				{
					velY = 0;
				}
				break;
		}
		posX += velX;
		posY += velY;
		
		world.viewVelX = velX;
		world.viewVelY = velY;
		
		tileX = posX>>10;
		tileY = posY>>10;
		
		super.move();
	}
	/**
	 * The order is fixed: clear slots and velocities, tick the recall timer, advance the current
	 * action, then read input. locked is applied last so that it overrides any movement input.
	 */
	public final void think()
	{
		updateFlash();		
		if( hp <= 0)
		{
			GameScreen.playSound(4, 200);
			world.mode = 8;
			world.step = 0;
			posX = (GameScreen.width<<9);
			posY = (GameScreen.height<<9);
			setStateAndDir(4, Integer.MIN_VALUE);
			// On death the player loses a fifth of the current level's span, never dropping below
			// the level start. At level 3 that is (180-80)/5 = 20 points.
			exp -= (nextLevelExp-levelBaseExp)/5;
			if(exp < levelBaseExp)
			{
				exp = levelBaseExp;
			}
			// Walks from the last inventory slot downward, skipping slot 2, over at most five
			// active items. Each one has a 1-in-10 roll to be lost, and at most one is removed.
			for(int i = 15, j = 0; i >= 0 && j < 5; i--)
			{
				if(i != 2 && items[i].active)
				{
					j++;
					if(GameMIDlet.randomInt(10) < 1)
					{
						items[i].active = false;
						break;
					}
				}
			}
			world.writeSaveSlot(0);
			return;
		}
		if(action == -1)
		{
			return;
		}
		for(int i = 0; i < slots.length; ++i)
		{
			slots[i] = null;
		}
		nextVelX = nextVelY = 0;
		tickRecall();
		handleState();
		handleInput();
		if(locked)
		{
			nextVelX = 0;
			nextVelY = 0;
		}
	}
	/**
	 * Action 2 is casting, action 3 is the attack or shield animation and action 4 is a one-shot
	 * animation. Each returns to action 0 when it ends.
	 */
	private void handleState()
	{
		switch(action)
		{
			case 2:
				// charging up a spell/attack
				if(!ready && effectSprite.facing != 10)
				{
					--counter;
					if(counter <= 0)
					{
						setStateAndDir(0, state);
						ready = true;
					}
				}
				else	
				{
					if(effectSprite.isAnimEnded())
					{
						effectSprite.deactivate();
						this.activateSpell();
						counter = 3;
						ready = false;
					}
				}
				break;
			case 3: 
				if(this.isAnimEnded())
				{
					// Removes the shield bonus that castSpell() added to both damage bounds when
					// the attack animation finishes.
					if(shield >= 0)
					{
						stats[0] -= shield;
						stats[1] -= shield;
						shield = -1;
						this.effectSprite.applyFacing(0);
					}
					setStateAndDir(0, state);
				}
				break;
			case 4:
				if(this.isAnimEnded())
				{
					setStateAndDir(0, state);
				}
				break;
		}
	}	
	/**
	 * Only the first matching key in this else-if chain is handled each tick. Movement is ignored
	 * while casting or attacking, and 5102 units is just under 5 pixels per tick.
	 */
	private void handleInput()
	{
		if((world.keys & 1) != 0)
		{
			if(action != 3 && action != 2)
			{
				nextVelX = -5102;
				if(state != Integer.MIN_VALUE || action != 1)
				{
					setStateAndDir(1, Integer.MIN_VALUE);
				}
			}
		}
		else if((world.keys & 2) != 0)
		{
			if(action != 3 && action != 2)
			{
				nextVelX = 5102;
				if(state != 0 || action != 1)
				{
					setStateAndDir(1, 0);
				}
			}
		}
		else if((world.keys & 4) != 0)
		{
			if(action != 3 && action != 2)
			{
				nextVelY = -5102;
				if(state != 1 || action != 1)
				{
					setStateAndDir(1, 1);
				}
			}
		}
		else if((world.keys & 8) != 0)
		{
			if(action != 3 && action != 2)
			{
				nextVelY = 5102;
				if(state != 2 ||  action != 1)
				{
					setStateAndDir(1, 2);
				}
			}
		}
		else if((world.keys & 0x10) != 0)
		{
			if(action != 2 && action != 3)
			{
				startCharge();
				return;
			}
		}
		else if((world.keys & 0x40) != 0)
		{
			if(action != 2 && action != 3)
			{
				castSpell();
				return;
			}
		}
		else if((world.isKeyJustPressed(128)))
		{
			if(kind >= 0 && action != 2)
			{
				// Cycles to the next kind with a nonzero upgrade level, skipping kind 1 while no
				// target has been recorded by gainExp().
				do
				{
					kind = (kind+1)%9;
				}
				while(upgrades[kind] == 0 || (kind == 1 && lastTarget == -1));
				updateSpellStats();
				return;
			}
		}
		else if(world.isKeyJustPressed(1024)) 
		{
			world.showMap = !world.showMap;
			return;
		}
		else if(world.isKeyJustPressed(2048))
		{
			world.showMessage = !world.showMessage;
			return;
		}
		else if(world.isKeyJustPressed(256))
		{
			if(charges[1] > 0)
			{
				--charges[1];
				// A potion restores a quarter of the maximum but at least 50. With maxHp 120 a
				// quarter is 30, so 50 is restored.
				addHealth( maxHp*25/100 < 50? 50 : maxHp*25/100);	
				return;
			}
		}
		else if(world.isKeyJustPressed(512))
		{
			if(charges[2] > 0)
			{
				--charges[2];
				addMana(maxMana*25/100 < 50? 50 : maxMana*25/100);	
				return;
			}
		}
		else if(action == 1)
		{
			setStateAndDir(0, state);
		}
	}
	private void addHealth(int amount)
	{
		hp += amount;
		if(hp > maxHp)
		{
			hp = maxHp;
		}
	}
	private void addMana(int amount)
	{
		mana += amount;
		if(mana > maxMana)
		{
			mana = maxMana;
		}
	}
	/**
	 * Always returns true. Health and mana are gained from stats[26] and stats[27] only when the
	 * base attack reports success.
	 */
	public final boolean attack(Creature target)
	{
		if(super.attack(target))
		{
			this.addHealth(stats[26]);
			this.addMana(stats[27]);
		}
		Unit u;
		if(shield > 0 && (u=(Unit) Stage.findFreeCell(1)) != null)
		{
			u.spawn(8, (target.posX>>10), (target.posY>>10) + 1, 0);
			u.active = true;
			u.kind = 0;
		}
		return true;
	}	
	/**
	 * Pressing attack during an active recall sets cooldown to 1, so tickRecall() ends the recall
	 * immediately.
	 */
	private void startCharge()
	{
		setStateAndDir(3, state);
		if(cooldown > 0)
		{
			cooldown = 1;
			tickRecall();
		}
	}
	public final void render(Graphics g, int cx, int cy)
	{
		super.render(g,cx,cy);
		// The spell effect is drawn 9 pixels above its position. The shift is made on its posY
		// field itself.
		if(effectSprite.facing == 10)
		{
			effectSprite.posY -= (9<<10);
			effectSprite.render(g, cx, cy);
		}
	}
	/**
	 * Returns true when nothing could be added. For example, with capacity 10 and charges of 6 and
	 * 4 the amount is clamped to 0.
	 */
	private boolean addCharges(int type, int amount)
	{
		if(charges[1] + charges[2] + amount > capacity)
		{
			amount = capacity-charges[1]-charges[2];
		}
		if(amount > 0)
		{
			charges[type] += amount;
			return false;
		}
		return true;
	}
	/**
	 * Kind 32 adds a random amount to charges[0], kinds above 32 add one charge of type kind-32,
	 * and lower kinds are equipment. Equipment goes to slot kind/4, or to the first free inventory
	 * slot if that slot is taken.
	 */
	public final void pickUp()
	{
		if(carried.kind == 32)
		{
			charges[(carried.kind-32)] += 2 + carried.level*(2+GameMIDlet.randomInt(3)) + stats[24]; 
		}
		else if(carried.kind > 32)
		{
			if(addCharges(carried.kind-32, 1))
			{
				return; //amount top up - can't pick up
			}
		}
		else
		{
			int i = carried.kind/4;
			if(items[i].active)
			{
				for(i = 8; i < items.length; ++i)
				{
					if(!items[i].active)
					{
						break;
					}
				}
			}
			if(i >= items.length)
			{
				return; //no free inventory slots
			}
			items[i].copyFrom(carried);
			items[i].rollModifiers();
			// Stats are recalculated only when the item landed in an equipped slot.
			if(i < 8)
			{
				this.recalcStats(false);
			}
		}
		carried.active = false;
		carried = null;
	}
	public static int getBaseCooldown(int kind)
	{
		return statTable[0][kind];
	}
	/**
	 * Cost is the base value plus the per-level value times the spell's upgrade level plus the
	 * group stat stats[30+kind/3].
	 */
	public final int getManaCost(int kind)
	{
		return statTable[1][2*kind] + statTable[1][2*kind+1]*(upgrades[kind]+stats[30+kind/3]);
	}
	public final int getShieldPercent(int kind)
	{
		return statTable[2][2*kind] + statTable[2][2*kind+1]*(upgrades[kind]+stats[30+kind/3]);
	}
	public final int getDuration(int kind)
	{
		// Kind 0 always lasts 1. Kinds 1, 2 and 6 last 6+2n. The rest last 1+n/3, capped at 5, and
		// kind 8 is raised to at least 3; for example n=7 gives 3, and n=0 for kind 8 gives 3.
		int duration = (upgrades[kind]+stats[30+kind/3]);
		switch(kind)
		{
			case 0:
				duration = 1;
				break;
			case 1:
			case 2:
			case 6:
				duration = 6+duration*2; 
				break;
			case 3:
			case 4:
			case 5:
			case 7:
			case 8:
				duration = 1+duration/3; 
				if(duration>5)
				{
					duration = 5;
				}
				else if(kind == 8)
				{
					if(duration < 3)
					{
						duration = 3;
					}
				}
				break;
			default:
				break;
		}
		
		return duration;
	}
	/**
	 * Totals one modifier index over the active equipped items (0-7) only.
	 */
	private int sumSlotStat(int index)
	{
		int r = 0;
		for(int i = 0; i < 8; ++i)
		{
			if(items[i].active)
			{
				r += items[i].getModifierTotal(index);
			}
		}
		return r;
	}
	/**
	 * The target's moveSpeed is awarded as experience. At most one level is gained per call,
	 * however far exp goes past the threshold.
	 */
	public final void gainExp(Monster t)
	{
		lastAttack = t.skin;
		lastTarget = t.typeId;
		exp += t.moveSpeed;
		if(exp >= nextLevelExp)
		{
			levelBaseExp = level*level*20;
			++level;
			nextLevelExp = level*level*20;
			statPoints += 5;
			++skillPoints;
			recalcStats(true);
		}
	}
	/**
	 * Mana is spent only when the cast starts. Kind 0 applies a shield at once, equal to a
	 * percentage of the maximum damage stats[1]; the other kinds enter action 2 and fire later
	 * from handleState().
	 */
	private void castSpell()
	{
		if(kind < 0 || (kind == 1 && cooldown > 0))
		{
			return;
		}
		if(flashIndex > 0 || world.focus == null)
		{
			return;
		}
		int cost = getManaCost(kind);
		if(mana >= cost)
		{
			mana -= cost;
			if(kind == 0)
			{
				setFlash(2, 5);
				shield = stats[1]*getShieldPercent(kind)/100;
				stats[0] += shield;
				stats[1] += shield;
				startCharge();	
			}
			else 
			{
				if(kind == 1 || kind == 2)
				{
					setFlash(1, 3);
					effectSprite.applyFacing(10);
					effectSprite.setSkin(0);
					effectSprite.active = true;	
				}
				setStateAndDir(2, state);
			}
			GameScreen.playSound(3, 200);
		}
	}
	/**
	 * When the recall timer reaches zero this restores the player's own tileset and skin. Focus
	 * goes back to the companion if it is active, otherwise to the player.
	 */
	private void tickRecall()
	{
		if(cooldown > 0)
		{
			--cooldown;
			if(cooldown == 0)
			{
				this.sheet = Stage.tileSets[0];
				if(world.companion.active)
				{
					world.focus = world.companion;
				}
				else
				{
					world.focus = this;
				}
				setFlash(0, 0);
				setSkin(0);
			}
		}
	}
	/**
	 * The recall length is getDuration()·8 ticks, so a duration of 12 gives 96. Kind 6 keeps the
	 * old stats[6] in savedAttack before boosting it. Kinds without a case here fall through to
	 * castSkill().
	 */
	private void activateSpell()
	{
		switch(kind)
		{
			case 1:
				cooldown = getDuration(kind) << 3;
				setFlash(1, cooldown);
				effectSprite.applyFacing(0);
				sheet = Stage.tileSets[lastTarget];
				if(!world.companion.active)
				{
					world.focus = null;
				}
				setSkin(lastAttack);
				return;
			case 2:
				world.companion.start(getDuration(kind) << 3, level*getShieldPercent(kind));
				return;
			case 6:
			{
				setFlash(1, (getDuration(kind) << 3));
				Unit u = (Unit) Stage.findFreeCell(1);
				if(u != null)
				{
					u.spawn(9, posX>>10, (posY>>10) + 30, 0);
					u.active = true;
					u.timer = this.flashTimer;
					u.kind = kind;
				}
				savedAttack = stats[6];
				stats[6] += 1 + getShieldPercent(6)*stats[6]/100;
				setStateAndDir(0, state);
				return;
			}
		}
		super.castSkill(getDuration(kind),getDuration(kind));
	}
	/**
	 * Slot 16 asks for any free slot, searched from the end. An inventory index (8-15) returns
	 * that item's equip slot kind/4, and an equipped index returns the first free inventory slot.
	 * A result of -1 means nothing was found.
	 */
	public final int findFreeSlot(int slot)
	{
		if(slot == 16)
		{
			for(int i = items.length-1; i >= 0; --i)
			{
				if(!items[i ].active)
				{
					return i; //free inventory slot found
				}
			}
			return -1; //no free inventory slots found
		}
		else	
		{
			//slot is an inventory slot index
			//returns the slot index that this item goes to
			if(slot > 7)
			{
				int i = items[slot].kind/4;
				return i;
			}
			else if(slot < 16) 
			{
				for(int i = 8; i < items.length; ++i)
				{
					if(!items[i].active)
					{
						return i;
					}
				}
				return -1; //no free inventory slots found
			}
		}
		return -1; //no free inventory slots found
	}
}
