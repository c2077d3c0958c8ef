package app.engine;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import z.playw.pinball.PMIDlet;

/** Starts the MIDlet in MicroEmulator's headless host, in this JVM, and drives its keys. */
public final class Host {

    /**
     * These are the device key codes that KeyInput maps to its soft key, direction and fire chars.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, FIRE = -5;

    /** Starts the MIDlet and waits for its first screen after the splash. */
    public static void startMidlet() throws Exception {
        // With the system class loader, the MIDlet and the tests share the same static fields that
        // the waits read.
        Headless.main(new String[] {"--appclassloader", "system", "z.playw.pinball.PMIDlet", "--propertiesjad", "pinball.jad"});
        waitFor("the splash", () -> PinballCanvas.status == 3);
        // A key ends the splash.
        press('0');
        waitFor("the sound question", () -> PinballCanvas.status == 1 && PinballCanvas.menu_level == 4);
    }

    /** The host's display, RMS and images without a running MIDlet: the engine runs on the test thread. */
    public static void startDevice() throws Exception {
        Headless headless = new Headless();
        // The emulator field is private, so it is read by reflection.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(headless);
        // RMS kept in memory leaves nothing stored between runs.
        common.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        PMIDlet.canvas = new PinballCanvas();
        // the splash has been shown
        PMIDlet.canvas.startTime = 5000;
    }

    public static void press(int keyCode) {
        PMIDlet.canvas.keyPressed(keyCode);
        PMIDlet.canvas.keyReleased(keyCode);
        // Gives the game thread time to take both events before the next key.
        pause(120);
    }

    /** Backs out of dialogs and menus to the main menu. */
    public static void mainMenu() {
        waitFor("no dialog", () -> PMIDlet.canvas.overlay == null);
        while (PinballCanvas.menu_level != 0) {
            // Each right soft key backs out one level.
            press(RIGHT_SOFT);
        }
    }

    /** Moves the cursor to the menu item and selects it. */
    public static void choose(int item) {
        PinballCanvas canvas = PMIDlet.canvas;
        int index = 0;
        // An item that is not in the current menu runs past the array's end.
        while (canvas.lista[index] != item) {
            index++;
        }
        // Each key moves the cursor one item.
        while (canvas.selector < index) {
            press(DOWN);
        }
        while (canvas.selector > index) {
            press(UP);
        }
        press(FIRE);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) {
        // Polls every 20 ms for up to 20 s, then fails with the name of what it was waiting for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }
}
