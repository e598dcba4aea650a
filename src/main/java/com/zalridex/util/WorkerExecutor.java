/*
 * Runs work on one named background thread and lets callers build chains of tasks guarded by a
 * shared lock, with a completion callback. newTask() creates a head, then() appends tasks and
 * execute() appends the callback and submits the chain. On the single-thread executor the tasks
 * run one after another in link order. HandlerRunnable captures the looper of the thread that
 * creates it, which is how main-thread chains deliver work back to the caller. shutdownAndAwait()
 * stops new work and waits up to 15 seconds.
 */
package com.zalridex.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

public class WorkerExecutor {
    private final NamedThreadFactory threadFactory;
    private final ExecutorService executor;

    public WorkerExecutor(String threadName) {
        threadFactory = new NamedThreadFactory(threadName);
        executor = Executors.newSingleThreadExecutor(threadFactory);
    }

    private ChainedTask createTask(Lock taskLock, boolean onMainThread) {
        return new ChainedTask(this, taskLock, onMainThread);
    }

    /**
     * A chain counts as a main-thread chain whenever the calling thread has any Looper, not only
     * the main one.
     */
    public final ChainedTask newTask(Lock taskLock) {
        return createTask(taskLock, Looper.myLooper() != null);
    }

    /**
     * awaitTermination returns false if tasks are still running after 15 seconds; an interruption
     * also gives false.
     */
    public final boolean shutdownAndAwait() {
        boolean bReturn = false;

        executor.shutdown();

        try {
            bReturn = executor.awaitTermination(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        }

        return bReturn;
    }

    // Runs the task directly when already on this worker's thread, otherwise submits it.
    protected final boolean runOnCurrentOrPost(Runnable task) {
        // threadId is the id of the last thread the factory created, which here is the single
        // worker. A call made from the worker therefore runs inline instead of queueing behind
        // itself.
        if (Thread.currentThread().getId() == threadFactory.threadId) {
            task.run();
            return true;
        }

        return submit(task);
    }

    /**
     * Rejection after shutdown, or any other exception, returns false. The Future is dropped, so
     * an exception thrown by the task itself is not reported here.
     */
    public final boolean submit(Runnable task) {
        try {
            executor.submit(task);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * The wrapper is built on the calling thread and captures its looper. Run on the worker, it
     * posts the task to that looper, or runs it on the worker if the caller had no looper.
     */
    public final boolean postToMain(Runnable task) {
        return submit(new HandlerRunnable(task));
    }

    // Tasks chained behind one head, all guarded by the same lock.
    public static final class ChainedTask implements Runnable {
        /**
         * Counts executed chains whose callback has not finished; execute() raises it, and the
         * callback task or a failed submit lowers it.
         */
        static final AtomicInteger pendingCount = new AtomicInteger(0);
        /**
         * Across all chains, raised when a head starts running and lowered when a tail finishes.
         */
        private static final AtomicInteger runCount = new AtomicInteger(0);

        private final WorkerExecutor executor;

        private final boolean onMainThread;
        private final Runnable task;
        private final Lock lock;

        /**
         * Every node points at its chain's head; the head points at itself, which the protected
         * constructor sets.
         */
        private ChainedTask head = null;
        private ChainedTask next = null;

        /**
         * Set on the head by execute(), so a chain is scheduled at most once.
         */
        private boolean scheduled = false;
        private boolean nextSubmitted = false;

        private ChainedTask(WorkerExecutor executor, ChainedTask head, Runnable task, Lock lock, boolean onMainThread) {
            this.executor = executor;
            this.task = task;
            this.lock = lock;
            this.head = head;
            next = null;
            this.onMainThread = onMainThread;
        }

        protected ChainedTask(WorkerExecutor executor, Lock lock, boolean onMainThread) {
            this(executor, null, null, lock, onMainThread);
            this.head = this;
        }

        private boolean isHead() {
            return head == this;
        }

        private boolean isTail() {
            return next == null;
        }

        // Walks from the head to the last task of the chain.
        private ChainedTask findTail() {
            ChainedTask tail = head;

            while (!tail.isTail()) {
                tail = tail.next;
            }

            return tail;
        }

        // Submits every task that follows this one, only once.
        private void submitNext() {
            // The flag stops a second round of submissions. The following nodes are queued in link
            // order, which the single worker thread keeps.
            if (!nextSubmitted) {
                nextSubmitted = true;
                ChainedTask tail = this.next;

                while (tail != null) {
                    executor.submit(tail);
                    tail = tail.next;
                }
            }
        }

        /**
         * Always appends at the chain's real tail, whichever node it is called on; a null task
         * adds nothing and returns the tail.
         */
        public final ChainedTask then(Runnable task) {
            ChainedTask tail = findTail();

            if (task == null) {
                return tail;
            }

            tail.next = new ChainedTask(executor, head, task, lock, onMainThread);

            return tail.next;
        }

        /**
         * Works from any node by first walking to the head. Returns false when the chain is empty,
         * already scheduled or cannot be submitted. The callback task is appended last, so it
         * becomes the tail and runs after every task.
         */
        public final boolean execute(final Callback callback) {
            ChainedTask head = this;

            while (!head.isHead()) {
                head = head.head;
            }

            if (head.executor == null) {
                return false;
            }

            // Nothing to run
            if (head.isTail() && head.task == null) {
                return false;
            }

            // Set scheduled
            if (!head.scheduled) {
                head.scheduled = true;
            } else {
                return false;
            }

            // Reuse the chain to run the callback once the tasks are done.
            Runnable callbackTask = new Runnable() {
                @Override
                public final void run() {
                    try {
                        if (callback != null) {
                            callback.onDone();
                        }
                    } finally {
                        pendingCount.decrementAndGet();
                    }
                }
            };

            // Wrapped here on the caller's thread, so the callback is posted to the caller's
            // looper.
            if (head.onMainThread) {
                callbackTask = new HandlerRunnable(callbackTask);
            }

            head.then(callbackTask);

            pendingCount.incrementAndGet();
            boolean bReturn = false;

            // Main-thread chains post the head and submit the following tasks when it runs;
            // other chains submit the following tasks right after the head.
            if (head.onMainThread) {
                bReturn = head.executor.postToMain(head);
            } else {
                bReturn = head.executor.submit(head);
            }

            // The following nodes are submitted only after the head is accepted. After a failed
            // submit, scheduled stays set, so this chain cannot be executed again.
            if (bReturn) {
                if (!head.onMainThread) {
                    head.submitNext();
                }
            } else {
                // Post / submit failed. Undo the pending count.
                pendingCount.decrementAndGet();
            }

            return bReturn;
        }

        @Override
        public final void run() {
            final Lock lock = this.lock;
            final boolean bHead = isHead();
            final boolean bTail = isTail();

            // The head of a main-thread chain submits the following tasks once it runs.
            if (bHead) {
                runCount.incrementAndGet();

                if (onMainThread) {
                    submitNext();
                }
            }

            // Holding the lock around each action keeps it from overlapping other code that takes
            // the same lock; the head has no action of its own.
            if (task != null) {
                if (lock != null) {
                    lock.lock();
                }

                try {
                    task.run();
                } finally {
                    if (lock != null) {
                        lock.unlock();
                    }
                }
            }

            // Check to see if the task is finished.
            if (bTail) {
                // The callback node is the tail, so runCount drops once the callback task has run
                // or, when wrapped, been posted.
                runCount.decrementAndGet();
            }
        }

        public interface Callback {
            void onDone();
        }
    }

    // Runnable that runs its action in a handler with an owning thread.
    protected static final class HandlerRunnable implements Runnable {
        private final Handler handler;
        private final Runnable task;

        /**
         * The looper is captured at construction, not when run() is called.
         */
        public HandlerRunnable(Runnable task) {
            this.task = task;

            Looper owner = Looper.myLooper();

            if (owner != null) {
                handler = new Handler(owner);
            } else {
                handler = null;
            }
        }

        @Override
        public final void run() {
            // With a handler the task is only posted, so run() returns before the task executes.
            if (handler != null) {
                handler.post(task);
                return;
            }

            task.run();
        }
    }

    protected static final class NamedThreadFactory implements ThreadFactory {
        private static final AtomicInteger factoryCount = new AtomicInteger(0);
        private final AtomicInteger threadCount = new AtomicInteger(0);
        private final String namePrefix;
        /**
         * Overwritten for each new thread, so it holds the id of the most recent one.
         */
        long threadId = -1;

        public NamedThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
            factoryCount.incrementAndGet();
        }

        @Override
        public final Thread newThread(Runnable command) {
            threadCount.incrementAndGet();

            Thread thread = Executors.defaultThreadFactory().newThread(command);

            if (!TextUtils.isEmpty(namePrefix)) {
                // The first number is how many factories have been created when the thread is
                // made, not this factory's own index. For example, with two factories created,
                // this factory's first thread is named prefix_2.1.
                thread.setName(namePrefix + "_" + factoryCount.get()
                               + "." + threadCount.get());
            }

            this.threadId = thread.getId();

            return thread;
        }
    }
}
