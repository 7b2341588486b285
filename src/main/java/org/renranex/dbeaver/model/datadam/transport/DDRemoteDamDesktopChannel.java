/*
 * Keeps a reconnecting WebSocket channel to a DAM endpoint and routes its messages. Each
 * connection try is an Attempt: it fetches a bearer token, opens the socket, sends the hello
 * first, and treats the first inbound text as the handshake response before handing decoded
 * messages to topic subscribers. One lock guards all mutable state, including Attempt and observer
 * fields. Background jobs do the connecting, deadlines, sending and delivery, and every listener
 * callback runs outside the lock. A failure detaches the current attempt, fails its queued sends
 * and schedules a backoff retry unless the channel is paused, closed or authorization was refused;
 * start must be called before anything connects.
 */
package org.renranex.dbeaver.model.datadam.transport;

import com.dbeaver.datadam.dam.remote.api.DDRemoteDamProtocol;
import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamHandshakeRequest;
import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamMessage;
import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamSessionInfo;
import com.dbeaver.datadam.dam.remote.api.transport.DDRemoteDamChannel;
import com.dbeaver.datadam.dam.remote.api.transport.DDRemoteDamChannelState;
import com.dbeaver.datadam.dam.remote.api.transport.DDRemoteDamChannelStatus;
import com.dbeaver.datadam.dam.remote.api.transport.DDRemoteDamMessageListener;
import com.dbeaver.datadam.dam.remote.api.transport.DDRemoteDamSessionListener;
import com.dbeaver.datadam.dam.remote.api.transport.DDRemoteDamSubscription;

import java.net.URI;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.renranex.code.NotNull;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.Log;
import org.renranex.dbeaver.model.datadam.DDEndpoints;
import org.renranex.dbeaver.model.runtime.AbstractJob;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.utils.BaseWebSocketClient;

/**
 * Every callback carries the Attempt it belongs to and acts only while that attempt is still
 * current, so late events from a replaced or stopped connection are dropped.
 */
public final class DDRemoteDamDesktopChannel implements DDRemoteDamChannel {
    private static final Log log = Log.getLog(DDRemoteDamDesktopChannel.class);

    /**
     * Limit on the UTF-8 size of one message: checked for the hello at construction, for each
     * send, and counted incrementally for inbound text in onText.
     */
    private static final int MAX_MESSAGE_BYTES = 65_536;
    /**
     * Bounds both the per-attempt send backlog (queued plus the one in flight) and the inbound
     * queue; inbound overflow drops the connection and retries.
     */
    private static final int MAX_PENDING_MESSAGES = 64;
    /**
     * Runs from the start of connect, so token fetching counts too; it is ignored once the socket
     * has opened.
     */
    private static final long CONNECT_TIMEOUT_MILLIS = 30_000;
    /**
     * After the socket opens, the handshake response must arrive within this time or the attempt
     * is dropped and retried.
     */
    private static final long READY_TIMEOUT_MILLIS = 10_000;
    private static final long SEND_TIMEOUT_MILLIS = 10_000;
    private static final Duration IDLE_TIMEOUT = Duration.ofSeconds(90);
    /**
     * Backoff range: the retry base starts at MIN, doubles after each retried failure up to MAX,
     * and is reset to MIN when a handshake succeeds.
     */
    private static final long MIN_RETRY_MILLIS = 1_000;
    private static final long MAX_RETRY_MILLIS = 60_000;

