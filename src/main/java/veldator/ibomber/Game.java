package veldator.ibomber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

import veldator.font.Sprite;
import veldator.font.TextRenderer;
import z.veldator.resources.KeyBuffer;
import z.veldator.resources.MidiPlayer;
import z.veldator.resources.ResourceLoader;
import z.veldator.resources.Trig;

public final class Game extends Canvas implements Runnable {

    // region Game statics
    private static Viewport worldMap = null;

    private static final int SCREEN_LOGO = 0;
    private static final int SCREEN_SPLASH = 1;
    private static final int SCREEN_MENU = 2;
    private static final int SCREEN_GAME = 3;
    private static final int SCREEN_LEVEL_COMPLETE = 4;
    private static final int SCREEN_GAME_OVER = 5;
    private static final int SCREEN_FINAL_COMPLETE = 6;
    private static final int SCREEN_HELP = 7;
    public static RuleSet missionManager = null;
    public static TileMap tileMap = null;
    public static Plane plane = null;

    public static Sprite[] targetSprites = null;
    public static Sprite[] bombSprites = null;
    private static Sprite medalSprites = null;
    public static Sprite powerUpSprites = null;
    public static Sprite buildingSprite = null;
    public static Sprite hudSprite = null;
    public static Image hudImage;
    public static Sprite crosshairSprite = null;
    private static Sprite checkboxSprite = null;
    public static Sprite fxSprite = null;

    private static Image[] tutorialImages = null;
    private static int tutorialIndex = 0;

    private static final int MAX_ACTORS = 150;
    public static Actor actors[] = new Actor[MAX_ACTORS];
    private static int lastActorSlot = 0;

    public static MenuScreen hudDialog = null;
    public static MenuScreen infoDialog = null;
    public static MenuScreen activeDialog = null;
    private static char[][] cheatCodes = {{'1', '1', '1'}, {'3', '3', '3'}, {'7', '7', '7'}};
    private static int cheatCount = cheatCodes.length;
    private static byte cheatMatch = -1;
    private static byte cheatPos = 0;
    private static boolean[] cheatDone = new boolean[cheatCount];
    private static byte screen = -1;
    private static byte nextScreen = -1;

    public static byte menuId = 0;
    public static byte phase = 0;
    private static byte resumePhase = -1;

    private static long splashStart = 0;
    private static Image logoPlayX;
    private static Image logoSplash;
    private static Image logoMeng;
    private static int logoHeight;
    private static int logoWidth;

    private static long introStart;
    private static int introStage = 0;

    public static String[] strings;

    public static int selectedMission = 0;
    private static int highestMission = 0;
    private static boolean tutorialSeen = false;

    public static int score = 0;
    public static int kills = 0;
    private static int accuracy = 0;
    public static int hits = 0;
    public static int misses = 0;

    private static long playTime = 0;
    private static long timeMarker = 0;
    public static final int[] missionPrizes = new int[]{50, 75, 100, 50, 75, 100, 50, 75, 100, 25};

    private static int[] timeBonuses = new int[]{500, 300, 150, 0};
    private static int[] accuracyBonuses = new int[]{500, 300, 150, 0};
    public static int[] stats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // per medal: done flag, progress, target, icon frame
    private static int[][] missionTable = new int[][]{
            {0, 0, 20, 9}, {0, 0, 1, 13}, {0, 0, 200, 5},
            {0, 0, 15, 1}, {0, 0, 10, 2}, {0, 0, 50, 10},
            {0, 0, 50, 6}, {0, 0, 8, 14}, {0, 0, 5000, 11},
            {0, 0, 10, 7}, {0, 0, 50, 3}, {0, 0, 8, 15}
    };

    private static byte currentTrack = -1;
    private static byte menuTrack, gameTrack;

    private static boolean trackStarted[] = new boolean[2];


    private static Image[] missionImages = null;
    private static Image selectImage;

    public static Image backgroundImage;

    private static Sprite smokeShotSprite;
    public static long[] smokeTimes = new long[4];
    public static int[] smokeXs = new int[4];
    public static int[] smokeYs = new int[4];
    public static Sprite smokeBuildingsSprite;

    private static int bigFontIndex = 1;
    public static int spawnCount = 0;

    private static int pendingCount = 0;
    private static int menuFontIndex = 1;

    public static int shakeLevel = 0;
    private static int hudFontIndex = 1;

    public static int defaultFontIndex = 2;
    public static TextRenderer[] fonts = null;

    private static int[][] missionScores = null;


    public static KeyBuffer keyBuffer = new KeyBuffer("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    private static boolean inputEnabled = true;

    // high nibble of byte 4 of a map object record
    public static final int EVENT_TYPE = 1;

    public static final int KEY_UP = 0;
    public static final int KEY_DOWN = 1;
    public static final int KEY_LEFT = 2;
    public static final int KEY_RIGHT = 3;
    public static final int KEY_FIRE = 4;

    public static int[] heldKeys = new int[]{0, 0, 0, 0, 0};

    private boolean imagesLoaded;
    private static byte hudKeyMask = 0;

    public static boolean showTopHints;
    public static boolean showSideHints;

    private static short[] stringIds = new short[]{
            0, 6, 8, 7, 16, 10, 5, 21, 39, 96, 114, 97, 99, 35
    };

    public static short[][] menuItemIds = new short[][]{
            {5, 6, 96, 11, 16, 19},
            {7, 94},
            Mid.indexes,
            {25, 26},
            {17, 18, 114},
            {},
            {},
            {22, 65, 16, 7, 23},
            {},
            {10, 99},
            {},
            {},
            {}
    };

    private static short[] currentItems;

    private static byte[] saveBuffer = new byte[40];
    private static int saveDepth = -1;

    private static Image splashImage = null;
    private static int[] menuRect = new int[4];

    private static int loadProgress = 0;
    private static int loadTotal = 0;
    private static boolean loading = false;

    public static byte[] pathModes = null;
    public static int[][] paths = null;

    private static String[] saveFileNames = new String[]{"hs189", "gd189", "st189"};

    private static int hideCount = 0;
    private static int showCount = 0;
    private boolean drawReady;
    public static long gameTime = 0;
    private static long nextInputTime = 0;

    private static long phaseStart = 0;
    private static long phaseLength = 3000;
    public static boolean showingMessage = false;
    private static ScrollPager menuState;
    public static boolean exitPending = false;
    private static boolean soundReset = false;
    public static boolean running = false;
    public static boolean frameDirty = false;
    private static boolean inUpdate = false;
    private static long frameTotal = 0;
    public static long lastFrameTime;
    public static int frameAccumulator;
    private int frameMs;
    private long maxTicks;
    private static long elapsedTicks;
    private static MIDlet midlet;
    private static int startedLevel = 0;
    // endregion

    // region Runtime
    private static String[] encodedStrings = new String[20];
    private static byte[] data = new byte[4895];
    private int paintCount = 0;
    private Image bootImage;
    private byte cipherKey = 2;
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;
    private long digestLength;
    private int digestFill;
    private byte[] digestBlock;
    private int[] digestWords;
    private static int expectedHash0 = -779149751;
    private static long expectedHash1 = -1868310297;
    private static int expectedHash2 = 934281994;
    private static long expectedHash3 = -582408845;
    private static int expectedHash4 = 1810121266;
    private static long expectedHash5 = -168732232;
    private static int expectedHash6 = -1042405006;
    private static long expectedHash7 = 466651345;
    private static int expectedHash8 = -1620181059;
    private static long expectedHash9 = 19545;
    private static int expectedHash10 = 1505607575;
    private static long expectedHash11 = 1810121266;
    private static int expectedHash12 = 1381445068;
    private static long expectedHash13 = 460089801;
    private static int expectedHash14 = 251978846;
    private static long expectedHash15 = 19526;
    private static int expectedHash16 = 163930757;
    private static long expectedHash17 = 1810121266;
    private static int expectedHash18 = 1788025160;
    private static long expectedHash19 = -1620181059;

    static {
        String[] fontNames = {"bigfont", "smallfont", "dial_numbers"};
        try {
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(data);
            in.close();
        } catch (Exception e) {
        }
    }
    // endregion

    // region Misc game helpers
    public static void advanceProgress(int missionId) {
        if (missionId == 11 && screen == SCREEN_GAME_OVER) {
            missionTable[missionId][0] = -1;
            writeSave(1);
            return;
        }
        boolean updated = missionTable[missionId][0] == 0;
        if (updated) {
            if (missionId == 8) {
                missionTable[missionId][1] = Math.min(missionTable[missionId][1] + score, missionTable[missionId][2]);
            } else {
                missionTable[missionId][1] = Math.min(missionTable[missionId][1] + 1, missionTable[missionId][2]);
            }
            if (missionTable[missionId][1] == missionTable[missionId][2]) {
                missionTable[missionId][0] = 1;
            }
        }
    }

    public Game() {
        new Random();
        drawReady = false;
        super.setFullScreenMode(true);
        clearKeys();
        nextScreen = SCREEN_LOGO;
        applyScreen();
    }

    public static final void clearKeys() {
        for (int i = 0; i < heldKeys.length; i++) {
            heldKeys[i] = 0;
        }
    }

    // keys are ranked by press order; 1 is the most recent one
    private static void pressKey(byte keyIndex) {
        for (int i = 0; i < heldKeys.length; i++) {
            int age = heldKeys[i];
            if (age > 0) {
                age++;
                heldKeys[i] = age;
            }
        }
        heldKeys[keyIndex] = 1;
    }

    private static void releaseKey(byte keyIndex) {
        int prevAge = heldKeys[keyIndex];
        heldKeys[keyIndex] = 0;
        for (int i = 0; i < heldKeys.length; i++) {
            if (heldKeys[i] > prevAge) {
                heldKeys[i]--;
            }
        }
    }

    private void pumpLoading() {
        if (loading) {
            loadProgress++;
            repaint();
            serviceRepaints();
        }
        currentTime();
    }

    private static void loadLogos() {
        loading = true;
        loadTotal = 3;
        loadProgress = 0;
        logoPlayX = ResourceLoader.getInstance().loadImage("playX.png");
        logoSplash = ResourceLoader.getInstance().loadImage("splogo.png");
        logoMeng = ResourceLoader.getInstance().loadImage("mengLogo.png");
        logoHeight = logoPlayX.getHeight();
        logoWidth = logoPlayX.getWidth();
        loading = false;
    }

    private void loadMissionImages() {
        if (imagesLoaded) {
            return;
        }
        loading = true;
        loadTotal = 5;
        loadTotal += 9;
        loadProgress = 0;
        pumpLoading();
        missionImages = new Image[9];
        for (int i = 0; i < 8; i++) {
            missionImages[i] = ResourceLoader.getInstance().loadImage(new StringBuffer().append("mission").append(i).append(".png").toString());
            pumpLoading();
        }
        missionImages[8] = ResourceLoader.getInstance().loadImage("mission_blocked.png");
        pumpLoading();
        medalSprites = new Sprite(ResourceLoader.getInstance().loadBytes("medals", false), 0, 1, true);
        pumpLoading();
        selectImage = ResourceLoader.getInstance().loadImage("sel.png");
        pumpLoading();
        if (backgroundImage == null) {
            backgroundImage = ResourceLoader.getInstance().loadImage("mbg.png");
        }
        pumpLoading();
        powerUpSprites = new Sprite(ResourceLoader.getInstance().loadBytes("power_ups", false), 0, 1, true);
        pumpLoading();
        imagesLoaded = true;
        loading = false;
    }

    private static void unloadAssets() {
        tileMap = null;
        for (int j = 0; j < targetSprites.length; j++) {
            targetSprites[j] = null;
        }
        targetSprites = null;
        for (int j = 0; j < bombSprites.length; j++) {
            bombSprites[j] = null;
        }
        bombSprites = null;
        buildingSprite = null;
        checkboxSprite = null;
        crosshairSprite = null;
        actors = null;
        plane = null;
        worldMap = null;
        fxSprite = null;
        Viewport.buffer = null;
        menuId = -1;
        System.gc();
    }

    public final MapEvent createMapEvent() {
        return new MapEvent(this);
    }

    private static String replaceAll(String haystack, String needle, String replacement) {
        int len = haystack.length();
        if (len == 0) {
            return haystack;
        }
        int idx = needle.length();
        if (idx == 0) {
            return haystack;
        }
        int start = 0;
        StringBuffer sb = new StringBuffer();
        start = haystack.indexOf(needle);
        while (start != -1) {
            if (start != 0) {
                sb.append(new StringBuffer().append(haystack.substring(0, start - idx + needle.length())).append(replacement).toString());
                haystack = haystack.substring(start + idx);
                start = haystack.indexOf(needle);
                continue;
            } else {
                sb.append(replacement);
                haystack = haystack.substring(start + idx);
                start = haystack.indexOf(needle);
                continue;
            }
        }
        sb.append(haystack);
        return sb.toString();
    }

    private static String[] loadLines(String resourceName) {
        byte[] raw = null;
        try {
            raw = ResourceLoader.getInstance().loadBytes(resourceName, true);
        } catch (Exception e) {
            return null;
        }
        try {
            Vector lines = new Vector();
            ByteArrayInputStream in = new ByteArrayInputStream(raw);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
                if (b == 10) {
                    lines.addElement(new String(out.toByteArray(), "UTF-8"));
                    out.reset();
                }
            }
            String[] result = new String[lines.size()];
            for (int idx = 0; idx < lines.size(); idx++) {
                result[idx] = (String) lines.elementAt(idx);
                if (result[idx].endsWith("\r\n")) {
                    result[idx] = result[idx].substring(0, result[idx].length() - 2);
                }
                result[idx] = replaceAll(result[idx], "^", "\n");
            }
            return result;
        } catch (Exception e) {
        }
        return null;
    }

