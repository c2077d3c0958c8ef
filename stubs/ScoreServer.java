/*
 * Stand-in for the game's high-score server, for trying the MIDlet on this machine.
 * It speaks the protocol of app.engine.Request (see its javadoc) over HTTP on 127.0.0.1 and keeps
 * everything in memory: the registered codes, each code's best score and stage, and the statistics.
 *
 * Start: java stubs/ScoreServer.java <port>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    static final int ROWS = 10;

    static final Map<String, String> codeOfPlayer = new HashMap<>();
    static final Map<String, String> playerOfCode = new HashMap<>();
    static final Map<String, Entry> best = new HashMap<>();
    static final Map<String, long[]> statistics = new HashMap<>();

    static class Entry {
        String code, name;
        long score;
        int stage;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/pg/", ScoreServer::handle);
        server.start();
        System.out.println("score server on port " + args[0]);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int type = in.read();
        int mode = type == 0 ? in.read() : 0;
        String player = readString(in);
        String code = readString(in);
        switch (type) {
            case 0:
                if (!player.equals(playerOfCode.get(code))) {
                    out.writeByte(2);
                    break;
                }
                in.readByte();
                String name = readString(in);
                readString(in);
                in.readByte();
                int score = in.readInt();
                int stage = in.readInt();
                Entry entry = best.get(code);
                if (mode == 1 && (entry == null || score > entry.score)) {
                    entry = new Entry();
                    entry.code = code;
                    entry.name = name;
                    entry.score = score;
                    entry.stage = stage;
                    best.put(code, entry);
                }
                out.writeByte(0);
                writeTable(out, code);
                break;
            case 1:
                long[] totals = statistics.computeIfAbsent(player, k -> new long[3]);
                totals[0] += in.readLong();
                totals[1] = Math.max(totals[1], in.readInt());
                totals[2] += in.readInt();
                System.out.println("statistics of " + player + ": time " + totals[0] + " ms, stage " + totals[1] + ", games " + totals[2]);
                out.writeByte(0);
                break;
            case 2:
                String wanted = new String(in.readAllBytes(), "US-ASCII").toUpperCase();
                if (!wanted.matches("[A-Z0-9]{3}")) {
                    out.writeByte(5);
                } else if (playerOfCode.containsKey(wanted) && !player.equals(playerOfCode.get(wanted))) {
                    out.writeByte(3);
                    writeString(out, freeCode(wanted));
                } else {
                    playerOfCode.remove(codeOfPlayer.get(player));
                    codeOfPlayer.put(player, wanted);
                    playerOfCode.put(wanted, player);
                    out.writeByte(0);
                }
                break;
            case 3:
                if (codeOfPlayer.containsKey(player)) {
                    out.writeByte(4);
                    writeString(out, codeOfPlayer.get(player));
                } else {
                    out.writeByte(0);
                }
                break;
            default:
                out.writeByte(6);
                out.writeByte(type);
        }
        byte[] answer = bytes.toByteArray();
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    // The table sorted by score; the player's own row comes last when it is past the shown rows
    static void writeTable(DataOutputStream out, String code) throws IOException {
        List<Entry> sorted = new ArrayList<>(best.values());
        sorted.sort((a, b) -> Long.compare(b.score, a.score));
        int position = sorted.size() + 1;
        Entry own = null;
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).code.equals(code)) {
                position = i + 1;
                own = sorted.get(i);
            }
        }
        if (own == null) {
            own = new Entry();
            own.code = code;
            own.name = "";
            sorted.add(own);
        }
        List<Entry> rows = new ArrayList<>(sorted.subList(0, Math.min(ROWS, sorted.size())));
        if (position > ROWS) {
            rows.set(ROWS - 1, own);
        }
        out.writeByte(rows.size());
        out.writeInt(position);
        for (Entry row : rows) {
            writeString(out, row.name);
            out.write(row.code.getBytes("US-ASCII"));
            out.writeLong(row.score);
            out.writeInt(row.stage);
        }
    }

    static String freeCode(String code) {
        for (char c : "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray()) {
            String other = code.substring(0, 2) + c;
            if (!playerOfCode.containsKey(other)) {
                return other;
            }
        }
        return "";
    }

    static String readString(DataInputStream in) throws IOException {
        int length = in.readByte();
        byte[] bytes = new byte[Math.max(length, 0)];
        in.readFully(bytes);
        return new String(bytes, "ISO-8859-1");
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeByte(s.length());
        out.write(s.getBytes("ISO-8859-1"));
    }
}
