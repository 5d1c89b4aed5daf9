package example.server.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the app's server, http://android.server.example/: keeps the GCM ids that
 * devices register. It listens on 127.0.0.1 and is reached as the JVM's HTTP proxy, so
 * the app's URLs stay as written.
 */
public final class AppServer {

    private final Set<String> ids = new LinkedHashSet<>();
    private final HttpServer server;

    public AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/register", exchange -> answer(exchange, true));
        server.createContext("/unregister", exchange -> answer(exchange, false));
        server.start();
    }

    /** Points the JVM's HTTP proxy at this server. */
    public AppServer asProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    /** The ids registered now. */
    public synchronized List<String> ids() {
        return new ArrayList<>(ids);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean register) throws IOException {
        String regId = null;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            if (field.startsWith("regId=")) {
                regId = URLDecoder.decode(field.substring(6), StandardCharsets.UTF_8);
            }
        }
        int status = 200;
        if (regId == null) {
            status = 400;
        } else {
            synchronized (this) {
                if (register) {
                    ids.add(regId);
                } else {
                    ids.remove(regId);
                }
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
