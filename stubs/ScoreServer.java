/*
 * Stand-in for the game's online high-score server, which is not rebuilt. It serves HTTP on
 * localhost at the port given (java stubs/ScoreServer.java PORT) and keeps the scores posted while
 * it runs. A request body is what Game.postScore writes: int purpose, UTF portal code, UTF game
 * code, then UTF key and value pairs, XOR-ed from postBodyStart on by absolute position with the
 * key that Game.run uses. Purpose 1 adds the posted name and score; both purposes 1 and 2 are
 * answered with the table as Game.onServerResponse reads it: a long, the int 1, an int, a UTF
 * string, an int count of at most 10, then count pairs of UTF name and UTF score, best first. A
 * body it cannot read gets type 0, which the game shows as its failure message.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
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

    private static final byte[] KEY = "SCORE_KEY_PLACEHOLDER".getBytes();

    private static final List<Object[]> entries = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] reply = answer(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("score server on port " + args[0]);
    }

    static byte[] answer(byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        try {
            ByteArrayInputStream header = new ByteArrayInputStream(body);
            DataInputStream in = new DataInputStream(header);
            int purpose = in.readInt();
            in.readUTF();
            in.readUTF();
            int start = body.length - header.available();
            for (int pos = start; pos < body.length; pos++) {
                body[pos] ^= KEY[pos % KEY.length];
            }
            in = new DataInputStream(new ByteArrayInputStream(body, start, body.length - start));
            Map<String, String> values = new HashMap<>();
            while (in.available() > 0) {
                values.put(in.readUTF(), in.readUTF());
            }
            if (purpose == 1) {
                synchronized (entries) {
                    entries.add(new Object[] {values.get("playerName"), Integer.valueOf(values.get("score"))});
                    entries.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
                }
            } else if (purpose != 2) {
                throw new IOException("purpose " + purpose);
            }
            out.writeInt(1);
            out.writeInt(0);
            out.writeUTF(values.get("scoreGroup"));
            synchronized (entries) {
                int count = Math.min(10, entries.size());
                out.writeInt(count);
                for (int i = 0; i < count; i++) {
                    out.writeUTF((String) entries.get(i)[0]);
                    out.writeUTF(entries.get(i)[1].toString());
                }
            }
        } catch (RuntimeException | IOException ex) {
            bytes.reset();
            out = new DataOutputStream(bytes);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(0);
        }
        return bytes.toByteArray();
    }
}
