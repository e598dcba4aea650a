/*
 * Text view whose setTextAnimated hands new text to the shared TextFadeAnimator rather than
 * setting it directly; the constructors pass straight through.
 */
package com.zalridex.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.zalridex.view.ViewAnimations.TextFadeAnimator;

public class TextViewAnimator extends AppCompatTextView {
	public TextViewAnimator(Context context) {
		super(context);
	}
	public TextViewAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public TextViewAnimator(Context context, AttributeSet attrs, int defStyleAttrs) {
		super(context, attrs, defStyleAttrs);
	}
    /**
     * The view and text go to the singleton animator; this method sets no text itself.
     */
    public void setTextAnimated(CharSequence text) {
        TextFadeAnimator.getInstance().animateText(this, text);
    }
}
