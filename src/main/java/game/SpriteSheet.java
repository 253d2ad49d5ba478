/*
 * Builds composite sprites from chunks of the packed "/res/a.ptx" file and draws them. A sheet
 * holds groups, each a list of parts (an unsigned part id with a signed x and y offset), and
 * frames, each a sequence of group numbers. drawFrame picks one group of one frame and hands each
 * part to the shared SpriteSheet2 image sheet, mirroring and rotating the offset first. Image
 * sheets are loaded lazily into spriteCache by index, so sheets that name the same image share one
 * SpriteSheet2.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet
{
    /**
     * Indexed by the image byte of a sheet chunk. An index outside 0..20 throws inside load, which
     * then returns null.
     */
    public static SpriteSheet2 spriteCache[] = new SpriteSheet2[21];
    private short groupCount;
    private short groupSizes[];

    private short groupIds[][];
    public byte groupDx[][];
    public byte groupDy[][];

    public short frameCount;
    public short frameLengths[];
    private short frameGroups[][];
    public byte frameStep[];
    public byte frameType[];
    public byte frameMode[];
    public byte frameAlpha[];

    public short boundsX1;
    public short boundsY1;
    public short boundsX2;
    public short boundsY2;

    public SpriteSheet2 sprite;

    private SpriteSheet()
    {
    }

    public final void drawFrame(Graphics g, int x, int y, int flags, int anim, int palette, int angle)
    {
        int ah = 0, av = 0;
        int i;
        // Bit 31 of flags mirrors horizontally and bit 30 vertically. The low 24 bits pick the
        // frame, and anim picks the position within that frame's group sequence.
        if ((flags & 0x80000000) != 0)
        {
            ah = 0x80000000;
        }
        if ((flags & 0x40000000) != 0)
        {
            av = 0x40000000;
        }
        short group = frameGroups[flags & 0xFFFFFF][anim];
        for (i = 0; i < groupSizes[group]; i++)
        {
            int id = groupIds[group][i], idx = id;

            int dx = groupDx[group][i];
            if (ah != 0)
            {
                dx = -dx;
            }
            int dy = groupDy[group][i];
            if (av != 0)
            {
                dy = -dy;
            }
            // Only 90 and 270 rotate the offset; other angles leave it as it is but are still
            // passed to SpriteSheet2. For dx 3 and dy -5, 90 gives (-5, 3) and 270 gives (5, -3).
            if (angle != 0)
            {
                int dt = dx;
                switch (angle)
                {
                case 270:
                    dx = -dy;
                    dy = -dt;
                    break;

                case 90:
                    dx = dy;
                    dy = dt;
                    break;
                }
            }
            // The flip bits ride in the top two bits of the part id, above its unsigned byte
            // value, for SpriteSheet2 to read.
            idx |= ah | av; // hflip + vflip
            sprite.drawFrame(g, x + dx, y + dy, idx, palette, angle);
        }
    }

    /**
     * Drops every array so it can be collected, and drawFrame cannot be used afterwards. The
     * SpriteSheet2 stays in spriteCache for other sheets.
     */
    public final void release()
    {
        frameStep = null;
        frameType = null;
        frameMode = null;
        frameAlpha = null;
        for (int i = 0; i < frameGroups.length; i++)
        {
            frameGroups[i] = null;
        }
        frameGroups = null;
        for (int i = 0; i < groupIds.length; i++)
        {
            groupIds[i] = null;
            groupDx[i] = null;
            groupDy[i] = null;
        }
        groupIds = null;
        groupDx = null;
        groupDy = null;
        groupSizes = null;
        frameLengths = null;
        sprite = null;
    }

    public static SpriteSheet load(int mapOffset)
    {
        int i, j;
        SpriteSheet lbs = new SpriteSheet();
        try
        {
            InputStream stream = GameMIDlet.openChunk("/res/a.ptx", mapOffset);
            // Tag 17 marks a sheet chunk; any other tag gives null.
            if (GameMIDlet.readByte(stream) != 17)
            {
                return null;
            }
            short imageIndex = (short) GameMIDlet.readByte(stream);
            lbs.groupCount = GameMIDlet.readShort(stream);
            lbs.groupSizes = new short[lbs.groupCount];
            lbs.groupIds = new short[lbs.groupCount][];
            lbs.groupDx = new byte[lbs.groupCount][];
            lbs.groupDy = new byte[lbs.groupCount][];
            for (i = 0; i < lbs.groupCount; i++)
            {
                lbs.groupSizes[i] = GameMIDlet.readShort(stream);
                lbs.groupIds[i] = new short[lbs.groupSizes[i]];
                lbs.groupDx[i] = new byte[lbs.groupSizes[i]];
                lbs.groupDy[i] = new byte[lbs.groupSizes[i]];
                for (j = 0; j < lbs.groupSizes[i]; j++)
                {
                    // Part ids are unsigned bytes: 0xF0 reads as -16 and is stored as 240.
                    lbs.groupIds[i][j] = (short) GameMIDlet.readByte(stream);
                    if (lbs.groupIds[i][j] < 0)
                    {
                        lbs.groupIds[i][j] += 256;
                    }

                    lbs.groupDx[i][j] = GameMIDlet.readByte(stream);
                    lbs.groupDy[i][j] = GameMIDlet.readByte(stream);
                }
            }
            // These four bytes are skipped unread.
            stream.read();
            stream.read();
            stream.read();
            stream.read();
            lbs.frameCount = GameMIDlet.readShort(stream);
            lbs.frameStep = new byte[lbs.frameCount];
            lbs.frameType = new byte[lbs.frameCount];
            lbs.frameMode = new byte[lbs.frameCount];
            lbs.frameAlpha = new byte[lbs.frameCount];
            lbs.frameLengths = new short[lbs.frameCount];
            lbs.frameGroups = new short[lbs.frameCount][];
            for (i = 0; i < lbs.frameCount; i++)
            {
                lbs.frameStep[i] = GameMIDlet.readByte(stream);
                lbs.frameType[i] = GameMIDlet.readByte(stream);
                lbs.frameMode[i] = GameMIDlet.readByte(stream);
                lbs.frameAlpha[i] = GameMIDlet.readByte(stream);
                lbs.frameLengths[i] = GameMIDlet.readShort(stream);
                lbs.frameGroups[i] = new short[lbs.frameLengths[i]];
                for (j = 0; j < lbs.frameLengths[i]; j++)
                {
                    // Group numbers are unsigned as well, so a frame can refer to groups 0..255.
                    lbs.frameGroups[i][j] = (short) GameMIDlet.readByte(stream);
                    if (lbs.frameGroups[i][j] < 0)
                    {
                        lbs.frameGroups[i][j] += 256;
                    }
                }
            }

            lbs.boundsX1 = GameMIDlet.readShort(stream);
            lbs.boundsY1 = GameMIDlet.readShort(stream);
            lbs.boundsX2 = GameMIDlet.readShort(stream);
            lbs.boundsY2 = GameMIDlet.readShort(stream);

            stream.close();

            // The image sheet is fetched only after the whole chunk has been parsed and the stream
            // closed.
            if (spriteCache[imageIndex] == null)
            {
                spriteCache[imageIndex] = SpriteSheet2.load(imageIndex);
            }
            lbs.sprite = spriteCache[imageIndex];
        }
        catch (Exception e)
        {
            return null;
        }
        return lbs;
    }
}
