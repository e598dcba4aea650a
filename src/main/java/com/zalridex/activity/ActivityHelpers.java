package com.zalridex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.zalridex.util.playservices.PlayServicesChecker;

/**
 * Addons for Activity.
 */
public final class ActivityHelpers
{
    /**
     * Typed view lookup helpers.
     */
    public static final class ViewFinder
    {
        /**
         * Searches for view with specified ID on target Activity. If window or root view is
         * not available, this method will return null sentinel value.
         *
         * @param <T>  Target view type parameter.
         * @param act  Activity
         * @param type Target view runtime type.
         * @param id   Target view runtime ID, obtained by generated R class.
         * @return View with specified Class Type and matched ID if there is such view in layout
         * hierarchy; null otherwise.
         */
        public static <T extends View> T findView(
                final Activity act,
                final Class<T> type,
                final int id
        )
        {
            // Getting window
            final Window window = act.getWindow();

            // Rejecting missing window
            if (window == null)
            {
                // No window: return
                return null;
            }

            // Getting root layout instance
            final View root = window.getDecorView();

            // Testing if layout is not null
            if (root == null)
            {
                // No layout: return
                return null;
            }

            // Window and layout present: trying to find view with Guard expressed below
            return findViewSafe(root, type, id);
        }

        // Lookup and cast; any failure gives null
        private static <T extends View> T findViewSafe(
                final View layout,
                final Class<T> type,
                final int id)
        {
            // findViewById gives null when nothing matches, and casting null yields null. A view
            // of another type makes cast throw.
            try
            {
                // Trying to cast to target type
                return type.cast(layout.findViewById(id));
            }
            catch (final Exception ignored)
            {
                // A wrong view type is reported the same way as a missing view.
                return null;
            }
        }
    }

    /**
     * Activity initialization sequence.
     */
    public static final class ActivityBootstrap
    {
        /**
         * Runs the availability check on a fresh start and finishes the Activity if the restore
         * callback rejects it.
         *
         * @param activity Activity to initialize.
         * @param instance State restore bundle or null for clean startup.
         */
        public static <T extends Activity & ActivityContracts.ActivityCallbacks> void initActivity(
                final T activity,
                final Bundle instance
        )
        {
            // Start check only if Activity is not finishing
            if (activity.isFinishing()) return;

            // Check only if it is a brand new Activity
            if (instance == null && activity.needsSetup())
            {
                // Trigger Play Services availability check
                PlayServicesChecker.checkAvailable(activity);
            }

            // If Activity initialization response is false,
            // Activity is finished
            if (!activity.handleRestore(instance))
            {
                // On a fresh start, handleRestore is still called, with a null bundle. It runs
                // after the availability check, and a FALSE return finishes the Activity
                // regardless.
                activity.finish();
            }
        }
    }

    /**
     * Contracts for classes, inheriting from the Activity pattern.
     */
    public static final class ActivityContracts
    {
        /**
         * Callbacks used by {@link ActivityBootstrap}.
         */
        public interface ActivityCallbacks
        {
            /**
             * @return <tt>TRUE</tt> if a fresh start of this Activity should run the availability
             * check; <tt>FALSE</tt> otherwise.
             */
            boolean needsSetup();

            /**
             * Handle Activity instance restore action.
             *
             * @param instance Saved instance state, or null for clean startup.
             * @return <tt>TRUE</tt> if the Activity can continue and <tt>FALSE</tt> if it should
             * be finished.
             */
            boolean handleRestore(Bundle instance);
        }
    }
}
