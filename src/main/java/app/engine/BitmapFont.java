package app.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A one-colour bitmap font read from a .nfont file.
 *
 * <p><b>Format</b>:
 * <pre>
 *   byte height;          (fontDigitH)
 *   byte separator;       (gap between lines)
 *   int colour;           (0xRRGGBB)
 *   short count;
 *   for each glyph:
 *     char code;
 *     byte width;
 *   byte bitmap[];        height rows of all glyphs side by side in the order above,
 *                         1 bit a pixel, most significant bit first, each row padded to a byte
 * </pre>
 * A '\n' breaks a line. Characters that the font lacks take no room.
 */
public final class BitmapFont {

    public int fontDigitH;
    public int separator;
    private char[] codes;
    private int[] widths;
    private int[] offsets;
    private Image strip;

    public static BitmapFont load(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            BitmapFont font = new BitmapFont();
            font.fontDigitH = dis.readByte();
            font.separator = dis.readByte();
            // The file stores 0xRRGGBB, so the alpha byte is forced to opaque; without it every
            // set pixel would be fully transparent, because the image is built with alpha
            // processing on.
            int colour = dis.readInt() | 0xFF000000;
            // The count is a signed short, so a value above 32767 turns negative, the array sizes
            // fail and load returns null.
            int count = dis.readShort();
            font.codes = new char[count];
            font.widths = new int[count];
            font.offsets = new int[count];
            int total = 0;
            for (int i = 0; i < count; i++) {
                font.codes[i] = dis.readChar();
                font.widths[i] = dis.readByte();
                // Each glyph's x in the strip is the sum of the widths before it: widths 3, 5, 4
                // give offsets 0, 3, 8 and a total of 12.
                font.offsets[i] = total;
                total += font.widths[i];
            }
            // Rows round up to whole bytes: a 12-pixel strip takes 2 bytes a row.
            int rowBytes = (total + 7) / 8;
            // Pixels left at 0 are transparent.
            int[] argb = new int[total * font.fontDigitH];
            for (int y = 0; y < font.fontDigitH; y++) {
                byte[] row = new byte[rowBytes];
                dis.readFully(row);
                for (int x = 0; x < total; x++) {
                    // x >> 3 picks the byte and 0x80 >> (x & 7) the bit, most significant first: x
                    // = 10 reads byte 1, mask 0x20.
                    if ((row[x >> 3] & (0x80 >> (x & 7))) != 0) {
                        argb[y * total + x] = colour;
                    }
                }
            }
            font.strip = Image.createRGBImage(argb, total, font.fontDigitH, true);
            return font;
        } catch (Exception e) {
            // Short or malformed data gives null rather than a partly filled font.
            return null;
        }
    }

    /**
     * This is a linear search where the first match wins. -1 marks a character the font lacks,
     * which is then skipped.
     */
    private int glyph(char c) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public int stringWidth(char[] s) {
        int w = 0;
        for (int i = 0; i < s.length; i++) {
            int k = glyph(s[i]);
            if (k >= 0) {
                w += widths[k];
            }
        }
        return w;
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawLines(g, split(s, -1), x, y, anchor);
    }

    /** Draws the text wrapped to the box and aligned in it by the anchor. */
    public void drawText(Graphics g, String s, int x, int y, int w, int h, int anchor) {
        // Moves the reference point to the anchored spot in the box; drawLines then shifts back by
        // the text's own size. HCENTER with x = 4 and w = 120 gives x = 64.
        if ((anchor & Graphics.HCENTER) != 0) {
            x += w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y += h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h;
        }
        drawLines(g, split(s, w), x, y, anchor);
    }

    private void drawLines(Graphics g, String[] lines, int x, int y, int anchor) {
        int lineH = fontDigitH + separator;
        // The last line has no separator after it: 3 lines of height 8 with separator 2 give 3 *
        // 10 - 2 = 28.
        int height = lines.length * lineH - separator;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int l = 0; l < lines.length; l++) {
            char[] line = lines[l].toCharArray();
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx -= stringWidth(line) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= stringWidth(line);
            }
            for (int i = 0; i < line.length; i++) {
                int k = glyph(line[i]);
                if (k >= 0) {
                    g.drawRegion(strip, offsets[k], 0, widths[k], fontDigitH, 0, lx, y, Graphics.TOP | Graphics.LEFT);
                    lx += widths[k];
                }
            }
            y += lineH;
        }
    }

    // Splits at '\n' and, where width is not negative, between words to fit the width
    private String[] split(String s, int width) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        // Runs one past the end so the last line is added. An empty string gives one empty line.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                lines.addElement(s.substring(start, i));
                start = i + 1;
                space = -1;
            } else if (width >= 0 && stringWidth(s.substring(start, i + 1).toCharArray()) > width && space > start) {
                lines.addElement(s.substring(start, space));
                start = space + 1;
                space = -1;
            } else if (s.charAt(i) == ' ') {
                space = i;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
