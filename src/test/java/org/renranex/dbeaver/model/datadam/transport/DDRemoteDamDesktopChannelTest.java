/*
 * Exercises the desktop channel against a DamServer started on a free port before each test. That
 * server answers the hello with a new session id and echoes every later message back. Channels
 * made through open are closed after each test; their status changes land in states and their
 * session events in sessions. Tests start a channel, then use await to skip statuses until the
 * wanted state. They cover construction checks, send limits, topic routing, observer semantics,
 * backoff reconnection, refused tokens, pause and close, and bad incoming traffic.
 */
package org.renranex.dbeaver.model.datadam.transport;

import static com.dbeaver.datadam.dam.remote.api.transport.DDRemoteDamChannelState.CLOSED;
import static com.dbeaver.datadam.dam.remote.api.transport.DDRemoteDamChannelState.CONNECTED;
import static com.dbeaver.datadam.dam.remote.api.transport.DDRemoteDamChannelState.CONNECTING;
import static com.dbeaver.datadam.dam.remote.api.transport.DDRemoteDamChannelState.DISCONNECTED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamHandshakeRequest;
import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamMessage;
import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamSessionInfo;
import com.dbeaver.datadam.dam.remote.api.transport.DDRemoteDamChannelState;
import com.dbeaver.datadam.dam.remote.api.transport.DDRemoteDamChannelStatus;
import com.dbeaver.datadam.dam.remote.api.transport.DDRemoteDamSessionListener;
import com.google.gson.JsonPrimitive;

import damserver.DamServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renranex.dbeaver.DBException;

class DDRemoteDamDesktopChannelTest {
    private static final String TOKEN = "secret";
    /**
     * These two ids must reappear in every session the channel reports.
     */
    private static final DDRemoteDamHandshakeRequest HELLO = new DDRemoteDamHandshakeRequest("deployment", "instance");

