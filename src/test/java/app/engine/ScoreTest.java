/*
 * Checks the high-score exchange end to end: boot runs ScoreServer as a separate java process on a
 * free local port, starts the MIDlet through Host and points PMIDlet.pgUrl at it. Tests drive
 * menus and dialogs with Host presses and waits, then check PinballCanvas and PMIDlet statics.
 * Server registrations persist across the tests until stop.
 */
package app.engine;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.pinball.PMIDlet;

/** High scores through Request against the stand-in server of stubs/, started here. */
public class ScoreTest {

    static Process server;
    static int port;

    @BeforeClass
    public static void boot() throws Exception {
        // Port 0 lets the system pick a free port, and closing the socket frees it for the server
        // process.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        // The java launcher runs the source file directly and returns at once, so the server may
        // not be listening yet.
        server = new ProcessBuilder("java", "stubs/ScoreServer.java", "" + port).inheritIO().start();
        Host.startMidlet();
        PMIDlet.pgUrl = "127.0.0.1:" + port;
        Host.choose(20);
        Host.waitFor("the main menu", () -> PinballCanvas.menu_level == 0);
        // ADG now belongs to another player, so the first test's request for it is refused.
        register("another", "ADG");
    }

    /**
     * Sends a type 2 code request while zedId holds the given id, then restores the tests' own id.
     * It retries every 200 ms until result is 0 or 20 seconds pass.
     */
    static void register(String zedId, String code) throws Exception {
        String own = PMIDlet.zedId;
        PMIDlet.zedId = zedId;
        Request request = new Request(2, new ByteArrayOutputStream());
        request.output.write(code.getBytes());
        long end = System.currentTimeMillis() + 20000;
        do {
            Host.pause(200);
            request.run();
        } while (request.result != 0 && System.currentTimeMillis() < end);
        PMIDlet.zedId = own;
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    static void highScores(int item) {
        Host.mainMenu();
        Host.choose(9);
        Host.waitFor("high scores", () -> PinballCanvas.menu_level == 6);
        Host.choose(item);
    }

    static void answer(int key) {
        // Waiting first keeps the key from arriving before the dialog shows.
        Host.waitFor("a dialog", () -> PMIDlet.canvas.overlay != null);
        Host.press(key);
    }

    @Test
    public void firstSendRegistersATakenCodeAsProposedAndShowsTheTable() throws Exception {
        PMIDlet.zedId = "new player";
        PMIDlet.userName = "";
        highScores(22);
        answer(Host.FIRE);
        // the code, typed with the multi-tap keys: 2 A, 3 D, 4 G
        answer('2');
        Host.press('3');
        Host.press('4');
        Host.press(Host.FIRE);
        // ADG is taken: the server proposes another code
        answer(Host.FIRE);
        Host.waitFor("the table", () -> PinballCanvas.entries != null);
        assertEquals("AD0", PMIDlet.userName);
        assertEquals("AD0", PMIDlet.readString(PMIDlet.readRecordStream("hmuserdata")));
        PinballCanvas.Entry own = null;
        for (int i = 0; i < PinballCanvas.entries.length; i++) {
            // The last entry marked isActual is the player's own row.
            if (PinballCanvas.entries[i].isActual) {
                own = PinballCanvas.entries[i];
            }
        }
        assertEquals("AD0", own.code);
        Host.press(Host.RIGHT_SOFT);
    }

    @Test
    public void endOfTheGameSendsTheScore() throws Exception {
        PMIDlet.zedId = "player at the end";
        register(PMIDlet.zedId, "ZZZ");
        PMIDlet.userName = "ZZZ";
        Host.mainMenu();
        Host.choose(7);
        Host.waitFor("the table", () -> PinballCanvas.status == 2 && !Table.needsInit);
        Host.press('5');
        Host.waitFor("play", () -> Table.gameState == 1);
        // One ball is left at 777 points and placed low on the table, so it is lost and the game
        // ends.
        Table.ballCount = 1;
        Table.score = 777;
        Progress.posX = Progress.prevX = 1092 << 16;
        Progress.posY = Progress.prevY = 1294 << 16;
        answer(Host.FIRE);
        Host.waitFor("the table", () -> PinballCanvas.entries != null);
        PinballCanvas.Entry own = PinballCanvas.entries[0];
        assertEquals("ZZZ", own.code);
        assertEquals(777, own.score);
        Host.press(Host.RIGHT_SOFT);
    }

    @Test
    public void sendWithTheServerStoppedEndsInTheErrorMessage() {
        PMIDlet.pgUrl = "127.0.0.1:1";
        PMIDlet.userName = "AD0";
        highScores(23);
        answer(Host.RIGHT_SOFT);
        Host.waitFor("the error closed", () -> PMIDlet.canvas.overlay == null);
        assertNull(PinballCanvas.entries);
        assertEquals(1, PinballCanvas.status);
        // This line is not reached if an assertion above fails.
        PMIDlet.pgUrl = "127.0.0.1:" + port;
    }
}
