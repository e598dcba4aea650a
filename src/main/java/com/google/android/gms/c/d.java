/*
 * Wraps a listener together with the executor it runs on. When a task is reported, the listener is
 * handed to that executor as an e, unless field b is already null; field a is the lock.
 */
package com.google.android.gms.c;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class d<TResult>
    implements f<TResult>
{

    final Object a = new Object();
    private final Executor c;
    @GuardedBy("mLock")
    a<TResult> b;

    public d(Executor executor, a<TResult> listener)
    {
        c = executor;
        b = listener;
    }

    @Override
    public final void a(b<TResult> task)
    {
        synchronized (a)
        {
            // This check is only a shortcut: e repeats it under the same lock before it calls the
            // listener.
            if (this.b == null)
            {
                return;
            }
        }
        // The listener is notified on its own executor.
        c.execute(new e(this, task));
    }
}
