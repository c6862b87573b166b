/*
 * A replacement for the app's server, so that the app can be run here:
 *   java stubs/server/AppServer.java [port] [data folder]      (8080 and stubs/server/data by default)
 * It answers the paths of the app's URL_* string resources. Configurations and popups are files of
 * the data folder; devices, users and logins are kept in memory while it runs.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the app's requests on a loopback HttpServer, matching each path under one lock: a
 * mailinglist POST appends its email to a data file, /apps/<digits>/device numbers each new
 * device_id, auth gives each token a numbered profile and records a login, logout reports whether
 * the token was logged in, and json or popup returns that app's data file. Anything else gets a
 * 404.
 */
public class AppServer {
    private static final Pattern APP_PATH = Pattern.compile("/apps/(\\d+)/(json|popup|device|auth|logout)");

    private final Path data;
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Map<String, String> profiles = new ConcurrentHashMap<>();
    private final Set<String> logins = ConcurrentHashMap.newKeySet();

    AppServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        AppServer app = new AppServer(Path.of(args.length > 1 ? args[1] : "stubs/server/data"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", app::handle);
        server.start();
        System.out.println("AppServer on port " + port + ", data in " + app.data);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Matcher app = APP_PATH.matcher(path);
        String answer = null;
        synchronized (this) {
            if (path.equals("/mailinglist") && form.containsKey("email")) {
                Files.writeString(data.resolve("mailinglist"), form.get("email") + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                answer = "{\"registered\": true}";
            } else if (app.matches()) {
                String token = form.getOrDefault("token", "");
                switch (app.group(2)) {
                case "device":
                    String id = devices.computeIfAbsent(form.getOrDefault("device_id", ""), device -> "ab" + (devices.size() + 1));
                    answer = "{\"appsbuilderid\": \"" + id + "\"}";
                    break;
                case "auth":
                    int user = profiles.size() + 1;
                    String profile = profiles.computeIfAbsent(token, t -> "{\"id\": " + user + ", \"name\": \"User " + user + "\"}");
                    logins.add(token);
                    answer = "{\"user_profile\": " + profile + "}";
                    break;
                case "logout":
                    answer = "{\"logout\": " + logins.remove(token) + "}";
                    break;
                default:
                    Path file = data.resolve(app.group(1)).resolve(app.group(2));
                    if (Files.isRegularFile(file)) {
                        answer = Files.readString(file);
                    }
                }
            }
        }
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
