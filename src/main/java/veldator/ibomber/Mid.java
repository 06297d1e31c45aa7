/*
 * Boots the MIDlet, reads JAD properties and an encrypted user record, and decides which menu
 * entries and which external URL the game gets before handing control to the game loop. On the
 * first display, showGame sets instance and starts a thread running run. run loads the saved
 * record, reads properties, may build a gateway request URL with an encrypted account part, trims
 * the menu, creates the real canvas and stays in its game loop until quitting. Persistence goes
 * through saveRecord and readRecord, which keep one record per store, encrypted in 8-byte blocks
 * by teaBlock with the shared teaKey.
 */
package veldator.ibomber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.veldator.resources.MidiPlayer;

public class Mid extends MIDlet implements Runnable {
    private Display display;
    private Thread gameThread;
    public static Mid instance;
    public static Game canvas;
    private static String accountId = "";
    private static String userName = "";
    private static String userToken = "";
    private static String sourceCountry = "";
    private static String sourceId = "";
    private static String rapsCode = "";
    private static String operation;
    private static String serviceId = "";
    /**
     * Starts empty; run may replace it with the GMG URL, a fixed portal address, or the full
     * gateway request URL with its query parameters.
     */
    public static String targetUrl = "";
    private static String extendedData = "";
    private static String gmgMode = "";
    private static String gmgUrl = "";
    private static long startTime = 0L;
    private static String pgServer;
    private static boolean propsLoaded = false;
    /**
     * Decides in filterLevelItems whether menu item 11 survives; run sets it from GMG mode or from
     * sflags, and clears it again when the gateway URL cannot be built.
     */
    private static boolean extendedMode = false;
    /**
     * Raised to 14 only after run has built the gateway request URL.
     */
    public static int version = 13;
    /**
     * Only its zero value is tested, so it separates the first startApp call from later ones.
     */
    public static int startCount = 0;
    public static boolean soundOn = false;
    public static short[] indexes = new short[]{0, 1, 2, 3, 4};
    /**
     * Parallel to languageKeys and languageCodes: one index picks the display name, the local word
     * for language and the two-letter code, in the order English, French, German, Italian,
     * Spanish.
     */
    public static final String[] languageNames = new String[]{"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"};
    private static final String[] languageKeys = new String[]{"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};
    private static final String[] languageCodes = new String[]{"en", "fr", "de", "it", "es"};
    /**
     * Persisted as the last int of the ud record; -1 is the value a fresh or unreadable record
     * resets it to.
     */
    private static int state = -1;
    // TEA key
    private static int[] teaKey = new int[]{0x00000000, 0x00000000, 0x00000000, 0x00000000};

    /**
     * Forwards shutdown to the canvas; quit calls it with true after stopping MIDI playback and
     * before notifyDestroyed.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas.shutdown();
    }

    /**
     * Stops all MIDI playback first, then shuts the canvas down through destroyApp, and only then
     * tells the platform the MIDlet is destroyed; run calls it once canvas.gameLoop returns.
     */
    protected final void quit() {

        try {
            MidiPlayer.getInstance();
            MidiPlayer.stopAll();
            destroyApp(true);
            notifyDestroyed();
        }
        catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }

    }

    public void pauseApp() {
        if (canvas != null)
            canvas.hideNotify();
    }

    /**
     * The first call builds a Game with this MIDlet and calls start2 on it, then drops the local
     * reference; every later call only redisplays through showGame.
     */
    public void startApp() {
        if (startCount == 0) {
            Game game = new Game(this);
            game.start2();
            game = null;
            ++startCount;
        }
        else {
            showGame();
        }
    }