    private final List<DDRemoteDamDesktopChannel> channels = new ArrayList<>();
    private final BlockingQueue<DDRemoteDamChannelStatus> states = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> sessions = new LinkedBlockingQueue<>();
    private DamServer server;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 takes a free port; only TOKEN is accepted as bearer token.
        server = DamServer.start(0, TOKEN);
    }

    @AfterEach
    void stop() throws Exception {
        // Channels close before the server, so none is left reconnecting to the next test's
        // server.
        channels.forEach(DDRemoteDamDesktopChannel::close);
        server.close();
    }

    @Test
    void refusesInsecureEndpointsAndOversizedHello() {
        for (var endpoint : List.of("ws://localhost/", "https://localhost/")) {
            // Both plain ws and https are refused in the constructor, before any connection.
            assertThrows(DBException.class, () -> new DDRemoteDamDesktopChannel(URI.create(endpoint), HELLO, e -> TOKEN));
        }
        var hello = new DDRemoteDamHandshakeRequest("deployment", "x".repeat(65_536));
        // The endpoint is valid wss, so only the 65,536-character instance id can cause this
        // refusal.
        assertThrows(DBException.class, () -> new DDRemoteDamDesktopChannel(endpoint(), hello, e -> TOKEN));
    }

    @Test
    void connectTakesTheServersAnswerAsSession() throws Exception {
        var channel = open(TOKEN);
        channel.start();
        // If no CONNECTING came, this await would consume CONNECTED and the next one would time
        // out.
        await(CONNECTING);
        var session = await(CONNECTED).session();
        // The session pairs the hello's ids with whatever damSessionId the server chose.
        assertEquals(new DDRemoteDamSessionInfo("deployment", "instance", session.damSessionId()), session);
        assertEquals("connected " + session.damSessionId(), sessions.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void sendCompletesOnlyWhileConnectedAndWithinSize() throws Exception {
        var channel = open(TOKEN);
        // Before start, the send must fail with DBException as its cause.
        assertFails(channel.send(message("topic", 1)));
        connect(channel);
        channel.send(message("topic", 1)).toCompletableFuture().get(10, TimeUnit.SECONDS);
        // A payload of 65,536 characters must fail even while connected.
        assertFails(channel.send(new DDRemoteDamMessage("topic", new JsonPrimitive("x".repeat(65_536)))));
    }

    @Test
    void deliversEachTopicToItsOwnListenersUntilClosed() throws Exception {
        var channel = open(TOKEN);
        var a = new LinkedBlockingQueue<String>();
        var b = new LinkedBlockingQueue<String>();
        var subscription = channel.subscribe("a", (session, message) -> a.add(session.damSessionId() + " " + message.payload()));
        channel.subscribe("b", (session, message) -> b.add(session.damSessionId() + " " + message.payload()));
        var session = connect(channel);
        channel.send(message("a", 1));
        // The server echoes the send, so it comes back on topic a as "<id> 1".
        assertEquals(session.damSessionId() + " 1", a.poll(10, TimeUnit.SECONDS));
        subscription.close();
        channel.send(message("a", 2));
        channel.send(message("b", 3));
        // Messages are delivered in order, so "a 2" would have arrived before "b 3".
        assertEquals(session.damSessionId() + " 3", b.poll(10, TimeUnit.SECONDS));
        assertTrue(a.isEmpty());
    }

    @Test
    void observersGetTheCurrentStatusThenEachChangeOnce() throws Exception {
        var channel = open(TOKEN);
        // Registering in open already delivered the current status.
        assertEquals(DISCONNECTED, states.poll(10, TimeUnit.SECONDS).state());
        var connected = connect(channel);
        var late = new LinkedBlockingQueue<DDRemoteDamChannelStatus>();
        // A late observer gets the current status at once, session included.
        channel.observeState(late::add);
        assertEquals(new DDRemoteDamChannelStatus(CONNECTED, connected), late.poll(10, TimeUnit.SECONDS));
        // Two pauses in a row must give exactly one DISCONNECTED, which the quiet poll below
        // checks.
        channel.pause();
        channel.pause();
        assertEquals(DISCONNECTED, late.poll(10, TimeUnit.SECONDS).state());
        assertEquals(DISCONNECTED, channel.getStatus().state());
        assertNull(late.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void reconnectsWithBackoffAndANewSessionAfterTheServerDrops() throws Exception {
        var channel = open(TOKEN);
        var first = connect(channel);
        // The port is kept so the restarted server listens where the channel keeps retrying.
        int port = server.port();
        server.close();
        // The first DISCONNECTED is the drop, and the next two mark the end of each failed retry;
        // await skips the CONNECTING between them.
        await(DISCONNECTED);
        long dropped = System.nanoTime();
        await(DISCONNECTED);
        long firstRetry = System.nanoTime();
        await(DISCONNECTED);
        long secondRetry = System.nanoTime();
        // Times are taken as statuses arrive, so each gap also includes the retry attempt itself;
        // the bounds require backoffs of about 1 s, then about 2 s.
        assertTrue(firstRetry - dropped >= 900_000_000L, "first retry before 1 s");
        assertTrue(secondRetry - firstRetry >= 1_800_000_000L, "second retry before 2 s");
        // The first session's connect and disconnect head the sessions queue.
        assertEquals("connected " + first.damSessionId(), sessions.poll(10, TimeUnit.SECONDS));
        assertEquals("disconnected " + first.damSessionId(), sessions.poll(10, TimeUnit.SECONDS));
        server = DamServer.start(port, TOKEN);
        // After the restart, a retry succeeds with a session different from the first.
        assertNotEquals(first, await(CONNECTED).session());
    }

    @Test
    void blankOrRefusedTokenStopsWithoutRetryUntilStarted() throws Exception {
        // A blank token and one the server refuses must both end the attempt without a retry.
        for (var token : List.of(" ", "wrong")) {
            var channel = open(token);
            channel.start();
            await(CONNECTING);
            await(DISCONNECTED);
            // The first retry would come within 1.25 s.
            assertNull(states.poll(2500, TimeUnit.MILLISECONDS));
            // start must begin a new attempt after the refusal.
            channel.start();
            await(CONNECTING);
            channel.close();
            // Clears leftovers so the next token's awaits see only its own statuses.
            states.clear();
        }
    }

    @Test
    void pauseDisconnectsUntilStartAndCloseIsFinal() throws Exception {
        var channel = open(TOKEN);
        var first = connect(channel);
        channel.pause();
        await(DISCONNECTED);
        channel.start();
        assertNotEquals(first, await(CONNECTED).session());
        channel.close();
        await(CLOSED);
        // Starting a closed channel changes nothing: no status for 1.5 s, and the state stays
        // CLOSED.
        channel.start();
        assertNull(states.poll(1500, TimeUnit.MILLISECONDS));
        assertEquals(CLOSED, channel.getStatus().state());
    }

    @Test
    void undecodableOrPilingUpIncomingMessagesEndTheAttempt() throws Exception {
        var channel = open(TOKEN);
        var first = connect(channel);
        // A message without a topic is echoed without one; the failed decode ends the attempt and
        // a new session follows.
        channel.send(new DDRemoteDamMessage(null, new JsonPrimitive(1)));
        await(DISCONNECTED);
        var second = await(CONNECTED).session();
        assertNotEquals(first, second);

        var release = new CountDownLatch(1);
        // The listener blocks until released or 30 s pass, so later messages on this topic pile up
        // behind it.
        channel.subscribe("blocked", (session, message) -> {
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of losing it.
                Thread.currentThread().interrupt();
            }
        });
        // One message blocks the listener; 64 more fill the queue and the next ends the attempt.
        for (int i = 0; i < 70; i++) {
            // Failures become null, so sends refused after the disconnect don't stop the loop; 70
            // exceeds the 66 messages that end the attempt.
            channel.send(message("blocked", i)).handle((sent, error) -> null).toCompletableFuture().get(10, TimeUnit.SECONDS);
        }
        await(DISCONNECTED);
        // Releasing lets the blocked listener return after the disconnect.
        release.countDown();
        assertNotEquals(second, await(CONNECTED).session());
    }

    private URI endpoint() {
        // Same port as the server, always with the wss scheme the channel requires.
        return URI.create("wss://localhost:" + server.port() + "/");
    }

    private DDRemoteDamDesktopChannel open(String token) throws DBException {
        var channel = new DDRemoteDamDesktopChannel(endpoint(), HELLO, endpoint -> token);
        // Recorded for closing in stop; the observer and session listener attach before any start,
        // so the initial status is captured.
        channels.add(channel);
        channel.observeState(states::add);
        channel.addSessionListener(new DDRemoteDamSessionListener() {
            @Override
            public void onConnected(DDRemoteDamSessionInfo session) {
                sessions.add("connected " + session.damSessionId());
            }

            @Override
            public void onDisconnected(DDRemoteDamSessionInfo session) {
                sessions.add("disconnected " + session.damSessionId());
            }
        });
        return channel;
    }

    private DDRemoteDamSessionInfo connect(DDRemoteDamDesktopChannel channel) throws InterruptedException {
        channel.start();
        return await(CONNECTED).session();
    }

    private DDRemoteDamChannelStatus await(DDRemoteDamChannelState state) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (true) {
            // Each poll waits only for the time left, so the 20 s deadline covers all skipped
            // statuses together.
            var status = states.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (status == null) {
                // fail is generic, so its result can be returned as the status.
                return fail("No " + state + " status");
            }
            if (status.state() == state) {
                return status;
            }
        }
    }

    private static DDRemoteDamMessage message(String topic, int payload) {
        return new DDRemoteDamMessage(topic, new JsonPrimitive(payload));
    }

    private static void assertFails(CompletionStage<Void> send) {
        var failure = assertThrows(ExecutionException.class, () -> send.toCompletableFuture().get(10, TimeUnit.SECONDS));
        // The stage must fail, and that failure's cause must be a DBException.
        assertInstanceOf(DBException.class, failure.getCause());
    }
}
