/*
 * Callback for messages on a subscribed topic; it gets the session the message arrived in together
 * with the message.
 */
package com.dbeaver.datadam.dam.remote.api.transport;

import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamMessage;
import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamSessionInfo;

@FunctionalInterface
public interface DDRemoteDamMessageListener {
    void onMessage(DDRemoteDamSessionInfo session, DDRemoteDamMessage message);
}
