// Stand-in for the lessons server, which can't be had: a small working replacement on the JDK's HTTP server.
// It serves what NetworkManager asks: sign-in (any non-empty name gets a fresh session id), quizzes by id from
// stubs/quiz/<id>.json and passes of lessons and courses (recorded), both for a known session only, and the
// answer voice files of stubs/voice/.
// Run alone: java stubs/LessonsServer.java [port]   (from the project root; default port 8080)
package stubs;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

public class LessonsServer {
    public final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Each pass as "pass_lesson 3 PASSED". */
    public final List<String> passes = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public LessonsServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().toString().replaceFirst("\\?.*", "").replaceAll("/+", "/");
        Map<String, String> p = new HashMap<>();
        for (String pair : String.valueOf(x.getRequestURI().getRawQuery()).split("&"))
            p.put(pair.replaceAll("=.*", ""), URLDecoder.decode(pair.replaceAll("^[^=]*=?", ""), StandardCharsets.UTF_8));
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("/app/login") && !p.getOrDefault("name", "").isBlank()) {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            answer(x, 200, session.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/app/login"))
            answer(x, 400, null);
        else if (path.startsWith("/app/answer_voice/"))
            file(x, Paths.get("stubs/voice", name));
        else if (!sessions.contains(String.valueOf(x.getRequestHeaders().getFirst("session"))))
            answer(x, 401, null);
        else if (path.equals("/app/quiz") && p.getOrDefault("id", "").matches("-?\\d+"))
            file(x, Paths.get("stubs/quiz", p.get("id") + ".json"));
        else if (path.equals("/app/pass_lesson") || path.equals("/app/pass_course")) {
            passes.add(name + " " + p.get("id") + " " + p.get("status"));
            answer(x, 200, "OK".getBytes(StandardCharsets.UTF_8));
        } else
            answer(x, 404, null);
    }

    private static void file(HttpExchange x, Path file) throws IOException {
        answer(x, Files.isRegularFile(file) ? 200 : 404, Files.isRegularFile(file) ? Files.readAllBytes(file) : null);
    }

    private static void answer(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null)
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        x.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new LessonsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }
}
