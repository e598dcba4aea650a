/*
 * Keeps payment systems in two maps keyed by store type, pending and connected, and moves a system
 * between them by starting or shutting it down. connect takes a system out of pending, calls start
 * with a StartupWaiter and blocks until the startup callback fires. It then files the system as
 * connected on success, or back in pending on failure. disconnect does the reverse with a
 * ShutdownWaiter. Each map holds at most one system per store type.
 */
package com.zalridex.billing;

import com.zalridex.billing.PaymentSystem.StoreType;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SystemRegistry {

    /**
     * TreeMap orders keys by the enum's declaration order, so keysOf lists GET_JAR, GOOGLE_PLAY
     * and LICENSED in that order when they are present.
     */
    final Map<StoreType, PaymentSystem> pendingSystems = new TreeMap<>();
    final Map<StoreType, PaymentSystem> connectedSystems = new TreeMap<>();

    static PaymentSystem getSystem(final StoreType storeType, final Map<StoreType, PaymentSystem> systemMap) {

        if (systemMap.containsKey(storeType)) {
            return systemMap.get(storeType);
        }

        return null;
    }

    static ArrayList<StoreType> keysOf(final Map<StoreType, PaymentSystem> systemMap) {

        ArrayList<StoreType> storeTypes = new ArrayList<>(systemMap.size());

        for (final StoreType storeType : systemMap.keySet()) {
            storeTypes.add(storeType);
        }

        return storeTypes;
    }

    /**
     * Returns false for null, or when that store type already has a system, leaving the existing
     * entry in place.
     */
    static boolean addSystem(final PaymentSystem system, final Map<StoreType, PaymentSystem> systemMap) {

        if (system == null)
            return false;

        final StoreType storeType = system.store;

        if (systemMap.containsKey(storeType))
            return false;

        systemMap.put(storeType, system);

        return true;
    }

    private static PaymentSystem removeSystem(final StoreType storeType, final Map<StoreType, PaymentSystem> systemMap) {
        return systemMap.remove(storeType);
    }

    final boolean connect(final StoreType storeType) {

        // Checked first, so a pending system of a type that is already connected stays pending.
        if (getSystem(storeType, this.connectedSystems) != null)
            return false;

        // Taken out of pending before start; on failure it is put back, so connect can be tried
        // again later.
        final PaymentSystem system = removeSystem(storeType, this.pendingSystems);

        if (system == null)
            return false;

        final StartupWaiter startupWaiter = new StartupWaiter();

        system.start(startupWaiter);

        // Blocks the calling thread until onStarted or onStartFailed fires; if neither does, it
        // waits until the thread is interrupted.
        startupWaiter.awaitCompletion();

        if (startupWaiter.isSucceeded()) {
            return addSystem(system, this.connectedSystems);
        } else {
            addSystem(system, this.pendingSystems);

            return false;
        }
    }

    final boolean disconnect(final StoreType storeType) {

        // The system leaves connected before shutdown starts; if the waiter does not report
        // success, it ends up in neither map.
        final PaymentSystem system = removeSystem(storeType, this.connectedSystems);

        if (system == null)
            return false;

        final ShutdownWaiter shutdownWaiter = new ShutdownWaiter();

        system.shutdown(shutdownWaiter);

        shutdownWaiter.awaitCompletion();

        if (shutdownWaiter.isSucceeded()) {
            return addSystem(system, this.pendingSystems);
        }

        return false;
    }

    @SuppressWarnings("WeakerAccess")
    protected static class CompletionWaiter {

        /**
         * One-shot: finish is meant to be called once, and the success flag is set before
         * countDown so awaitCompletion returns with the flag already visible.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        private AtomicBoolean succeeded = new AtomicBoolean(false);

        public final void finish(final boolean succeeded) {

            this.succeeded.set(succeeded);

            assert this.latch.getCount() == 1;

            this.latch.countDown();

            assert this.latch.getCount() == 0;
        }

        public final void awaitCompletion() {
            try {
                // Polls every 10 ms and yields between tries, with no overall time limit.
                while (!this.latch.await(10, TimeUnit.MILLISECONDS)) {
                    Thread.yield();
                }
            } catch (final InterruptedException interrupted) {
                // The wait ends early; the flag is restored so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }

        public final boolean isSucceeded() {
            // Meant for use after awaitCompletion has returned; with assertions enabled, calling
            // it earlier fails.
            assert this.latch.getCount() == 0;

            return this.succeeded.get();
        }
    }

    protected final static class StartupWaiter extends CompletionWaiter implements PaymentSystem.StartupListener {
        @Override
        public final void onStarted() {
            this.finish(true);
        }

        @Override
        public final void onStartFailed() {
            this.finish(false);
        }
    }

    protected final static class ShutdownWaiter extends CompletionWaiter implements PaymentSystem.ShutdownListener {
        @Override
        public final void onShutdown() {
            this.finish(true);
        }
    }
}
