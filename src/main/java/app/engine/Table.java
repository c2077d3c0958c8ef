package app.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.pinball.PMIDlet;

/**
 * Game-mode state machine and rendering for the pinball table.
 *
 * <p>{@link #update()} advances one frame and {@link #render} paints the
 * table background, the scene, the ball layer and the HUD onto a 128x128
 * area.
 *
 * <h2>Game-state machine</h2>
 * The {@link #gameState} field carries one of three phases:
 * <ul>
 *   <li>{@code 0} — {@link #updateIntro}: the camera scrolls across the
 *       full table, then play starts.</li>
 *   <li>{@code 1} — main gameplay; ends when no balls are left.</li>
 *   <li>{@code 2} — the ball is held while a script entry with op
 *       {@code 28} is shown; play resumes once it is gone.</li>
 * </ul>
 */
public final class Table {

    /** Phase of the game-mode state machine; see class javadoc. */
    public static int gameState = 0; // 0 intro, 1 gameplay, 2 hold

    /** Intro scroll substep. */
    public static int introPhase = 0;

    /** Updated every gameplay frame. */
    public static Progress ball = new Progress();

    /** Sprites listed in the level manifest, loaded by {@link #loadLevel(String, boolean)}. */
    public static Vector sprites = new Vector();
    public static int ballRadius = 4;

    public static int gravity = 9000;

    public static long friction = 60;

    /** Live player score; rendered by {@link #renderHud} every frame. */
    public static int score = 0;

    /**
     * Shown by the HUD when an entry byte is -2.
     */
    public static int maxScore = 99999;

    /** Remaining balls. */
    public static int ballCount = 4;

    public static Image backgroundTop, backgroundBottom;

    // Vertical camera scroll (16.16 fixed) across the table during the intro.
    public static int scrollOffset = 0;

    // First-init gate: update() only calls initGame() when true.
    public static boolean needsInit = true;
    // Offset of the script entry shown in the HUD; -1 means idle.
    public static int currentObjectOffset = -1;
    public static int lastObjectOffset = -1;

    // Horizontal scroll accumulators (16.16 fixed) for HUD text wider than the panel.
    public static int line1Scroll; // first text line
    public static int line2Scroll; // second text line

    // True when a script was already present at init.
    public static boolean hasSaveData;

    // Tilt camera.
    // Centre is (1000, 1000) with deadband of +-5.
    public static int tiltX = 1000;
    public static int tiltY = 1000;

    // Blocks further nudges after three within seven seconds; cleared at init.
    public static boolean tilted = true;

    public static boolean debugFlag = false;

    public static byte baseOffset = 60;
    /**
     * 69, 36 and 36 with baseOffset 60.
     */
    public static byte upperOffset = (byte) (baseOffset + 9);
    public static byte lowerOffset = (byte) (baseOffset - 24);
    public static byte minorOffset = (byte) (baseOffset - 24);

    // Sound / vibrate cooldown timers (ms), decremented by 40 in tickCooldowns().
    public static int soundCooldown = 0;
    public static int vibrateCooldown = 0;

    public static void render(Graphics g) {
        renderBackground(g);
        // Clips out the panel rows at the top so the scene can't paint over the HUD, which is
        // drawn after the clip is reset.
        g.setClip(0, PinballCanvas.display1.getHeight(), 128, 128 - PinballCanvas.display1.getHeight());
        SceneEngine.renderAll(g);
        Progress.drawBall(g);
        g.setClip(0, 0, 128, 128);
        renderHud(g);
        // Small triangle marker in the bottom-right corner.
        g.setColor(0x4587A5);
        int barW = 6;
        int barX = 123;
        for (int i = 0; i < barW; i++) {
            // Works out to i, so row 127 - i is i pixels wide, from 0 at the bottom to 5 at row
            // 122, roughly centred within 6 pixels from x 123.
            int filled = (barW * i) / barW;
            g.fillRect(barX + (barW - filled) / 2, 127 - i, filled, 1);
        }
    }

    private static void renderBackground(Graphics g) {
        g.setClip(0, PinballCanvas.display1.getHeight(), 128, 128 - PinballCanvas.display1.getHeight());
        // The background is an upper and a lower slice drawn one below the other.
        g.drawImage(backgroundTop, toScreenX(64000 * 1024), toScreenY(64000 * 1024), 20);
        g.drawImage(backgroundBottom, toScreenX(64000 * 1024), toScreenY(64000 * 1024) + backgroundTop.getHeight(), 20);
    }

