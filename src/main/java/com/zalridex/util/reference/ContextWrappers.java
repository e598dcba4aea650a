package com.zalridex.util.reference;

import android.content.Context;

/**
 * Wrappers for storing references to contexts.
 * For the most part, context object should not be stored as strong references in order to avoid memory leaks.
 * Therefore, they may sometimes need to be wrapped to help clearly designate the reference type, or its requirement.
 */
public final class ContextWrappers {

	public static final class AppContexts {

		/**
		 * A weak, optional wrapper for an application context.
		 */
		public static class OptionalAppContext extends ReferenceWrappers.ReferenceKinds.OptionalReference<Context> {

			public OptionalAppContext(Context context) {
				super(context);
			}

			/**
			 * A weak, optional wrapper for the default application context.
			 */
			public static final class DefaultOptionalAppContext extends OptionalAppContext {

				/**
				 * Stores the application context rather than the given one, so an activity passed
				 * in is not kept by this wrapper. The application context normally stays reachable
				 * for the whole process, so this weak reference rarely clears.
				 */
				public DefaultOptionalAppContext(Context context) {
					// set the context to use the application's context, or null if not provided
					super(context != null ? context.getApplicationContext() : null);
				}
			}

		}

		/**
		 * A weak, required wrapper for an application context.
		 */
		public static class RequiredAppContext extends ReferenceWrappers.ReferenceKinds.RequiredReference<Context> {

			/**
			 * Stores the context as given; RequiredAppContextImpl narrows it to the application
			 * context.
			 */
			public RequiredAppContext(Context context) {
				super(context);
			}

			/**
			 * A weak, required wrapper for the default application context.
			 */
			public static final class RequiredAppContextImpl extends RequiredAppContext {

				/**
				 * A null context passes null up, which the required base rejects with
				 * ReferenceMissingException.
				 */
				public RequiredAppContextImpl(Context context) {
					// set the context to use the application's context, or null if not provided
					super(context != null ? context.getApplicationContext() : null);
				}
			}
		}
	}

}
