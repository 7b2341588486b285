/*
 * States a channel reports over its life; CLOSED does not change afterwards.
 */
package com.dbeaver.datadam.dam.remote.api.transport;

public enum DDRemoteDamChannelState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    CLOSED
}
