/*
 * Stand-in for the remote DAM server, which can't be had here: a small wss server on Jetty's core
 * WebSocket API. An upgrade whose Authorization is not "Bearer <token>" is refused with HTTP 401.
 * The first text message of a session is the hello and is answered with a fresh damSessionId;
 * every later message goes back to its sender unchanged. Each session is pinged every 30 s.
 * TLS comes from the keystore that javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword name.
 */
package damserver;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

public final class DamServer implements AutoCloseable {
    private final Server server = new Server();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor();

    private DamServer(int port, String token) throws Exception {
        var tls = new SslContextFactory.Server();
        tls.setKeyStorePath(System.getProperty("javax.net.ssl.keyStore"));
        tls.setKeyStorePassword(System.getProperty("javax.net.ssl.keyStorePassword"));
        var connector = new ServerConnector(server, tls);
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(WebSocketUpgradeHandler.from(server, container -> {
            // Longer than the ping interval, so a quiet session stays open.
            container.setIdleTimeout(Duration.ofMinutes(2));
            container.addMapping("/*", (request, response, callback) -> {
                if (!("Bearer " + token).equals(request.getHeaders().get(HttpHeader.AUTHORIZATION))) {
                    Response.writeError(request, response, callback, 401);
                    return null;
                }
                return new DamSession();
            });
        }));
        server.start();
        pinger.scheduleAtFixedRate(
            () -> sessions.forEach(session -> session.sendPing(ByteBuffer.allocate(0), Callback.NOOP)),
            30, 30, TimeUnit.SECONDS
        );
    }

    /** Starts the stand-in; port 0 takes a free port. */
    public static DamServer start(int port, String token) throws Exception {
        return new DamServer(port, token);
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void close() throws Exception {
        pinger.shutdownNow();
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        var server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("DAM server stand-in on wss://localhost:" + server.port() + "/");
        server.server.join();
    }

    public final class DamSession implements Session.Listener.AutoDemanding {
        private Session session;
        private boolean greeted;

        @Override
        public void onWebSocketOpen(Session session) {
            this.session = session;
            sessions.add(session);
        }

        @Override
        public void onWebSocketText(String text) {
            if (greeted) {
                session.sendText(text, Callback.NOOP);
            } else {
                greeted = true;
                session.sendText("{\"damSessionId\":\"" + UUID.randomUUID() + "\"}", Callback.NOOP);
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            sessions.remove(session);
        }
    }
}
