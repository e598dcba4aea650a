/*
 * Gives a LinearLayoutCompat a foreground drawable painted over its children, plus the
 * ForegroundHelper host hooks. Every setter and the foreground attribute route through
 * setForegroundImpl, which wires the drawable's callback, state and redraw. Layout changes,
 * resizes, gravity changes and drawable changes set boundsChanged. The next dispatchDraw consumes
 * that flag, placing the drawable by foregroundGravity before drawing it. Drawable state, hotspot
 * and state jumps are forwarded so that stateful and ripple foregrounds respond to touch.
 */
package com.zalridex.view.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.Gravity;

import com.zalridex.ResourceIds;
import com.zalridex.widget.ForegroundHelper;

public class ForegroundLinearLayout extends LinearLayoutCompat implements ForegroundHelper.ForegroundHost {
    /**
     * Reused across draws so that computing bounds allocates no Rect per frame.
     */
    private final Rect contentBounds = new Rect();
    private final Rect selfBounds = new Rect();
    boolean boundsChanged;
    private Drawable defaultForeground;
    private Drawable foreground;
    private int foregroundGravity;
    protected boolean foregroundInsidePadding;

    public ForegroundLinearLayout(Context context) {
        super(context);

        this.defaultForeground = null;
        this.foreground = null;
        this.foregroundGravity = Gravity.FILL;
        this.foregroundInsidePadding = true;
        this.boundsChanged = false;

        initAttributes(context, null, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);


        this.defaultForeground = null;
        this.foreground = null;
        this.foregroundGravity = Gravity.FILL;
        this.foregroundInsidePadding = true;
        this.boundsChanged = false;

        initAttributes(context, attrs, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.defaultForeground = null;
        this.foreground = null;
        this.foregroundGravity = Gravity.FILL;
        this.foregroundInsidePadding = true;
        this.boundsChanged = false;
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // With no attributes, the constructor defaults stay and only the updater runs.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ForegroundLinearLayout, defStyle, 0);

            foregroundGravity = a.getInt(ResourceIds.Styleable.ForegroundLinearLayout_android_foregroundGravity, foregroundGravity);
            Drawable foregroundDrawable = a.getDrawable(ResourceIds.Styleable.ForegroundLinearLayout_android_foreground);
            if (foregroundDrawable != null) {
                // Going through setForegroundImpl attaches the callback and state just as any
                // later setter would.
                setForegroundImpl(foregroundDrawable);
            }

            foregroundInsidePadding = a.getBoolean(ResourceIds.Styleable.ForegroundLinearLayout_foregroundInsidePadding, true);

            a.recycle();
        }

        ForegroundHelper.ForegroundUpdater.updateForeground(this);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Children draw first, so the foreground ends up on top of them.
        super.dispatchDraw(canvas);

        final Drawable foreground = this.foreground;

        if (foreground != null) {
            // Bounds are recomputed only after a layout change, a resize or a foreground or
            // gravity change, not on every frame.
            if (this.boundsChanged) {
                this.boundsChanged = false;
                final Rect selfBounds = this.selfBounds;
                final Rect contentBounds = this.contentBounds;
                // Sizes come from the current frame; the canvas here is in the view's own
                // coordinates, so the area starts at 0,0.
                final int w = this.getRight() - getLeft();
                final int h = this.getBottom() - getTop();

                if (this.foregroundInsidePadding) {
                    selfBounds.set(0, 0, w, h);
                } else {
                    selfBounds.set(getPaddingLeft(), this.getPaddingTop(), w - this.getPaddingRight(), h - this.getPaddingBottom());
                }

                // Gravity.apply places a box of the drawable's intrinsic size in selfBounds. With
                // FILL, the default, the box takes all of selfBounds, so a selfBounds covering a
                // whole 200x100 view yields bounds 0,0,200,100.
                Gravity.apply(this.foregroundGravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), selfBounds, contentBounds);
                foreground.setBounds(contentBounds);
            }

            foreground.draw(canvas);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void drawableHotspotChanged(float x, float y) {
        // Hotspots exist only from Lollipop on, and earlier releases drop the call; the hotspot
        // lets a ripple foreground start where the touch landed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.drawableHotspotChanged(x, y);

            if (this.foreground != null) {
                this.foreground.setHotspot(x, y);
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Stateful drawables, such as pressed selectors, get the view's state on each change;
        // other drawables are skipped.
        if (this.foreground != null && this.foreground.isStateful()) {
            this.foreground.setState(this.getDrawableState());
        }

    }

    @Override
    public Context getCurrentContext() {
        return this.getContext();
    }

    @Override
    public Drawable getCurrentForeground() {
        return this.getForegroundImpl();
    }

    @Override
    public Drawable getDefaultForeground() {
        return this.defaultForeground;
    }

    /**
     * Overrides the View method added in Marshmallow, and it also works below that release,
     * because reads go to the field through getForegroundImpl.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public Drawable getForeground() {
        return getForegroundImpl();
    }

    @Override
    public int getForegroundGravity() {
        return foregroundGravity;
    }

    protected Drawable getForegroundImpl() {
        return foreground;
    }

    @Override
    public boolean getShouldUseDefaultForeground() {
        return isClickable() || isLongClickable();
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Skips running state animations, so the foreground shows its final state at once.
        if (this.foreground != null) {
            this.foreground.jumpToCurrentState();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a real change of position or size flags the bounds; a repeated layout at the same
        // frame keeps them.
        if (changed) {
            this.boundsChanged = true;
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.boundsChanged = true;
    }

    @Override
    public void setClickable(boolean clickable) {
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
    @TargetApi(Build.VERSION_CODES.M)
    public void setForeground(Drawable drawable) {
        setForegroundImpl(drawable);
    }

    @Override
    public void setForegroundGravity(int foregroundGravity) {
        // An unchanged value returns without a relayout; the test compares the raw argument before
        // any defaults are added.
        if (this.foregroundGravity != foregroundGravity) {
            // Missing axes get defaults: START is added when there are no horizontal bits and TOP
            // when there are no vertical bits, so CENTER_HORIZONTAL alone becomes
            // CENTER_HORIZONTAL|TOP.
            if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & foregroundGravity) == 0) {
                foregroundGravity |= Gravity.START;
            }

            if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.TOP;
            }

            this.foregroundGravity = foregroundGravity;
            if (this.foregroundGravity == 119 && this.foreground != null) {
                Rect padding = new Rect();
                this.foreground.getPadding(padding);

            }

            // Bounds are rebuilt with the new gravity at the next draw.
            this.boundsChanged = true;
            this.requestLayout();
        }

    }

    protected void setForegroundImpl(Drawable drawable) {

        // Setting the same drawable again does nothing.
        if (this.foreground != drawable) {
            if (this.foreground != null) {
                // Detaching and unscheduling the old drawable stops its animations from
                // invalidating this view or running on it.
                this.foreground.setCallback(null);
                this.unscheduleDrawable(this.foreground);
            }

            this.foreground = drawable;
            if (drawable != null) {
                // Clearing willNotDraw lets the view's draw pass run while a foreground exists;
                // removing the foreground sets the flag back.
                this.setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    // The new drawable gets the current state at once rather than waiting for the
                    // next state change.
                    drawable.setState(this.getDrawableState());
                }

                if (this.foregroundGravity == 119) {
                    Rect padding = new Rect();
                    drawable.getPadding(padding);
                }
            } else {
                this.setWillNotDraw(true);
            }

            // The new drawable gets its bounds at the next draw, even when the layout stays.
            this.boundsChanged = true;
            this.requestLayout();
            this.invalidate();
        }

    }

    @Override
    public void setLongClickable(boolean longClickable) {
        super.setLongClickable(longClickable);
        ForegroundHelper.ForegroundUpdater.updateForeground(this);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the foreground here means that its invalidate and schedule requests, sent
        // through the callback set in setForegroundImpl, redraw this view.
        return super.verifyDrawable(who) || who == this.foreground;
    }
}
