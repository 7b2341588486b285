/*
 * Progress view limited to asking whether the work was cancelled.
 */
package org.renranex.dbeaver.model.runtime;

public interface DBRProgressMonitor {
    boolean isCanceled();
}
