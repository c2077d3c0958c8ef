/*
 * Plays the table's physics, scoring scripts and game flow without the MIDlet loop; each tick
 * calls Table.update and then Table.tickCooldowns on the test thread. Before every test, newGame
 * starts a fresh game and ticks until the ball rests at the plunger, at (1165, 1275). Progress
 * positions are 16.16 fixed point, and the helpers shift by 16 to read and write whole table
 * units.
 */
package app.engine;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped table, played tick by tick on the test thread. */
public class TableTest {

    @BeforeClass
    public static void load() throws Exception {
        Host.startDevice();
        PinballCanvas.loadResources();
    }

    @Before
    public void newGame() {
        SceneEngine.scriptLength = 0;
        // The first tick must leave gameState at 0. The loop, which has no bound, waits for it to
        // change, then 60 ticks let the ball settle.
        Table.needsInit = true;
        PinballCanvas.status = 2;
        ticks(1);
        assertEquals(0, Table.gameState);
        while (Table.gameState == 0) {
            ticks(1);
        }
        ticks(60);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            Table.update();
            Table.tickCooldowns();
        }
    }

    static int x() {
        return Progress.posX >> 16;
    }

    static int y() {
        return Progress.posY >> 16;
    }

    static void place(int x, int y, int velX, int velY) {
        // Previous and current positions are set alike. Velocities go in unshifted, e.g. 3 << 16.
        Progress.posX = Progress.prevX = x << 16;
        Progress.posY = Progress.prevY = y << 16;
        Progress.velX = velX;
        Progress.velY = velY;
    }

    @Test
    public void plungerLaunchesTheBallIntoTheTable() {
        assertEquals(1165, x());
        assertEquals(1275, y());
        Progress.plungerHeld = true;
        ticks(30);
        // Held for 30 ticks, the ball stays in the lane at y 1275 or below. Three ticks after
        // release it is above 1260.
        assertTrue("held in the lane", y() >= 1275);
        Progress.plungerHeld = false;
        ticks(3);
        assertTrue(y() < 1260);
        int i = 0;
        while (x() > 1150 && i++ < 100) {
            ticks(1);
        }
        assertTrue("the ball left the lane", x() < 1150 && y() < 1100);
    }

    @Test
    public void raisedFlipperSendsTheBallBackUp() {
        place(1110, 1264, 0, 0);
        SceneEngine.flipperHeldB = true;
        ticks(3);
        SceneEngine.flipperHeldB = false;
        // -3 << 16 is -196608, so the ball must move upward faster than 3 whole units.
        assertTrue("moving up", Progress.velY < -3 << 16);
        ticks(8);
        assertTrue(y() < 1230);
    }

    @Test
    public void risingFlipperShowsItsMiddleFrame() {
        SceneEngine.speedA = 7000;
        // the camera at rest
        Table.tiltX = 1000;
        Table.tiltY = 1000;
        Image screen = Image.createImage(128, 128);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        SceneEngine.renderAll(g);
        // the left flipper's frames: 1 at its pivot row, 0 (rest) 6 rows below
        int x = Table.toScreenX(1050 << 16) + 13;
        int y = Table.toScreenY(1274 << 16);
        int[] middle = new int[1];
        int[] rest = new int[1];
        screen.getRGB(middle, 0, 1, x, y + 1, 1, 1);
        screen.getRGB(rest, 0, 1, x, y + 7, 1, 1);
        assertEquals(0xFFFFFF, middle[0] & 0xFFFFFF);
        assertTrue(rest[0] != middle[0]);
    }

    @Test
    public void inlaneWallNearerThanTheSwingingFlipperBouncesTheBall() {
        place(1050, 1270, 0, 3 << 16);
        // no nudge running
        Progress.nudgeTime = 0;
        SceneEngine.flipperHeldA = true;
        ticks(1);
        SceneEngine.flipperHeldA = false;
        // -2 << 16 is -131072, so the flipper's upward push must not reach the ball.
        assertTrue("no flipper push", Progress.velY > -2 << 16);
    }

    @Test
    public void bumperScoresAndKicksBack() {
        int score = Table.score;
        place(1093, 1074, 0, 2 << 16);
        ticks(4);
        // The bumper must give exactly 100 points within four ticks and turn the ball upward.
        assertEquals(score + 100, Table.score);
        assertTrue(Progress.velY < 0);
    }

    @Test
    public void lostBallBringsTheNextOneToThePlunger() {
        int balls = Table.ballCount;
        place(1092, 1292, 0, 3 << 16);
        ticks(2);
        // Two ticks after the drop, the next ball already sits at x 1165 in state 2. Sixty ticks
        // later play resumes with it at y 1275.
        assertEquals(balls - 1, Table.ballCount);
        assertEquals(1165, x());
        assertEquals(2, Table.gameState);
        ticks(60);
        assertEquals(1, Table.gameState);
        assertEquals(1275, y());
    }

    @Test
    public void thirdNudgeTiltsUntilTheNextBall() {
        place(1092, 1150, 0, 0);
        Table.nudge();
        Table.nudge();
        assertFalse(Table.tilted);
        Table.nudge();
        assertTrue(Table.tilted);
        // The third nudge also sets currentObjectOffset to 4044, and losing the ball clears
        // tilted.
        assertEquals(4044, Table.currentObjectOffset);
        place(1092, 1292, 0, 3 << 16);
        ticks(2);
        assertFalse(Table.tilted);
    }

    @Test
    public void droppingTheTargetsTwiceAdvancesTheLevel() {
        int[] targets = {1420, 1602, 1990};
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < targets.length; i++) {
                SceneEngine.script[targets[i] + 20] = 1;
                SceneEngine.pushIndex(targets[i]);
                SceneEngine.processStack();
            }
            // After all three targets, their flags reset: 1420 + 20 = 1440 reads 0 again.
            assertEquals("targets reset", 0, SceneEngine.script[1420 + 20]);
        }
        // The second round sets script[3365], but the level changes and the flag clears only after
        // 60 ticks.
        assertEquals(1, SceneEngine.script[3365]);
        assertEquals(0, PinballCanvas.level);
        ticks(60);
        assertEquals(1, PinballCanvas.level);
        assertEquals(0, SceneEngine.script[3365]);
    }

    @Test
    public void scoreStepsWithoutWrapStayOnTheLastStep() {
        // the three-stage hole's steps 1000, 2000, 5000, set to stay at the end
        SceneEngine.script[4239 + 7] = 1;
        // Three hits on 364 add 2000, then 5000 twice, so the score stays on the last step.
        for (int i = 0; i < 3; i++) {
            int score = Table.score;
            SceneEngine.pushIndex(364);
            SceneEngine.processStack();
            assertEquals(i == 0 ? 2000 : 5000, Table.score - score);
        }
    }

    @Test
    public void kickoutRouletteRollsForSecondsThenPays() {
        int score = Table.score;
        int balls = Table.ballCount;
        SceneEngine.pushIndex(1062);
        SceneEngine.processStack();
        ticks(90);
        assertEquals("rolling", 2410, Table.currentObjectOffset);
        // The roulette gets up to 300 more ticks to stop. The payout is at least 1500 points or an
        // extra ball.
        for (int i = 0; i < 300 && Table.currentObjectOffset == 2410; i++) {
            ticks(1);
        }
        assertTrue(Table.currentObjectOffset != 2410);
        assertTrue(Table.score >= score + 1500 || Table.ballCount > balls);
    }

    @Test
    public void lastBallEndsTheGameAtTheMainMenu() {
        Table.ballCount = 1;
        Table.score = 1234;
        place(1092, 1292, 0, 3 << 16);
        // Three ticks are enough to reach the main menu with score 0 and ballCount reset to 4.
        ticks(3);
        assertEquals(1, PinballCanvas.status);
        assertEquals(0, PinballCanvas.menu_level);
        assertEquals(0, Table.gameState);
        assertEquals(0, Table.score);
        assertEquals(4, Table.ballCount);
    }
}
