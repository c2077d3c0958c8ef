package app.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.pinball.PMIDlet;

/**
 * One request to the high-score server, run in its own thread.
 *
 * <p><b>Protocol</b>: an HTTP POST whose body is the type byte and then {@link #output}; the
 * answer is a result byte and then its data, left in {@link #input}. Strings are
 * PMIDlet.encodeString's length byte and bytes. The header is the player's zed id and code.
 * <pre>
 *   type 0, game data, to buildUrl(1): mode byte (1 sends the score, 3 asks for the table),
 *           header, 5, customer code, version, 1, int score, int stage.
 *           0: the table: byte n, and when n &gt; 0 int the player's position and n rows of
 *              string name, 3 bytes code, long score, int stage; the player's own row is the
 *              last one when its position is past n.
 *           2: the code is not registered.
 *   type 1, statistics, to PMIDlet.miextUrl (buildUrl(0)): header, long play time, int stage, int games, int 0.
 *   type 2, register, to buildUrl(1): header, the code's bytes.
 *           0: registered; 3: taken, string another code to take; 5: not a valid code.
 *   type 3, ask to register, to buildUrl(1): header.
 *           0: choose a code; 4: string the code already registered for this zed id.
 *   Any type: 1 the service is closed; 6 byte an error number.
 * </pre>
 * A request that fails to connect or read ends with result -1.
 */
public final class Request implements Runnable {

    /**
     * This is -1 both before the answer arrives and after a failure.
     */
    public int result = -1;
    public DataInputStream input;
    public HttpConnection connection;
    public ByteArrayOutputStream output;
    private int type;

    // The header's values, taken by reset
    private static String zedId = "";
    /**
     * These are static, so every request made after the same reset sends the same header.
     */
    private static String code = "";

    /** Types other than 0 start their output with the header. */
    public Request(int type, ByteArrayOutputStream output) {
        this.type = type;
        this.output = output;
        // Type 0 puts its mode byte before the header, so its caller writes the header itself.
        if (type != 0) {
            // Refreshes the header from PMIDlet before writing, so a changed code is sent.
            reset();
            try {
                write(new DataOutputStream(output));
            } catch (IOException e) {
            }
        }
    }

    /** Takes the player's current zed id and code for the header. */
    public static void reset() {
        zedId = PMIDlet.zedId;
        code = PMIDlet.userName;
    }

    public static void write(DataOutputStream out) throws IOException {
        out.write(PMIDlet.encodeString(zedId));
        out.write(PMIDlet.encodeString(code));
    }

    /** Sends the statistics, with the network on, in a thread of their own; nothing waits for the answer. */
    public static void submit(long time, int stage, int games, int reserved) {
        if (!PMIDlet.networkEnabled) {
            return;
        }
        Request request = new Request(1, new ByteArrayOutputStream());
        DataOutputStream out = new DataOutputStream(request.output);
        try {
            out.writeLong(time);
            out.writeInt(stage);
            out.writeInt(games);
            out.writeInt(reserved);
        } catch (IOException e) {
        }
        // Nothing keeps the request or joins the thread, so the result is never read.
        new Thread(request).start();
    }

    public void run() {
        try {
            connection = (HttpConnection) Connector.open(type == 1 ? PMIDlet.miextUrl : PMIDlet.buildUrl(1));
            connection.setRequestMethod(HttpConnection.POST);
            OutputStream out = connection.openOutputStream();
            // The type goes as a single byte ahead of the body.
            out.write(type);
            out.write(output.toByteArray());
            out.close();
            input = connection.openDataInputStream();
            // The result is a signed byte.
            result = input.readByte();
            // Only statistics closes here. Other types leave the connection and input open for the
            // caller to read the data after the result and to close.
            if (type == 1) {
                connection.close();
            }
        } catch (Exception e) {
            result = -1;
        }
    }
}
