/*
 * Converts handshake requests, handshake responses and topic messages to and from JSON with one
 * shared Gson instance. The two decoders also reject a null result, as Gson gives for empty text,
 * and a result missing its key field, so callers see a JsonParseException for every unusable
 * frame.
 */
package com.dbeaver.datadam.dam.remote.api;

import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamHandshakeRequest;
import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamHandshakeResponse;
import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamMessage;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.renranex.code.NotNull;

/**
 * The JSON wire format of the remote DAM channel. Decoding throws an unchecked
 * {@link JsonParseException} for text that is not a well-formed message.
 */
public final class DDRemoteDamProtocol {
    private static final Gson GSON = new Gson();

    private DDRemoteDamProtocol() {
    }

    public static String encodeHandshakeRequest(@NotNull DDRemoteDamHandshakeRequest request) {
        return GSON.toJson(request);
    }

    public static DDRemoteDamHandshakeResponse decodeHandshakeResponse(@NotNull String text) {
        var response = GSON.fromJson(text, DDRemoteDamHandshakeResponse.class);
        // Gson leaves absent fields null, so text like {} parses and is rejected here.
        if (response == null || response.damSessionId() == null) {
            throw new JsonParseException("Handshake response has no damSessionId");
        }
        return response;
    }

    public static String encode(@NotNull DDRemoteDamMessage message) {
        return GSON.toJson(message);
    }

    public static DDRemoteDamMessage decode(@NotNull String text) {
        var message = GSON.fromJson(text, DDRemoteDamMessage.class);
        // A null topic is left out when encoding, since Gson skips nulls by default, so such a
        // message fails here when read back.
        if (message == null || message.topic() == null) {
            throw new JsonParseException("Message has no topic");
        }
        return message;
    }
}
