package veldator.ibomber;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import veldator.font.TextRenderer;
import z.veldator.resources.ResourceLoader;

/** The text entry screens of MenuScreen.run, typed into with the number keys. */
public class EntryTest {
    private static volatile int result = -1;
    private Game game;
    private TextRenderer font;

    @Before
    public void behindTheBoot() throws Exception {
        Phone.newMid();
        game = Phone.markRunning();
        font = TextRenderer.load(ResourceLoader.getInstance().loadBytes("BitMap.bin", true), false, 0);
        Game.running = true;
    }

    /** A screen that a failure left open ends with the game. */
    @After
    public void endTheGame() {
        Game.running = false;
    }

    private Thread open(final int mode) throws Exception {
        Thread screen = new Thread(() -> result = MenuScreen.run(mode, 2, "Your name".toCharArray(), null, font, game, 4));
        screen.setDaemon(true);
        screen.start();
        Phone.await("the entry screen", () -> Game.hudDialog != null);
        return screen;
    }

    /** Presses each key, then waits for the screen to offer its soft keys for the text. */
    private static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            Game.keyBuffer.pressKey(keys.charAt(i));
            Thread.sleep(150);
        }
        Thread.sleep(300);
    }

    private static int layout(String name) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(Game.hudDialog);
    }

    @Test
    public void singleEntryTakesItsLayoutAndConfirmsThreeCharacters() throws Exception {
        Thread screen = open(3);
        // layout type 2 puts the entry box under the prompt
        assertTrue(layout("bottomY") > layout("textY"));
        type("234");
        type("5");
        screen.join(5000);
        assertFalse("the confirm key closes the screen", screen.isAlive());
        assertEquals(1, result);
    }

    @Test
    public void twoFieldEntryReportsThatBothFieldsWereFilled() throws Exception {
        Thread screen = open(4);
        type("23");
        type("5");
        type("3467");
        type("5");
        screen.join(5000);
        assertFalse(screen.isAlive());
        assertEquals(1, result);
    }
}
