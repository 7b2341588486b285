/*
 * Reads whitespace-separated topic and JSON payload lines from standard input, then connects a
 * desktop channel to the endpoint given as the first argument, using the second argument as the
 * token. Every line is sent, and states, sessions and whatever comes back are printed. Listeners
 * and subscriptions are registered before start, so no status or reply is missed. Sending waits
 * for the first onConnected; the program then waits for one reply or send failure per message
 * before try-with-resources closes the channel.
 */
package org.renranex.dbeaver.model.datadam.example;

import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamHandshakeRequest;
import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamMessage;
import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamSessionInfo;
import com.dbeaver.datadam.dam.remote.api.transport.DDRemoteDamSessionListener;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.renranex.dbeaver.model.datadam.transport.DDRemoteDamDesktopChannel;

/**
 * Usage: endpoint token, then lines of "topic {json payload}" on standard input.
 */
public final class DDRemoteDamDesktopExample {
    public static void main(String[] args) throws Exception {
        // All of standard input is read first. Each non-blank line splits at its first run of
        // whitespace, so "orders {"id": 1}" gives topic orders and the object {"id":1} as payload.
        var messages = new BufferedReader(new InputStreamReader(System.in)).lines()
            .filter(line -> !line.isBlank())
            .map(line -> line.strip().split("\\s+", 2))
            .map(parts -> new DDRemoteDamMessage(parts[0], JsonParser.parseString(parts[1])))
            .toList();
        var hello = new DDRemoteDamHandshakeRequest("example", UUID.randomUUID().toString());
        var connected = new CountDownLatch(1);
        // Counts down once per message, either when it comes back on its topic or when its send
        // fails.
        var returned = new CountDownLatch(messages.size());
        try (var channel = new DDRemoteDamDesktopChannel(URI.create(args[0]), hello, endpoint -> args[1])) {
            channel.observeState(status -> System.out.println("state " + status.state()
                + (status.session() == null ? "" : " " + status.session().damSessionId())));
            channel.addSessionListener(new DDRemoteDamSessionListener() {
                @Override
                public void onConnected(DDRemoteDamSessionInfo session) {
                    System.out.println("session " + session);
                    connected.countDown();
                }

                @Override
                public void onDisconnected(DDRemoteDamSessionInfo session) {
                    System.out.println("session ended " + session.damSessionId());
                }
            });
            // One listener per distinct topic; each message it receives counts the latch down
            // once.
            messages.stream().map(DDRemoteDamMessage::topic).distinct().forEach(topic ->
                channel.subscribe(topic, (session, message) -> {
                    System.out.println("message " + message.topic() + " " + message.payload());
                    returned.countDown();
                }));
            channel.start();
            // Gives up without sending if no session opens within 10 s; the channel is still
            // closed on the way out.
            if (!connected.await(10, TimeUnit.SECONDS)) {
                return;
            }
            for (var message : messages) {
                channel.send(message).whenComplete((ignored, error) -> {
                    if (error != null) {
                        System.out.println("send failed " + message.topic() + ": " + error.getMessage());
                        returned.countDown();
                    }
                });
            }
            // The result is ignored: after 5 s the channel closes even if replies are outstanding.
            returned.await(5, TimeUnit.SECONDS);
        }
    }
}
