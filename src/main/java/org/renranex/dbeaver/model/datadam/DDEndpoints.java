package org.renranex.dbeaver.model.datadam;

import java.net.URI;

import org.renranex.code.NotNull;
import org.renranex.dbeaver.DBException;

public final class DDEndpoints {
    private DDEndpoints() {
    }

    public static void requireSecureWebSocketTransport(@NotNull URI endpoint) throws DBException {
        // The scheme compare ignores case, so WSS passes; a URI with no scheme fails.
        if (!"wss".equalsIgnoreCase(endpoint.getScheme())) {
            throw new DBException("Endpoint " + endpoint + " is not a secure WebSocket (wss) endpoint");
        }
    }
}
