/*
 * Draws an optional foreground drawable on top of an AppCompat image view, placed by a gravity,
 * and lets ForegroundHelper swap that foreground through the ForegroundHost methods. Every path
 * that sets the foreground ends in setForegroundImpl. It detaches the old drawable, wires the new
 * one to this view for callbacks and state, and marks the bounds as stale. Size, layout and
 * gravity changes set the same flag, and onDraw recomputes the bounds only when the flag is set,
 * then paints the foreground after the image.
 */
package com.zalridex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.zalridex.ResourceIds;

/**
 * Implements ImageView with foreground and ripple support.
 */
public class ForegroundImageView extends AppCompatImageView implements ForegroundHelper.ForegroundHost {

    /**
     * Not drawn by this class; it is only stored and returned for ForegroundHelper.
     */
    private Drawable defaultForegroundDrawable = null;
    private Drawable foregroundDrawable = null;
    /**
     * Reused in onDraw so no rectangle is allocated per frame. contentBounds is the area the
     * foreground may use, and overlayBounds receives the result of Gravity.apply.
     */
    private final Rect contentBounds = new Rect();
    private final Rect overlayBounds = new Rect();
    /**
     * FILL stretches the foreground over the whole area, whatever its intrinsic size.
     */
    private int gravity = Gravity.FILL;
    /**
     * True places the foreground over the full view, ignoring padding; false keeps it inside the
     * padded area, as onDraw shows.
     */
    protected boolean foregroundInsidePadding = true;
    /**
     * Set by size or layout changes and by foreground or gravity changes, and cleared in onDraw,
     * which recomputes the foreground bounds only when this is true.
     */
    boolean needsBoundsUpdate = false;

    /**
     * @see ImageView#ImageView(android.content.Context)
     */
    public ForegroundImageView(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * @see ImageView#ImageView(android.content.Context, android.util.AttributeSet)
     */
    public ForegroundImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        init(context, attributeSet, 0);
    }

