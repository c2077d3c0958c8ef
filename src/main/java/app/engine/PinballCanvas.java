package app.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.pinball.PMIDlet;

public final class PinballCanvas extends Canvas {
    public static String name_save = "savedgame";
    public Dialog overlay = null;
    public static byte status = 0;
    public static byte menu_level = 0;
    public static Image zed;
    public static int zedX, zedY, zedH;
    public static Image nba_logo_background;
    public static int nba_LX, nba_LY, nba_LW, nba_LH;
    public static Image logo_nba;
    public static int nba_X, nba_Y, nba_W, nba_H, nba_gap;
    public static long startTimeC;
    public static int stage = 0;
    public static BitmapFont font;
    public static BitmapFont manual_font;
    public static BitmapFont aux_manual_font;
    public static KeyInput input = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
    public static Image grid;
    public static Image display1;
    public static Image display2;
    public static Image display5;
    public static Image tail_middle;
    public static Image display3;
    public static Image display4;
    public static Image menu_text;
    public static Image arrows;
    public static Image back;
    public boolean blink = true;
    public static int blinkTimer = 0;
    public static String menu_midi = "menu.mid";
    public static int menuMus;
    public static byte softkeys = 0;
    public long startTime;
    public static Image splash;
    public static long gameTime = 0;
    public static int level = 0;
    public static final short menus[][] = {
            {7, 8, 9, 10, 11, 12, 13},
            {15, 14},
            {17, 18},
            PMIDlet.indices,
            {19, 20},
            {24, 25},
            {22, 23},
            {38, 11, 17, 40}
    };
    public static String[] text;
    public static int loadmenu = 42;
    public short[] lista;
    public static int top = 0;
    public static int bottom = 0;
    public int selector = 0;
    public byte[] back_menus = new byte[4];
    public byte[] back_softkeys = new byte[4];
    public byte[] back_cursor = new byte[4];
    public int back_top = -1;
    public static int menuY;
    public static int selectorHeight = 14;
    public static int loadPr = 0;
    public static int loadPrTotal = 0;
    public static boolean cargando = false;
    public boolean scroll;
    public int totalh;
    public int offset;
    public boolean up;
    public boolean down;
    public int menuR;
    public int visibleRows;
    public static long elapsed = 0;
    public int cheatIndex = 0;
    public boolean cheatPressed = false;
    public boolean cheatShowInfo = false;
    public char cheatCode[] = {'2', '4', '3', '2', '8', '4', '6', '4'};
    public static boolean running = false;
    public static boolean gameTick = false;
    public static long mtime = 0;
    public static long curm = 0;
    public static long sup_elapsed = 0;
    public static long prev;
    public static int accumulated;
    public static String[] highscores;
    public static Entry[] entries;

    public PinballCanvas() {
        setFullScreen(true);
    }

