/*
 * Places a batch of monsters for one spawner record of the scene and tracks them until they are
 * gone. Stage calls spawnItems when the player overlaps the record's area and save when the player
 * leaves its region. State 0 means free, 1 means parked with monsters still held, and 2 means
 * active. While parked, update drops monsters that are far from the player. The ten slots take
 * instances from Stage's shared pools.
 */
package game;

public final class Spawner {

    public Monster[] items; 

    public GameScreen context;

    public int index; // 对应产生器索引值（整个场景）

    public int state;

    public int activeCount;

    /**
     * Number of monsters placed by the last spawnItems; save writes it back into the record's
     * count byte.
     */
    public byte savedByte;

    public Spawner(GameScreen callback) {
		this.items = new Monster[10];
		this.context = callback;
    }

    public final void spawnItems(int cellIdx) {
		this.index = cellIdx;
		try {
	    	byte[] cellData = this.context.stage.cellData[cellIdx];
	    	// Record layout read here: 2-byte startX at offset 6, startY at 8, endX at 10, pool
	    	// index at 22, count at 23, monster variant at 24, spawn flags at 25.
	    	int startX = GameMIDlet.bytesToIntPartial(cellData, 6, 2);
	    	int endX = GameMIDlet.bytesToIntPartial(cellData, 10, 2);
	    	int startY = GameMIDlet.bytesToIntPartial(cellData, 8, 2);

	    	if (this.context.frameCount % 5L < 1L) {
				GameMIDlet.random.setSeed(System.currentTimeMillis());
	    	}

	    	activeCount = cellData[23];
	    	byte itemType = cellData[24];
	    	byte poolIdx = cellData[22];
	    	byte spawnFlags = cellData[25];
	    	this.savedByte = 0;

	    	int perRow = (endX - startX) / 20;
	    	// Ceiling division: with endX - startX = 60 there are 3 columns, so 7 monsters need 3
	    	// rows.
	    	int rows = (activeCount + perRow - 1) / perRow;

	    	for (int row = 0; row < rows; row++) {
				for (int col = 0; col < (endX - startX) / 20; col++) {
		    		if (this.savedByte >= activeCount) {
						break;
		    		}

		    		int spawnX = startX + col * 20;
		    		int spawnY = startY + row * 28;
		    		spawnX -= 4;
		    		// Each position sits on a 20 by 28 pixel grid, nudged by -4 plus randomInt(8)
		    		// on both axes.
		    		spawnX += GameMIDlet.randomInt(8);
		    		spawnY -= 4;
		    		spawnY += GameMIDlet.randomInt(8);

		    		if (placeItem(itemType, poolIdx, spawnX, spawnY, spawnFlags)) {
						this.savedByte++;
		    		}
				}
	    	}
	    	// Only the monsters that were placed are counted, so a short pool still frees the
	    	// spawner once they are gone.
	    	activeCount = this.savedByte;
		} catch (Exception e) {
	   		e.printStackTrace();
		}

		// Set even when an exception was caught, so the spawner counts as active either way.
		this.state = 2;
    }

    public final void save() {
		if (activeCount == 0) {
	    	byte[] cellData = this.context.stage.cellData[this.index];
	    	cellData[23] = savedByte;
	    	this.state = 0;

		} else {
	    	this.state = 1;
		}
    }

    public final void update() {
		if (this.state != 1) {
	    	return;
		}

		for (int i = 0; i < this.items.length; i++) {
	    	if (this.items[i] != null && this.items[i].isFarFromPlayer()) {
				this.items[i].active = false;
				this.items[i] = null;
				// When this reaches zero, the save call below frees the spawner.
				activeCount--;
	    	}
		}

		save();
    }

    public final void reset() {
		for (int i = 0; i < this.items.length; i++) {
	    	this.items[i] = null;
		}
		activeCount = 0;
		this.state = 0;
    }

    public final void dispose() {
		for (int i = 0; i < this.items.length; i++) {
	    	this.items[i] = null;
		}

		this.items = null;
    }

    private boolean placeItem(int variant, int poolIndex, int startX, int startY, int param) {
		int slot;
		// Takes the first empty slot; false is returned when all ten are taken or the pool has no
		// inactive instance.
		for (slot = 0; slot < this.items.length && this.items[slot] != null; slot++) {
	    	;
		}

		if (slot < this.items.length) {
	    	this.items[slot] = (Monster) Stage.findFreeCell(poolIndex);
	    	if (this.items[slot] != null) {

				this.items[slot].spawnAt(startX, startY, param, variant);
				this.items[slot].cellIndex = slot;
				return true;
	    	} else {
				return false;
	    	}
		} else {
	    	return false;
		}
    }

}
