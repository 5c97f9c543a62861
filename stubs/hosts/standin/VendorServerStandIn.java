package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor's server (a host this machine lacks), on loopback. It answers
 * /mobile_app/device_bind.php with "ret":"0" when every parameter of the bind is present and an
 * error naming the first missing one otherwise; every other path answers empty with the server's
 * clock in its Date header. url() is what Constants.VENDOR_SERVER is set to.
 */
public class VendorServerStandIn implements Closeable {
    private static final String[] BIND_PARAMS = {"open_id", "token", "device_id", "device_name", "app_id",
            "device_type", "company_id", "device_key", "is_del"};

    public final List<Map<String, String>> binds = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public VendorServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mobile_app/device_bind.php", exchange -> {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            binds.add(query);
            String answer = "{\"ret\":\"0\",\"msg\":\"ok\"}";
            for (String p : BIND_PARAMS) {
                String v = query.get(p);
                if (v == null || v.isEmpty() || v.equals("null")) {
                    answer = "{\"ret\":\"-1\",\"msg\":\"missing " + p + "\"}";
                    break;
                }
            }
            System.out.println("[vendor server] bind " + query + " -> " + answer);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return map;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
