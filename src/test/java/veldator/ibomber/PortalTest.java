package veldator.ibomber;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/** Extended mode, as the JAD attributes that Mid.run reads set it; the server is this machine. */
public class PortalTest {
    @Test
    public void theJadAttributesBuildThePortalAddressOnce() throws Exception {
        Phone.start();
        // the attributes the host reads from the suite's JAD
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        FileInputStream in = new FileInputStream("src/test/resources/portal.jad");
        ((JadProperties) jad.get(MIDletBridge.getMicroEmulator())).read(in);
        in.close();
        Phone.handOver();
        Phone.await("the game loop", () -> Mid.canvas != null && Game.running);
        assertTrue(Mid.targetUrl, Mid.targetUrl.startsWith("http://localhost/pg/dg?5&189&ABC"));
        assertTrue(Mid.targetUrl, Mid.targetUrl.endsWith("&&&&2&EXT"));
        assertEquals(14, Mid.version);
        assertEquals(6, Game.menuItemIds[0].length);
    }
}
