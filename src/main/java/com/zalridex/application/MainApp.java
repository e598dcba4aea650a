/*
 * Application subclass that, on creation, builds the app's Params and Events configuration objects
 * from class names stored in manifest metadata. Metadata is read through PackageManager, a value
 * is taken either as a string or as a string resource id, and the class is loaded with the app
 * class loader, checked against the expected type and created through its no-argument constructor.
 * Static helpers reach the instance from any Context through getApplicationContext. Every failure
 * along these paths returns null instead of throwing, so callers must null-check.
 */
package com.zalridex.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

@Keep
public class MainApp extends Application
{
	@Keep
	public static MainApp Get(@NonNull final Context a_pContext)
	{
		return Get(a_pContext, MainApp.class);
	}
	
	@Keep
	protected static <T extends MainApp> T Get(@NonNull final Context a_pContext, @NonNull final Class<T> a_pMainAppClass)
	{
		T a_pMainApp = null;
		
		Exception a_pException = null;
		
		try
		{
			// Throws ClassCastException when the application context is not a T, for example when
			// the manifest does not declare this class as the application; that case returns null.
			a_pMainApp = a_pMainAppClass.cast(a_pContext.getApplicationContext());
		}
		catch(Exception a_pCaughtException) { a_pException = a_pCaughtException; }
		
		if(a_pException != null)
		{
			return null;
		}
		
		return a_pMainApp;
	}
	
	@Keep
	public static Config.Params.Interface GetConfigParams(@NonNull final Context a_pContext)
	{
		final MainApp a_pMainApp = Get(a_pContext);
		
		if(a_pMainApp == null)
		{
			// Also reached before null-checking the config itself, which can still be null when
			// the metadata lookup failed in onCreate.
			return null;
		}
		
		return a_pMainApp.GetConfigParams();
	}
	
	@Keep
	public static Config.Events.Interface GetConfigEvents(@NonNull final Context a_pContext)
	{
		final MainApp a_pMainApp = Get(a_pContext);
		
		if(a_pMainApp == null)
		{
			return null;
		}
		
		return a_pMainApp.GetConfigEvents();
	}
	
	@Keep
	public Config.Params.Interface GetConfigParams()
	{
		return m_pConfig_Params;
	}
	
	@Keep
	public Config.Events.Interface GetConfigEvents()
	{
		return m_pConfig_Events;
	}
	
	@Keep
	public static Bundle GetMetaData(@NonNull final Context a_pContext)
	{
		final PackageManager a_pPackageManager = a_pContext.getPackageManager();
		
		if(a_pPackageManager == null)
		{
			return null;
		}
		
		ApplicationInfo a_pApplicationInfo = null;
		
		Exception a_pException = null;
		
		try
		{
			// GET_META_DATA is needed for metaData to be filled in; a missing package throws
			// NameNotFoundException, which is caught.
			a_pApplicationInfo = a_pPackageManager.getApplicationInfo(a_pContext.getPackageName(), PackageManager.GET_META_DATA);
		}
		catch(Exception a_pCaughtException) { a_pException = a_pCaughtException; }
		
		if(a_pException != null || a_pApplicationInfo == null)
		{
			return null;
		}
		
		// Is null when the manifest declares no meta-data entries for the application.
		return a_pApplicationInfo.metaData;
	}
	
	@Keep
	public static String GetMetaDataString(@NonNull final Context a_pContext, @NonNull final String a_pMetaDataKey)
	{
		String a_pValueString = null;
		
		final Bundle a_pMetaData = GetMetaData(a_pContext);
		
		if(a_pMetaData == null)
		{
			return null;
		}
		
		Exception a_pException = null;
		
		try
		{
			if(!a_pMetaData.containsKey(a_pMetaDataKey))
			{
				return null;
			}
			
			final Object a_pValue = a_pMetaData.get(a_pMetaDataKey);
			
			if(a_pValue == null)
			{
				return null;
			}
			
			if(a_pValue instanceof String)
			{
				a_pValueString = (String)a_pValue;
			}
			else if (a_pValue instanceof Integer)
			{
				final Integer a_pValueInteger = (Integer)a_pValue;
				
				a_pValueString = a_pContext.getString(a_pValueInteger);
			}
		}
		catch(Exception a_pCatchedException) { a_pException = a_pCatchedException; }
		
		if(a_pException != null)
		{
			return null;
		}
		
		return a_pValueString;
	}
	
	@Keep
	protected final <TType> TType AllocFromMetaData(@NonNull final String a_pMetaDataKey, @NonNull final Class<TType> a_pType)
	{
		final String a_pValueString = GetMetaDataString(a_pMetaDataKey);
		
		if(TextUtils.isEmpty(a_pValueString))
		{
			return null;
		}
		
		TType a_pValueType = null;
		
		Exception a_pException = null;
		
		try
		{
			final ClassLoader a_pClassLoader = this.getClassLoader();
			
			// Throws ClassNotFoundException for an unknown name, caught below, so a typo silently
			// leaves the config null.
			final Class<?> a_pClass = a_pClassLoader.loadClass(a_pValueString);
			
			if(a_pClass == null)
			{
				return null;
			}
			
			// Rejects an unrelated class before constructing it, so no foreign object is created.
			if(!a_pType.isAssignableFrom(a_pClass))
			{
				return null;
			}
			
			// Needs an accessible no-argument constructor on a concrete class; abstract types such
			// as Config.Params.Common throw here and give null.
			final Object a_pObject = a_pClass.newInstance();
			
			a_pValueType = a_pType.cast(a_pObject);
		}
		catch(Exception a_pCatchedException) { a_pException = a_pCatchedException; }
		
		if(a_pException != null)
		{
			return null;
		}
		
		return a_pValueType;
	}
	
	@Keep
	public final String GetMetaDataString(@NonNull final String a_pMetaDataKey)
	{
		return GetMetaDataString(this, a_pMetaDataKey);
	}
	
	/**
	 * Null until onCreate runs and stays null if metadata is missing or invalid.
	 */
	private Config.Params.Interface m_pConfig_Params = null;
	
	private Config.Events.Interface m_pConfig_Events = null;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Runs after super.onCreate, so the getters return null for code that calls them before
		// this point.
		m_pConfig_Params = AllocFromMetaData(Config.Params.METADATA_KEY, Config.Params.Interface.class);
		m_pConfig_Events = AllocFromMetaData(Config.Events.METADATA_KEY, Config.Events.Interface.class);
	}
	
	// Logging is disabled in this build.
	public final void Log(@NonNull final String a_pFormaterString, @Nullable final Object... a_pParameters)
	{
	}
}
