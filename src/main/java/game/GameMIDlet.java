/*
 * Runs the game's MIDlet lifecycle around one GameScreen canvas and supplies static helpers used
 * across the game: a shared random source, little-endian number decoding and lookup of indexed
 * chunks in packed resource files. A packed file starts with a 4-byte entry count and that many
 * 4-byte offsets, each counted from the end of this table. loadChunk copies one chunk out, while
 * openChunk leaves a stream positioned at a chunk for the caller to parse and close. The stream
 * readers share the static buffers below, so each read overwrites the bytes of the previous one.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet
{
    GameScreen canvas;
    Display display;
    /**
     * Seeded once in the constructor; randomInt reads it, so it is null until the MIDlet has been
     * built.
     */
    public static Random random;
    static byte[] bufByte = new byte[1];
    static byte[] bufShort = new byte[2];
    static byte[] bufInt = new byte[4];
    
    public static final String messages[] = {
            "这里是地狱入口。", //0
            "通往",           //1
            ",你现在可以通过了。", //2
            ",现在还不能通过,你需要到", //3
            "完成任务。"            //4
        };

    public GameMIDlet()
    {
        canvas = new GameScreen(this);
        display = Display.getDisplay(this);
        random = new Random();
        random.setSeed(System.currentTimeMillis());
    }


    protected void pauseApp()
    {
        // Only mode 10 is handled: pausing moves the screen to mode 4 with seven menu entries at
        // step 6, after calling clearKeys.
        if (canvas.mode == 10)
        {
            canvas.menuItemCount = 7;
            canvas.step = 6;
            canvas.clearKeys();
            canvas.mode = 4;
        }
    }

    protected void startApp() throws MIDletStateChangeException
    {
        display.setCurrent(canvas);
    }


    public void destroyApp(boolean unconditional)
    {
        // Canvas resources are released and the display detached before notifyDestroyed tells the
        // platform the MIDlet is finished.
        canvas.cleanup();
        display.setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Gives a value from 0 to range - 1; a range of 0 makes the remainder throw
     * ArithmeticException. With range 10, nextInt -23 gives -3 and then 3.
     */
    public static int randomInt(int range)
    {
        int r = random.nextInt();
        // Taken after the remainder, so that MIN_VALUE cannot stay negative.
        r %= range;
        if (r < 0)
        {
            r = -r;
        }
        return r;
    }

    public static short readShort(InputStream stream) throws IOException
    {
        stream.read(GameMIDlet.bufShort);
        // Little-endian: byte 0 is the low byte and byte 1 the high byte, which keeps its sign.
        // The bytes 0x34, 0x12 give 0x1234, and 0x00, 0xFF give -256.
        return (short) (GameMIDlet.bufShort[1] << 8 | GameMIDlet.bufShort[0] & 0xff);
    }

    public static byte readByte(InputStream stream) throws IOException
    {
        stream.read(GameMIDlet.bufByte);
        return GameMIDlet.bufByte[0];
    }

    public static int readInt(InputStream stream) throws IOException
    {
        stream.read(GameMIDlet.bufInt);
        return bytesToInt(GameMIDlet.bufInt, 0, 4);
    }

    public static int bytesToInt(byte[] bytes, int offset, int numBytes)
    {
        int result = 0;
        // Walks from the last byte down, so bytes[offset] ends up least significant: {0x01, 0x02}
        // gives 0x0201 = 513. With more than four bytes, the highest ones are shifted out.
        for (int i = numBytes - 1; i >= 0; --i)
        {
            result = (result << 8) | bytes[i + offset] & 0xFF;
        }
        return result;
    }

    public static long bytesToLong(byte[] bytes, int offset, int numBytes)
    {
        // Same little-endian order as bytesToInt, widened to long so up to eight bytes fit.
        long result = 0;
        for (int i = numBytes - 1; i >= 0; --i)
        {
            result = (result << 8) | bytes[i + offset] & 0xFF;
        }
        return result;
    }

    // The most significant byte is sign-extended.
    public static int bytesToIntPartial(byte[] bytes, int offset, int numBytes)
    {
        int result = 0;
        for (int i = numBytes - 1; i >= 0; --i)
        {
            // Only the first byte handled, the top one, is ORed without a mask. For example,
            // {0x00, 0xFF} over two bytes gives -256 rather than 65280.
            if (i == numBytes - 1)
            {
                result = (result << 8)
                    | bytes[i + offset];
            }
            else
            {
                result = (result << 8)
                    | bytes[i + offset] & 0xFF;
            }
        }
        return result;
    }

    static byte[] loadChunk(String filename, int index)
    {
        byte[] data = null;
        int pos = 0, size = 0;
        try
        {
            InputStream stream = filename.getClass().getResourceAsStream(filename);
            stream.read(bufInt);
            // pos comes from entry index, and size is entry index + 1 minus pos. For the last
            // entry, or for an index out of range, size stays 0 and an empty array comes back. The
            // whole table is read before the skip, so pos is counted from the table's end.
            int count = bytesToInt(bufInt, 0, 4);
            for (int i = 0; i < count; i++)
            {
                stream.read(bufInt);
                if (i == index)
                {
                    pos = bytesToInt(bufInt, 0, 4);
                }
                else if (i == index + 1)
                {
                    size = bytesToInt(bufInt, 0, 4) - pos;
                }
            }
            stream.skip(pos);
            data = new byte[size];
            new DataInputStream(stream).readFully(data);
            stream.close();
        }
        catch (Exception e)
        {
            // Any failure, including a missing resource, gives null.
            data = null;
        }
        return data;
    }

    static InputStream openChunk(String filename, int index)
    {
        InputStream stream = null;
        int pos = 0;
        try
        {
            stream = filename.getClass().getResourceAsStream(filename);
            // Reads every table entry but keeps only the wanted offset, so the skip below starts
            // from the table's end. An index out of range leaves pos at 0 and the stream at the
            // first chunk.
            int count = GameMIDlet.readInt(stream);
            for (int i = 0; i < count; i++)
            {
                if (i == index)
                {
                    pos = GameMIDlet.readInt(stream);
                }
                else
                {
                    stream.read(GameMIDlet.bufInt);
                }
            }
            stream.skip(pos);
        }
        catch (Exception e)
        {
            // A failure gives null; the readers in SpriteSheet and TileMap then throw inside their
            // own try blocks.
            stream = null;
        }
        return stream;
    }
}
