/*
 * Covers both starts: startApp on a bare Mid must destroy the MIDlet and clear its context and
 * Mid.instance. After a hand-over, the loop runs on a 240 by 320 canvas, shows menu 3, and leads
 * through the splash to the main menu.
 */
package veldator.ibomber;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void withoutThePayloadTheMidletDestroysItself() {
        Mid mid = Phone.newMid();
        assertNotNull(MIDletBridge.getMIDletContext(mid));
        try {
            // The host throws once the context is gone; only the state left afterwards is checked.
            mid.startApp();
        } catch (RuntimeException expected) {
            // the host reports "Error starting MIDlet" once its context is gone
        }
        assertNull(MIDletBridge.getMIDletContext(mid));
        assertNull(Mid.instance);
    }

    @Test
    public void afterTheBootTheIntroLeadsToTheSoundQuestionAndTheMainMenu() throws Exception {
        Phone.handOver();
        Phone.await("the game loop", () -> Mid.canvas != null && Game.running);
        assertEquals(240, Mid.canvas.getWidth());
        assertEquals(320, Mid.canvas.getHeight());
        Phone.await("menu 3", () -> Phone.screen() == 2 && Game.menuId == 3);
        assertEquals(131, Game.strings.length);
        // The left soft key goes to the splash with sound left on.
        Phone.key(-21);
        Phone.await("the splash", () -> Phone.screen() == 1);
        assertTrue(Mid.soundOn);
        Phone.key('5');
        Phone.await("the main menu", () -> Phone.screen() == 2 && Game.menuId == 0);
    }
}
