/*
 * A stand-in for the ad server, which is an ad service and is not rebuilt here. It serves, over
 * HTTP on loopback, what the SDK posts: tokenRequest, tokenBegin, tokenEnd and tokenCheck (each
 * name may be followed by the cipher password), the IP look-up at "ip", and plain files under
 * "files/". Every reply is computed from the data it was started with and what it was sent.
 */
package adplay.ir.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServerStub implements HttpHandler {
    private final HttpServer server;
    private final String data;
    private final File filesDir;
    private final Set<String> served = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> ended = Collections.synchronizedSet(new HashSet<String>());
    /** The last body posted to each function, by its name. */
    public final Map<String, String> lastPosts = new ConcurrentHashMap<String, String>();

    /**
     * @param data the tokens, notifications and optional periods to serve, as JSON; "{server}"
     *             in it stands for this server's address
     * @param port the port, 0 for any free one
     */
    public AdServerStub(String data, File filesDir, int port) throws IOException {
        this.data = data;
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static AdServerStub start(String dataFile) throws IOException {
        File files = new File("stubs/files");
        return new AdServerStub(new String(Files.readAllBytes(new File(files, dataFile).toPath()),
                StandardCharsets.UTF_8), files, 0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            if (path.startsWith("files/")) {
                File file = new File(filesDir, path.substring(6));
                if (path.indexOf('/', 6) >= 0 || !file.isFile())
                    send(exchange, 404, new byte[0]);
                else
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject result = new JSONObject();
            if (path.equals("ip")) {
                result.put("status", "success");
                result.put("query", exchange.getRemoteAddress().getAddress().getHostAddress());
                send(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            String function = null;
            for (String name : new String[]{"tokenRequest", "tokenBegin", "tokenEnd", "tokenCheck"})
                if (path.startsWith(name))
                    function = name;
            if (function == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            lastPosts.put(function, body);
            if (function.equals("tokenRequest")) {
                result = new JSONObject(data.replace("{server}", url()));
                result.put("result", true);
                result.put("ipApi", url() + "ip");
                for (String list : new String[]{"tokens", "notifications"}) {
                    JSONArray items = result.getJSONArray(list);
                    for (int i = 0; i < items.length(); i++)
                        served.add(items.getJSONObject(i).getString("tokenId"));
                }
            } else {
                String tokenId = new JSONObject(new JSONObject(body).getString("token")).optString("tokenId");
                if (function.equals("tokenEnd"))
                    ended.add(tokenId);
                boolean known = served.contains(tokenId);
                result.put("result", function.equals("tokenCheck") ? known && !ended.contains(tokenId) : known);
            }
            send(exchange, 200, new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (!exchange.getRequestURI().getPath().startsWith("/files/"))
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
