/*
 * Walks the main menu's jobs in one shared game run: toTheMainMenu reaches menu 0 once, and each
 * test starts where the one before it stopped. Name order runs job02, job10, job11, job3, then
 * job4, so the first three must end back at menu 0. The last two leave the menu for the tutorial
 * and the mission map. Game's private statics are read by reflection through Phone.field.
 */
package veldator.ibomber;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs a player meets from the main menu, in one run of the game loop, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * The soft keys are sent as the negative codes the canvas receives; RIGHT_SOFT steps back a
     * menu level or declines a dialog.
     */
    private static final int FIRE = '5', DOWN = '8', UP = '2', LEFT_SOFT = -21, RIGHT_SOFT = -22;

    /**
     * Menu 3 is the first screen after the hand-over; fire leads to the splash (screen 1) and fire
     * again to the main menu.
     */
    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        Phone.handOver();
        Phone.await("menu 3", () -> Phone.screen() == 2 && Game.menuId == 3);
        Phone.key(FIRE);
        Phone.await("the splash", () -> Phone.screen() == 1);
        Phone.key(FIRE);
        Phone.await("the main menu", () -> Phone.screen() == 2 && Game.menuId == 0);
    }

    private static ScrollPager menu() throws Exception {
        return (ScrollPager) Phone.field("menuState").get(null);
    }

    /**
     * Looks up the item id's position in currentItems and moves the selection there with at most
     * 20 DOWN or UP presses. For example, an item at index 2 with index 0 selected takes two
     * DOWNs, then FIRE. An id not in the list runs the search past the end of the array.
     */
    private static void choose(int item) throws Exception {
        short[] items = (short[]) Phone.field("currentItems").get(null);
        int index = 0;
        while (items[index] != item) {
            index++;
        }
        for (int i = 0; i < 20 && menu().selectedIndex != index; i++) {
            Phone.key(menu().selectedIndex < index ? DOWN : UP);
        }
        Phone.key(FIRE);
    }

    /**
     * Besides the screen and menu id, waits for any dialog to close.
     */
    private static void at(final int level) throws Exception {
        Phone.await("menu " + level, () -> Phone.screen() == 2 && Game.menuId == level && Game.hudDialog == null);
    }

    private static void dialog(int key) throws Exception {
        Phone.await("a dialog", () -> Game.hudDialog != null);
        final MenuScreen open = Game.hudDialog;
        Thread.sleep(200);
        Phone.key(key);
        // Waiting for a change rather than for null also accepts a second dialog that replaces the
        // first.
        Phone.await("the dialog to close", () -> Game.hudDialog != open);
    }

    /**
     * Record "gd189" starts with an int and a boolean, then holds two ints per medal; this returns
     * the first int of the given medal, so medal 1 skips one pair.
     */
    private static int savedMedal(int medal) throws Exception {
        DataInputStream in = Mid.readRecord("gd189");
        in.readInt();
        in.readBoolean();
        for (int i = 0; i < medal; i++) {
            in.readInt();
            in.readInt();
        }
        return in.readInt();
    }

    @Test
    public void job02MainMenuScreensAndTheExitConfirmation() throws Exception {
        // Each RIGHT_SOFT below goes up one level: 15 to 5, 5 to 9, 9 to 0.
        choose(96);
        at(9);
        choose(10);
        at(5);
        choose(41);
        at(15);
        Phone.key(RIGHT_SOFT);
        at(5);
        Phone.key(RIGHT_SOFT);
        at(9);
        Phone.key(RIGHT_SOFT);
        at(0);
        choose(16);
        at(4);
        choose(17);
        dialog(RIGHT_SOFT);
        choose(114);
        at(10);
        Phone.key(RIGHT_SOFT);
        at(4);
        Phone.key(RIGHT_SOFT);
        at(0);
        // At the main menu the right soft key opens the exit confirmation; declining it keeps the
        // game running at menu 0.
        Phone.key(RIGHT_SOFT);
        dialog(RIGHT_SOFT);
        at(0);
        assertTrue(Game.running);
    }

    @Test
    public void job10SoundIsSwitchedFromTheOptions() throws Exception {
        // Items 26 and 25 in menu 3 switch sound off and on, each returning to the options menu 1.
        assertTrue(Mid.soundOn);
        choose(6);
        at(1);
        choose(7);
        at(3);
        choose(26);
        at(1);
        assertFalse(Mid.soundOn);
        choose(7);
        at(3);
        choose(25);
        at(1);
        assertTrue(Mid.soundOn);
        Phone.key(RIGHT_SOFT);
        at(0);
    }

    @Test
    public void job11TheMedalIsSavedEncryptedAndResetClearsIt() throws Exception {
        choose(19);
        dialog(RIGHT_SOFT);
        assertEquals(1, savedMedal(1));
        choose(6);
        at(1);
        // Item 94 needs two confirmations before medal 1 reads 0 again.
        choose(94);
        dialog(FIRE);
        dialog(FIRE);
        assertEquals(0, savedMedal(1));
        Phone.key(RIGHT_SOFT);
        at(0);
    }

    @Test
    public void job3MissionListLocksThoseNotReachedAndOpensTheTutorial() throws Exception {
        choose(5);
        at(8);
        assertEquals(8, ((short[]) Phone.field("currentItems").get(null)).length);
        Phone.key(DOWN);
        Phone.await("mission 2", () -> menu().selectedIndex == 1);
        // A mission not yet reached leaves the screen at 2 after the fire press, and hints show
        // only with mission 1 selected.
        Phone.key(FIRE);
        Thread.sleep(300);
        assertEquals(2, Phone.screen());
        assertFalse(Game.showTopHints);
        Phone.key(UP);
        Phone.await("mission 1", () -> menu().selectedIndex == 0 && Game.showTopHints);
        Phone.key(FIRE);
        Phone.await("the tutorial", () -> Phone.screen() == 7);
    }

    @Test
    public void job4TutorialPagesThenTheMissionLoadsItsMap() throws Exception {
        final java.lang.reflect.Field page = Phone.field("tutorialIndex");
        // Each fire press turns one page, 1 to 6; the right soft key then goes back to page 5.
        for (int i = 1; i <= 6; i++) {
            Phone.key(FIRE);
            final int expected = i;
            Phone.await("page " + i, () -> page.getInt(null) == expected);
        }
        Phone.key(RIGHT_SOFT);
        Phone.await("page 5", () -> page.getInt(null) == 5);
        Phone.key(FIRE);
        Phone.key(FIRE);
        // the mission's map variant loads and spawns the player and the ground targets; its first
        // enemy stops at the payload's check (Actor.setPath, verifyHeader1)
        Phone.await("mission 1's map", () -> Game.tileMap != null && Game.plane != null && Game.actors[1] != null);
        assertEquals(1024, Game.tileMap.widthPixels());
        assertEquals(512, Game.plane.getX());
        assertEquals(1100, Game.plane.getY());
        assertEquals(2, Game.actors[0].getState());
        assertEquals(0, Game.actors[0].getType());
        assertTrue(Phone.screen() != 3);
    }
}
