/*
 * A message routed by its topic string, with any JSON payload.
 */
package com.dbeaver.datadam.dam.remote.api.model;

import com.google.gson.JsonElement;

public record DDRemoteDamMessage(String topic, JsonElement payload) {
}
