package veldator.ibomber;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Extended mode, as the JAD attributes that Mid.run reads set it; the server is this machine. */
public class PortalTest {
    @Test
    public void theJadAttributesBuildThePortalAddressOnce() throws Exception {
        Phone.start("--propertiesjad", new File("src/test/resources/portal.jad").getAbsolutePath());
        Phone.handOver();
        Phone.await("the game loop", () -> Mid.canvas != null && Game.running);
        assertTrue(Mid.targetUrl, Mid.targetUrl.startsWith("http://localhost/pg/dg?5&189&ABC"));
        assertTrue(Mid.targetUrl, Mid.targetUrl.endsWith("&&&&2&EXT"));
        assertEquals(14, Mid.version);
        assertEquals(6, Game.menuItemIds[0].length);
    }
}
