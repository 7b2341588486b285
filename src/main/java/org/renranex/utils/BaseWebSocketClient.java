/*
 * Opens WebSocket connections through one java.net.http client per instance, blocking until the
 * upgrade is decided, and gives listeners an optional idle timeout. Each listener keeps at most
 * one pending check on a shared daemon scheduler. Open, ping and pong reschedule the check, while
 * close and error cancel it. A check that fires aborts the socket and reports an
 * HttpTimeoutException through error. A timeout set after opening takes effect at the next ping or
 * pong.
 */
package org.renranex.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpTimeoutException;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.renranex.code.NotNull;

/**
 * A WebSocket client over java.net.http. A refused upgrade surfaces as an {@link ExecutionException}
 * whose cause chain holds the {@link java.net.http.WebSocketHandshakeException}.
 */
public final class BaseWebSocketClient implements AutoCloseable {
    /**
     * One thread serves every listener; it is a daemon, so pending checks never keep the JVM
     * alive.
     */
    private static final ScheduledThreadPoolExecutor IDLE_WATCH = new ScheduledThreadPoolExecutor(1, task -> {
        var thread = new Thread(task, "WebSocket idle watch");
        thread.setDaemon(true);
        return thread;
    });

    static {
        // Each reschedule cancels a task; without this policy every cancelled task would stay
        // queued until its delay ran out.
        IDLE_WATCH.setRemoveOnCancelPolicy(true);
    }

    private final HttpClient client = HttpClient.newHttpClient();

    public WebSocket connect(
        @NotNull URI endpoint,
        @NotNull Map<String, String> headers,
        @NotNull Listener listener
    ) throws InterruptedException, ExecutionException {
        var builder = client.newWebSocketBuilder();
        headers.forEach(builder::header);
        // Waits until the server accepts or refuses the upgrade, and adds each header before the
        // request is built.
        return builder.buildAsync(endpoint, listener).get();
    }

    @Override
    public void close() {
        // Deadline jobs close clients too, so this must not wait for exchanges to finish.
        client.shutdownNow();
    }

    public abstract static class Listener implements WebSocket.Listener {
        private Duration idleTimeout;
        private ScheduledFuture<?> idleCheck;

        public void setIdleTimeout(@NotNull Duration idleTimeout) {
            this.idleTimeout = idleTimeout;
        }

        @Override
        public void onOpen(WebSocket socket) {
            activity(socket);
            // Asks for one incoming message. Text and binary frames keep the interface defaults
            // unless a subclass overrides them, and they reset the idle timer only if that
            // subclass calls activity.
            socket.request(1);
        }

        protected synchronized void activity(@NotNull WebSocket socket) {
            stopWatch();
            if (idleTimeout != null) {
                idleCheck = IDLE_WATCH.schedule(() -> idle(socket), idleTimeout.toMillis(), TimeUnit.MILLISECONDS);
            }
        }

        private void idle(WebSocket socket) {
            synchronized (this) {
                // Activity after the check was due already replaced it.
                if (idleCheck == null || idleCheck.getDelay(TimeUnit.NANOSECONDS) > 0) {
                    return;
                }
                idleCheck = null;
            }
            // Runs outside the lock; error then gets a message such as "WebSocket was silent for
            // PT30S".
            socket.abort();
            error(new HttpTimeoutException("WebSocket was silent for " + idleTimeout));
        }

        private synchronized void stopWatch() {
            if (idleCheck != null) {
                idleCheck.cancel(false);
                idleCheck = null;
            }
        }

        @Override
        public CompletionStage<?> onPing(WebSocket socket, ByteBuffer message) {
            activity(socket);
            return WebSocket.Listener.super.onPing(socket, message);
        }

        @Override
        public CompletionStage<?> onPong(WebSocket socket, ByteBuffer message) {
            activity(socket);
            return WebSocket.Listener.super.onPong(socket, message);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
            stopWatch();
            closed(statusCode, reason);
            return null;
        }

        @Override
        public void onError(WebSocket socket, Throwable cause) {
            stopWatch();
            error(cause);
        }

        protected abstract void closed(int statusCode, String reason);

        protected abstract void error(Throwable cause);
    }
}
