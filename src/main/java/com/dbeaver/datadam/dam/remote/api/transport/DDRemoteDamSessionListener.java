/*
 * Callbacks for a session opening and ending, each given that session's identity.
 */
package com.dbeaver.datadam.dam.remote.api.transport;

import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamSessionInfo;

public interface DDRemoteDamSessionListener {
    void onConnected(DDRemoteDamSessionInfo session);

    void onDisconnected(DDRemoteDamSessionInfo session);
}
