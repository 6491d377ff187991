package cn.alvavo.quoteguy.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the app's backend API on this machine (the addresses in ApiEndpoints): a small
 * HTTP server over its own data file (data.json) that computes every answer from that data, from
 * the request and from what earlier requests stored (users, follows, quote requests, behaviour
 * records). It also serves the placeholder images (images/*.png) and the two agreement pages.
 * Alone, from the project root: java -cp target/test-classes:<gson jar>
 * cn.alvavo.quoteguy.server.ApiServer [port (8390)] [data directory (stubs/server)].
 */
public class ApiServer {

    /** VERSION asks for an upgrade when the app is below latestVersion and forces it below minVersion. */
    public volatile String latestVersion = "1.0.0";
    public volatile String minVersion = "1.0.0";
    public volatile String appUrl = "";
    public volatile String desc = "新版本上线：报价更快，界面更清爽";
    /** The splash: an image in images/ (e.g. "splash.png") shown for splashSeconds; null = no splash. */
    public volatile String splashImage = null;
    public volatile int splashSeconds = 3;

    private final File dir;
    private final HttpServer http;
    private final Api api;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /** Serves the data in stubs/server (relative to the working directory, the project root under Maven). */
    public static ApiServer start(int port) throws IOException {
        return start(port, new File("stubs/server"));
    }

    /** Port 0 takes a free port (see getPort()). */
    public static ApiServer start(int port, File dir) throws IOException {
        ApiServer server = new ApiServer(port, dir);
        server.http.start();
        return server;
    }

    private ApiServer(int port, File dir) throws IOException {
        this.dir = dir;
        api = new Api(this, Data.load(new File(dir, "data.json")));
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The quote requests (ASK_PRICE) stored so far. */
    public List<Map<String, String>> getAskPrices() {
        synchronized (api) {
            return new ArrayList<Map<String, String>>(api.askPrices);
        }
    }

    /** The behaviour records (api/user_behaviour) stored so far. */
    public List<Map<String, String>> getBehaviours() {
        synchronized (api) {
            return new ArrayList<Map<String, String>>(api.behaviours);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8390;
        start(port, new File(args.length > 1 ? args[1] : "stubs/server"));
        System.out.println("QuoteGuy API stand-in: http://localhost:" + port + "/");
    }

    /** A refused request: answered with result false and this (Chinese) message. */
    static class ApiException extends RuntimeException {
        final int code;

        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }

        ApiException(String message) {
            this(1, message);
        }
    }

    /** One request: its form and query parameters, host, token and app version. */
    static class Req {
        final Map<String, String> params;
        final String host, token, appVersion;
        /** Fields an endpoint adds beside "data" at the top of the reply. */
        final Map<String, Object> top = new LinkedHashMap<String, Object>();

        Req(Map<String, String> params, String host, String authorization, String appVersion) {
            this.params = params;
            this.host = host;
            this.token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
            this.appVersion = appVersion;
        }

        /** The parameter, trimmed; null when missing or blank. */
        String get(String name) {
            String v = params.get(name);
            return v == null || v.trim().isEmpty() ? null : v.trim();
        }

        String need(String name) {
            String v = get(name);
            if (v == null) throw new ApiException("缺少参数：" + name);
            return v;
        }

        /** The address of one of the images, on the host the app asked. */
        String image(String file) {
            return "http://" + host + "/images/" + file;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            File image = new File(new File(dir, "images"), path.replaceFirst("^/images/", ""));
            Data.Page page = api.data.pages.get(path.substring(1));
            if (path.startsWith("/images/") && !path.contains("..") && image.isFile()) {
                reply(ex, 200, "image/png", Files.readAllBytes(image.toPath()));
            } else if (page != null) {
                reply(ex, 200, "text/html; charset=utf-8", html(page).getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, Object> body = new LinkedHashMap<String, Object>();
                int status = 200;
                String host = ex.getRequestHeaders().getFirst("Host");
                Req req = new Req(form(ex), host != null ? host : "localhost:" + getPort(),
                        ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestHeaders().getFirst("app-version"));
                try {
                    Object data = api.handle(path, req);
                    body.put("result", true);
                    body.put("error_code", 0);
                    body.put("message", "成功");
                    body.putAll(req.top);
                    body.put("data", data);
                } catch (ApiException e) {
                    status = e.code == 404 ? 404 : 200;
                    body.put("result", false);
                    body.put("error_code", e.code);
                    body.put("message", e.getMessage());
                }
                reply(ex, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The query string's and the url-encoded body's parameters (UTF-8). */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        Map<String, String> params = new HashMap<String, String>();
        for (String s : new String[] {ex.getRequestURI().getRawQuery(), new String(body.toByteArray(), StandardCharsets.UTF_8)}) {
            if (s == null || s.isEmpty()) continue;
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                params.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String html(Data.Page page) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>")
                .append(page.title).append("</title></head><body><h2>").append(page.title).append("</h2>");
        for (String p : page.paragraphs) b.append("<p>").append(p).append("</p>");
        return b.append("</body></html>").toString();
    }
}
