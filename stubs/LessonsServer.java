// Stand-in for the lessons server, which can't be had: sign-in (a non-empty name gets a new session id); for a
// known session, quizzes from stubs/quiz/ and passes (recorded); voices from stubs/voice/.
// Alone, from the project root: java stubs/LessonsServer.java [port]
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

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().toString().replaceFirst("\\?.*", "").replaceAll("/+", "/");
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> p = new HashMap<>();
        for (String pair : String.valueOf(x.getRequestURI().getQuery()).split("&"))
            p.put(pair.replaceAll("=.*", ""), pair.replaceAll("^[^=]*=?", ""));
        String text = null;
        Path file = null;
        int code = 404;
        if (path.equals("/app/login") && !p.getOrDefault("name", "").isBlank())
            sessions.add(text = UUID.randomUUID().toString());
        else if (path.startsWith("/app/answer_voice/"))
            file = Paths.get("stubs/voice", name);
        else if (!sessions.contains(String.valueOf(x.getRequestHeaders().getFirst("session"))))
            code = 401;
        else if (path.equals("/app/quiz"))
            file = Paths.get("stubs/quiz", String.valueOf(p.get("id")).replaceAll("\\W", "") + ".json");
        else if (path.matches("/app/pass_(lesson|course)"))
            passes.add(text = name + " " + p.get("id") + " " + p.get("status"));
        byte[] body = text != null ? text.getBytes(StandardCharsets.UTF_8) : file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        x.sendResponseHeaders(body != null ? 200 : code, body != null ? body.length : -1);
        if (body != null)
            x.getResponseBody().write(body);
        x.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new LessonsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }
}
