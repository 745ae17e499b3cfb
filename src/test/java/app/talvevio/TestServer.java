/*
 * Wraps a JDK com.sun.net.httpserver server with one root context that handles every path. Each
 * request's body is read in full and queued as a Request, and the reply uses the current status
 * and body fields, read again for each exchange. Tests can change those fields between requests;
 * they are volatile because the server thread reads them. Requests are added on the server thread,
 * and tests take them from the blocking queue. await() pumps the Robolectric main looper so the
 * app's callbacks run while a test waits.
 */
package app.talvevio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A local HTTP server on 127.0.0.1 that answers every request with the status and body set on it
 * and keeps the requests it got.
 */
public final class TestServer implements AutoCloseable {
    /**
     * The query is the raw, undecoded string and is null when the URI has none; the path comes
     * without it.
     */
    public record Request(String method, String path, String query, String userAgent, String body) {
    }

    /**
     * Unbounded, so the server never blocks on it; tests take or poll entries in arrival order.
     */
    public final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    volatile int status = 200;
    volatile String body = "";
    private final HttpServer server;

    /**
     * Port 0 lets the system pick a free port, and url() reports the port actually bound.
     */
    public TestServer(int port) throws IOException {
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /**
     * HTTPS on 443 for api.example and s4.tracker-service.example, with the certificate that the
     * tests' trust store holds.
     */
    public static TestServer https() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = TestServer.class.getResourceAsStream("/tls.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and randomness select the JDK defaults, and the server asks clients
        // for no certificate.
        context.init(factory.getKeyManagers(), null, null);
        // Binds the fixed port 443, so a second https() in the same run fails until the first
        // server is closed.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return new TestServer(server);
    }

    private TestServer(HttpServer server) {
        this.server = server;
        server.createContext("/", exchange -> {
            // The body is read before replying, even when it is empty.
            String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("User-Agent"),
                    requestBody));
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            // The type is chosen from the first character: a body starting with "{" is sent as
            // application/json, and anything else, including an empty body, as text/plain.
            exchange.getResponseHeaders().add("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
            // A length of -1 tells HttpExchange there is no body; writing the zero-length array
            // afterwards sends nothing.
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        // Started in the constructor, so url() and incoming requests work as soon as construction
        // returns.
        server.start();
    }

    public TestServer() throws IOException {
        this(0);
    }

    public String url() {
        // Always builds an http address with the bound port, which is the only way to learn the
        // port when it was 0.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each idle, and each round sleeps 10 ms to give server
        // threads time. After ten seconds without success it throws AssertionError.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after the condition holds runs callbacks the app posted along with the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
