/*
 * Tests single game rules by calling game methods directly: the little-endian byte readers, chunk
 * loading, tile collision, item packing and modifier rolls, stat and set recalculation, exp and
 * levels, spawners, grid switching, key handling and text lines. Most tests first start a new game
 * through Play, so that the stage, the map and the hero exist. Several tests change game fields or
 * private tables by hand and then check what the game's own methods derive from them.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class RulesTest
{
    @Test
    public void littleEndianHelpersAndChunkReader() throws Exception
    {
        byte[] b = {0x78, 0x56, 0x34, 0x12, (byte) 0xff};
        // The byte readers are little-endian: 78 56 34 12 reads as 0x12345678, and five bytes fit
        // into a long.
        assertEquals(0x12345678, GameMIDlet.bytesToInt(b, 0, 4));
        assertEquals(0x3456, GameMIDlet.bytesToInt(b, 1, 2));
        assertEquals(0xff, GameMIDlet.bytesToInt(b, 4, 1));
        assertEquals(0xff12345678L, GameMIDlet.bytesToLong(b, 0, 5));
        assertEquals(0x1234, GameMIDlet.bytesToIntPartial(b, 2, 2));
        // bytesToIntPartial sign-extends from its top byte: the bytes 0x12, 0xff give 0xff12,
        // which is -0xee.
        assertEquals(-0xee, GameMIDlet.bytesToIntPartial(b, 3, 2));
        InputStream in = new ByteArrayInputStream(new byte[] {0x34, 0x12, -2, -1, 1, 2, 3, 4, -128});
        assertEquals(0x1234, GameMIDlet.readShort(in));
        // readShort is signed as well, so fe ff reads as -2; readByte keeps -128.
        assertEquals(-2, GameMIDlet.readShort(in));
        assertEquals(0x04030201, GameMIDlet.readInt(in));
        assertEquals(-128, GameMIDlet.readByte(in));

        byte[] hero = GameMIDlet.loadChunk("/res/g.ptx", 1);
        // Chunk 1 of /res/g.ptx is the 114-byte hero template that Play.newHero reads.
        assertEquals(114, hero.length);
        assertEquals(1, hero[0]);
        assertEquals(20, hero[17]);
        assertEquals(1, hero[113]);
        byte[] png = GameMIDlet.loadChunk("/res/g.ptx", 2);
        assertEquals(-119, png[0]);
        assertEquals('P', png[1]);
        InputStream chunk = GameMIDlet.openChunk("/res/g.ptx", 1);
        assertEquals(1, GameMIDlet.readByte(chunk));
        // openChunk starts at the chunk's first byte, so skipping 16 more bytes after reading one
        // reaches byte 17, the 20 seen above.
        chunk.skip(16);
        assertEquals(20, GameMIDlet.readByte(chunk));
        // A missing file gives null from both chunk readers.
        assertNull(GameMIDlet.loadChunk("/res/none.bin", 0));
        assertNull(GameMIDlet.openChunk("/res/none.bin", 0));
    }

    @Test
    public void tileCollisionAndTheWallStop()
    {
        Player h = Play.newGame();
        TileMap map = Play.screen.background;
        // The map is 320 pixels each way; outside it, at x -1 or y 320, collisionAt returns 2, the
        // same value as a wall.
        assertEquals(320, map.getPixelsWide());
        assertEquals(320, map.getPixelsHigh());
        assertEquals(0, map.collisionAt(20, 20));
        assertEquals(2, map.collisionAt(5, 100));
        assertEquals(2, map.collisionAt(100, 85));
        assertEquals(0, map.collisionAt(95, 85));
        assertEquals(48, map.tileAt(100, 85));
        assertEquals(2, map.collisionAt(-1, 50));
        assertEquals(2, map.collisionAt(50, 320));

        h.posY = 100 << 10;
        h.velY = 0;
        h.posX = 290 << 10;
        h.velX = 10 << 10;
        // A move that would cross the wall shortens velX so that the box's right edge ends at
        // pixel 303; moving left stops the left edge at 17.
        assertTrue(h.collideRight(map, 0));
        assertEquals(303 - h.right, (h.posX + h.velX) >> 10);
        h.posX = 25 << 10;
        h.velX = -10 << 10;
        assertTrue(h.collideLeft(map, 0));
        assertEquals(17 - h.left, (h.posX + h.velX) >> 10);
        h.posX = 150 << 10;
        h.velX = 5 << 10;
        // With nothing in the way, velX stays as given and the call returns false.
        assertFalse(h.collideRight(map, 0));
        assertEquals(5 << 10, h.velX);
        h.velX = 0;
        h.posX = 50 << 10;
        h.posY = 300 << 10;
        h.velY = 8 << 10;
        // collideUp stops a downward velY with the box's bottom at 303, and collideDown stops an
        // upward one with its top at 17.
        assertTrue(h.collideUp(map, 0));
        assertEquals(303 - h.bottom, (h.posY + h.velY) >> 10);
        h.posY = 35 << 10;
        h.velY = -10 << 10;
        assertTrue(h.collideDown(map, 0));
        assertEquals(17 - h.top, (h.posY + h.velY) >> 10);
        // the inner wall block at x 96..111, y 80..127 stops a hero whose feet only reach its top row
        h.posX = 80 << 10;
        h.posY = 85 << 10;
        h.velY = 0;
        h.velX = 10 << 10;
        assertTrue(h.collideRight(map, 0));
        assertEquals(95 - h.right, (h.posX + h.velX) >> 10);
        // a facing one past the sheet's last frame leaves the box as it was
        int left = h.left;
        h.applyFacing(h.sheet.frameCount);
        assertEquals(left, h.left);
    }

    @Test
    public void tileRowOfRawCells() throws Exception
    {
        Play.newGame();
        TileMap map = Play.screen.background;
        Field rows = TileMap.class.getDeclaredField("tileTable");
        rows.setAccessible(true);
        // The private row table is changed in place, so the map reads the new row at once.
        byte[][] table = (byte[][]) rows.get(map);
        byte[] runs = table[0];
        // type 1: one value per cell from index 1, the same floor and wall as the runs
        byte[] raw = new byte[99];
        raw[0] = 1;
        raw[97] = 2;
        raw[98] = 2;
        table[0] = raw;
        try
        {
            assertEquals(0, map.collisionAt(20, 20));
            assertEquals(2, map.collisionAt(5, 100));
        }
        finally
        {
            // Restored in finally, so that a failing assertion still leaves the map's own row in
            // place.
            table[0] = runs;
        }
    }

    /**
     * Expected modifier value: 1 + level / divisor + tier, where the divisor is 50 for id 3, 4
     * below 22, 20 for 22 and 23, 6 for 24 and 25, and 40 from 26. For example, id 5 at level 7
     * and tier 2 gives 1 + 1 + 2 = 4.
     */
    static int modifierValue(int id, int level, int tier)
    {
        int div = id == 3 ? 50 : id < 22 ? 4 : id < 24 ? 20 : id < 26 ? 6 : 40;
        return 1 + level / div + tier;
    }

    @Test
    public void itemPackUnpackAndModifierRolls()
    {
        Item it = Play.newGame().cursor;
        // Tier 2 sits at bit 20, and the slots from the low bits up hold 5, 31, 12 and 31, where
        // 31 loads as -1. Loading at offset 1 takes kind 13 and level 7 from the two bytes in
        // front of the mods.
        int mods = 2 << 20 | 31 << 15 | 12 << 10 | 31 << 5 | 5;
        byte[] data = {0, 13, 7, (byte) mods, (byte) (mods >> 8), (byte) (mods >> 16)};
        it.load(data, 1);
        assertTrue(it.active);
        assertEquals(13, it.kind);
        assertEquals(7, it.level);
        assertEquals(2, it.tier);
        assertEquals(0, it.group);
        assertEquals(5, it.modifiers[0][0]);
        assertEquals(4, it.modifiers[0][1]);
        assertEquals(-1, it.modifiers[1][0]);
        assertEquals(12, it.modifiers[2][0]);
        assertEquals(-1, it.modifiers[3][0]);
        byte[] out = new byte[6];
        it.save(out, 1);
        assertArrayEquals(data, out);

        // Ids 3, 22, 24 and 26 at level 40 and tier 1 give 2, 4, 8 and 3 by modifierValue; kind 30
        // has group -1, while kind 13 had 0.
        mods = 1 << 20 | 26 << 15 | 24 << 10 | 22 << 5 | 3;
        it.load(new byte[] {30, 40, (byte) mods, (byte) (mods >> 8), (byte) (mods >> 16)}, 0);
        assertEquals(-1, it.group);
        assertEquals(2, it.modifiers[0][1]);
        assertEquals(4, it.modifiers[1][1]);
        assertEquals(8, it.modifiers[2][1]);
        assertEquals(3, it.modifiers[3][1]);
        // A lone 0x20 byte loads as an empty item and saves back as just that byte.
        it.load(new byte[] {0x20}, 0);
        assertFalse(it.active);
        out = new byte[1];
        it.save(out, 0);
        assertEquals(0x20, out[0]);

        it.load(data, 1);
        for (int tier = 0; tier < 4; tier++)
        {
            for (int seed = 0; seed < 40; seed++)
            {
                // Seeding the game's shared Random makes every roll repeatable.
                GameMIDlet.random.setSeed(seed);
                it.tier = tier;
                it.level = 9;
                it.rollModifiers();
                int n = 0;
                while (n < 4 && it.modifiers[n][0] >= 0)
                {
                    // Only tiers 1 to 3 reach this body, because tier 0 rolls nothing. Ids stay
                    // below the tier's splitTotals entry and rise strictly from slot to slot.
                    assertTrue(it.modifiers[n][0] < Item.splitTotals[tier - 1]);
                    assertTrue(n == 0 || it.modifiers[n][0] > it.modifiers[n - 1][0]);
                    assertEquals(modifierValue(it.modifiers[n][0], 9, tier), it.modifiers[n][1]);
                    n++;
                }
                for (int k = n; k < 4; k++)
                {
                    assertEquals(-1, it.modifiers[k][0]);
                }
                // A tier-t item rolls t or t + 1 modifiers.
                assertTrue(tier == 0 ? n == 0 : n == tier || n == tier + 1);
                it.save(out = new byte[5], 0);
                // items[15] is used as a second item to check that the five-byte save loads back
                // the same.
                Item copy = Play.screen.hero.items[15];
                copy.load(out, 0);
                assertEquals(tier, copy.tier);
                for (int k = 0; k < n; k++)
                {
                    assertArrayEquals(it.modifiers[k], copy.modifiers[k]);
                }
                // When fewer than four modifiers are rolled, the copy's slot after the last one is
                // empty as well.
                assertEquals(n < 4 ? -1 : it.modifiers[3][0], copy.modifiers[n < 4 ? n : 3][0]);
            }
        }
    }

    static void equip(Player h, int slot, int kind, int tier, int modifier)
    {
        // 0x7fff << 5 fills slots 1 to 3 with 31, so only the given modifier is set, in slot 0;
        // the level byte is 0.
        int mods = tier << 20 | 0x7fff << 5 | modifier;
        h.items[slot].load(new byte[] {(byte) kind, 0, (byte) mods, (byte) (mods >> 8), (byte) (mods >> 16)}, 0);
    }

    @Test
    public void statRecalculationAndSetBonus()
    {
        Player h = Play.newGame();
        for (int i = 0; i < 16; i++)
        {
            h.items[i].active = false;
        }
        // Four tier-2 items of kinds 2, 9, 13 and 22 in slots 0, 2, 3 and 5 make set 0, which puts
        // 30 in stats 14 to 17.
        equip(h, 0, 2, 2, 1);
        equip(h, 2, 9, 2, 3);
        equip(h, 3, 13, 2, 31);
        equip(h, 5, 22, 2, 31);
        h.recalcStats(false);
        assertEquals(0, h.setBonus);
        for (int i = 14; i < 18; i++)
        {
            assertEquals(30, h.stats[i]);
        }
        assertEquals(34, h.stats[0]);
        assertEquals(38, h.stats[1]);
        assertEquals(175, h.stats[4]);
        assertEquals(35 / 4 + 15 + 20 + 9, h.stats[6]);
        // maxHp becomes 10 + 70 + 5 = 85, yet recalcStats(false) leaves hp at 22.
        assertEquals(10 + 2 * 35 + 2 + 3, h.maxHp);
        assertEquals(20 + 3 * 35 + 3, h.maxMana);
        assertEquals(3, h.stats[30]);
        assertEquals(10, h.capacity);
        assertEquals(22, h.hp);

        // A tier-1 item in slot 0 breaks the set, so setBonus is -1 and stat 14 is back to 0. With
        // recalcStats(true), maxHp is 22 and hp stays 22.
        equip(h, 0, 2, 1, 31);
        h.recalcStats(true);
        assertEquals(-1, h.setBonus);
        assertEquals(0, h.stats[14]);
        assertEquals(22, h.maxHp);
        assertEquals(22, h.hp);

        for (int i = 0; i < 16; i++)
        {
            h.items[i].active = false;
        }
        // Kinds 5, 14, 17 and 26 in slots 1, 3, 4 and 6 make set 1, which gives 30 in stats 8 and
        // 21 and raises capacity to 40.
        equip(h, 1, 5, 2, 31);
        equip(h, 3, 14, 2, 31);
        equip(h, 4, 17, 2, 31);
        equip(h, 6, 26, 2, 31);
        h.recalcStats(false);
        assertEquals(1, h.setBonus);
        assertEquals(1 + 1 + 30, h.stats[7]);
        assertEquals(30, h.stats[8]);
        assertEquals(30, h.stats[21]);
        assertEquals(40, h.capacity);
    }

    @Test
    public void expAndLevelUp()
    {
        Player h = Play.newGame();
        Monster m = (Monster) Stage.cells[3];
        m.moveSpeed = 25;
        h.exp = 15;
        h.hp = 1;
        h.mana = 0;
        // 15 + 25 = 40 reaches 20, so the hero is level 2 with base 20 and the next level at 80;
        // hp and mana fill to 24 and 41.
        h.gainExp(m);
        assertEquals(40, h.exp);
        assertEquals(2, h.level);
        assertEquals(20, h.levelBaseExp);
        assertEquals(80, h.nextLevelExp);
        assertEquals(5, h.statPoints);
        assertEquals(1, h.skillPoints);
        assertEquals(24, h.maxHp);
        assertEquals(24, h.hp);
        assertEquals(41, h.mana);
        assertEquals(6, h.lastTarget);
        m.moveSpeed = 39;
        // 79 stays below 80. A gain of 1000 still raises only one level, to 3, with base 80, the
        // next level at 180 and 5 more stat points.
        h.gainExp(m);
        assertEquals(2, h.level);
        m.moveSpeed = 1000;
        h.gainExp(m);
        assertEquals(3, h.level);
        assertEquals(80, h.levelBaseExp);
        assertEquals(180, h.nextLevelExp);
        assertEquals(10, h.statPoints);
        byte[] save = Play.newHero();
        save[0] = 3;
        // Loading a level-3 save works out the same 80 and 180 again.
        h.load(save);
        assertEquals(80, h.levelBaseExp);
        assertEquals(180, h.nextLevelExp);
    }

    @Test
    public void spawnerCountsItsMonstersOffTheRecord()
    {
        Player h = Play.newGame();
        Stage st = Play.screen.stage;
        Spawner sp = Stage.spawners[0];
        byte[] record = st.cellData[0];
        // Byte 23 of the spawner's cell record is the count it spawns, 3.
        assertEquals(3, record[23]);
        sp.spawnItems(0);
        assertEquals(2, sp.state);
        assertEquals(3, sp.activeCount);
        assertEquals(3, sp.savedByte);
        for (int i = 0; i < 3; i++)
        {
            assertTrue(sp.items[i].active);
            assertTrue(sp.items[i].level == 1 || sp.items[i].level == 2);
        }
        assertNull(sp.items[3]);
        // A monster in action 7 is removed on the next frame: its slot becomes null, and the count
        // and savedByte drop to 2.
        Monster dead = sp.items[1];
        dead.action = 7;
        Play.frames(1);
        assertNull(sp.items[1]);
        assertFalse(dead.active);
        assertEquals(2, sp.activeCount);
        assertEquals(2, sp.savedByte);
        // save() parks the spawner in state 1 and leaves the record byte alone.
        sp.save();
        assertEquals(1, sp.state);
        assertEquals(3, record[23]);
        // With the hero at y 220 the spawner stays parked. At y 40 it goes back to state 0 and
        // writes the 2 survivors into byte 23, so the next spawn places 2.
        h.posY = 220 << 10;
        sp.update();
        assertEquals(1, sp.state);
        assertEquals(2, sp.activeCount);
        h.posY = 40 << 10;
        sp.update();
        assertEquals(0, sp.activeCount);
        assertEquals(0, sp.state);
        assertEquals(2, record[23]);
        sp.spawnItems(0);
        assertEquals(2, sp.activeCount);
        // the pool of 4 has 2 left, so only 2 of 3 are placed and counted
        record[23] = 3;
        sp.reset();
        sp.spawnItems(0);
        assertEquals(2, sp.savedByte);
        assertEquals(2, sp.activeCount);
    }

    @Test
    public void regionSwitchLoadsAndDropsCellsAndSpawners()
    {
        Player h = Play.newGame();
        Stage st = Play.screen.stage;
        Sprite trigger = Stage.cells[1];
        assertEquals(0, st.currentGrid);
        assertNull(Stage.cells[2]);
        // These calls land in grids 1, 3 and 0. Leaving a grid deactivates and drops its cells,
        // and entering one loads its cells, active, at their stored positions.
        st.switchGrid(170, 0);
        assertEquals(1, st.currentGrid);
        assertNull(Stage.cells[1]);
        assertFalse(trigger.active);
        assertTrue(Stage.cells[3].active);
        st.switchGrid(170, 170);
        assertEquals(3, st.currentGrid);
        assertEquals(290, Stage.cells[2].posX >> 10);
        assertTrue(Stage.cells[2].active);
        st.switchGrid(0, 0);
        assertNull(Stage.cells[2]);
        assertTrue(Stage.cells[1].active);
        assertEquals(112, Stage.cells[1].posX >> 10);
        Sprite again = Stage.cells[1];
        // Switching to the grid that is already current keeps the same objects.
        st.switchGrid(20, 20);
        assertSame(again, Stage.cells[1]);

        h.posY = 200 << 10;
        // tryPlaceAll with the hero at y 200 wakes spawner 0 into state 2 and sets cellStates[0]
        // to 0.
        st.tryPlaceAll(h);
        assertEquals(2, Stage.spawners[0].state);
        assertEquals(0, st.cellStates[0]);
        // With grid 1's spawn list removed, moving there parks spawner 0 in state 1 and sets
        // cellStates[0] back to -1.
        st.spawnLists[1] = null;
        st.switchGrid(170, 0);
        assertEquals(1, Stage.spawners[0].state);
        assertEquals(-1, st.cellStates[0]);
        // walking back in resumes the 3 held monsters and places no more
        st.switchGrid(20, 20);
        st.tryPlaceAll(h);
        assertEquals(2, Stage.spawners[0].state);
        assertEquals(3, Stage.spawners[0].activeCount);
        assertNull(Stage.spawners[0].items[3]);
    }

    @Test
    public void keyQueueHoldsTheNewestKeyAndEdgesAreSeenOnce()
    {
        GameScreen s = Play.menu(true);
        // Two presses before one frame move the cursor only once, to 1.
        s.keyPressed(Play.DOWN);
        s.keyPressed('8');
        Play.frames(1);
        assertEquals(1, s.step);
        // DOWN followed by 2 moves the cursor back to 0, so the later key is the one acted on.
        s.keyPressed(Play.DOWN);
        s.keyPressed('2');
        Play.frames(2);
        assertEquals(0, s.step);
        s.keyPressed(Play.DOWN);
        // clearKeys drops the pending press and leaves keys at 0.
        s.clearKeys();
        Play.frames(1);
        assertEquals(0, s.step);
        assertEquals(0, s.keys);

        // Keys 7, 9 and * set the bits 1024, 2048 and 256. isKeyJustPressed reports each press
        // once, and a release clears only that key's bit.
        s.keyPressed('7');
        assertTrue(s.isKeyJustPressed(1024));
        assertFalse(s.isKeyJustPressed(1024));
        s.keyPressed('9');
        assertFalse(s.isKeyJustPressed(1024));
        assertTrue(s.isKeyJustPressed(2048));
        s.keyReleased('7');
        assertEquals(2048, s.keys);
        s.keyReleased('9');
        s.keyPressed('*');
        assertTrue(s.isKeyJustPressed(256));
        // SOFT_RIGHT leaves the key bits unchanged.
        s.keyPressed(Play.SOFT_RIGHT);
        assertEquals(256, s.keys);
    }

    @Test
    public void textLineLookup()
    {
        // Lines are split on CR LF: an empty line reads as an empty string, an index past the last
        // line gives null, and a trailing CR LF is not part of the last line.
        String text = "ab\r\ncd\r\n\r\nlast";
        assertEquals("ab", GameScreen.getLine(text, 0));
        assertEquals("cd", GameScreen.getLine(text, 1));
        assertEquals("", GameScreen.getLine(text, 2));
        assertEquals("last", GameScreen.getLine(text, 3));
        assertNull(GameScreen.getLine(text, 4));
        assertEquals("y", GameScreen.getLine("x\r\ny\r\n", 1));
        Play.menu(true);
        String menu = GameScreen.loadTextBlock(1, "/res/text.bin");
        assertEquals(menu, Play.screen.mainMenuOptions);
        // Text blocks take two bytes per character, so the string is half as long as its chunk;
        // block 1 holds 13 lines.
        assertEquals(GameMIDlet.loadChunk("/res/text.bin", 1).length / 2, menu.length());
        assertEquals(13, menu.split("\r\n").length);
        assertNotNull(GameScreen.getLine(Stage.storyText, 32));
        assertFalse(GameScreen.getLine(Stage.storyText, 4).equals(GameScreen.getLine(Stage.storyText, 5)));
    }
}
