/*
 * Checked exception carrying only a message, thrown for example for a non-wss endpoint.
 */
package org.renranex.dbeaver;

public final class DBException extends Exception {
    public DBException(String message) {
        super(message);
    }
}
