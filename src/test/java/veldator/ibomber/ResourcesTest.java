/*
 * Reads each kind of resource through the game's own loaders: every map variant, the tile sheet,
 * each sprite's drawn groups, the font and the string table. Counts and sizes are pinned to what
 * the callers use, so a file that is short, misplaced or malformed fails here.
 */
package veldator.ibomber;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import veldator.font.Sprite;
import veldator.font.TextRenderer;
import z.veldator.resources.ResourceLoader;

/** Each kind of resource through the code that reads it, so a broken file fails. */
public class ResourcesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.newMid();
        Phone.markRunning();
    }

    private static Sprite sprite(String name) {
        return new Sprite(ResourceLoader.getInstance().loadBytes(name, false), 0, 1, true);
    }

    /**
     * Every group index below count must have a positive width and height.
     */
    private static void groups(String name, int count) {
        Sprite s = sprite(name);
        for (int i = 0; i < count; i++) {
            assertTrue(name + " group " + i, s.getGroupWidth(i) > 0 && s.getGroupHeight(i) > 0);
        }
    }

    @Test
    public void everyMissionVariantLoadsItsTilesAndObjects() {
        // Variants 0 to 7 share one 1024 by 1280 size.
        for (int mission = 0; mission < 8; mission++) {
            TileMap map = new TileMap((byte) 2, (byte) 1);
            map.load("map", mission);
            assertEquals(1024, map.widthPixels());
            assertEquals(1280, map.heightPixels());
            // the rim is water, the middle land
            assertTrue((map.tileAt(0, 0, 0, 0, 0) & 0x3ff) <= 3);
            assertTrue((map.tileAt(0, 0, 0, 40, 32) & 0x3ff) >= 4);
        }
        // Building the sheet sets the static TileSheet.frameLeft, which must read 8.
        map0HasItsSheet();
    }

    private static void map0HasItsSheet() {
        new TileSheet("tileset.png");
        assertEquals(8, TileSheet.frameLeft);
    }

    @Test
    public void spritesHoldTheGroupsTheirCallersDraw() {
        groups("hud", 10);
        groups("crosshair", 16);
        groups("buildings", 52);
        // Each target sprite needs 22 groups and each bomb sprite 4.
        for (int i = 0; i < GameData.targetNames.length; i++) {
            groups(GameData.targetNames[i], 22);
        }
        for (int i = 0; i < GameData.bombNames.length; i++) {
            groups(GameData.bombNames[i], 4);
        }
        groups("fx", 4);
        groups("power_ups", 4);
        groups("medals", 16);
        groups("checkbox", 2);
        // a group's width is its extent across the screen as drawGroup places it: the corner
        // panels of the HUD are 110 across and 30 high
        Sprite hud = sprite("hud");
        assertEquals(110, hud.getGroupWidth(0));
        assertEquals(30, hud.getGroupHeight(0));
    }

    @Test
    public void fontAndStringsLoad() throws Exception {
        TextRenderer font = TextRenderer.load(ResourceLoader.getInstance().loadBytes("BitMap.bin", true), false, 0);
        // loadLines is private and static, so it is invoked by reflection on null.
        java.lang.reflect.Method load = Game.class.getDeclaredMethod("loadLines", String.class);
        load.setAccessible(true);
        String[] strings = (String[]) load.invoke(null, "lang.dat");
        assertEquals(131, strings.length);
        assertEquals("Play", strings[5]);
        // String 119 holds a line break after its first character.
        assertTrue(strings[119].indexOf('\n') > 0);
        // every string wraps to lines of drawn glyphs
        short[][] lines = font.wrapLines(strings[79].toCharArray(), 240);
        assertTrue(lines[0][2] > 0);
    }
}
