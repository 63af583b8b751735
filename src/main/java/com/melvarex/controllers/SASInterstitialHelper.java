/*
 * Loads and shows a full-screen ad from an ad library reached only through reflection, so the app
 * compiles and runs without that library on the classpath. displaySASInterstitial builds a
 * placement, replaces any previous manager, attaches a dynamic-proxy listener and starts loading.
 * When the proxy sees onInterstitialAdLoaded it posts to the main thread, reads the manager's
 * status and calls show only when that status matches the enum's third constant. A page counter,
 * bumped by each display call and by incrementCount, lets callers decide through
 * isInterstitialAllowedToDisplay when an ad is due. Every reflective failure is printed and
 * swallowed, leaving the helper usable.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melvarex.model.AppParameters;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SASInterstitialHelper extends ContextWrapper
{

	private static final String SAS_INTERSTITIAL_MANAGER_CLASS_NAME = "com.smartadserver.android.library.ui.SASInterstitialManager";

	private static final String SAS_AD_PLACEMENT_CLASS_NAME = "com.smartadserver.android.library.model.SASAdPlacement";

	private static final String INTERSTITIAL_LISTENER_CLASS_NAME = "com.smartadserver.android.library.ui.SASInterstitialManager$InterstitialListener";

	private static final String AD_STATUS_CLASS_NAME = "com.smartadserver.android.library.model.SASAdStatus";

	/**
	 * Counts pages or display attempts; its meaning is set by callers through incrementCount,
	 * setCurrentCount and the increment at the start of each display call.
	 */
	private int currentCount;

	/**
	 * Holds the current manager instance, typed as Object because its class is only known by name;
	 * it stays null until a display call succeeds in constructing one.
	 */
	private Object interstitialManager;

	public SASInterstitialHelper(Context base)
	{
		super(base);
	}

	public void destroySASInterstitial()
	{
		if (interstitialManager == null)
		{
			return;
		}
		try
		{
			Class<?> interstitialClass = Class.forName(SAS_INTERSTITIAL_MANAGER_CLASS_NAME);
			interstitialClass.getMethod("onDestroy").invoke(interstitialManager);
		}
		catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates the Smart AdServer interstitial through reflection, registers the listener and loads the ad.
	 */
	public void displaySASInterstitial(int siteID,
	                                   String pageName,
	                                   long formatID)
	{
		// The count rises even when the reflective calls below fail.
		currentCount++;
		try
		{
			Class<?> sasAdPlacementClass = Class.forName(SAS_AD_PLACEMENT_CLASS_NAME);
			Constructor<?> constructor = sasAdPlacementClass.getConstructor(long.class, String.class, long.class, String.class, boolean.class);
			// The int siteID widens to long for the first constructor parameter; the fourth
			// argument is an empty string and the fifth is true.
			Object adPlacement = constructor.newInstance(siteID, pageName, formatID, "", true);

			// Releases the previous manager before it is replaced so that only one instance stays
			// alive.
			destroySASInterstitial();
			interstitialManager = null;
			Class<?> interstitialClass = Class.forName(SAS_INTERSTITIAL_MANAGER_CLASS_NAME);
			Constructor<?> interstitialConstructor = interstitialClass.getConstructor(Context.class, sasAdPlacementClass);
			interstitialManager = interstitialConstructor.newInstance(getBaseContext(), adPlacement);

			ClassLoader classLoader = interstitialClass.getClassLoader();
			Class<?> adListenerClass = Class.forName(INTERSTITIAL_LISTENER_CLASS_NAME);
			// A proxy implements the listener interface at run time; every listener call goes to
			// invocationHandler, which reacts to one method name only.
			Object listenerObject = Proxy.newProxyInstance(classLoader, new Class[]{adListenerClass}, invocationHandler);
			interstitialClass.getMethod("setInterstitialListener", adListenerClass).invoke(interstitialManager, adListenerClass.cast(listenerObject));

			interstitialClass.getMethod("loadAd").invoke(interstitialManager);
		}
		catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException | InstantiationException e)
		{
			e.printStackTrace();
		}
	}

	public int getCurrentCount()
	{
		return currentCount;
	}

	public void incrementCount()
	{
		currentCount++;
	}

	public boolean isInterstitialAllowedToDisplay()
	{
		// True for exactly one count value: if the page constant were 3, only when currentCount is
		// 2, so callers must reset or set the count to make it true again.
		return (currentCount == AppParameters.SAS_INTERSTITIAL_PAGE_COUNT - 1);
	}

	public void setCurrentCount(int currentCount)
	{
		this.currentCount = currentCount;
	}

	private InvocationHandler invocationHandler = new InvocationHandler()
	{
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			// Every other listener method is ignored and returns null, so failures to load produce
			// no action here.
			if (method.getName().equals("onInterstitialAdLoaded"))
			{
				// Posting to the main looper runs the status check and show on the UI thread
				// whatever thread delivered the callback.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Class<?> interstitialClass = Class.forName(SAS_INTERSTITIAL_MANAGER_CLASS_NAME);
							Method method = interstitialClass.getMethod("getAdStatus");
							Object adStatus = method.invoke(interstitialManager);
							Class<?> adStatusClass = Class.forName(AD_STATUS_CLASS_NAME);
							adStatus = adStatusClass.cast(adStatus);
							// Statuses are compared by their string forms because both sides come
							// from the reflectively loaded enum.
							if (TextUtils.equals(adStatus.toString(), adStatusClass.getEnumConstants()[2].toString()))
							{

								interstitialClass.getMethod("show").invoke(interstitialManager);
							}
						}
						catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			return null;
		}
	};
}
