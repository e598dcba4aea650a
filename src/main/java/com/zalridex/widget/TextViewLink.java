/*
 * Text view drawn as a link whose enabled and clickable state follows whether it has any action:
 * an OnClickListener set in code or layout, or an OnLinkClickListener pushed in by attachListener,
 * which walks an activity's whole view tree. Every change runs refreshState, which sets those
 * flags; applyAppearance then recolors, hides or removes the view according to the bits in
 * stateMask. The link, normal and dimmed colors are fixed in the constructor.
 */
package com.zalridex.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zalridex.ResourceIds;

public class TextViewLink extends ForegroundTextView {
    protected final int linkColor;
    protected final int dimmedLinkColor;
    protected final int normalColor;
    protected final boolean useLinkColor;
    protected OnLinkClickListener clickListener = null;
    /**
     * Bit 1 swaps to the dimmed color when inactive, bit 2 makes the view INVISIBLE and bit 4
     * makes it GONE; markGone replaces the whole mask with 4.
     */
    protected int stateMask = 0;
    /**
     * No initializer: a click handler declared in the layout is set while the super constructor
     * runs, and an initializer would reset this afterwards.
     */
    protected boolean hasClickListener;

	public TextViewLink(Context context) {
		this(context, null);
	}
	public TextViewLink(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public TextViewLink(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        final TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.TextViewLink, defStyle, 0);
        useLinkColor = ta.getBoolean(ResourceIds.Styleable.TextViewLink_use_link_color, true);
        ta.recycle();

        // Read before setTextColor below, so it keeps the view's original text color.
        normalColor = getCurrentTextColor();
        linkColor = getLinkTextColors() != null
                        ? getLinkTextColors().getDefaultColor()
                        : normalColor;
        if (useLinkColor) {
            this.setTextColor(linkColor);
        }

        final float r = Color.red(linkColor) / 255f;
        final float g = Color.green(linkColor) / 255f;
        final float b = Color.blue(linkColor) / 255f;

        // Standard luma weights; each channel then moves three quarters of the way toward that
        // grey. Pure red gives lum 0.299 and red 1 + (0.299 - 1) * 0.75 = 0.474, so 120; green and
        // blue become 0.224, so 57.
        final float lum = (0.299f * r) + (0.587f * g) + (0.114f * b);
        final float dim = 3 / 4.f;
        dimmedLinkColor = Color.argb(Color.alpha(linkColor),
                                     (int)((r + (lum - r) * dim) * 255),
                                     (int)((g + (lum - g) * dim) * 255),
                                     (int)((b + (lum - b) * dim) * 255));

        // Runs refreshState once with no link listener, so the starting state reflects only a
        // click handler from the layout.
        this.setListener(null);
    }

    public static void attachListener(Activity activity, boolean enabled) {
        if (activity instanceof OnLinkClickListener) {
            View top = activity.getWindow().getDecorView();
            // Passing enabled false clears the listener of every link in the window.
            OnLinkClickListener listener = enabled ? (OnLinkClickListener) activity : null;
            attachListenerTo(top, listener);
        }
    }

    /**
     * Depth-first over all descendants; recursion stops at a TextViewLink.
     */
    private static void attachListenerTo(View view, OnLinkClickListener listener) {
        if (view == null)
            return;

        if (view instanceof TextViewLink) {
            ((TextViewLink) view).setListener(listener);
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            int count = parent.getChildCount();
            for (int ndx = 0; ndx < count; ++ndx) {
                attachListenerTo(parent.getChildAt(ndx), listener);
            }
        }
    }

    private void setListener(OnLinkClickListener listener) {
        clickListener = listener;
        refreshState();
    }

    private void applyAppearance() {
        // Edit mode counts as active so the layout preview shows the normal link color.
        final boolean active = isEnabled() || isInEditMode();
        if ((stateMask & 1) > 0 && useLinkColor) {
            this.setTextColor(active ? linkColor : dimmedLinkColor);
        }

        if ((stateMask & 2) > 0) {
            this.setVisibility(active ? VISIBLE : INVISIBLE);
        }

        if ((stateMask & 4) > 0) {
            this.setVisibility(active ? VISIBLE : GONE);
        }
    }

    protected boolean hasAction() {
        return clickListener != null || hasClickListener;
    }

    protected final boolean refreshState() {
        final boolean act = this.hasAction();
        if (act) {
            this.setEnabled(true);
            this.setClickable(true);
        } else {
            this.setClickable(false);
            this.setEnabled(false);
        }

        this.applyAppearance();
        return act;
    }

    public final void markGone() {
        stateMask = 4;
        this.applyAppearance();
    }

    @Override
    public boolean performClick() {
        // An ordinary click listener runs first through super; the link listener then also runs,
        // and the click counts as consumed.
        boolean consumed = super.performClick();

        if (this.isClickable() && clickListener != null) {
            clickListener.onLinkClick(this);
            consumed = true;
        }

        return consumed;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // super can also make the view clickable; refreshState then sets enabled and clickable
        // from hasAction, so clearing the handler disables the view unless a link listener is
        // still set.
        super.setOnClickListener(l);

        hasClickListener = l != null;
        refreshState();
    }

    public interface OnLinkClickListener {
        void onLinkClick(TextViewLink view);
    }
}