    /**
     * Paints the top panel: the default text, score and ball readout, or
     * the text of the script entry at {@link #currentObjectOffset}. Text
     * wider than the panel scrolls horizontally using
     * {@link #line1Scroll}/{@link #line2Scroll}.
     */
    private static void renderHud(Graphics g) {
        // Tile the panel background, using display2 once around the middle.
        for (int x = 0; x < 128;) {
            if (x >= 64 && x <= 64 + PinballCanvas.display1.getWidth()) {
                g.drawImage(PinballCanvas.display2, x, 0, 20);
                // Together with the shared step below this advances by display2's full width, so
                // display2 is drawn once and tiling resumes after it.
                x += PinballCanvas.display2.getWidth() - PinballCanvas.display1.getWidth();
            } else {
                g.drawImage(PinballCanvas.display1, x, 0, 20);
            }
            x += PinballCanvas.display1.getWidth();
        }
        String line1 = "";
        String line2 = null;
        String line3 = null;
        if (currentObjectOffset == -1) {
            line1 = PinballCanvas.text[0];
            line2 = score + " PTS";
            line3 = "" + ballCount;
        } else if (SceneEngine.script[currentObjectOffset + 2] == 26) {
            byte speed = SceneEngine.script[currentObjectOffset + 16];
            // Text index is loadmenu plus the sum of bytes 6 and 16 of the entry.
            line1 = PinballCanvas.text[PinballCanvas.loadmenu + SceneEngine.script[currentObjectOffset + 6] + speed];
        } else if (SceneEngine.script[currentObjectOffset + 2] == 28) {
            // Sprite-drawn countdown instead of text.
            int val = ((Route) sprites.elementAt(SceneEngine.script[currentObjectOffset + 6])).durations[SceneEngine.script[currentObjectOffset + 7]] * 10;
            // Remaining time: the route duration times 10, minus the short stored at offset 10 of
            // the entry.
            val -= SceneEngine.readShort(SceneEngine.script, currentObjectOffset + 10);
            ((Route) sprites.elementAt(SceneEngine.script[currentObjectOffset + 6])).draw(g, SceneEngine.script[currentObjectOffset + 7], val, 64, 0, (byte) 0, true);
            // The countdown is drawn by the route sprite, so the text layout below is skipped.
            return;
        } else {
            switch (SceneEngine.script[currentObjectOffset + 6]) {
                case -2:
                    line1 = maxScore + "";
                    break;
                case -1:
                    line1 = score + "";
                    break;
                default:
                    line1 = PinballCanvas.text[PinballCanvas.loadmenu + SceneEngine.script[currentObjectOffset + 6]];
                    break;
            }
            switch (SceneEngine.script[currentObjectOffset + 7]) {
                case -2:
                    line2 = maxScore + "";
                    break;
                case -1:
                    line2 = score + "";
                    break;
                default:
                    line2 = PinballCanvas.text[PinballCanvas.loadmenu + SceneEngine.script[currentObjectOffset + 7]];
                    break;
            }
            switch (SceneEngine.script[currentObjectOffset + 8]) {
                case 1:
                    // The short at offset 9 is another script offset; the value shown is byte 4 of
                    // that entry.
                    line3 = "" + SceneEngine.script[SceneEngine.readShort(SceneEngine.script, currentObjectOffset + 9) + 4];
                    break;
            }
        }
        int offsetLine1 = 0;
        int offsetLine2 = 0;
        int offsetLine3 = 0;
        int line1AX = 0;
        int line2AX = 0;
        int line1Y = 0;
        int line2Y = 0;
        int line3Y = 0;

        int line1Wrap = 0;
        int line2Wrap = 0;
        if (line3 != null) {
            line3Y = (PinballCanvas.display1.getHeight() / 2) - (PinballCanvas.manual_font.fontDigitH / 2);
            // Width of the ball count plus a 4-pixel gap; this left column is reserved from the
            // text area.
            offsetLine3 = PinballCanvas.manual_font.stringWidth(line3.toCharArray()) + 4;
        }
        if (line2 == null) {
            line1AX = (PinballCanvas.manual_font.stringWidth(line1.toCharArray()));
            // A single line is centred on the full 128 width, not on the area right of line3.
            offsetLine1 = 64 - line1AX / 2;
            line1Y = (PinballCanvas.display1.getHeight() / 2) - (PinballCanvas.manual_font.fontDigitH / 2);
        } else {
            line1AX = PinballCanvas.aux_manual_font.stringWidth(line1.toCharArray());
            line2AX = PinballCanvas.aux_manual_font.stringWidth(line2.toCharArray());
            offsetLine1 = offsetLine3 + ((128 - offsetLine3) / 2) - line1AX / 2;
            offsetLine2 = offsetLine3 + ((128 - offsetLine3) / 2) - line2AX / 2;
            line1Y = 4;
            // Bottom-aligned: 4 pixels above the panel's lower edge, leaving font height plus 4
            // for line 1 above it.
            line2Y = 4 + PinballCanvas.display1.getHeight() - 8 - PinballCanvas.aux_manual_font.fontDigitH;
        }
        // Too wide for the area, so the text scrolls left one pixel per frame (65536 in 16.16).
        if (line1AX > 128 - offsetLine3) {
            offsetLine1 = offsetLine3 + (line1Scroll >> 16);
            line1Scroll -= 1 * 65536;
            // Restarts once the right edge is 15 pixels past the left of the area.
            if (offsetLine1 + line1AX <= offsetLine3 - 15) {
                line1Scroll = 0;
                offsetLine1 = offsetLine3;
            }
            // When the end is on screen, a second copy follows 15 pixels behind it so the marquee
            // reads continuously.
            if (offsetLine1 + line1AX <= 128) {
                line1Wrap = offsetLine1 + line1AX + 15;
            }
        }
        if (line2AX > 128 - offsetLine3) {
            offsetLine2 = offsetLine3 + (line2Scroll >> 16);
            line2Scroll -= 1 * 65536;
            if (offsetLine2 + line2AX <= offsetLine3 - 15) {
                line2Scroll = 0;
                offsetLine2 = offsetLine3;
            }
            if (offsetLine2 + line2AX <= 128) {
                line2Wrap = offsetLine2 + line2AX + 15;
            }
        }
        if (line3 != null) {
            PinballCanvas.manual_font.drawText(g, line3, 2, line3Y, 20);
        }

        // Keeps scrolling text out of the ball-count column.
        g.setClip(offsetLine3, 0, 128 - offsetLine3, 128);
        if (line2 == null) {
            PinballCanvas.manual_font.drawText(g, line1, offsetLine1, line1Y, 20);
            if (line1Wrap != 0) {
                PinballCanvas.manual_font.drawText(g, line1, line1Wrap, line1Y, 20);
            }
        } else {
            PinballCanvas.aux_manual_font.drawText(g, line1, offsetLine1, line1Y, 20);
            PinballCanvas.aux_manual_font.drawText(g, line2, offsetLine2, line2Y, 20);
            if (line1Wrap != 0) {
                PinballCanvas.aux_manual_font.drawText(g, line1, line1Wrap, line1Y, 20);
            }
            if (line2Wrap != 0) {
                PinballCanvas.aux_manual_font.drawText(g, line2, line2Wrap, line2Y, 20);
            }
        }
        g.setClip(0, 0, 128, 128);
    }

