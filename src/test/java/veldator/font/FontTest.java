package veldator.font;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import veldator.ibomber.Phone;
import z.veldator.resources.ResourceLoader;

/** Wrapped text keeps to its box, and each glyph cache draws its own font. */
public class FontTest {
    private static TextRenderer font;

    @BeforeClass
    public static void load() throws Exception {
        Phone.newMid();
        Phone.markRunning();
        font = TextRenderer.load(ResourceLoader.getInstance().loadBytes("BitMap.bin", true), false, 0);
    }

    /** The first and last rows of an image that hold anything but white. */
    private static int[] paintedRows(Image image) {
        int[] rows = {-1, -1};
        int[] row = new int[image.getWidth()];
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x++) {
                if ((row[x] & 0xFFFFFF) != 0xFFFFFF) {
                    rows[0] = rows[0] < 0 ? y : rows[0];
                    rows[1] = y;
                    break;
                }
            }
        }
        return rows;
    }

    private static int[] drawBox(String text, int y, int height, int align) {
        Image image = Image.createImage(240, 400);
        font.drawWrapped(image.getGraphics(), text, 0, y, 240, height, align);
        return paintedRows(image);
    }

    @Test
    public void wrappedTextTakesTheLinesThatFitItsBox() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            text.append("bomb ");
        }
        // five lines take 5 * 21 + 4 * 5 = 125 pixels: a sixth would pass the bottom at 230
        int[] rows = drawBox(text.toString(), 100, 130, Graphics.TOP | Graphics.HCENTER);
        assertTrue("last row " + rows[1], rows[1] < 230 && rows[1] > 200);
        // three lines take 73 of 80 pixels
        rows = drawBox(text.toString(), 0, 80, Graphics.TOP | Graphics.HCENTER);
        assertTrue("last row " + rows[1], rows[1] > 60);
        // bottom alignment puts a line against the bottom of the box, not above its top
        rows = drawBox("bomb", 100, 64, Graphics.BOTTOM | Graphics.HCENTER);
        assertTrue("rows " + rows[0] + ".." + rows[1], rows[0] > 140 && rows[1] <= 164);
    }

    @Test
    public void eachCacheDrawsTheGlyphsItWasBuiltWith() {
        byte[] full = new byte[24];
        java.util.Arrays.fill(full, (byte) -1);
        GlyphCache first = new GlyphCache(new byte[][] {full}, 0, false);
        new GlyphCache(new byte[][] {new byte[24]}, 4, true);
        Image image = Image.createImage(20, 20);
        first.drawGlyph(0, image.getGraphics(), 0, 14);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 1, 1, 1, 1);
        // the top row of a glyph takes the first colour of its palette row
        assertEquals(0xFFFF00, pixel[0] & 0xFFFFFF);
    }
}
