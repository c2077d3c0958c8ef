package app.engine;

import javax.microedition.lcdui.Graphics;

/**
 * A box over the menu screen: a message, a question, a wait for a thread or a code entry. Each
 * static call shows it as the canvas overlay and blocks the calling (game) thread until it ends,
 * reading the keys itself.
 */
public final class Dialog {

    private String title;
    private String text;
    private BitmapFont font;
    private int softkeys;

    private Dialog(String text, String title, BitmapFont font, int softkeys) {
        this.text = text;
        this.title = title;
        this.font = font;
        this.softkeys = softkeys;
    }

    /**
     * Type 0 is a message that any key closes, type 1 a question. Returns 1 for yes / select and
     * 2 for no / back.
     */
    public static int show(int type, int x, char[] text, char[] title, BitmapFont font, PinballCanvas canvas, int softkeys) {
        Dialog dialog = new Dialog(new String(text), new String(title), font, softkeys);
        int answer = 0;
        while (answer == 0) {
            char c = dialog.waitKey(canvas);
            if (c == '\0' || c == '\u0002' || c == '5') {
                answer = 1;
            } else if (c == '\u0001' || c == '\t' || type == 0) {
                answer = 2;
            }
        }
        dialog.close(canvas);
        return answer;
    }

    /** Shown until the thread ends. */
    public static void showBusy(char[] text, BitmapFont font, Thread thread, PinballCanvas canvas) {
        Dialog dialog = new Dialog(new String(text), "", font, 0);
        canvas.overlay = dialog;
        while (thread.isAlive()) {
            dialog.pause(canvas);
        }
        dialog.close(canvas);
    }

    /**
     * A code typed with the multi-tap letters of the digit keys: the same key again within a
     * second takes its next letter. Clear deletes a letter, back on an empty code cancels.
     * Returns "" when cancelled.
     */
    public static String prompt(String msg, BitmapFont font, PinballCanvas canvas) {
        Dialog dialog = new Dialog(msg, "", font, 9);
        StringBuffer code = new StringBuffer();
        char last = ' ';
        int tap = 0;
        long tapTime = 0;
        while (true) {
            dialog.title = code.toString() + "_";
            char c = dialog.waitKey(canvas);
            if (c >= '0' && c <= '9') {
                String letters = PinballCanvas.input.letters[c - '0'];
                if (c == last && System.currentTimeMillis() - tapTime < 1000) {
                    tap = (tap + 1) % letters.length();
                    code.setCharAt(code.length() - 1, letters.charAt(tap));
                } else {
                    tap = 0;
                    code.append(letters.charAt(0));
                }
                last = c;
                tapTime = System.currentTimeMillis();
            } else if (c == '\0' || c == '\u0002') {
                break;
            } else if ((c == '\u0001' || c == '\t') && code.length() > 0) {
                code.setLength(code.length() - 1);
                last = ' ';
            } else if (c == '\u0001' || c == '\t') {
                break;
            }
        }
        dialog.close(canvas);
        return code.toString();
    }

    // Repaints until a key is pressed and returns it
    private char waitKey(PinballCanvas canvas) {
        canvas.overlay = this;
        while (true) {
            char c = PinballCanvas.input.nextKey();
            if (PinballCanvas.input.mode == 0) {
                return c;
            }
            pause(canvas);
        }
    }

    private void pause(PinballCanvas canvas) {
        canvas.repaint();
        canvas.serviceRepaints();
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
        }
    }

    private void close(PinballCanvas canvas) {
        canvas.overlay = null;
        canvas.repaint();
    }

    public void render(Graphics g) {
        int top = PinballCanvas.display1.getHeight();
        int bottom = 128 - PinballCanvas.display5.getHeight();
        g.setClip(0, 0, 128, 128);
        g.setColor(0x000000);
        g.fillRect(2, top + 2, 124, bottom - top - 4);
        g.setColor(0xFFFFFF);
        g.drawRect(2, top + 2, 123, bottom - top - 5);
        int y = top + 4;
        if (title.length() > 0) {
            font.drawText(g, title, 4, y, 120, font.fontDigitH, Graphics.TOP | Graphics.HCENTER);
            y += font.fontDigitH + font.separator + 2;
        }
        g.setClip(4, y, 120, bottom - y - 4);
        font.drawText(g, text, 4, y, 120, bottom - y - 4, Graphics.VCENTER | Graphics.HCENTER);
        g.setClip(0, 0, 128, 128);
        PinballCanvas.paintKeysLabels(g, softkeys);
    }
}