    /**
     * Guards every mutable field below, the fields of each Attempt, and the queues and flags of
     * StateObservation.
     */
    private final Object lock = new Object();
    private final URI endpoint;
    private final DDRemoteDamHandshakeRequest hello;
    /**
     * Encoded once and queued as the first outgoing message of every attempt.
     */
    private final String helloMessage;
    private final TokenProvider tokens;
    /**
     * A new client is taken for each attempt and closed in cleanup.
     */
    private final Supplier<BaseWebSocketClient> clients;
    private final List<Registration<DDRemoteDamMessageListener>> messageListeners = new ArrayList<>();
    private final List<Registration<DDRemoteDamSessionListener>> sessionListeners = new ArrayList<>();
    private final List<StateObservation> stateObservers = new ArrayList<>();
    /**
     * A single job shared by all attempts, so inbound messages and disconnect notifications are
     * delivered one at a time, in order.
     */
    private final ChannelJob delivery = new ChannelJob("Deliver Desktop messages", this::deliver);

    /**
     * Set by detach when an established session ends; deliver hands it to session listeners before
     * any further inbound text.
     */
    private PendingDisconnect pendingDisconnect;
    /**
     * CLOSED is final because updateStatus ignores all changes once it is reached.
     */
    private DDRemoteDamChannelStatus status = new DDRemoteDamChannelStatus(DDRemoteDamChannelState.DISCONNECTED, null);
    private boolean running;
    private boolean closed;
    private boolean deliveryScheduled;
    private long retryMillis = MIN_RETRY_MILLIS;
    /**
     * Null while the channel is stopped or after a failure that is not retried; otherwise the
     * attempt that owns the connection.
     */
    private Attempt current;

    public DDRemoteDamDesktopChannel(
        @NotNull URI endpoint,
        @NotNull DDRemoteDamHandshakeRequest hello,
        @NotNull TokenProvider tokens
    ) throws DBException {
        // Uses a fresh BaseWebSocketClient per attempt.
        this(endpoint, hello, tokens, BaseWebSocketClient::new);
    }

    public DDRemoteDamDesktopChannel(
        @NotNull URI endpoint,
        @NotNull DDRemoteDamHandshakeRequest hello,
        @NotNull TokenProvider tokens,
        @NotNull Supplier<BaseWebSocketClient> clients
    ) throws DBException {
        DDEndpoints.requireSecureWebSocketTransport(endpoint);
        this.endpoint = endpoint;
        this.hello = hello;
        this.helloMessage = DDRemoteDamProtocol.encodeHandshakeRequest(hello);
        this.tokens = tokens;
        this.clients = clients;
        // Rejecting an oversized hello here fails construction once instead of failing every
        // connection attempt.
        if (helloMessage.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE_BYTES) {
            throw new DBException("Desktop hello exceeds the message size limit");
        }
    }

    /**
     * Does nothing after close or while already running; otherwise the first attempt is scheduled
     * with no delay. Observers are notified after the lock is released.
     */
    public void start() {
        synchronized (lock) {
            if (closed || running) {
                return;
            }
            running = true;
            scheduleAttempt(0);
        }
        notifyStateObservers();
    }

    public void pause() {
        stop(false);
    }

    @Override
    public void close() {
        stop(true);
    }

    /**
     * Shared by pause and close; terminal marks the channel closed for good. The current attempt
     * is detached without retry, and its cleanup runs outside the lock because a graceful socket
     * close can block for up to SEND_TIMEOUT_MILLIS.
     */
    private void stop(boolean terminal) {
        final Attempt stopped;
        synchronized (lock) {
            running = false;
            closed |= terminal;
            stopped = current;
            if (stopped != null) {
                detach(stopped, false);
            }
            // Runs even when no attempt is active, so pausing a channel that never connected still
            // reports DISCONNECTED.
            updateStatus(new DDRemoteDamChannelStatus(
                closed ? DDRemoteDamChannelState.CLOSED : DDRemoteDamChannelState.DISCONNECTED,
                null
            ));
            // Session listeners are cleared only after detach has copied them into the pending
            // disconnect, so they still receive onDisconnected.
            if (terminal) {
                messageListeners.clear();
                sessionListeners.clear();
            }
        }
        if (stopped != null) {
            cleanup(stopped);
        }
        notifyStateObservers();
    }

    @Override
    public DDRemoteDamChannelStatus getStatus() {
        synchronized (lock) {
            return status;
        }
    }

