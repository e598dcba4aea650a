/*
 * Scroll view that adds no behavior to the support library NestedScrollView; both shorter
 * constructors chain to the three-argument one with null attributes and style 0.
 */
package com.zalridex.widget;

import android.content.Context;
import android.util.AttributeSet;

public class NestedScrollView extends android.support.v4.widget.NestedScrollView {
	public NestedScrollView(Context context) {
		this(context, null);
	}
	public NestedScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public NestedScrollView(Context context, AttributeSet attrs, int defStyleAttrs) {
		super(context, attrs, defStyleAttrs);
	}
}
