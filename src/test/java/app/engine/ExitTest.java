package app.engine;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import z.playw.pinball.PMIDlet;

/** A class of its own: the exit ends the MIDlet that the other classes' tests use. */
public class ExitTest {

    @Test
    public void exitAnsweredYesEndsTheLoopAndTheMidlet() throws Exception {
        Host.startMidlet();
        // Answers the sound question.
        Host.choose(19);
        Host.waitFor("the main menu", () -> PinballCanvas.menu_level == 0);
        Host.choose(13);
        Host.waitFor("the question", () -> PMIDlet.canvas.overlay != null);
        // The left soft key answers yes to the exit question.
        Host.press(Host.LEFT_SOFT);
        // Waits at most 5 s, so a hanging loop fails the test instead of blocking it.
        PMIDlet.instance.thread.join(5000);
        assertFalse(PMIDlet.instance.thread.isAlive());
        assertFalse(PinballCanvas.running);
        // the host shows its launcher once the MIDlet has called notifyDestroyed
        assertNotSame(PMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
