/*
 * Holds a lazily created queue of f entries for one task and gives each entry the task. Each entry
 * is removed from the queue as it is notified. Flag c marks a drain in progress.
 */
package com.google.android.gms.c;

import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class g<TResult>
{

    @GuardedBy("mLock")
    Queue<f<TResult>> b;
    @GuardedBy("mLock")
    private boolean c;
    final Object a = new Object();

    // Drains the queued listeners; a dispatch already in progress picks up new ones.
    public final void a(b<TResult> task)
    {
        synchronized (a)
        {
            if (this.b == null || c)
            {
                return;
            }
            c = true;
        }
        while (true)
        {
            f<TResult> listener;
            synchronized (a)
            {
                listener = this.b.poll();
                if (listener == null)
                {
                    // Cleared under the same lock as the empty poll, so a later call to a starts a
                    // fresh drain instead of being skipped.
                    c = false;
                    return;
                }
            }
            // The entry is notified outside the lock, so other threads can keep adding to the
            // queue while it runs.
            listener.a(task);
        }
    }
}
