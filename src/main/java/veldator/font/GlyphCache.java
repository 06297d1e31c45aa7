/*
 * Turns 24-byte glyph bitmaps into 14x14 ARGB pixel arrays and draws them into a Graphics context.
 * decodeGlyph builds the pixels, coloring each row from the current palette row or from one
 * foreground color, then optionally rings the glyph with an outline. When caching is off,
 * drawGlyph draws the decoded array at once. When caching is on, the decoded pixels become Images
 * in a fixed-size ring of slots, looked up by glyph index.
 */
package veldator.font;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/********************************************************************************************
 * Caches glyphs as Images or draws them directly as RGB data
 * ********************************************************************************************/
public final class GlyphCache {

    /** Per-row glyph colors, one palette per row */
    private static int[][] PALETTES = new int[][] {
        { -256,
            -67072,
            -133632,
            -134656,
            -267776,
            -335104,
            -402176,
            -470272,
            -670720,
            -738304,
            -739584,
            -806399 },

        { -1,
            -327937,
            -590337,
            -852737,
            -1377281,
            -1836545,
            -2230273,
            -2886401,
            -3870209,
            -4395009,
            -4723201,
            -6430731 },

        { -34048,
            -100864,
            -167168,
            -168192,
            -301056,
            -368128,
            -435456,
            -503296,
            -703232,
            -770816,
            -772096,
            -844286 },

        { -21437,
            -21437,
            -21437,
            -21437,
            -21437,
            -21437,
            -21437,
            -21437,
            -21437,
            -21437,
            -21437,
            -21437 }
    };

    private int colorIndex = 0;
    /**
     * decodeGlyph indexes paletteRow by bitmap row, 0 to 11, so each palette needs at least 12
     * entries.
     */
    private int[] paletteRow = PALETTES[colorIndex];

    /** Color drawn when row colors are not used. */
    private int foregroundColor = 0xFFFFFFFF, outlineColor = 0xFF000000;

    /**
     * useRowColors chooses paletteRow[r] over foregroundColor; drawOutline turns on the outline
     * pass in decodeGlyph.
     */
    private boolean useRowColors = true, drawOutline = true;

    /**
     * Masks run from the most significant bit down, so bit 7 of a byte is the leftmost pixel.
     */
    private static int[] bitMasks = new int[]{ 128, 64, 32, 16, 8, 4, 2, 1 };
    /**
     * Each cache keeps the glyph data and caching switch it was built with.
     */
    private byte[][] glyphData = null;
    private boolean cachingEnabled = false;

    /**
     * These three arrays are parallel and indexed by cache slot, and all are sized to cacheSize.
     */
    private Image[] images;
    private short[] cachedGlyphIds;
    private short[] cacheReady;

    /**
     * Ring pointer: the slot the next cacheGlyph call overwrites.
     */
    private int nextSlot = 0;

    private int cacheSize = 80;
    private int spare = 0;

    GlyphCache(byte[][] glyphs, int minCacheSize, boolean enableCaching) {

        glyphData = glyphs;

        this.cacheSize = minCacheSize;

        // cacheSize is assigned before this call because setCaching sizes and fills the arrays
        // from it.
        setCaching(enableCaching);
    }

    private void setCaching(boolean b) {

        cachingEnabled = b;

        if(!cachingEnabled) {

            cachedGlyphIds = null;
            images = null;

            System.gc();

            return;
        }

        cachedGlyphIds = null;
        images = null;
        cacheReady = null;

        nextSlot = 0;

        cachedGlyphIds = new short[cacheSize];
        cacheReady = new short[cacheSize];
        images = new Image[cacheSize];

        // Prefills the slots with glyph indices 0 to cacheSize-1. Indices past glyphData.length
        // return early without using a slot.
        for(int i = 0; i < cacheSize; i++) {
            cacheGlyph(i);
        }
    }

    private void cacheGlyph(int i) {

        if(i >= glyphData.length | i < 0) {
            return;
        }

        // Wraps to slot 0 once the ring is full, so the oldest entry is replaced.
        if(nextSlot > images.length - 1) {
            nextSlot = 0;
        }

        cachedGlyphIds[nextSlot] = (short)i;
        images[nextSlot] = null;

        int[] glyph = decodeGlyph(glyphData[i]);

        images[nextSlot] = Image.createRGBImage(glyph, 14, 14, true);

        cacheReady[nextSlot] = 0;

        nextSlot++;
    }

