/*
 * Serves /rank and /score from one handler on the loopback address. Scores are kept in two
 * parallel lists that only the synchronized post and top touch. Each score is stored with its
 * arrival index, which finds its name and breaks ties, so equal scores are listed oldest first. A
 * /score request that is not a POST gets 404 with no body.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

// STAND-IN for the QQ ranking server (not reachable from here), on 127.0.0.1 only.
// POST /score (score=N&name=S) keeps a score in memory; GET /rank answers the ten best as
// "score|name|#|score|name..." (empty when none). The signed-in player's name is not known
// here: a score posted without a name is kept under the name this server was started with.
public final class RankingServer implements HttpHandler {
    private final List<long[]> scores = new ArrayList<long[]>();
    private final List<String> names = new ArrayList<String>();
    private final String player;

    private RankingServer(String player) {
        this.player = player;
    }

    public static HttpServer start(int port, String player) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        RankingServer handler = new RankingServer(player);
        server.createContext("/rank", handler);
        server.createContext("/score", handler);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8016, args.length > 1 ? args[1] : "player");
    }

    public void handle(HttpExchange exchange) throws IOException {
        String answer;
        if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals("/score")) {
            answer = post(read(exchange.getRequestBody()));
        } else if (exchange.getRequestURI().getPath().equals("/rank")) {
            answer = top();
        } else {
            answer = null;
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized String post(String form) throws IOException {
        long score = 0;
        String name = "";
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (key.equals("score")) {
                score = Long.parseLong(value.trim());
            } else if (key.equals("name")) {
                name = value.trim();
            }
        }
        scores.add(new long[] {score, scores.size()});
        names.add(name.length() == 0 ? player : name);
        return "ok";
    }

    private synchronized String top() {
        List<long[]> sorted = new ArrayList<long[]>(scores);
        Collections.sort(sorted, (a, b) -> a[0] != b[0] ? Long.compare(b[0], a[0]) : Long.compare(a[1], b[1]));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < sorted.size() && i < 10; i++) {
            if (i > 0) {
                text.append("|#|");
            }
            text.append(sorted.get(i)[0]).append('|').append(names.get((int) sorted.get(i)[1]));
        }
        return text.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
