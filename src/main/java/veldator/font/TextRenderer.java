package veldator.font;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    /** Shared renderer for the glyph bitmaps of the loaded font */
    private static GlyphCache glyphCache;

    private static char[] charTable;
    private static byte[][] glyphData;

    /** Height of line of characters from font */
    public int lineHeight = 21;



    /**
     * Parses the font blob: one skipped byte, four skipped bytes, an int glyph count, that many
     * chars, then 24 bytes of bitmap per glyph. On any read failure it prints the trace and
     * returns a bare renderer, and the static tables may be left half filled.
     */
    public static TextRenderer load(byte[] bA, boolean bColorChars, int minCacheSize) {

        try {

            TextRenderer tr = new TextRenderer();

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bA));

            dis.readByte(); // unused header byte

            dis.skipBytes(4);

            charTable = new char[dis.readInt()];
            // Each glyph is 24 bytes, two per row for 12 rows; GlyphCache.decodeGlyph reads them
            // in that layout.
            glyphData = new byte[charTable.length][24];

            for(int i = 0; i < charTable.length; i++) {
                charTable[i] = dis.readChar();
            }

            for(int i = 0; i < charTable.length; i++) {
                for(int k = 0; k < 24; k++) {
                    glyphData[i][k] = dis.readByte();
                }
            }
            // Chars and bitmaps are swapped together, so a glyph's index still matches its char
            // after sorting; findChar relies on this ascending order.
            TextRenderer.sortTable(0, charTable.length - 1);

            // The renderer's arguments are not passed on here: caching is off and the cache size
            // is 0, so every glyph is decoded on each draw.
            glyphCache = new GlyphCache(glyphData, 0, false);

            return tr;

        } catch(Exception e) {
            e.printStackTrace();
        }

        return new TextRenderer();
    }





    /** Sorts characters so we can do binary search on them */
    private static void sortTable(int l, int r) {
        int i = l;
        int j = r;
        // Hoare-style quicksort on the middle element; charTable and glyphData swap as a pair.
        char x = charTable[(l + r) / 2];

        do {
            while(charTable[i] < x && i < r) {
                i++;
            }

            while(x < charTable[j] && j > l) {
                j--;
            }

            if(i <= j) {
                char temp = charTable[i];
                byte[] btemp = glyphData[i];
                charTable[i] = charTable[j];
                glyphData[i] = glyphData[j];
                charTable[j] = temp;
                glyphData[j] = btemp;

                i++;
                j--;
            }
        } while(i <= j);

        if(l < j) {
            sortTable(l, j);
        }
        if(i < r) {
            sortTable(i, r);
        }
    }

      


    // ******************************** Rendering ********************************



    public final short[][] drawWrapped(Graphics g, String s, int x, int y, int width, int height, int align) {
        char[] text = s.toCharArray();
        return this.drawWrappedChars(g, text, x, y, width, height, align);
    }






    /** Draws char array, wrapped within rect
    @param g Graphics context
    @param s Char array to draw
    @param x Text bounds in context
    @param y Text bounds in context
    @param width Text bounds in context
    @param height Text bounds in context
    @param align Alignment of text within bounds, from Graphics anchor constants
    @return Array of line information - line's start and end char, width in pixels.
     */
    public final short[][] drawWrappedChars(Graphics g, char[] s, int x, int y, int width, int height, int align) {
        short[][] lines = wrapLines(s, width);

        // Lines are spaced lineHeight + 5 apart, so n lines take n * (lineHeight + 5) - 5 pixels.
        // With height 52 and lineHeight 21: 57 / 26 = 2 lines.
        int lineCount = (height + 5) / (lineHeight + 5);

        if(lines.length < lineCount) {
            lineCount = lines.length;
        }

        // The first line's height is lineHeight; each later line adds the 5 pixel gap, matching
        // the step of the loop below.
        int stringHeight = lineCount == 1 ? lineCount * lineHeight : lineCount * (lineHeight + 5);

        if((align & Graphics.BOTTOM) != 0) {
            y += height - stringHeight + lineHeight;
        } else if((align & Graphics.VCENTER) != 0) {
            // Text draws from the glyph bottom edge, so y moves down one lineHeight to the first
            // baseline.
            y += lineHeight + ((height - stringHeight) >> 1);
        } else {
            y += lineHeight;
        }


        if((align & Graphics.RIGHT) != 0) {
            x += width;
        } else if((align & Graphics.HCENTER) != 0) {
            x += width / 2;
        }

        for(int i = 0; i < lineCount; i++) {
            // Lines of width 0, such as empty lines from consecutive newlines, are skipped but
            // still take their vertical space.
            if(lines[i][2] != 0) {
                drawLine(g, s, x, y, align, lines[i]);
            }
            y += lineHeight + 5;
        }

        return lines;
    }





    /** Draws single line of text
    @param x If aligned right, pass right side of rect, if center pass horizontal center, otherwise pass left
    @param y If aligned bottom, pass bottom of rect, if vcenter pass center, if top pass top.
    @param align Integer made from bitwise addition of alignments
    @return Pixel width of drawn text.
     */
    public final int drawString(Graphics g, String s, int x, int y, int align) {
        char[] temp = s.toCharArray();

        // y is turned into the glyph bottom edge that drawChar expects.
        if((align & Graphics.TOP) != 0) {
            y += lineHeight;
        } else if((align & Graphics.BOTTOM) != 0) {
            y -= 5;
        } else if((align & Graphics.VCENTER) != 0) {
            y += lineHeight / 2;
        }

        int fullWidth = 0;
        if((align & Graphics.RIGHT) != 0) {
            fullWidth = measureText(temp);
            x -= fullWidth;
        } else if((align & Graphics.HCENTER) != 0) {
            fullWidth = measureText(temp);
            x -= fullWidth / 2;
        }

        // Left alignment never measures, so fullWidth stays 0 and is built up while drawing. An
        // empty string or all unknown chars also give 0.
        if(fullWidth == 0) {
            for(int i = 0; i < temp.length; i++) {
                fullWidth += drawChar(g, temp[i], x + fullWidth, y);
            }

        } else {
            for(int i = 0; i < temp.length; i++) {
                int cw = drawChar(g, temp[i], x, y);
                x += cw;
            }
        }

        return fullWidth;
    }






    /** Draws multiple lines of text, horizontally centered
    @param g Graphics context
    @param s Chars to be drawn
    @param lines Line information obtained from wrapLines
    @param x Background rect
    @param y Background rect
    @param width Background rect
    @param align Not used
    @param lineStart Start line to be drawn
    @param lineCount Number of lines to draw
     */
    public final void drawLines(Graphics g, char[] s, short[][] lines, int x, int y, int width, int align, int lineStart, int lineCount) {
        // Clamps the range to the lines that exist; lineStart itself is not checked.
        if(lineStart + lineCount > lines.length) {
            lineCount = lines.length - lineStart;
        }
        y += lineHeight;
        x += width / 2;

        for(int i = lineStart; i < lineStart + lineCount; i++) {
            if(lines[i][2] != 0) {
                drawLine(g, s, x, y, Graphics.HCENTER | Graphics.VCENTER, lines[i]);
            }
            y += lineHeight + 5;

        }
    }






    /** Draws one line of wrapped text
    @param l Line information
     */
    private void drawLine(Graphics g, char[] s, int x, int y, int align, short[] l) {
        if((align & Graphics.RIGHT) != 0) {
            x -= l[2];
        } else if((align & Graphics.HCENTER) != 0) {
            x -= l[2] / 2;
        }

        // l[1] is inclusive, so the loop runs through index c.
        for(int i = l[0], c = l[1]; i < c + 1; i++) {
            x += TextRenderer.drawChar(g, s[i], x, y);
        }
    }






    /** Draws single char
    @param g Graphics
    @param c Char to draw
    @param x X pos
    @param y Y pos of the bottom edge of the glyph
    @return Char width according to charTable
     */
    private static int drawChar(Graphics g, char c, int x, int y) {
        // Space is 12 pixels wide even with no glyph; chars missing from the table take no width
        // and draw nothing.
        if(c == ' ') {
            return 12;
        }

        int cindex = TextRenderer.findChar(c, 0, charTable.length - 1);
        if(cindex == -1) {
            return 0;
        }

        glyphCache.drawGlyph(cindex, g, x, y);

        // Chars from U+4E00 up advance 14 pixels and others 7, whatever the bitmap. This must stay
        // the same as charWidth, or wrapping and drawing disagree.
        if(c >= 0x4E00) {
            return 14;
        }

        return 7;
    }






    /** Obtains short[] lines split according to max width, as {start, end, pixelWidth}
    @param s Text to be split
    @param width Max line pixel width
    @return Lines from 0 to text length as {start, end, pixelWidth}
     */
    public final short[][] wrapLines(char[] s, int width) {
        // Keeps width - 14 positive so each line takes at least one char and the loop always moves
        // forward.
        if(width <= 14) {
            width = 15;
        }

        Vector lines = new Vector();

        int lineStart = 0;
        short[] line = new short[3];
        line[0] = 0;
        line[1] = 0;
        line[2] = 0;

        while(lineStart < s.length) {
            int lw = 0;
            int lastSpace = 0;
            int lastSpaceWidth = 0;

            // Stops while one full-width glyph of room (14) is still left, so a line's width can
            // go up to width - 14 plus the last char.
            while(lw < width - 14 && lineStart < s.length) {
                if(s[lineStart] == '\n') {
                    lastSpaceWidth = lw;
                    break;
                }

                if(s[lineStart] == ' ') {
                    lastSpace = lineStart;
                    lastSpaceWidth = lw;
                }
                lw += charWidth(s[lineStart]);
                ++lineStart;
            }

            // Breaks back at the last space only when the text goes on. A space at width 0, the
            // first char of a line, gives lastSpaceWidth 0 and no break at it. The space itself
            // begins the next line.
            if(lastSpaceWidth != 0 && lineStart < s.length && s[lineStart] != '\n') {
                lineStart = lastSpace;
                lw = lastSpaceWidth;
            }

            // An empty line, from a newline at lineStart, gets end = start - 1 and width 0, so
            // drawLine draws nothing.
            line[1] = (short)(lineStart - 1);
            line[2] = (short)lw;
            lines.addElement(line);

            // The newline is taken up here so that the next line starts after it.
            if(lineStart < s.length && s[lineStart] == '\n') {
                lineStart++;
            }

            line = new short[3];
            line[0] = (short)lineStart;
            line[1] = (short)lineStart;
            line[2] = 0;
        }

        // Copies each line into a fresh array; the short fields limit text to 32767 chars.
        short[][] lA = new short[lines.size()][];
        for(int i = 0; i < lines.size(); i++) {
            short[] l = (short[])lines.elementAt(i);
            lA[i] = new short[3];
            lA[i][0] = l[0];
            lA[i][1] = l[1];
            lA[i][2] = l[2];
        }

        return lA;
    }






    /** Get char width in pixels according to charTable
     */
    private static int charWidth(char c) {
        if(c == ' ') {
            return 12;
        }

        int tableIndex = TextRenderer.findChar(c, 0, charTable.length - 1);
        if(tableIndex < 0) {
            return 0;
        }

        if(c >= 0x4E00) {
            return 14;
        }

        return 7;
    }






    /** Returns width in pixels of string according to charTable */
    private int measureText(char[] s) {        
        if(s.length <= 0) {
            return 0;
        }
        int width = charWidth(s[0]);
        for(int i = 1; i < s.length; i++) {
            width += charWidth(s[i]);
        }

        return width;
    }






    /** Find index of char in table or -1 if not found
     */
    private static int findChar(char c, int start, int finish) {
        while(finish >= start) {

            int p;

            if(charTable[p = (start + finish) / 2] == c) {
                return p;
            } else if(c < charTable[p]) {
                finish = p - 1;
            } else {
                start = p + 1;
            }
        }

        return -1;
    }

}
