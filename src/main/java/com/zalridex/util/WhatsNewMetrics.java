package com.zalridex.util;

import android.content.Context;

import com.zalridex.ResourceIds;

/**
 * Provides metrics on the "What's new" information defined in the resources.
 */
public final class WhatsNewMetrics {

	protected int version;
	protected int contentId;

	protected int titleId;

	protected boolean measured;
	/**
	 * Instantiates the metrics object, obtaining the "What's new" metrics from resources.
	 *
	 * @param context a context with the resources to access app information from.
	 */
	public WhatsNewMetrics(Context context) {
		// All metrics stay 0 and measured stays false unless both resolvers succeed.
		this.version = 0;
		this.contentId = 0;
		this.titleId = 0;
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
		this.version = Math.max(this.version, titleResolver.resourceVersion);
		this.version = Math.max(this.version, contentResolver.resourceVersion);

		this.titleId = titleResolver.resourceId;
		this.contentId = contentResolver.resourceId;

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
	 * Get the newer of the title and content versions.
	 *
	 * @return the version of the "What's new" information.
	 */
	public final int getVersion() {
		return this.version;
	}

	/**
	 * Get the content string.
	 *
	 * @return the resource id of the content string.
	 */
	public final int getContentId() {
		return this.contentId;
	}
}
