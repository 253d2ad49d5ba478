/*
 * Loads a scene's spawner and cell records from a resource chunk, then keeps the live cells and
 * spawners in step with the player's region. loadScene needs the tile map and spawners that init
 * creates. loadAt fills cells for a starting position. switchGrid swaps cells and deactivates
 * spawners when the player crosses into another region, and tryPlaceAll activates spawners whose
 * area the player overlaps.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Holds one scene's spawner records, cell records and per-region tables. The pools, tile sets,
 * spawners and tileMap are static and shared across scenes.
 */
public final class Stage {

    public static TileMap tileMap; 

    public static SpriteSheet[] tileSets = new SpriteSheet[9];

    public byte[][] cellData; // 产生器数据

    public byte[] cellStates; // 数据状态 -1: 未激活 0: 已激活

    public static Sprite[][] cellPools = new Sprite[9][]; // 按类型划分的场景实例池

    public byte[][] cellInfo; // 场景单元数据集

    public static Sprite[] cells; // 当前已加载的场景单元（取自 cellPools）

    private static byte[] pending = new byte[40]; // 待加载的单元索引

    public static Spawner[] spawners = new Spawner[6]; // 6 个怪物产生器

    public static int loadCount; 

    static String storyText;

    private int cellWidth; // 区域宽度

    private int cellHeight; // 区域高度

    public byte[][] spawnLists; // 各区域的产生器索引表

    public byte[][] regionCells; // 动态区域单元渲染链（表）

    private int gridCount; // 场景内区域总数

    public int currentGrid; 

    private int sharedCount;

    public byte[] sharedCells; //公用区域单元渲染链（表）

    private Stage() {

    }

    public final void loadAt(int playerX, int playerY) {
		try {
	    	// Regions are numbered row by row: with a map 480 pixels wide and 120-pixel regions
	    	// there are 4 per row, so a player at (250, 130) is in row 1, column 2, region 6.
	    	int cellIdx = playerY / this.cellHeight * (tileMap.getPixelsWide() / this.cellWidth) + playerX / this.cellWidth;

	    	// Every pooled instance is marked free first so acquireCell can hand them out again
	    	// for this position.
	    	for (int i = 0; i < cellPools.length; i++) {
				if (cellPools[i] != null) {
		    		for (int j = 0; j < cellPools[i].length; j++) {
						cellPools[i][j].active = false;
		    		}
				}
	    	}

	    	for (int i = 0; i < sharedCells.length; i++) {
				byte idx = sharedCells[i];
				cells[idx] = acquireCell(idx);
	    	}

	    	for (int i = 0; i < regionCells[cellIdx].length; i++) {
				byte idx = regionCells[cellIdx][i];
				cells[idx] = acquireCell(idx);
	    	}

	    	this.currentGrid = cellIdx;
	    	
		} catch (Exception e) {
	    	e.printStackTrace();
		}
    }

    private boolean tryPlace(byte idx, Sprite player) {
		// Records already activated (state 0) are skipped; only records at -1 are tested.
		if (this.cellStates[idx] >= 0) {
	    	return false;
		}

		Sprite cell = player;
		// The record's area is given by the four 2-byte values at offsets 14, 16, 18 and 20; true
		// is returned once activation is attempted, even if no spawner was free.
		if (cell.overlaps(GameMIDlet.bytesToIntPartial(this.cellData[idx], 14, 2), GameMIDlet.bytesToIntPartial(this.cellData[idx], 16, 2), GameMIDlet.bytesToIntPartial(this.cellData[idx], 18, 2), GameMIDlet.bytesToIntPartial(this.cellData[idx], 20, 2))) {
	    	setCellActive(idx, true);
	    	return true;
		}
		return false;
    }

    //NOTE: 尝试激活当前区域内与玩家重叠的产生器
    public final void tryPlaceAll(Sprite player) {
		// Regions without spawner records have a null list.
		if (this.spawnLists[this.currentGrid] == null) {
	    	return;
		}

		for (int i = 0; i < this.spawnLists[this.currentGrid].length; i++) {
	    	tryPlace(this.spawnLists[this.currentGrid][i], player);
		}
    }

