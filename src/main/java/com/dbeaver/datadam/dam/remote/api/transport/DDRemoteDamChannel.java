/*
 * Topic-based message channel. Each send returns a stage that completes or fails for that one
 * message. Subscriptions and session listeners return a handle whose close removes them, and close
 * needs no checked exception.
 */
package com.dbeaver.datadam.dam.remote.api.transport;

import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamMessage;

import java.util.concurrent.CompletionStage;

public interface DDRemoteDamChannel extends AutoCloseable {
    DDRemoteDamChannelStatus getStatus();

    CompletionStage<Void> send(DDRemoteDamMessage message);

    DDRemoteDamSubscription subscribe(String topic, DDRemoteDamMessageListener listener);

    DDRemoteDamSubscription addSessionListener(DDRemoteDamSessionListener listener);

    @Override
    void close();
}
