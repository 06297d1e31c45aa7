package z.veldator.resources;

import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import veldator.ibomber.Game;

/**
 * Music through MMAPI: the tracks are MIDI files under "/x/", played by index. Media errors are
 * caught, so a phone without sound still plays the game.
 */
public final class MidiPlayer {
    private static MidiPlayer instance;
    private static final Vector playing = new Vector();

    private final Vector paths = new Vector();

    public static MidiPlayer getInstance() {
        if (instance == null) {
            instance = new MidiPlayer();
        }
        return instance;
    }

    /**
     * The index of the track with this file name, added the first time it is asked for.
     */
    public final byte indexOfPath(String path) {
        int index = paths.indexOf(path);
        if (index == -1) {
            paths.addElement(path);
            index = paths.size() - 1;
        }
        return (byte) index;
    }

    public final void play(int index, boolean loop) {
        try {
            String path = new StringBuffer().append("/x/").append(paths.elementAt(index)).toString();
            Player player = Manager.createPlayer(Game.openResource(getClass(), path), "audio/midi");
            player.realize();
            if (loop) {
                player.setLoopCount(-1);
            }
            player.start();
            playing.addElement(player);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("No music: ").append(ex).toString());
        }
    }

    public static void stopAll() {
        for (int i = 0; i < playing.size(); i++) {
            Player player = (Player) playing.elementAt(i);
            try {
                player.stop();
            }
            catch (Exception ex) {
            }
            player.close();
        }
        playing.removeAllElements();
    }
}
