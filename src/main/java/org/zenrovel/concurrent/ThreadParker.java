/*
 * Lets another thread wake the thread that is waiting in park or parkNanos. It holds a single
 * slot, so it serves one parking thread at a time.
 */
package org.zenrovel.concurrent;

import java.util.concurrent.locks.LockSupport;

public class ThreadParker {
    private volatile Thread parkedThread;

    public ThreadParker() {
    }

    public void park() {
        this.parkedThread = Thread.currentThread();
        LockSupport.park();
        // Cleared whether the thread woke from unpark, a timeout or a spurious return.
        parkedThread = null;
    }

    public void parkNanos(long nanos) {
        this.parkedThread = Thread.currentThread();
        LockSupport.parkNanos(nanos);
        parkedThread = null;
    }

    public void unpark() {
        // Reading and clearing the slot means a second unpark finds null and does nothing. An
        // unpark made before the thread registers is dropped, and the worker relies on its
        // timeout.
        Thread tp = parkedThread;
        parkedThread = null;
        if (tp != null) {
            LockSupport.unpark(tp);
        }
    }
}
