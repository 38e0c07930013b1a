/*
 * Stand-in for the fee terminal's API server, which is not part of this repository: the four calls
 * the app makes, on the JDK's HTTP server on loopback. Staff, customers, terminals, discounts and
 * the current version come from a data file (stubs/server-data.json); uploaded sales are kept in
 * memory for the life of the process.
 *
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ApiServer -Dexec.args="8080"
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {

    private final JsonObject data;
    /** Uploaded sale headers by the terminal_cn they came with. */
    private final Map<String, JsonArray> uploads = new HashMap<>();
    private final HttpServer server;

    public ApiServer(Path dataFile, int port) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to store as the app's api_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/minipos";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JsonArray uploadsOf(String terminal) {
        return uploads.getOrDefault(terminal, new JsonArray());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String reply;
        if (path.endsWith("/api/api.php")) {
            reply = api(form(ex.getRequestURI().getRawQuery())).toString();
        } else if (path.endsWith("/api/uploadData.php") && ex.getRequestMethod().equals("POST")) {
            reply = upload(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JsonObject api(Map<String, String> q) {
        JsonObject reply = new JsonObject();
        if (q.containsKey("login")) {
            JsonObject terminal = terminal("passcode", q.get("login"));
            if (terminal != null) {
                JsonObject shown = terminal.deepCopy();
                shown.remove("passcode");
                JsonArray terminals = new JsonArray();
                terminals.add(shown);
                reply.add("staff_user", data.get("staff_user"));
                reply.add("cust", data.get("cust"));
                reply.add("terminal", terminals);
                reply.add("disc", data.get("disc"));
            }
        } else if (q.containsKey("ver")) {
            JsonArray version = new JsonArray();
            version.add(data.get("version"));
            reply.add("version", version);
        } else if (q.containsKey("sales")) {
            JsonArray sales = new JsonArray();
            for (JsonElement e : uploadsOf(q.getOrDefault("t", ""))) {
                JsonObject sale = e.getAsJsonObject();
                if (text(sale, "Sales_Date").startsWith(q.get("sales"))) {
                    JsonObject line = new JsonObject();
                    line.addProperty("Doc_Num", text(sale, "Doc_Num"));
                    line.add("Price", sale.get("Total_Amt"));
                    sales.add(line);
                }
            }
            reply.add("sales", sales);
        }
        return reply;
    }

    private synchronized String upload(Map<String, String> form) {
        String terminal = form.getOrDefault("terminal_cn", "");
        if (terminal("ID", terminal) == null) {
            return "Error: unknown terminal " + terminal;
        }
        JsonElement list;
        try {
            list = JsonParser.parseString(form.getOrDefault("HdrList", ""));
        } catch (RuntimeException e) {
            list = null;
        }
        if (list == null || !list.isJsonArray()) {
            return "Error: HdrList is not a JSON array";
        }
        uploads.computeIfAbsent(terminal, t -> new JsonArray()).addAll(list.getAsJsonArray());
        return "Success: " + list.getAsJsonArray().size() + " saved";
    }

    private JsonObject terminal(String key, String value) {
        for (JsonElement e : data.getAsJsonArray("terminals")) {
            if (text(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server-data.json");
        System.out.println("API server stand-in: " + new ApiServer(data, port).url());
    }
}
