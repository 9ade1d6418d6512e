/*
 * Turns incoming GCM push messages into a single system notification and, when a notification that
 * carries a link is tapped, opens that link. onHandleIntent is the only entry point. A data
 * message with recipient and msg goes to sendNotification, which downloads the optional icon
 * through DownloadFromUrl and attaches a PendingIntent. For a link, that PendingIntent targets
 * this same service with click=1, so the tap comes back through onHandleIntent, waits for the
 * keyguard to clear and calls openLink. onHandleIntent ends by releasing the wake lock through
 * GCMBroadcastReceiver.
 */
package com.dravaren.sparkpromo.google.push;

import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dravaren.sparkpromo.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GCMBroadcastReceiver} holds a partial wake lock for this service while the
 * service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GCMIntentService extends IntentService {

    /**
     * Every notification is posted under this one id, so a new push replaces the one still showing
     * instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    
    static final String TAG = "GCMIntentService";
    
    public GCMIntentService() {
        super("GCMIntentService");
    }


    /**
     * Opens url in whichever activity handles ACTION_VIEW; failures are only logged, so a bad link
     * does not abort the service.
     */
    private void openLink(String url)
    {
    	try
    	{
    		Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse(url));
            // Needed because the activity is started from a Service context, which has no task of
            // its own.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            PackageManager pm = this.getPackageManager();
            // Checking for a handler first avoids the ActivityNotFoundException that startActivity
            // throws when nothing can view the URI.
            if(myIntent.resolveActivity(pm) != null)
            {
            	startActivity(myIntent);
            }
            else
            {
            	Log.e(TAG, "SparkPromo Push Failed to open link. No activity found.");
            }
    	}
        catch(Exception e) {
            Log.e(TAG, "SparkPromo Push Failed to open link (" + url + "): " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Used for GCM error and deletion reports: with no title, icon or link, the app name becomes
     * the title and a tap opens the launcher activity.
     */
    private void sendNotification(String msg) {
    	sendNotification(msg, null, null, null);
    }
    
    private void sendNotification(String msg, String title, String iconURL, String link) {
        mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.mipmap.notif_icon)
    	.setColor(Color.argb(255, 0x25, 0x87, 0x9A))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
        .setContentText(msg)
        .setSound(defaultSoundUri)
        .setAutoCancel(true);
        
        // A null or empty title falls back to the app name.
        if(title == null || title.isEmpty())
        {
        	mBuilder.setContentTitle(getString(R.string.app_name));
        }
        else
        {
        	mBuilder.setContentTitle(title);
        }
        
        // A missing or unreachable icon yields null here, and the notification then simply has no
        // large icon.
        InputStream iconIn = DownloadFromUrl(iconURL);
        if(iconIn != null)
        {
        	Bitmap bm = BitmapFactory.decodeStream(iconIn);
        	mBuilder.setLargeIcon(bm);
        }
        
        PendingIntent pendingIntent = null;
        try
        {
	        // Without a link, tapping the notification launches the app's launcher activity.
	        if(link == null || link.isEmpty())
	        {
	        	pendingIntent = PendingIntent.getActivity(this, 0, this.getPackageManager().getLaunchIntentForPackage(this.getPackageName()), 0);
	        }
	        else
	        {
	        	Intent intent = new Intent(this, GCMIntentService.class);
	        	intent.putExtra("link", link);
	        	intent.putExtra("click", 1);
	        	// Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent each time
	        	// and overwrites its extras, so a tap carries the most recent link.
	        	pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        }
        }
        catch (Exception e) {
        	Log.e(TAG, "SparkPromo Push creating pending intent failed");
        	e.printStackTrace();
        	// If the pending intent cannot be built, no notification is posted at all.
        	return;
		}
        
        mBuilder.setContentIntent(pendingIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());    	
    }
    
    /**
     * Reads the whole response into memory and returns it as a ByteArrayInputStream, so the
     * network streams can close in try-with-resources while the caller still decodes the bytes;
     * any IOException, including a malformed address, yields null.
     */
    public InputStream DownloadFromUrl(String DownloadUrl) {
    	InputStream iStream = null;
    	try {
	    	URL url = new URL(DownloadUrl);
	    	URLConnection ucon = url.openConnection();
	    	try (InputStream is = ucon.getInputStream();
	    	     BufferedInputStream bis = new BufferedInputStream(is)) {
	    	
		    	ByteArrayOutputStream baf = new ByteArrayOutputStream(1024);
		    	int current = 0;
		    	while ((current = bis.read()) != -1) {
		    	   baf.write(current);
		    	}
	
		    	iStream = new ByteArrayInputStream(baf.toByteArray());
	    	}
    	} catch (IOException e) { }
    	return iStream;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {
                sendNotification("Send error: " + extras.toString());
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            {
                sendNotification("Deleted messages on server: " + extras.toString());
            } 
            else if("gcm".equals(messageType))
            {
            	String recipient = extras.getString("recipient");
            	String title = extras.getString("title");
                String msg = extras.getString("msg");
                String icon = extras.getString("icon");
                String link = extras.getString("link");
                // Messages lacking recipient or msg are dropped silently; title, icon and link
                // stay optional.
                if((recipient != null) && (msg != null))
                {
                	sendNotification(msg, title, icon, link);
                }
            } 
            else if(extras.getInt("click", 0) != 0)
            {
            	Log.i(TAG, "SparkPromo Push notification clicked.");
            	String link = extras.getString("link");
            	
            	KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if(myKM == null)
                {
                	Log.e(TAG, "No KeyguardManager.");
                }
                
				if((myKM != null) && (myKM.inKeyguardRestrictedInputMode()))
				{
					//It is locked
					Log.i(TAG, "Wait for screen unlock.");
					try
						
					{
						// Polls every 100 ms and holds this worker thread until the user unlocks,
						// so later intents queue behind it.
						while(myKM.inKeyguardRestrictedInputMode())
						{
							Log.i(TAG, "Screen is still locked. Wait with opening link.");
							Thread.sleep(100);
						}
						
						Log.i(TAG, "Screen is now unlocked. Open link (" + link + ").");
					} catch (Exception e) {
						Log.e(TAG, "Error in waiting for screen unlock: " + e.getMessage());
					}
					// Runs even when the wait threw, so an interrupted wait still opens the link.
					openLink(link);
				}
				else
				{
					//It is not locked
					Log.i(TAG, "Screen is unlocked. Open link (" + link + ").");
					openLink(link);
				}
            }
        }
        // Release the wake lock provided by the GCMBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
