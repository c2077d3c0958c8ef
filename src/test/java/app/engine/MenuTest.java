/*
 * Drives the menus of one running MIDlet through its keys and checks the static state of the
 * canvas, the MIDlet, the record store and the sound. The MIDlet is started once for the class.
 * Each test starts from the main menu that Host.mainMenu backs out to, so a language or sound
 * choice made by one test stays for the tests after it. Host.choose finds an item by its number in
 * the canvas list, moves the cursor there and presses fire.
 */
package app.engine;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.pinball.PMIDlet;

public class MenuTest {

    @BeforeClass
    public static void boot() throws Exception {
        Host.startMidlet();
        // first run: language 0, and the sound question comes before the main menu
        assertEquals(0, PMIDlet.status);
        // Item 19 of the sound question is the item that the sound test uses to turn the music on,
        // so the class runs with sound.
        Host.choose(19);
        Host.waitFor("the main menu", () -> PinballCanvas.menu_level == 0);
    }

    @Before
    public void mainMenu() {
        Host.mainMenu();
    }

    @Test
    public void mainMenuScrollsThroughItsSevenItems() {
        assertArrayEquals(new short[] {7, 8, 9, 10, 11, 12, 13}, PMIDlet.canvas.lista);
        // Six presses down move the selector from 0 to index 6, the last of the seven items. The
        // list has scrolled when top is above 0, and six presses up bring top back to 0.
        for (int i = 0; i < 6; i++) {
            Host.press(Host.DOWN);
        }
        assertEquals(6, PMIDlet.canvas.selector);
        assertTrue(PinballCanvas.top > 0);
        for (int i = 0; i < 6; i++) {
            Host.press(Host.UP);
        }
        assertEquals(0, PinballCanvas.top);
    }

    @Test
    public void chosenLanguageIsPaintedAndKept() throws Exception {
        Host.choose(8);
        Host.waitFor("options", () -> PinballCanvas.menu_level == 2);
        Host.choose(18);
        Host.waitFor("languages", () -> PinballCanvas.menu_level == 3);
        // Paints the language list once, so its drawing code runs in the test. The two presses
        // down then pick language 2.
        PMIDlet.canvas.paint(Image.createImage(128, 128).getGraphics());
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitFor("options again", () -> PinballCanvas.menu_level == 2);
        assertEquals(2, PMIDlet.status);
        // The user record holds two strings and a long before the language int.
        DataInputStream record = PMIDlet.readRecordStream("hmuserdata");
        PMIDlet.readString(record);
        PMIDlet.readString(record);
        record.readLong();
        assertEquals(2, record.readInt());
    }

    @Test
    public void bottomBarHasItsOwnMiddlePiece() {
        Image screen = Image.createImage(128, 128);
        PMIDlet.canvas.paint(screen.getGraphics());
        int[] side = new int[1];
        int[] middle = new int[1];
        // Reads the bottom-row pixels at the left edge and at x 70, which must differ.
        screen.getRGB(side, 0, 1, 0, 127, 1, 1);
        screen.getRGB(middle, 0, 1, 70, 127, 1, 1);
        assertTrue(side[0] != middle[0]);
    }

    @Test
    public void codeWithAnAccentIsSavedAndLoaded() {
        String own = PMIDlet.userName;
        // A letter outside ASCII checks that the code survives the save and the load. The player's
        // own code is put back afterwards for the other tests.
        PMIDlet.userName = "JOS\u00c9";
        PMIDlet.saveUserData();
        PMIDlet.userName = "";
        PMIDlet.loadUserData();
        assertEquals("JOS\u00c9", PMIDlet.userName);
        PMIDlet.userName = own;
        PMIDlet.saveUserData();
    }

    @Test
    public void helpPagesOpenAndClose() {
        Host.choose(11);
        Host.waitFor("help", () -> PinballCanvas.menu_level == 5);
        for (int page = 24; page <= 25; page++) {
            Host.choose(page);
            Host.waitFor("a page", () -> PMIDlet.canvas.overlay != null);
            PMIDlet.canvas.paint(Image.createImage(128, 128).getGraphics());
            Host.press(Host.RIGHT_SOFT);
            Host.waitFor("the page closed", () -> PMIDlet.canvas.overlay == null);
        }
        assertEquals(5, PinballCanvas.menu_level);
    }

    @Test
    public void exitAnsweredNoReturnsToTheMenu() {
        Host.choose(13);
        Host.waitFor("the question", () -> PMIDlet.canvas.overlay != null);
        // Right soft answers no. Answering yes would end the MIDlet that the other tests share.
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the question closed", () -> PMIDlet.canvas.overlay == null);
        assertEquals(1, PinballCanvas.status);
        assertEquals(0, PinballCanvas.menu_level);
    }

    @Test
    public void soundOffStopsTheMusicAndOnStartsIt() {
        assertTrue(PinballCanvas.menuMus >= 0);
        Host.choose(8);
        Host.choose(17);
        Host.waitFor("sound", () -> PinballCanvas.menu_level == 4);
        Host.choose(20);
        Host.waitFor("options", () -> PinballCanvas.menu_level == 2);
        assertEquals(-1, Sound.currentPlayer);
        Host.choose(17);
        Host.waitFor("sound", () -> PinballCanvas.menu_level == 4);
        Host.choose(19);
        Host.waitFor("the music", () -> Sound.currentPlayer == PinballCanvas.menuMus);
    }
}
