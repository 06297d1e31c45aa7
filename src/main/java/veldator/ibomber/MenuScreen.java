package veldator.ibomber;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import veldator.font.TextRenderer;

/**
 * A modal screen that shows text, a dialog or a two-field entry form and runs
 * its own loop until closed.
 */
public final class MenuScreen {

    private int result = 0;

    private Game game;

    private int mode = 0;
    private int type = 0;

    private TextRenderer font;

    private char[] titleText = new char[0];
    private char[] hintText = new char[0];

    private StringBuffer nameInput = new StringBuffer();
    private StringBuffer altNameInput = new StringBuffer();

    private short[][] textRows;
    private char[] message = new char[0];
    private int headerHeight = 0;

    private int areaLeft = 0;
    private int areaHeight = 0;
    private int areaWidth = 0;

    private int innerLeft = 0;
    private int innerRight = 0;

    private int scrollTrack = 0;

    private int scrollBarWidth = 0;

    private int textX = 0;
    private int textY = 0;
    private int textWidth = 0;
    private int textHeight = 0;

    private int textBlockHeight = 0;
    private int bottomY = 0;

    private int pendingScroll = -1;

    private boolean scrollable = false;
    private boolean active = true;

    private int scrollOffset = 0;
    private int visibleLines = 0;

    private int softKeys;

    private boolean editingFirst = true;

    private static long frameTime = 0;

    private boolean running;
    private long lastTick = 0;

    private MenuScreen(int mode, int type, char[] titleText, char[] message, TextRenderer font, Game game, int softKeys) {
        this.mode = mode;

        this.type = type;
        this.titleText = titleText;
        this.hintText = new char[0];

        this.message = message;

        this.softKeys = ((byte) softKeys);
        this.font = font;
        this.game = game;

        scrollable = false;
        active = true;

        switch (type) {
        case 0:
            headerHeight = 12;
            areaLeft = 32;
            areaHeight = 216;
            areaWidth = 240;
            break;

        case 1:
        case 2:
            headerHeight = 12;
            areaLeft = 61;
            areaHeight = 216;
            areaWidth = 198;
            break;

        case 3:
            headerHeight = 0;
            areaLeft = 0;
            areaHeight = 240;
            areaWidth = 320;
            break;
        }

        innerLeft = areaLeft + 2;
        innerRight = areaLeft + areaWidth - 2;

        scrollBarWidth = 4;

        scrollTrack = scrollBarWidth << 1;

        textX = headerHeight + 2;

        textY = innerLeft + scrollBarWidth + 2;

        textWidth = areaHeight - 4;
        textHeight = areaWidth - 4 - (scrollBarWidth << 1) - 4;

        if (titleText != null) {
            textRows = font.wrapLines(titleText, textWidth);
            textBlockHeight = ((textRows.length) * (font.lineHeight + 5) - 5);

            pendingScroll = -1;

            if (textBlockHeight > textHeight) {
                scrollable = true;
            }
        }

        visibleLines = (textHeight / (font.lineHeight + 5));

        switch (type) {
        case 2:
            textY += ((textHeight - textBlockHeight - 16 - 8) >> 1);
            bottomY = textY + textBlockHeight + 8;
            break;
        }

    }