    private static boolean loadSave(int recordId) {
        DataInputStream in = Mid.readRecord(saveFileNames[recordId]);
        if (in == null) {
            resetSave(recordId);
            return false;
        }
        try {
            int row;
            switch (recordId) {
                case 0:
                    if (missionScores == null) {
                        missionScores = new int[8][5];
                    }
                    for (row = 0; row < 8; row++) {
                        for (int col = 0; col < missionScores[row].length; col++) {
                            missionScores[row][col] = in.readInt();
                        }
                    }
                    break;
                case 1:
                    highestMission = in.readInt();
                    tutorialSeen = in.readBoolean();
                    for (row = 0; row < 12; row++) {
                        missionTable[row][0] = in.readInt();
                        missionTable[row][1] = in.readInt();
                    }
                    break;
                case 2:
                    for (row = 0; row < 10; row++) {
                        stats[row] = in.readInt();
                    }
                    break;
            }
            return true;
        } catch (IOException e) {
        }
        resetSave(recordId);
        return false;
    }

    private static void resetSave(int recordId) {
        int row;
        switch (recordId) {
            case 0:
                if (missionScores == null) {
                    missionScores = new int[8][5];
                }
                for (row = 0; row < 8; row++) {
                    for (int col = 0; col < missionScores[row].length; col++) {
                        missionScores[row][col] = 0;
                    }
                }
                break;
            case 1:
                highestMission = 0;
                tutorialSeen = false;
                for (row = 0; row < 12; row++) {
                    missionTable[row][0] = 0;
                    missionTable[row][1] = 0;
                }
                break;
            case 2:
                for (row = 0; row < 10; row++) {
                    stats[row] = 0;
                }
                break;
        }
        writeSave(recordId);
    }

    private static void writeSave(int recordId) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            int row;
            switch (recordId) {
                case 0:
                    for (row = 0; row < 8; row++) {
                        for (int col = 0; col < missionScores[row].length; col++) {
                            out.writeInt(missionScores[row][col]);
                        }
                    }
                    break;
                case 1:
                    out.writeInt(highestMission);
                    out.writeBoolean(tutorialSeen);
                    for (row = 0; row < 12; row++) {
                        out.writeInt(missionTable[row][0]);
                        out.writeInt(missionTable[row][1]);
                    }
                    break;
                case 2:
                    for (row = 0; row < 10; row++) {
                        out.writeInt(stats[row]);
                    }
                    break;
            }
            Mid.saveRecord(saveFileNames[recordId], buffer);
            out.close();
            buffer.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showNotify() {
        showCount++;
        startSession();
    }

    public final void hideNotify() {
        if (startedLevel == 1) {
            startedLevel++;
            return;
        }
        hideCount++;
        startSession();
    }

    private void startSession() {
        if (activeDialog == null && strings != null && !showingMessage) {
            MidiPlayer.getInstance().stopAll();
            keyBuffer.reset();
            showingMessage = true;
        }
        if (soundReset) {
            shutdown();
            Mid.instance.quit();
        }
    }

