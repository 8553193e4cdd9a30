package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the shop server that ShopClient asks (a billing service, not rebuilt), test side
 * only. It listens on 127.0.0.1 (ShopClient's "shopUrl" setting points there) and takes its GET:
 * path "", "ru" or "en", query cr = the 40-hex install code and a 7-digit nonce, m = mode + 1.
 * It never sells: a well-formed request is answered unpaid (a short body naming the code, never a
 * 100 or 200 character licence), a malformed one gets 400. Only a test's own call to failWith
 * makes it answer with an HTTP error status instead.
 */
public final class ShopStandIn implements AutoCloseable {
    /** The requests received, "path?query" each. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private volatile int errorStatus;

    public ShopStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The address for ShopClient's "shopUrl" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Makes the later requests fail with this HTTP status. */
    public void failWith(int httpStatus) {
        errorStatus = httpStatus;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        requests.add(exchange.getRequestURI().getPath() + "?" + query);
        String code = null, mode = null;
        for (String pair : query.split("&")) {
            if (pair.startsWith("cr=")) code = pair.substring(3);
            if (pair.startsWith("m=")) mode = pair.substring(2);
        }
        int status = 200;
        String body;
        if (errorStatus != 0) {
            status = errorStatus;
            body = "error " + errorStatus;
        } else if (code == null || !code.matches("[0-9A-F]{40}[0-9]{7}") || mode == null || !mode.matches("[1-9][0-9]*")) {
            status = 400;
            body = "bad request";
        } else {
            body = "unpaid " + code.substring(0, 40) + " m" + mode;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
