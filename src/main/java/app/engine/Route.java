package app.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite: frames of one colour each, played in timed sequences.
 *
 * <p><b>Sprite file format</b>:
 * <pre>
 *   byte frameCount;
 *   for each frame:
 *     byte width, height;
 *     byte dx, dy;        (offset of the frame's top left corner from the drawing point)
 *     int colour;         (0xRRGGBB)
 *   byte sequenceCount;
 *   for each sequence:
 *     short duration;     (10 ms units)
 *     byte n;
 *     byte frame[n];      (frame numbers, spread evenly over the duration)
 * </pre>
 */
public final class Route {

    /** Duration of each sequence, in 10 ms units. */
    public int[] durations;

    /** Frame numbers of all sequences one after the other. */
    public byte[] frames;

    private int[] starts;
    private int[] counts;
    private int[] rects;
    private int[] colours;

    public Route(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // Unsigned, so up to 255 frames.
            int frameCount = dis.readUnsignedByte();
            rects = new int[frameCount * 4];
            colours = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                for (int j = 0; j < 4; j++) {
                    // Signed bytes, so dx and dy can be negative.
                    rects[i * 4 + j] = dis.readByte();
                }
                colours[i] = dis.readInt();
            }
            int seqCount = dis.readUnsignedByte();
            durations = new int[seqCount];
            starts = new int[seqCount];
            counts = new int[seqCount];
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int i = 0; i < seqCount; i++) {
                durations[i] = dis.readShort();
                counts[i] = dis.readUnsignedByte();
                starts[i] = all.size();
                byte[] seq = new byte[counts[i]];
                dis.readFully(seq);
                all.write(seq, 0, seq.length);
            }
            frames = all.toByteArray();
        } catch (Exception e) {
            // On bad data, the fields read so far stay set and the rest stay null.
            e.printStackTrace();
        }
    }

    /** The height of a frame. */
    public int lookup(int frame) {
        return rects[frame * 4 + 1];
    }

    /** Index into {@link #frames} of the sequence's frame at the time in ms. */
    public int frameAt(int seq, long time, boolean loop) {
        // Converts 10 ms units to ms: 50 gives 500 ms.
        long total = durations[seq] * 10L;
        if (total <= 0) {
            return starts[seq];
        }
        if (loop) {
            time %= total;
        } else if (time >= total) {
            time = total - 1;
        }
        // Java's % keeps the sign, so a negative time is still negative after the modulo and is
        // clamped here.
        if (time < 0) {
            time = 0;
        }
        // Frames share the time evenly: 500 ms and 4 frames at 260 ms give 260 * 4 / 500 = 2, the
        // third frame. When looping, 760 ms gives the same.
        return starts[seq] + (int) (time * counts[seq] / total);
    }

    /** Draws the frame at the time; flip 1 mirrors it around x. */
    public void draw(Graphics g, int seq, long time, int x, int y, byte flip, boolean loop) {
        // Frame numbers are stored as bytes, so they are masked back to 0 to 255.
        int f = frames[frameAt(seq, time, loop)] & 0xFF;
        int w = rects[f * 4];
        int dx = rects[f * 4 + 2];
        g.setColor(colours[f]);
        // Flipping mirrors the frame around x: with dx = 2 and w = 5 at x = 10 it covers 12..17,
        // and flipped it covers 5..10.
        g.fillRect(flip == 1 ? x - dx - w : x + dx, y + rects[f * 4 + 3], w, rects[f * 4 + 1]);
    }
}
