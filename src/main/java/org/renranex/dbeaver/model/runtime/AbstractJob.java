/*
 * Eclipse job base that hands subclasses a progress monitor reduced to a cancellation check. The
 * final run adapts the platform monitor by method reference, so each isCanceled call reads the
 * platform monitor's current state.
 */
package org.renranex.dbeaver.model.runtime;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.renranex.code.NotNull;

public abstract class AbstractJob extends Job {
    protected AbstractJob(@NotNull String name) {
        super(name);
    }

    @Override
    protected final IStatus run(IProgressMonitor monitor) {
        return run((DBRProgressMonitor) monitor::isCanceled);
    }

    protected abstract IStatus run(DBRProgressMonitor monitor);
}
