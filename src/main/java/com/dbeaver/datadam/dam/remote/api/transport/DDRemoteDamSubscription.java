/*
 * Handle that ends a registration on close without a checked exception.
 */
package com.dbeaver.datadam.dam.remote.api.transport;

public interface DDRemoteDamSubscription extends AutoCloseable {
    @Override
    void close();
}