    public final void switchGrid(int playerX, int playerY) {
		int newCellIdx;
		if ((newCellIdx = playerY / this.cellHeight * (tileMap.getPixelsWide() / this.cellWidth) + playerX / this.cellWidth) == this.currentGrid) {
	    	return;
		}

		int i = 0;
		int j = 0;
		int newCellCount = 0;

		// Both region lists are walked as a merge, which relies on each being sorted ascending:
		// indexes only in the old list are deactivated, indexes only in the new list are queued,
		// and shared ones stay.
		while (i < this.regionCells[this.currentGrid].length && j < this.regionCells[newCellIdx].length) {
	    	byte idxA = this.regionCells[this.currentGrid][i];
	    	byte idxB = this.regionCells[newCellIdx][j];

	    	if (idxA < idxB) {
				//NOTE: 移除区域单元
				if (cells[idxA] != null) {
		   	 		cells[idxA].deactivate();
		    		cells[idxA] = null;
				}
				i++;
	    	} else if (idxA > idxB) {
				// pending has 40 slots, so at most 40 new cells can be queued in one switch.
				pending[newCellCount++] = this.regionCells[newCellIdx][j];
				j++;
	    	} else {
				// NOTE: 区域公用部分，仅释放未激活的引用
				i++;
				j++;
				// A shared cell whose instance is no longer active just loses its reference and is
				// not reloaded.
				if (cells[idxA] != null && !cells[idxA].active) {
		    		cells[idxA] = null;
				}
			}
		}

		//NOTE: 清除剩余当前区域单元
		while (i < this.regionCells[this.currentGrid].length) {
	    	if (cells[this.regionCells[this.currentGrid][i]] != null) {
				cells[this.regionCells[this.currentGrid][i]].deactivate();
				cells[this.regionCells[this.currentGrid][i]] = null;
	    	}
	    	i++;
		}

		//NOTE: 加载新区域单元
		while (j < this.regionCells[newCellIdx].length) {
	    	// In this tail, entries equal to 0 are not queued, unlike in the merge above.
	    	if (this.regionCells[newCellIdx][j] != 0) {
				pending[newCellCount++] = this.regionCells[newCellIdx][j];
	    	}
	    	j++;
		}

		for (i = 0; i < newCellCount; i++) {
	    	cells[pending[i]] = acquireCell(pending[i]);
		}

		//NOTE: 停用离开区域的产生器
		i = 0;
		j = 0;

		// Spawner records are merged the same way; ones only in the old region are deactivated,
		// while ones new to this region wait for tryPlaceAll to find an overlap.
		int k = this.spawnLists[this.currentGrid] != null ? this.spawnLists[this.currentGrid].length : 0;
		int l = this.spawnLists[newCellIdx] != null ? this.spawnLists[newCellIdx].length : 0;
		while (i < k && j < l) {
	    	byte idxA = this.spawnLists[this.currentGrid][i];
	    	byte idxB = this.spawnLists[newCellIdx][j];
	    	if (idxA < idxB) {
				setCellActive(idxA, false);
				i++;
	    	} else if (idxA > idxB) {
				j++;
	    	} else {
				// 共享区域，不作处理
				i++;
				j++;
	    	}
		}

		while (i < k) {
	    	setCellActive(this.spawnLists[this.currentGrid][i], false);
	    	i++;
		}

		this.currentGrid = newCellIdx;
    }

    private Sprite acquireCell(int dataIdx) {
		byte itemIdx = this.cellInfo[dataIdx][0];
		Sprite cell;
		int i;

		for (i = 0; i < cellPools[itemIdx].length; i++) {
	    	cell = cellPools[itemIdx][i];
	    	if (dataIdx == 0 || !cell.active) {/*索引为 0 的数据可复用已激活的实例*/
				cell.cellIndex = dataIdx;
				// If the record fails to load, null is returned and the instance is not marked
				// active.
				if (!cell.loadFromBytes(this.cellInfo[dataIdx])) {
		    		return null;
				}
				cell.active = true;
				return cell;
	    	}
		}
		return null;
    }

    public static Sprite findFreeCell(int typeIdx) {
		// Returns the first inactive instance of the pool, or null when all are active; it is not
		// marked active here.
		for (int i = 0; i < cellPools[typeIdx].length; i++) {
	    	if (!cellPools[typeIdx][i].active) {

				return cellPools[typeIdx][i];
	    	}
		}
		return null;
    }

