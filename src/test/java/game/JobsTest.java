/*
 * Plays the game end to end through the Play helpers, by pressing keys, painting frames and
 * checking game state after each step. Covered are start-up, the main menu, new game and continue
 * with the record store, walking, fighting, skills, items, story triggers, portals, the mini map,
 * death, the in-game menu and pause. Because EmulatorRunner starts a new emulator for each test,
 * every test begins with fresh statics and no records. The tests rely on the mode and step numbers
 * that the asserts read, for example mode 4 for the main menu and mode 10 for play.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class JobsTest
{
    @Test
    public void startUpAsksForSoundThenLoadsIntoTheMenu()
    {
        // Play.screen() binds the static screen and the 128 x 128 image that every other Play
        // helper uses, so it must run first.
        GameScreen s = Play.screen();
        // After 25 frames the game is still in mode 1 at step 20, with the sound question open.
        Play.frames(25);
        assertEquals(1, s.mode);
        assertEquals(20, s.step);
        assertTrue(GameScreen.dialogOn);
        // SOFT_LEFT answers yes to sound; Play.menu(false) answers with SOFT_RIGHT instead.
        s.keyPressed(Play.SOFT_LEFT);
        assertTrue(GameScreen.musicOn);
        // Six more frames finish loading. The menu opens on item 0 of 6, and the tile sets, pools,
        // map, monster stats, audio players and menu text are all in place.
        Play.frames(6);
        assertEquals(4, s.mode);
        assertEquals(0, s.step);
        assertEquals(6, s.menuItemCount);
        assertNotNull(Stage.tileSets[8]);
        assertEquals(16, Stage.cellPools[1].length);
        assertNotNull(Stage.tileMap);
        assertNotNull(Monster.statTable[4]);
        assertNotNull(GameScreen.audioPlayer[4]);
        assertNotNull(s.mainMenuOptions);
    }

    @Test
    public void mainMenuWrapsTogglesSoundAndExits()
    {
        GameScreen s = Play.menu(false);
        assertFalse(GameScreen.musicOn);
        // The cursor wraps both ways: UP from item 0 goes to 5, and DOWN from 5 goes back to 0.
        Play.tap(Play.UP);
        assertEquals(5, s.step);
        Play.tap(Play.DOWN);
        assertEquals(0, s.step);
        Play.tap(Play.DOWN);
        Play.tap(Play.DOWN);
        // Item 2 toggles sound without leaving the menu, and the second FIRE turns it off again.
        Play.tap(Play.FIRE);
        assertTrue(GameScreen.musicOn);
        Play.tap(Play.FIRE);
        assertFalse(GameScreen.musicOn);
        assertEquals(4, s.mode);
        Play.tap(Play.DOWN);
        Play.tap(Play.DOWN);
        Play.tap(Play.DOWN);
        assertEquals(5, s.step);
        // Item 5 ends the game: running goes false and the monster stat table is released to null.
        Play.tap(Play.FIRE);
        assertFalse(s.running);
        assertNull(Monster.statTable);
    }

    @Test
    public void newGameStartsTheNewHeroOrAsksBeforeOverwriting() throws Exception
    {
        GameScreen s = Play.menu(true);
        // With no saved record, FIRE on item 0 passes through mode 5 and then, one frame later,
        // mode 2 on the way to play.
        Play.tap(Play.FIRE);
        assertEquals(5, s.mode);
        Play.frames(1);
        assertEquals(2, s.mode);
        Play.untilPlay();
        assertEquals(10, s.mode);
        Player h = s.hero;
        // Level 1 values come from the hero template in /res/g.ptx. Positions are kept in
        // 1/1024-pixel units, so >> 10 gives the pixels 56 and 61.
        assertEquals(1, h.level);
        assertEquals(22, h.hp);
        assertEquals(38, h.mana);
        assertEquals(20, h.charges[0]);
        assertEquals(8, h.items[2].kind);
        assertEquals(56, h.posX >> 10);
        assertEquals(61, h.posY >> 10);
        assertEquals(GameScreen.getLine(s.sceneNames, 0), s.levelTitle);
        // Starting a new game writes no record.
        assertNull(Play.record(1));

        // A stored record whose byte 0, the level as the continue test shows, is 5 makes the next
        // new game ask first.
        byte[] old = Play.newHero();
        old[0] = 5;
        Play.store(old);
        // SOFT_LEFT during play opens the menu on step 6 of 7, so a single DOWN wraps to item 0.
        s.keyPressed(Play.SOFT_LEFT);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        // Mode 15 is the overwrite question. SOFT_RIGHT declines and returns to the menu, leaving
        // record 1 at level 5.
        assertEquals(15, s.mode);
        s.keyPressed(Play.SOFT_RIGHT);
        assertEquals(4, s.mode);
        assertEquals(5, Play.record(1)[0]);
        Play.tap(Play.FIRE);
        assertEquals(15, s.mode);
        // The level is changed here so that the assert further down proves SOFT_LEFT overwrote
        // record 1 and reloaded this same Player from the template.
        h.level = 9;
        s.keyPressed(Play.SOFT_LEFT);
        assertEquals(1, Play.record(1)[0]);
        Play.untilPlay();
        assertEquals(10, s.mode);
        assertEquals(1, h.level);
    }

    @Test
    public void continueLoadsTheSaveOrShowsNoSave() throws Exception
    {
        GameScreen s = Play.menu(true);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        // Continue (item 1) with an empty store goes to mode 13 instead of loading.
        assertEquals(13, s.mode);
        s.keyPressed(Play.SOFT_RIGHT);
        assertEquals(4, s.mode);
        // Save byte 0 holds the level, byte 1 the exp, byte 22 the progress and byte 28 the scene
        // index, as the asserts below read them back.
        byte[] save = Play.newHero();
        save[0] = 3;
        save[1] = 100;
        save[22] = 3;
        save[28] = 1;
        Play.store(save);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        assertEquals(5, s.mode);
        Play.untilPlay();
        Player h = s.hero;
        assertEquals(10, s.mode);
        assertEquals(3, h.level);
        assertEquals(100, h.exp);
        assertEquals(3, h.progress);
        assertEquals(1, s.sceneIndex);
        assertEquals(GameScreen.getLine(s.sceneNames, 1), s.levelTitle);
    }

    @Test
    public void helpPagesTurnAndShowThePasswordOnceTheStoryIsDone() throws Exception
    {
        GameScreen s = Play.menu(true);
        // Three UP presses from item 0 wrap through 5 and 4 to 3, which opens mode 6 on text block
        // 0.
        Play.tap(Play.UP);
        Play.tap(Play.UP);
        Play.tap(Play.UP);
        Play.tap(Play.FIRE);
        assertEquals(6, s.mode);
        assertEquals(GameScreen.loadTextBlock(0, "/res/text.bin"), s.text);
        s.keyPressed(Play.SOFT_LEFT);
        s.keyPressed(Play.SOFT_LEFT);
        Play.frames(1);
        assertEquals(1, s.menuIndex);
        Play.tap(Play.SOFT_LEFT);
        Play.tap(Play.SOFT_LEFT);
        assertEquals(2, s.menuIndex);
        s.keyPressed(Play.SOFT_RIGHT);
        assertEquals(4, s.mode);
        Play.tap(Play.UP);
        Play.tap(Play.UP);
        Play.tap(Play.FIRE);
        // A second text screen, mode 7, shows text block 4 and also closes with SOFT_RIGHT.
        assertEquals(7, s.mode);
        assertEquals(GameScreen.loadTextBlock(4, "/res/text.bin"), s.text);
        s.keyPressed(Play.SOFT_RIGHT);
        assertEquals(4, s.mode);

        // A save at progress 3 in scene 1 lets teleporting to (252, 70) put the hero on a story
        // trigger.
        byte[] save = Play.newHero();
        save[22] = 3;
        save[28] = 1;
        Play.store(save);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        Play.untilPlay();
        Play.teleport(252, 70);
        Play.frames(2);
        // Action -1 is the state the story test shows while a trigger holds the hero; each FIRE
        // then plays one line.
        assertEquals(-1, s.hero.action);
        for (int i = 0; i < 29; i++)
        {
            Play.tap(Play.FIRE);
        }
        // Those lines raise maxProgress to 32 and write record 2 with 41 bytes, the layout that
        // the story-end continue test builds by hand.
        assertEquals(32, s.hero.maxProgress);
        assertEquals(41, Play.record(2).length);
        // From step 6 of the in-play menu, four DOWN presses wrap to item 3.
        s.keyPressed(Play.SOFT_LEFT);
        for (int i = 0; i < 4; i++)
        {
            Play.tap(Play.DOWN);
        }
        Play.tap(Play.FIRE);
        assertEquals(6, s.mode);
        for (int i = 0; i < 3; i++)
        {
            Play.tap(Play.SOFT_LEFT);
        }
        // Once the story is done, the last help page has nine lines, 0 to 8, and differs from
        // block 0.
        assertEquals(3, s.menuIndex);
        assertNotNull(GameScreen.getLine(s.text, 8));
        assertNull(GameScreen.getLine(s.text, 9));
        assertFalse(s.text.equals(GameScreen.loadTextBlock(0, "/res/text.bin")));
    }

    @Test
    public void walkingStopsAtWallsMovesTheCameraAndSwitchesRegions()
    {
        Player h = Play.newGame();
        GameScreen s = Play.screen;
        // Ten frames to the left reach the wall at tileX 23, and the camera stays clamped at 0 at
        // the map's left edge.
        Play.hold(Play.LEFT, 10);
        assertEquals(23, h.tileX);
        assertEquals(0, s.xView);
        Play.hold(Play.DOWN, 18);
        // The expected row is the start row 61 plus 17 moves of 5102 units: 17 * 5102 = 86734, and
        // 86734 / 1024 = 84, so the row is 145.
        assertEquals(61 + 17 * 5102 / 1024, h.tileY);
        assertNotNull(Stage.cells[1]);
        Play.hold(Play.RIGHT, 43);
        // The camera now keeps the hero 64 pixels, half the 128-pixel image, from the view's left
        // edge. The hero has entered grid 1, and grid 0's cell 1 has been dropped.
        assertEquals(h.posX - (64 << 10), s.xView);
        assertEquals(1, s.stage.currentGrid);
        assertNull(Stage.cells[1]);
        Play.hold(Play.LEFT, 20);
        assertEquals(0, s.stage.currentGrid);
        // Walking back into grid 0 loads cell 1 again, active and at its stored x of 112.
        assertTrue(Stage.cells[1].active);
        assertEquals(112, Stage.cells[1].posX >> 10);
    }

    /**
     * Steps the hero down one frame at a time, at most 40 times, until spawner 0 leaves state 0,
     * then returns its first monster. If the spawner never wakes, whatever items[0] holds is
     * returned.
     */
    static Monster wakeSpawner()
    {
        for (int i = 0; i < 40 && Stage.spawners[0].state == 0; i++)
        {
            Play.hold(Play.DOWN, 1);
        }
        return Stage.spawners[0].items[0];
    }

    @Test
    public void fightKillsAMonsterForExpAndLevelsUp()
    {
        Player h = Play.newGame();
        Monster m = wakeSpawner();
        // All three monsters are frozen so that none moves away or hits back during the fight.
        for (int i = 0; i < 3; i++)
        {
            Play.freeze(Stage.spawners[0].items[i]);
        }
        // The target sits 8 pixels below the hero with 1 hp. With exp at 19, one short of the 20
        // that level 2 starts at, the kill levels the hero up.
        m.posX = h.posX;
        m.posY = h.posY + (8 << 10);
        m.hp = 1;
        h.exp = 19;
        h.hp = 3;
        h.mana = 0;
        // FIRE is held down, not tapped, for up to 200 frames until the monster reaches action 7.
        Play.screen.keyPressed(Play.FIRE);
        for (int i = 0; i < 200 && m.action != 7; i++)
        {
            Play.frames(1);
        }
        Play.screen.keyReleased(Play.FIRE);
        assertEquals(7, m.action);
        // Exp grows by the monster's moveSpeed. The level-up gives 5 stat points and 1 skill
        // point, raises hp to the new 24 and fills mana to maxMana.
        assertEquals(19 + m.moveSpeed, h.exp);
        assertEquals(2, h.level);
        assertEquals(5, h.statPoints);
        assertEquals(1, h.skillPoints);
        assertEquals(24, h.hp);
        assertEquals(h.maxMana, h.mana);
        // One more frame lets the spawner take the dead monster off its count.
        Play.frames(1);
        assertEquals(2, Stage.spawners[0].activeCount);
        assertFalse(m.active);
    }

    @Test
    public void monstersWakeChaseAndHitTheHero()
    {
        Player h = Play.newGame();
        // Before the spawner wakes, cellStates[0] is -1 and pool 4 holds no active monster.
        assertEquals(-1, Play.screen.stage.cellStates[0]);
        assertEquals(0, Play.activeIn(4));
        wakeSpawner();
        assertTrue(h.tileY >= 176);
        assertEquals(0, Play.screen.stage.cellStates[0]);
        assertEquals(2, Stage.spawners[0].state);
        assertEquals(3, Stage.spawners[0].activeCount);
        assertEquals(3, Play.activeIn(4));
        for (int i = 0; i < 3; i++)
        {
            Monster m = Stage.spawners[0].items[i];
            // The three monsters stand in a row 20 pixels apart starting at x 48, at y 232, each
            // within 4 pixels.
            assertTrue(Math.abs((m.posX >> 10) - (48 + 20 * i)) <= 4);
            assertTrue(Math.abs((m.posY >> 10) - 232) <= 4);
        }
        boolean swung = false;
        // Frames run, at most 300 of them, until the starting 22 hp drops; swung records whether
        // any monster was ever in action 3.
        for (int i = 0; i < 300 && h.hp == 22; i++)
        {
            Play.frames(1);
            for (int k = 0; k < 3; k++)
            {
                swung |= Stage.spawners[0].items[k].action == 3;
            }
        }
        assertTrue(swung);
        assertTrue(h.hp < 22);
    }

    @Test
    public void skillsCycleAndCastForMana()
    {
        Player h = Play.newGame();
        GameScreen s = Play.screen;
        // These two upgrades make key 1 cycle through kinds 2, 3 and 6. After the fourth tap, key
        // 3 casts, and mana drops from the starting 38 by getManaCost(2).
        h.upgrades[2] = 1;
        h.upgrades[3] = 1;
        Play.tap('1');
        assertEquals(2, h.kind);
        Play.tap('1');
        assertEquals(3, h.kind);
        Play.tap('1');
        assertEquals(6, h.kind);
        Play.tap('1');
        int cost = h.getManaCost(2);
        Play.tap('3');
        assertEquals(38 - cost, h.mana);
        Play.frames(12);
        // This cast brings up a companion with 61 hp, which takes the focus.
        assertTrue(s.companion.active);
        assertSame(s.companion, s.focus);
        assertEquals(61, s.companion.hp);
        Play.tap('1');
        Play.tap('3');
        assertEquals(38 - cost - h.getManaCost(3), h.mana);
        Play.frames(12);
        // Twelve frames after the second cast the hero is back in action 0, and exactly one active
        // kind-3 unit is in pool 1.
        assertEquals(0, h.action);
        int shots = 0;
        for (int i = 0; i < 16; i++)
        {
            Unit u = (Unit) Stage.cellPools[1][i];
            shots += u.active && u.kind == 3 ? 1 : 0;
        }
        assertEquals(1, shots);
    }

    @Test
    public void itemsShowWhenStoodOnArePickedUpAndPotionsDrunk()
    {
        Player h = Play.newGame();
        // An unused item from pool 2 is generated at the hero's own pixel position, so one frame
        // of standing on it makes it the carried item.
        Item armor = (Item) Stage.findFreeCell(2);
        armor.generate(-1, false, h.posX >> 10, h.posY >> 10, 4, 1);
        int kind = armor.kind;
        int defence = h.stats[6];
        Play.frames(1);
        assertSame(armor, h.carried);
        // FIRE moves the item into slot 3, takes it off the floor and adds its stat to stats[6].
        Play.tap(Play.FIRE);
        Play.frames(6);
        assertNull(h.carried);
        assertFalse(armor.active);
        assertTrue(h.items[3].active);
        assertEquals(kind, h.items[3].kind);
        assertEquals(defence + h.items[3].getStat(false), h.stats[6]);

        Item potion = (Item) Stage.findFreeCell(2);
        potion.generate(-1, false, h.posX >> 10, h.posY >> 10, 10, 0);
        Play.frames(1);
        Play.tap(Play.FIRE);
        Play.frames(6);
        // The kind 10 potion is drunk into charges[1], which ends at 4.
        assertEquals(4, h.charges[1]);
        assertFalse(potion.active);
        // With charges[2] already at 6, the kind 11 potion is not taken and stays carried.
        h.charges[2] = 6;
        potion.generate(-1, false, h.posX >> 10, h.posY >> 10, 11, 0);
        Play.frames(1);
        Play.tap(Play.FIRE);
        Play.frames(6);
        assertSame(potion, h.carried);
        assertEquals(6, h.charges[2]);

        h.hp = 5;
        h.mana = 0;
        // '*' spends a charge from charges[1] to restore hp to 22, and '#' spends one from
        // charges[2] to restore mana to 38.
        Play.tap('*');
        assertEquals(22, h.hp);
        assertEquals(3, h.charges[1]);
        Play.tap('#');
        assertEquals(38, h.mana);
        assertEquals(5, h.charges[2]);
    }

    @Test
    public void storyTriggerRunsItsLinesAndSetsProgress()
    {
        Player h = Play.newGame();
        GameScreen s = Play.screen;
        // Cell 1 of grid 0 is the trigger that the hero meets when walking right from the start.
        HintTrigger t = (HintTrigger) Stage.cells[1];
        for (int i = 0; i < 20 && h.action != -1; i++)
        {
            Play.hold(Play.RIGHT, 1);
        }
        // Touching the trigger holds the hero and highlights it before any line shows.
        assertEquals(-1, h.action);
        assertTrue(t.isHighlighted);
        assertNull(s.focus);
        assertFalse(s.showMessage);
        Play.hold(Play.RIGHT, 3);
        assertEquals(-1, h.action);
        assertEquals(1, t.params[0]);
        Play.tap(Play.FIRE);
        assertEquals(-1, h.action);
        assertEquals(2, t.params[0]);
        Play.tap(Play.FIRE);
        // Completing the step sets both progress values to 2, shows the message, gives focus to
        // the hero and clears the highlight.
        assertEquals(2, h.progress);
        assertEquals(2, h.maxProgress);
        assertTrue(s.showMessage);
        assertSame(h, s.focus);
        assertFalse(t.isHighlighted);
        // Key 9 hides the message, and pressing it again shows it.
        Play.tap('9');
        assertFalse(s.showMessage);
        Play.tap('9');
        assertTrue(s.showMessage);
        Play.hold(Play.LEFT, 4);
        Play.hold(Play.RIGHT, 4);
        // Walking off the trigger and back does not hold the hero a second time.
        assertTrue(h.action != -1);
    }

    @Test
    public void portalTellsWhereItLeadsAndTakesTheHeroThereWithEnoughProgress() throws Exception
    {
        Player h = Play.newGame();
        GameScreen s = Play.screen;
        // The point (288, 288) lies in grid 3, where cell 2 is the portal.
        Play.teleport(288, 288);
        Play.frames(2);
        assertEquals(3, s.stage.currentGrid);
        HintTrigger p = (HintTrigger) Stage.cells[2];
        assertTrue(p.isHighlighted);
        // The portal's text names scene 1 and ends with message 4.
        assertTrue(p.displayText.indexOf(GameScreen.getLine(s.sceneNames, 1)) > 0);
        assertTrue(p.displayText.endsWith(GameMIDlet.messages[4]));
        // At the starting progress, FIRE leaves the game in play and writes no record.
        Play.tap(Play.FIRE);
        Play.frames(4);
        assertEquals(10, s.mode);
        assertNull(Play.record(1));
        // With progress 2, FIRE saves record 1 with byte 28 as 0x11 and loads scene 1 through mode
        // 5, placing the hero at (72, 269).
        h.progress = 2;
        Play.tap(Play.FIRE);
        assertEquals(5, s.mode);
        assertEquals(0x11, Play.record(1)[28]);
        Play.untilPlay();
        assertEquals(10, s.mode);
        assertEquals(GameScreen.getLine(s.sceneNames, 1), s.levelTitle);
        assertEquals(72, h.posX >> 10);
        assertEquals(264 + 5, h.posY >> 10);
    }

    @Test
    public void bossDiesDropsItsItemsAndRaisesProgress()
    {
        Player h = Play.newGame();
        GameScreen s = Play.screen;
        // Cell 3 is a special monster. Frozen and placed 10 pixels to the right of the hero, it is
        // fought with FIRE held for up to 400 frames.
        Monster boss = (Monster) Stage.cells[3];
        assertTrue(boss.special);
        Play.freeze(boss);
        boss.posX = h.posX + (10 << 10);
        boss.posY = h.posY;
        s.keyPressed(Play.FIRE);
        for (int i = 0; i < 400 && boss.action != 7; i++)
        {
            Play.frames(1);
        }
        s.keyReleased(Play.FIRE);
        assertFalse(boss.active);
        // Its death raises both progress values to 3, shows a message and gives exp equal to its
        // moveSpeed.
        assertEquals(3, h.progress);
        assertEquals(3, h.maxProgress);
        assertTrue(s.showMessage);
        assertEquals(boss.moveSpeed, h.exp);
        int drops = 0;
        // Exactly two pool-2 items become active, each of kinds 8 to 11 (kind / 4 is 2), at tier 0
        // and at the boss's level.
        for (int i = 0; i < Stage.cellPools[2].length; i++)
        {
            Item it = (Item) Stage.cellPools[2][i];
            if (it.active)
            {
                drops++;
                assertEquals(2, it.kind / 4);
                assertEquals(0, it.tier);
                assertEquals(boss.level, it.level);
            }
        }
        assertEquals(2, drops);
    }

    @Test
    public void miniMapTogglesWithTheHeroDot()
    {
        Play.newGame();
        GameScreen s = Play.screen;
        int[] rgb = new int[1];
        // Key 7 toggles the map, which is painted during the tap's single frame.
        Play.tap('7');
        assertTrue(s.showMap);
        // 1/8 scale of the 320-pixel map centred on the screen: (56, 61) maps to the dot at 50, 50
        Play.image.getRGB(rgb, 0, 1, 51, 51, 1, 1);
        assertEquals(0xff0000, rgb[0] & 0xffffff);
        Play.tap('7');
        assertFalse(s.showMap);
        Play.image.getRGB(rgb, 0, 1, 51, 51, 1, 1);
        // With the map toggled off, the same pixel is no longer the dot's red.
        assertTrue((rgb[0] & 0xffffff) != 0xff0000);
    }

    @Test
    public void deathFlashesCostsExpSavesAndReturnsToTheMenu() throws Exception
    {
        Player h = Play.newGame();
        GameScreen s = Play.screen;
        h.exp = 10;
        // Zero hp is noticed on the next frame, which switches the game to mode 8.
        h.hp = 0;
        Play.frames(1);
        assertEquals(8, s.mode);
        // Dying costs a fifth of 20, the level-2 base exp, so 10 - 4 = 6. Record 1 is saved at
        // once, with exp 6 and byte 29 as 22.
        assertEquals(10 - 20 / 5, h.exp);
        byte[] save = Play.record(1);
        assertEquals(6, save[1]);
        assertEquals(22, save[29]);
        // Equipment in slot 2 is kept after death.
        assertTrue(h.items[2].active);
        // Twenty-one frames later the main menu is back with its 6 items and the cursor on item 1.
        Play.frames(21);
        assertEquals(4, s.mode);
        assertEquals(1, s.step);
        assertEquals(6, s.menuItemCount);
    }

    @Test
    public void inGameMenuEquipsSellsAndSpendsPoints()
    {
        Player h = Play.newGame();
        GameScreen s = Play.screen;
        // The mods bytes -1, -1, 15 pack to 0x0FFFFF, which is tier 0 with all four five-bit
        // modifier slots at 31, none set; the item is kind 12, level 1.
        h.items[8].load(new byte[] {12, 1, -1, -1, 15}, 0);
        int defence = h.stats[6];
        // SOFT_RIGHT opens mode 12, and two UP presses move the cursor to item 8.
        s.keyPressed(Play.SOFT_RIGHT);
        assertEquals(12, s.mode);
        Play.tap(Play.UP);
        Play.tap(Play.UP);
        assertEquals(8, s.menuItemIndex[0]);
        // '*' equips the item into slot 3, adding 11 to stats[6]; the later FIRE on slot 3 takes
        // it off again.
        Play.tap('*');
        assertTrue(h.items[3].active);
        assertFalse(h.items[8].active);
        assertEquals(defence + 11, h.stats[6]);
        Play.tap(Play.UP);
        Play.tap(Play.UP);
        Play.tap(Play.UP);
        Play.tap(Play.RIGHT);
        assertEquals(3, s.menuItemIndex[0]);
        Play.tap(Play.FIRE);
        assertFalse(h.items[3].active);
        assertTrue(h.items[8].active);
        assertEquals(defence, h.stats[6]);
        Play.tap(Play.DOWN);
        Play.tap(Play.DOWN);
        Play.tap(Play.DOWN);
        // Three DOWN presses return to item 8, and '#' removes it while raising charges[0] from 20
        // to between 24 and 27.
        Play.tap('#');
        assertFalse(h.items[8].active);
        assertTrue(h.charges[0] >= 24 && h.charges[0] <= 27);

        h.statPoints = 2;
        // SOFT_LEFT turns to page 1, where the third entry spends a stat point, raising stats[12]
        // to 6 and maxHp to 24.
        Play.tap(Play.SOFT_LEFT);
        assertEquals(1, s.menuIndex);
        Play.tap(Play.DOWN);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        assertEquals(6, h.stats[12]);
        assertEquals(1, h.statPoints);
        assertEquals(24, h.maxHp);

        h.skillPoints = 1;
        // On page 2 the entry to the left takes no point and upgrades[5] stays 0, while the entry
        // to the right raises upgrades[6] to 2.
        Play.tap(Play.SOFT_LEFT);
        assertEquals(2, s.menuIndex);
        Play.tap(Play.LEFT);
        Play.tap(Play.FIRE);
        assertEquals(0, h.upgrades[5]);
        Play.tap(Play.RIGHT);
        Play.tap(Play.FIRE);
        assertEquals(2, h.upgrades[6]);
        assertEquals(0, h.skillPoints);
        s.keyPressed(Play.SOFT_RIGHT);
        assertEquals(10, s.mode);
    }

    @Test
    public void pauseOpensTheMenuWithResume()
    {
        Player h = Play.newGame();
        GameScreen s = Play.screen;
        int x = h.posX;
        // SOFT_LEFT during play opens the 7-item menu on step 6, and FIRE there resumes.
        s.keyPressed(Play.SOFT_LEFT);
        assertEquals(4, s.mode);
        assertEquals(7, s.menuItemCount);
        assertEquals(6, s.step);
        Play.tap(Play.FIRE);
        assertEquals(10, s.mode);
        // hideNotify and the MIDlet's pauseApp open the same menu, and resuming keeps the hero's
        // position and level.
        s.hideNotify();
        assertEquals(4, s.mode);
        Play.tap(Play.FIRE);
        assertEquals(10, s.mode);
        GameScreen.midlet.pauseApp();
        assertEquals(4, s.mode);
        assertEquals(6, s.step);
        Play.tap(Play.FIRE);
        assertEquals(10, s.mode);
        assertEquals(x, h.posX);
        assertEquals(1, h.level);
    }

    @Test
    public void continueRestoresWhatWasSaved() throws Exception
    {
        Player h = Play.newGame();
        GameScreen s = Play.screen;
        h.level = 4;
        h.exp = 70;
        h.upgrades[3] = 2;
        for (int i = 0; i < 4; i++)
        {
            h.stats[10 + i] = 7 + i;
        }
        h.charges[0] = 70000;
        h.charges[1] = 4;
        h.charges[2] = 5;
        h.progress = 2;
        h.maxProgress = 2;
        h.statPoints = 3;
        h.skillPoints = 2;
        h.hp = 15;
        h.mana = 20;
        // Tier 3, with modifiers 4, 10, 20 and 25 in the four five-bit slots from the low bits up.
        // The item bytes are kind 13, level 9, then the mods with the low byte first.
        int mods = 3 << 20 | 25 << 15 | 20 << 10 | 10 << 5 | 4;
        byte[] item = {13, 9, (byte) mods, (byte) (mods >> 8), (byte) (mods >> 16)};
        h.items[9].load(item, 0);
        // Taking the portal with progress 2 saves all of this to record 1.
        Play.teleport(288, 288);
        Play.frames(2);
        Play.tap(Play.FIRE);
        Play.untilPlay();
        // The hero in memory is reset to the template, so every value asserted below must come
        // from the save.
        h.load(Play.newHero());
        s.keyPressed(Play.SOFT_LEFT);
        Play.tap(Play.DOWN);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        assertEquals(5, s.mode);
        Play.untilPlay();
        assertEquals(10, s.mode);
        assertEquals(1, s.sceneIndex);
        assertEquals(4, h.level);
        assertEquals(70, h.exp);
        assertEquals(2, h.upgrades[3]);
        for (int i = 0; i < 4; i++)
        {
            assertEquals(7 + i, h.stats[10 + i]);
        }
        assertEquals(70000, h.charges[0]);
        assertEquals(4, h.charges[1]);
        assertEquals(5, h.charges[2]);
        assertEquals(2, h.progress);
        assertEquals(3, h.statPoints);
        assertEquals(2, h.skillPoints);
        assertEquals(15, h.hp);
        assertEquals(20, h.mana);
        byte[] back = new byte[5];
        h.items[9].save(back, 0);
        // The item comes back byte for byte at tier 3. Slot 2 still holds the template's kind 8,
        // and slot 8 stays empty.
        assertArrayEquals(item, back);
        assertEquals(3, h.items[9].tier);
        assertEquals(8, h.items[2].kind);
        assertFalse(h.items[8].active);
    }

    @Test
    public void continueAfterTheStoryEndStillLoadsTheMainSave() throws Exception
    {
        GameScreen s = Play.menu(true);
        byte[] save = Play.newHero();
        save[0] = 7;
        save[22] = 32;
        Play.store(save);
        // Record 2 is built like the one written at the story end: 41 bytes, byte 0 followed by
        // eight five-byte items, each starting with 0x20, which loads as an empty item.
        byte[] password = new byte[41];
        password[0] = 7;
        for (int j = 0; j < 8; j++)
        {
            password[1 + 5 * j] = 0x20;
        }
        Play.store(password);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        Play.untilPlay();
        // Byte 22 of record 2 is 0, so progress 32 can only have come from record 1.
        assertEquals(10, s.mode);
        assertEquals(7, s.hero.level);
        assertEquals(32, s.hero.progress);
        assertEquals(2, s.recordId);
    }
}