    /**
     * @see ImageView#ImageView(android.content.Context, android.util.AttributeSet, int)
     */
    public ForegroundImageView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        init(context, attributeSet, defaultStyle);
    }

    /**
     * Initializes view
     *
     * @param context   associated with the view
     * @param attrs     associated with the view
     * @param defStyle associated with the view
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            // defStyle is the default style attribute, and no default style resource is given.
            TypedArray a = context.obtainStyledAttributes(attrs,
                    ResourceIds.Styleable.ForegroundImageView, defStyle, 0);
            // Read directly rather than through setForegroundGravity, so a value missing a
            // horizontal or vertical part is kept as it is. A missing attribute keeps FILL.
            gravity = a.getInt(ResourceIds.Styleable.ForegroundImageView_android_foregroundGravity,
                    gravity);

            final Drawable d = a.getDrawable(
                    ResourceIds.Styleable.ForegroundImageView_android_foreground);
            if (d != null) {
                // Only a non-null drawable is applied, since the view starts with none.
                setForegroundImpl(d);
            }

            foregroundInsidePadding =
                    a.getBoolean(
                            ResourceIds.Styleable.ForegroundImageView_foregroundInsidePadding,
                            true);

            a.recycle();
        }

        // Runs after any XML foreground is set, so getCurrentForeground already returns it when
        // the helper runs.
        ForegroundHelper.ForegroundUpdater.updateForeground(this);
    }

    /**
     * @see android.widget.ImageView#drawableHotspotChanged(float, float)
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void drawableHotspotChanged(float x, float y) {
        // setHotspot and the super method exist only from Lollipop on. On older releases the call
        // is ignored and the foreground gets no hotspot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.drawableHotspotChanged(x, y);

            if (foregroundDrawable != null) {
                foregroundDrawable.setHotspot(x, y);
            }
        }
    }

    /**
     * @see android.widget.ImageView#drawableStateChanged()
     */
    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful drawables, such as selectors or ripples, need the view's pressed, focused
        // and other states.
        if (foregroundDrawable != null && foregroundDrawable.isStateful()) {
            foregroundDrawable.setState(getDrawableState());
        }
    }

    /**
     * @see ForegroundHelper.ForegroundHost#getCurrentContext()
     */
    @Override
    public Context getCurrentContext() {
        return getContext();
    }

    /**
     * @see ForegroundHelper.ForegroundHost#getCurrentForeground()
     */
    @Override
    public Drawable getCurrentForeground() {
        return getForegroundImpl();
    }

    /**
     * @see ForegroundHelper.ForegroundHost#getDefaultForeground()
     */
    @Override
    public Drawable getDefaultForeground() {
        return defaultForegroundDrawable;
    }

    /**
     * @see android.view.View#getForeground()
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public Drawable getForeground() {
        // Overrides the framework foreground added in Marshmallow, so callers on any release get
        // this class's own drawable, which onDraw paints.
        return getForegroundImpl();
    }

    /**
     * @see android.view.View#getForegroundGravity()
     */
    @Override
    public int getForegroundGravity() {
        // Returns the stored gravity, which setForegroundGravity fills in with START and TOP when
        // parts are missing.
        return gravity;
    }

    /**
     * Returns the drawable drawn on top of the image.
     */
    protected Drawable getForegroundImpl() {
        return foregroundDrawable;
    }

    /**
     * @see ForegroundHelper.ForegroundHost#getShouldUseDefaultForeground()
     */
    @Override
    public boolean getShouldUseDefaultForeground() {
        return isClickable() || isLongClickable();
    }

    /**
     * @see android.view.View#jumpDrawablesToCurrentState()
     */
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Lets the foreground skip transition animations when the view jumps to its current state.
        if (foregroundDrawable != null) {
            foregroundDrawable.jumpToCurrentState();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so the foreground lies on top of it.
        super.onDraw(canvas);

        final Drawable foreground = foregroundDrawable;
        if (foreground != null) {
            if (needsBoundsUpdate) {
                // update the dimension of the foreground Drawable.
                needsBoundsUpdate = false;
                Rect selfBounds = contentBounds;
                Rect overlayBounds = this.overlayBounds;
                // The size comes from the layout position, in the view's own coordinates that
                // start at 0,0.
                final int w = getRight() - getLeft();
                final int h = getBottom() - getTop();

                // Example: a 100 by 60 view with 8 px padding on each side gives 0,0,100,60 when
                // foregroundInsidePadding is true and 8,8,92,52 when it is false.
                if (foregroundInsidePadding) {
                    selfBounds.set(0, 0, w, h);
                } else {
                    selfBounds
                            .set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(),
                                    h - getPaddingBottom());
                }

                // With CENTER, a 24 by 24 drawable in 0,0,100,60 lands at 38,18,62,42, while FILL
                // takes the whole area.
                Gravity
                        .apply(gravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(),
                                selfBounds, overlayBounds);
                foreground.setBounds(overlayBounds);
            }

            // The foreground is drawn on every frame; only the bounds work is skipped when nothing
            // changed.
            foreground.draw(canvas);
        }
    }

    /**
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            needsBoundsUpdate = true;
        }
    }

    /**
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size always changes the area used in onDraw, so the bounds must be recomputed.
        needsBoundsUpdate = true;
    }

    /**
     * @see android.view.View#setClickable(boolean)
     */
    @Override
    public void setClickable(boolean clickable) {
        // The flag is set before the update so getShouldUseDefaultForeground sees the new value.
        super.setClickable(clickable);
        ForegroundHelper.ForegroundUpdater.updateForeground(this);
    }

    /**
     * @see ForegroundHelper.ForegroundHost#setCurrentForeground(android.graphics.drawable.Drawable)
     */
    @Override
    public void setCurrentForeground(Drawable drawable) {
        setForegroundImpl(drawable);
    }

    /**
     * @see ForegroundHelper.ForegroundHost#setDefaultForeground(android.graphics.drawable.Drawable)
     */
    @Override
    public void setDefaultForeground(Drawable drawable) {
        defaultForegroundDrawable = drawable;
    }

    /**
     * Supply a Drawable that is to be rendered on top of the image.
     *
     * @param drawable    The Drawable to be drawn on top of the image.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void setForeground(Drawable drawable) {
        setForegroundImpl(drawable);
    }

    /**
     * Sets the gravity used to position the foreground Drawable.
     *
     * @param foregroundGravity    See {@link Gravity}
     */
    @Override
    public void setForegroundGravity(int foregroundGravity) {
        if (gravity != foregroundGravity) {
            // Missing parts are filled in: BOTTOM alone becomes BOTTOM|START and END alone becomes
            // END|TOP. FILL already has both parts and stays as it is.
            if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.START;
            }

            if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.TOP;
            }

            gravity = foregroundGravity;

            if (gravity == Gravity.FILL && foregroundDrawable != null) {
                Rect padding = new Rect();
                foregroundDrawable.getPadding(padding);
            }

            // The flag makes the next onDraw reposition the drawable even if the layout pass
            // reports no change.
            needsBoundsUpdate = true;
            requestLayout();
        }
    }

    /**
     * Replaces the drawable drawn on top of the image.
     */
    protected void setForegroundImpl(Drawable drawable) {
        if (foregroundDrawable != drawable) {
            if (foregroundDrawable != null) {
                // The old drawable is detached so it can no longer invalidate this view or
                // schedule work on it.
                foregroundDrawable.setCallback(null);
                unscheduleDrawable(foregroundDrawable);
            }

            foregroundDrawable = drawable;

            if (drawable != null) {
                // Lets onDraw run, which is where the foreground is painted.
                setWillNotDraw(false);
                // The callback sends the drawable's invalidations here, and verifyDrawable accepts
                // them.
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    // Synced at once so a new selector shows the current pressed or focused look
                    // before the next state change.
                    drawable.setState(getDrawableState());
                }

                if (gravity == Gravity.FILL) {
                    Rect padding = new Rect();
                    drawable.getPadding(padding);
                }
            } else {
                // The image is still drawn without a foreground.
                setWillNotDraw(false);
            }

            // The new drawable gets its bounds at the next draw, even when the layout stays.
            needsBoundsUpdate = true;
            requestLayout();
            // Schedules a redraw even when the layout request changes nothing.
            invalidate();
        }
    }

    /**
     * @see android.view.View#setLongClickable(boolean)
     */
    @Override
    public void setLongClickable(boolean longClickable) {
        // Same order as setClickable: the flag first, then the foreground update.
        super.setLongClickable(longClickable);
        ForegroundHelper.ForegroundUpdater.updateForeground(this);
    }

    /**
     * @see android.view.View#verifyDrawable(android.graphics.drawable.Drawable)
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Returning true for the foreground lets its invalidation and scheduling calls, such as a
        // ripple animation, redraw this view.
        return super.verifyDrawable(who) || (who == foregroundDrawable);
    }
}
