/*
 * Measures a frame so its size follows a width-to-height ratio, and can ignore offsets on either
 * axis. The ratio is 4:3 unless attributes set another. onMeasure first lets the frame measure
 * normally, then loads each parent spec into a shared AxisMeasure as bounds. It derives the width
 * that fits the measured height and the height that fits the measured width, keeps the pairing
 * closer to the ratio, and measures again with exact specs. The two AxisMeasure objects are
 * static, so each measure pass overwrites them and reads them back within the same call.
 */
package com.zalridex.view.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;

import com.zalridex.ResourceIds;

/**
 * A layout that measures itself to maintain a specified aspect ratio.
 */
public class AspectLayout extends ForegroundFrameLayout {
    /**
     * Shared by every instance; apply must run before clamp or toMeasureSpec, because those read
     * the bounds it sets.
     */
    private static final AxisMeasure widthAxis = new AxisMeasure();
    private static final AxisMeasure heightAxis = new AxisMeasure();

    private static boolean DEBUG = false;
    private int aspectWidth;
    private int aspectHeight;
    /**
     * When set, the matching offset override returns early, so offsetLeftAndRight or
     * offsetTopAndBottom leave this view where layout placed it.
     */
    private boolean disableHorizontalOffset;
    private boolean disableVerticalOffset;

    public AspectLayout(Context context) {
        this(context, null);
    }