    public final void paint(Graphics g) {
        try {
            g.setClip(0, 0, 240, 320);

            switch (type) {
            case 0:
                if (mode == 5) {
                    g.setClip(0, 0, game.getWidth(), game.getHeight());
                    g.fillRect(0, 0, game.getWidth(), game.getHeight());
                } else {
                    Game.fillScreen(g, 0, 0, 240, 320, -16777216);
                }
                break;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);

                g.drawImage(Game.backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

                break;
            default:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }

            if (message != null && !message.equals("")) {
                Game.fonts[0].drawWrappedChars(g, message, 0, 0, 240, 64, Graphics.HCENTER | Graphics.VCENTER);
            }

            g.setClip(textX, textY, textWidth, textHeight);

            switch (mode) {
            case 0:
            case 1:
            case 2:

                if (scrollable) {
                    font.drawLines(g, titleText, textRows, textX, textY - (scrollOffset % (font.lineHeight + 5)), textWidth,
                            Graphics.HCENTER | Graphics.VCENTER, scrollOffset / (+5 + font.lineHeight), visibleLines + 1);
                } else {
                    font.drawWrappedChars(g, titleText, textX, textY, textWidth, textHeight, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 3: // single text entry

                font.drawWrappedChars(g, titleText, textX, textY, textWidth, textHeight, Graphics.TOP | Graphics.HCENTER);
                g.drawRect(4, bottomY, 231, 15);

                font.drawWrapped(g, Game.keyBuffer.text.toString(), 4, bottomY, 232, 16, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 4: // two-field entry, the second one masked

                font.drawWrappedChars(g, titleText, textX, textY - 53, textWidth, textHeight, Graphics.TOP | Graphics.HCENTER);
                g.drawRect(4, bottomY - 53, 231, 15);

                if (editingFirst) {
                    Game.keyBuffer.text = nameInput;
                }

                font.drawWrapped(g, nameInput.toString(), 4, bottomY - 53, 232, 16, Graphics.HCENTER | Graphics.VCENTER);

                font.drawWrappedChars(g, hintText, textX, textY + 53, textWidth, textHeight, Graphics.TOP | Graphics.HCENTER);
                g.drawRect(4, bottomY + 53, 231, 15);

                if (!editingFirst) {
                    Game.keyBuffer.text = altNameInput;
                }

                String dotStr = "";

                for (int i = 0; i < altNameInput.length(); i++) {
                    dotStr += "X";
                }

                font.drawWrapped(g, dotStr, 4, bottomY + 53, 232, 16, Graphics.HCENTER | Graphics.VCENTER);

                break;
            case 5:
                g.setClip(0, 0, game.getWidth(), game.getHeight());
                font.drawLines(g, titleText, textRows, textX, textY + 2 - (scrollOffset % (font.lineHeight + 5)), game.getWidth(),
                        Graphics.HCENTER | Graphics.VCENTER, scrollOffset / (+5 + font.lineHeight), visibleLines + 2);

                break;
            }

            if (scrollable) {
                paintScrollbar(g, -1);
            }

            if (mode != 2) {
                Game.showTopHints = true;
                Game.showSideHints = true;

                Game.drawHudHints(g, softKeys);
            }
        } catch (Exception e) {
        }
    }

    private void paintScrollbar(Graphics g, int color) {
        if (scrollable) {
            g.setColor(0xFFFFFF);

            g.setClip(0, 0, 240, 320);

            // each arrow is drawn as lines that narrow by two pixels per row
            int i, x;
            for (i = 0; i < scrollBarWidth; i++) {
                x = (240 - (scrollTrack - (i << 1))) >> 1;
                if (scrollOffset < (textRows.length - visibleLines) * (+5 + font.lineHeight)) {
                    g.drawLine(x, innerRight - scrollBarWidth + i, x + (scrollTrack - (i << 1)) - 1, innerRight
                            - scrollBarWidth + i);

                }
                if (scrollOffset > 0) {
                    g.drawLine(x, innerLeft + scrollBarWidth - i - 1, x + (scrollTrack - (i << 1)) - 1, innerLeft
                            + scrollBarWidth - i - 1);

                }

            }
        }
    }

    public static int run(int mode, int type, char[] titleText, char[] message, TextRenderer font, Game game, int softKeys) {
        MenuScreen m = Game.hudDialog = new MenuScreen(mode, type, titleText, message, font, game, softKeys);

        Game.keyBuffer.reset();

        Game.lastFrameTime = System.currentTimeMillis();
        Game.frameAccumulator = 0;

        m.running = true;
        while (m.running && Game.running) {

            Game.frameDirty = false; // repaint flag

            Game.frameAccumulator += Game.tickDelta();
            while (Game.frameAccumulator > 40 && m.running) {
                // update dynamic game elements
                Game.frameDirty = true;

                frameTime += 40;
                if (Game.showingMessage && m.mode != 5) {

                    runDialog(1, 3, Game.strings[21].toCharArray(), null, Game.fonts[0], Mid.canvas, 1);

                    Game.showingMessage = false;
                    System.currentTimeMillis();

                } else {

                    if (m.scrollable) {
                        if (m.pendingScroll == 1) {
                            m.scrollUp(4);
                        } else if (m.pendingScroll == 2) {
                            m.scrollDown(4);
                        }
                    }

                    switch (m.mode) {
                    case 3:
                        if (Game.keyBuffer.text.length() == 0) {

                            m.softKeys = 4;

                        } else if (Game.keyBuffer.text.length() < 3) {
                            m.softKeys = 8;
                        } else if (Game.keyBuffer.text.length() >= 3) {
                            m.softKeys = 9;
                        }

                        break;
                    case 4:

                        final int minLength = m.editingFirst ? 2 : 4;

                        if (Game.keyBuffer.text.length() == 0) {

                            m.softKeys = 4;

                        } else if (Game.keyBuffer.text.length() < minLength) {
                            m.softKeys = 8;
                        } else if (Game.keyBuffer.text.length() >= minLength) {
                            m.softKeys = 9;
                        }

                        break;

                    }

                }

                Game.frameAccumulator -= 40;
            }

            if (Game.frameDirty) {
                // paint
                ((Canvas) m.game).repaint();
                ((Canvas) m.game).serviceRepaints();
            }

            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            m.processInput();

        }

        Game.keyBuffer.reset();

        // cleanup and exit
        final int returnVal = Game.hudDialog.result;
        Game.hudDialog = null;

        System.gc();
        return returnVal;
    }

    public static int runDialog(int mode, int type, char[] titleText, char[] message, TextRenderer font, Game game, int softKeys) {
        Game.activeDialog = new MenuScreen(1, 3, titleText, null, font, game, 1);

        Game.keyBuffer.reset();
        Mid.instance.pauseGame();
        MenuScreen dialog = Game.activeDialog;
        long passedTicks = 0, elapsed;
        boolean flag = false;
        dialog.lastTick = System.currentTimeMillis();
        dialog.running = true;
        while (dialog.running && Game.running) {
            flag = false;
            // update the engine clock by the system's elapsed time
            elapsed = (System.currentTimeMillis() - dialog.lastTick);
            dialog.lastTick += elapsed;

            if (elapsed < 160) {
                passedTicks += elapsed;
            } else {
                passedTicks += 160;
            }

            // count the elapsed ticks
            while (passedTicks > 40) {
                flag = true;
                passedTicks -= 40;
            }

            if (flag) {
                // paint
                ((Canvas) dialog.game).repaint();
                ((Canvas) dialog.game).serviceRepaints();
            }

            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            dialog.processInput();

        }

        Game.keyBuffer.reset();

        // no result is returned from the dialog box
        Game.activeDialog = null;
        Mid.instance.resumeGame();

        return 0;
    }

    private void processInput() {

        if (Game.keyBuffer == null || !active) {
            return;
        }

        while (Game.keyBuffer.available) {
            // reset scrolling keypress tracker
            pendingScroll = -1;
            char keyCode = Game.keyBuffer.readNext();

            switch (Game.keyBuffer.keyKind) {
            case 0:

                switch (keyCode) {
                case '\0':
                case '\u0002':
                case '5':
                    switch (mode) {
                    case 0:
                        if ((softKeys & 1) == 1 || (softKeys & 0x10) == 0x10) {
                            // ok
                            result = 1;
                            running = false;
                        }
                        break;

                    case 1:

                        result = 1;
                        running = false;
                        break;

                    case 3:
                        if ((softKeys & 1) == 1) {
                            // done entering the text
                            result = 1;
                            running = false;
                        }
                        break;

                    case 4:

                        if ((softKeys & 1) == 1 && (editingFirst)) {
                            // go to next edit
                            editingFirst = false;
                            Game.keyBuffer.text.toString();

                            Game.keyBuffer.text = new StringBuffer();

                        } else if ((softKeys & 1) == 1 && (editingFirst == false)) {
                            // done entering both fields
                            Game.keyBuffer.text.toString();

                            result = 1;
                            running = false;
                        }

                        break;
                    }
                    break;

                case '\u0001':
                    switch (mode) {
                    case 0:
                        // cancel / back
                        if ((softKeys & 4) == 4 ||

                                (softKeys & 2) == 2 ||

                                (softKeys & 0x20) == 0x20) {

                            running = false;
                        }
                        break;
                    case 1:
                        if ((softKeys & 4) == 4 ||

                                (softKeys & 2) == 2 ||

                                (softKeys & 0x20) == 0x20) {

                            result = 2;
                            running = false;

                        }
                        break;
                    case 3:
                        deleteChar();
                        break;
                    case 4:

                        int deltaLen = 1;

                        if (Game.keyBuffer.text.length() > 0) {
                            Game.keyBuffer.text.deleteCharAt(Game.keyBuffer.text.length() - 1);
                        } else {
                            if (editingFirst) {

                                running = false;
                            } else {
                                editingFirst = true;

                            }
                        }
                        break;
                    }
                    break;

                case '\u0005':
                case '2':
                    switch (mode) {
                    case 4:
                        if (editingFirst == false) {
                            editingFirst = true;
                        }
                        break;
                    default:
                        if (scrollable) {
                            pendingScroll = 1;

                            scrollUp(4);
                        }
                        break;
                    }
                    break;

                case '\u0006':
                case '8':
                    switch (mode) {
                    case 4:
                        if ((softKeys & 1) == 1 && (editingFirst)) {
                            // go to next edit
                            editingFirst = false;
                            Game.keyBuffer.text.toString();

                            Game.keyBuffer.text = new StringBuffer();

                        }
                        break;

                    default:
                        if (scrollable) {
                            pendingScroll = 2;
                            scrollDown(4);
                        }
                        break;
                    }
                    break;

                case '\t':
                    switch (mode) {
                    case 3:
                    case 4:
                        deleteChar();
                        break;
                    default:
                        break;
                    }
                    break;
                }
                break;
            case 1:
                pendingScroll = -1;
                game.handleKeyChar(keyCode);
                break;

            }

        }

        Game.keyBuffer.keyKind = -100;
    }

    private void deleteChar() {
        if (Game.keyBuffer.text.length() > 0) {
            Game.keyBuffer.text.deleteCharAt(Game.keyBuffer.text.length() - 1);
        } else {
            running = false;
        }
    }

    private boolean scrollDown(int amount) {
        scrollOffset += 4;

        if ((scrollOffset) >= (textRows.length - visibleLines) * (+5 + font.lineHeight)) {

            scrollOffset = (textRows.length - visibleLines) * (+5 + font.lineHeight);

            return true;
        }
        return false;
    }

    private boolean scrollUp(int amount) {
        scrollOffset -= 4;
        if (scrollOffset < 0) {
            scrollOffset = 0;
            return true;
        }

        return false;
    }

}
