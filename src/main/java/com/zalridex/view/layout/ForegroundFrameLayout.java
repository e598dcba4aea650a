/*
 * Adds ForegroundHelper host support to a FrameLayout, using the frame's built-in foreground as
 * the current foreground and keeping a separate default one. Each constructor and each change to
 * clickable or long-clickable state calls ForegroundHelper.ForegroundUpdater.updateForeground.
 * getShouldUseDefaultForeground reports true while the view is clickable or long-clickable.
 */
package com.zalridex.view.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalridex.widget.ForegroundHelper;

public class ForegroundFrameLayout extends FrameLayout implements ForegroundHelper.ForegroundHost {
    /**
     * Starts null and changes only through setDefaultForeground, which does not call the updater
     * itself.
     */
    private Drawable defaultForeground;

    public ForegroundFrameLayout(Context context) {
        super(context);

        this.defaultForeground = null;
        ForegroundHelper.ForegroundUpdater.updateForeground(this);
    }

    public ForegroundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.defaultForeground = null;
        ForegroundHelper.ForegroundUpdater.updateForeground(this);
    }

    public ForegroundFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.defaultForeground = null;

        ForegroundHelper.ForegroundUpdater.updateForeground(this);
    }

    @Override
    public Context getCurrentContext() {
        return this.getContext();
    }

    @Override
    public Drawable getCurrentForeground() {
        return this.getForeground();
    }

    @Override
    public Drawable getDefaultForeground() {
        return this.defaultForeground;
    }

    @Override
    public boolean getShouldUseDefaultForeground() {
        return isClickable() || isLongClickable();
    }

    @Override
    public void setClickable(boolean clickable) {
        // The super call runs first, so getShouldUseDefaultForeground already reflects the new
        // flag when the updater runs.
        super.setClickable(clickable);
        ForegroundHelper.ForegroundUpdater.updateForeground(this);
    }

    @Override
    public void setCurrentForeground(Drawable drawable) {
        setForeground(drawable);
    }

    @Override
    public void setDefaultForeground(Drawable defaultForeground) {
        this.defaultForeground = defaultForeground;
    }

    @Override
    public void setLongClickable(boolean longClickable) {
        super.setLongClickable(longClickable);
        ForegroundHelper.ForegroundUpdater.updateForeground(this);
    }
}