    public AspectLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.aspectWidth = 4;
        this.aspectHeight = 3;
        this.disableHorizontalOffset = false;
        this.disableVerticalOffset = false;
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AspectLayout, defStyle, 0);

        try {
            // Zero or negative values become 1, since onMeasure divides by both terms.
            aspectWidth = readAspectValue(a, ResourceIds.Styleable.AspectLayout_aspect_ratio_width, 4);
            aspectHeight = readAspectValue(a, ResourceIds.Styleable.AspectLayout_aspect_ratio_height, 3);
            disableHorizontalOffset = a.getBoolean(ResourceIds.Styleable.AspectLayout_aspect_disable_offset_horizontal, false);
            disableVerticalOffset = a.getBoolean(ResourceIds.Styleable.AspectLayout_aspect_disable_offset_vertical, false);

        } catch (Exception ex) {
            // Values read before the failure are kept.
        } finally {
            a.recycle();
        }
    }

    /**
     * Returning false means children show their pressed state without the framework's tap delay.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    public void offsetLeftAndRight(int offset) {

        if (disableHorizontalOffset) {
            return;
        }

        super.offsetLeftAndRight(offset);
    }

    @Override
    public void offsetTopAndBottom(int offset) {
        if (disableVerticalOffset) {
            return;
        }

        super.offsetTopAndBottom(offset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int aW = aspectWidth;
        int aH = aspectHeight;

        if (DEBUG) {
            // Diagnostic values; computed only when DEBUG is set.
            Object[] aspect = {(float) aW / (float) aH, aW, aH};
            String onsetWidthSpec = MeasureSpec.toString(widthMeasureSpec);
            String onsetHeightSpec = MeasureSpec.toString(heightMeasureSpec);
            float onsetRatio = (float) w / (float) h;
        }

        // Each floor is the larger of the view's own minimum and its background's minimum, or the
        // view's alone when there is no background.
        int minimumWidth = Math.max(ViewCompat.getMinimumWidth(this), getBackground() != null
                ? getBackground().getMinimumWidth()
                : 0);

        int minimumHeight = Math.max(ViewCompat.getMinimumHeight(this), getBackground() != null
                ? getBackground().getMinimumHeight()
                : 0);

        widthAxis.apply(widthMeasureSpec, minimumWidth);
        heightAxis.apply(heightMeasureSpec, minimumHeight);

        // Widened to long so that a ratio term times a size cannot overflow int.
        long fixedAspectW = aW;
        long fixedAspectH = aH;
        long fixedW = Math.max(w, 1);
        long fixedH = Math.max(h, 1);

        // resolvedW is the width that fits the measured height, and resolvedH the height that fits
        // the measured width, each held within its axis bounds.
        long resolvedW = widthAxis.clamp(fixedAspectW * fixedH / fixedAspectH);
        long resolvedH = heightAxis.clamp(fixedAspectH * fixedW / fixedAspectW);

        // Each candidate's resolved side is mapped back through the ratio and compared with the
        // side it keeps; the smaller error wins, and ties keep the height. At 4:3, with width
        // EXACTLY 400, height AT_MOST 1000 and a first pass of 400x100, resolvedW clamps 133 up to
        // 400 and resolvedH is 300. The errors are 200 and 0, so the result is 400x300.
        if (Math.abs(fixedH - (resolvedW * fixedAspectH / fixedAspectW)) <= Math.abs(fixedW - (resolvedH * fixedAspectW / fixedAspectH))) {
            widthAxis.measuredSize = resolvedW;
            heightAxis.measuredSize = fixedH;
        } else {
            widthAxis.measuredSize = fixedW;
            heightAxis.measuredSize = resolvedH;
        }

        // Both specs become EXACTLY at clamped sizes, and the second super.onMeasure measures the
        // children at the chosen size.
        int msw = widthAxis.toMeasureSpec();
        int msh = heightAxis.toMeasureSpec();
        super.onMeasure(msw, msh);

        if (DEBUG) {
            // Diagnostic values; computed only when DEBUG is set.
            float af = (float) MeasureSpec.getSize(msw) / (float) MeasureSpec.getSize(msh);
            String afterWidthSpec = MeasureSpec.toString(msw);
            String afterHeightSpec = MeasureSpec.toString(msh);

            w = getMeasuredWidth();
            h = getMeasuredHeight();
            float afterRatio = (float) w / (float) h;
        }

    }

    private static int readAspectValue(TypedArray a, int id, int def) {
        return Math.max(a.getInt(id, def), 1);
    }

    /**
     * Holds one axis's bounds from a parent spec plus the size chosen for it; onMeasure writes
     * measuredSize directly between apply and toMeasureSpec.
     */
    static final class AxisMeasure {
        private int measureSpec;
        private long minSize;
        private long maxSize;
        private int specSize;
        private int specMode;
        long measuredSize;

        private int resolvedSize() {
            return (int) clamp(measuredSize);
        }

        public final int toMeasureSpec() {
            return MeasureSpec.makeMeasureSpec(resolvedSize(), MeasureSpec.EXACTLY);
        }

        /**
         * apply keeps minSize at or below maxSize, so the result lies within both bounds. It is
         * never above 0x3FFFFFFF, so the int cast in resolvedSize loses nothing.
         */
        final long clamp(long value) {
            return Math.min(Math.max(value, minSize), maxSize);
        }

        public final AxisMeasure apply(int measureSpec, int minimumSize) {
            this.measureSpec = measureSpec;
            this.specSize = MeasureSpec.getSize(measureSpec);
            this.specMode = MeasureSpec.getMode(measureSpec);
            minimumSize = Math.max(minimumSize, 1);
            switch (specMode) {
                case MeasureSpec.EXACTLY:
                    this.maxSize = this.specSize;
                    this.minSize = this.specSize;
                    this.measuredSize = this.specSize;
                    break;

                case MeasureSpec.AT_MOST:
                    this.maxSize = this.specSize;
                    this.minSize = Math.min(minimumSize, this.specSize);
                    this.measuredSize = this.specSize;
                    break;

                default:
                    // UNSPECIFIED gets no cap from the parent, so the cap is the largest size that
                    // a measure spec's 30 size bits can hold.
                    this.maxSize = 0x3FFFFFFFL;
                    this.minSize = Math.min(minimumSize, this.maxSize);
                    this.measuredSize = this.minSize;
                    break;
            }

            return this;
        }
    }
}
