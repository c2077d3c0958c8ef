/*
 * Enters the table through the menus and plays it with key presses, reading the ball, flipper,
 * score and ball count from the table classes' static state. Setup runs before each test: when no
 * game is on, item 7 starts one, and item 15 continues the saved game when the menu offers to
 * continue or start anew. The tests share one MIDlet, so a game that one test saves is the game
 * the next one enters.
 */
package app.engine;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.pinball.PMIDlet;

/** Play, pause, save and resume through the MIDlet's keys. */
public class PlayTest {

    @BeforeClass
    public static void boot() throws Exception {
        Host.startMidlet();
        Host.choose(20);
        Host.waitFor("the main menu", () -> PinballCanvas.menu_level == 0);
    }

    @Before
    public void play() {
        if (PinballCanvas.status != 2) {
            Host.choose(7);
            if (PinballCanvas.menu_level == 1) {
                Host.choose(15);
            }
        }
        Host.waitFor("the table", () -> PinballCanvas.status == 2 && !Table.needsInit);
    }

    static void launch() {
        // Positions are compared after their low 16 bits are shifted out. Holding '5' for 1300 ms
        // and then releasing it launches the ball up out of the lane.
        Host.waitFor("the ball in the lane", () -> Table.gameState != 2 && Progress.posX >> 16 > 1160 && Progress.posY >> 16 >= 1275);
        PMIDlet.canvas.keyPressed('5');
        Host.pause(1300);
        PMIDlet.canvas.keyReleased('5');
        Host.waitFor("the launch", () -> Progress.posY >> 16 < 1200);
    }

    static void pause() {
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the pause menu", () -> PinballCanvas.status == 1 && PinballCanvas.menu_level == 7);
    }

    @Test
    public void pausedTableStandsStillAndResumeGoesOn() {
        launch();
        pause();
        int y = Progress.posY;
        Host.pause(500);
        assertEquals(y, Progress.posY);
        Host.choose(38);
        Host.waitFor("the ball moving", () -> Progress.posY != y);
        assertEquals(2, PinballCanvas.status);
    }

    @Test
    public void flipperHeldIntoThePauseIsDownAfterResume() {
        PMIDlet.canvas.keyPressed('6');
        Host.waitFor("the flipper up", () -> SceneEngine.speedB > 0);
        pause();
        // The flipper key is released while the pause menu shows, and after resume the flipper
        // must have come down.
        PMIDlet.canvas.keyReleased('6');
        Host.choose(38);
        Host.waitFor("the table", () -> PinballCanvas.status == 2);
        Host.pause(200);
        assertEquals(0, SceneEngine.speedB);
    }

    @Test
    public void exitSavesTheGameAndContinueRestoresIt() {
        launch();
        pause();
        Table.score = 4321;
        int x = Progress.posX, y = Progress.posY, balls = Table.ballCount;
        Host.choose(40);
        Host.waitFor("the question", () -> PMIDlet.canvas.overlay != null);
        // Fire answers yes to the question. The checks after continuing show that this saves the
        // game and clears the score.
        Host.press(Host.FIRE);
        Host.waitFor("the main menu", () -> PinballCanvas.menu_level == 0);
        assertEquals(0, Table.score);
        Host.choose(7);
        Host.waitFor("continue or new game", () -> PinballCanvas.menu_level == 1);
        Host.choose(15);
        Host.waitFor("the table", () -> PinballCanvas.status == 2 && !Table.needsInit);
        assertEquals(4321, Table.score);
        assertEquals(balls, Table.ballCount);
        assertEquals(x, Progress.posX);
        assertEquals(y, Progress.posY);
    }

    @Test
    public void cheatCodeThenThreeAddsABall() {
        int balls = Table.ballCount;
        // Digits pressed during play. After the last one the ball count grows by one.
        char[] code = {'2', '4', '3', '2', '8', '4', '6', '4', '3'};
        for (int i = 0; i < code.length; i++) {
            Host.press(code[i]);
        }
        assertEquals(balls + 1, Table.ballCount);
    }
}