    /**
     * The current status is queued first, so a new observer sees it at once. After close, the
     * observer gets that one CLOSED state but is never registered.
     */
    public DDRemoteDamSubscription observeState(Consumer<DDRemoteDamChannelStatus> observer) {
        var observation = new StateObservation(observer);
        synchronized (lock) {
            observation.pending.add(status);
            if (!closed) {
                stateObservers.add(observation);
            }
        }
        observation.deliverPendingStates();
        return observation;
    }

    /**
     * Caller holds the lock. Repeated equal states are suppressed and nothing changes after
     * CLOSED. It only queues the state; observers run later in notifyStateObservers.
     */
    private void updateStatus(DDRemoteDamChannelStatus next) {
        if (status.state() == DDRemoteDamChannelState.CLOSED || status.equals(next)) {
            return;
        }
        status = next;
        for (var observation : stateObservers) {
            observation.pending.add(next);
        }
    }

    /**
     * Works on a snapshot, so observers can subscribe or close during their own callbacks.
     */
    private void notifyStateObservers() {
        final List<StateObservation> observers;
        synchronized (lock) {
            observers = List.copyOf(stateObservers);
        }
        for (var observer : observers) {
            observer.deliverPendingStates();
        }
    }

    @Override
    public CompletionStage<Void> send(DDRemoteDamMessage message) {
        var text = DDRemoteDamProtocol.encode(message);
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE_BYTES) {
            return failed("Desktop message exceeds the message size limit");
        }
        var outgoing = new Outgoing(text, new CompletableFuture<>());
        String rejection = null;
        synchronized (lock) {
            var attempt = current;
            if (attempt == null || attempt.session == null) {
                rejection = "Desktop message channel is not connected";
            } else if (attempt.outgoing.size() + (attempt.sending == null ? 0 : 1) >= MAX_PENDING_MESSAGES) {
                rejection = "Desktop message send queue is full";
            } else {
                attempt.outgoing.add(outgoing);
                wakeSender(attempt);
            }
        }
        return rejection == null ? outgoing.result : failed(rejection);
    }

    private static CompletionStage<Void> failed(String message) {
        return CompletableFuture.failedFuture(new DBException(message));
    }

    /**
     * After close, the registration is still returned but never added, so it receives nothing.
     */
    @Override
    public DDRemoteDamSubscription subscribe(String topic, DDRemoteDamMessageListener listener) {
        var registration = new Registration<>(topic, listener, messageListeners);
        synchronized (lock) {
            if (!closed) {
                messageListeners.add(registration);
            }
        }
        return registration;
    }

    @Override
    public DDRemoteDamSubscription addSessionListener(DDRemoteDamSessionListener listener) {
        var registration = new Registration<>(null, listener, sessionListeners);
        synchronized (lock) {
            if (!closed) {
                sessionListeners.add(registration);
            }
        }
        return registration;
    }

    /**
     * Caller holds the lock. The new attempt becomes current before its job runs, so callbacks
     * from the previous attempt are ignored from this point.
     */
    private void scheduleAttempt(long delay) {
        var attempt = new Attempt();
        current = attempt;
        updateStatus(new DDRemoteDamChannelStatus(DDRemoteDamChannelState.CONNECTING, null));
        attempt.connect.schedule(delay);
    }

    private boolean isCurrent(Attempt attempt) {
        synchronized (lock) {
            return current == attempt;
        }
    }

    /**
     * The deadline is armed before the token fetch. A null or blank token ends the attempt without
     * retry and leaves the channel not running. The attempt is checked again after each blocking
     * step, and the client is stored under the lock so a concurrent stop can close it.
     */
    private void connect(Attempt attempt) {
        synchronized (lock) {
            if (current != attempt) {
                return;
            }
            attempt.connectDeadline.schedule(CONNECT_TIMEOUT_MILLIS);
        }
        try {
            var token = tokens.getAccessToken(endpoint);
            if (token == null || token.isBlank()) {
                finish(attempt, false);
                return;
            }
            if (!isCurrent(attempt)) {
                return;
            }
            var client = clients.get();
            final boolean accepted;
            synchronized (lock) {
                accepted = current == attempt;
                if (accepted) {
                    attempt.client = client;
                }
            }
            if (!accepted) {
                client.close();
                return;
            }
            var socket = client.connect(endpoint, Map.of("Authorization", "Bearer " + token), attempt.listener);
            // The attempt was replaced while connecting, so the fresh socket is dropped at once.
            if (!isCurrent(attempt)) {
                socket.abort();
            }
        } catch (DBException e) {
            finish(attempt, true);
        } catch (InterruptedException e) {
            finish(attempt, true);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // A 401 or 403 handshake rejection stops retrying; any other failure retries with
            // backoff.
            finish(attempt, !isAuthorizationFailure(e));
        }
    }

    /**
     * Walks the cause chain, and the first handshake exception found decides the result.
     */
    private static boolean isAuthorizationFailure(Throwable error) {
        for (var cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof WebSocketHandshakeException handshake) {
                int status = handshake.getResponse().statusCode();
                return status == 401 || status == 403;
            }
        }
        return false;
    }

    /**
     * The hello is queued here, and send stays blocked until a session exists, so the hello always
     * leaves first. The connect deadline is cancelled and the ready deadline takes over. A socket
     * opened for a replaced attempt is torn down abruptly.
     */
    private void opened(Attempt attempt, WebSocket socket) {
        final boolean accepted;
        synchronized (lock) {
            accepted = current == attempt;
            if (accepted) {
                attempt.socket = socket;
                attempt.outgoing.add(new Outgoing(helloMessage, new CompletableFuture<>()));
                attempt.readyDeadline.schedule(READY_TIMEOUT_MILLIS);
                wakeSender(attempt);
            }
        }
        if (!accepted) {
            attempt.listener.dispose(socket, false);
        } else {
            attempt.connectDeadline.cancel();
        }
    }

    /**
     * Caller holds the lock; the flag keeps at most one sender job scheduled per attempt.
     */
    private void wakeSender(Attempt attempt) {
        if (!attempt.senderScheduled) {
            attempt.senderScheduled = true;
            attempt.sender.schedule();
        }
    }

    /**
     * Sends one message at a time and waits up to SEND_TIMEOUT_MILLIS for each. The message in
     * flight is recorded in sending, so a concurrent detach can fail its future. Any send failure
     * ends the attempt with retry. The loop stops and clears the flag once the queue is empty or
     * the attempt is no longer current.
     */
    private void sendPending(Attempt attempt) {
        while (true) {
            final Outgoing outgoing;
            final WebSocket socket;
            synchronized (lock) {
                if (current != attempt || attempt.outgoing.isEmpty()) {
                    attempt.senderScheduled = false;
                    return;
                }
                outgoing = attempt.outgoing.removeFirst();
                attempt.sending = outgoing;
                socket = attempt.socket;
            }
            try {
                if (socket == null) {
                    throw new DBException("Desktop socket is unavailable");
                }
                socket.sendText(outgoing.text, true).get(SEND_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                finish(attempt, true);
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                finish(attempt, true);
                return;
            }
            final boolean accepted;
            synchronized (lock) {
                accepted = current == attempt;
                if (accepted) {
                    attempt.sending = null;
                }
            }
            // If the attempt was replaced during the send, detach has already put this message in
            // the failed list, and cleanup completes it exceptionally instead.
            if (accepted) {
                outgoing.result.complete(null);
            }
        }
    }

    /**
     * A full inbound queue of 64 texts means the consumer has fallen behind, so the connection is
     * dropped and retried rather than buffering more.
     */
    private void received(Attempt attempt, String text) {
        final boolean overflow;
        synchronized (lock) {
            if (current != attempt) {
                return;
            }
            overflow = attempt.incoming.size() >= MAX_PENDING_MESSAGES;
            if (!overflow) {
                attempt.incoming.add(text);
                wakeDelivery();
            }
        }
        if (overflow) {
            finish(attempt, true);
        }
    }

    /**
     * Caller holds the lock; this keeps at most one delivery job scheduled.
     */
    private void wakeDelivery() {
        if (!deliveryScheduled) {
            deliveryScheduled = true;
            delivery.schedule();
        }
    }

    /**
     * A pending disconnect always goes out before queued text. Only the current attempt's queue is
     * drained, because detach clears the queue of a replaced attempt. A RuntimeException while
     * decoding or handling text ends that attempt with retry.
     */
    private void deliver() {
        while (true) {
            final PendingDisconnect disconnected;
            final Attempt attempt;
            final String text;
            synchronized (lock) {
                disconnected = pendingDisconnect;
                pendingDisconnect = null;
                attempt = current;
                text = disconnected == null && attempt != null ? attempt.incoming.pollFirst() : null;
                if (disconnected == null && text == null) {
                    deliveryScheduled = false;
                    return;
                }
            }
            if (disconnected != null) {
                notifyListeners(
                    disconnected.listeners(),
                    listener -> listener.onDisconnected(disconnected.session())
                );
            } else if (attempt != null && text != null) {
                try {
                    deliverText(attempt, text);
                } catch (RuntimeException e) {
                    finish(attempt, true);
                }
            }
        }
    }

    /**
     * The first message after open must decode as the handshake response. The session combines the
     * hello's deployment and instance ids with the returned session id, then the status becomes
     * CONNECTED and backoff resets. Later messages are decoded and routed to subscribers whose
     * topic equals the message topic exactly.
     */
    private void deliverText(Attempt attempt, String text) {
        final DDRemoteDamSessionInfo session;
        synchronized (lock) {
            if (current != attempt) {
                return;
            }
            session = attempt.session;
        }
        if (session == null) {
            // The first message of an attempt is the handshake response
            var response = DDRemoteDamProtocol.decodeHandshakeResponse(text);
            var ready = new DDRemoteDamSessionInfo(
                hello.appDeploymentId(),
                hello.appInstanceId(),
                response.damSessionId()
            );
            final List<Registration<DDRemoteDamSessionListener>> listeners;
            synchronized (lock) {
                if (current != attempt) {
                    return;
                }
                attempt.session = ready;
                updateStatus(new DDRemoteDamChannelStatus(DDRemoteDamChannelState.CONNECTED, ready));
                retryMillis = MIN_RETRY_MILLIS;
                listeners = List.copyOf(sessionListeners);
            }
            attempt.connectDeadline.cancel();
            attempt.readyDeadline.cancel();
            notifyListeners(listeners, listener -> listener.onConnected(ready));
            notifyStateObservers();
            return;
        }

        var message = DDRemoteDamProtocol.decode(text);
        final List<Registration<DDRemoteDamMessageListener>> listeners;
        synchronized (lock) {
            if (current != attempt) {
                return;
            }
            listeners = messageListeners.stream()
                .filter(registration -> message.topic().equals(registration.topic))
                .toList();
        }
        // Checked again for each listener, so one that runs after a disconnect does not deliver on
        // a dead session.
        notifyListeners(listeners, listener -> {
            if (isCurrent(attempt)) {
                listener.onMessage(session, message);
            }
        });
    }

    /**
     * Skips closed registrations. A listener's exception is logged and the rest are still called.
     */
    private static <T> void notifyListeners(List<Registration<T>> listeners, Consumer<T> notification) {
        for (var registration : listeners) {
            if (!registration.active) {
                continue;
            }
            try {
                notification.accept(registration.listener);
            } catch (RuntimeException e) {
                log.error("Desktop message listener failed", e);
            }
        }
    }

    /**
     * The connect deadline (waitingForReady false) is ignored once a socket exists, and both
     * deadlines are ignored once a session is set. When one fires, the attempt is detached and
     * retried.
     */
    private void deadline(Attempt attempt, boolean waitingForReady) {
        synchronized (lock) {
            if (current != attempt || attempt.session != null || (!waitingForReady && attempt.socket != null)) {
                return;
            }
            detach(attempt, true);
        }
        cleanup(attempt);
        notifyStateObservers();
    }

    /**
     * Safe to call repeatedly from several callbacks; only the first call for the current attempt
     * has any effect.
     */
    private void finish(Attempt attempt, boolean retry) {
        synchronized (lock) {
            if (current != attempt) {
                return;
            }
            detach(attempt, retry);
        }
        cleanup(attempt);
        notifyStateObservers();
    }

    /**
     * Caller holds the lock. Queued and in-flight sends move to failed, and their futures are
     * completed in cleanup outside the lock. Backoff example: base 1000 gives a delay of 1000 to
     * 1250 (jitter bound 1000/4+1=251) and the next base is 2000; base 32000 gives up to 40000 and
     * the next base min(60000, 64000) = 60000.
     */
    private void detach(Attempt attempt, boolean retry) {
        current = null;
        updateStatus(new DDRemoteDamChannelStatus(
            closed ? DDRemoteDamChannelState.CLOSED : DDRemoteDamChannelState.DISCONNECTED,
            null
        ));
        attempt.incoming.clear();
        attempt.failed.addAll(attempt.outgoing);
        attempt.outgoing.clear();
        if (attempt.sending != null) {
            attempt.failed.add(attempt.sending);
            attempt.sending = null;
        }
        if (attempt.session != null) {
            pendingDisconnect = new PendingDisconnect(attempt.session, List.copyOf(sessionListeners));
            wakeDelivery();
        }
        if (retry && running && !closed) {
            // Exponential backoff with up to 25% random jitter
            var delay = Math.min(
                MAX_RETRY_MILLIS,
                retryMillis + ThreadLocalRandom.current().nextLong(retryMillis / 4 + 1)
            );
            retryMillis = Math.min(MAX_RETRY_MILLIS, retryMillis * 2);
            scheduleAttempt(delay);
        } else {
            running = false;
        }
    }

    /**
     * Runs outside the lock. The socket is closed gracefully only when no sends were failed;
     * otherwise it is only aborted. Each step is guarded so a failure does not skip the later
     * ones.
     */
    private void cleanup(Attempt attempt) {
        attempt.connect.cancel();
        attempt.connectDeadline.cancel();
        attempt.readyDeadline.cancel();
        attempt.sender.cancel();
        if (attempt.socket != null) {
            try {
                attempt.listener.dispose(attempt.socket, attempt.failed.isEmpty());
            } catch (RuntimeException e) {
                log.debug("Desktop message socket could not be aborted");
            }
        }
        if (attempt.client != null) {
            try {
                attempt.client.close();
            } catch (RuntimeException e) {
                log.debug("Desktop message client could not be closed");
            }
        }
        var failure = new DBException("Desktop DAM session closed");
        for (var outgoing : attempt.failed) {
            outgoing.result.completeExceptionally(failure);
        }
        attempt.failed.clear();
    }

    /**
     * Returning null or a blank token ends the attempt without retry.
     */
    @FunctionalInterface
    public interface TokenProvider {
        String getAccessToken(URI endpoint) throws DBException;
    }

    /**
     * State of a single connection try. Its jobs capture this instance, so actions from a replaced
     * attempt find it no longer current.
     */
    private final class Attempt {
        private final AttemptListener listener = new AttemptListener(this);
        private final ChannelJob connect = new ChannelJob(
            "Connect Desktop message channel",
            () -> DDRemoteDamDesktopChannel.this.connect(this)
        );
        private final ChannelJob connectDeadline = new ChannelJob(
            "Desktop DAM session deadline",
            () -> DDRemoteDamDesktopChannel.this.deadline(this, false)
        );
        private final ChannelJob readyDeadline = new ChannelJob(
            "Desktop ready deadline",
            () -> DDRemoteDamDesktopChannel.this.deadline(this, true)
        );
        private final ChannelJob sender = new ChannelJob(
            "Send Desktop messages",
            () -> DDRemoteDamDesktopChannel.this.sendPending(this)
        );
        private final ArrayDeque<String> incoming = new ArrayDeque<>();
        private final ArrayDeque<Outgoing> outgoing = new ArrayDeque<>();
        private final List<Outgoing> failed = new ArrayList<>();

        private BaseWebSocketClient client;
        private WebSocket socket;
        private DDRemoteDamSessionInfo session;
        private Outgoing sending;
        private boolean senderScheduled;
    }

    /**
     * Builds fragmented text frames into whole messages and counts their UTF-8 size as the
     * fragments arrive.
     */
    private final class AttemptListener extends BaseWebSocketClient.Listener {
        private final Attempt attempt;
        private final StringBuilder text = new StringBuilder();
        private int bytes;
        /**
         * Kept across fragments, so a surrogate pair split between two frames is still counted and
         * validated as one character.
         */
        private boolean highSurrogate;

        private AttemptListener(Attempt attempt) {
            this.attempt = attempt;
            setIdleTimeout(IDLE_TIMEOUT);
        }

        @Override
        public void onOpen(WebSocket socket) {
            super.onOpen(socket);
            opened(attempt, socket);
        }

        @Override
        public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            // Returning without request(1) stops further reads for a stale attempt.
            if (!isCurrent(attempt)) {
                return null;
            }
            activity(socket);
            // Count the UTF-8 size of the message and reject unpaired surrogates
            for (int i = 0; i < data.length(); i++) {
                var value = data.charAt(i);
                if (highSurrogate) {
                    if (Character.isLowSurrogate(value)) {
                        highSurrogate = false;
                    } else {
                        finish(attempt, true);
                        return null;
                    }
                } else if (Character.isHighSurrogate(value)) {
                    // A surrogate pair is 4 bytes in UTF-8, counted on the high half; the low half
                    // adds nothing. Other chars: 'A' (0x41) is 1 byte, 0xE9 is 2, 0x20AC is 3.
                    bytes += 4;
                    highSurrogate = true;
                } else if (Character.isLowSurrogate(value)) {
                    finish(attempt, true);
                    return null;
                } else {
                    bytes += value <= 0x7F ? 1 : value <= 0x7FF ? 2 : 3;
                }
                // Checked after every char, so an oversized message is dropped before it is
                // buffered.
                if (bytes > MAX_MESSAGE_BYTES) {
                    finish(attempt, true);
                    return null;
                }
            }
            if (last && highSurrogate) {
                finish(attempt, true);
                return null;
            }
            text.append(data);
            if (last) {
                var message = text.toString();
                text.setLength(0);
                bytes = 0;
                received(attempt, message);
            }
            // Asks for exactly one more frame, and only while the attempt is still current.
            if (isCurrent(attempt)) {
                socket.request(1);
            }
            return null;
        }

        /**
         * Binary frames are outside the protocol, so the connection is dropped and retried.
         */
        @Override
        public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
            finish(attempt, true);
            return null;
        }

        @Override
        protected void closed(int statusCode, String reason) {
            finish(attempt, true);
        }

        @Override
        protected void error(Throwable cause) {
            finish(attempt, !isAuthorizationFailure(cause));
        }

        /**
         * Always aborts the socket and then reports a normal closure to the base listener, whether
         * or not the graceful close frame was sent.
         */
        private void dispose(WebSocket socket, boolean graceful) {
            try {
                if (graceful) {
                    // abort() cuts off a close frame still being written, so the frame is awaited.
                    socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(SEND_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                log.debug("Desktop message socket could not close gracefully");
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                log.debug("Desktop message socket could not close gracefully");
            } finally {
                try {
                    socket.abort();
                } finally {
                    super.onClose(socket, WebSocket.NORMAL_CLOSURE, "");
                }
            }
        }
    }

    /**
     * The active flag is volatile because notifyListeners reads it without the lock on snapshot
     * copies; close also removes the registration from its owner list.
     */
    private final class Registration<T> implements DDRemoteDamSubscription {
        private final String topic;
        private final T listener;
        private final List<Registration<T>> owner;
        private volatile boolean active = true;

        private Registration(String topic, T listener, List<Registration<T>> owner) {
            this.topic = topic;
            this.listener = listener;
            this.owner = owner;
        }

        @Override
        public void close() {
            synchronized (lock) {
                active = false;
                owner.remove(this);
            }
        }
    }

    private record Outgoing(String text, CompletableFuture<Void> result) {
    }

    /**
     * Holds the session listeners copied at detach time, so listeners cleared by close still
     * receive the disconnect.
     */
    private record PendingDisconnect(
        DDRemoteDamSessionInfo session,
        List<Registration<DDRemoteDamSessionListener>> listeners
    ) {
    }

    /**
     * Each observer has its own queue. The delivering flag lets only one thread drain it at a
     * time, so states arrive in order even when several threads notify.
     */
    private final class StateObservation implements DDRemoteDamSubscription {
        private final Consumer<DDRemoteDamChannelStatus> observer;
        private final ArrayDeque<DDRemoteDamChannelStatus> pending = new ArrayDeque<>();
        private boolean active = true;
        private boolean delivering;

        private StateObservation(Consumer<DDRemoteDamChannelStatus> observer) {
            this.observer = observer;
        }

        private void deliverPendingStates() {
            synchronized (lock) {
                if (!active || delivering) {
                    return;
                }
                delivering = true;
            }
            while (true) {
                final DDRemoteDamChannelStatus next;
                synchronized (lock) {
                    next = active ? pending.pollFirst() : null;
                    if (next == null) {
                        delivering = false;
                        // Once the channel is closed, the observation removes itself after its
                        // last pending state has been delivered.
                        if (closed) {
                            stateObservers.remove(this);
                        }
                        return;
                    }
                }
                try {
                    observer.accept(next);
                } catch (RuntimeException e) {
                    log.error("Desktop channel state observer failed", e);
                }
            }
        }

        @Override
        public void close() {
            synchronized (lock) {
                active = false;
                pending.clear();
                stateObservers.remove(this);
            }
        }
    }

    /**
     * A system job that records its running thread so cancel can interrupt it. The interrupt flag
     * is cleared afterwards so the worker thread is not left interrupted.
     */
    private static final class ChannelJob extends AbstractJob {
        private final Object runnerLock = new Object();
        private final Runnable action;
        private Thread runner;
        private boolean interrupted;

        private ChannelJob(String name, Runnable action) {
            super(name);
            this.action = action;
            setSystem(true);
        }

        @Override
        protected IStatus run(DBRProgressMonitor monitor) {
            synchronized (runnerLock) {
                runner = Thread.currentThread();
            }
            try {
                // A job cancelled before it starts skips its action.
                if (!monitor.isCanceled()) {
                    action.run();
                }
                return Status.OK_STATUS;
            } finally {
                synchronized (runnerLock) {
                    runner = null;
                    if (interrupted) {
                        Thread.interrupted();
                        interrupted = false;
                    }
                }
            }
        }

        @Override
        protected void canceling() {
            interruptRunner();
        }

        private void interruptRunner() {
            synchronized (runnerLock) {
                // Skips self-interruption: for example, sendPending calls finish, which cancels
                // that same sender job from inside its own run.
                if (runner != null && runner.threadId() != Thread.currentThread().threadId()) {
                    interrupted = true;
                    runner.interrupt();
                }
            }
        }
    }
}
