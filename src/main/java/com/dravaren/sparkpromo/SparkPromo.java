/*
 * Central object for the host Activity: the constructor publishes itself as the static instance,
 * builds a Kernel, and loads optional store, push and app-invite implementations by class name,
 * leaving each null when its class cannot be loaded or has the wrong type. Lifecycle calls are
 * forwarded to the Kernel and, where present, the push and other components. destroy clears the
 * static instance, so getInstance returns null before construction and after destroy.
 */
package com.dravaren.sparkpromo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.sparkpromo.kernel.Kernel;

public class SparkPromo
{	
	private final String TAG = "SparkPromo";
	
	/**
	 * Set by the constructor and cleared by destroy; static callers reach the Activity and
	 * components through it.
	 */
	private static SparkPromo m_Instance = null;
	
	private Kernel m_Kernel = null;
	
	private IStoreEventListener m_GooglePlayStore = null;
	private IStoreEventListener m_AmazonStore = null;	
	private IStoreEventListener m_SamsungStore = null;		
	
	private IPushEventListener m_Push = null;
	private IAppInviteEventListener m_AppInvite = null;
	
	private final int REQUEST_INVITE = 999;
	private final Activity m_Activity;
	
	//Our first java object - useless but good for testing
	private SparkPromoTestJavaClass m_TestJavaObj;
	
	public static SparkPromo getInstance()
	{ 
		return m_Instance; 
	}
	
	public SparkPromo(Activity activity, Bundle state)
	{
		m_Instance = this;
		m_Activity = activity;
		m_Kernel = new Kernel(activity);
		// Each store is independent, so any combination of the three may be present.
		m_GooglePlayStore = trySpawnStore(activity, "com.dravaren.sparkpromo.google.GooglePlayStore");
		m_AmazonStore = trySpawnStore(activity, "com.dravaren.sparkpromo.amazon.AmazonStore");
		m_SamsungStore = trySpawnStore(activity, "com.dravaren.sparkpromo.samsung.SamsungStore");
		m_TestJavaObj = new SparkPromoTestJavaClass();
		
		// The Amazon push class is tried only when the Google one could not be created, so at most
		// one push listener exists.
		m_Push = trySpawnPush(activity, state, "com.dravaren.sparkpromo.google.push.Push");
		if(m_Push == null)
			m_Push = trySpawnPush(activity, state, "com.dravaren.sparkpromo.amazon.push.Push");
											
		//init of google integrated app invite
		m_AppInvite = trySpawnAppInvite(activity, "com.dravaren.sparkpromo.google.GoogleAppInvite");										
	}
	
	public void start()
	{
		m_Kernel.start();
	}
	
	private IStoreEventListener trySpawnStore(Activity activity, String className)
	{
		try
		{									
			// Needs a public constructor taking exactly an Activity; any failure while loading,
			// finding the constructor or constructing yields null, as does an instance that does
			// not implement the interface.
			final Object listener = getClass().getClassLoader().loadClass(className).getConstructor(new Class[]{Activity.class}).newInstance(new Object[]{activity});		
			if(listener instanceof IStoreEventListener)			
				return (IStoreEventListener)listener;												
		}	
		catch (Exception ex)
		{}					
		
		return null;
	}
	
	private IPushEventListener trySpawnPush(Activity activity, Bundle state, String className)
	{
		try
		{								
			final Object listener = getClass().getClassLoader().loadClass(className).getConstructor(new Class[]{Activity.class, Bundle.class}).newInstance(new Object[]{activity, state});		
			if(listener instanceof IPushEventListener)			
				return (IPushEventListener)listener;												
		}	
		catch (Exception ex)
		{}					
		
		return null;
	}
	
	private IAppInviteEventListener trySpawnAppInvite(Activity activity, String className)
	{
		try
		{				
			final Object listener = getClass().getClassLoader().loadClass(className).getConstructor(new Class[]{Activity.class}).newInstance(new Object[]{activity});		
			if(listener instanceof IAppInviteEventListener)			
				return (IAppInviteEventListener)listener;					
		}
		catch (Exception ex)
		{}		
		return null;
	}
	
	public void pause()
	{		
		m_Kernel.pause();	
		if(m_Push != null) 
			m_Push.pause();
	}
	
		
	public void resume()
	{			
		m_Kernel.resume();
		if(m_Push != null) 
			m_Push.resume();
	}
	
	public void stop()
	{
		m_Kernel.stop();
	}
	    
	public void destroy()
	{	
		// App invite is released first, then the Kernel and stores, with push destroyed last,
		// after the static instance is cleared.
		if(m_AppInvite != null)
		{
			m_AppInvite.destroy();
			m_AppInvite = null;
		}
		
		m_Kernel.destroy();
		if(m_GooglePlayStore != null) m_GooglePlayStore.destroy();		
		if(m_AmazonStore != null) m_AmazonStore.destroy();
		if(m_SamsungStore != null) m_SamsungStore.destroy();
		m_GooglePlayStore = null;
		m_AmazonStore = null;		
		m_SamsungStore = null;		
		m_Instance = null;
		m_TestJavaObj = null;	
		if(m_Push != null) m_Push.destroy();
	}
	
	public Activity getActivity()
	{ 
		return m_Activity; 
	}
	
	public IStoreEventListener getAmazonStore()
	{ 
		return m_AmazonStore; 
	}
	
	public IAppInviteEventListener getAppInvite()
	{ 
		return m_AppInvite; 
	}
	
	public IStoreEventListener getGooglePlayStore()
	{ 
		return m_GooglePlayStore; 
	}
	
	public IPushEventListener getPush()
	{ 
		return m_Push; 
	}
	
	public IStoreEventListener getSamsungStore()
	{ 
		return m_SamsungStore; 
	}

	//public getter to access our test java class
	public SparkPromoTestJavaClass getSparkPromoTestJavaObj()
	{
		return m_TestJavaObj;
	}		
	
	/**
	 * Each result goes to every non-null store and to app invite, leaving each to check
	 * requestCode; push does not receive it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		if(m_GooglePlayStore != null)
			m_GooglePlayStore.onActivityResult(requestCode, resultCode, data);
		if(m_AmazonStore != null)
			m_AmazonStore.onActivityResult(requestCode, resultCode, data);
		if(m_SamsungStore != null)
			m_SamsungStore.onActivityResult(requestCode, resultCode, data);			
		if(m_AppInvite != null)
			m_AppInvite.onActivityResult(requestCode, resultCode, data);						
	}
	
	public void onNewIntent(Intent intent)
	{}	
	public void onSaveInstanceState(Bundle outState)
	{}
}
