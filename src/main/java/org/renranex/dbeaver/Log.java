/*
 * Thin wrapper over java.util.logging with one logger per class name. Errors go out at SEVERE with
 * their throwable, and debug text goes out at FINE, which the default logging configuration does
 * not print.
 */
package org.renranex.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.renranex.code.NotNull;

public final class Log {
    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(@NotNull Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }

    public void error(String message, Throwable error) {
        logger.log(Level.SEVERE, message, error);
    }

    public void debug(String message) {
        logger.fine(message);
    }
}
