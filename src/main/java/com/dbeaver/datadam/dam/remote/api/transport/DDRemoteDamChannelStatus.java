/*
 * Snapshot of a channel: its state and the current session, which may be null.
 */
package com.dbeaver.datadam.dam.remote.api.transport;

import com.dbeaver.datadam.dam.remote.api.model.DDRemoteDamSessionInfo;

public record DDRemoteDamChannelStatus(DDRemoteDamChannelState state, DDRemoteDamSessionInfo session) {
}
