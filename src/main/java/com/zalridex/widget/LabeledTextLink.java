/*
 * A TextViewLink with a label; it has an action only when the parent reports one and the label is
 * neither null nor empty.
 */
package com.zalridex.widget;

import android.text.TextUtils;

public final class LabeledTextLink extends TextViewLink {

	protected String label;

	@Override
	protected final boolean hasAction() {
		return super.hasAction() && !TextUtils.isEmpty(label);
	}

	public final String getLabel() {
		return this.label;
	}

	protected LabeledTextLink() {
		super(null);
	}
}