    private static void loadImages() {
        // Idempotent: the images are only loaded once.
        if (backgroundTop != null) {
            return;
        }
        ResourceLoader.getInstance().reset();
        ResourceLoader.getInstance().openArchive("elementos.ajo");
        backgroundTop = ResourceLoader.getInstance().loadImage("pinball1.png");
        ResourceLoader.getInstance().reloadArchive("elementos.ajo");
        backgroundBottom = ResourceLoader.getInstance().loadImage("pinball2.png");
    }

    /**
     * One-time init for the table: loads the level and images, resets the
     * level unless a script was already present, and parks the table at
     * the intro ({@code gameState=0}).
     */
    private static void initGame() {
        PinballCanvas.cargando = true;
        PinballCanvas.loadPrTotal = 18;
        PinballCanvas.loadPr = 0;
        PinballCanvas.startLoad();

        // Read before loadLevel, which replaces the script and its length when no script is
        // present.
        hasSaveData = SceneEngine.scriptLength != 0;

        loadLevel("pdata.dat", hasSaveData);

        PinballCanvas.startLoad();

        loadImages();
        PinballCanvas.startLoad();
        PinballCanvas.startLoad();

        for (int i = 0; i < SceneEngine.cooldowns.length; i++) {
            // Staggered start values in the same 0..800 range that updateIntro wraps them in.
            SceneEngine.cooldowns[i] = Progress.randomBelow(800);
        }
        // A resumed script keeps its frame, index lists and ball position; only a fresh script is
        // reset.
        if (!hasSaveData) {
            SceneEngine.resetFrame(false);
        }
        if (!hasSaveData) {
            SceneEngine.rebuildIndexLists();
        }
        PinballCanvas.startLoad();
        if (!hasSaveData) {
            Progress.respawn();
        }
        PinballCanvas.startLoad();
        PinballCanvas.prev = System.currentTimeMillis();
        PinballCanvas.accumulated = 40;
        needsInit = false;

        // Taken again after loading so the tick clock starts from the end of loading.
        PinballCanvas.prev = System.currentTimeMillis();
        PinballCanvas.cargando = false;

        SceneEngine.flipperHeldB = false;
        SceneEngine.flipperHeldA = false;
        SceneEngine.speedB = 0;
        SceneEngine.speedA = 0;

        // Nudges stay blocked until init completes.
        tilted = false;

        PinballCanvas.input.reset();
        gameState = 0; // land at the intro scroll
    }

