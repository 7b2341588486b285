/*
 * Server's answer to the hello, carrying its assigned session id.
 */
package com.dbeaver.datadam.dam.remote.api.model;

public record DDRemoteDamHandshakeResponse(String damSessionId) {
}