    private void setFullScreen(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    public static void startLoad() {
        cargando = true;
        if (cargando) {
            loadPr++;
            if (loadPr > loadPrTotal) {
                loadPr = loadPrTotal;
            }
            PMIDlet.canvas.repaint();
            PMIDlet.canvas.serviceRepaints();
        }
    }

    private static void loadZed() {
        zed = ResourceLoader.getInstance().loadImage("zed.png");
        zedH = zed.getHeight();
        zedX = 64 - (zed.getWidth() >> 1);
        zedY = 64 - (zedH >> 1);
    }

    private static void loadLicenseScreen() {
        nba_logo_background = ResourceLoader.getInstance().loadImage("nba_license_background.png");
        nba_LW = nba_logo_background.getWidth();
        nba_LH = nba_logo_background.getHeight();
        logo_nba = ResourceLoader.getInstance().loadImage("logo_nba.png");
        nba_W = logo_nba.getWidth();
        nba_H = logo_nba.getHeight();
        nba_gap = (128 - nba_LW - nba_W) >> 2;
        nba_LX = 128 - nba_LW - nba_gap;
        nba_LY = 64 - (nba_LH >> 1);
        nba_X = nba_gap;
        nba_Y = 64 - (nba_H >> 1);
    }

    private static void unloadLicenseScreen() {
        nba_logo_background = null;
        logo_nba = null;
        zed = null;
        System.gc();
    }

    private static void showSplash() {
        cargando = true;
        loadPrTotal = 1;
        splash = ResourceLoader.getInstance().loadImage("splash.png");
    }

    public static void loadResources() {
        if (font != null) return;
        cargando = true;
        Vector rg = new Vector();
        if (Progress.ballImage == null) rg.addElement("bola.png");
        if (font == null) rg.addElement("font.nfont");
        if (manual_font == null) rg.addElement("lcd1.nfont");
        if (aux_manual_font == null) rg.addElement("lcd2.nfont");
        if (display1 == null) rg.addElement("display_a.png");
        if (display2 == null) rg.addElement("display_b.png");
        if (display3 == null) rg.addElement("highs_red.png");
        if (display4 == null) rg.addElement("highs_green.png");
        if (display5 == null) rg.addElement("display_inferior_a.png");
        if (tail_middle == null) rg.addElement("display_inferior_b.png");
        if (menu_text == null) rg.addElement("menu.png");
        if (arrows == null) rg.addElement("flechas.png");
        if (grid == null) rg.addElement("rejilla.png");
        String[] aux_resources = new String[rg.size()];
        for (int i = 0; i < rg.size(); i++) {
            aux_resources[i] = (String) rg.elementAt(i);
        }
        ResourceLoader.getInstance().preload(aux_resources);

        if (grid == null) grid = ResourceLoader.getInstance().loadImage("rejilla.png");
        ResourceLoader.getInstance().release("rejilla.png");
        if (Progress.ballImage == null) Progress.ballImage = ResourceLoader.getInstance().loadImage("bola.png");
        ResourceLoader.getInstance().release("bola.png");
        if (font == null) font = BitmapFont.load(ResourceLoader.getInstance().loadBytes("font.nfont"));
        ResourceLoader.getInstance().release("font.nfont");
        if (manual_font == null) manual_font = BitmapFont.load(ResourceLoader.getInstance().loadBytes("lcd1.nfont"));
        ResourceLoader.getInstance().release("lcd1.nfont");
        aux_manual_font = BitmapFont.load(ResourceLoader.getInstance().loadBytes("lcd2.nfont"));
        ResourceLoader.getInstance().release("lcd2.nfont");
        if (display1 == null) display1 = ResourceLoader.getInstance().loadImage("display_a.png");
        ResourceLoader.getInstance().release("display_a.png");
        if (display2 == null) display2 = ResourceLoader.getInstance().loadImage("display_b.png");
        ResourceLoader.getInstance().release("display_b.png");
        display3 = ResourceLoader.getInstance().loadImage("highs_red.png");
        ResourceLoader.getInstance().release("highs_red.png");
        display4 = ResourceLoader.getInstance().loadImage("highs_green.png");
        ResourceLoader.getInstance().release("highs_green.png");
        if (display5 == null) display5 = ResourceLoader.getInstance().loadImage("display_inferior_a.png");
        ResourceLoader.getInstance().release("display_inferior_a.png");
        if (tail_middle == null) tail_middle = ResourceLoader.getInstance().loadImage("display_inferior_b.png");
        ResourceLoader.getInstance().release("display_inferior_b.png");
        if (menu_text == null) menu_text = ResourceLoader.getInstance().loadImage("menu.png");
        ResourceLoader.getInstance().release("menu.png");
        if (arrows == null) arrows = ResourceLoader.getInstance().loadImage("flechas.png");
        ResourceLoader.getInstance().release("flechas.png");

        if (Table.backgroundTop == null) {
            ResourceLoader.getInstance().releaseAll();
            Table.backgroundTop = ResourceLoader.getInstance().loadImage("pinball1.png");
            Table.backgroundBottom = ResourceLoader.getInstance().loadImage("pinball2.png");
        }

        Sound.getInstance();
        menuMus = Sound.load(menu_midi);

        back = ResourceLoader.getInstance().loadImage("fondo.png");
        ResourceLoader.getInstance().release("fondo.png");

        cargando = false;
        prev = System.currentTimeMillis();
    }

    private void finalizarCarga() {
        System.gc();
    }

    private static void initLanguage(int i) {
        PMIDlet.status = i;
        PMIDlet.saveUserData();
        text = readTextLines("lang.dat");
        highscores = readTextLines("highscores.dat");
    }

    private static String replaceAll(String s, String s1, String s2) {
        if (s.length() == 0) return s;
        int i = s1.length();
        if (i == 0) return s;
        StringBuffer stringbuffer = new StringBuffer();
        int j = 0;
        for (; (j = s.indexOf(s1)) != -1; s = s.substring(j + i)) {
            if (j != 0) stringbuffer.append(new StringBuffer().append(s.substring(0, j - i + s1.length())).append(s2).toString());
            else stringbuffer.append(s2);
        }

        stringbuffer.append(s);
        return stringbuffer.toString();
    }

    private static String[] readTextLines(String s) {
        try {
            byte abyte0[] = ResourceLoader.getInstance().loadBytes(s);
            Vector vector = new Vector();
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            int i;
            while ((i = bytearrayinputstream.read()) != -1) {
                bytearrayoutputstream.write(i);
                if (i == 10) {
                    vector.addElement(new String(bytearrayoutputstream.toByteArray(), "UTF-8"));
                    bytearrayoutputstream.reset();
                }
            }

            String as[] = new String[vector.size()];
            for (int j = 0; j < vector.size(); j++) {
                as[j] = (String) vector.elementAt(j);
                if (as[j].endsWith("\r\n")) as[j] = as[j].substring(0, as[j].length() - 2);
                as[j] = replaceAll(as[j], "^", "\n");
            }

            return as;
        } catch (Exception exception) {
            return null;
        }
    }

    private static boolean loadSavedGame() {
        DataInputStream datainputstream = PMIDlet.readRecordStream(name_save);
        if (datainputstream == null) return false;
        try {
            Progress.posX = datainputstream.readInt();
            Progress.posY = datainputstream.readInt();
            Progress.prevX = datainputstream.readInt();
            Progress.prevY = datainputstream.readInt();
            Progress.velX = datainputstream.readInt();
            Progress.velY = datainputstream.readInt();
            Table.score = datainputstream.readInt();
            Table.ballCount = datainputstream.readInt();
            SceneEngine.activeIndex = datainputstream.readInt();
            SceneEngine.cursorIndex = datainputstream.readInt();
            SceneEngine.currentSpeed = datainputstream.readInt();
            Table.currentObjectOffset = datainputstream.readInt();
            Table.lastObjectOffset = datainputstream.readInt();
            SceneEngine.cursorIndex = datainputstream.readInt();
            SceneEngine.hasTarget = datainputstream.readBoolean();
            SceneEngine.scriptLength = datainputstream.readInt();
            SceneEngine.script = new byte[SceneEngine.scriptLength];
            datainputstream.read(SceneEngine.script, 0, SceneEngine.scriptLength);

            SceneEngine.scriptLength = SceneEngine.script.length;

            SceneEngine.pendingActive = new int[datainputstream.readInt()];
            for (int i = 0; i < SceneEngine.pendingActive.length; i++) {
                SceneEngine.pendingActive[i] = datainputstream.readInt();
            }

            SceneEngine.pendingIdle = new int[datainputstream.readInt()];
            for (int j = 0; j < SceneEngine.pendingIdle.length; j++) {
                SceneEngine.pendingIdle[j] = datainputstream.readInt();
            }

            SceneEngine.rebuildIndexLists();

            return true;
        } catch (IOException ioexception) {
            return false;
        }
    }

    private static void saveGame() {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(Progress.posX);
            dataoutputstream.writeInt(Progress.posY);
            dataoutputstream.writeInt(Progress.prevX);
            dataoutputstream.writeInt(Progress.prevY);
            dataoutputstream.writeInt(Progress.velX);
            dataoutputstream.writeInt(Progress.velY);
            dataoutputstream.writeInt(Table.score);
            dataoutputstream.writeInt(Table.ballCount);
            dataoutputstream.writeInt(SceneEngine.activeIndex);
            dataoutputstream.writeInt(SceneEngine.cursorIndex);
            dataoutputstream.writeInt(SceneEngine.currentSpeed);
            dataoutputstream.writeInt(Table.currentObjectOffset);
            dataoutputstream.writeInt(Table.lastObjectOffset);
            dataoutputstream.writeInt(SceneEngine.cursorIndex);
            dataoutputstream.writeBoolean(SceneEngine.hasTarget);
            dataoutputstream.writeInt(SceneEngine.scriptLength);
            dataoutputstream.write(SceneEngine.script, 0, SceneEngine.scriptLength);

            dataoutputstream.writeInt(SceneEngine.activeCount);
            for (int i = 0; i < SceneEngine.activeCount; i++) {
                dataoutputstream.writeInt(SceneEngine.activeIndices[i]);
            }

            dataoutputstream.writeInt(SceneEngine.idleCount);
            for (int j = 0; j < SceneEngine.idleCount; j++) {
                dataoutputstream.writeInt(SceneEngine.idleIndices[j]);
            }

            byte abyte0[] = bytearrayoutputstream.toByteArray();
            PMIDlet.writeRecord(name_save, abyte0);
        } catch (Exception exception) {
        }
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        stopMusic();
        if ((status == 2) && (Table.gameState == 1)) Table.endGame();
        input.reset();
    }

