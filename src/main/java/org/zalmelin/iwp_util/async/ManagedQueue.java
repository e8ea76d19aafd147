/*
 * Message queue that wakes an attached worker: each enqueue releases one permit on the worker's
 * signal semaphore, and does nothing while no worker is set.
 */
package org.zalmelin.iwp_util.async;

import java.util.concurrent.atomic.AtomicReference;

public final class ManagedQueue extends MessageQueue {
    public AtomicReference<WorkerThread> worker;

    public ManagedQueue(String name) {
        super(name);
        worker = new AtomicReference<WorkerThread>(null);
    }

    @Override
    public final void onEnqueued() {
        WorkerThread ref = this.worker.get();
        if (ref != null)
            ref.signal.release();
    }
}
