/*
 * Loads one image through ResourceLoader, splits it into 16 by 16 tiles numbered row by row, and
 * draws a tile by its index, optionally with a drawRegion transform.
 */
package veldator.ibomber;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import z.veldator.resources.ResourceLoader;

public final class TileSheet
{

    private Image sheet;
    private int tileWidth;
    private int tileHeight;
    private int columns;
    private int rows;
    private int frameCount;
    public static int frameLeft = 0;
    public static int frameMid = frameLeft + 1;
    public static int frameLast = frameMid + 1;

    public TileSheet(String s)
    {
        tileWidth = 16;
        tileHeight = 16;
        ResourceLoader.getInstance();
        sheet = ResourceLoader.loadImage(s);
        columns = sheet.getWidth() / 16;
        rows = sheet.getHeight() / 16;
        frameCount = columns * rows;
        // A sheet 8 tiles wide and 4 tall has 32 frames, so these become 29, 30 and 31; because
        // they are static, they hold the values from the sheet loaded most recently.
        frameLeft = frameCount - 3;
        frameMid = frameCount - 2;
        frameLast = frameCount - 1;
    }

    public final void drawTile(Graphics g, int x, int y, int index, int transform)
    {
        // Index -1 paints a black tile and does not read the sheet.
        if(index == -1)
        {
            g.setColor(0);
            g.fillRect(x, y, tileWidth, tileHeight);
            return;
        }
        int  row= index / columns;
        int  col= index % columns;
        // Shifts the whole sheet so the chosen tile lands at (x, y); the clip set below hides the
        // rest of the sheet.
        int sx = x - col * tileWidth;
        int sy = y - row * tileHeight;

        int regionX = col * tileWidth;
        int regionY = row * tileHeight;

        if(transform != 0)
        {
            // drawRegion cuts out the tile itself, so a wide clip replaces any narrower one; both
            // paths leave the clip changed for the caller, and anchor 20 is TOP | LEFT.
            g.setClip(0, 0, 1000, 1000);
            try
            {
                g.drawRegion(sheet,regionX, regionY, tileWidth, tileHeight, transform, x, y, 20);
            }
            catch (Exception ex)
            {
                System.out.println("error");
            }
            return;
        } else
        {
            g.setClip(x, y, tileWidth, tileHeight);
            g.drawImage(sheet, sx, sy, 20);
            return;
        }
    }
}
