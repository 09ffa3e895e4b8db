// Stand-in for the app's report API (POST /install, /ping, /ack-kick), run on this machine:
//   java stubs/report-server/ReportServer.java PORT [POLICY_FILE]
// It keeps the users it has seen and answers pings from the policy file (default: policy.properties
// beside this file), which is read again on every request, so it can be edited while it runs.
// Each request and answer is printed.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request passes through one synchronized handler that reads the body, pulls user_id and
 * version out with a regex (an absent field gives an empty string) and branches on the path.
 * Install records a user's first version only, ping overwrites it, and ack-kick adds the user to a
 * set that turns off that user's kick flag on later pings. A ping checks a banned entry first
 * (403), then min_version (426), and only then answers 200 with the kick flag; unknown paths get
 * 404.
 */
public class ReportServer {
    private static final Map<String, String> users = new ConcurrentHashMap<>();
    private static final Set<String> ackedKicks = ConcurrentHashMap.newKeySet();
    private static String policyFile;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        policyFile = args.length > 1 ? args[1] : "stubs/report-server/policy.properties";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ReportServer::handle);
        server.start();
        System.out.println("report server on http://127.0.0.1:" + port + " policy " + policyFile);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        String user = field(body, "user_id");
        int code = 200;
        String reply;
        if (path.equals("/install")) {
            users.putIfAbsent(user, field(body, "version"));
            reply = "{\"status\":\"ok\",\"users\":" + users.size() + "}";
        } else if (path.equals("/ack-kick")) {
            ackedKicks.add(user);
            reply = "{\"status\":\"ok\"}";
        } else if (path.equals("/ping")) {
            users.put(user, field(body, "version"));
            Properties p = policy();
            String banned = p.getProperty("banned." + user);
            String policy = opt(p, "latest_version") + opt(p, "whats_new") + opt(p, "welcome_message")
                    + opt(p, "update_app_url")
                    + ",\"ads_enabled\":" + Boolean.parseBoolean(p.getProperty("ads_enabled", "false"))
                    + ",\"unread_messages\":" + Integer.parseInt(p.getProperty("unread." + user, "0").trim());
            if (banned != null) {
                code = 403;
                reply = "{\"status\":\"user banned\",\"reason\":" + str(banned) + "}";
            } else if (isOlder(field(body, "version"), p.getProperty("min_version"))) {
                code = 426;
                reply = "{\"status\":\"update required\"" + policy + "}";
            } else {
                boolean kick = Arrays.asList(p.getProperty("kick", "").split("\\s*,\\s*")).contains(user)
                        && !ackedKicks.contains(user);
                reply = "{\"status\":\"ok\"" + policy + ",\"kick_user\":" + kick + "}";
            }
        } else {
            code = 404;
            reply = "{\"status\":\"not found\"}";
        }
        System.out.println(ex.getRequestMethod() + " " + path + " " + body + " -> " + code + " " + reply);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Properties policy() throws IOException {
        Properties p = new Properties();
        try (Reader r = new FileReader(policyFile, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    /** A string value of the request's JSON, or "" when absent. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /** ,"key":"value" for a key that the policy sets; an unset key is left out of the reply. */
    private static String opt(Properties p, String key) {
        String value = p.getProperty(key);
        return value == null ? "" : ",\"" + key + "\":" + str(value);
    }

    private static String str(String value) {
        return "\"" + value.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Dotted numeric compare on each segment's leading digits; no minimum means never older. */
    private static boolean isOlder(String version, String min) {
        if (min == null || min.isBlank()) return false;
        String[] a = version.split("\\."), b = min.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? lead(a[i]) : 0, y = i < b.length ? lead(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static long lead(String s) {
        Matcher m = Pattern.compile("^\\d+").matcher(s.trim());
        return m.find() ? Long.parseLong(m.group()) : 0;
    }
}