    /**
     * Runs on gameThread, which showGame starts only after setting instance, and
     * getPropertyOrDefault reads every property through instance.
     */
    public void run() {
        instance.getAppProperty("MIDlet-Version");
        loadUserData();
        accountId = getPropertyOrDefault("zedid", "");
        String pwCu = getPropertyOrDefault("pw_cu", "NONE");
        gmgMode = getPropertyOrDefault("GMG-Mode", "");
        gmgUrl = getPropertyOrDefault("GMG-URL", "");
        serviceId = getPropertyOrDefault("serviceid", "2");
        pgServer = getAppProperty("pg_server");
        String pg2Server = getAppProperty("pg2_server");
        String pg2Port = getAppProperty("pg2_port");
        String sflags = instance.getAppProperty("sflags");
        sourceId = getPropertyOrDefault("sourceid", "");
        sourceCountry = getPropertyOrDefault("sourcecountry", "");
        rapsCode = getPropertyOrDefault("rapscode", "");
        extendedData = getPropertyOrDefault("optextendeddata", "");
        targetUrl = getPropertyOrDefault("mginfourl", "");
        operation = getPropertyOrDefault("zggwoperation", "5");
        propsLoaded = true;

        // GMG mode accepts only the spellings ON, on and On. Extended mode then needs at least one
        // of the two URLs, and a non-empty GMG URL replaces the mginfourl value.
        if (gmgMode.equals("ON") || gmgMode.equals("on") || gmgMode.equals("On")) {
            extendedMode = !gmgUrl.equals("") || !targetUrl.equals("");
            if (!gmgUrl.equals("")) {
                targetUrl = gmgUrl;
            }
        }
        else {
            // sflags needs at least three characters; a '1' as its second character turns extended
            // mode on, anything else leaves it false.
            if (sflags != null && sflags.length() >= 3) {
                extendedMode = sflags.charAt(1) == '1';
            }
            String baseUrl = buildUrl(0);

            if (extendedMode) {
                targetUrl = "WWW.PORTAL.EXAMPLE";
                // Without a pg_server or an account id no gateway URL can be built, so extended
                // mode is dropped while targetUrl keeps the portal address.
                if (pgServer == null || pgServer.equals("") || accountId.equals("")) {
                    extendedMode = false;
                }
                else {
                    // Any exception while building the request turns extended mode off and leaves
                    // targetUrl at the portal address. Examples are an account id shorter than
                    // three characters, or non-hex digits after the first three.
                    try {
                        String gatewayUrl = buildUrl(1);
                        // The query is eight '&'-separated fields in fixed order: operation, the
                        // constant 189, account, rapscode, sourceid, sourcecountry, serviceid and
                        // extended data; a null field stays empty but keeps its separator.
                        StringBuffer requestParams = new StringBuffer();
                        requestParams.append(operation);
                        requestParams.append('&');
                        requestParams.append(189);
                        requestParams.append('&');

                        if (accountId != null && !accountId.equals("")) {
                            // The first three characters pass through unchanged; the rest is read
                            // as hex pairs, encrypted and appended as upper-case hex. For example
                            // account "abc0a1f" sends "abc" followed by 16 hex digits, because the
                            // 2 bytes from "0a1f" are padded to one 8-byte block.
                            requestParams.append(accountId.substring(0, 3));
                            byte[] encryptedAccountId = encrypt(hexToBytes(accountId.substring(3)));
                            String hexAccountId = toHex(encryptedAccountId, false);
                            requestParams.append(hexAccountId);
                        }

                        requestParams.append('&');
                        if (rapsCode != null) {
                            requestParams.append(rapsCode);
                        }

                        requestParams.append('&');
                        if (sourceId != null) {
                            requestParams.append(sourceId);
                        }

                        requestParams.append('&');
                        if (sourceCountry != null) {
                            requestParams.append(sourceCountry);
                        }

                        requestParams.append('&');
                        requestParams.append(serviceId);
                        requestParams.append('&');

                        if (extendedData != null) {
                            requestParams.append(extendedData);
                        }
                        String url = new StringBuffer().append(gatewayUrl).append("?").append(requestParams.toString()).toString();
                        System.out.println(url);
                        targetUrl = url;
                        version = 14;
                    }
                    catch (Exception ex) {
                        extendedMode = false;
                    }
                }
            }
        }

        // Runs after every branch above has settled extendedMode and after propsLoaded is set, so
        // only the extended-mode item can be removed here.
        filterLevelItems();

        if (sflags != null && sflags.length() >= 3) {
            sflags.charAt(2);
        }
        // showGame nulls canvas after its first temporary display, so on the first run a new Game
        // is created and shown here.
        if (canvas == null) {
            canvas = new Game();
            display.setCurrent(canvas);
        }

        // gameLoop runs on this thread, and quit follows only when it returns.
        canvas.gameLoop();
        quit();
    }

