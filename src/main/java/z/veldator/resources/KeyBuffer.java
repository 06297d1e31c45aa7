/*
 * Queues key presses and releases in a 64-slot ring buffer and turns presses of the number, star
 * and hash keys into multi-tap text. pressKey and releaseKey add an event of kind 0 or 1, and
 * readNext takes the oldest and puts its kind in keyKind. The methods that touch head, count and
 * text synchronize on the instance.
 */
package z.veldator.resources;

import veldator.ibomber.Game;
import veldator.ibomber.Mid;

/**
 * The queue of key events: presses and releases arrive on the UI thread and are read on the game
 * thread. A press of a key in the key map also types into text, multi-tap.
 */
public final class KeyBuffer {
    /**
     * Once all 64 slots hold unread events, queue drops any new one, though a press still types.
     */
    private static final int SIZE = 64;
    private static final long TAP_TIME = 1000L;

    private final String[] keyChars;
    private final char[] keys = new char[SIZE];
    private final byte[] kinds = new byte[SIZE];
    /**
     * The write slot is (head + count) % SIZE, so head 62 with count 3 writes slot 1.
     */
    private int head = 0;
    private int count = 0;

    private char lastTap = 0;
    private int tapIndex = 0;
    private long lastTapTime = 0L;

    public boolean available = false;
    public int keyKind = -100;
    public StringBuffer text = new StringBuffer();

    /**
     * The map "0^1^ABC2^...^*^#" gives the characters of the keys 0 to 9, * and #.
     */
    public KeyBuffer(String keyMap) {
        keyChars = Game.split(keyMap, '^');
    }

    public final void pressKey(int keyCode) {
        char key = toChar(keyCode);
        queue(key, (byte) 0);
        type(key);
    }

    public final void releaseKey(int keyCode) {
        queue(toChar(keyCode), (byte) 1);
    }

    public final synchronized char readNext() {
        // An empty queue returns 0 and leaves keyKind as it was.
        if (count == 0) {
            return 0;
        }
        char key = keys[head];
        keyKind = kinds[head];
        head = (head + 1) % SIZE;
        count--;
        available = count > 0;
        return key;
    }

    public final synchronized void reset() {
        head = 0;
        count = 0;
        available = false;
        text.setLength(0);
        lastTap = 0;
    }

    private static char toChar(int keyCode) {
        return keyCode > 0 ? (char) keyCode : Mid.mapKeyCode(keyCode);
    }

    private synchronized void queue(char key, byte kind) {
        if (count == SIZE) {
            return;
        }
        int tail = (head + count) % SIZE;
        keys[tail] = key;
        kinds[tail] = kind;
        count++;
        available = true;
    }

    private synchronized void type(char key) {
        // Star and hash take entries 10 and 11 and digits 0 to 9; an index outside the map types
        // nothing.
        int index = key == '*' ? 10 : key == '#' ? 11 : key - '0';
        if (index < 0 || index >= keyChars.length || keyChars[index] == null) {
            return;
        }
        String chars = keyChars[index];
        long now = System.currentTimeMillis();
        // The same key again within TAP_TIME swaps the last character for the next one in its
        // entry, wrapping: with "DEF3", three quick presses of 3 after "D" give E, F, then 3.
        if (key == lastTap && now - lastTapTime < TAP_TIME && text.length() > 0) {
            tapIndex = (tapIndex + 1) % chars.length();
            text.setCharAt(text.length() - 1, chars.charAt(tapIndex));
        }
        else {
            tapIndex = 0;
            text.append(chars.charAt(0));
        }
        lastTap = key;
        lastTapTime = now;
    }
}
