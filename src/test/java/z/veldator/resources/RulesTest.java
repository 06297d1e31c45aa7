/*
 * Checks Trig's fixed-point angles, sines and rectangle overlap, then KeyBuffer's event order,
 * kinds and multi-tap typing.
 */
package z.veldator.resources;

import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {
    /**
     * atan2 gives degrees times 1024 measured with y down; shifting right by 10 gives whole
     * degrees, and 360 minus that turns them counter-clockwise. For (0, -10), atan2 gives 270
     * times 1024, and 360 - 270 = 90.
     */
    private static int angleTo(int dx, int dy) {
        // as Actor.angleTo reads atan2
        return (360 - (Trig.absLong(Trig.atan2(dy, dx)) >> 10)) % 360;
    }

    @Test
    public void directionsAreCounterClockwiseWithScreenYDown() {
        assertEquals(0, angleTo(10, 0));
        assertEquals(90, angleTo(0, -10));
        assertEquals(180, angleTo(-10, 0));
        assertEquals(270, angleTo(0, 10));
        assertEquals(45, angleTo(7, -7));
        // fixed-point coordinates must not overflow
        assertEquals(135, angleTo(-(900 << 10), -(900 << 10)));
    }

    @Test
    public void movementSignsFollowTheAngle() {
        assertEquals(1024, Trig.cos(0));
        assertEquals(0, Trig.sin(0));
        assertEquals(1024, Trig.sin(90));
        assertEquals(-1024, Trig.cos(180));
        assertEquals(-1024, Trig.sin(270));
        assertEquals(1024, Trig.tan(45));
        assertEquals(Trig.sin(330), Trig.sin(-30));
    }

    @Test
    public void rectanglesCollideOnlyWhenTheyOverlap() {
        assertTrue(Trig.collides(0, 0, 10, 10, 5, 5, 10, 10));
        // The comparisons are strict, so rectangles that only share an edge do not collide.
        assertFalse(Trig.collides(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(Trig.collides(0, 0, 10, 10, 0, 10, 10, 10));
    }

    @Test
    public void keyEventsAreReadInOrderWithTheirKinds() {
        KeyBuffer keys = new KeyBuffer("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9^*^#");
        assertFalse(keys.available);
        keys.pressKey('5');
        // By the reads below, code -21 maps to 0 and -5 to 2.
        keys.pressKey(-21);
        keys.releaseKey(-5);
        keys.releaseKey('#');
        assertTrue(keys.available);
        assertEquals('5', keys.readNext());
        assertEquals(0, keys.keyKind);
        assertEquals(0, keys.readNext());
        assertEquals(0, keys.keyKind);
        assertEquals(2, keys.readNext());
        assertEquals(1, keys.keyKind);
        assertEquals('#', keys.readNext());
        assertEquals(1, keys.keyKind);
        assertFalse(keys.available);
        // Reset clears both the queued press and the typed text.
        keys.pressKey(-1);
        keys.reset();
        assertFalse(keys.available);
        assertEquals(0, keys.text.length());
    }

    @Test
    public void numberKeysTypeMultiTap() {
        KeyBuffer keys = new KeyBuffer("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9^*^#");
        // Two quick 2s type "B", 3 adds "D", and -5 types nothing and leaves 3 as the last tap.
        // The three later 3s therefore cycle D to E, F, then 3, giving "B3".
        keys.pressKey('2');
        keys.pressKey('2');
        keys.pressKey('3');
        keys.pressKey(-5);
        assertEquals("BD", keys.text.toString());
        for (int i = 0; i < 3; i++) {
            keys.pressKey('3');
        }
        assertEquals("B3", keys.text.toString());
    }
}
