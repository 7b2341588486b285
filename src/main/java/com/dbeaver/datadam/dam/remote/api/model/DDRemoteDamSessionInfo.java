/*
 * A session's identity: the hello's two ids plus the server's session id.
 */
package com.dbeaver.datadam.dam.remote.api.model;

public record DDRemoteDamSessionInfo(String appDeploymentId, String appInstanceId, String damSessionId) {
}
