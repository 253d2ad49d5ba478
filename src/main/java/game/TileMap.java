/*
 * Draws a two-level tile map and answers collision queries on it. mapData is a grid of mapW by
 * mapH blocks, and each block's byte picks a block of mapTilesW by mapTilesH tiles inside
 * tileIndex, a table of indexW by indexH tile-sheet indices. tileTable holds collision values for
 * that same table at a cellW by cellH resolution. Drawing goes through an off-screen cache image
 * used as a wrapping buffer: drawWindow redraws only the tile strips newly exposed by scrolling,
 * then copies the view out in up to four pieces. loadTiles creates the cache and loadMap fills the
 * grid, both before any draw, and clearCache forces the next draw to refill the cache fully.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    private int mapTilesW;
    private int mapTilesH;
    private int mapW;
    private int mapH;
    private byte[] mapData;
    private byte[][] tileTable;
    private int indexW;
    private int indexH;
    private int tileW;
    private int tileH;
    private Image tileSheet;
    private int sheetCols;
    private byte[] tileIndex;
    /**
     * The map-pixel range the cache currently holds, given as the tile-aligned corners of its
     * first and last tiles. A negative cacheX0 means the cache holds nothing valid.
     */
    private int cacheX0;
    private int cacheY0;
    private int cacheX1;
    private int cacheY1;

    private Image cache;
    private static Graphics cacheGraphics;

    public int originX, originY;
    public int offsetX, offsetY;

    public int cellW, cellH;

    public TileMap(int screenWidth, int screenHeight)
    {
        // The screen size becomes the view size used by draw and, through loadTiles, the cache
        // size.
        originX = screenWidth; originY = screenHeight;
    }

    public final void setOffset(int x, int y)
    {
        offsetX = x; offsetY = y;
    }

    public final void clearCache()
    {
        // A negative cacheX0 makes drawWindow refill the whole cache on its next call. A new
        // TileMap starts at 0, so it needs this call before its first draw.
        cacheX0 = -1; cacheY0 = -1;
    }

    public final int getPixelsWide()
    {
        // Blocks times tiles per block times tile width.
        return mapTilesW * mapW * tileW;
    }

    public final int getPixelsHigh()
    {
        return mapTilesH * mapH * tileH;
    }

    public final void draw(Graphics g)
    {
        drawWindow(g, offsetX, offsetY, originX, originY);
    }

    public final int tileAt(int x, int y)
    {
        // The block column is x / (mapTilesW * tileW). With 16-pixel tiles and 4 tiles per block,
        // blocks are 64 pixels wide, so x = 130 falls in column 2. The byte is read unsigned,
        // 0..255.
        return (0 | mapData[y / (mapTilesH * tileH) * mapW + x / (mapTilesW * tileW)]) & 0xFF;
    }

    public final int collisionAt(int x, int y)
    {
        // Anything above, below or beside the map counts as value 2.
        if (y < 0)
        {
            return 2;
        }
        if (y >= getPixelsHigh())
        {
            return 2;
        }

        if (x < 0 || x >= getPixelsWide())
        {
            return 2;
        }

        int tileNum = tileAt(x, y);
        // tileIndex holds indexW / mapTilesW blocks per row, so block tileNum sits at column
        // tileNum % that and row tileNum / that. With indexW 32 and mapTilesW 4 there are 8 blocks
        // per row; tileNum 10 is block column 2, and a pixel in the block's second tile gives tile
        // column 9.
        int tileIdx =
            (tileNum % (indexW / mapTilesW)) * mapTilesW +
            ((x / tileW) % mapTilesW);

        // Turns the tile column into the cell column at the tile's left edge. Tile column 9, with
        // 16-pixel tiles and 8-pixel cells, becomes cell 18.
        tileIdx = tileIdx * tileW / cellW;

        int b = (tileNum / (indexW / mapTilesW)) * mapTilesH +
            ((y / tileH) % mapTilesH);

        b = b * tileH / cellH;

        // A type 0 row has value 0 in every cell.
        if (tileTable[b][0] == 0)
        {
            return 0;
        }
        // A row of type 1 holds one raw value per cell from index 1.
        if (tileTable[b][0] == 1)
        {
            return tileTable[b][1 + tileIdx];
        }

        // Walk the (value, run length) pairs until the run covering the column is reached.
        int xpos = 0;
        int xend = 2;

        do
        {
            xpos += tileTable[b][xend + 1];
            if (tileTable[b][xend + 1] < 0)
            {
                xpos += 256;
            }
            xend += 2;
        }
        while (xpos < tileIdx + 1);

        // The loop stops one pair past the covering run, hence the step back. For the row [2, -,
        // 5, 3, 0, 4] and cell column 4, the first run reaches 3 and the second 7, and the value 0
        // at index 4 is returned.
        xend -= 2;

        return tileTable[b][xend];
    }

    private int tileValue(int pixelX, int pixelY) throws Exception
    {
        int tileIdx = 0;
        int tileNum = tileAt(pixelX, pixelY);
        // Same block-to-table arithmetic as collisionAt, at tile rather than cell resolution.
        tileIdx = (tileNum % (indexW / mapTilesW)) * mapTilesW +
            ((pixelX / tileW) % mapTilesW);

        int b = (tileNum / (indexW / mapTilesW)) * mapTilesH +
            ((pixelY / tileH) % mapTilesH);

        // Read unsigned, so a byte 0xFF gives sheet tile 255.
        int value = tileIndex[b * indexW + tileIdx];
        if (tileIndex[b * indexW + tileIdx] < 0)
        {
            value = tileIndex[b * indexW + tileIdx] + 256;
        }
        if (value < 0)
        {
            throw new Exception("error index");
        }
        return value;
    }

    private void ensureCache(int mapX, int mapY)
    {
    	// The cache is created only once. Its width is the view width plus one tile when that is a
    	// whole number of tiles; otherwise it is rounded down to whole tiles plus two. So 176 with
    	// 16-pixel tiles gives 192, and 180 gives 208. The width always comes out a whole number
    	// of tiles.
    	if (cache == null)
        {
        	int w, h;
            if (mapX % tileW == 0)
            {
                w = mapX + tileW;
            }
            else
            {
                w = (mapX - mapX % tileW) + tileW * 2;
            }
            if (mapY % tileH == 0)
            {
                h = originY + tileH;
            }
            else
            {
            	h = (mapY - mapY % tileH) + tileH * 2;
            }

        	cache = Image.createImage(w, h);
        	cacheGraphics = cache.getGraphics();
        }
    }

    private void drawTiles(Graphics g, int tx0, int ty0, int tx1, int ty1, int cw, int ch)
    {
        // Map pixels go to cache positions modulo the cache size, so the cache is a ring. Each row
        // restarts at tx0 % cw, and passing the cache edge wraps back to 0, which falls on a tile
        // boundary because the cache width is a whole number of tiles.
        int yl = ty0 % ch;
        for (int yt = ty0; yt <= ty1; yt += tileH)
        {
            int xl = tx0 % cw;
            for (int xt = tx0; xt <= tx1; xt += tileW)
            {
                int tileIdx;
                try
                {
                    tileIdx = tileValue(xt, yt);
                }
                catch (Exception e)
                {
                    // A tile whose lookup throws is not drawn.
                    continue;
                }
                // The clip covers one tile cell, and the whole sheet is drawn shifted so that the
                // wanted tile lands on it. With 8 sheet columns and 16-pixel tiles, tile 10 is
                // column 2, row 1, so the sheet goes at (xl - 32, yl - 16). Anchor 20 is TOP |
                // LEFT.
                g.setClip(xl, yl, tileW, tileH);
                g.drawImage(tileSheet, xl - (tileIdx % sheetCols) * tileW,
                    yl - (tileIdx / sheetCols) * tileH, 20);

                if ((xl += tileW) >= cw)
                {
                    xl = 0;
                }
            }
            if ((yl += tileH) >= ch)
            {
                yl = 0;
            }
        }
    }

    private void blitCache(Graphics g, int lx, int ly, int w, int h, int x, int y)
    {
        // Copies the w by h region of the cache that starts at (lx, ly) to (x, y) on g. It does
        // this by clipping to the destination and drawing the whole cache offset.
        g.setClip(x, y, w, h);
        g.drawImage(cache, x - lx, y - ly, 20);
    }

    private void drawWindow(Graphics g, int baseX, int baseY, int vw, int vh)
    {
        int cw = cache.getWidth(), ch = cache.getHeight();
        cacheGraphics.setColor(0xFFFFFF);

        // cx0 and cy0 are the tile-aligned map corner at the view's top-left. cx1 and cy1 are the
        // start of the last whole tile that fits in the cache from there.
        int cx0 = baseX - baseX % tileW;
        int cy0 = baseY - baseY % tileH;
        int cx1 = baseX + cw - tileW - (baseX + cw - tileW) % tileW;
        int cy1 = baseY + ch - tileH - (baseY + ch - tileH) % tileH;

        // Empty cache: fill it all and record its range.
        if (cacheX0 < 0)
        {
            drawTiles(cacheGraphics, cx0, cy0, cx1, cy1, cw, ch);
            cacheX0 = cx0;
            cacheY0 = cy0;
            cacheX1 = cx1;
            cacheY1 = cy1;
        }

        // A horizontal scroll redraws only the newly exposed columns, across the new vertical
        // range. Moving right, it draws from one tile past the old last column to the new last
        // one. Moving left, it draws from the new first column to one tile before the old first.
        if (cacheX0 != cx0)
        {
        	int sx, ex;
            if (cacheX0 < cx0)
            {
                sx = cacheX1 + tileW;
                ex = cx1;
            }
            else
            {
                sx = cx0;
                ex = cacheX0 - tileW;
            }

            drawTiles(cacheGraphics, sx, cy0, ex, cy1, cw, ch);
            cacheX0 = cx0;
            cacheX1 = cx1;
        }

        // Runs after the horizontal step has updated cacheX0 and cacheX1, so the new rows span the
        // current columns, including the corner that a diagonal scroll exposes.
        if (cacheY0 != cy0)
        {
        	int sy, ey;
            if (cacheY0 < cy0)
            {
                sy = cacheY1 + tileH;
                ey = cy1;
            }
            else
            {
                sy = cy0;
                ey = cacheY0 - tileH;
            }
            drawTiles(cacheGraphics, cx0, sy, cx1, ey, cw, ch);
            cacheY0 = cy0;
            cacheY1 = cy1;
        }

        // Where the view's top-left falls in the ring cache.
        int lx = baseX % cw;
        int ly = baseY % ch;

        // An x2 at or below lx means the view crosses the cache's right edge. With cw 192, vw 176
        // and baseX 100, lx is 100 and x2 is 84, so cache columns 100..191 fill screen 0..91 and
        // columns 0..83 fill screen 92..175.
        int x2 = (baseX + vw) % cw;
        int y2 = (baseY + vh) % ch;

        // The cache wraps around, so the view is copied in up to four pieces.
        if (x2 > lx)
        {
            if (y2 > ly)
            {
                blitCache(g, lx, ly, vw, vh, 0, 0);
            }
            else
            {
                blitCache(g, lx, ly, vw, vh - y2, 0, 0);
                blitCache(g, lx, 0, vw, y2, 0, vh - y2);
            }
        }
        else
        {
            if (y2 > ly)
            {
                blitCache(g, lx, ly, vw - x2, vh, 0, 0);
                blitCache(g, 0, ly, x2, vh, vw - x2, 0);
            }
            else
            {
                blitCache(g, lx, ly, vw - x2, vh - y2, 0, 0);
                blitCache(g, lx, 0, vw - x2, y2, 0, vh - y2);
                blitCache(g, 0, ly, x2, vh - y2, vw - x2, 0);
                blitCache(g, 0, 0, x2, y2, vw - x2, vh - y2);
            }
        }
        // Leaves the clip covering the whole view for whatever draws next.
        g.setClip(0, 0, vw, vh);
    }

    public final void release(boolean all)
    {
        // Without all, only the block grid is dropped, and the tiles are kept for another loadMap.
        // The cache image is kept in both cases.
        if (all)
        {
            for (int i = 0; i < tileTable.length; i++)
            {
                tileTable[i] = null;
            }
            tileTable = null;
            tileIndex = null;
            tileSheet = null;
        }
        mapData = null;
        System.gc();
    }



    public final void loadTiles()
    {
        int i;

        // Failures are swallowed: fields set before the failure keep their new values, and this
        // call creates no cache.
        try
        {
            InputStream stream = GameMIDlet.openChunk("/res/tile.bin", 0);

            // Tag 0 marks tile data; the byte after it is skipped.
            if (GameMIDlet.readByte(stream) != 0)
            {
                stream.close();
                return;
            }
            GameMIDlet.readByte(stream);
            indexW = GameMIDlet.readShort(stream);
            indexH = GameMIDlet.readShort(stream);

            tileW = GameMIDlet.readByte(stream);
            tileH = GameMIDlet.readByte(stream);

            tileIndex = new byte[indexW * indexH];
            new DataInputStream(stream).readFully(tileIndex);

            // The sheet image comes from a separate file while this stream stays open. sheetCols
            // is how many tiles fit across that image.
            tileSheet = GameScreen.loadBitmap(0, "/res/tilepng.bin");
            sheetCols = tileSheet.getWidth() / tileW;

            cellW = GameMIDlet.readByte(stream);
            cellH = GameMIDlet.readByte(stream);

            // Cells per tileIndex row and per column. One tileTable row is read for each cell row.
            int gridW = tileW * indexW / cellW;
            int gridH = tileH * indexH / cellH;

            tileTable = new byte[gridH][];

            for (i = 0; i < tileTable.length; i++)
            {
                // A type 0 row stores no data. Type 1 stores gridW raw values from index 1. Any
                // other type stores an unsigned run count, then that many (value, length) pairs
                // from index 2. Index 0 keeps the type for collisionAt.
                byte tileType = GameMIDlet.readByte(stream);
                if (tileType == 0)
                {
                    tileTable[i] = new byte[1];
                    tileTable[i][0] = 0;
                }
                else if (tileType == 1)
                {
                    tileTable[i] = new byte[1 + gridW];
                    new DataInputStream(stream).readFully(tileTable[i], 1, gridW);
                    tileTable[i][0] = 1;
                }
                else
                {
                    byte runCount = GameMIDlet.readByte(stream);
                    int count = runCount;
                    if (runCount < 0)
                    {
                        // Unsigned count: a byte 0xFF means 255 pairs.
                        count = 256 + runCount;
                    }
                    tileTable[i] = new byte[2 + count * 2];
                    new DataInputStream(stream).readFully(tileTable[i], 2, count * 2);
                    tileTable[i][0] = 2;
                }
            }
            stream.close();

            // The cache is sized from the screen size given to the constructor.
            ensureCache(originX, originY);
        }
        catch (Exception e)
        {
        }
    }


    public final void loadMap(int mapOffset)
    {
        try
        {
            InputStream stream = GameMIDlet.openChunk("/res/map.bin", mapOffset);
            // Tag 1 marks a map chunk, and a wrong tag keeps the previous map. Later failures are
            // swallowed, and sizes read before the failure keep their new values.
            if (GameMIDlet.readByte(stream) != 1)
            {
                stream.close();
                return;
            }
            GameMIDlet.readByte(stream);
            mapTilesW = GameMIDlet.readByte(stream);
            mapTilesH = GameMIDlet.readByte(stream);
            mapW = GameMIDlet.readShort(stream);
            mapH = GameMIDlet.readShort(stream);
            mapData = new byte[mapW * mapH];
            new DataInputStream(stream).readFully(mapData);
            stream.close();
        }
        catch (Exception e)
        {
        }
    }
}