    public static void update() {

        if (needsInit) {
            initGame();
        }

        switch (gameState) {
            case 0:
                updateTilt();
                updateIntro();
                SceneEngine.updateAll();
                break;
            case 2: // ball held while an op-28 entry is shown
                updateTilt();
                SceneEngine.updateAll();
                // Zeroed every held frame so the ball stays put until the entry goes away.
                Progress.velX = 0;
                Progress.velY = 0;
                if (currentObjectOffset != -1 && SceneEngine.script[currentObjectOffset + 2] == 28) {
                    break;
                }
                gameState = 1;
                break;
            case 1:
                updateTilt();
                SceneEngine.updateSpeeds();
                SceneEngine.updateAll();
                ball.update();

                // The game only ends once no op-28 countdown is on screen, so a running countdown
                // finishes first.
                if (ballCount == 0 && (currentObjectOffset == -1 || SceneEngine.script[currentObjectOffset + 2] != 28)) {
                    gameState = 0;
                    PinballCanvas.status = 1;
                    PinballCanvas.menu_level = 0;
                    SceneEngine.scriptLength = 0;
                    ballCount = 4;
                    // Clear the persisted save record so a finished game is not resumed.
                    PMIDlet.clearRecords(PinballCanvas.name_save);
                    PinballCanvas.saveStats();
                    PMIDlet.canvas.changeScreen((byte) 0, (byte) 1);
                    PMIDlet.canvas.onGameOver();
                    score = 0;
                }
                // Script flag that advances to the next level.
                if (SceneEngine.script[3365] != 0 && currentObjectOffset == -1) {
                    SceneEngine.resetFrame(true);
                    SceneEngine.rebuildIndexLists();
                    PinballCanvas.level++;
                }
                // An extra one-step pull toward 1000 per gameplay frame, on top of updateTilt.
                if (tiltY > 1000) {
                    tiltY--;
                } else if (tiltY < 1000) {
                    tiltY++;
                }
                break;
            default:
                break;
        }
    }

    public static void endGame() {
        PinballCanvas.loadResources();
        PMIDlet.canvas.changeScreen((byte) 7, (byte) 1);
        PinballCanvas.status = 1;
        SceneEngine.flipperHeldA = false;
        SceneEngine.flipperHeldB = false;
        SceneEngine.speedA = 0;
        SceneEngine.speedB = 0;
    }

