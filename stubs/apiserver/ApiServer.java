// Stand-in for the shops' web API, which can't be had here: a small HTTP server on 127.0.0.1 port 80
// that serves the shop list, each shop's current deal and plain placeholder images from a data
// file (system property qoqa.api.data, or main's argument; stubs/api-data.json by default), read
// again on each request. stubs/hosts points the app's host names at it.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    public static final String DATA = "qoqa.api.data";

    private static final Pattern API = Pattern.compile("/api/v1/([^/]+)/(shops/|offer)");
    private static final String[] IMAGE_KINDS = { "background", "soldout", "logo" };

    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            System.setProperty(DATA, args[0]);
        }
        start();
        System.out.println("API stand-in on http://127.0.0.1:80 with " + dataFile());
    }

    /** Starts the server once per JVM. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/", ApiServer::handle);
            server.start();
        }
    }

    private static Path dataFile() {
        return Paths.get(System.getProperty(DATA, "stubs/api-data.json"));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher api = API.matcher(path);
        try {
            if (path.endsWith(".png")) {
                send(exchange, 200, "image/png", Files.readAllBytes(dataFile().resolveSibling(imageKind(path) + ".png")));
                return;
            }
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile()), StandardCharsets.UTF_8));
            Object answer = null;
            if (api.matches() && api.group(2).equals("shops/") && exchange.getRequestMethod().equals("GET")
                    && data.getJSONArray("languages").toString().contains('"' + api.group(1) + '"')) {
                answer = data.getJSONArray("shops");
            } else if (api.matches() && api.group(2).equals("offer") && exchange.getRequestMethod().equals("POST")) {
                answer = currentDeal(data.getJSONObject("deals").optJSONArray(exchange.getRequestHeaders().getFirst("Host")));
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8",
                        new JSONObject().put("data", answer).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String imageKind(String path) {
        for (String kind : IMAGE_KINDS) {
            if (path.contains(kind)) {
                return kind;
            }
        }
        return "product";
    }

    /**
     * The host's deals take turns, each for its "hours", counted from this machine's midnight. The
     * one whose turn it is now gets its dates and remaining time (in seconds).
     */
    private static JSONObject currentDeal(JSONArray deals) throws JSONException {
        if (deals == null || deals.length() == 0) {
            return null;
        }
        long cycle = 0;
        for (int i = 0; i < deals.length(); i++) {
            cycle += deals.getJSONObject(i).getLong("hours") * 3600000L;
        }
        long now = System.currentTimeMillis();
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long start = midnight + (now - midnight) / cycle * cycle;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; ; i++) {
            JSONObject deal = deals.getJSONObject(i);
            long stop = start + deal.getLong("hours") * 3600000L;
            deal.remove("hours");
            if (now < stop) {
                return deal.put("start_at", format.format(new Date(start)))
                        .put("stop_at", format.format(new Date(stop)))
                        .put("remaining_time", (stop - now) / 1000);
            }
            start = stop;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
