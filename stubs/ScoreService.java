// Stand-in for the game's online score service (the server behind the JAD property Online-URL).
// It keeps in memory the players (name and password) and each player's best score per category,
// and answers the one request the game's worker (BackgroundTask) makes.
//
// Start: java stubs/ScoreService.java [port]   (default 8642; listens on 127.0.0.1 only)
//
// Request: POST /scores, a UTF-8 body of five lines: mode, name, password (empty in modes
// without one), category, score (-1 when no score is sent).
// Answer: lines of UTF-8 text: status code (1 ok; -40 wrong password), status text, then on
// success the ranking of the category (count, then name and score for each of the ten best), the
// player's rank in it (0 when not ranked), and the names of all players (count, then the names).
// An empty name, as before any login, only reads the ranking: no password, no player, no score.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ScoreService {
    static final Map<String, String> passwords = new TreeMap<>();
    static final Map<Integer, Map<String, Integer>> best = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/scores", ScoreService::handle);
        server.start();
        System.out.println("score service stand-in on http://127.0.0.1:" + port + "/scores");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String[] in = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("\n", -1);
        String answer = answer(in.length > 1 ? in[1].trim() : "", in.length > 2 ? in[2].trim() : "",
                in.length > 3 ? Integer.parseInt(in[3].trim()) : 0, in.length > 4 ? Integer.parseInt(in[4].trim()) : -1);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    static synchronized String answer(String name, String password, int category, int score) {
        boolean named = !name.isEmpty();
        String known = passwords.get(name);
        if (known != null && !known.equals(password)) {
            return "-40\nWrong password for " + name + "\n";
        }
        if (named) {
            passwords.put(name, password);
        }
        Map<String, Integer> scores = best.computeIfAbsent(category, c -> new TreeMap<>());
        if (named && score >= 0 && score > scores.getOrDefault(name, -1)) {
            scores.put(name, score);
        }
        List<Map.Entry<String, Integer>> ranking = new ArrayList<>(scores.entrySet());
        ranking.sort((a, b) -> b.getValue() - a.getValue());
        StringBuilder sb = new StringBuilder();
        sb.append("1\n").append("Welcome, ").append(name).append('\n');
        int count = Math.min(10, ranking.size());
        sb.append(count).append('\n');
        int rank = 0;
        for (int i = 0; i < ranking.size(); i++) {
            if (i < count) {
                sb.append(ranking.get(i).getKey()).append('\n').append(ranking.get(i).getValue()).append('\n');
            }
            if (ranking.get(i).getKey().equals(name)) {
                rank = i + 1;
            }
        }
        sb.append(rank).append('\n');
        sb.append(passwords.size()).append('\n');
        for (String player : passwords.keySet()) {
            sb.append(player).append('\n');
        }
        return sb.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int read; (read = in.read(buf)) > 0; ) {
            out.write(buf, 0, read);
        }
        return out.toByteArray();
    }
}
