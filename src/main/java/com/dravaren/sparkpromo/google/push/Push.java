/*
 * Requests a GCM registration token for the hosting activity and hands it to native code through
 * setRegistrationId. The constructor checks Play Services availability once and may show the
 * platform's resolution dialog. requestRegistrationId then runs the blocking register call in an
 * AsyncTask started from the UI thread. The task delivers the token, or an empty string on
 * failure, in onPostExecute. The lifecycle callbacks do nothing.
 */
package com.dravaren.sparkpromo.google.push;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dravaren.sparkpromo.IPushEventListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class Push implements IPushEventListener
{
	private static final String TAG = "Push";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code passed along with the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Set while a registration runs, so repeated calls are skipped instead of starting parallel
	 * requests.
	 */
	private boolean m_RequestInProgress = false;
	private final Activity m_Activity;
	/**
	 * Fixed at construction; requestRegistrationId never checks Play Services again.
	 */
	private final boolean m_HaveGooleServices;
	
	public Push(Activity activity, Bundle initParams) 
	{
		m_Activity = activity;
		m_HaveGooleServices = checkPlayServices();
	}
	
	@Override
	public void resume()
	{
	}
	
	@Override
	public void pause()
	{
				
	}
	
	@Override
	public void destroy()
	{
		
	}
	
	public void onNewIntent(Intent intent) 
	{
		
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() 
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Activity);
	    if (resultCode != ConnectionResult.SUCCESS) 
	    {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
	        {
	        	GooglePlayServicesUtil.getErrorDialog(resultCode, m_Activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        }
	        else 
	        {
	            Log.i(TAG, "This device is not supported.");
	        }
	        return false;
	    }
	    return true;
	}
	public void requestRegistrationId(final String senderId)
	{
		if(!m_RequestInProgress && m_HaveGooleServices)
		{
			m_RequestInProgress = true;
			m_Activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try
					{
							// The task is created and started on the UI thread, and onPostExecute
							// delivers the result there.
							new AsyncTask<Void, Void, String>()
							{
							    @Override
							    protected String doInBackground(Void... params) 
							    {
							    	try
							    	{
							    		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(m_Activity);
							    		return gcm.register(senderId);
							    	}
							    	catch(Exception e)
							        {
							            Log.e(TAG, "Error: " + e.getMessage());
							            return "";
							        }
							    	finally
							    	{
							    		// Cleared as soon as register returns or throws, before
							    		// the token reaches onPostExecute.
							    		m_RequestInProgress = false;
							    	}
							    }
							    
							    @Override
							    protected void onPostExecute(String token) 
							    {
							    	setRegistrationId(token);
							    }
							}.execute(null, null, null);
					}
					catch(Throwable e)
					{
						Log.e(TAG, "Error: " + e.getMessage());
						// If the task cannot start, native code still gets an empty token and the
						// flag is reset so a later call can retry.
						setRegistrationId("");
						m_RequestInProgress = false;
					}
				}
			});
		}
		else
		{
			if(!m_HaveGooleServices) {
				Log.e(TAG, "Error: GoogleServices not available in requestRegistrationId");
			}
			Log.e(TAG, "Info: Skipping requestRegistrationId ");
		}
	}
	
	public native void setRegistrationId(String registrationId);
}
