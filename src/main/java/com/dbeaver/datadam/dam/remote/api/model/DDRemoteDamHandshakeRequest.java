/*
 * Hello sent on connecting, naming the deployment and its instance.
 */
package com.dbeaver.datadam.dam.remote.api.model;

public record DDRemoteDamHandshakeRequest(String appDeploymentId, String appInstanceId) {
}
