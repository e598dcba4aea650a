/*
 * Subclasses the design library's floating action button to add animated visibility changes, and
 * by default attaches a CoordinatorLayout behavior built from BehaviorType. BehaviorType is
 * generic over the view it is attached to. It passes layout dependency checks and dependent view
 * changes to one stock FloatingActionButton.Behavior that it owns, but only when the child really
 * is a floating action button. BehaviorDefault fixes the type parameter to this class so that the
 * annotation can name a concrete class.
 */
package com.zalridex.widget;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import com.zalridex.view.ViewAnimations.AnimationCallbacks.VisibilityListener;
import com.zalridex.view.ViewAnimations.VisibilityAnimator;

/**
 * Implements FloatingActionButton.
 *
 */
@CoordinatorLayout.DefaultBehavior(FloatingActionButton.BehaviorDefault.class)
public class FloatingActionButton
        extends android.support.design.widget.FloatingActionButton
        implements VisibilityListener {

    /**
     * @see android.support.design.widget.FloatingActionButton#FloatingActionButton(android.content.Context)
     */
    public FloatingActionButton(Context context) {
        super(context);
    }

    /**
     * @see android.support.design.widget.FloatingActionButton#FloatingActionButton(android.content.Context, android.util.AttributeSet)
     */
    public FloatingActionButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * @see android.support.design.widget.FloatingActionButton#FloatingActionButton(android.content.Context, android.util.AttributeSet, int)
     */
    public FloatingActionButton(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    /**
     * @see VisibilityListener#setVisibilityAnimated(int)
     */
    @Override
    public void setVisibilityAnimated(int visibility) {
        // Each request goes straight to the animator from getInstance. Unlike CardView, there is
        // no check against the current visibility and no delay, duration or interpolator is set.
        VisibilityAnimator.getInstance()
                .animateVisibility(this, visibility);
    }

    /**
     * Provides default behavior as type.
     *
     */
    public static class BehaviorDefault extends BehaviorType<FloatingActionButton> {
    }

    /**
     * Provides behavior as type parameter.
     *
     * @param <V> type with behavior
     */
    public static class BehaviorType<V extends View> extends CoordinatorLayout.Behavior<V> {

        /**
         * The stock behavior is created once per BehaviorType instance. Only the two callbacks
         * overridden below reach it; all other callbacks keep the CoordinatorLayout.Behavior
         * defaults.
         */
        protected final android.support.design.widget.FloatingActionButton.Behavior behavior;

        /**
         * Constructor
         */
        public BehaviorType() {
            super();

            this.behavior = new android.support.design.widget.FloatingActionButton.Behavior();
        }

        /**
         * @see CoordinatorLayout.Behavior#layoutDependsOn(CoordinatorLayout, V, View)
         */
        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent,
                                       V child,
                                       View dependency) {
            // The cast is needed because V only guarantees a View. For any other child type no
            // dependency is reported.
            if (child instanceof android.support.design.widget.FloatingActionButton) {
                return behavior.layoutDependsOn(parent,
                        (android.support.design.widget.FloatingActionButton) child,
                        dependency);
            }

            return false;
        }

        /**
         * @see CoordinatorLayout.Behavior#onDependentViewChanged(CoordinatorLayout, V, View)
         */
        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent,
                                              V child,
                                              View dependency) {
            // Non-button children get false, so the CoordinatorLayout treats the child as
            // unchanged.
            if (child instanceof  android.support.design.widget.FloatingActionButton) {
                return behavior.onDependentViewChanged(parent,
                        (android.support.design.widget.FloatingActionButton) child,
                        dependency);
            }

            return false;
        }
    }
}