    public final void paint(Graphics g) {
        if (!running) {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, 128, 128);
            return;
        }
        if (cargando) {
            paintCarga(g);
            return;
        }
        if (overlay != null) {
            paintBackground(g);
            overlay.render(g);
        } else switch (status) {
            case 0:
                paintLoading(g);
                return;
            case 1:
                paintBackground(g);
                if ((menu_level == 6) && (entries != null)) paintHighscores(g);
                else paintOptions(g);
                break;

            case 2:
                Table.render(g);
                if (cheatShowInfo)
                    drawScore(g);
                break;

            case 3:
                if (splash != null) {
                    g.drawImage(splash, 64, 64, 3);
                    font.drawText(g, text[33], 64, 64, 3);
                }
                break;

            default:
                break;
        }
    }

    private static void paintLoading(Graphics g) {
        g.setClip(0, 0, 128, 128);
        switch (stage) {
            default:
                break;

            case 1:
                g.setColor(0xFF000000);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(zed, zedX, zedY, 20);
                break;

            case 2:
                g.setColor(0xFF000000);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(nba_logo_background, nba_LX, nba_LY, 20);
                g.drawImage(logo_nba, nba_X, nba_Y, 20);
                break;
        }
    }

    private void scrollMe() {
        if (menu_level != 6) return;
        if (up) {
            offset--;
            if (offset < 0) offset = 0;
        }
        if (down) {
            offset++;
            if (offset > totalh) offset = totalh;
        }
    }

    private void figarScroll() {
        menuR = display3.getHeight() + 2;
        int count = entries.length;
        // rows that fit between header, footer and both arrows
        visibleRows = (128 - display1.getHeight() - display5.getHeight() - arrows.getHeight() * 2 - 8) / menuR;
        if (visibleRows < count) {
            scroll = true;
        } else {
            visibleRows = count;
            scroll = false;
        }
        totalh = (count - visibleRows) * menuR;
    }

    private void paintHighscores(Graphics g) {
        paintHeader(g, text[menu_level]);
        figarScroll();
        int k = display1.getHeight() + ((128 - display1.getHeight() - display5.getHeight()) >> 1);
        k = k - ((visibleRows * menuR) >> 1);
        if (!scroll) drawHighscoreBanner(g, 0, k, 128);
        else {
            g.setClip(0, k, 128, visibleRows * menuR);
            drawHighscoreBanner(g, 0, k, 128);
            g.setClip(0, 0, 128, 128);
        }
        int x = arrows.getWidth() / 2;
        x = 64 - x;
        int y = k - (arrows.getHeight() / 2) - 2;
        g.setClip(x, y, arrows.getWidth(), arrows.getHeight() / 2);
        g.drawImage(arrows, x, y, 20);
        y = k + visibleRows * menuR + 2;
        x = arrows.getWidth() / 2;
        x = 64 - x;
        g.setClip(x, y, arrows.getWidth(), arrows.getHeight() / 2);
        g.drawImage(arrows, x, y - (arrows.getHeight() / 2), 20);
        g.setClip(0, 0, 128, 128);
        paintTail(g);
        paintKeysLabels(g, softkeys);
    }

    private void drawHighscoreBanner(Graphics g, int x, int y, int w) {
        int entriesCount = entries.length;
        int gapX = font.fontDigitH * 5;
        for (int i = 0; i < entriesCount; i++) {
            if (entries[i].isActual) {
                for (int li = 0; li < 128; li += display4.getWidth())
                    g.drawImage(display4, li, y + (i * menuR) - offset, 20);
            } else {
                for (int li = 0; li < 128; li += display3.getWidth())
                    g.drawImage(display3, li, y + (i * menuR) - offset, 20);
            }
            y = y - 3;

            if (entries[i].pos == -1) {
                font.drawText(g, "...", x, y + (i * menuR) - offset, w, menuR, 3);
            } else {
                // draw position
                font.drawText(g, Integer.toString(entries[i].pos), x, y + (i * menuR) + 5 - offset, gapX, 1000, 17);
                // draw code
                font.drawText(g, entries[i].code, x, y + (i * menuR) + font.fontDigitH + font.separator + 5 - offset, gapX, 1000, 17);
                // draw name
                font.drawText(g, entries[i].name, x + gapX, y + (i * menuR) + 5 - offset, w - gapX, 1000, 17);
                // draw score
                font.drawText(g, String.valueOf(entries[i].score), x + gapX, y + (i * menuR) + 5 + font.fontDigitH + font.separator - offset, w - gapX, 1000, 17);
            }

            y = y + 3;
        }
    }

    private static void paintHeader(Graphics g, String textTil) {
        g.setClip(0, 0, 128, 128);
        int x;

        for (x = 0; x < 128; x += display1.getWidth()) {
            if ((x >= 64) && (x <= 64 + display1.getWidth())) {
                g.drawImage(display2, x, 0, 20);
                x += display2.getWidth() - display1.getWidth();
            } else g.drawImage(display1, x, 0, 20);
        }

        manual_font.drawText(g, textTil, 0, 0, 128, display1.getHeight(), 3);
    }

    private void paintOptions(Graphics g) {
        int i = arrows.getHeight() / 4;
        if (menu_level == 3) paintHeader(g, PMIDlet.languageKeys[PMIDlet.status]);
        else paintHeader(g, text[menu_level]);
        int k = menuY;
        int j = (selectorHeight >> 1) - (font.fontDigitH >> 1);
        for (int l = top; l <= bottom; l++) {
            if (l == selector) paintCursor(g, k + (selectorHeight >> 1));
            g.setClip(0, 0, 128, 128);
            if (menu_level == 3) font.drawText(g, PMIDlet.languageNames[l], 64, k + j, 17);
            else font.drawText(g, text[lista[l]], 64, k + j, 17);
            k += selectorHeight;
        }

        if (top > 0) {
            int x = arrows.getWidth() / 2;
            x = 64 - x;
            int y = menuY - (arrows.getHeight() / 2) - i;
            g.setClip(x, y, arrows.getWidth(), arrows.getHeight() / 2);
            g.drawImage(arrows, x, y, 20);
        }
        if ((bottom + 1) < lista.length) {
            int y = k + i;
            int x = arrows.getWidth() / 2;
            x = 64 - x;
            g.setClip(x, y, arrows.getWidth(), arrows.getHeight() / 2);
            g.drawImage(arrows, x, y - (arrows.getHeight() / 2), 20);
        }
        g.setClip(0, 0, 128, 128);
        paintTail(g);
        paintKeysLabels(g, softkeys);
    }

    private static void paintTail(Graphics g) {
        int x;

        for (x = 0; x < 128; x += display5.getWidth()) {
            if ((x >= 64) && (x <= 64 + display5.getWidth())) {
                g.drawImage(tail_middle, x, 128 - display5.getHeight(), 20);
                x += tail_middle.getWidth() - display5.getWidth();
            } else g.drawImage(display5, x, 128 - display5.getHeight(), 20);
        }
    }

    private static void paintBackground(Graphics g) {
        g.setColor(0x2D0331);// top background color
        g.fillRect(0, 0, 128, 64);

        if (back != null) g.setColor(0x2D0331);// bottom background color
        g.fillRect(0, 64, 128, 64);

        int y = display1.getHeight();
        int x = back.getWidth() / 2;
        x = 64 - x;
        g.drawImage(back, x, y, 20);
        paintHeader(g, text[menu_level]);
        paintTail(g);
    }

    private void paintCursor(Graphics g, int y) {
        int j = y - (grid.getHeight() / 2);

        for (int k = 0; k < 128; k += grid.getWidth()) {
            if ((k > 64) && (k < 64 + grid.getWidth())) {
                k = 64;
            }
            g.drawImage(grid, k, j, 0);
        }
        g.setClip(0, 0, 128, 128);
        if (blink) {
            if (blinkTimer > 31) blinkTimer -= 30;
            else blink = false;
        }
    }

    public static void paintKeysLabels(Graphics g, int bits) {
        int y = 128 - display5.getHeight() / 2 - aux_manual_font.fontDigitH / 2 + 1;
        if ((bits & 1) == 1) //show "CANCEL"
        {
            aux_manual_font.drawText(g, text[34], 2, y, 124, 12, 20);
        }
        if ((bits & 2) == 2) //show "CLEAR"
        {
            aux_manual_font.drawText(g, text[35], 2, y, 124, 12, 24);
        }
        if ((bits & 4) == 4) //show "BACK"
        {
            aux_manual_font.drawText(g, text[36], 2, y, 124, 12, 24);
        }
        if ((bits & 8) == 8) {
            aux_manual_font.drawText(g, text[37], 2, y, 124, 12, 24);
        }
    }

    private static void paintReg(Graphics g, int y) {
        g.setColor(0x002EF5);//LOADING RECTANGLE IN BORDER COLOR
        g.drawRect(2, 120 + y, 124, 6);
        g.setColor(0xCCCFD9);//LOADING RECTANGLE IN FILL COLOR
        g.fillRect(4, 122 + y, (loadPr * 120) / loadPrTotal, 2);
        g.setClip(0, 0, 128, 128);
    }

    private void paintCarga(Graphics g) {
        g.setClip(0, 0, 128, 128);
        if (status == 0) {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, 128, 128);

        } else {
            //master background
            g.setColor(0xFF2D0331);
            g.fillRect(0, 0, 128, 128);
            int y = display1.getHeight();
            int x = back.getWidth() / 2;
            x = 64 - x;
            g.drawImage(back, x, y, 20);
            paintHeader(g, text[loadmenu]);
        }
        paintReg(g, 0);
    }

    private void runGame() {
        gameTime = gameTime + 40;
        elapsed = elapsed + 40;

        handleInput();

        switch (status) {
            case 0:
                updateLoading();
                break;

            case 1:
                playMusic(menuMus);
                scrollMe();
                break;

            case 2:
                Sound.getInstance();
                Sound.stop(menuMus);
                Table.update();
                Table.tickCooldowns();
                break;

            case 3:
                if (startTime == 0) {
                    startTime = System.currentTimeMillis();
                }
                if ((System.currentTimeMillis() - startTime) > 5000) {
                    splash = null;
                    status = 1;
                    return;
                }
                break;
        }
    }

    private static void nextStage() {
        startTimeC = -1;
        stage++;
    }

    private void updateLoading() {
        if (startTimeC == -1) startTimeC = elapsed;
        switch (stage) {
            case 0:
                loadZed();
                nextStage();
                break;

            case 1:
                if ((elapsed - startTimeC) > 3000) {
                    loadLicenseScreen();
                    nextStage();
                }
                break;

            case 2:
                if ((elapsed - startTimeC) > 3000) nextStage();
                break;

            case 3:
                unloadLicenseScreen();
                showSplash();
                loadResources();
                input.reset();
                initLanguage(PMIDlet.status);
                changeScreen((byte) 4, (byte) 1);
                status = 3;
                break;
        }
    }

    public final void changeScreen(byte i, byte bel) {
        if ((bel & 4) == 4) {
            state_push();
        } else {
            state_flush();
        }
        selector = 0;
        top = 0;
        menu_level = i;
        lista = menus[i];
        softkeys = bel;
        figarMenu();
        if ((i == 0) && (startTime == 0)) {
            status = 3;
        }
    }

    private void state_pop() {
        top = back_cursor[back_top] >> 4;
        selector = back_cursor[back_top] & 15;
        menu_level = back_menus[back_top];
        lista = menus[back_menus[back_top]];
        softkeys = back_softkeys[back_top];
        figarMenu();
        back_top--;
    }

    private void figarMenu() {
        figarCount();
        int menuHeight = (((bottom - top) + 1) * selectorHeight);
        menuY = display1.getHeight() + (((128 - display1.getHeight()) - display5.getHeight()) >> 1) - (menuHeight >> 1);
    }

    private void state_flush() {
        back_top = -1;
    }

    private void state_push() {
        back_top++;
        back_menus[back_top] = menu_level;
        back_softkeys[back_top] = softkeys;
        back_cursor[back_top] = (byte) (top << 4);
        back_cursor[back_top] |= selector & 0xF;
    }

    private void figarCount() {
        bottom = top + 4; //5 menu selectors elements
        if (bottom >= lista.length) {
            bottom = lista.length - 1;
        }
    }

    private static void playMusic(int i) {
        int mil = 40000;
        if (i != curm) stopMusic();
        if (PMIDlet.musicOn) {
            if ((System.currentTimeMillis() - mtime) > mil) {
                Sound.getInstance();
                Sound.stop(Sound.currentPlayer);
                Sound.getInstance().play(i, false);
                mtime = System.currentTimeMillis();
                curm = i;
            }
        }
    }

    private static void stopMusic() {
        Sound.getInstance();
        Sound.stop(Sound.currentPlayer);
        mtime = 1500;
    }

    public final void keyPressed(int keyCode) {
        input.press(keyCode);
    }

    public final void keyReleased(int i) {
        input.release(i);
    }

    private void handleInput() {
        if (input == null) return;
        char c = input.nextKey();
        switch (input.mode) {
            case 0:
                checkCheatCode(c);
                handleKeyPress(c);
                break;

            case 1:
                handleKeyRelease(c);
                break;

            default:
                return;
        }
        input.mode = -100;
    }

    public final void handleKeyRelease(char c) {
        switch (status) {
            default:
                break;
            case 2:
                handleGameKeyRelease(c);
                break;
            case 1:
                handleMenuKeyRelease(c);
        }
    }

    private void handleMenuKeyRelease(char c) {
        switch (c) {
            case '\u0005':
            case '2':
                up = false;
                return;

            case '\u0006':
            case '8':
                down = false;
                return;
        }
    }

    private static void handleGameKeyRelease(char c) {
        switch (c) {
            default:
                break;

            case '\0':
            case '\u0002':
            case '5':
                Progress.plungerHeld = false;
                return;

            case '\u0003':
            case '4':
                SceneEngine.flipperHeldA = false;
                return;

            case '\u0004':
            case '6':
                SceneEngine.flipperHeldB = false;
                return;
        }
    }

    private void handleKeyPress(char c) {
        switch (status) {
            case 1:
                handleMenuKey(c);
                break;

            case 3:
                startTime = 5000;
                break;
            case 2:
                handleGameKey(c);
                break;
        }
    }

    private void handleMenuKey(char c) {
        switch (c) {
            case '\u0001':
            case '\t':
                if (status == 1) {
                    if ((menu_level == 6) && (entries != null)) entries = null;
                    if (back_top >= 0) state_pop();
                }
                return;
            case '\0':
            case '\u0002':
            case '5':
                if ((menu_level == 6) && (entries != null)) {
                    entries = null;
                    state_pop();
                } else {
                    handleCommand(lista[selector]);
                }
                return;
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;

            case '\u0005':
            case '2':
                selector--;
                if (selector < 0) selector = 0;
                if (selector == top) {
                    top--;
                    if (top < 0) top = 0;
                    figarCount();
                }
                up = true;
                return;

            case '\u0006':
            case '8':
                selector++;
                if (selector >= lista.length) selector = lista.length - 1;
                if ((selector == bottom) && (lista.length > (bottom + 1))) {
                    top++;
                    if (top >= (lista.length - 4)) top = lista.length - 4;
                    figarCount();
                }
                down = true;
                return;
            default:
                break;
        }
    }

    private void handleCommand(int id) {
        if (menu_level == 3) {
            initLanguage(selector);
            if (back_top >= 0) state_pop();
            else
                changeScreen((byte) 4, (byte) 1);
            return;
        }
        switch (id) {
            default:
                break;
            case 38:
                status = 2;
                return;
            case 7:
                if (loadSavedGame()) {
                    input.reset();
                    changeScreen((byte) 1, (byte) 5);
                } else {
                    stopMusic();
                    SceneEngine.scriptLength = 0;
                    Table.needsInit = true;
                    status = 2;
                }
                return;

            case 10:
                Dialog.show(1, 0, text[69].toCharArray(), text[12].toCharArray(), font, this, 4);
                changeScreen((byte) 0, (byte) 1);
                return;

            case 11:
                changeScreen((byte) 5, (byte) 5);
                return;

            case 12:
                Dialog.show(0, 0, new StringBuffer().append(text[28]).append("\nV.").append(PMIDlet.version).append(text[29]).toString().toCharArray(), text[12].toCharArray(), font, this, 4);
                return;

            case 9:
                changeScreen((byte) 6, (byte) 5);
                return;

            case 13:
                if (Dialog.show(1, 0, text[32].toCharArray(), text[13].toCharArray(), font, this, 3) == 1) {
                    submitTime();
                    running = false;
                } else {
                    changeScreen((byte) 0, (byte) 1);
                }
                return;

            case 8:
                changeScreen((byte) 2, (byte) 5);
                return;

            case 14:
                if (showChoice(text[16]) == 1) {
                    PMIDlet.clearRecords(name_save);
                    SceneEngine.scriptLength = 0;
                    Table.needsInit = true;
                    status = 2;
                    saveStats();
                    stopMusic();
                }
                return;

            case 15:
                status = 2;
                Table.needsInit = true;
                stopMusic();
                return;

            case 17:
                if (status == 2) changeScreen((byte) 4, (byte) 1);
                else changeScreen((byte) 4, (byte) 5);
                return;

            case 18:
                changeScreen((byte) 3, (byte) 5);
                return;

            case 19:
                PMIDlet.musicOn = true;
                if (status != 2) playMusic(menuMus);
                mtime = System.currentTimeMillis();
                if (status == 2) return;
                else if (back_top >= 0) state_pop();
                else
                    changeScreen((byte) 0, (byte) 1);
                return;

            case 20:
                PMIDlet.musicOn = false;
                stopMusic();
                if (status == 2) {
                    return;
                } else if (back_top >= 0) {
                    state_pop();
                    return;
                } else
                    changeScreen((byte) 0, (byte) 1);
                return;

            case 22:
                if (!verifyC()) return;
                if (sendRequest((byte) 1)) changeScreen((byte) 6, (byte) 4);
                return;

            case 24:
                Dialog.show(0, 0, text[26].toCharArray(), text[24].toCharArray(), font, this, 4);
                return;

            case 25:
                Dialog.show(0, 0, text[27].toCharArray(), text[24].toCharArray(), font, this, 4);
                return;

            case 23:
                if (!verifyC()) return;
                if (sendRequest((byte) 3)) changeScreen((byte) 6, (byte) 4);
                return;

            case 31:
                finalizarCarga();
                loadResources();
                status = 1;
                back_top = -1;
                changeScreen((byte) 0, (byte) 1);
                playMusic(menuMus);
                return;

            case 40:
                if (Dialog.show(1, 0, text[32].toCharArray(), text[13].toCharArray(), font, this, 3) == 1) {
                    saveGame();
                    SceneEngine.scriptLength = 0;
                    Table.score = 0;
                    changeScreen((byte) 0, (byte) 1);
                } else {
                    changeScreen((byte) 7, (byte) 1);
                }
                break;
        }
    }

    private void handleGameKey(char c) {
        switch (c) {
            default:
                break;
            case '\0':
            case '\u0002':
            case '5':
                if (Table.gameState == 0) Table.gameState = 1;
                Progress.plungerHeld = true;
                return;

            case '\u0001':
                Table.endGame();
                return;

            case '\u0003':
            case '4':
                if (!Table.tilted) {
                    SceneEngine.flipperHeldA = true;
                    return;
                }
                break;

            case '\u0004':
            case '6':
                if (!Table.tilted) {
                    SceneEngine.flipperHeldB = true;
                    return;
                }
                break;

            case '\u0005':
            case '2':
                return;
            case '\u0006':
            case '8':
                return;
            case '0':
                Table.nudge();
                break;
            case '1':
                if (cheatPressed) {
                    Progress.velY = -600000;
                }
                break;
            case '9':
                return;

            case '3':
                if (cheatPressed) {
                    Table.ballCount++;
                }
                break;

            case '7':
                if (cheatPressed)
                    cheatShowInfo = true;
                break;
        }
    }

    private static int getStageOffset() {
        return (SceneEngine.script[2766] + (level * 6));
    }

    // cheat code
    private void checkCheatCode(char c) {
        if (cheatPressed) return;
        if (c == cheatCode[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == cheatCode.length) {
                cheatPressed = true;
                cheatIndex = 0;
            }
        }
    }

    private static void drawScore(Graphics g) {
        g.drawString(new StringBuffer().append(Table.score).append("  ").append(Table.ballCount).toString(), 10, 88, 0);
    }

    // main loop
    // ---------
    public final void start() {
        input.reset();
        prev = System.currentTimeMillis();
        accumulated = 0;
        running = true;
        while (running) {
            gameTick = false;
            accumulated = (int) (accumulated + currentGameTime());
            // run the game in fixed steps of 40 ms
            while (accumulated >= 40 && running) {
                gameTick = true;
                runGame();
                accumulated -= 40;
            }
            if (gameTick) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException interruptedexception) {
                interruptedexception.printStackTrace();
            }
        }
        input.reset();
    }

    // timer utilities
    public static long currentGameTime() {
        long now = System.currentTimeMillis();
        long gm = now - prev;
        prev = now;
        sup_elapsed += gm;
        if (gm > 2000) {
            if (status == 2) Table.endGame();
        }
        if (gm < 160) return gm;
        return 160;
    }

    private static void writeScore(byte gameMode, DataOutputStream out) throws IOException {
        out.writeByte(gameMode);
        Request.reset();
        Request.write(out);
        out.writeByte(5);
        out.write(PMIDlet.encodeString(PMIDlet.customerCode));
        // write game version
        out.write(PMIDlet.encodeString(PMIDlet.version));
        out.writeByte(1);
        // write game data
        out.writeInt(Table.score);
        out.writeInt(getStageOffset());
    }

    private boolean readHighscores(DataInputStream in) throws IOException {
        int gm = 0;
        byte b = in.readByte();
        if (b < 0) throw new IOException();
        if (b == 0) entries = new Entry[0];
        if (b != 0) {
            gm = in.readInt();
            if (gm < 1) throw new IOException();
            entries = new Entry[b];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new Entry();
                entries[i].pos = i + 1;
                entries[i].name = PMIDlet.readString(in);
                byte s[] = new byte[3];
                in.readFully(s);
                entries[i].code = new String(s);
                entries[i].score = in.readLong();
                entries[i].stage = in.readInt();
            }
            if (gm > b) {
                entries[b - 1].pos = gm;
            }
        }
        if (gm > b) {
            Entry[] newEntries = new Entry[b + 1];
            entries[b - 1].pos = gm;
            entries[b - 1].isActual = true;
            for (int i = 0; i < entries.length; i++)
                newEntries[i] = entries[i];
            entries = newEntries;
            newEntries[newEntries.length - 1] = new Entry();
            newEntries[newEntries.length - 1].name = newEntries[newEntries.length - 2].name;
            newEntries[newEntries.length - 1].score = newEntries[newEntries.length - 2].score;
            newEntries[newEntries.length - 1].isActual = newEntries[newEntries.length - 2].isActual;
            newEntries[newEntries.length - 1].stage = newEntries[newEntries.length - 2].stage;
            newEntries[newEntries.length - 1].code = newEntries[newEntries.length - 2].code;
            newEntries[newEntries.length - 1].pos = newEntries[newEntries.length - 2].pos;
            newEntries[newEntries.length - 2].pos = -1;
        } else if (gm > 0) {
            entries[gm - 1].isActual = true;
        }
        return true;
    }

    private int showChoice(String string) {
        return Dialog.show(1, 0, string.toCharArray(), "TITLE".toCharArray(), font, this, 3);
    }

    private void showEvent(String string, Thread thread) throws Exception {
        Dialog.showBusy(string.toCharArray(), font, thread, this);
    }

    private void showMessage(String string) {
        Dialog.show(0, 0, string.toCharArray(), "TITLE".toCharArray(), font, this, 3);
    }

    private static String requestData(String msg, int accion, int parametro) {
        return Dialog.prompt(msg, font, PMIDlet.canvas);
    }

    private static void closeEvent(Request request) {
        if ((request != null) && (request.input != null)) {
            try {
                request.input.close();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        if ((request != null) && (request.connection != null)) {
            try {
                request.connection.close();
            } catch (IOException ioexception1) {
                ioexception1.printStackTrace();
            }
        }
        System.gc();
    }

    private boolean verifyC() {
        if (!PMIDlet.userName.equals("")) {
            return true;
        } else if (showChoice(highscores[2]) == 2) // back
        {
            return false;
        }
        Request rpcmanager = null;
        try {

            boolean flag = false;
            while (!flag) {
                rpcmanager = new Request(3, new ByteArrayOutputStream());
                Thread thread = new Thread(rpcmanager);
                thread.start();
                showEvent(highscores[8], thread);
                if (rpcmanager.result == 0) {
                    closeEvent(rpcmanager);
                    return checkRegistration();
                }
                flag = handleResponse(rpcmanager);
                closeEvent(rpcmanager);
                if (PMIDlet.userName.equals("") == false) {
                    PMIDlet.saveUserData();
                    return true;
                }
            }
        } catch (Exception exception) {
            showMessage(new StringBuffer().append("-1: ").append(highscores[7]).toString());
            closeEvent(rpcmanager);
            return false;
        }
        closeEvent(rpcmanager);
        return false;
    }

    private boolean checkRegistration() {
        PMIDlet.email = requestData(highscores[5], 3, 8);
        if (!PMIDlet.email.equals("")) {
            return retryRegistration();
        }
        return false;
    }

    private boolean retryRegistration() {
        Request rpcmanager = null;
        try {
            boolean flag = false;
            while (!flag) {
                rpcmanager = new Request(2, new ByteArrayOutputStream());

                Thread thread = new Thread(rpcmanager);
                rpcmanager.output.write(PMIDlet.email.getBytes());
                thread.start();
                showEvent(highscores[6], thread);

                if (rpcmanager.result == 0) {
                    PMIDlet.userName = PMIDlet.email;
                    PMIDlet.saveUserData();
                    closeEvent(rpcmanager);
                    return true;
                }
                flag = handleResponse(rpcmanager);
                closeEvent(rpcmanager);
            }
        } catch (Exception exception) {
            showMessage(new StringBuffer().append("-2: ").append(highscores[7]).toString());
            closeEvent(rpcmanager);
            return false;
        }
        closeEvent(rpcmanager);
        return false;
    }

    private boolean sendRequest(byte gameMode) {
        Request rpcmanager = null;
        try {
            boolean flag = false;
            while (!flag) {
                rpcmanager = new Request(0, new ByteArrayOutputStream());

                Thread thread = new Thread(rpcmanager);
                DataOutputStream dataoutputstream = new DataOutputStream(rpcmanager.output);
                writeScore(gameMode, dataoutputstream);
                thread.start();
                showEvent(highscores[6], thread);
                dataoutputstream.close();
                if (rpcmanager.result == 0) {
                    boolean flag1 = readHighscores(new DataInputStream(rpcmanager.input));
                    closeEvent(rpcmanager);
                    return flag1;
                }
                flag = handleResponse(rpcmanager);
                closeEvent(rpcmanager);
            }
        } catch (Exception exception) {
            showMessage(new StringBuffer().append("-3: ").append(highscores[7]).toString());
            closeEvent(rpcmanager);
            return false;
        }
        closeEvent(rpcmanager);
        return false;
    }

    private boolean handleResponse(Request rpcmanager) throws Exception {
        int code = rpcmanager.result;

        switch (code) {
            case 1:
                showMessage(highscores[9]);
                return true;

            case 2:
                showMessage(highscores[10]);
                checkRegistration();
                return true;

            case 3:
                PMIDlet.email = PMIDlet.readString(rpcmanager.input).toUpperCase();
                if (showChoice(new StringBuffer().append(highscores[11]).append(" ").append(PMIDlet.email).toString()) == 2) {
                    checkRegistration();
                    return true;
                }
                break;

            case 4:
                PMIDlet.userName = PMIDlet.readString(rpcmanager.input).toUpperCase();
                PMIDlet.saveUserData();
                showMessage(new StringBuffer().append(highscores[13]).append(" ").append(PMIDlet.userName).toString());
                return true;

            case 5:
                showMessage(highscores[12]);
                PMIDlet.email = "";
                return true;

            case 6:
                if (showChoice(new StringBuffer().append(String.valueOf((byte) rpcmanager.input.read())).append(": ").append(highscores[7]).append(". ").append(highscores[14]).toString()) == 2) return true;
                break;

            default:
                if (showChoice(new StringBuffer().append(highscores[7]).append(". ").append(highscores[14]).toString()) == 2) return true;
                break;
        }
        return false;
    }

    public static void saveStats() {
        submitScore();
        submitLevel();
        submitTime();
    }

    public final void onGameOver() {
        if (!PMIDlet.networkEnabled) {
            return;
        }
        if (Dialog.show(1, 0, highscores[0].toCharArray(), "TITLE".toCharArray(), font, this, 3) == 1) {
            changeScreen((byte) 0, (byte) 1);
            if (verifyC() && sendRequest((byte) 1)) {
                changeScreen((byte) 6, (byte) 4);
                status = 1;
                return;
            }
        } else {
            changeScreen((byte) 0, (byte) 1);
        }
    }

    private static void submitScore() {
        Request.submit(0L, getStageOffset(), 0, 0);
    }

    private static void submitLevel() {
        Request.submit(0L, 0, 1, 0);
    }

    private static void submitTime() {
        Request.submit(gameTime, 0, 0, 0);
        gameTime = 0;
    }

    public static class Entry {
        public int pos;
        public String code;
        public String name;
        public long score;
        public int stage;
        public boolean isActual;
    }
}
