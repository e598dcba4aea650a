/*
 * Task whose outcome, a result or an exception, is set once under lock a; after that, every queued
 * listener is notified through g. a(Executor, ...) queues a new listener first and drains the
 * queue at once if the task is already complete, so listeners added late still fire. The a setters
 * pass the not-yet-complete condition to o.a, while the b setters return false and leave an
 * already complete task unchanged.
 */
package com.google.android.gms.c;

import com.google.android.gms.common.internal.o;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

public final class h<TResult> extends b<TResult>
{

    @GuardedBy("mLock")
    private boolean c;
    private volatile boolean d;
    @GuardedBy("mLock")
    private TResult e;
    @GuardedBy("mLock")
    private Exception f;
    private final Object a = new Object();
    private final g<TResult> b = new g<>();

    h()
    {
    }

    @GuardedBy("mLock")
    private final void c()
    {
        o.a(!c, "Task is already complete");
    }

    @Override
    public final b<TResult> a(Executor executor, a<TResult> listener)
    {
        g<TResult> queue = b;
        d<TResult> wrapper = new d<>(executor, listener);
        synchronized (queue.a)
        {
            if (queue.b == null)
            {
                queue.b = new ArrayDeque<>();
            }
            queue.b.add(wrapper);
        }
        synchronized (a)
        {
            if (!c)
            {
                return this;
            }
        }
        // Queuing before reading c means a completion racing with this call either drains the new
        // entry itself or is seen here as complete.
        b.a(this);
        return this;
    }

    public final void a(Exception exception)
    {
        o.a(exception, "Exception must not be null");
        synchronized (a)
        {
            c();
            c = true;
            this.f = exception;
        }
        // Listeners are notified after lock a is released, so they can call b() or a() on this
        // task, which take that lock.
        b.a(this);
    }

    public final void a(TResult result)
    {
        synchronized (a)
        {
            c();
            c = true;
            this.e = result;
        }
        b.a(this);
    }

    @Override
    public final boolean a()
    {
        synchronized (a)
        {
            // True only when complete, d is false and no exception was stored; a null result still
            // counts as success.
            return c && !d && f == null;
        }
    }

    @Override
    public final Exception b()
    {
        synchronized (a)
        {
            return f;
        }
    }

    public final boolean b(Exception exception)
    {
        o.a(exception, "Exception must not be null");
        synchronized (a)
        {
            if (c)
            {
                return false;
            }
            c = true;
            this.f = exception;
        }
        b.a(this);
        return true;
    }

    public final boolean b(TResult result)
    {
        synchronized (a)
        {
            if (c)
            {
                return false;
            }
            c = true;
            this.e = result;
        }
        b.a(this);
        return true;
    }
}
