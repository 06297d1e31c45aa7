/*
 * Gives each test a fresh mission: map variant 0, the building sprite, a plane, 150 empty actor
 * slots, a new rule set, zeroed tallies and unused smoke slots. Tests place actors with Game's
 * spawn methods and step them with update directly, without the game loop.
 */
package veldator.ibomber;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import veldator.font.Sprite;
import z.veldator.resources.ResourceLoader;

/** A mission's actors as Game sets them up for SCREEN_GAME, driven through the Game spawn methods. */
public class PlayTest {
    @Before
    public void mission() throws Exception {
        Phone.newMid();
        Phone.markRunning();
        Game.tileMap = new TileMap((byte) 2, (byte) 1);
        Game.tileMap.load("map", 0);
        Game.buildingSprite = new Sprite(ResourceLoader.getInstance().loadBytes("buildings", false), 0, 1, true);
        Game.plane = new Plane();
        Game.actors = new Actor[150];
        Game.missionManager = new RuleSet();
        Game.score = Game.hits = Game.misses = Game.kills = 0;
        for (int i = 0; i < 4; i++) {
            // -1 marks a smoke slot as unused; aMissedShotMarksOneSlot counts the slots that
            // differ from it.
            Game.smokeTimes[i] = -1L;
        }
    }

    /**
     * Counts active actors in the given state over all 150 slots; first returns the lowest such
     * slot.
     */
    private static int count(int state) {
        int n = 0;
        for (int i = 0; i < 150; i++) {
            if (Game.actors[i] != null && Game.actors[i].active && Game.actors[i].getState() == state) {
                n++;
            }
        }
        return n;
    }

    private static Actor first(int state) {
        for (int i = 0; i < 150; i++) {
            if (Game.actors[i] != null && Game.actors[i].active && Game.actors[i].getState() == state) {
                return Game.actors[i];
            }
        }
        return null;
    }

    /**
     * Stops when the actor deactivates, or after 200 updates if it never does.
     */
    private static void run(Actor actor) {
        for (int i = 0; i < 200 && actor.active; i++) {
            actor.update();
        }
    }

    @Test
    public void aBombFallsOnATargetAndCountsTheObjective() {
        Game.spawnBuilding(300, 300, (byte) 0);
        Actor target = Game.actors[0];
        // The rules are built from the actors already spawned, so the building comes first, in
        // slot 0.
        Game.missionManager.init(0, Game.actors);
        assertFalse(Game.missionManager.allDone());
        Game.spawnBomb(300, 300, 0, (byte) 3);
        Actor bomb = first(3);
        run(bomb);
        assertFalse(bomb.active);
        assertEquals(1, Game.hits);
        assertEquals(0, Game.misses);
        assertEquals(1, Game.kills);
        // One hit on the target gives one kill, a score of 25 and the first rule met; state 5
        // actors are left behind.
        assertEquals(25, Game.score);
        assertTrue(Game.missionManager.rules[0].isSatisfied());
        assertTrue(count(5) > 0);
        // a second bomb on the ruin misses
        Game.spawnBomb(300, 300, 0, (byte) 3);
        run(first(3));
        assertEquals(1, Game.misses);
        // The second bomb falls on the same spot, now in state 2, and counts a miss.
        assertTrue(target.getState() == 2);
    }

    @Test
    public void aPickUpArmsItsWeapon() {
        Game.plane.setPosition(100, 100, 0);
        Game.spawnPickup(100, 100, 2);
        run(Game.actors[0]);
        // Fire is held for a single plane update, so the three state 3 actors come from one drop.
        Game.heldKeys[Game.KEY_FIRE] = 1;
        Game.plane.update();
        Game.heldKeys[Game.KEY_FIRE] = 0;
        // the triple bomb drops three at once
        assertEquals(3, count(3));
    }

    @Test
    public void aMissedShotMarksOneSlot() {
        Game.phase = 0;
        // The plane sits far from the flak at 200, 200, so its shot misses and marks a smoke slot.
        Game.plane.setPosition(900, 900, 0);
        Game.spawnFlak(200, 200, 0, 6);
        run(Game.actors[0]);
        int marks = 0;
        for (int i = 0; i < 4; i++) {
            if (Game.smokeTimes[i] != -1L) {
                marks++;
            }
        }
        assertEquals(1, marks);
    }

    @Test
    public void thePlaneTurnsAndFliesItsHeading() {
        Game.plane.setPosition(500, 500, 0);
        Game.plane.update();
        assertTrue(Game.plane.getX() > 500);
        // Left is held for 12 updates, then released before the climb is measured.
        Game.heldKeys[Game.KEY_LEFT] = 1;
        for (int i = 0; i < 12; i++) {
            Game.plane.update();
        }
        Game.heldKeys[Game.KEY_LEFT] = 0;
        // turned counter-clockwise, so it climbs up the screen
        int y = Game.plane.getY();
        Game.plane.update();
        assertTrue(Game.plane.getY() < y);
    }
}