    /**
     * Record layout, which loadUserData reads back in the same order: length-prefixed name,
     * length-prefixed token, startTime as a long, state as an int. Errors are printed and
     * otherwise ignored.
     */
    static void saveUserData() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] nameBytes = encodeString(userName);
            dos.write(nameBytes);
            byte[] tokenBytes = encodeString(userToken);
            dos.write(tokenBytes);
            dos.writeLong(startTime);
            dos.writeInt(state);
            saveRecord("ud", baos);
            dos.close();
            baos.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A missing record store or a record too short to read the long and int resets every field,
     * stamps startTime with the current time and writes the fresh record back, so the next launch
     * finds one. accountId is cleared too, but run reads it from the properties right afterwards.
     */
    private static void loadUserData() {
        try {
            DataInputStream dis = readRecord("ud");
            if (dis != null) {
                userName = readString(dis);
                userToken = readString(dis);
                startTime = dis.readLong();
                state = dis.readInt();
            }
            else {
                accountId = "";
                userName = "";
                userToken = "";
                startTime = System.currentTimeMillis();
                state = -1;
                saveUserData();
            }
        }
        catch (Exception ex) {
            accountId = "";
            userName = "";
            userToken = "";
            startTime = System.currentTimeMillis();
            state = -1;
            saveUserData();
        }
    }

    /**
     * Reads through the static instance, so it must not run before showGame sets it.
     */
    private static String getPropertyOrDefault(String key, String defaultValue) {
        String value = instance.getAppProperty(key);
        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Decodes pairs of hex digits; an odd final character is ignored and a non-hex pair throws
     * NumberFormatException. For example "0a1f" gives {10, 31}.
     */
    private static byte[] hexToBytes(String hex) {
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16);
        }
        return bytes;
    }

    /**
     * Removes id 11 from the first menu list unless extendedMode is set, and id 10 unless
     * propsLoaded is set. The new length is computed up front by subtracting one per removed kind,
     * so each of those ids is expected exactly once in the list. Example: {10, 11, 12} with
     * extendedMode false gives {10, 12}.
     */
    private static void filterLevelItems() {
        int count = Game.menuItemIds[0].length;

        // Adjust count based on extendedMode and propsLoaded
        if (!extendedMode) {
            --count;
        }
        if (!propsLoaded) {
            --count;
        }

        short[] filteredMap = new short[count];
        int j = 0;
        for (int i = 0; i < Game.menuItemIds[0].length; ++i) {
            if (extendedMode || Game.menuItemIds[0][i] != 11) {
                if (propsLoaded || Game.menuItemIds[0][i] != 10) {
                    filteredMap[j++] = Game.menuItemIds[0][i];
                }
            }
        }

        // Replace the old list with the filtered one
        Game.menuItemIds[0] = filteredMap;
    }

    private static String buildUrl(int serviceType) {
        StringBuffer url = new StringBuffer();
        url.append("http://");
        url.append(pgServer);
        url.append("/pg/");

        switch (serviceType) {
            case 0:
                url.append("miv3");
                break;
            case 1:
                url.append("dg");
                break;
        }

        return url.toString();
    }

    /**
     * Keeps one record per store: the store named recordName is created if needed, every existing
     * record is deleted, and the encrypted bytes are added as the only record. Failures are
     * printed, not thrown, and baos is closed in every case.
     */
    public static void saveRecord(String recordName, ByteArrayOutputStream baos) {
        byte[] data = baos.toByteArray();
        String recordId = recordName;

        RecordStore recordStore;
        try {
            recordStore = RecordStore.openRecordStore(recordId, true);
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                recordStore.deleteRecord(id);
            }

            byte[] encryptedData = encrypt(data);
            recordStore.addRecord(encryptedData, 0, encryptedData.length);
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            baos.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens without creating, so a missing store returns null, and so does an empty one whose
     * first nextRecord fails. Only the first enumerated record is read. The stream reads from an
     * in-memory array, so the store can be closed first, and it still ends with the zero padding
     * that encrypt added.
     */
    public static DataInputStream readRecord(String recordName) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(recordName, false);
            DataInputStream dis;
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
            byte[] data = records.nextRecord();
            byte[] decryptedData = decrypt(data);
            ByteArrayInputStream bais = new ByteArrayInputStream(decryptedData);
            dis = new DataInputStream(bais);
            recordStore.closeRecordStore();
            return dis;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads one signed length byte and then that many bytes; a length of zero or below gives an
     * empty string, and a stream that ends early also gives an empty string instead of an
     * exception.
     */
    private static String readString(DataInputStream dis) {
        String result;
        try {
            byte size = dis.readByte();
            if (size <= 0) {
                result = "";
            }
            else {
                byte[] bytes = new byte[size];
                for (int i = 0; i < size; ++i) {
                    bytes[i] = dis.readByte();
                }
                result = new String(bytes);
            }
        }
        catch (Exception ex) {
            result = "";
        }

        return result;
    }

    /**
     * Writes the length as one byte in front of the string's bytes, the format readString reads
     * back; "bob" becomes {3, 'b', 'o', 'b'}.
     */
    private static byte[] encodeString(String input) {
        byte[] encoded = new byte[input.length() + 1];
        encoded[0] = (byte) input.length();
        byte[] inputBytes = input.getBytes();
        for (int i = 0; i < inputBytes.length; ++i) {
            encoded[i + 1] = inputBytes[i];
        }
        return encoded;
    }

    /**
     * Zero-pads the data to whole 8-byte blocks and encrypts each block on its own. For 13 bytes,
     * 13 / 8 = 1 with remainder 5, so there are 2 blocks and a 16-byte result whose last 3 input
     * bytes were zeros; empty input gives an empty result.
     */
    private static byte[] encrypt(byte[] data) {
        int blocks = data.length / 8;
        int remainder = data.length % 8;

        if (remainder > 0) {
            ++blocks;
        }

        byte[] input = new byte[blocks << 3];
        byte[] encrypted = new byte[input.length];
        System.arraycopy(data, 0, input, 0, data.length);

        for (int i = 0; i < blocks; ++i) {
            byte[] block = teaBlock(input, i << 3, false);
            System.arraycopy(block, 0, encrypted, i << 3, 8);
        }

        return encrypted;
    }

    /**
     * Reads two little-endian ints from data at offset, runs 32 rounds with teaKey, and writes
     * them back out as 8 little-endian bytes.
     */
    private static byte[] teaBlock(byte[] data, int offset, boolean decrypt) {
        int v0 = data[offset++] & 0xFF |
                (data[offset++] & 0xFF) << 8 |
                (data[offset++] & 0xFF) << 16 |
                data[offset++] << 24;

        int v1 = data[offset++] & 0xFF |
                (data[offset++] & 0xFF) << 8 |
                (data[offset++] & 0xFF) << 16 |
                data[offset] << 24;

        int round;
        int delta = 0x9E3779B9;

        if (!decrypt) {
            round = 0;
            for (int i = 32; i-- > 0; ) {
                // Java precedence groups each step as (shift mix plus v1) XOR (round plus key
                // word); round & 3 picks the key word for the first half and (round >> 11) & 3 for
                // the second.
                v0 += ((v1 << 4) ^ (v1 >> 5)) + v1 ^ round + teaKey[round & 3];
                round += delta;
                v1 += ((v0 << 4) ^ (v0 >> 5)) + v0 ^ round + teaKey[(round >> 11) & 3];
            }
        }
        else {
            // The starting sum equals 32 additions of delta wrapped to 32 bits, which is where
            // encryption ends, so these rounds undo the encryption steps in reverse order.
            round = -957401312;
            for (int i = 32; i-- > 0; ) {
                v1 -= ((v0 << 4) ^ (v0 >> 5)) + v0 ^ round + teaKey[(round >> 11) & 3];
                round -= delta;
                v0 -= ((v1 << 4) ^ (v1 >> 5)) + v1 ^ round + teaKey[round & 3];
            }
        }

        byte[] result = new byte[8];
        result[0] = (byte) v0;
        result[1] = (byte) (v0 >>> 8);
        result[2] = (byte) (v0 >>> 16);
        result[3] = (byte) (v0 >> 24);
        result[4] = (byte) v1;
        result[5] = (byte) (v1 >>> 8);
        result[6] = (byte) (v1 >>> 16);
        result[7] = (byte) (v1 >> 24);

        return result;
    }

    /**
     * Works on whole 8-byte blocks only; any bytes after the last full block stay zero in the
     * output, and padding added by encrypt is not removed.
     */
    private static byte[] decrypt(byte[] encryptedData) {
        byte[] decrypted = new byte[encryptedData.length];
        int blocks = encryptedData.length / 8;

        for (int i = 0; i < blocks; ++i) {
            byte[] decryptedBlock = teaBlock(encryptedData, i << 3, true);
            System.arraycopy(decryptedBlock, 0, decrypted, i << 3, 8);
        }

        return decrypted;
    }

    /**
     * Each byte becomes two digits: 10 gives "0a" through the leading-zero check, and the whole
     * string is then upper-cased to "0A".
     */
    private static String toHex(byte[] data, boolean uppercase) {
        StringBuffer hex = new StringBuffer(data.length << 1);

        for (int i = 0; i < data.length; ++i) {
            int value = data[i] & 0xFF;
            if (value < 16) {
                hex.append('0');
            }
            hex.append(Integer.toHexString(value));
        }

        return hex.toString().toUpperCase();
    }

    /**
     * Uses the absolute key code, so 5 and -5 both map to 2; codes 8 and 23 share the result 9,
     * and any code not listed maps to 8.
     */
    public static char mapKeyCode(int keyCode) {
        char result;

        switch (Math.abs(keyCode)) {
            case 1:
                result = 0x5;
                break;
            case 2:
                result = 0x6;
                break;
            case 3:
                result = 0x3;
                break;
            case 4:
                result = 0x4;
                break;
            case 5:
                result = 0x2;
                break;
            case 8:
            case 23:
                result = 0x9;
                break;
            case 21:
                result = 0x0;
                break;
            case 22:
                result = 0x1;
                break;
            default:
                result = 0x8;
        }

        return result;
    }


    public void onPauseHook() {
    }

    /**
     * The first call shows a temporary Game with Game.running false, then nulls canvas so that run
     * builds its own, sets instance and starts gameThread. Later calls only make the existing
     * canvas current, which does nothing while canvas is still null.
     */
    public void showGame() {
        if (instance == null) {
            display = Display.getDisplay(this);
            canvas = new Game();
            Game.running = false;
            display.setCurrent(canvas);
            canvas.repaint();
            canvas = null;
            instance = this;
            display = Display.getDisplay(this);
            gameThread = new Thread(this);
            gameThread.start();
        }
        if (canvas != null) {
            display.setCurrent(canvas);
        }
    }

    public void pauseGame() {
        onPauseHook();
    }

    public void resumeGame() {
        Game.resumeTracks();
        showGame();
    }
}
