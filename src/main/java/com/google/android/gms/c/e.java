/*
 * Runnable that d posts to its executor: under d's lock, it passes the task to d's listener if
 * that listener is still set.
 */
package com.google.android.gms.c;

final class e
    implements Runnable
{

    private final d b;
    private final b a;

    e(d wrapper, b task)
    {
        b = wrapper;
        a = task;
    }

    @Override
    public final void run()
    {
        synchronized (b.a)
        {
            if (b.b != null)
            {
                b.b.a(a);
            }
        }
    }
}
