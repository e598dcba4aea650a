package com.zalridex.util;

import android.content.Context;

import com.zalridex.ResourceIds;

/**
 * Provides metrics on the "What's new" information defined in the resources.
 */
public final class WhatsNewMetrics {

	protected int maxLength;
	protected int contentLength;

	protected int titleLength;

	protected boolean measured;
	/**
	 * Instantiates the metrics object, obtaining the "What's new" metrics from resources.
	 *
	 * @param context a context with the resources to access app information from.
	 */
	public WhatsNewMetrics(Context context) {
		// All metrics stay 0 and measured stays false unless both resolvers succeed.
		this.maxLength = 0;
		this.contentLength = 0;
		this.titleLength = 0;
		this.measured = false;

		VersionResolver titleResolver;
		VersionResolver contentResolver;

		if (context == null) {
			return;
		}

		titleResolver = new VersionResolver(context, ResourceIds.ArrayRes.whatsnew_title_array, ResourceIds.StringRes.WhatsNew_Title_Default);
		contentResolver = new VersionResolver(context, ResourceIds.ArrayRes.whatsnew_content_array);

		// If either array fails, the object stays invalid, so callers should check isValid before
		// reading values.
		if (!titleResolver.isResolved() || !contentResolver.isResolved()) {
			return;
		}

		// Starting from 0 means a negative resourceVersion is reported as 0.
		this.maxLength = Math.max(this.maxLength, titleResolver.resourceVersion);
		this.maxLength = Math.max(this.maxLength, contentResolver.resourceVersion);

		// The two lengths are filled from each resolver's resourceId, not from its
		// resourceVersion.
		this.titleLength = titleResolver.resourceId;
		this.contentLength = contentResolver.resourceId;

		this.measured = true;
	}

	/**
	 * Return true if its object was initialized successfully.
	 *
	 * @return true if metrics were parsed from valid data.
	 */
	public final boolean isValid() {
		return this.measured;
	}

	/**
	 * Get the larger of the title and content metrics.
	 *
	 * @return the length of the metrics dataset.
	 */
	public final int getMaxLength() {
		return this.maxLength;
	}

	/**
	 * Get the content metric.
	 *
	 * @return the content metric.
	 */
	public final int getContentLength() {
		return this.contentLength;
	}
}
