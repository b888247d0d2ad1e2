package fr.zenlerex.widget.orbis;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Local HTTP server the tests point orbis.hub at; it answers whatever status and body a test sets. */
final class FakeApi {
    static volatile int status = 200;
    static volatile String body = "";
    static volatile String lastQuery;
    static volatile int requests;
    static final HttpServer server;

    static {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (Exception e) { throw new IllegalStateException(e); }
        server.createContext("/", ex -> {
            requests++;
            lastQuery = ex.getRequestURI().toString();
            // A negative status drops the connection unanswered, as a server out of reach would.
            if (status < 0) { ex.close(); return; }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(b); }
        });
        server.start();
        // Set before Cfg is loaded in this sandbox, so Cfg.HUB points here.
        System.setProperty("orbis.hub", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static void answer(int code, String json) { status = code; body = json; }
}
