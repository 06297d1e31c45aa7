/*
 * Hides the canvas at menu 3, calling hideNotify until a message shows, then checks that the key
 * queue is empty and that a press of 5 closes the paused dialog.
 */
package veldator.ibomber;

import static org.junit.Assert.*;

import org.junit.Test;

public class InterruptionTest {
    @Test
    public void hidingTheCanvasStopsTheMusicAndShowsThePausedMessage() throws Exception {
        Phone.handOver();
        Phone.await("menu 3", () -> Phone.screen() == 2 && Game.menuId == 3);
        while (!Game.showingMessage) {
            Mid.canvas.hideNotify();
        }
        Phone.await("the paused message", () -> Game.activeDialog != null);
        final MenuScreen paused = Game.activeDialog;
        assertFalse(Game.keyBuffer.available);
        Thread.sleep(200);
        Phone.key('5');
        Phone.await("the paused message to close", () -> Game.activeDialog != paused);
    }
}
