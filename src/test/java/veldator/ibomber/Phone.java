package veldator.ibomber;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/** Runs the suite's classes in MicroEmulator's headless host, with the device from stubs/. */
public final class Phone {
    private static boolean started;

    static synchronized void start(String... extra) {
        if (started) {
            return;
        }
        started = true;
        String[] base = {"--classpath", new File("stubs").toURI().toString(), "--device", "phone/device.xml", "--rms", "memory"};
        String[] args = new String[base.length + extra.length];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        Headless.main(args);
    }

    /** A Mid in a MIDlet context of its own, as the host makes one before startApp. */
    public static Mid newMid() {
        start();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        Mid mid = new Mid();
        MIDletBridge.setCurrentMIDlet(mid);
        return mid;
    }

    /** What Game.run does once the boot has passed: markRunning, then the hand-over to Mid. */
    static Mid handOver() throws Exception {
        Mid mid = newMid();
        field("midlet").set(null, mid);
        markRunning().shutdownMidlet();
        return mid;
    }

    /** The boot's own mark that it has passed, which the hand-over makes first. */
    public static Game markRunning() throws Exception {
        Game boot = new Game();
        Method mark = Game.class.getDeclaredMethod("markRunning");
        mark.setAccessible(true);
        mark.invoke(boot);
        return boot;
    }

    static Field field(String name) throws Exception {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int screen() throws Exception {
        return ((Byte) field("screen").get(null)).intValue();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!check.ok()) {
            // the host's display changes can hide the canvas, which pauses: answer as a player does
            if (Game.activeDialog != null && Mid.canvas != null) {
                Thread.sleep(200);
                Mid.canvas.keyPressed('5');
                Mid.canvas.keyReleased('5');
            }
            if (System.currentTimeMillis() > end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    System.err.println("THREAD " + e.getKey() + " " + java.util.Arrays.toString(e.getValue()).replace(", ", "\n  "));
                }
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A press and release of a key, as the device sends them to the canvas. */
    static void key(int code) throws Exception {
        Mid.canvas.keyPressed(code);
        Thread.sleep(120);
        Mid.canvas.keyReleased(code);
        Thread.sleep(120);
    }
}
