/*
 * Defines the pluggable configuration types that MainApp instantiates by class name from manifest
 * metadata. Params.Interface supplies the app public key, an app type, a payment-system provider
 * and two file names; Common reads the key and file names from string resources, so subclasses
 * only choose the app type and provider. Free and Paid differ only in those two choices. Events
 * carries no methods yet, and each METADATA_KEY names the manifest entry whose value selects the
 * concrete class.
 */
package com.zalridex.application;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalridex.ResourceIds;
import com.zalridex.billing.BillingCallbacks;
import com.zalridex.billing.PaymentSystem;

@Keep
public class Config
{
	@Keep
	public static class Params
	{
		@Keep
		public interface Interface
		{
			public String GetAppPublicKey(@NonNull final Context a_pContext);

			public int GetAppType();

			@Nullable
			public PaymentSystem.SystemProvider AllocPaymentSystemFactory(@NonNull final Context a_pContext);

			public String GetFileName_Scene(@NonNull final Context a_pContext);

			public String GetFileName_Settings(@NonNull final Context a_pContext);
		}
		
		@Keep
		public static abstract class Common implements Interface
		{
			@Override
			public String GetFileName_Scene(@NonNull final Context a_pContext)
			{
				return a_pContext.getString(ResourceIds.StringRes.filename_scene);
			}

			@Override
			public String GetFileName_Settings(@NonNull final Context a_pContext)
			{
				return a_pContext.getString(ResourceIds.StringRes.filename_settings);
			}

			@Override
			public String GetAppPublicKey(@NonNull final Context a_pContext)
			{
				TextUtils.isEmpty(a_pContext.getString(ResourceIds.StringRes.app_public_key));
				return a_pContext.getString(ResourceIds.StringRes.app_public_key);
			}
		}

		public static final int APP_TYPE_PAID = 0;

		public static final int APP_TYPE_FREE = 1;
		
		/**
		 * Behaves exactly as Paid: app type 0 and a license-aware provider.
		 */
		@Keep
		public static class Default extends Paid { }

		@Keep
		public static class Free extends Common
		{
			@Override
			public int GetAppType()
			{
				return APP_TYPE_FREE;
			}

			@Nullable
			@Override
			public PaymentSystem.SystemProvider AllocPaymentSystemFactory(@NonNull final Context a_pContext)
			{
				// The provider gets the same resource-backed public key that GetAppPublicKey
				// returns, so changing the key resource affects billing.
				return new BillingCallbacks.ProductProvider(a_pContext, GetAppPublicKey(a_pContext));
			}
		}
		
		@Keep
		public static class Paid extends Common
		{
			@Override
			public int GetAppType()
			{
				return APP_TYPE_PAID;
			}
			
			@Nullable
			@Override
			public PaymentSystem.SystemProvider AllocPaymentSystemFactory(@NonNull final Context a_pContext)
			{
				return new BillingCallbacks.LicenseAwareProvider(a_pContext, GetAppPublicKey(a_pContext));
			}
		}

		/**
		 * The metadata value must be a binary class name, such as
		 * "com.zalridex.application.Config$Params$Free" for a nested class.
		 */
		public static final String METADATA_KEY = "com.zalridex.application.config.params";
	}

	@Keep
	public static class Events
	{
		@Keep
		public interface Interface { }
		
		@Keep
		public static abstract class Common implements Interface
		{
			
		}
		
		@Keep
		public static class Default extends Common { }

		public static final String METADATA_KEY = "com.zalridex.application.config.events";
	}
}
