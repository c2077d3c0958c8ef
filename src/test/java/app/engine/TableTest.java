package app.engine;

import static org.junit.Assert.*;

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
        Progress.posX = Progress.prevX = x << 16;
        Progress.posY = Progress.prevY = y << 16;
        Progress.velX = velX;
        Progress.velY = velY;
    }

    @Test
    public void plungerLaunchesTheBallIntoTheTable() {
        assertEquals(1165, x());
        assertEquals(1275, y());
        Progress.throttleHeld = true;
        ticks(30);
        assertTrue("held in the lane", y() >= 1275);
        Progress.throttleHeld = false;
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
        SceneEngine.throttleB = true;
        ticks(3);
        SceneEngine.throttleB = false;
        assertTrue("moving up", Progress.velY < -3 << 16);
        ticks(8);
        assertTrue(y() < 1230);
    }

    @Test
    public void bumperScoresAndKicksBack() {
        int score = Table.score;
        place(1093, 1074, 0, 2 << 16);
        ticks(4);
        assertEquals(score + 100, Table.score);
        assertTrue(Progress.velY < 0);
    }

    @Test
    public void lostBallBringsTheNextOneToThePlunger() {
        int balls = Table.ballCount;
        place(1092, 1292, 0, 3 << 16);
        ticks(2);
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
        Table.onTouch();
        Table.onTouch();
        assertFalse(Table.lockedOut);
        Table.onTouch();
        assertTrue(Table.lockedOut);
        assertEquals(4044, Table.currentObjectOffset);
        place(1092, 1292, 0, 3 << 16);
        ticks(2);
        assertFalse(Table.lockedOut);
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
            assertEquals("targets reset", 0, SceneEngine.script[1420 + 20]);
        }
        assertEquals(1, SceneEngine.script[3365]);
        assertEquals(0, PinballCanvas.level);
        ticks(60);
        assertEquals(1, PinballCanvas.level);
        assertEquals(0, SceneEngine.script[3365]);
    }

    @Test
    public void lastBallEndsTheGameAtTheMainMenu() {
        Table.ballCount = 1;
        Table.score = 1234;
        place(1092, 1292, 0, 3 << 16);
        ticks(3);
        assertEquals(1, PinballCanvas.status);
        assertEquals(0, PinballCanvas.menu_level);
        assertEquals(0, Table.gameState);
        assertEquals(0, Table.score);
        assertEquals(4, Table.ballCount);
    }
}
