package app.engine;

import java.util.Vector;

/**
 * Queues the key events of the canvas for the game thread, one event a call of {@link #nextKey}.
 *
 * <p>Keys come out as chars: '\0' left soft key, '\u0001' right soft key, '\t' clear,
 * '\u0002' fire, '\u0003' left, '\u0004' right, '\u0005' up, '\u0006' down, and the digits,
 * '*' and '#' as themselves.
 */
public final class KeyInput {

    // 0 pressed, 1 released, -100 no event
    public int mode = -100;

    // Letters of each digit key for multi-tap entry, from the key map "0^1^ABC2^..."
    public String[] letters = new String[10];

    private Vector events = new Vector();

    public KeyInput(String keyMap) {
        for (int i = 0; i < letters.length; i++) {
            int end = keyMap.indexOf('^');
            if (end < 0) {
                end = keyMap.length();
            }
            letters[i] = keyMap.substring(0, end);
            keyMap = keyMap.substring(Math.min(end + 1, keyMap.length()));
        }
    }

    public synchronized void press(int keyCode) {
        events.addElement(new int[] {keyCode, 0});
    }

    public synchronized void release(int keyCode) {
        events.addElement(new int[] {keyCode, 1});
    }

    public synchronized void reset() {
        events.removeAllElements();
        mode = -100;
    }

    /** Takes the oldest event: sets {@link #mode} and returns its key. */
    public synchronized char nextKey() {
        if (events.isEmpty()) {
            mode = -100;
            return ' ';
        }
        int[] event = (int[]) events.elementAt(0);
        events.removeElementAt(0);
        mode = event[1];
        switch (event[0]) {
            case -6:
                return '\0';
            case -7:
                return '\u0001';
            case -8:
                return '\t';
            case -5:
                return '\u0002';
            case -3:
                return '\u0003';
            case -4:
                return '\u0004';
            case -1:
                return '\u0005';
            case -2:
                return '\u0006';
            default:
                return (char) event[0];
        }
    }
}
