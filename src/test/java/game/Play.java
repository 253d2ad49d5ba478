/*
 * Drives the running game screen the way the device would, by calling keyPressed and keyReleased
 * and by painting frames onto an offscreen image, since the repaint thread is stopped. Higher
 * helpers step through the start-up into the menu or into play, place the hero, freeze monsters
 * and read or write records in the game's "MK" store. screen() must be called first, because the
 * other helpers use the static screen and image that it sets.
 */
package game;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class Play
{
    /**
     * Key codes handed to keyPressed for the four directions, fire and the two soft keys.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static GameScreen screen;
    static Image image;

    private Play()
    {
    }

    static GameScreen screen()
    {
        screen = GameScreen.instance;
        image = Image.createImage(128, 128);
        return screen;
    }

    static void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            // Each paint is exactly one game frame, drawn into the 128 x 128 image.
            screen.paint(image.getGraphics());
        }
    }

    static void tap(int key)
    {
        hold(key, 1);
    }

    static void hold(int key, int n)
    {
        // The key stays down through all n frames and is released after the last one.
        screen.keyPressed(key);
        frames(n);
        screen.keyReleased(key);
    }

    static GameScreen menu(boolean sound)
    {
        screen();
        // Runs at most 60 frames while the game is in mode 1, answering the sound question
        // whenever it shows.
        for (int i = 0; i < 60 && screen.mode == 1; i++)
        {
            frames(1);
            if (GameScreen.dialogOn)
            {
                screen.keyPressed(sound ? SOFT_LEFT : SOFT_RIGHT);
            }
        }
        return screen;
    }

    static void untilPlay()
    {
        // Stops after 20 frames even if play never starts; the callers assert the mode themselves.
        for (int i = 0; i < 20 && screen.mode != 10; i++)
        {
            frames(1);
        }
    }

    static Player newGame()
    {
        menu(true);
        tap(FIRE);
        untilPlay();
        return screen.hero;
    }

    // Places the hero and centres the camera on it inside the 320 x 320 map.
    static void teleport(int x, int y)
    {
        screen.hero.posX = x << 10;
        screen.hero.posY = y << 10;
        // For x 288, 288 - 64 = 224 is clamped to 192, the last start that still fits 128 pixels
        // inside 320. For x 20, -44 is clamped to 0.
        screen.xView = Math.max(0, Math.min(x - 64, 192)) << 10;
        screen.yView = Math.max(0, Math.min(y - 64, 192)) << 10;
    }

    static void freeze(Monster m)
    {
        // Phase 4 plus a cooldown of 1 << 20 frames keeps the monster from acting for the rest of
        // a test.
        m.phase = 4;
        m.cooldown = 1 << 20;
    }

    static byte[] newHero()
    {
        return GameMIDlet.loadChunk("/res/g.ptx", 1);
    }

    static void store(byte[] data) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore("MK", true);
        // addRecord appends, so the first store in a test becomes record 1 and the second becomes
        // record 2.
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    static byte[] record(int id) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore("MK", true);
        // Record ids start at 1. An id beyond the record count gives null instead of an exception.
        byte[] data = rs.getNumRecords() < id ? null : rs.getRecord(id);
        rs.closeRecordStore();
        return data;
    }

    static int activeIn(int pool)
    {
        int n = 0;
        for (int i = 0; i < Stage.cellPools[pool].length; i++)
        {
            if (Stage.cellPools[pool][i].active)
            {
                n++;
            }
        }
        return n;
    }
}
