package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the servers the app talks to, on this machine: the update server (GET serves the
 * files of a folder: version.json and the .apk it names) and the user's error-report endpoint
 * (POST to any path, e.g. /report or a DingTalk/WeCom-style /robot/dingtalk/send: the body is
 * printed and kept, the answer is 200).
 * Run: java stubs/StubServer.java PORT DIR   (listens on 127.0.0.1 only)
 */
public final class StubServer {

    /** Every POST received, as "path body". */
    public static final List<String> POSTS = Collections.synchronizedList(new ArrayList<String>());

    private StubServer() {}

    public static HttpServer start(int port, final File dir) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                byte[] out;
                int code = 200;
                if ("POST".equals(ex.getRequestMethod())) {
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    POSTS.add(path + " " + body);
                    System.out.println("POST " + path + " " + body);
                    out = "ok".getBytes(StandardCharsets.UTF_8);
                } else {
                    File f = new File(dir, path).getCanonicalFile();
                    boolean inside = f.getPath().startsWith(dir.getCanonicalPath());
                    if (inside && f.isFile()) {
                        out = Files.readAllBytes(f.toPath());
                    } else {
                        code = 404;
                        out = "not found".getBytes(StandardCharsets.UTF_8);
                    }
                    System.out.println("GET " + path + " " + code);
                }
                ex.sendResponseHeaders(code, out.length);
                try (OutputStream o = ex.getResponseBody()) { o.write(out); }
            }
        });
        s.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args.length > 1 ? args[1] : ".");
        start(port, dir);
        System.out.println("stub server on http://127.0.0.1:" + port + "/ serving " + dir.getAbsolutePath());
    }
}
