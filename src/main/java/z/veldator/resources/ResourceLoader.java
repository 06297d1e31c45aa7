/*
 * Loads images and raw byte resources from the /x/ resource folder and reports failures with a
 * null result rather than an exception. loadBytes tries one path and, on any error, a second,
 * reading the stream into memory in 100-byte chunks; loadImageFrames builds numbered frame names
 * and calls loadImage for each.
 */
package z.veldator.resources;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import veldator.ibomber.Game;

public final class ResourceLoader {
    private static ResourceLoader instance;

    /**
     * Creates the shared loader on the first call; loadImage is static and needs no instance.
     */
    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /**
     * Prefixes /x/ to the name; an IOException is printed and yields null.
     */
    public static Image loadImage(String resource) {
        try {
            return Image.createImage(new StringBuffer().append("/x/").append(resource).toString());
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds names by appending the index and ".png", so info "hero" with count 4 loads
     * "hero0.png" to "hero3.png"; a missing frame leaves a null slot.
     */
    public final Image[] loadImageFrames(String info, int count) {
        Image[] frames = new Image[count];
        for (int i = 0; i < count; i++) {
            frames[i] = loadImage(new StringBuffer().append(info).append(i).append(".png").toString());
        }
        return frames;
    }

    /**
     * With isJAR false, resource "lvl1" is read from /x/lvl1.ajo and, if that fails, from
     * /x/lvl1.zif. With isJAR true both attempts use the plain /x/lvl1 path. If both fail, the
     * error is printed and null is returned.
     */
    public final byte[] loadBytes(String resource, boolean isJAR) {
        byte[] data;

        try {
            String resourcePath = isJAR ?
                    new StringBuffer().append("/x/").append(resource).toString() :
                    new StringBuffer().append("/x/").append(resource).append(".ajo").toString();

            DataInputStream dis = new DataInputStream(Game.openResource(getClass(), resourcePath));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[100];
            // read returns -1 only at the end of the stream, so the loop copies every chunk,
            // whatever its size up to 100 bytes.
            int bytesRead = dis.read(buffer);

            while (bytesRead != -1) {
                baos.write(buffer, 0, bytesRead);
                bytesRead = dis.read(buffer);
            }
            dis.close();

            data = baos.toByteArray();
        }
        catch (Exception ex) {
            try {
                String fallbackPath = isJAR ?
                        new StringBuffer().append("/x/").append(resource).toString() :
                        new StringBuffer().append("/x/").append(resource).append(".zif").toString();

                DataInputStream dis = new DataInputStream(Game.openResource(getClass(), fallbackPath));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[100];
                int bytesRead = dis.read(buffer);

                while (bytesRead != -1) {
                    baos.write(buffer, 0, bytesRead);
                    bytesRead = dis.read(buffer);
                }
                dis.close();

                data = baos.toByteArray();
            }
            catch (Exception ex2) {
                System.out.println(new StringBuffer().append("Err loading ").append(resource).append(": ").append(ex2.getMessage()).toString());
                data = null;
            }
        }

        return data;
    }
}