    /**
     * Loads the sprites listed in {@code arrayName} and, unless
     * {@code fromRecord} is true, replaces the SceneEngine script with the
     * one stored after the list.
     *
     * <p><b>Record format</b>:
     * <pre>
     *   byte numResources;
     *   for each:
     *     byte strLen;
     *     char name[strLen];
     *   int scriptLength;
     *   byte script[scriptLength];
     * </pre>
     */
    private static void loadLevel(String arrayName, boolean fromRecord) {
        try {
            DataInputStream dis;
            ByteArrayInputStream bais;
            byte[] data = ResourceLoader.getInstance().loadBytes(arrayName);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);

            sprites.removeAllElements();

            // read() returns -1 at end of data, so an empty file loads no sprites.
            int resourceCount = dis.read();
            for (int j = 0; j < resourceCount; j++) {
                int strLen = dis.read();
                String resourceName = "";
                for (int k = 0; k < strLen; k++) {
                    // One byte per character, so names are single-byte text, not modified
                    // UTF-8.
                    char ch = (char) dis.read();
                    resourceName += ch;
                }

                sprites.addElement(new Route(ResourceLoader.getInstance().loadBytes(resourceName)));
                PinballCanvas.startLoad();
            }
            // With an existing script only the sprites are reloaded; the stored script bytes are
            // left unread.
            if (fromRecord) {
                dis.close();
                bais.close();
                return;
            }
            // Cleared before the script array is replaced so nothing keeps pointing into the old
            // script.
            SceneEngine.pendingActive = null;
            SceneEngine.pendingIdle = null;
            SceneEngine.script = null;
            // Any exception is printed and swallowed, leaving the script and sprite list as far as
            // loading got.
            SceneEngine.scriptLength = dis.readInt();

            SceneEngine.script = new byte[SceneEngine.scriptLength];
            dis.read(SceneEngine.script, 0, SceneEngine.scriptLength);
            dis.close();
            bais.close();
        } catch (Exception e) {
            System.out.println("Could not load file!");
            e.printStackTrace();
        }
    }

    /** Converts a 16.16 world X to screen X, scaled by 128/174 around the tilt camera. */
    public static int toScreenX(int x) {
        // Subtracts the camera in 16.16, drops to 24.8 before the 128/174 scale so the product
        // stays within int, then shifts to pixels. Example: x = 1087<<16 with tiltX 1000 gives
        // 5701632 >> 8 = 22272, times 128/174 = 16384, >> 8 = 64.
        return ((((x - (tiltX << 16)) >> 8) * 128 / (174)) >> 8);
    }

    public static int toScreenY(int y) {
        switch (gameState) {
            case 0:
                // Same 24.8 scaling, but on Y with 217/295; scrollOffset is 16.16, so >> 8 brings
                // it to 24.8 before the final shift.
                return (((((y - (tiltY << 16)) >> 8) * (217) / (295)) - (scrollOffset >> 8))) >> 8;
            case 2:
            case 1:
                // Centres the ball's world row on screen row 64, then clamps. The table top can't
                // drop below the panel, and the bottom edge can't rise above row 127.
                int y2 = (64 - ((Progress.posY >> 16) - tiltY) * (217) / (295));
                if (y2 > PinballCanvas.display1.getHeight()) {
                    y2 = PinballCanvas.display1.getHeight();
                }
                if (y2 < -(backgroundTop.getHeight() + backgroundBottom.getHeight()) + 128) {
                    y2 = -(backgroundTop.getHeight() + backgroundBottom.getHeight()) + 128;
                }
                return (y2 + ((((y - (tiltY << 16)) >> 8) * (217) / (295) >> 8)));
            default:
                return 0;
        }
    }

    /** Per-frame intro logic; see {@link #gameState} field for the protocol. */
    private static void updateIntro() {
        for (int i = 0; i < SceneEngine.cooldowns.length; i++) {
            SceneEngine.cooldowns[i] += 40;
            if (SceneEngine.cooldowns[i] > 800) {
                SceneEngine.cooldowns[i] = 0;
            }
        }
        switch (introPhase) {
            case 0: // camera scroll down the table
                // Runs entry 30003 only on the first scroll frame, while the offset is still zero.
                if (scrollOffset == 0) {
                    SceneEngine.pushIndex(30003);
                    SceneEngine.processStack();
                }
                // 512 * 64 = 32768, half a pixel per frame in 16.16. The phase ends once the whole
                // table height minus the 128-pixel view has scrolled by.
                scrollOffset += 512 * 64;
                if ((scrollOffset >> 16) > (backgroundTop.getHeight() + backgroundBottom.getHeight()) - 128) {
                    introPhase = 1;
                }
                break;
            case 1: // wait, then start play
                // A resumed game waits for the plunger; a fresh one starts play at once.
                if (hasSaveData) {
                    if (!Progress.plungerHeld) {
                        break;
                    }
                }
                gameState++;
                introPhase = 0;
                // Zeroed so the next intro starts from the top of the table.
                scrollOffset = 0;
                SceneEngine.pushIndex(30004);
                SceneEngine.processStack();
                break;
            default:
                break;
        }
    }

    /** Starts the cooldowns for a button press (ids 0 to 3). */
    public static void onButtonPress(int buttonId) {
        switch (buttonId) {
            case 0:
                startVibrateCooldown();
                break;
            case 1:
                startVibrateCooldown();
                break;
            case 2:
                startVibrateCooldown();
                break;
            case 3:
                startVibrateCooldown();
                break;
            default:
                // Unknown ids return before the sound cooldown starts.
                return;
        }

        startSoundCooldown(1000);
    }

    /** Per-frame decrement of the sound/vibrate cooldown counters. */
    public static void tickCooldowns() {
        // Counts down 40 per tick and may end below zero. Example: 100 becomes 60, 20, then -20,
        // which counts as expired.
        if (soundCooldown > 0){
            soundCooldown-=40;
        }
        if (vibrateCooldown > 0){
            vibrateCooldown-=40;
        }
    }

    private static void startSoundCooldown(int ms) {
        // A running cooldown is not restarted or extended.
        if (soundCooldown > 0) {
            return;
        }
        soundCooldown = ms;
    }

    private static void startVibrateCooldown() {
        if (vibrateCooldown > 0) {
            return;
        }

        try {
            vibrateCooldown = 100;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Damps the nudge velocity and moves the tilt camera back towards its centre. */
    private static void updateTilt() {
        if (Progress.nudgeTime != 0 && (System.currentTimeMillis() - Progress.nudgeTime) > 200) { // 200 ms after a nudge: apply friction
            long temp = Progress.velY;
            long temp2 = Progress.velX;
            Progress.velY -= 0x80000;
            Progress.velX -= 0x30000;
            // The temps are long, so these products are 64-bit. A negative product means the
            // friction step crossed zero, and the axis stops instead of reversing.
            if (temp * Progress.velY < 0) { // direction change remove vel
                Progress.velY = 0;
            }
            if (temp2 * Progress.velX < 0) { // direction change remove vel
                Progress.velX = 0;
            }

            Progress.nudgeTime = 0;
        }
        // Each axis is clamped to 950..1050 while a nudge is active.
        if (Progress.nudgeTime != 0) { // shake the camera while a nudge is active
            tiltY += Progress.randomBelow(18);
            if (tiltY > 1050) {
                tiltY = 1050;
            }
            if (tiltY < 950) {
                tiltY = 950;
            }
            tiltX += Progress.randomBelow(18);
            if (tiltX > 1050) {
                tiltX = 1050;
            }
            if (tiltX < 950) {
                tiltX = 950;
            }
        }
        if (!SceneEngine.hasTarget) {
            if (tiltY != 1000) { // return to the 1000 centre
                // Steps of 5 toward 1000; within 995..1005 it snaps to exactly 1000. Y only
                // recentres while SceneEngine has no target.
                tiltY = (tiltY > 1005) ? tiltY - 5 : ((tiltY < 995) ? tiltY + 5 : 1000);
            }
        }
        if (tiltX != 1000) { // return to the 1000 centre
            tiltX = (tiltX > 1005) ? tiltX - 5 : ((tiltX < 995) ? tiltX + 5 : 1000);
        }

    }

    /**
     * Applies a nudge impulse. Three nudges within seven seconds run
     * script entry 30002 and lock further nudges.
     */
    public static void nudge() {
        // No nudge once posX is past 1160.
        if ((Progress.posX >> 16) > 1160) {
            return;
        }

        // Once tilted, the nudge is silently swallowed.
        if (tilted) {
            return;
        }

        // Apply velocity impulses.
        Progress.velY += 0x30000;
        Progress.velX += 0x20000;
        Progress.nudgeTime = System.currentTimeMillis();

        // Record the nudge time: expire slots older than 7 s, then write
        // into the first free slot.
        long t = System.currentTimeMillis();
        boolean written = false;
        for (int i = 0; i < Progress.nudgeTimes.length; i++) {
            // Slots older than 7000 ms are freed in the same pass, before the free-slot test. If
            // every slot holds a recent time, this nudge is not recorded.
            if (t - Progress.nudgeTimes[i] > 7000 ) {
                Progress.nudgeTimes[i] = 0;
            }
            if (!written && Progress.nudgeTimes[i] == 0) {
                Progress.nudgeTimes[i] = t;
                written = true;
            }
        }
        // Count recent nudges.
        int filled = 0;
        for (int i = 0; i < Progress.nudgeTimes.length; i++) {
            if (Progress.nudgeTimes[i] != 0){
                filled++;
            }
        }
        // At three or more recent nudges: run 30002, lock nudges and clear the slots, so the count
        // restarts.
        if (filled >= 3) {
            SceneEngine.pushIndex(30002);
            SceneEngine.processStack();
            tilted = true;
            for (int i = 0; i < Progress.nudgeTimes.length; i++) {
                Progress.nudgeTimes[i] = 0;
            }
        }
    }// end nudge
}