    private void setCellActive(int cellIdx, boolean activate) {
		int spawnerIdx = -1;
		int i;

		if (activate) {
	    	// A parked spawner (state 1) already holding this record wins; otherwise the first
	    	// free one (state 0) is used.
	    	for (i = 0; i < 6; i++) {
				if (spawners[i].state == 1 && spawners[i].index == cellIdx) {
		    		spawnerIdx = i;
		    		break;
				} else if (spawners[i].state == 0 && spawnerIdx < 0) {
		    		spawnerIdx = i;
				}
	    	}

	    	// If every spawner is busy the record stays at -1, so a later tryPlace tries again.
	    	if (spawnerIdx >= 0) {
				// A resumed spawner keeps the monsters it holds and places no more.
				if (spawners[spawnerIdx].state == 1) {
		    		spawners[spawnerIdx].state = 2;
				} else {
		    		spawners[spawnerIdx].spawnItems(cellIdx);
				}
				this.cellStates[cellIdx] = 0;
	    	}
		} else {
	    	for (i = 0; i < 6; i++) {
				// Only an active spawner (state 2) for this record is affected; save then parks or
				// frees it by its remaining monster count.
				if (spawners[i].index == cellIdx && spawners[i].state == 2) {
		    		spawnerIdx = i;
		    		break;
				}
	    	}

	    	if (spawnerIdx >= 0) {
				spawners[spawnerIdx].save();
				this.cellStates[cellIdx] = -1;
	    	}
		}
    }

    public final void dispose(boolean disposeAll) {
		tileMap.release(disposeAll);

		int i;
		for (i = 0; i < cells.length; i++) {
	    	cells[i] = null;
		}

		cells = null;

		// Pools 0 to 2 are filled by init and survive a scene change; pools from 3 upward are
		// dropped here without calling dispose on their instances.
		for (i = 3; i < cellPools.length; i++) {
	    	if (cellPools[i] != null) {
				int j = 0;
				while (j < cellPools[i].length) {
		    		cellPools[i][j] = null;
		    		j++;
				}
	    	}
	    	cellPools[i] = null;
		}

		for (i = 0; i < this.regionCells.length; i++) {
	    	this.regionCells[i] = null;
		}
		this.regionCells = null;

		for (i = 0; i < this.cellInfo.length; i++) {
	    	this.cellInfo[i] = null;
		}
		this.cellInfo = null;

		for (i = 0; i < this.cellData.length; i++) {
	    	this.cellData[i] = null;
		}
		this.cellData = null;

		// Only the full teardown releases static data; because pools 3 and up are already null
		// here, dispose is called only on instances of pools 0 to 2.
		if (disposeAll) {
	    	tileMap = null;

	    	for (i = 0; i < spawners.length; i++) {
				spawners[i].dispose();
	    	}
	    	spawners = null;

	    	for (i = 0; i < SpriteSheet.spriteCache.length; i++) {
				if (SpriteSheet.spriteCache[i] != null) {
		    		SpriteSheet.spriteCache[i].release();
		    		SpriteSheet.spriteCache[i] = null;
				}
	    	}
	    	SpriteSheet.spriteCache = null;

	    	for (i = 0; i < tileSets.length; i++) {
				if (tileSets[i] != null) {
		    		tileSets[i].release();
		    		tileSets[i] = null;
				}
	    	}
	    	tileSets = null;

	    	for (i = 0; i < cellPools.length; i++) {
				if (cellPools[i] != null) {
		    		for (int j = 0; j < cellPools[i].length; j++) {
						if (cellPools[i][j] != null) {
			    			cellPools[i][j].dispose();
			    			cellPools[i][j] = null;
						}
		    		}
		    		cellPools[i] = null;
				}
	    	}
	    	cellPools = null;

	    	pending = null;

		} else {
	    	// 仅重置产生器
	    	for (i = 0; i < spawners.length; i++) {
				spawners[i].reset();
	    	}
		}
    }

    private static void fillPool(GameScreen callback, int typeIdx, int capacity) {
		// A pool that already exists is kept, so the first capacity asked for a type wins until
		// the pools are torn down.
		if (cellPools[typeIdx] != null) {
	    	return;
		}

		cellPools[typeIdx] = new Sprite[capacity];
		for (int i = 0; i < capacity; i++) {
	    	// The tile set for the type must already be loaded; loadScene calls ensureTileSet
	    	// before this.
	    	cellPools[typeIdx][i] = callback.createActor(typeIdx, tileSets[typeIdx]);
		}
    }