    private boolean drawCached(int i, Graphics g, int x, int y) {

        if(i >= glyphData.length | i < 0) {
            return false;
        }

        for(int k = 0; k < images.length; k++) {
            // Linear scan over every slot, which returns on the first slot holding glyph i.
            if(i == cachedGlyphIds[k] && (cacheReady[k] == 0 ? 1 : 0) != 0) {
                g.drawImage(images[k], x, y, Graphics.TOP | Graphics.LEFT);
                return true;
            }
        }

        return false;
    }









    /**
     * y is the bottom edge of the glyph. Drawing is skipped when the 14x14 box falls outside the
     * clip rectangle, with a 14-pixel margin.
     */
    public final void drawGlyph(int i, Graphics g, int x, int y) {

        // Dont draw if the char is not in clipped region
        if(!(x < g.getClipX() - 14 || x > (g.getClipX() + g.getClipWidth())
                || y < g.getClipY() - 14 || y - 14 > (g.getClipY() + g.getClipHeight()))) {

            if(!cachingEnabled) {
                g.drawRGB(decodeGlyph(glyphData[i]), 0, 14, x, y - 14, 14, 14, true);
                return;
            }

            // Cached Images are anchored at TOP|LEFT, so the bottom edge is turned into the top
            // edge here.
            y -= 14;
            if(drawCached(i, g, x, y) == false) {
                cacheGlyph(i);
                // On a miss, the glyph is decoded into the next ring slot, and the lookup is run
                // again.
                drawCached(i, g, x, y);
            }
        }
    }

    /** Translates byte[] glyph into ARGB color array */
    private int[] decodeGlyph(byte[] glyph) {
        // 14 x 14 = 196 pixels. Row 0, row 13, column 0 and column 13 stay empty, which leaves
        // room for the outline.
        int[] c = new int[196];

        final int
        w = 14;

        // Start on the second row; each row leaves one empty pixel on both sides
        int q = 14;

        // Bitmap row r uses byte 2r for 8 pixels and the top 4 bits of byte 2r+1 for 4 more, so 12
        // pixels in all. For r = 0, q moves to 15, pixels fill indices 15 to 26, and the final ++q
        // leaves q at 28, the start of image row 2.
        for(int r = 0; r < 12; r++) {

            q++;

            for(int p = 0; p < 8; p++) {
                if((glyph[r << 1] & bitMasks[p]) == bitMasks[p]) {
                    if(useRowColors) {
                        c[q] = paletteRow[r];
                    } else {
                        c[q] = foregroundColor;
                    }
                } else {
                    c[q] = 0;
                }

                ++q;
            }

            for(int k = 0; k < 4; k++) {
                if((glyph[(r << 1) + 1] & bitMasks[k]) == bitMasks[k]) {
                    if(useRowColors) {
                        c[q] = paletteRow[r];
                    } else {
                        c[q] = foregroundColor;
                    }
                } else {
                    c[q] = 0;
                }

                ++q;
            }

            // Skips the empty right column of this row.
            ++q;
        }

        if(!drawOutline) {
            return c;
        }

        // Paint empty neighbours of every glyph pixel with the outline color
        for(int i = 0; i < c.length; i++) {
            // Skipping outline-colored pixels keeps an outline pixel painted ahead in the scan,
            // such as c[i+1], from being outlined again when the scan reaches it.
            if(c[i] == 0 || c[i] == outlineColor) {
                continue;
            }
            // Above & left
            if(i - w >= 0) {
                // Each glyph pixel paints its empty neighbors above, left, below and right. The
                // i-w and i+w steps move one full row.
                if(c[i - w] == 0) {
                    c[i - w] = outlineColor;
                }
            }
            if(i - 1 >= 0) {
                if(c[i - 1] == 0) {
                    c[i - 1] = outlineColor;
                }
            }
            // Below & right
            if(i + w < c.length) {
                if(c[i + w] == 0) {
                    c[i + w] = outlineColor;
                }
            }

            if(i + 1 < c.length) {
                if(c[i + 1] == 0) {
                    c[i + 1] = outlineColor;
                }
            }
        }

        return c;
    }


}