    public final void paint(Graphics g) {
        if (startedLevel < 1) {
            if (paintCount < 20) {
                encodedStrings[paintCount] = unscramble(encodedStrings[paintCount]);
                paintCount++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if (bootImage != null) {
                g.drawImage(bootImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
        if (!running) {
            fillScreen(g, 0, 0, 240, 320, -16777216);
            return;
        }
        if (loading) {
            if (loadTotal > 0 && loadProgress <= loadTotal && loadProgress >= 0) {
                clearScreen(g);
                g.setColor(16777215);
                g.drawRect(5, 305, 229, 9);
                g.fillRect(7, 307, (loadProgress * 226) / loadTotal, 6);
            }
            return;
        }
        if (activeDialog != null) {
            activeDialog.paint(g);
            return;
        }
        if (hudDialog != null) {
            hudDialog.paint(g);
            return;
        }
        if (inUpdate) {
            return;
        }
        switch (screen) {
            case SCREEN_LOGO:
                drawReady = false;
                fillScreen(g, 0, 0, 240, 320, 16777215);
                switch (introStage) {
                    case 0:
                    case 4:
                        g.setColor(1118481);
                        g.fillRect(0, 0, 240, 320);
                        break;
                    case 1:
                        g.drawImage(logoMeng, 120, 160, 3);
                        break;
                    case 2:
                        g.drawImage(logoSplash, 120, 160, 3);
                        break;
                    case 3:
                        fillScreen(g, 0, 0, 240, 320, 0);
                        g.drawImage(logoPlayX, 120, 160, 3);
                        break;
                }
                drawReady = true;
                return;
            case SCREEN_SPLASH:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(splashImage, 120, 160, 3);
                fonts[0].drawWrapped(g, strings[1], 0, 240, 240, 320, 17);
                return;
            case SCREEN_MENU:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if (menuId != 8) {
                    g.drawImage(backgroundImage, 120, 160, 3);
                }
                g.setClip(0, 0, 240, 320);
                if (menuId == 14) {
                    fonts[0].drawWrapped(g, strings[41 + (selectedMission * 3)], 0, 0, 240, 64, 3);
                } else if (ScrollPager.listType == 3) {
                    fonts[0].drawWrapped(g, strings[(41 + (selectedMission * 3)) + 1], 0, 0, 240, 64, 3);
                } else {
                    fonts[0].drawWrapped(g, strings[stringIds[menuId]], 0, 0, 240, 64, 3);
                }
                ScrollPager menu = menuState;

                int y = menu.offset;
                for (int vi = 0; vi < menu.firstVisible; vi++) {
                    y += ScrollPager.itemSizes[vi] + ScrollPager.itemGap;
                }
                g.setClip(0, ScrollPager.viewLeft, 240, ScrollPager.viewLength);
                int index = menu.firstVisible;
                while (index <= menu.lastVisible) {
                    String text;
                    boolean selected = menu.showsSelection && index == menu.selectedIndex;
                    switch (ScrollPager.listType) {
                        case 0:
                            if (menuId == 2) {
                                text = Mid.languageNames[index];
                            } else if (currentItems[index] == 7 && menuId == 7) {
                                text = new StringBuffer().append(strings[currentItems[index]]).append(" ").toString();
                                if (Mid.soundOn) {
                                    text = new StringBuffer().append(text).append(strings[25]).toString();
                                } else {
                                    text = new StringBuffer().append(text).append(strings[26]).toString();
                                }
                            } else {
                                text = strings[currentItems[index]];
                            }
                            if (selected) {
                                g.drawImage(selectImage, 120, y, 17);
                            }
                            fonts[0].drawString(g, text, 60, y, 20);
                            break;
                        case 3:
                            fonts[0].drawString(g, new StringBuffer().append(index + 1).append(".").toString(), 30, y, 20);
                            text = new StringBuffer().append(missionScores[selectedMission][index] * 1000).append("").toString();
                            fonts[0].drawString(g, text, 80, y, 20);
                            break;
                        case 4:
                            if (selected) {
                                int t = 41 + (index * 3);
                                text = strings[40];
                                if (index <= highestMission) {
                                    text = strings[t + 2];
                                }
                                g.drawImage(missionImages[index], 120, 144, 3);
                                if (index > highestMission) {
                                    g.drawImage(missionImages[8], 120, 144, 3);
                                }
                                String header = new StringBuffer().append(strings[t + 0]).append("\n").append(strings[t + 1]).toString();
                                fonts[hudFontIndex].drawWrapped(g, header, 12, 54 + fonts[hudFontIndex].lineHeight, 216, 48, 3);
                                fonts[hudFontIndex].drawWrapped(g, text, 12, 176, 216, 80, 3);
                            }
                            break;
                        case 6:
                            if (menuId == 14) {
                                if (missionManager.rules[index].isSatisfied()) {
                                    checkboxSprite.drawGroup(g, 1, 12, y, 0);
                                } else {
                                    checkboxSprite.drawGroup(g, 0, 12, y, 0);
                                }
                                TileRule rule = missionManager.rules[index];
                                String label = rule.ruleType == -1 ? null : new StringBuffer().append(strings[66 + RuleSet.getRuleTable()[rule.ruleType][1]]).append("(").append(rule.found).append("/").append(rule.required).append(")").toString();
                                fonts[menuFontIndex].drawWrapped(g, label, 36, y, 216, 32, 20);
                                break;
                            }
                            if (missionTable[index][0] == 1) {
                                medalSprites.drawGroup(g, missionTable[index][3], 12, y, 0);
                            } else {
                                medalSprites.drawGroup(g, (missionTable[index][3] / 4) << 2, 12, y, 0);
                            }
                            fonts[menuFontIndex].drawWrapped(g, strings[currentItems[index]], 36, y, 192, ScrollPager.itemSizes[index], 20);
                            break;
                        case 7:
                            text = strings[currentItems[index]];
                            if (index == 0) {
                                int seconds = stats[0];
                                text = new StringBuffer().append(text).append(": ").append(Plane.formatNumber(seconds / 3600, 2)).toString();
                                int rem = seconds % 3600;
                                text = new StringBuffer().append(text).append(":").append(Plane.formatNumber(rem / 60, 2)).toString();
                                text = new StringBuffer().append(text).append(":").append(Plane.formatNumber(rem % 60, 2)).toString();
                            } else {
                                if (index == 8) {
                                    text = new StringBuffer().append(text).append(": ").append(stats[index]).toString();
                                } else {
                                    text = new StringBuffer().append(text).append(": ").append(stats[index]).toString();
                                }
                            }
                            fonts[menuFontIndex].drawString(g, text, 120, y, 3);
                            break;
                        case 8:
                            int itemY = y + (powerUpSprites.getGroupHeight(index) >> 1);
                            text = strings[currentItems[index]];
                            powerUpSprites.drawGroup(g, index, 120, itemY, 0);
                            fonts[menuFontIndex].drawWrapped(g, text, 0, itemY, 240, ScrollPager.itemSizes[index], 3);
                            break;
                    }
                    y += ScrollPager.itemSizes[index] + ScrollPager.itemGap;
                    index++;
                }
                if (menuId == 7) {
                    g.setClip(0, 0, 240, 320);
                }
                if (menu.overflows) {
                    menu.paint(g, 16777215);
                }
                drawHudHints(g, hudKeyMask);
                return;
            case SCREEN_GAME:
                paintPhase(g);
                return;
            case SCREEN_LEVEL_COMPLETE:
                g.drawImage(backgroundImage, 0, 0, 20);
                int rowHeight = fonts[bigFontIndex].lineHeight;
                fonts[0].drawWrapped(g, strings[79], 0, 0, 240, 64, 3);
                fonts[bigFontIndex].drawWrapped(g, strings[84], 0, 80, 240, rowHeight, 3);
                fonts[bigFontIndex].drawWrapped(g, new StringBuffer().append(kills).append("").toString(), 0, 100, 240, rowHeight, 3);
                fonts[bigFontIndex].drawWrapped(g, strings[85], 0, 130, 240, rowHeight, 3);
                long totalSeconds = playTime / 1000L;
                int hours = (int) (totalSeconds / 3600L);
                long remSeconds = totalSeconds % 3600L;
                int minutes = (int) (remSeconds / 60L);
                int seconds = (int) (remSeconds % 60L);
                String str = hours < 10 ? new StringBuffer().append("0").append(hours).toString() : new StringBuffer().append(hours).append("").toString();
                String timeTxt = new StringBuffer().append(str).append(":").toString();
                timeTxt = new StringBuffer().append(timeTxt).append(minutes < 10 ? new StringBuffer().append("0").append(minutes).toString() : new StringBuffer().append(minutes).append("").toString()).toString();
                timeTxt = new StringBuffer().append(timeTxt).append(":").toString();
                timeTxt = new StringBuffer().append(timeTxt).append(seconds < 10 ? new StringBuffer().append("0").append(seconds).toString() : new StringBuffer().append(seconds).append("").toString()).toString();
                fonts[bigFontIndex].drawWrapped(g, timeTxt, 0, 150, 240, rowHeight, 3);
                fonts[bigFontIndex].drawWrapped(g, strings[86], 0, 180, 240, rowHeight, 3);
                fonts[bigFontIndex].drawWrapped(g, new StringBuffer().append(accuracy).append("%").toString(), 0, 200, 240, rowHeight, 3);
                fonts[bigFontIndex].drawWrapped(g, strings[83], 0, 230, 240, rowHeight, 3);
                fonts[bigFontIndex].drawWrapped(g, new StringBuffer().append(score * 1000).append("").toString(), 0, 250, 240, rowHeight, 3);
                drawHudHints(g, hudKeyMask);
                return;
            case SCREEN_GAME_OVER:
                g.drawImage(backgroundImage, 0, 0, 20);
                fonts[0].drawString(g, strings[80], 120, 80, 3);
                fonts[0].drawString(g, strings[81], 120, 160, 3);
                drawHudHints(g, hudKeyMask);
                return;
            case SCREEN_FINAL_COMPLETE:
                fillScreen(g, 0, 0, 240, 320, 0);
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 120, 160, 3);
                }
                fonts[0].drawWrapped(g, new StringBuffer().append(strings[82]).append("\n").append(strings[93]).toString(), 0, 0, 240, 320, 3);
                drawHudHints(g, hudKeyMask);
                return;
            case SCREEN_HELP:
                fillScreen(g, 0, 0, 240, 320, 0);
                fonts[0].drawWrapped(g, strings[122], 0, 0, 240, 64, 3);
                g.drawImage(tutorialImages[tutorialIndex], 120, 106, 3);
                fonts[hudFontIndex].drawWrapped(g, strings[124 + tutorialIndex], 12, 144, 216, 144, 3);
                drawHudHints(g, hudKeyMask);
                return;
            default:
                return;
        }
    }

    private void paintPhase(Graphics g) {
        switch (phase) {
            case 0:
                clearScreen(g);
                fonts[0].drawString(g, strings[1], 120, 160, 3);
                return;
            case 1:
            case 2:
            case 3:
                fillScreen(g, 0, 0, 240, 320, 16711680);
                worldMap.render(g, -Viewport.pixelOffsetX(), -Viewport.pixelOffsetY());
                if (actors != null) {
                    for (int i = 0; i < MAX_ACTORS; i++) {
                        if (actors[i] != null) {
                            actors[i].draw(g);
                        }
                    }
                }
                g.setClip(0, 0, 240, 320);
                for (int i = 0; i < 4; i++) {
                    if (smokeTimes[i] != -1L) {
                        int id = smokeShotSprite.drawFrame(g, gameTime - smokeTimes[i], smokeXs[i] - Viewport.getOffsetX(), smokeYs[i] - Viewport.getOffsetY(), false);
                        if (id == -1) {
                            smokeTimes[i] = -1L;
                        }
                    }
                }
                if (phase == 3 && (gameTime / 200) % 2 == 0) {
                    fonts[0].drawWrapped(g, strings[79], 0, 0, 240, 64, 3);
                }
                plane.render(g);
                return;
            default:
                return;
        }
    }
    // endregion

    // region Paint helpers
    public static void fillScreen(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    // soft key labels: bits 1 and 0x10 pick the left label, the others the right one
    public static void drawHudHints(Graphics g, int mask) {
        g.setClip(0, 0, 240, 320);
        if (activeDialog != null) {
            fonts[0].drawString(g, strings[27], 12, 320, 36);
            return;
        }
        if (screen == SCREEN_GAME_OVER) {
            fonts[0].drawString(g, strings[25], 12, 320, 36);
            fonts[0].drawString(g, strings[26], 228, 320, 40);
            return;
        }
        if (screen == SCREEN_HELP) {
            if (tutorialIndex > 0) {
                fonts[0].drawString(g, strings[29], 228, 320, 40);
            }
            if (tutorialIndex < 6) {
                fonts[0].drawString(g, strings[123], 12, 320, 36);
                return;
            }
            fonts[0].drawString(g, strings[5], 12, 320, 36);
            return;
        }
        if (screen != SCREEN_LEVEL_COMPLETE && screen != SCREEN_FINAL_COMPLETE) {
            if (showTopHints) {
                if ((mask & 1) == 1) {
                    fonts[0].drawString(g, strings[27], 12, 320, 36);
                } else if ((mask & 0x10) == 16) {
                    fonts[0].drawString(g, strings[25], 12, 320, 36);
                }
            }
            if (showSideHints) {
                if ((mask & 0x20) == 32) {
                    fonts[0].drawString(g, strings[26], 228, 320, 40);
                    return;
                }
                if ((mask & 2) == 2) {
                    fonts[0].drawString(g, strings[28], 228, 320, 40);
                    return;
                }
                if ((mask & 4) == 4) {
                    fonts[0].drawString(g, strings[29], 228, 320, 40);
                    return;
                }
                if ((mask & 8) == 8) {
                    fonts[0].drawString(g, strings[24], 228, 320, 40);
                    return;
                }
                if ((mask & 0x40) == 64) {
                    fonts[0].drawString(g, strings[30], 228, 320, 40);
                }
            }
            return;
        }
        fonts[0].drawString(g, strings[27], 12, 320, 36);
    }

    private static void clearScreen(Graphics g) {
        fillScreen(g, 0, 0, 240, 320, 0);
    }

    private static void setPhase(byte nextPhase) {
        if (nextPhase == 2) {
            resumePhase = phase;
        } else if (nextPhase == 3) {
            phaseStart = gameTime;
            clearKeys();
        } else if (nextPhase == 1) {
            MidiPlayer.getInstance().stopAll();
            playTrack(gameTrack, true, true, false);
        }
        phase = nextPhase;
    }
    // endregion

    // region Screen lifecycle
    private void applyScreen() {
        if (screen == nextScreen) {
            return;
        }
        keyBuffer.reset();
        switch (screen) {
            case SCREEN_LOGO:
                logoPlayX = null;
                logoSplash = null;
                logoMeng = null;
                break;
            case SCREEN_SPLASH:
                splashImage = null;
                break;
            case SCREEN_MENU:
                if (menuId != 7 && imagesLoaded) {
                    missionImages = null;
                    medalSprites = null;
                    System.gc();
                    imagesLoaded = false;
                }
                break;
            case SCREEN_GAME:
                if (phase != 2) {
                    unloadAssets();
                }
                break;
            case SCREEN_LEVEL_COMPLETE:
                backgroundImage = null;
                break;
            case SCREEN_GAME_OVER:
                backgroundImage = null;
                break;
            case SCREEN_FINAL_COMPLETE:
                backgroundImage = null;
                break;
            case SCREEN_HELP:
                if (tutorialImages != null) {
                    for (int i = 0; i < 7; i++) {
                        tutorialImages[i] = null;
                    }
                }
                tutorialImages = null;
                tutorialSeen = true;
                writeSave(1);
                break;
        }
        byte target = nextScreen;
        switch (target) {
            case SCREEN_LOGO:
                loadLogos();
                break;
            case SCREEN_SPLASH:
                loading = true;
                loadProgress = 0;
                loadTotal = 4;
                pumpLoading();
                loadSave(1);
                pumpLoading();
                loadSave(0);
                pumpLoading();
                loadSave(2);
                pumpLoading();
                splashImage = ResourceLoader.getInstance().loadImage("splash.png");
                pumpLoading();
                loading = false;
                splashStart = gameTime;
                playTrack(menuTrack, true, true, false);
                break;
            case SCREEN_MENU:
                if (menuId != 7) {
                    loadMissionImages();
                    playTrack(menuTrack, false, true, false);
                }
                break;
            case SCREEN_GAME:
                if (menuId != 7) {
                    loading = true;
                    loadTotal = ((8 + GameData.targetNames.length) + GameData.bombNames.length);
                    loadProgress = 0;
                    pumpLoading();
                    tileMap = new TileMap((byte) 2, (byte) 1);
                    tileMap.load("map", selectedMission);
                    pumpLoading();
                    tileMap.loadSprite(0, "tileset.png");
                    pumpLoading();
                    if (worldMap == null) {
                        worldMap = new Viewport();
                    }
                    worldMap.init();
                    pumpLoading();
                    targetSprites = new Sprite[GameData.targetNames.length];
                    for (int i = 0; i < targetSprites.length; i++) {
                        if (GameData.targetNames[i] != null) {
                            targetSprites[i] = new Sprite(ResourceLoader.getInstance().loadBytes(GameData.targetNames[i], false), 0, 1, true);
                        }
                        pumpLoading();
                    }
                    bombSprites = new Sprite[GameData.bombNames.length];
                    smokeShotSprite = new Sprite(ResourceLoader.getInstance().loadImageFrames("smokeshot", 4), 4, 150);
                    smokeBuildingsSprite = new Sprite(ResourceLoader.getInstance().loadImageFrames("smokebuildings", 4), 4, 200);
                    for (int i = 0; i < bombSprites.length; i++) {
                        bombSprites[i] = new Sprite(ResourceLoader.getInstance().loadBytes(GameData.bombNames[i], false), 0, 1, true);
                        pumpLoading();
                    }
                    if (backgroundImage == null) {
                        backgroundImage = ResourceLoader.getInstance().loadImage("mbg.png");
                    }
                    buildingSprite = new Sprite(ResourceLoader.getInstance().loadBytes("buildings", false), 0, 1, true);
                    pumpLoading();
                    checkboxSprite = new Sprite(ResourceLoader.getInstance().loadBytes("checkbox", false), 0, 1, true);
                    pumpLoading();
                    fxSprite = new Sprite(ResourceLoader.getInstance().loadBytes("fx", false), 0, 1, true);
                    pumpLoading();
                    crosshairSprite = new Sprite(ResourceLoader.getInstance().loadBytes("crosshair", false), 0, 1, true);
                    pumpLoading();
                    loading = false;
                    score = 0;
                    kills = 0;
                    hits = 0;
                    misses = 0;
                    accuracy = 0;
                    playTime = 0L;
                    if (plane == null) {
                        plane = new Plane();
                    }
                    plane.reset();
                    actors = new Actor[MAX_ACTORS];
                    tileMap.spawnObjects();
                    worldMap.scroll();
                    if (missionManager == null) {
                        missionManager = new RuleSet();
                    }
                    missionManager.init(selectedMission, actors);
                    loadSave(2);
                    for (int i = 0; i < 4; i++) {
                        smokeTimes[i] = -1L;
                    }
                    setPhase((byte) 0);
                    keyBuffer.reset();
                    clearKeys();
                    currentTime();
                }
                break;
            case SCREEN_LEVEL_COMPLETE:
                loading = true;
                loadProgress = 0;
                loadTotal = 2;
                pumpLoading();
                backgroundImage = ResourceLoader.getInstance().loadImage("mcbg.png");
                pumpLoading();
                loading = false;
                break;
            case SCREEN_GAME_OVER:
                showTopHints = true;
                showSideHints = true;
                stopAllTracks();
                loading = true;
                loadProgress = 0;
                loadTotal = 2;
                pumpLoading();
                backgroundImage = ResourceLoader.getInstance().loadImage("gameover.png");
                pumpLoading();
                loading = false;
                break;
            case SCREEN_FINAL_COMPLETE:
                loading = true;
                loadProgress = 0;
                loadTotal = 2;
                pumpLoading();
                backgroundImage = ResourceLoader.getInstance().loadImage("youwin.png");
                pumpLoading();
                loading = false;
                break;
            case SCREEN_HELP:
                loading = true;
                loadProgress = 0;
                loadTotal = 7;
                pumpLoading();
                tutorialImages = new Image[7];
                for (int i = 0; i < 7; i++) {
                    tutorialImages[i] = ResourceLoader.getInstance().loadImage(new StringBuffer().append("tuto_").append(i).append(".png").toString());
                    pumpLoading();
                }
                loading = false;
                tutorialIndex = 0;
                showTopHints = true;
                showSideHints = true;
                break;
        }
        screen = target;
    }

    private static void markIntro(int i) {
        introStart = gameTime;
        introStage++;
    }
    // endregion

    // region Actor spawns
    private static int findActorSlot(byte state, byte type) {
        int slot = 0;
        if (state == 2) {
            for (int i = 0; i < MAX_ACTORS; i++) {
                if (actors[i] == null) {
                    slot = i;
                    i = MAX_ACTORS;
                } else if (actors[i].getState() != 2) {
                    slot = i;
                    i = MAX_ACTORS;
                }
            }
            for (int i = MAX_ACTORS - 1; i > slot; i--) {
                actors[i] = actors[i - 1];
            }
            return slot;
        } else if (state == 0) {
            byte rank = Actor.ORDER_REMAP[type];
            for (int i = 0; i < MAX_ACTORS; i++) {
                if (actors[i] == null) {
                    slot = i;
                    i = MAX_ACTORS;
                } else if (actors[i].getState() == 0) {
                    byte nextRank = Actor.ORDER_REMAP[actors[i].getType()];
                    if (nextRank > rank) {
                        slot = i;
                        i = MAX_ACTORS;
                    }
                }
            }
            for (int i = MAX_ACTORS - 1; i > slot; i--) {
                actors[i] = actors[i - 1];
            }
            return slot;
        } else {
            while (slot < MAX_ACTORS && actors[slot] != null) {
                slot++;
            }
            return slot;
        }
    }

    public static void spawnBomb(int x, int y, int angle, byte variant) {
        if (actors == null) {
            return;
        }
        int slot = findActorSlot((byte) 3, variant);
        if (slot < MAX_ACTORS) {
            actors[slot] = new Actor();
            actors[slot].setPosition(x, y, angle);
            actors[slot].setStateAndType((byte) 3, variant);
        }
    }

    public static void spawnBlast(int x, int y, byte variant) {
        if (actors == null) {
            return;
        }
        int slot = findActorSlot((byte) 5, variant);
        if (slot < MAX_ACTORS) {
            actors[slot] = new Actor();
            actors[slot].setPosition(x, y, 0);
            actors[slot].setStateAndType((byte) 5, variant);
        }
    }

    public static void spawnTimedEffect(int x, int y) {
        if (actors == null) {
            return;
        }
        int slot = findActorSlot((byte) 6, (byte) 0);
        if (slot < MAX_ACTORS) {
            actors[slot] = new Actor();
            actors[slot].setPosition(x, y, 0);
            actors[slot].setStateAndType((byte) 6, (byte) 0);
            actors[slot].setStateStart(gameTime);
        }
    }

    public static void spawnBuilding(int x, int y, byte variant) {
        if (actors == null) {
            return;
        }
        int slot = findActorSlot((byte) 2, variant);
        if (slot < MAX_ACTORS) {
            actors[slot] = new Actor();
            actors[slot].setPosition(x, y, 0);
            actors[slot].setStateAndType((byte) 2, variant);
        }
    }

    public static void spawnTarget(int x, int y, byte type, int angle, int pickupType, int orderBits) {
        if (actors == null) {
            return;
        }
        int slot = findActorSlot((byte) 0, type);
        if (slot < MAX_ACTORS) {
            actors[slot] = new Actor();
            actors[slot].setPosition(x, y, angle);
            actors[slot].setStateAndType((byte) 0, type);
            actors[slot].setOrder(pickupType, orderBits, false);
        }
    }

    public static void spawnFlak(int x, int y, int angle, int type) {
        if (actors == null) {
            return;
        }
        int slot = findActorSlot((byte) 4, (byte) -1);
        int idx = (((angle / 15) + 1) % 24) / 2;
        int ang = idx * 30;
        if (type == 0 || type == 1 || type == 2) {
            ang = (ang + 45) % 360;
        }
        int sx = x + ((Actor.GUN_OFFSETS[type] * Trig.cos(ang)) >> 10);
        int sy = y - ((Actor.GUN_OFFSETS[type] * Trig.sin(ang)) >> 10);
        if (slot < MAX_ACTORS) {
            actors[slot] = new Actor();
            actors[slot].setPosition(sx, sy, angle);
            actors[slot].setStateAndType((byte) 4, (byte) -1);
        }
        if (type == 0 || type == 1 || type == 2) {
            int slot2 = findActorSlot((byte) 4, (byte) -1);
            idx = (((angle / 15) + 1) % 24) / 2;
            ang = idx * 30;
            int pangle = ((ang + 360) - 45) % 360;
            int px = x + ((Actor.GUN_OFFSETS[type] * Trig.cos(pangle)) >> 10);
            int py = y - ((Actor.GUN_OFFSETS[type] * Trig.sin(pangle)) >> 10);
            if (slot2 < MAX_ACTORS) {
                actors[slot2] = new Actor();
                actors[slot2].setPosition(px, py, angle);
                actors[slot2].setStateAndType((byte) 4, (byte) -1);
            }
        }
    }

    public static void spawnPickup(int x, int y, int type) {
        if (actors == null) {
            return;
        }
        int slot = findActorSlot((byte) 1, (byte) -1);
        if (slot < MAX_ACTORS) {
            actors[slot] = new Actor();
            actors[slot].setPosition(x, y, 0);
            actors[slot].setStateAndType((byte) 1, (byte) type);
        }
    }
    // endregion

    // region Input/state
    private static void changeScreen(byte nextMenuId, byte hintMask, int itemMode, boolean pushState) {
        keyBuffer.reset();
        clearKeys();
        if (pushState) {
            pushSaveState();
        } else {
            saveDepth = -1;
        }
        menuId = nextMenuId;
        hudKeyMask = hintMask;
        setupItems(itemMode);
        if (itemMode == 5) {
            currentItems = null;
            ScrollPager.listType = itemMode;
            return;
        } else if (itemMode == 7) {
            int[] rows = new int[currentItems.length];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = fonts[menuFontIndex].lineHeight;
            }
            menuState.initDefault(itemMode, menuRect, rows, 6, true, 0, false);
            return;
        }
        int[] rows;
        if (itemMode == 6) {
            if (nextMenuId == 14) {
                rows = new int[missionManager.rules.length];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = 32;
                }
            } else {
                rows = new int[currentItems.length];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = fonts[menuFontIndex].lineHeight * 3;
                }
            }
            menuState.initDefault(itemMode, menuRect, rows, 6, false, 1, true);
        } else if (itemMode == 8) {
            rows = new int[currentItems.length];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = fonts[menuFontIndex].lineHeight << 3;
            }
            menuState.initDefault(itemMode, menuRect, rows, 6, false, 1, true);
        } else if (nextMenuId == 8) {
            rows = new int[currentItems.length];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = 211;
            }
            menuState.initDefault(itemMode, menuRect, rows, 6, true, 0, false);
            if (highestMission == 8) {
                highestMission--;
            }
            // open the mission list on the highest unlocked mission
            ScrollPager menu = menuState;
            int current = highestMission;
            menu.firstVisible = current;
            menu.lastVisible = current;
            menu.offset = (ScrollPager.viewLeft + ScrollPager.viewLength) - ScrollPager.totalLength(menu.lastVisible, false);
            menu.selectedIndex = current;
        } else {
            rows = new int[currentItems.length];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = fonts[0].lineHeight;
            }
            menuState.initDefault(itemMode, menuRect, rows, 6, true, 0, false);
        }
    }

    private static void setupItems(int screenLevel) {
        if (screenLevel == 3) {
            currentItems = new short[missionScores[selectedMission].length];
        } else if (screenLevel == 6 && menuId == 14) {
            currentItems = new short[missionScores[selectedMission].length];
        } else if (menuId == 8 || menuId == 5) {
            currentItems = new short[8];
            int i = 0;
            while (i < 8) {
                currentItems[i] = (short) (41 + (i * 3));
                i++;
            }
        } else if (menuId == 10) {
            currentItems = new short[4];
            for (int i = 0; i < 4; i++) {
                currentItems[i] = (short) (i + 115);
            }
        } else if (menuId == 11) {
            currentItems = new short[9];
            for (int i = 0; i < 9; i++) {
                currentItems[i] = (short) (i + 98);
            }
        } else if (menuId == 12) {
            currentItems = new short[12];
            for (int i = 0; i < 12; i++) {
                currentItems[i] = (short) (i + 100);
            }
        } else {
            currentItems = menuItemIds[menuId];
        }
        switch (menuId) {
            case 8:
                menuRect[0] = 0;
                menuRect[1] = 54;
                menuRect[2] = 240;
                menuRect[3] = 202 + (fonts[hudFontIndex].lineHeight << 1);
                break;
            case 10:
            case 14:
                menuRect[0] = 0;
                menuRect[1] = 61;
                menuRect[2] = 240;
                menuRect[3] = 198;
                break;
            default:
                menuRect[0] = 60;
                menuRect[1] = 61;
                menuRect[2] = 180;
                menuRect[3] = 198;
                break;
        }
        showTopHints = (hudKeyMask & 1) == 1 || (hudKeyMask & 0x10) == 16;
        showSideHints = (hudKeyMask & 0x20) == 32 || (hudKeyMask & 2) == 2 || (hudKeyMask & 4) == 4 || (hudKeyMask & 8) == 8 || (hudKeyMask & 0x40) == 64;
    }

    // each entry: menu id, hint mask, selected index, scroll offset
    private static void pushSaveState() {
        if (saveDepth >= 3) {
            return;
        }
        saveDepth++;
        int offset = saveDepth * 10;
        saveBuffer[offset] = menuId;
        saveBuffer[offset + 1] = hudKeyMask;
        putInt(saveBuffer, offset + 2, menuState.selectedIndex);
        putInt(saveBuffer, offset + 6, menuState.offset);
    }

    private static void putInt(byte[] b, int offset, int v) {
        b[offset] = (byte) (v >> 24);
        b[offset + 1] = (byte) ((v >> 16) & 255);
        b[offset + 2] = (byte) ((v >> 8) & 255);
        b[offset + 3] = (byte) (v & 255);
    }

    private static int getInt(byte[] b, int offset) {
        return (b[offset] & 255) << 24 | (b[offset + 1] & 255) << 16 | (b[offset + 2] & 255) << 8 | b[offset + 3] & 255;
    }

    private void restoreState(int steps) {
        int offset = saveDepth * 10;
        menuId = saveBuffer[offset];
        hudKeyMask = saveBuffer[offset + 1];
        menuState.selectedIndex = getInt(saveBuffer, offset + 2);
        menuState.offset = getInt(saveBuffer, offset + 6);
        saveDepth--;
        setupItems(0);
        int[] heights = new int[currentItems.length];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = fonts[0].lineHeight;
        }
        menuState.init(0, menuRect, heights, 6, true, 0, false, menuState.selectedIndex, menuState.offset);
        clearKeys();
    }

    private static void stopAllTracks() {
        MidiPlayer.getInstance().stopAll();
        for (int i = 0; i < 2; i++) {
            trackStarted[i] = false;
        }
    }

    public static void resumeTracks() {
        if (Mid.soundOn) {
            MidiPlayer.getInstance().stopAll();
            for (int i = 0; i < 2; i++) {
                if (trackStarted[i]) {
                    MidiPlayer.getInstance().play(i, true);
                }
            }
        }
    }

    private static void playTrack(byte trackId, boolean stopOthers, boolean loop, boolean force) {
        if (Mid.soundOn && trackId != currentTrack) {
            trackStarted[trackId] = true;
            if (stopOthers) {
                MidiPlayer.getInstance().stopAll();
            }
            MidiPlayer.getInstance().play(trackId, true);
        }
    }

    // a short tone per effect, when sound is on
    public static void playSound(int id) {
        if (Mid.soundOn) {
            try {
                Manager.playTone(72 + id * 2, 80, 60);
            } catch (Exception e) {
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (!loading && inputEnabled) {
            keyBuffer.pressKey(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (!loading && inputEnabled) {
            keyBuffer.releaseKey(keyCode);
        }
    }

    public final void handleKeyChar(char key) {
        switch (screen) {
            case SCREEN_MENU:
                menuState.stopScroll();
                if (menuState.wrapAround) {
                    switch (key) {
                        case '\u0002':
                        case '\u0003':
                        case '\u0004':
                        case '\u0005':
                        case '\u0006':
                        case '2':
                        case '4':
                        case '5':
                        case '6':
                        case '8':
                            releaseKey((byte) KEY_LEFT);
                            releaseKey((byte) KEY_RIGHT);
                            releaseKey((byte) KEY_UP);
                            releaseKey((byte) KEY_DOWN);
                            break;
                    }
                }
                return;
            case SCREEN_GAME:
                if (phase != 3) {
                    switch (key) {
                        case '\u0002':
                        case '5':
                            releaseKey((byte) KEY_FIRE);
                            break;
                        case '\u0003':
                        case '4':
                            releaseKey((byte) KEY_LEFT);
                            return;
                        case '\u0004':
                        case '6':
                            releaseKey((byte) KEY_RIGHT);
                            return;
                        case '\u0005':
                        case '2':
                            releaseKey((byte) KEY_UP);
                            return;
                        case '\u0006':
                        case '8':
                            releaseKey((byte) KEY_DOWN);
                            return;
                    }
                }
                return;
        }
    }

    private void handleMenuAction(int action) {
        switch (menuId) {
            case 5:
                selectedMission = menuState.selectedIndex;
                changeScreen((byte) 15, (byte) 4, 3, true);
                return;
            case 8:
                selectedMission = menuState.selectedIndex;
                stopAllTracks();
                if (tutorialSeen) {
                    nextScreen = SCREEN_GAME;
                    return;
                }
                nextScreen = SCREEN_HELP;
                return;
            default:
                switch (action) {
                    case 5:
                        changeScreen((byte) 8, (byte) 5, 4, true);
                        return;
                    case 6:
                        changeScreen((byte) 1, (byte) 5, 0, true);
                        return;
                    case 7:
                        if (menuId == 7) {
                            Mid.soundOn = !Mid.soundOn;
                            return;
                        }
                        changeScreen((byte) 3, (byte) 5, 0, true);
                        return;
                    case 8:
                        changeScreen((byte) 2, (byte) 5, 0, true);
                        return;
                    case 10:
                        changeScreen((byte) 5, (byte) 5, 0, true);
                        return;
                    case 11:
                        pushSaveState();
                        try {
                            if (MenuScreen.run(1, 1, strings[Mid.version].toCharArray(), strings[11].toCharArray(), fonts[hudFontIndex], this, 3) != 1) {
                                restoreState(0);
                                return;
                            }
                            Mid.instance.platformRequest(Mid.targetUrl);
                            running = false;
                            frameDirty = false;
                            soundReset = true;
                        } catch (Exception e) {
                            restoreState(0);
                        }
                        return;
                    case 16:
                        changeScreen((byte) 4, (byte) 5, 0, true);
                        return;
                    case 17:
                        MenuScreen.run(0, 1, strings[119].toCharArray(), strings[17].toCharArray(), fonts[hudFontIndex], this, 4);
                        return;
                    case 18:
                        MenuScreen.run(0, 1, strings[112].toCharArray(), strings[18].toCharArray(), fonts[hudFontIndex], this, 4);
                        return;
                    case 19:
                        advanceProgress(1);
                        writeSave(1);
                        MenuScreen.run(0, 1, strings[20].toCharArray(), strings[19].toCharArray(), fonts[hudFontIndex], this, 4);
                        return;
                    case 22:
                        inputEnabled = false;
                        timeMarker = gameTime;
                        nextScreen = SCREEN_GAME;
                        setPhase(resumePhase);
                        inputEnabled = true;
                        return;
                    case 23:
                        if (MenuScreen.run(1, 1, strings[32].toCharArray(), strings[23].toCharArray(), fonts[menuFontIndex], this, 48) == 1) {
                            unloadAssets();
                            loadMissionImages();
                            changeScreen((byte) 0, (byte) 65, 0, false);
                            if (Mid.soundOn) {
                                playTrack(menuTrack, true, true, false);
                            }
                            return;
                        }
                        showSideHints = false;
                        return;
                    case 25:
                        if (!Mid.soundOn) {
                            Mid.soundOn = true;
                            if (saveDepth >= 0) {
                                playTrack(menuTrack, true, true, false);
                            }
                        }
                        if (saveDepth >= 0) {
                            restoreState(0);
                            return;
                        }
                        nextScreen = SCREEN_SPLASH;
                        return;
                    case 26:
                        Mid.soundOn = false;
                        MidiPlayer.getInstance().stopAll();
                        if (saveDepth >= 0) {
                            restoreState(0);
                            return;
                        }
                        nextScreen = SCREEN_SPLASH;
                        return;
                    case 30:
                        pushSaveState();
                        if (MenuScreen.run(1, 1, strings[33].toCharArray(), null, fonts[hudFontIndex], this, 48) == 1) {
                            running = false;
                            return;
                        }
                        restoreState(0);
                        return;
                    case 35:
                        changeScreen((byte) 13, (byte) 5, 0, true);
                        return;
                    case 65:
                        changeScreen((byte) 14, (byte) 4, 6, true);
                        return;
                    case 94:
                        if (MenuScreen.run(1, 1, strings[31].toCharArray(), strings[34].toCharArray(), fonts[menuFontIndex], this, 48) == 1) {
                            resetSave(1);
                            resetSave(0);
                            resetSave(2);
                            MenuScreen.run(0, 1, strings[95].toCharArray(), strings[94].toCharArray(), fonts[menuFontIndex], this, 1);
                            return;
                        }
                        return;
                    case 96:
                        changeScreen((byte) 9, (byte) 5, 0, true);
                        return;
                    case 97:
                        loadSave(2);
                        changeScreen((byte) 11, (byte) 4, 7, true);
                        return;
                    case 99:
                        changeScreen((byte) 12, (byte) 4, 6, true);
                        return;
                    case 114:
                        changeScreen((byte) 10, (byte) 4, 8, true);
                        return;
                    default:
                        return;
                }
        }
    }

    public final void gameLoop() {
        keyBuffer.reset();
        lastFrameTime = currentTime();
        frameAccumulator = 0;
        running = true;
        while (running) {
            frameDirty = false;
            frameAccumulator = (int) (frameAccumulator + tickDelta());
            // fixed 40 ms logic steps
            while (frameAccumulator >= 40 && running) {
                frameDirty = true;
                try {
                    inUpdate = true;
                    applyScreen();
                    if (screen != SCREEN_MENU || menuId != 7) {
                        gameTime += 40L;
                    }
                    if (keyBuffer != null && inputEnabled && !loading) {
                        switch (screen) {
                            case SCREEN_MENU:
                                // keep scrolling while up or down is held
                                if (gameTime > nextInputTime) {
                                    if (heldKeys[KEY_UP] == 1) {
                                        menuState.handleKey('\u0005', gameTime);
                                    } else if (heldKeys[KEY_DOWN] == 1) {
                                        menuState.handleKey('\u0006', gameTime);
                                    }
                                    if (menuState.scrollMode == 1) {
                                        nextInputTime = gameTime;
                                        break;
                                    }
                                    nextInputTime = gameTime + 320L;
                                }
                                break;
                            default:
                                break;
                        }
                        while (keyBuffer.available) {
                            char key = keyBuffer.readNext();
                            switch (keyBuffer.keyKind) {
                                case 0:
                                    switch (screen) {
                                        case SCREEN_LOGO:
                                            if (cheatMatch != -1 && key == cheatCodes[cheatMatch][cheatPos]) {
                                                if (cheatMatch != -1 && ++cheatPos == cheatCodes[cheatMatch].length) {
                                                    cheatDone[cheatMatch] = true;
                                                    cheatMatch = -1;
                                                }
                                                break;
                                            }
                                            cheatMatch = -1;
                                            for (byte i = 0; i < cheatCount; i++) {
                                                if (key == cheatCodes[i][0]) {
                                                    cheatMatch = i;
                                                    cheatPos = 1;
                                                }
                                            }
                                            break;
                                        case SCREEN_SPLASH:
                                            if (key == '5') {
                                                nextScreen = SCREEN_MENU;
                                                changeScreen((byte) 0, (byte) 65, 0, false);
                                            }
                                            break;
                                        case SCREEN_MENU:
                                            menuState.handleKey(key, gameTime);
                                            if (menuState.scrollMode == 1) {
                                                nextInputTime = gameTime;
                                            } else {
                                                nextInputTime = gameTime + 320L;
                                            }
                                            switch (key) {
                                                case '\u0000':
                                                case '\u0002':
                                                case '5':
                                                    if (showTopHints) {
                                                        handleMenuAction(currentItems[menuState.selectedIndex]);
                                                    }
                                                    break;
                                                case '\u0001':
                                                    if (showSideHints) {
                                                        if (saveDepth >= 0) {
                                                            restoreState(0);
                                                        } else if (menuId == 0) {
                                                            handleMenuAction(30);
                                                        }
                                                    }
                                                    break;
                                                case '\u0003':
                                                case '4':
                                                    if (menuState.wrapAround) {
                                                        pressKey((byte) KEY_LEFT);
                                                    }
                                                    break;
                                                case '\u0004':
                                                case '6':
                                                    if (menuState.wrapAround) {
                                                        pressKey((byte) KEY_RIGHT);
                                                    }
                                                    break;
                                                case '\u0005':
                                                case '2':
                                                    if (menuState.wrapAround) {
                                                        pressKey((byte) KEY_UP);
                                                    }
                                                    break;
                                                case '\u0006':
                                                case '8':
                                                    if (menuState.wrapAround) {
                                                        pressKey((byte) KEY_DOWN);
                                                    }
                                                    break;
                                            }
                                            break;
                                        case SCREEN_GAME:
                                            if (phase != 3) {
                                                if (phase == 0) {
                                                    if (key == '5') {
                                                        setPhase((byte) 1);
                                                        timeMarker = gameTime;
                                                        currentTime();
                                                    }
                                                } else {
                                                    switch (key) {
                                                        case '\u0001':
                                                            playTime += gameTime - timeMarker;
                                                            stopAllTracks();
                                                            if (phase != 2) {
                                                                setPhase((byte) 2);
                                                            }
                                                            clearKeys();
                                                            nextScreen = SCREEN_MENU;
                                                            changeScreen((byte) 7, (byte) 1, 0, false);
                                                            break;
                                                        case '\u0002':
                                                        case '5':
                                                            pressKey((byte) KEY_FIRE);
                                                            break;
                                                        case '\u0003':
                                                        case '4':
                                                            pressKey((byte) KEY_LEFT);
                                                            break;
                                                        case '\u0004':
                                                        case '6':
                                                            pressKey((byte) KEY_RIGHT);
                                                            break;
                                                        case '\u0005':
                                                        case '2':
                                                            pressKey((byte) KEY_UP);
                                                            break;
                                                        case '\u0006':
                                                        case '8':
                                                            pressKey((byte) KEY_DOWN);
                                                            break;
                                                    }
                                                }
                                            }
                                            break;
                                        case SCREEN_LEVEL_COMPLETE:
                                            if (key == '\u0000') {
                                                stats[2]++;
                                                stats[8] = ((stats[8] * stats[9]) + accuracy) / (stats[9] + 1);
                                                stats[9]++;
                                                stats[0] += (int) (playTime / 1000L);
                                                advanceProgress(8);
                                                if (selectedMission == highestMission) {
                                                    advanceProgress(7);
                                                    advanceProgress(11);
                                                    highestMission++;
                                                }
                                                writeSave(1);
                                                writeSave(2);
                                                if (highestMission == 8) {
                                                    highestMission = 7;
                                                    nextScreen = SCREEN_FINAL_COMPLETE;
                                                } else {
                                                    nextScreen = SCREEN_MENU;
                                                    changeScreen((byte) 0, (byte) 65, 0, false);
                                                    changeScreen((byte) 8, (byte) 5, 4, true);
                                                }
                                            }
                                            break;
                                        case SCREEN_GAME_OVER:
                                            if (key != '\u0000' && key != '\u0001') {
                                                break;
                                            }
                                            inputEnabled = false;
                                            advanceProgress(11);
                                            writeSave(1);
                                            if (key == '\u0000') {
                                                stats[0] += (int) (playTime / 1000L);
                                                stats[8] = ((stats[8] * stats[9]) + accuracy) / (stats[9] + 1);
                                                stats[9]++;
                                                writeSave(2);
                                                nextScreen = SCREEN_GAME;
                                            } else {
                                                stats[0] += (int) (playTime / 1000L);
                                                stats[8] = ((stats[8] * stats[9]) + accuracy) / (stats[9] + 1);
                                                stats[9]++;
                                                writeSave(2);
                                                nextScreen = SCREEN_MENU;
                                                changeScreen((byte) 0, (byte) 65, 0, false);
                                            }
                                            inputEnabled = true;
                                            break;
                                        case SCREEN_FINAL_COMPLETE:
                                            if (key == '\u0000') {
                                                nextScreen = SCREEN_MENU;
                                                changeScreen((byte) 0, (byte) 65, 0, false);
                                            }
                                            break;
                                        case SCREEN_HELP:
                                            if (key != '5' && key != '\u0000' && key != '\u0002') {
                                                if (key == '\u0001') {
                                                    tutorialIndex = Math.max(0, tutorialIndex - 1);
                                                }
                                                break;
                                            }
                                            if (tutorialIndex == 6) {
                                                nextScreen = SCREEN_GAME;
                                                break;
                                            }
                                            tutorialIndex = Math.min(6, tutorialIndex + 1);
                                            break;
                                    }
                                    break;
                                case 1:
                                    handleKeyChar(key);
                                    break;
                                default:
                                    continue;
                            }
                            keyBuffer.keyKind = -100;
                        }
                    }
                    if (showingMessage) {
                        playTime += gameTime - timeMarker;
                        MenuScreen.runDialog(1, 3, strings[21].toCharArray(), null, fonts[0], Mid.canvas, 1);
                        showingMessage = false;
                        currentTime();
                        timeMarker = gameTime;
                        showTopHints = true;
                    } else {
                        switch (screen) {
                            case SCREEN_LOGO:
                                switch (introStage) {
                                    case 0:
                                        loading = true;
                                        loadTotal = 7;
                                        loadProgress = 0;
                                        pumpLoading();
                                        fonts = new TextRenderer[3];
                                        fonts[0] = TextRenderer.load(ResourceLoader.getInstance().loadBytes("BitMap.bin", true), false, 0);
                                        for (int index = 1; index < fonts.length; index++) {
                                            fonts[index] = new TextRenderer();
                                            fonts[index].lineHeight = 14;
                                            pumpLoading();
                                        }
                                        menuTrack = MidiPlayer.getInstance().indexOfPath("menu.mid");
                                        pumpLoading();
                                        gameTrack = MidiPlayer.getInstance().indexOfPath("game.mid");
                                        pumpLoading();
                                        strings = loadLines("lang.dat");
                                        loadProgress = loadTotal;
                                        pumpLoading();
                                        hudSprite = new Sprite(ResourceLoader.getInstance().loadBytes("hud", false), 0, 1, true);
                                        hudImage = ResourceLoader.getInstance().loadImage("hudPaint.png");
                                        pumpLoading();
                                        menuState = new ScrollPager();
                                        loading = false;
                                        loadLogos();
                                        markIntro(1);
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                        if (drawReady && gameTime - introStart > 2000L) {
                                            markIntro(1);
                                        }
                                        break;
                                    case 4:
                                        nextScreen = SCREEN_MENU;
                                        changeScreen((byte) 3, (byte) 1, 0, false);
                                        break;
                                }
                                break;
                            case SCREEN_SPLASH:
                                if (gameTime - splashStart > 5000L) {
                                    nextScreen = SCREEN_MENU;
                                    changeScreen((byte) 0, (byte) 65, 0, false);
                                }
                                break;
                            case SCREEN_MENU:
                                if (menuId == 8) {
                                    showTopHints = menuState.selectedIndex <= highestMission;
                                    menuState.stopScroll();
                                }
                                break;
                            case SCREEN_GAME:
                                switch (phase) {
                                    case 1:
                                        if (misses + hits != 0) {
                                            accuracy = (hits * 100) / (misses + hits);
                                        } else {
                                            accuracy = 0;
                                        }
                                        if (missionManager.allDone()) {
                                            playTime += gameTime - timeMarker;
                                            if (accuracy < 50) {
                                                score += accuracyBonuses[3];
                                            } else if (accuracy < 70) {
                                                score += accuracyBonuses[2];
                                            } else if (accuracy < 90) {
                                                score += accuracyBonuses[1];
                                            } else {
                                                score += accuracyBonuses[0];
                                            }
                                            long totalSeconds = playTime / 1000L;
                                            if (totalSeconds <= 60L) {
                                                score += timeBonuses[0];
                                            } else if (totalSeconds <= 120L) {
                                                score += timeBonuses[1];
                                            } else if (totalSeconds <= 180L) {
                                                score += timeBonuses[2];
                                            } else {
                                                score += timeBonuses[3];
                                            }
                                            // insert the score into this mission's high score table
                                            boolean written = false;
                                            int pos = 0;
                                            while (!written && pos < missionScores[selectedMission].length) {
                                                written = missionScores[selectedMission][pos] < score;
                                                pos++;
                                            }
                                            if (written) {
                                                pos--;
                                                for (int i = missionScores[selectedMission].length - 1; i > pos; i--) {
                                                    missionScores[selectedMission][i] = missionScores[selectedMission][i - 1];
                                                }
                                                missionScores[selectedMission][pos] = score;
                                            }
                                            writeSave(0);
                                            stopAllTracks();
                                            setPhase((byte) 3);
                                        } else if (plane.getLife() <= 0) {
                                            playTime += gameTime - timeMarker;
                                            nextScreen = SCREEN_GAME_OVER;
                                        }
                                        plane.update();
                                        if (actors != null) {
                                            for (int i = 0; i < MAX_ACTORS; i++) {
                                                if (actors[i] != null) {
                                                    actors[i].update();
                                                    if (!actors[i].active && actors[i].getState() != 0) {
                                                        actors[i] = null;
                                                    }
                                                    lastActorSlot = i;
                                                }
                                            }
                                            // compact the list when the tail is almost full
                                            if (MAX_ACTORS - lastActorSlot < 10) {
                                                int index = 0;
                                                while (index < MAX_ACTORS) {
                                                    if (actors[index] != null) {
                                                        index++;
                                                        continue;
                                                    }
                                                    int gap = 1;
                                                    for (int i = index; i + gap < MAX_ACTORS; i++) {
                                                        if (actors[i + gap] != null) {
                                                            actors[i] = actors[i + gap];
                                                            actors[i + gap] = null;
                                                        } else if (i + gap < 140) {
                                                            gap++;
                                                            i--;
                                                        } else {
                                                            i = MAX_ACTORS - 1;
                                                        }
                                                    }
                                                    index = MAX_ACTORS;
                                                }
                                            }
                                        }
                                        worldMap.scroll();
                                        break;
                                    case 3:
                                        if (gameTime - phaseStart < phaseLength) {
                                            plane.update();
                                            if (actors != null) {
                                                for (int i = 0; i < MAX_ACTORS; i++) {
                                                    if (actors[i] != null) {
                                                        actors[i].update();
                                                        if (!actors[i].active) {
                                                            actors[i] = null;
                                                        }
                                                    }
                                                }
                                            }
                                            worldMap.scroll();
                                            break;
                                        }
                                        nextScreen = SCREEN_LEVEL_COMPLETE;
                                        break;
                                }
                                break;
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("Exception in process function: ").append(ex).toString());
                    inUpdate = false;
                }
                inUpdate = false;
                frameAccumulator -= 40;
            }
            if (frameDirty) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        shutdown();
    }

    final void shutdown() {
        keyBuffer.reset();
        MidiPlayer.getInstance().stopAll();
        backgroundImage = null;
        fonts = null;
        powerUpSprites = null;
        hudSprite = null;
        hudImage = null;
        System.gc();
        nextScreen = -1;
        applyScreen();
    }

    public static final long tickDelta() {
        long now = currentTime();
        long delta = now - lastFrameTime;
        lastFrameTime = now;
        frameTotal += delta;
        return delta < 160L ? delta : 160L;
    }

    // splits on '^'; empty parts become null
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int idx = text.indexOf('^'); idx >= 0; idx = text.indexOf('^', start)) {
            String part = text.substring(start, idx);
            if (part.equals("")) {
                part = null;
            }
            parts.addElement(part);
            start = idx + 1;
        }
        String part = text.substring(start, text.length());
        if (part.equals("")) {
            part = null;
        }
        parts.addElement(part);
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }
    // endregion

    // region Crypto
    private void rc4Init(byte[] key) {
        int j = 0;
        int i = 0;
        while (i < 256) {
            rc4State[i] = (byte) i;
            i++;
        }
        i = 0;
        while (i < 256) {
            j = ((j + rc4State[i]) + key[i % key.length]) & 255;
            byte t = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = t;
            i++;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private static final int hashKey(String input) {
        String str = input;
        byte[] bytes = str.getBytes();
        int i = 147;
        try {
            int v1 = bytes.length;
            while (v1 > 0) {
                v1--;
                i = (i * 147) ^ bytes[v1];
            }
        } catch (Exception e) {
            return i;
        }
        return i;
    }

    public static long currentTime() {
        if (startedLevel >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class base, String path) {
        if (startedLevel >= 1) {
            if (base != null) {
                return base.getResourceAsStream(path);
            }
            String resolved = path;
            if (!resolved.startsWith("/")) {
                resolved = new StringBuffer().append("/").append(resolved).toString();
            }
            return "".getClass().getResourceAsStream(resolved);
        }
        return null;
    }

    private String unscramble(String data) {
        char[] array = new char[data.length()];
        data.getChars(0, data.length(), array, 0);
        char index = 0;
        for (int i = 0; i < array.length; i++) {
            array[i] = (char) ((array[i] - '\u0001') ^ index);
            index = (char) (index + 1);
        }
        return new String(array);
    }

    private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        int i = rc4I;
        int j = rc4J;
        int idx = 0;
        while (idx < len) {
            i = (i + 1) & 255;
            j = (j + rc4State[i]) & 255;
            byte t = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = t;
            int k = rc4State[(rc4State[i] + rc4State[j]) & 255];
            dst[dstOff + idx] = (byte) (src[srcOff + idx] ^ k);
            idx++;
        }
        rc4I = i;
        rc4J = j;
    }

    private final void digestReset() {
        digestA = 1732584193;
        digestB = -271733879;
        digestC = -1732584194;
        digestD = 271733878;
        digestE = -1009589776;
        digestLength = 0;
        digestFill = 0;
        digestBlock = new byte[64];
        digestWords = new int[80];
    }

    private static void writeIntBE(byte[] b, int offset, int v) {
        b[offset] = (byte) (v >>> 24);
        b[offset + 1] = (byte) (v >>> 16);
        b[offset + 2] = (byte) (v >>> 8);
        b[offset + 3] = (byte) v;
    }

    /*
     * SHA-1 block transform
     */
    private void sha1Transform(byte[] block, int block_off) {
        int a;
        int[] words;
        words = digestWords;
        for (int i = 0; i < 16; i++) {
            words[i] = (block[block_off] << 24) | ((block[block_off + 1] & 0xff) << 16) | ((block[block_off + 2] & 0xff) << 8) | (block[block_off + 3] & 0xff);
            block_off += 4;
        }
        for (int i = 16; i < 80; i++) {
            a = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
            words[i] = (a << 1) | (a >>> 31);
        }
        a = digestA;
        int b = digestB;
        int c = digestC;
        int d = digestD;
        int e = digestE;
        int t;
        int i;
        for (i = 0; i < 20; i++) {
            t = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + words[i] + 0x5A827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }
        while (i < 40) {
            t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + words[i] + 0x6ED9EBA1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
            i++;
        }
        while (i < 60) {
            t = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + words[i] + 0x8F1BBCDC;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
            i++;
        }
        while (i < 80) {
            t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + words[i] + 0xCA62C1D6;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
            i++;
        }
        digestA += a;
        digestB += b;
        digestC += c;
        digestD += d;
        digestE += e;
        digestLength += 512;
    }

    private final void digestFinish(byte[] output, int outOff) {
        if (digestBlock != null) {
            int fill = digestFill;
            long bitLength = digestLength + (fill << 3);
            byte[] b = digestBlock;
            int pos = fill + 1;
            b[fill] = (byte) 0x80;
            if (pos > 56) {
                while (pos < 64) {
                    b[pos] = 0;
                    pos++;
                }
                sha1Transform(b, 0);
                pos = 0;
            }
            while (pos < 56) {
                b[pos] = 0;
                pos++;
            }
            writeIntBE(b, 56, ((int) (bitLength >> 32)));
            writeIntBE(b, 60, ((int) bitLength));
            sha1Transform(b, 0);
            digestBlock = null;
            digestWords = null;
        }
        writeIntBE(output, outOff, digestA);
        writeIntBE(output, outOff + 4, digestB);
        writeIntBE(output, outOff + 8, digestC);
        writeIntBE(output, outOff + 12, digestD);
        writeIntBE(output, outOff + 16, digestE);
    }

    private final byte[] digestFinal() {
        byte[] digest = new byte[20];
        digestFinish(digest, 0);
        return digest;
    }

    private final void digestUpdate(byte[] data, int offset, int length) {
        if (digestFill > 0) {
            int n = 64 - digestFill;
            if (length >= n) {
                System.arraycopy(data, offset, digestBlock, digestFill, n);
                sha1Transform(digestBlock, 0);
                digestFill = 0;
                offset += n;
                length -= n;
            }
        }
        while (length >= 64) {
            sha1Transform(data, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(data, offset, digestBlock, digestFill, length);
        digestFill += length;
    }

    public static Displayable currentDisplayable() {
        if (Display.getDisplay(midlet).getCurrent() == null) {
            return null;
        }
        if (startedLevel < 1) {
            return null;
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    private void markRunning() {
        startedLevel++;
    }

    private static int readIntBE(byte[] data, int offset) {
        int b0 = (data[offset] & 255) << 24;
        int b1 = ((data[offset + 1] & 255) << 16) | b0;
        int b2 = ((data[offset + 2] & 255) << 8) | b1;
        return b2 | (data[offset + 3] & 255);
    }

    // payload: version byte, 7 salt bytes, RC4 body ending in a SHA-1 check value
    private byte[] decryptPayload(byte[] key, byte[] payload) {
        int length = payload.length;
        if (payload.length >= 36) {
            if (payload[0] == cipherKey) {
                digestReset();
                digestUpdate(payload, 1, 7);
                digestUpdate(key, 0, key.length);
                rc4Init(digestFinal());
                byte[] decrypted = new byte[length - 8];
                rc4Crypt(payload, 8, decrypted, 0, length - 8);
                digestReset();
                digestUpdate(payload, 0, 8);
                digestUpdate(decrypted, 0, length - 28);
                byte[] digest = digestFinal();
                for (int i = 0; i < 20; i++) {
                    if (digest[i] != decrypted[(length - 28) + i]) {
                        throw new IllegalArgumentException();
                    }
                }
                int entryCount = readIntBE(decrypted, 0);
                int footerMagic = readIntBE(decrypted, 4);
                byte[] result = new byte[entryCount];
                if (footerMagic != -1) {
                    throw new IllegalArgumentException();
                }
                System.arraycopy(decrypted, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] readPayload() {
        try {
            byte[] assetKey = new byte[16];
            System.arraycopy(unscramble("77eab353").getBytes(), 0, assetKey, 0, 8);
            System.arraycopy(unscramble(":4daaghf").getBytes(), 0, assetKey, 8, 8);
            return decryptPayload(assetKey, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadPayload() {
        try {
            byte[] result = readPayload();
            data = result;
            int entryOffset = 0;
            for (int i = 0; i < encodedStrings.length; i++) {
                int entry = (data[entryOffset] & 255) << 24 | (data[entryOffset + 1] & 255) << 16
                        | (data[entryOffset + 2] & 255) << 8 | data[entryOffset + 3] & 255;
                encodedStrings[i] = new StringBuffer().append("").append(entry).toString();
                entryOffset += 4;
            }
            bootImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (bootImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void drawOutlinedString(Graphics g, String text, int x, int y) {
        g.setColor(0);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(16777215);
        g.drawString(text, x, y, 20);
    }

    public void shutdownMidlet() throws Exception {
        ((Mid) midlet).showGame();
        ((Mid) midlet).saveUserData();
    }

    private void tick() {
    }

    public Game(MIDlet parent) {
        frameMs = 64;
        maxTicks = 2048L;
        elapsedTicks = 0L;
        midlet = parent;
        loadPayload();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        while (elapsedTicks < maxTicks) {
            if (isShown()) {
                long start = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - start);
                if (elapsed < frameMs) {
                    try {
                        Thread.sleep(frameMs - elapsed);
                    } catch (Exception e) {
                    }
                    elapsedTicks += (long) frameMs;
                    continue;
                }
                elapsedTicks += (long) frameMs;
            }
        }
        markRunning();
        try {
            shutdownMidlet();
        } catch (Exception e) {
        }
    }

    public void start2() {
        new Thread(this).start();
    }

    public static boolean verifyHeader0() {
        return expectedHash0 != hashKey(encodedStrings[0]) - elapsedTicks;
    }

    public static boolean verifyHeader1() {
        return expectedHash4 != hashKey(encodedStrings[4]) - elapsedTicks;
    }

    public static boolean verifyHeader2() {
        return expectedHash0 != hashKey(encodedStrings[0]) - elapsedTicks;
    }
    // endregion
}