    public static void init(GameScreen callback) {
		// Initialization is split across two calls by step: 23 creates the six spawners, story
		// text and all nine tile sets, and 24 fills pools 0 to 2 and builds the tile map.
		switch (callback.step) {
		case 23: 

	    	int i = 0;
	    	while (i < 6) {
				spawners[i] = new Spawner(callback);
				i++;
	    	}

	    	storyText = GameScreen.loadTextBlock(0, "/res/story.bin");

	    	i = 0;
	    	while (i < 9) {
				tileSets[i] = SpriteSheet.load(i);
				i++;
	    	}
	    	break;
		case 24: 

	    	fillPool(callback, 1, 16);
	    	fillPool(callback, 2, 5);
	    	fillPool(callback, 0, 1);

	    	// The tile map is 8 pixels shorter than the screen.
	    	tileMap = new TileMap(GameScreen.width, GameScreen.height - 8);

	    	tileMap.loadTiles();
		}

    }

    private static void ensureTileSet(int idx) {
		if (tileSets[idx] == null) {
	    	tileSets[idx] = SpriteSheet.load(idx);
		}
    }

    public static Stage loadScene(GameScreen callback, int sceneIdx) {
		Stage stage = new Stage();

		try {
	    	InputStream stream = GameMIDlet.openChunk("/res/scene.bin", sceneIdx);

	    	stage.cellWidth = GameMIDlet.readShort(stream);
	    	stage.cellHeight = GameMIDlet.readShort(stream);

	    	// 头部类型为 2 时跳过两个附加字节
	    	if (GameMIDlet.readByte(stream) == 2) {
				GameMIDlet.readByte(stream);
				GameMIDlet.readByte(stream);
	    	}

	    	GameMIDlet.readByte(stream);

	    	byte terrainId = GameMIDlet.readByte(stream);
	    	tileMap.loadMap(terrainId);

	    	int i;
	    	int k = 0;
	    	// Each pool entry is a type index, an ignored byte and a capacity.
	    	int cellCount = stream.read();

	    	while (k < cellCount) {
				i = GameMIDlet.readByte(stream);
				// The tile set is loaded before fillPool because new instances are created with
				// it.
				ensureTileSet(i);

				GameMIDlet.readByte(stream);

				// 按类型容量填充实例池
				int itemCount = GameMIDlet.readByte(stream);
				fillPool(callback, i, itemCount);
				k++;
	    	}

	    	k = GameMIDlet.readByte(stream);
	    	stage.cellData = new byte[k][];
	    	stage.cellStates = new byte[k];

	    	int l = 0;
	    	while (l < k) {
				// Each spawner record is its length byte plus 22 bytes; spawnItems reads up to
				// offset 25.
				int count = GameMIDlet.readByte(stream);
				count += 22;
				stage.cellData[l] = new byte[count];
				new DataInputStream(stream).readFully(stage.cellData[l]);
				stage.cellStates[l] = -1;
				l++;
	    	}

	    	l = stream.read();
	    	stage.cellInfo = new byte[l][];
	    	// cells has one slot per cell record, indexed by the same number as cellInfo.
	    	cells = new Sprite[l];

	    	int j = 0;
	    	while (j < l) {
				i = GameMIDlet.readByte(stream);
				i += 7;
				stage.cellInfo[j] = new byte[i];
				new DataInputStream(stream).readFully(stage.cellInfo[j]);
				j++;
	    	}

	    	stage.gridCount = tileMap.getPixelsHigh() / stage.cellHeight * (tileMap.getPixelsWide() / stage.cellWidth);
	    	stage.spawnLists = new byte[stage.gridCount][];

	    	j = 0;
	    	while (j < stage.gridCount) {
				int bytesAvailable = GameMIDlet.readByte(stream);
				// A zero length leaves that region's spawner list null, which tryPlaceAll and
				// switchGrid check for.
				if (bytesAvailable > 0) {
		    		stage.spawnLists[j] = new byte[bytesAvailable];
		    		new DataInputStream(stream).readFully(stage.spawnLists[j]);
				}
				j++;
	    	}

	    	stage.sharedCount = GameMIDlet.readByte(stream);
	    	stage.sharedCells = new byte[stage.sharedCount];
	    	new DataInputStream(stream).readFully(stage.sharedCells);

	    	// 区域单元表
	    	stage.regionCells = new byte[stage.gridCount][];
	    	j = 0;
	    	while (j < stage.gridCount) {
				int cellCountInRegion = stream.read();
				stage.regionCells[j] = new byte[cellCountInRegion];
				new DataInputStream(stream).readFully(stage.regionCells[j]);
				j++;
	    	}

	    	stream.close();
		} catch (Exception e) {
	    	// Any read failure yields null instead of a partly filled stage.
	    	return null;
		}

		loadCount = 0;
		return stage;
    }

}
