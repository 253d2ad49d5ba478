/*
 * Runs the whole game on one full-screen canvas as a state machine: the field mode picks what each
 * paint call does, and step counts progress inside a mode. Mode 1 plays the startup screens and
 * loads shared text, images, sounds and monster tables; mode 4 is the main menu; mode 5 drops the
 * current scene and mode 2 then loads a level one step per frame through loadStep; mode 10 calls
 * updateGame then renderGame; mode 12 shows the equipment, stats and skill pages. Key events
 * become bit masks held in keys and are also queued in a two-slot ring buffer that paint drains
 * with eventKey, while key codes -6 and -7 switch modes directly from keyPressed. Progress is kept
 * in record store "MK" as a 114-byte main record and a 41-byte password record, which compare
 * orders by length.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that both advances and draws the game. A thread started in the constructor
 * calls repaint, and each paint call runs one step of the screen picked by mode. The static
 * drawing helpers draw through g, which paint sets, so they only work while a paint call is
 * running.
 */
public final  class GameScreen extends FullCanvas
    implements Runnable, RecordComparator
{

    /**
     * Starts in mode 1 at step 0, so the first paints run the startup sequence. The thread is
     * started before running is set, and its loop requests no repaint until running becomes true a
     * few lines later.
     */
    public GameScreen(GameMIDlet midlet)
    {
        // One cursor for each page of the in-game menu, picked by menuIndex; page 0 uses values 0
        // to 15, page 1 uses 0 to 3 and page 2 uses 0 to 8.
        menuItemIndex = new int[4];
        // Frame budget in milliseconds that run uses to pace repaints.
        renderTime = 400L;
        save = null;
        recoreEnum = null;
        GameScreen.midlet = midlet;
        instance = this;
        mode = 1;
        step = 0;
        repaintThread = new Thread(this);
        repaintThread.start();
        running = true;
        eventLock = false;
        // -1 means no password record is known yet, so writeSaveSlot(2) adds a new record instead
        // of overwriting one, and the password page is not offered in mode 6.
        recordId = -1;
    }

    /**
     * With false it only disposes the level, as mode 5 does before loading the next scene; with
     * true it also drops the startup images, the companion and the monster stat table, as cleanup
     * does. The true path expects Monster.statTable to hold the five entries that mode 1 step 26
     * creates.
     */
    private void releaseScene(boolean flag)
    {
        if(stage != null)
        {
            stage.dispose(flag);
            stage = null;
        }
        if(flag)
        {
            ui1 = null;
            ui2 = null;
            companion.dispose();
            companion = null;
            for(int i = 0; i < 5; i++)
                Monster.statTable[i] = null;

            Monster.statTable = null;
        }
    }

    // Turns the value into octal digit characters, three bits per digit.
    private static char[] toOctalDigits(long l, int i)
    {
        char ac[] = new char[i];
        for(int k = 0; k < i; k++)
        {
            ac[k] = (char)(int)(48L + (l & 7L));
            l >>= 3;
            // After the second digit the remaining value is shifted left two bits with 2 in the
            // low bits, so the third digit is always 2 or 6. Digits come out lowest first: for l =
            // 9 and i = 4 the result is '1', '1', '2', '0'.
            if(k == 1)
                l = l << 2 | 2L;
        }

        return ac;
    }

    private void readSaveSlot(int i)
    {
        try
        {
            // Opening with create set to true gives an empty store on first run, which the
            // branches below treat as having no save.
            save = RecordStore.openRecordStore("MK", true);
            recoreEnum = save.enumerateRecords(null, this, false);
            // This branch reads recordId directly, so it needs an earlier call that set it; if
            // getRecord throws, the catch below swallows it and text keeps its previous contents
            // because it is only cleared after the read.
            if(i >= 2)
            {
                byte abyte0[] = null;
                abyte0 = save.getRecord(recordId);
                text = null;
                text = "\u4e3b\u89d2\u5bc6\u7801: ";
                char ac[] = toOctalDigits(GameMIDlet.bytesToLong(abyte0, 0, 1), 4);
                text += String.valueOf(ac);
                // Each field goes on its own line behind a CRLF pair, the separator getLine and
                // drawWrappedText split on, so mode 6 can page through the result.
                for(int j = 0; j < 8; j++)
                {
                    text += '\r';
                    text += '\n';
                    text += "\u88c5\u5907";
                    text += j;
                    text += ": ";
                    // The record read here has the 41-byte layout that writeSaveSlot writes: byte 0 is
                    // shown as 4 digits, then eight 5-byte fields start at offset 1 + 5 * j. Field
                    // 7 ends at byte 40.
                    char ac1[] = toOctalDigits(GameMIDlet.bytesToLong(abyte0, 1 + 5 * j, 5), 14);
                    text += String.valueOf(ac1);
                }

            } else
            {
                if(!recoreEnum.hasNextElement())
                {
                    // With no save, state 13 shows the empty-save screen. drawOnce makes paint draw
                    // that screen only once.
                    mode = 13;
                    drawOnce = true;
                    recoreEnum.destroy();
                    save.closeRecordStore();
                    save = null;
                    return;
                }
                byte abyte1[] = null;
                // The enumeration uses this class as comparator, so the first id is the longer
                // 114-byte main record and, when two records exist, the second is the password
                // record, whose id is kept in recordId.
                int k = recoreEnum.nextRecordId();
                abyte1 = save.getRecord(k);
                if(recoreEnum.numRecords() == 2)
                    recordId = recoreEnum.nextRecordId();
                if(i == 1)
                {
                    // Byte 113 is the last byte of the 114-byte main record; only the value 1
                    // turns music on.
                    musicOn = abyte1[113] == 1;
                } else
                if(i == 0)
                {
                    // Loading the hero and switching to mode 5 makes the next paint release the
                    // current scene and start loading a level in mode 2.
                    hero.load(abyte1);
                    step = 0;
                    mode = 5;
                }
            }
            recoreEnum.destroy();
            save.closeRecordStore();
            save = null;
        }
        catch(Exception exception) { }
    }

    /**
     * With i of 2 or more it writes the 41 bytes from hero.saveSlots into the password record,
     * adding one and remembering its id when recordId is -1; otherwise it writes the 114 bytes
     * from hero.save. Any exception is swallowed, so a failed write leaves no trace beyond the
     * record store state.
     */
    public final void writeSaveSlot(int i)
    {
        try
        {
            save = RecordStore.openRecordStore("MK", true);
            recoreEnum = save.enumerateRecords(null, this, false);
            if(i >= 2)
            {
                byte abyte1[] = hero.saveSlots();
                if(recordId >= 0)
                    save.setRecord(recordId, abyte1, 0, 41);
                else
                    recordId = save.addRecord(abyte1, 0, 41);
            } else
            {
                byte abyte0[] = hero.save();
                // Because the comparator puts the longer record first, the first id here is the
                // main record when both records exist, so setRecord never hits the password
                // record.
                if(recoreEnum.hasNextElement())
                {
                    int j = recoreEnum.nextRecordId();
                    save.setRecord(j, abyte0, 0, 114);
                } else
                {
                    save.addRecord(abyte0, 0, 114);
                }
            }
            recoreEnum.destroy();
            save.closeRecordStore();
            save = null;
        }
        catch(Exception exception) { }
    }

    /**
     * Orders the records so that the 114-byte main save comes before the 41-byte password record,
     * whatever order the record store enumerates them in.
     */
    public final int compare(byte abyte0[], byte abyte1[])
    {
        // Only lengths are compared, so two records of equal length have no defined order between
        // them.
        if(abyte0.length == abyte1.length)
            return RecordComparator.EQUIVALENT;
        return abyte0.length > abyte1.length ? RecordComparator.PRECEDES : RecordComparator.FOLLOWS;
    }

    /**
     * The clip is reset before the fill because renderGame and drawTooltip narrow it, and a
     * narrower clip would leave part of the old frame on screen.
     */
    private static void clearScreen()
    {
        g.setColor(82);
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);
    }

    /**
     * eventLock stays true for the whole call so run requests no new repaint while a frame is
     * drawing. g is stored in the static field here because every static drawing helper draws
     * through it.
     */
    public final void paint(Graphics g1)
    {
        eventLock = true;
        g = g1;
        DirectUtils.getDirectGraphics(g1);
        g1.setFont(fontMain);
        switch(mode)
        {
        // Startup sequence: step grows by one each frame and only some steps do work: 3 draws the
        // first logo, 10 the second screen, 17 the third, 20 asks about sound, 22 draws the title
        // and loads sounds, 25 starts music and 26 loads the text tables and opens the menu.
        case 1: // '\001'
            if(step == 3)
            {
                fontMain = Font.getFont(0, 0, 8);
                g1.setFont(fontMain);
                ui1 = loadBitmap(2, "/res/g.ptx");
                g1.setClip(0, 0, width, height);
                g1.setColor(0xffffff);
                g1.fillRect(0, 0, width, height);
                g1.drawImage(ui1, 64, 25, 17);
                g1.setColor(0xeb1921);
                g1.drawString("\u79FB\u52A8\u4E92\u8FDE \u65E0\u9650\u53EF\u80FD", 64, 90, 17);
            }
            // This chain is separate from the step 3 check above, so step 3 falls through to the
            // other tests without matching any of them.
            if(step == 10)
            {
                ui1 = null;
                ui1 = loadBitmap(3, "/res/g.ptx");
                ui2 = loadBitmap(4, "/res/g.ptx");
                g1.setColor(0xffffff);
                g1.fillRect(0, 0, width, height);
                g1.drawImage(ui1, 16, 4, 20);
                g1.drawImage(ui2, 2, 60, 20);
                g1.setColor(0x9aa6ac);
                g1.drawString("\u65B0\u6D6A\u65E0\u7EBF\u4EE3\u7406\u53D1\u884C", 126, 100, 24);
            } else
            if(step == 17)
            {
                ui1 = null;
                ui2 = null;
                ui1 = loadBitmap(0, "/res/g.ptx");
                g1.setColor(0xffffff);
                g1.fillRect(0, 0, width, height);
                g1.drawImage(ui1, width / 2, height / 2 - 10, 3);
                g1.setColor(0);
                g1.drawString("SINA'S FLYING", width / 2, 75, 17);
                g1.drawString("\u65B0\u6D6A\u98DE\u626C", width / 2, 95, 17);
                // drawOnce is set here so the step 20 dialog is drawn on only one frame.
                drawOnce = true;
            } else
            if(step == 20)
            {
                // showDialog with true sets dialogOn, which stops step++ at the end of this case;
                // the startup waits until keyPressed with -6 or -7 sets musicOn, clears dialogOn
                // and advances step itself.
                if(drawOnce)
                {
                    drawOnce = false;
                    showDialog(dialogTexts[1], true);
                }
            } else
            if(step == 22)
            {
                // The same title string is drawn in white one pixel left, right, above and below,
                // then in red in the middle, which gives the red text a white outline.
                g1.fillRect(0, 0, width, height);
                fontMain = Font.getFont(0, 1, 16);
                g1.setFont(fontMain);
                g1.setColor(0xffffff);
                g1.drawString("\u609F\u7A7A\u4F20", 64, 52, 17);
                g1.drawString("\u609F\u7A7A\u4F20", 66, 52, 17);
                g1.drawString("\u609F\u7A7A\u4F20", 65, 51, 17);
                g1.drawString("\u609F\u7A7A\u4F20", 65, 53, 17);
                g1.setColor(245, 1, 0);
                g1.drawString("\u609F\u7A7A\u4F20", 65, 52, 17);
                fontMain = Font.getFont(0, 0, 8);
                g1.setFont(fontMain);
                g1.setColor(0xff8040);
                g1.drawString("\u5927\u8BDD\u897F\u6E38", 15, 19, 20);
                Sprite.world = this;
                // Forty slots is the hard limit on how many units updateGame can collect for one
                // frame.
                unitList = new Sprite[40];
                for(int j = 0; j < sfxCount; j++)
                {
                    byte abyte2[] = null;
                    // Chunks of 256 bytes or more are given Sound type 5 and shorter ones type 1;
                    // a missing chunk leaves its slot null, which playSound skips.
                    if((abyte2 = GameMIDlet.loadChunk("/res/u.ptx", j)) != null)
                        audioPlayer[j] = new Sound(abyte2, abyte2.length >= 256 ? 5 : 1);
                }

            }
            // This runs on every mode 1 frame, not on one step only.
            Stage.init(this);
            if(step == 25)
            {
                ui1 = null;
                System.gc();
                clearScreen();
                // Sound 0 is started at gain 200 only when the player answered the startup
                // question with -6.
                if(musicOn)
                    playSound(0, 0xc8);
            } else
            if(step == 26)
            {
                try
                {
                    skillNames = loadTextBlock(0, "/res/t.ptx");
                    itemNames = loadTextBlock(1, "/res/t.ptx");
                    statNames = loadTextBlock(2, "/res/t.ptx");
                    Item.iconPath = loadTextBlock(2, "/res/text.bin");
                    skillLabels = loadTextBlock(4, "/res/t.ptx");
                    mainMenuOptions = loadTextBlock(1, "/res/text.bin");
                    sceneNames = loadTextBlock(3, "/res/text.bin");
                    // The five tables are read from consecutive chunks 0 to 4 of the enemy file
                    // and stay loaded until releaseScene(true).
                    Monster.statTable = new byte[5][];
                    iconSheet = SpriteSheet2.load(3);
                    for(int i = 0; i < 5; i++)
                        Monster.statTable[i] = GameMIDlet.loadChunk("/res/enemy.bin", i);

                    // Six rows: the seventh row that returns to the game is only added when the
                    // menu is opened from gameplay.
                    menuItemCount = 6;
                    System.gc();
                    mainMenuOptions = loadTextBlock(1, "/res/text.bin");
                    mode = 4;
                    // Set to -1 because the step++ at the end of this case runs in the same frame,
                    // which leaves the first menu row highlighted.
                    step = -1;
                    // Keys pressed during loading are dropped so they do not act on the menu.
                    clearKeys();
                }
                catch(Exception exception1) { }
            }
            if(!dialogOn)
                step++;
            break;

        case 2: // '\002'
            // One loading step runs per frame, so a level load takes four frames and the bar below
            // is drawn after each one.
            loadStep(sceneIndex);
            g1.setColor(255, 0, 0);
            int j1 = 0;
            int k = step;
            g1.setClip(0, 0, width, height);
            g1.setColor(0x23ef);
            g1.drawRect((width - 72) / 2 - 2, 118, 75, 8);
            g1.setColor(0xffffff);
            g1.fillRect((width - 72) / 2 - 1, 119, 74, 7);
            g1.setColor(133);
            // step is read after the step has run. For example, after step 1 the bar is 24 of 72
            // pixels wide, and after step 3 it is full even though the state has already changed
            // to 10.
            g1.fillRect((width - 72) / 2, 120, (72 * k) / 3, 5);
            break;

        // Main menu: step is the highlighted row. Only one queued key is taken per frame; mask 4
        // moves up and 8 moves down, both wrapping round menuItemCount, and 16 selects the row.
        case 4: // '\004'
            clearScreen();
            for(int l = 0; l < 6; l++)
            {
                if(l == step)
                    g1.setColor(0xffff00);
                else
                    g1.setColor(0xffffff);
                text = null;
                text = getLine(mainMenuOptions, l);
                // Row 2 is the sound switch, with a suffix that follows musicOn.
                if(l == 2)
                    text += musicOn ? " \u5F00" : " \u5173";
                // When the seventh row is shown (menuItemCount 7), all six rows move down 9 pixels
                // to leave room for row 12 of the text at the top, which is highlighted when step is
                // 6.
                g1.drawString(text, width / 2, 13 + (menuItemCount - 6) * 9 + l * 16, 17);
            }

            if(menuItemCount > 6)
            {
                if(step == 6)
                    g1.setColor(0xffff00);
                else
                    g1.setColor(0xffffff);
                g1.drawString(getLine(mainMenuOptions, 12), width / 2, 5, 17);
            }
            int k1 = eventKey();
            if(k1 == 4)
            {
                step--;
                if(step < 0)
                    step = menuItemCount - 1;
            } else
            if(k1 == 8)
            {
                step++;
                if(step >= menuItemCount)
                    step = 0;
            } else
            if(k1 == 16)
            {
                switch(step)
                {
                // New game: any existing record sends the player to the overwrite question in mode
                // 15; with no record the default hero from chunk 1 is loaded and mode 5 starts the
                // level. This enumeration has no comparator because only the presence of records
                // matters.
                case 0: // '\0'
                    try
                    {
                        save = RecordStore.openRecordStore("MK", true);
                        recoreEnum = save.enumerateRecords(null, null, false);
                        if(recoreEnum.hasNextElement())
                        {
                            mode = 15;
                            drawOnce = true;
                            recoreEnum.destroy();
                            save.closeRecordStore();
                            save = null;
                        } else
                        {
                            step = 0;
                            mode = 5;
                            byte abyte3[] = null;
                            abyte3 = GameMIDlet.loadChunk("/res/g.ptx", 1);
                            hero.load(abyte3);
                        }
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                    break;

                case 1: // '\001'
                    // Continue: readSaveSlot either loads the hero and moves to mode 5 or moves to
                    // mode 13 when there is no save.
                    readSaveSlot(0);
                    break;

                case 2: // '\002'
                    musicOn = !musicOn;
                    break;

                // Row 6 exists only when menuItemCount is 7, and choosing it goes straight back to
                // gameplay without reloading the level.
                case 5: // '\005'
                    midlet.destroyApp(false);
                    break;

                case 6: // '\006'
                    mode = 10;
                    break;

                // Rows 3 and 4 become modes 6 and 7; menuIndex is reset because mode 6 uses it as
                // its page number.
                case 3: // '\003'
                case 4: // '\004'
                    mode = 6 + (step - 3);
                    menuIndex = 0;
                    if(mode == 6)
                        text = loadTextBlock(0, "/res/text.bin");
                    else
                        text = loadTextBlock(4, "/res/text.bin");
                    break;
                }
                // Other keys queued during the same frame are dropped so they do not act on the
                // newly opened screen.
                clearKeys();
            }
            break;

        case 5: // '\005'
            // false keeps the shared assets and the companion; only the scene goes. Step 0 makes
            // loadStep begin at its first case.
            releaseScene(false);
            step = 0;
            mode = 2;
            break;

        case 15: // '\017'
            // Overwrite question; keyPressed answers it, -6 starting a new game written over the
            // main save and -7 returning to the menu.
            if(drawOnce)
            {
                drawOnce = false;
                showDialog(dialogTexts[0], false);
            }
            break;

        case 13: // '\r'
            if(drawOnce)
            {
                drawOnce = false;
                drawMenuFrame(true, false);
                g1.drawString("\u6682\u65E0\u5B58\u6863", 50, height / 2 + 5, 20);
            }
            break;

        case 10: // '\n'
            // An exception in one frame is printed and the next frame runs normally.
            try
            {
                updateGame();
                renderGame();
            }
            catch(Exception exception2)
            {
                exception2.printStackTrace();
            }
            break;

        case 12: // '\f'
        {
            // Both labels are shown on each of the three pages; menuIndex never leaves 0 to 2 in
            // this mode.
            drawMenuFrame(menuIndex < 3, menuIndex < 3);
            switch(menuIndex)
            {
            case 0: // '\0'
                drawEquipMenu();
                break;

            case 1: // '\001'
                drawStatsMenu();
                break;

            case 2: // '\002'
                drawSkillMenu();
                break;
            }
            int l1 = eventKey();
            if(l1 != 0)
                switch(l1)
                {
                // 4096 is only queued by keyPressed(-6), never by getKeyMask, and it cycles the
                // pages 0, 1, 2, 0.
                case 4096: 
                    if(++menuIndex > 2)
                        menuIndex = 0;
                    break;

                default:
                    operMenuKey(l1);
                    break;
                }
            break;
        }

        case 6: // '\006'
            // The page-turn label is drawn under exactly the condition keyPressed(-6) uses to
            // queue 4096, so the label and the key stay in step. The third page is offered only
            // when a password record exists.
            drawMenuFrame(true, mode == 6 && (menuIndex < 2 || recordId >= 0 && menuIndex == 2));
            int l2 = menuIndex >= 3 ? 0 : menuIndex * 8;
            drawWrappedText(text, 4, 1, 14, l2, 8, 255);
            int i3 = eventKey();
            if(i3 == 4096)
            {
                menuIndex++;
                // The turn to page 3 builds the password text from the password record.
                if(menuIndex == 3)
                    readSaveSlot(2);
            }
            break;

        case 7: // '\007'
            drawMenuFrame(true, false);
            // Shows up to nine lines of text from its first line, 12 pixels apart, with no paging;
            // only -7 leaves this mode.
            drawWrappedText(text, 4, 2, 12, 0, 9, 255);
            break;

        case 8: // '\b'
            // Out of every three frames one is white with no hero and two are red with the hero
            // drawn, so the screen flashes.
            if(frameCount % 3L == 0L)
                g1.setColor(0xffffff);
            else
                g1.setColor(0xff0000);
            g1.setClip(0, 0, width, height);
            g1.fillRect(0, 0, width, height);
            if(frameCount % 3L > 0L)
                hero.render(g1, 0, 0);
            step++;
            // After 21 frames from step 0 the menu opens with row 1 highlighted.
            if(step > 20)
            {
                mode = 4;
                menuItemCount = 6;
                step = 1;
                clearKeys();
            }
            break;

        case 3: // '\003'
            // Drops the second startup image, then opens the main menu at row 0.
            ui2 = null;
            System.gc();
            mode = 4;
            step = 0;
            clearKeys();
            break;

        default:
            break;
        }
        // frameCount drives every blink in the menus, through frameCount % 3 and frameCount % 5.
        frameCount++;
        eventLock = false;
    }

    /**
     * Collects this frame's units into unitList in groups, then moves all of them and then lets
     * all of them think, so every unit has moved before any unit decides. The first frontIdx
     * entries are the units the hero and allied units may attack, and they are cast to Monster and
     * Creature below, so only such objects may be placed there. The camera is updated last, and
     * the stage grid and background offset follow the new view.
     */
    private void updateGame()
    {
        // unitList is rebuilt from scratch on every frame because renderGame sets each entry to
        // null as it draws it. All the units added here must fit in its 40 slots.
        unitCount = 0;
        stage.tryPlaceAll(hero);
        // Spawners with state 0 are skipped. Items whose action is 7 are removed here, and both
        // spawner counters drop by one for each.
        for(int i = 0; i < Stage.spawners.length; i++)
            if(Stage.spawners[i].state != 0)
            {
                Stage.spawners[i].update();
                for(int j = 0; j < Stage.spawners[i].items.length; j++)
                    if(Stage.spawners[i].items[j] != null)
                        if(Stage.spawners[i].items[j].action != 7)
                        {
                            unitList[unitCount++] = Stage.spawners[i].items[j];
                        } else
                        {
                            Stage.spawners[i].items[j].active = false;
                            Stage.spawners[i].items[j] = null;
                            Stage.spawners[i].savedByte--;
                            Stage.spawners[i].activeCount--;
                        }

            }

        // A cell id of 0 is an empty entry. Only cells with typeId 4 to 8 join the attackable
        // group.
        for(int i1 = 0; i1 < stage.regionCells[stage.currentGrid].length; i1++)
        {
            byte byte0;
            if((byte0 = stage.regionCells[stage.currentGrid][i1]) != 0 && Stage.cells[byte0] != null && Stage.cells[byte0].active && Stage.cells[byte0].typeId >= 4 && Stage.cells[byte0].typeId < 9)
                unitList[unitCount++] = Stage.cells[byte0];
        }

        // The scan starts at index 1, so entry 0 of sharedCells is never added.
        for(int j1 = 1; j1 < stage.sharedCells.length; j1++)
            if(Stage.cells[stage.sharedCells[j1]].active)
                unitList[unitCount++] = Stage.cells[stage.sharedCells[j1]];

        frontIdx = unitCount;
        for(int k1 = 0; k1 < stage.regionCells[stage.currentGrid].length; k1++)
        {
            byte byte1;
            // Remaining region cells, those with typeId below 4 or 9 and above, go after frontIdx
            // and so cannot be attacked by the hero.
            if((byte1 = stage.regionCells[stage.currentGrid][k1]) != 0 && Stage.cells[byte1] != null && Stage.cells[byte1].active && (Stage.cells[byte1].typeId < 4 || Stage.cells[byte1].typeId >= 9))
                unitList[unitCount++] = Stage.cells[byte1];
        }

        for(int l1 = 1; l1 < 3; l1++)
        {
            for(int i2 = 0; i2 < Stage.cellPools[l1].length; i2++)
                if(Stage.cellPools[l1][i2].active)
                {
                    unitList[unitCount++] = Stage.cellPools[l1][i2];
                    // A pool 1 unit whose target is the hero attacks every unit in the attackable
                    // group; any other pool 1 unit attacks the hero. Pool 2 units are only
                    // collected.
                    if(l1 == 1)
                        if(((Unit)Stage.cellPools[l1][i2]).target == hero)
                        {
                            for(int j2 = 0; j2 < frontIdx; j2++)
                                ((Unit)Stage.cellPools[l1][i2]).attack((Creature)unitList[j2]);

                        } else
                        {
                            ((Unit)Stage.cellPools[l1][i2]).attack(hero);
                        }
                }

        }

        // The companion joins only while active; the hero is always the last entry.
        if(companion.active)
            unitList[unitCount++] = companion;
        unitList[unitCount++] = hero;
        // focus is the hero when its typeId is 0 and the companion otherwise; focusSlots is the
        // focus's own array, so filling it here fills that object's 3 by 3 ring of neighbours.
        if(hero.action != -1 && focus != null)
        {
            if(focus.typeId == 0)
            {
                focusX = hero.tileX;
                focusY = hero.tileY;
                focusSlots = hero.slots;
            } else
            {
                focusX = companion.posX >> 10;
                focusY = companion.posY >> 10;
                focusSlots = companion.linkedEntities;
            }
            for(int k2 = 0; k2 < frontIdx; k2++)
                if(unitList[k2].overlaps(focusX - 11, focusY - 11, focusX + 11, focusY + 11))
                {
                    // Offset plus 16, divided by 11, gives the column: a unit 11 pixels left gives
                    // 5 / 11 = 0, one on the same x gives 16 / 11 = 1 and one 11 pixels right
                    // gives 27 / 11 = 2. Slot 4 is the middle of the 3 by 3 ring.
                    int l2 = (unitList[k2].posX >> 10) - focusX + 16;
                    int j3 = (unitList[k2].posY >> 10) - focusY + 16;
                    l2 /= 11;
                    j3 /= 11;
                    ((Monster)unitList[k2]).attackDir = j3 * 3 + l2;
                    // Each slot holds one monster. The first one within 6 pixels claims it, and
                    // the rest are marked with chaseDir -1.
                    if(focusSlots[j3 * 3 + l2] == null)
                    {
                        if(unitList[k2].overlaps(focusX - 6, focusY - 6, focusX + 6, focusY + 6))
                        {
                            focusSlots[j3 * 3 + l2] = (Monster)unitList[k2];
                            if(((Monster)unitList[k2]).chaseDir < 0 && ((Monster)unitList[k2]).action == 1)
                            {
                                // A monster that had no slot and whose action is 1 is snapped 10
                                // pixels from the focus toward its slot; the shift by 10 turns
                                // pixels back into the fixed-point position.
                                unitList[k2].posX = (focusX + (l2 - 1) * 10) << 10;
                                unitList[k2].posY = (focusY + (j3 - 1) * 10) << 10;
                            }
                            ((Monster)unitList[k2]).chaseDir = j3 * 3 + l2;
                        } else
                        {
                            ((Monster)unitList[k2]).chaseDir = -1;
                            ((Monster)unitList[k2]).charging = false;
                        }
                    } else
                    {
                        ((Monster)unitList[k2]).chaseDir = -1;
                        ((Monster)unitList[k2]).charging = true;
                    }
                } else
                {
                    ((Monster)unitList[k2]).chaseDir = -1;
                    ((Monster)unitList[k2]).attackDir = -1;
                }

            // When the companion is the focus, monsters within 6 pixels of the hero still fill the
            // hero's slots. For a monster 6 pixels left on the hero's row, (-6 + 11) / 8 = 0 and
            // 23 / 16 = 1 give slot 3.
            if(focus.typeId != 0)
            {
                for(int i3 = 0; i3 < frontIdx; i3++)
                    if(unitList[i3].overlaps(hero.tileX - 6, hero.tileY - 6, hero.tileX + 6, hero.tileY + 6))
                    {
                        int k3 = (unitList[i3].posX >> 10) - hero.tileX + 11;
                        int l3 = (unitList[i3].posY >> 10) - hero.tileY + 23;
                        k3 /= 8;
                        l3 /= 16;
                        hero.slots[l3 * 3 + k3] = (Monster)unitList[i3];
                    }

            }
        }
        if(hero.action == 3)
        {
            // An attacking hero hits each attackable unit whose action is not 4 and is below 6, if
            // canAttackEntity allows it.
            for(int j1 = 0; j1 < frontIdx; j1++)
                if(((Creature)unitList[j1]).action != 4 && ((Creature)unitList[j1]).action < 6 && hero.canAttackEntity(unitList[j1]))
                    hero.attack((Monster)unitList[j1]);

        }
        for(int k1 = 0; k1 < unitCount; k1++)
            unitList[k1].move();

        for(int l1 = 0; l1 < unitCount; l1++)
            unitList[l1].think();

        if(hero.action == 3 && hero.carried != null)
            hero.pickUp();
        // The view is moved before the grid switch so the stage loads cells for the new view
        // position, in pixels.
        dragMap();
        int k4 = xView >> 10;
        int l4 = yView >> 10;
        stage.switchGrid(k4, l4);
        background.setOffset(k4, l4);
        if(hero.kind == 1 && hero.cooldown > 0)
            hero.setSkin(hero.lastAttack);
    }

    private void renderGame()
    {
        // xView and yView keep the fixed-point scale of 1024 per pixel; the shift gives the view's
        // top-left corner in pixels.
        int i = xView >> 10;
        int j = yView >> 10;
        background.draw(g);
        // The clip is a fixed 128 by 128, like the hard-coded HUD coordinates below.
        g.setClip(0, 0, 128, 128);
        int k = 0;
        // Draw the units back to front, lowest posY first.
        for(int l = 0; l < unitCount; l++)
        {
            int i1 = 100000000;
            int j1;
            for(j1 = 0; j1 < unitCount; j1++)
                if(unitList[j1] != null && unitList[j1].posY < i1)
                {
                    k = j1;
                    i1 = unitList[j1].posY;
                }

            if(j1 == unitCount)
            {
                unitList[k].render(g, i, j);
                unitList[k] = null;
            }
        }

        if(showMap)
            renderMap();
        g.setColor(0);
        // The bars are 11 pixels tall and the empty part is blacked out from the top. For example,
        // hp 50 of 100 gives 5 red pixels under 6 black ones. maxHp and maxMana must not be 0.
        g.fillRect(5, 114, 11, 11 - (hero.hp * 11) / hero.maxHp);
        g.fillRect(112, 114, 11, 11 - (hero.mana * 11) / hero.maxMana);
        g.setColor(0xff0000);
        g.fillRect(5, 114 + (11 - (hero.hp * 11) / hero.maxHp), 11, (hero.hp * 11) / hero.maxHp);
        g.setColor(255);
        g.fillRect(112, 114 + (11 - (hero.mana * 11) / hero.maxMana), 11, (hero.mana * 11) / hero.maxMana);
        g.setColor(0);
        g.fillRect(38, 121, 52, 7);
        g.fillRect(19, 115, 18, 12);
        g.fillRect(91, 115, 18, 12);
        g.drawRect(115, 1, 11, 11);
        g.setColor(0xa06958);
        g.drawLine(38, 120, 90, 120);
        g.drawLine(38, 127, 90, 127);
        g.drawRect(18, 114, 19, 13);
        g.drawRect(90, 114, 19, 13);
        g.fillRect(116, 2, 10, 10);
        g.setColor(0xffc400);
        // The experience bar is 52 pixels wide. Halfway between levelBaseExp and nextLevelExp it is
        // 26 pixels, and the two values must differ.
        g.fillRect(38, 122, ((hero.exp - hero.levelBaseExp) * 52) / (hero.nextLevelExp - hero.levelBaseExp), 3);
        // The first two frames are mirrored copies on the left and right corners, framing the two
        // bars.
        iconSheet.drawFrame(g, 0, 106, 0, 0, 0);
        iconSheet.drawFrame(g, 128, 106, SpriteSheet2.mirrorXFlag, 0, 0);
        iconSheet.drawFrame(g, 0, 123, 1, 0, 0);
        iconSheet.drawFrame(g, 121, 123, 1, 0, 0);
        // The same frames 7 and 10 appear beside the charge counts in the equipment page.
        Stage.tileSets[2].sprite.drawFrame(g, 19, 117, 7, 0, 0);
        Stage.tileSets[2].sprite.drawFrame(g, 91, 117, 10, 0, 0);
        g.setColor(0xff0000);
        g.drawString(String.valueOf(hero.charges[1]), 36, 116, 24);
        g.setColor(255);
        g.drawString(String.valueOf(hero.charges[2]), 108, 116, 24);
        iconSheet.drawFrame(g, 117, 3, 2 + hero.kind, 0, 0);
        if(showMessage)
        {
            g.setClip(0, 0, width, height);
            g.setColor(0xcfcfcf);
            // The story line picked by hero.progress wraps into columns a third of the screen
            // wide, which at width 128 is 42 pixels and four characters per line.
            drawTextLines(getLine(Stage.storyText, hero.progress), 2, 2, width / 3, 12, true);
        }
    }

    private void renderMap()
    {
        // The window is mapWindowW * 8 by mapWindowH * 8 pixels, aligned to 16 pixels around the
        // hero and then clamped inside the map. For example, a map 1024 pixels wide gives mapWindowW
        // 64, so the window is 512 pixels wide.
        int i = (hero.tileX >> 4 << 4) - (mapWindowW << 2);
        int j = (hero.tileY >> 4 << 4) - (mapWindowH << 2);
        int k;
        if(i < 0)
        {
            i = 0;
            k = mapWindowW << 3;
        } else
        if((k = i + (mapWindowW << 3)) >= background.getPixelsWide())
        {
            i = background.getPixelsWide() - (mapWindowW << 3);
            k = background.getPixelsWide();
        }
        int l;
        if(j < 0)
        {
            j = 0;
            l = mapWindowH << 3;
        } else
        if((l = j + (mapWindowH << 3)) >= background.getPixelsHigh())
        {
            j = background.getPixelsHigh() - (mapWindowH << 3);
            l = background.getPixelsHigh();
        }
        g.setClip(0, 0, width, height);
        g.setColor(0x608060);
        // The map is centred on screen at one 4 by 4 block per 32 by 32 map pixels: a 512-pixel
        // window gives 16 blocks or 64 screen pixels, starting at 64 - 32 = 32 on a 128-pixel
        // screen. Tiles whose value is below 48 are drawn filled.
        int j1 = height / 2 - (l - j >> 4);
        for(int i2 = j; i2 < l; i2 += 32)
        {
            int k1 = width / 2 - (k - i >> 4);
            for(int l2 = i; l2 < k; l2 += 32)
            {
                if(background.tileAt(l2, i2) < 48)
                    g.fillRect(k1, j1, 4, 4);
                k1 += 4;
            }

            j1 += 4;
        }

        // Map pixels scale by 8 to screen pixels, the same ratio as the blocks, and the minus one
        // centres the 3 by 3 marker on the hero.
        int j2 = width / 2 - (k - i >> 4) + (hero.tileX - i >> 3) - 1;
        int k2 = height / 2 - (l - j >> 4) + (hero.tileY - j >> 3) - 1;
        g.setColor(0xff0000);
        g.fillRect(j2, k2, 3, 3);
        g.setColor(0xff0000);
        g.drawString(levelTitle, 80, 2, 17);
    }

    /**
     * Draws a question with two labels near the bottom-left and bottom-right corners. Only the
     * startup passes true; dialogOn is only read in mode 1, where it halts the step count.
     */
    private static void showDialog(String s, boolean flag)
    {
        g.setColor(0x3e230e);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString(s, 30, height / 2 - 5, 20);
        g.setColor(0xffffff);
        g.drawString("\u662F", 1, 115, 20);
        g.drawString("\u5426", 127, 115, 24);
        if(flag)
            dialogOn = true;
    }

    /**
     * With flag false the divider is drawn in the background colour, so it is hidden. With flag
     * true the colour is left at 0x9f6958, which drawEquipMenu and drawSkillMenu keep using for
     * their first lines.
     */
    private static void drawMenuFrame(boolean flag, boolean flag1)
    {
        g.setColor(0x3e230e);
        g.fillRect(0, 0, width, height);
        if(flag)
        {
            g.setColor(0xffff00);
            if(flag1)
                g.drawString("\u7FFB\u9875", 1, 115, 20);
            g.drawString("\u8FD4\u56DE", 127, 115, 24);
            g.setColor(0x9f6958);
        }
        g.drawLine(0, 113, 127, 113);
    }

    /**
     * Equipment slots 0 to 7 sit at the first eight buttonsPos entries; inventory cells 8 to 15
     * form a 4 by 2 grid of 14-pixel cells whose corner is buttonsPos[8].
     */
    private void drawEquipMenu()
    {
        g.drawLine(64, 0, 64, 99);
        g.drawLine(0, 100, 127, 100);
        g.setColor(0xd29b8b);
        for(int i = 0; i < buttonsPos.length - 1; i++)
            g.drawRect(buttonsPos[i][0], buttonsPos[i][1], 14, 14);

        for(int j = 0; j < 5; j++)
            g.drawLine(buttonsPos[8][0] + j * 14, buttonsPos[8][1], buttonsPos[8][0] + j * 14, buttonsPos[8][1] + 28);

        for(int k = 0; k < 3; k++)
            g.drawLine(buttonsPos[8][0], buttonsPos[8][1] + k * 14, buttonsPos[8][0] + 56, buttonsPos[8][1] + k * 14);

        g.setColor(0x7fffff);
        g.drawString(String.valueOf(hero.charges[1]), 9, 102, 20);
        g.drawString(String.valueOf(hero.charges[2]), 33, 102, 20);
        g.drawString(String.valueOf(hero.charges[0]), 59, 102, 20);
        g.drawString((hero.charges[1] + hero.charges[2]) + "/" + hero.capacity, 100, 102, 20);
        g.setColor(0xffff00);
        // For an inventory index the cell is column (index - 8) % 4 and row (index - 8) / 4, so
        // index 13 gives column 1, row 1 and a cursor box at 83, 81.
        if(menuItemIndex[0] > 7)
            g.drawRect(buttonsPos[8][0] + (menuItemIndex[0] - 8) % 4 * 14 - 1, buttonsPos[8][1] + (menuItemIndex[0] - 8) / 4 * 14 - 1, 16, 16);
        else
        if(menuItemIndex[0] >= 0)
            g.drawRect(buttonsPos[menuItemIndex[0]][0] - 1, buttonsPos[menuItemIndex[0]][1] - 1, 16, 16);
        for(int l = 0; l < hero.items.length; l++)
            hero.items[l].render(g, 0, 0);

        if(menuItemIndex[0] >= 0)
        {
            hero.items[menuItemIndex[0]].drawDetails();
            g.setColor(0xff0000);
            text = null;
            // The label depends on which side the cursor is on; key * (mask 256) acts like select
            // and key # (mask 512) discards, both in operMenuKey.
            if(menuItemIndex[0] > 7)
                text = "*\u88C5\u5907";
            else
                text = "*\u5378\u4E0B";
            text += "#\u4E22\u5F03";
            g.drawString(text, 64, 115, 17);
        }
        Stage.tileSets[2].sprite.drawFrame(g, 2, 102, 7, 0, 0);
        Stage.tileSets[2].sprite.drawFrame(g, 25, 102, 10, 0, 0);
        Stage.tileSets[2].sprite.drawFrame(g, 49, 104, 9, 0, 0);
        Stage.tileSets[2].sprite.drawFrame(g, 88, 106, 1, 0, 0);
    }

    /**
     * Shows the four base stats as stats[10 to 13] plus their bonuses in stats[14 to 17], with the
     * level line at the top and derived values in the right column.
     */
    private void drawStatsMenu()
    {
        g.drawLine(0, 14, 127, 14);
        g.drawLine(0, 70, 127, 70);
        g.drawLine(46, 15, 46, 112);
        drawWrappedText(statNames, 1, 17, 13, 10, 4, 65280);
        for(int i = 0; i < 4; i++)
            g.drawString(String.valueOf(hero.stats[10 + i] + hero.stats[14 + i]), 44, 17 + i * 13, 24);

        g.drawString("\u52A0\u70B9", 48, 115, 20);
        // The selected row blinks for three of every five frames, only while points are left, and
        // on those frames the point count turns red.
        if(hero.statPoints > 0 && frameCount % 5L < 3L)
        {
            drawWrappedText(statNames, 1, 17 + 13 * menuItemIndex[menuIndex], 13, menuItemIndex[menuIndex] + 10, 1, 0xffff00);
            g.drawString(String.valueOf(hero.stats[10 + menuItemIndex[menuIndex]] + hero.stats[10 + menuItemIndex[menuIndex] + 4]), 44, 17 + menuItemIndex[menuIndex] * 13, 24);
            g.setColor(0xff0000);
        }
        g.drawString(String.valueOf(hero.statPoints), 74, 115, 20);
        if(hero.kind >= 0)
        {
            drawTextSegment(48, 17, skillNames, hero.kind, 3, 65280);
            if(hero.kind != 1 && hero.kind != 2 && hero.kind != 6)
                g.drawString(hero.stats[2] + "~" + hero.stats[3], 126, 17, 24);
            else
                g.drawString(hero.stats[2] + "[" + hero.stats[3] + "]", 126, 17, 24);
        }
        drawWrappedText(statNames, 48, 30, 13, 0, 3, 65280);
        drawWrappedText(statNames, 1, 72, 13, 4, 3, 65280);
        drawWrappedText(statNames, 48, 72, 13, 7, 3, 65280);
        g.drawString(hero.stats[0] + "~" + hero.stats[1], 126, 30, 24);
        g.drawString(String.valueOf(hero.maxHp), 126, 43, 24);
        g.drawString(String.valueOf(hero.maxMana), 126, 56, 24);
        for(int j = 0; j < 3; j++)
        {
            g.drawString(String.valueOf(hero.stats[4 + j]), 44, 72 + j * 13, 24);
            // Each of the three values is shown against level + 1 plus its own bonus from stats[21
            // to 23].
            g.drawString(hero.stats[7 + j] + "/" + (hero.level + 1 + hero.stats[21 + j]), 126, 72 + j * 13, 24);
        }

        g.drawString("\u7B49\u7EA7", 1, 1, 20);
        g.drawString(String.valueOf(hero.level), 39, 1, 24);
        g.drawString("[" + hero.exp + "/" + hero.nextLevelExp + "]", 126, 1, 24);
    }

    /**
     * Player.keyTable is read as a 5 by 5 grid in rows of five: skill at row j and column k is
     * entry 10j + 2k, odd entries of even rows are links between skills side by side, and even
     * entries of odd rows are links between rows. The cursor index c in 0 to 8 maps to row c / 3
     * and column c % 3.
     */
    private void drawSkillMenu()
    {
        g.drawLine(77, 0, 77, 112);
        g.drawLine(0, 20, 76, 20);
        byte byte0 = Player.keyTable[(menuItemIndex[menuIndex] / 3) * 10 + (menuItemIndex[menuIndex] % 3) * 2];
        drawTextSegment(20, 4, skillNames, byte0, 3, 0x7fffff);
        drawTextSegment(79, 1, skillLabels, 0, 4, 65280);
        drawTextSegment(79, 29, skillLabels, 1, 4, 65280);
        drawTextSegment(79, 57, skillLabels, Player.statTable[3][byte0], 4, 65280);
        drawTextSegment(79, 85, skillLabels, Player.statTable[4][byte0], 4, 65280);
        g.drawString("\u52A0\u70B9", 48, 115, 20);
        g.drawString(String.valueOf(hero.skillPoints), 74, 115, 20);
        g.setColor(0x7fffff);
        g.drawString(String.valueOf(Player.getBaseCooldown(byte0)), 126, 15, 24);
        g.drawString(String.valueOf(hero.getManaCost(byte0)), 126, 43, 24);
        g.drawString(String.valueOf(hero.getShieldPercent(byte0)), 126, 71, 24);
        g.drawString(String.valueOf(hero.getDuration(byte0)), 126, 99, 24);
        g.setColor(0xffffff);
        g.drawString("\u51B0", 10, 22, 17);
        g.drawString("\u68CD", 38, 22, 17);
        g.drawString("\u706B", 66, 22, 17);
        for(int j = 0; j < 3; j++)
        {
            for(int k = 0; k < 3; k++)
            {
                g.setColor(0x808000);
                g.drawRect(2 + k * 28, 37 + j * 28, 16, 16);
                // A skill the hero's level does not reach yet is filled with palette entry 3;
                // others take the palette entry for their id divided by 3.
                if(hero.level < Player.statTable[0][Player.keyTable[j * 10 + k * 2]])
                    g.setColor(palette[3]);
                else
                    g.setColor(palette[Player.keyTable[j * 10 + k * 2] / 3]);
                g.fillRect(3 + k * 28, 38 + j * 28, 14, 14);
                iconSheet.drawFrame(g, 4 + k * 28, 39 + j * 28, 2 + Player.keyTable[j * 10 + k * 2], 0, 0);
                g.setColor(0x75ffff);
                g.drawString(String.valueOf(hero.upgrades[Player.keyTable[j * 10 + k * 2]]), 18 + k * 28, 53 + j * 28, 40);
            }

            g.setColor(0xffff00);
            for(int l = 1; l < 5; l += 2)
                if(Player.keyTable[j * 10 + l] != 0)
                    g.drawLine(19 + (l / 2) * 28, 45 + j * 28, 29 + (l / 2) * 28, 45 + j * 28);

        }

        for(int i1 = 1; i1 < 5; i1 += 2)
        {
            for(int j1 = 0; j1 < 5; j1 += 2)
                if(Player.keyTable[i1 * 5 + j1] > 0)
                    g.drawLine(10 + j1 * 14, 54 + (i1 / 2) * 28, 10 + j1 * 14, 64 + (i1 / 2) * 28);

        }

        // The cursor box is steady while no point can be spent on the selected skill and blinks
        // otherwise.
        if(hero.skillPoints <= 0 || hero.level < Player.statTable[0][Player.keyTable[(menuItemIndex[menuIndex] / 3) * 10 + (menuItemIndex[menuIndex] % 3) * 2]] || frameCount % 5L <= 2L)
            g.drawRect(2 + (menuItemIndex[menuIndex] % 3) * 28, 37 + (menuItemIndex[menuIndex] / 3) * 28, 16, 16);
        if(hero.skillPoints > 0 && frameCount % 5L < 3L)
        {
            g.setColor(0xff0000);
            g.drawString(String.valueOf(hero.skillPoints), 74, 115, 20);
        }
    }

    /**
     * Positions are fixed point at 1024 per pixel. The view moves by its velocity but never passes
     * the point that centres the hero in the direction of travel; on a 128-pixel screen that
     * centre lies 64 pixels from the view edge. The result is then clamped so the view stays on
     * the map.
     */
    private void dragMap()
    {
        int i = width << 10;
        int j = height << 10;
        int k = background.getPixelsWide();
        int l = background.getPixelsHigh();
        int i1 = k << 10;
        int j1 = l << 10;
        xView += viewVelX;
        yView += viewVelY;
        if(viewVelX > 0)
        {
            if(hero.posX - xView < i / 2)
                xView = hero.posX - i / 2;
        } else
        if(viewVelX < 0)
            if(hero.posX - xView > i / 2)
                xView = hero.posX - i / 2;
        if(viewVelY > 0)
        {
            if(yView > hero.posY - j / 2)
                yView = hero.posY - j / 2;
        } else
        if(viewVelY < 0)
            if(yView < hero.posY - j / 2)
                yView = hero.posY - j / 2;
        if(xView > i1 - i)
            xView = i1 - i;
        if(xView < 0)
            xView = 0;
        if(yView > j1 - j)
            yView = j1 - j;
        if(yView < 0)
            yView = 0;
    }

    /**
     * Type 0 returns the shared hero, 1 a Unit, 2 an Item, 3 a HintTrigger and every other value a
     * new Monster.
     */
    public final Sprite createActor(int i, SpriteSheet spritesheet)
    {
        switch(i)
        {
        case 0: // '\0'
            // The hero and its companion are only made once and are reused for every level. focus
            // is set back to the hero each time.
            if(hero == null)
                hero = new Player(i, spritesheet);
            if(companion == null)
                companion = new BossEntity(100, spritesheet);
            focus = hero;
            return hero;

        case 1: // '\001'
            return new Unit(i, spritesheet);

        case 2: // '\002'
            return new Item(i, spritesheet);

        case 3: // '\003'
            return new HintTrigger(i, spritesheet);
        }
        return new Monster(i, spritesheet);
    }

    /**
     * Loads a level in four calls, one per frame: step 0 only moves on, so the progress bar is
     * drawn once before the heavy work.
     */
    private void loadStep(int i)
    {
        switch(step)
        {
        case 0: // '\0'
            step = 1;
            break;

        case 1: // '\001'
            stage = Stage.loadScene(this, i);
            step = 2;
            break;

        case 2: // '\002'
            background = Stage.tileMap;
            int j = width << 10;
            int k = height << 10;
            int l = background.getPixelsWide();
            int i1 = background.getPixelsHigh();
            int j1 = l << 10;
            int k1 = i1 << 10;
            // The spawn cell's bytes 1 to 2 hold x and bytes 3 to 4 hold y. The view is first
            // centred 18 pixels below the spawn y and clamped so loadAt loads the part of the map
            // that will be shown; the hero is then placed 5 pixels below it.
            hero.posX = GameMIDlet.bytesToInt(stage.cellInfo[hero.spawnPoint], 1, 2);
            hero.posX <<= 10;
            hero.posY = GameMIDlet.bytesToInt(stage.cellInfo[hero.spawnPoint], 3, 2) + 18;
            hero.posY <<= 10;
            xView = hero.posX - j / 2;
            yView = hero.posY - k / 2;
            if(xView > j1 - j)
                xView = j1 - j;
            if(xView < 0)
                xView = 0;
            if(yView > k1 - k)
                yView = k1 - k;
            if(yView < 0)
                yView = 0;
            int l1 = xView >> 10;
            int i2 = yView >> 10;
            stage.loadAt(l1, i2);
            hero.posX = GameMIDlet.bytesToInt(stage.cellInfo[hero.spawnPoint], 1, 2);
            hero.posX <<= 10;
            hero.posY = GameMIDlet.bytesToInt(stage.cellInfo[hero.spawnPoint], 3, 2) + 5;
            hero.posY <<= 10;
            background.clearCache();
            background.setOffset(l1, i2);
            // The minimap window is one eighth of the map in each direction, capped at 64, so
            // renderMap's window never exceeds the map itself.
            mapWindowW = background.getPixelsWide() >> 3;
            if(mapWindowW > 64)
                mapWindowW = 64;
            mapWindowH = background.getPixelsHigh() >> 3;
            if(mapWindowH > 64)
                mapWindowH = 64;
            step = 3;
            break;

        case 3: // '\003'
            levelTitle = null;
            levelTitle = getLine(sceneNames, i);
            clearKeys();
            hero.setStateAndDir(0, 0);
            hero.recalcStats(false);
            // step is left at 3 so that the last progress bar drawn is full.
            mode = 10;
            break;
        }
    }

    public final void cleanup()
    {
        running = false;
        repaintThread = null;
        // This needs companion to be set, which createActor(0) does.
        releaseScene(true);
        audioPlayer = null;
        unitList = null;
    }

    public final void run()
    {
        try
        {
            long l1 = System.currentTimeMillis();
            // Setting repaintThread to null ends the loop. While running is false or a paint is in
            // progress, no repaint is requested.
            while(repaintThread != null) 
                if(running && !eventLock)
                {
                    long l = System.currentTimeMillis() - l1;
                    // The thread sleeps half of what is left of the frame budget: with renderTime
                    // 400 and 100 ms already gone, it sleeps 150 ms.
                    if(l < renderTime)
                        Thread.sleep((renderTime - l) / 2L);
                    repaint();
                    l1 = System.currentTimeMillis();
                }
        }
        catch(Exception exception) { }
    }

    /**
     * Maps both a negative key code and a digit key to the same bit: 4 or -3 gives 1, 6 or -4
     * gives 2, 2 or -1 gives 4, 8 or -2 gives 8 and 5 or -5 gives 16. Any other code gives 0.
     */
    private static int getKeyMask(int i)
    {
        int j = 0;
        switch(i)
        {
        case -3: // '\uFFFD'
        case 52: // '4'
            j = 1;
            break;

        case -4: // '\uFFFC'
        case 54: // '6'
            j = 2;
            break;

        case -1: // '\uFFFF'
        case 50: // '2'
            j = 4;
            break;

        case -2: // '\uFFFE'
        case 56: // '8'
            j = 8;
            break;

        case -5: // '\uFFFB'
        case 53: // '5'
            j = 16;
            break;

        case 55: // '7'
            j = 1024;
            break;

        case 57: // '9'
            j = 2048;
            break;

        case 42: // '*'
            j = 0x100;
            break;

        case 35: // '#'
            j = 0x200;
            break;

        case 49: // '1'
            j = 128;
            break;

        case 51: // '3'
            j = 64;
            break;
        }
        return j;
    }

    public final void keyPressed(int i)
    {
        // -6 acts by mode: in gameplay it opens the menu with seven rows and the return row
        // highlighted; in the menu it queues select; on a pageable screen it queues the page key
        // 4096; at startup it turns music on and ends the dialog; in the overwrite question it
        // starts a new game and writes it to the main save.
        if(i == -6)
        {
            if(mode == 10)
            {
                clearKeys();
                menuItemCount = 7;
                step = 6;
                mode = 4;
            } else
            if(mode == 4)
                keyPressed(16, false);
            else
            if(mode == 12 && menuIndex < 3 || mode == 6 && (menuIndex < 2 || recordId >= 0 && menuIndex == 2))
                keyPressed(4096, false);
            else
            if(mode == 1)
            {
                musicOn = true;
                dialogOn = false;
                step++;
            } else
            if(mode == 15)
            {
                step = 0;
                mode = 5;
                byte abyte0[] = null;
                abyte0 = GameMIDlet.loadChunk("/res/g.ptx", 1);
                hero.load(abyte0);
                writeSaveSlot(0);
            }
        } else
        if(i == -7)
        {
            // -7 opens the in-game menu on page 0 from gameplay, goes back to the main menu from
            // the text and question screens, returns to gameplay from the in-game menu after
            // recalculating stats, and turns music off at startup.
            if(mode == 10)
            {
                menuIndex = 0;
                menuItemIndex[menuIndex] = 0;
                clearKeys();
                mode = 12;
                step = -1;
            } else
            if(mode == 6 || mode == 7 || mode == 13 || mode == 15)
            {
                step = 0;
                mode = 4;
            } else
            if(mode == 12 && menuIndex < 3)
            {
                mode = 10;
                clearKeys();
                hero.recalcStats(false);
            } else
            if(mode == 1)
            {
                musicOn = false;
                dialogOn = false;
                step++;
            }
        } else
        {
            // A key with no mask still takes a queue slot with the value 0, which eventKey's
            // callers treat the same as an empty queue.
            int k = getKeyMask(i);
            // prevKeys holds the mask from before this change and keys the keys held now;
            // isKeyJustPressed compares the two.
            prevKeys = keys;
            keys |= k;
            keyPressed(k, false);
        }
    }

    public final boolean isKeyJustPressed(int i)
    {
        // Reports a key only on its first check after it went down. Copying keys into prevKeys also
        // uses up the pending edges of every other key, so only one edge can be seen per change of
        // state.
        if((keys & i) != 0 && (prevKeys & i) == 0)
        {
            prevKeys = keys;
            return true;
        } else
        {
            return false;
        }
    }

    public final void keyReleased(int i)
    {
        int j = getKeyMask(i);
        // Releasing a key updates the held mask but queues nothing.
        prevKeys = keys;
        keys &= ~j;
    }

    public final void clearKeys()
    {
        // Head equal to tail means an empty queue, so both go to 0.
        queueTail = 0;
        keyQueueHead = 0;
        keys = 0;
        prevKeys = 0;
    }

    // Puts a key into the ring buffer; the oldest entry is dropped when it is full.
    private static void keyPressed(int i, boolean flag)
    {
        // The top bit marks an entry when flag is true; every call here passes false.
        if(flag)
            keyQueue[queueTail] = i | 0x80000000;
        else
            keyQueue[queueTail] = i;
        queueTail++;
        if(queueTail >= keyQueueDepth)
            queueTail = 0;
        // Head equal to tail means empty, so with depth 2 the queue holds at most one unread key.
        // Pushing A then B leaves head 1, tail 0 and only B.
        if(queueTail == keyQueueHead)
        {
            keyQueueHead++;
            if(keyQueueHead >= keyQueueDepth)
                keyQueueHead = 0;
        }
    }

    /**
     * Returns 0 when the queue is empty, so callers cannot tell an empty queue from a queued key
     * with no mask.
     */
    private static int eventKey()
    {
        if(queueTail == keyQueueHead)
            return 0;
        int ai[] = keyQueue;
        int i = keyQueueHead;
        int j = ai[i];
        keyQueueHead++;
        if(keyQueueHead == keyQueueDepth)
            keyQueueHead = 0;
        return j;
    }

    /**
     * Handles a key for the in-game menu page in menuIndex. Page 0 moves the cursor between
     * equipment slots and inventory cells and equips or discards items; page 1 spends stat points;
     * page 2 moves over the 3 by 3 skill grid and spends skill points.
     */
    private void operMenuKey(int i)
    {
        switch(menuIndex)
        {
        case 0: // '\0'
            switch(i)
            {
            case 1: // '\001'
                if(menuItemIndex[menuIndex] < 2)
                {
                    menuItemIndex[menuIndex] = (menuItemIndex[menuIndex] + 1) % 2;
                    break;
                }
                if(menuItemIndex[menuIndex] < 5)
                {
                    // Moving left through slots 2 to 4 wraps: 2 goes to 4, 3 to 2 and 4 to 3.
                    // Moving right uses the opposite rule.
                    menuItemIndex[menuIndex] = menuItemIndex[menuIndex] % 3 + 2;
                    break;
                }
                if(menuItemIndex[menuIndex] == 5)
                {
                    menuItemIndex[menuIndex] = 7;
                    break;
                }
                if(menuItemIndex[menuIndex] == 7)
                {
                    menuItemIndex[menuIndex] = 5;
                    break;
                }
                if(menuItemIndex[menuIndex] != 6)
                    menuItemIndex[menuIndex] = (((menuItemIndex[menuIndex] - 8) % 4 + 3) % 4 + ((menuItemIndex[menuIndex] - 8) / 4) * 4) + 8;
                break;

            case 2: // '\002'
                if(menuItemIndex[menuIndex] < 2)
                {
                    menuItemIndex[menuIndex] = (menuItemIndex[menuIndex] + 1) % 2;
                    break;
                }
                if(menuItemIndex[menuIndex] < 5)
                {
                    menuItemIndex[menuIndex] = (menuItemIndex[menuIndex] - 1) % 3 + 2;
                    break;
                }
                if(menuItemIndex[menuIndex] == 5)
                {
                    menuItemIndex[menuIndex] = 7;
                    break;
                }
                if(menuItemIndex[menuIndex] == 7)
                {
                    menuItemIndex[menuIndex] = 5;
                    break;
                }
                if(menuItemIndex[menuIndex] != 6)
                    menuItemIndex[menuIndex] = (((menuItemIndex[menuIndex] - 8) % 4 + 1) % 4 + ((menuItemIndex[menuIndex] - 8) / 4) * 4) + 8;
                break;

            case 4: // '\004'
                // Up from slots 0 and 1 wraps to cell 12; the lower inventory row moves to the
                // upper one, the upper row goes to slot 5, slots 5 and 7 go to 6, slot 6 goes to 2
                // and slots 2 to 4 go to 0.
                if(menuItemIndex[menuIndex] < 2)
                {
                    menuItemIndex[menuIndex] = 12;
                    break;
                }
                if(menuItemIndex[menuIndex] > 11)
                {
                    menuItemIndex[menuIndex] -= 4;
                    break;
                }
                if(menuItemIndex[menuIndex] == 5 || menuItemIndex[menuIndex] == 7)
                {
                    menuItemIndex[menuIndex] = 6;
                    break;
                }
                if(menuItemIndex[menuIndex] == 6)
                {
                    menuItemIndex[menuIndex] = 2;
                    break;
                }
                if(menuItemIndex[menuIndex] > 7)
                    menuItemIndex[menuIndex] = 5;
                else
                    menuItemIndex[menuIndex] = 0;
                break;

            case 8: // '\b'
                if(menuItemIndex[menuIndex] < 2)
                {
                    menuItemIndex[menuIndex] = 2;
                    break;
                }
                if(menuItemIndex[menuIndex] < 5)
                {
                    menuItemIndex[menuIndex] = 6;
                    break;
                }
                if(menuItemIndex[menuIndex] == 6)
                {
                    menuItemIndex[menuIndex] = 5;
                    break;
                }
                if(menuItemIndex[menuIndex] == 5 || menuItemIndex[menuIndex] == 7)
                {
                    menuItemIndex[menuIndex] = 8;
                    break;
                }
                if(menuItemIndex[menuIndex] < 12)
                    menuItemIndex[menuIndex] += 4;
                else
                    menuItemIndex[menuIndex] = 0;
                break;

            case 16: // '\020'
            case 256: // '\u0100'
                // For an inventory cell the item in its target slot is first saved in cursor, so
                // the two items swap; for an equipment slot the item moves to a free place and the
                // slot is cleared.
                if(menuItemIndex[0] > 7)
                    hero.cursor.copyFrom(hero.items[hero.findFreeSlot(menuItemIndex[0])]);
                hero.items[hero.findFreeSlot(menuItemIndex[0])].copyFrom(hero.items[menuItemIndex[0]]);
                if(menuItemIndex[0] > 7 && hero.cursor.active)
                    hero.items[menuItemIndex[0]].copyFrom(hero.cursor);
                else
                    hero.items[menuItemIndex[0]].active = false;
                hero.recalcStats(false);
                break;

            case 512: 
                // Discarding adds charges equal to the item's level times 4 plus randomInt(4),
                // then removes the item.
                hero.charges[0] += hero.items[menuItemIndex[0]].level * (4 + GameMIDlet.randomInt(4));
                hero.items[menuItemIndex[0]].active = false;
                hero.recalcStats(false);
                break;
            }
            break;

        case 1: // '\001'
            // With no stat points left the page ignores all keys, including the cursor keys.
            if(hero.statPoints > 0)
                switch(i)
                {
                case 8: // '\b'
                    menuItemIndex[menuIndex] = (menuItemIndex[menuIndex] + 1) % 4;
                    break;

                case 4: // '\004'
                    menuItemIndex[menuIndex] = (menuItemIndex[menuIndex] + 3) % 4;
                    break;

                case 16: // '\020'
                    hero.stats[10 + menuItemIndex[menuIndex]]++;
                    hero.recalcStats(false);
                    hero.statPoints--;
                    break;
                }
            break;

        case 2: // '\002'
            switch(i)
            {
            case 1: // '\001'
                menuItemIndex[menuIndex]--;
                break;

            case 2: // '\002'
                menuItemIndex[menuIndex]++;
                break;

            case 4: // '\004'
                menuItemIndex[menuIndex] -= 3;
                break;

            case 8: // '\b'
                menuItemIndex[menuIndex] += 3;
                break;

            case 16: // '\020'
                if(hero.skillPoints > 0 && hero.level >= Player.statTable[0][Player.keyTable[(menuItemIndex[menuIndex] / 3) * 10 + (menuItemIndex[menuIndex] % 3) * 2]])
                {
                    hero.upgrades[Player.keyTable[(menuItemIndex[menuIndex] / 3) * 10 + (menuItemIndex[menuIndex] % 3) * 2]]++;
                    hero.skillPoints--;
                    hero.recalcStats(false);
                }
                break;
            }
            // Wraps the cursor into 0 to 8 after any move: 0 moved up gives -3 and then 6, and 2
            // moved right gives 3, the start of the next row.
            menuItemIndex[menuIndex] = (9 + menuItemIndex[menuIndex]) % 9;
            break;
        }
    }

    public static void playSound(int i, int j)
    {
        // Nothing plays once cleanup has dropped the sounds, for a slot whose chunk was missing,
        // or while music is off.
        if(audioPlayer == null || audioPlayer[i] == null)
            return;
        if(musicOn)
        {
            // While the last started sound reports state 0, a new one is not started, so at most
            // one sound plays at a time.
            if(soundState >= 0 && audioPlayer[soundState].getState() == 0)
            {
                return;
            } else
            {
                soundState = i;
                audioPlayer[i].setGain(j);
                audioPlayer[i].play(1);
                return;
            }
        } else
        {
            return;
        }
    }

    /**
     * Decodes a chunk as two bytes per character, so a 10-byte chunk gives a 5-character string;
     * an odd last byte is ignored and a missing chunk gives null.
     */
    public static String loadTextBlock(int i, String s)
    {
        String s1 = null;
        byte abyte0[] = null;
        if((abyte0 = GameMIDlet.loadChunk(s, i)) != null)
        {
            char ac[] = new char[abyte0.length / 2];
            for(int j = 0; j < abyte0.length / 2; j++)
                ac[j] = (char)GameMIDlet.bytesToInt(abyte0, j * 2, 2);

            s1 = new String(ac);
            System.gc();
        }
        return s1;
    }

    /**
     * Reads fixed-width entries: entry k of width l is characters l * k up to l * (k + 1), so k =
     * 2 with l = 3 takes characters 6 to 8.
     */
    public static void drawTextSegment(int i, int j, String s, int k, int l, int i1)
    {
        g.setColor(i1);
        g.drawString(s.substring(l * k, l * (k + 1)), i, j, 20);
    }

    public static void drawWrappedText(String s, int i, int j, int k, int l, int i1, int j1)
    {
        int k1 = 0;
        int l1 = 0;
        int i2 = 0;
        g.setColor(j1);
        do
        {
            k1 = s.indexOf('\r', l1);
            if(i2 >= l)
            {
                if(k1 == -1)
                    g.drawString(s.substring(l1), i, j, 20);
                else
                    g.drawString(s.substring(l1, k1), i, j, 20);
                j += k;
                i1--;
            }
            l1 = k1 + 2;
            i2++;
        } while(k1 >= 0 && i1 > 0);
    }

    /**
     * The chunk must exist: a null from loadChunk makes abyte0.length throw.
     */
    public static Image loadBitmap(int i, String s)
    {
        byte abyte0[] = null;
        abyte0 = GameMIDlet.loadChunk(s, i);
        Image image = Image.createImage(abyte0, 0, abyte0.length);
        System.gc();
        return image;
    }

    public final void drawTooltip(int i, int j, String s, boolean flag)
    {
        g.setColor(0xffffff);
        // The first call only counts lines, so the box can be sized before any text is drawn.
        int k = drawTextLines(s, 0, 0, width / 2 + 39, 14, false);
        if(flag)
        {
            g.drawLine(i - 4, j - 8, i, j);
            g.drawLine(i + 3, j - 8, i, j);
            g.drawLine(6, j - 8, i - 5, j - 8);
            g.drawLine(i + 4, j - 8, 3 + width / 2 + 44, j - 8);
            g.setClip(0, 0, width, j - 8);
        } else
        {
            g.setColor(0xffff00);
            g.fillRoundRect(4, (j - 16 - k * 12) + 1, width / 2 + 46, (k * 12) + 7, 11, 11);
            g.setColor(0);
        }
        g.drawRoundRect(3, j - 16 - k * 12, width / 2 + 47, (k * 12) + 8, 10, 10);
        g.setClip(0, 0, width, height);
        drawTextLines(s, 6, j - 12 - k * 12, width / 2 + 33, 14, true);
    }

    // Breaks the text into lines of 12 pixel wide characters; returns the line count.
    private static int drawTextLines(String s, int i, int j, int k, int l, boolean flag)
    {
        int i1 = 0;
        int j1;
        for(j1 = 0; i1 < s.length(); j1++)
        {
            int k1 = i;
            int l1;
            // Takes ceil(k / 12) characters per line: a width of 42 stops the loop at 48 pixels
            // and steps back to four characters. The last line takes whatever is left.
            for(l1 = i1 + 1; k1 < i + k && l1 < s.length(); l1++)
                k1 = i + (l1 - i1) * 12;

            if(k1 >= i + k)
                l1--;
            if(flag)
                g.drawSubstring(s, i1, l1 - i1, i, j, 20);
            i1 = l1;
            j += l;
        }

        return j1;
    }

    public static String getLine(String s, int i)
    {
        int j = 0;
        int k = 0;
        int l = 0;
        do
        {
            k = s.indexOf('\r', j);
            if(l == i)
            {
                if(k == -1)
                    return s.substring(j);
                else
                    return s.substring(j, k);
            }
            j = k + 2;
            l++;
        } while(k >= 0);
        return null;
    }

    public final void hideNotify()
    {
        // Leaving the screen during gameplay opens the seven-row menu with the return row
        // highlighted, the same as key -6.
        if(mode == 10)
        {
            instance.menuItemCount = 7;
            instance.step = 6;
            instance.clearKeys();
            instance.mode = 4;
        }
    }

    /**
     * Screen size used for clears and centring, while the HUD and renderGame's clip use a fixed
     * 128.
     */
    public static int width = 128;
    public static int height = 128;
    /**
     * Skill colours indexed by skill id divided by 3; entry 3 marks a locked skill.
     */
    public static final int palette[] = {
        0x800080, 0xc00000, 192, 0x808080
    };
    /**
     * The first eight pairs are the equipment slot corners; the ninth is the corner of the
     * inventory grid.
     */
    public static final int buttonsPos[][] = {
        {
            90, 2
        }, {
            108, 2
        }, {
            72, 19
        }, {
            90, 19
        }, {
            108, 19
        }, {
            81, 51
        }, {
            90, 35
        }, {
            99, 51
        }, {
            70, 68
        }
    };
    public static GameMIDlet midlet;
    /**
     * Valid only while paint runs; every static drawing helper draws through it.
     */
    public static Graphics g;
    public static GameScreen instance;
    private SpriteSheet2 iconSheet;
    /**
     * Rebuilt by updateGame each frame and emptied by renderGame as it draws; only the first
     * unitCount entries are live.
     */
    public Sprite unitList[];
    public int unitCount;
    /**
     * Entries before this index are the attackable group that the hero, allied units and the focus
     * slots act on.
     */
    public int frontIdx;
    public int step;
    public int sceneIndex;
    public int menuIndex;
    public int menuItemIndex[];
    public TileMap background;
    public Stage stage;
    /**
     * Top-left corner of the view in fixed point, 1024 per pixel.
     */
    public int xView;
    public int yView;
    public int menuItemCount;
    public int viewVelX;
    public int viewVelY;
    public Player hero;
    public BossEntity companion;
    public Creature focus;
    /**
     * Picks what paint does; the values used here are 1 to 8, 10, 12, 13 and 15.
     */
    public int mode;
    public int prevKeys;
    /**
     * Bit masks from getKeyMask of the keys held now and before the last change.
     */
    public int keys;
    public boolean showMap;
    public boolean showMessage;
    protected long renderTime;
    protected volatile Thread repaintThread;
    protected volatile boolean running;
    /**
     * True while paint runs, so run holds off the next repaint.
     */
    protected volatile boolean eventLock;
    public Image ui1;
    public Image ui2;
    public String skillNames;
    public String itemNames;
    public String statNames;
    public String skillLabels;
    public String mainMenuOptions;
    public String sceneNames;
    public String levelTitle;
    /**
     * Shared scratch string: menu labels, the text pages and the password listing all write into
     * it.
     */
    public String text;
    Font fontMain = Font.getDefaultFont();
    /**
     * Static, so playSound can check it without an instance.
     */
    public static boolean musicOn;
    public int recordId;
    protected RecordStore save;
    protected RecordEnumeration recoreEnum;
    public static boolean dialogOn;
    public long frameCount;
    public static String dialogTexts[] = {
        "\u662f\u5426\u8986\u76d6\u5b58\u6863", "\u662f\u5426\u5f00\u542f\u58f0\u97f3", "\u6682\u65e0\u5b58\u6863"
    };
    int focusX;
    int focusY;
    /**
     * Points at the focus's own array, either hero.slots or companion.linkedEntities, so writes
     * here land in that object.
     */
    Monster focusSlots[];
    /**
     * Makes a screen draw only on its first frame, leaving it on screen until the mode changes.
     */
    public boolean drawOnce;
    int mapWindowW;
    int mapWindowH;
    /**
     * eventKey and keyPressed wrap at this value, so it must match keyQueue's length.
     */
    public static int keyQueueDepth = 2;
    protected static int keyQueue[];
    protected static int queueTail;
    protected static int keyQueueHead;
    public static int sfxCount;
    public static Sound audioPlayer[];
    /**
     * Index of the last started sound, or -1 before any has played.
     */
    public static int soundState;

    /**
     * keyQueue and audioPlayer are sized from keyQueueDepth and sfxCount when the class loads.
     */
    static 
    {
        keyQueue = new int[keyQueueDepth];
        keyQueueHead = 0;
        queueTail = 0;
        sfxCount = 5;
        audioPlayer = new Sound[sfxCount];
        soundState = -1;
    }
}
