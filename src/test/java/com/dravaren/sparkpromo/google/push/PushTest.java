/*
 * Tests Push registration and GCMIntentService. With the Play services package installed,
 * requestRegistrationId passes the engine the id that GoogleCloudMessaging returns for the same
 * sender; a failed registration passes an empty id. Without the package, an error dialog shows at
 * start and the request is skipped. A GCM broadcast starts the service while a wake lock is held;
 * the service posts a notification under NOTIFICATION_ID, releases the lock, and handles the
 * notification's tap intent by opening the message's link.
 */
package com.dravaren.sparkpromo.google.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;

import com.dravaren.Await;
import com.dravaren.sparkpromo.Game;
import com.dravaren.sparkpromo.R;
import com.dravaren.sparkpromo.SparkPromo;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Posted notifications are read back through this manager's shadow.
	 */
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private static Push push()
	{
		return (Push) SparkPromo.getInstance().getPush();
	}

	@Test
	public void registrationGivesTheEngineAnIdMadeForTheSender() throws Exception
	{
		Game.installPlayServices();
		Game.start();

		push().requestRegistrationId("4711");
		Await.until(() -> !Engine.calls("setRegistrationId").isEmpty());

		// The expected id comes from calling register again for the same sender, so the test
		// relies on it returning the same id both times.
		assertEquals(GoogleCloudMessaging.getInstance(app).register("4711"), Engine.calls("setRegistrationId").get(0)[0]);
	}

	@Test
	public void withoutPlayServicesTheErrorDialogShowsAndTheRequestIsSkipped()
	{
		Game.start();
		// Without the Play services package, starting the game already shows the error dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		push().requestRegistrationId("4711");
		// Idling runs any posted work, so the empty check below cannot pass only because the work
		// has not run yet.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(Engine.calls("setRegistrationId").isEmpty());
	}

	@Test
	public void aFailedRegistrationGivesTheEngineAnEmptyId() throws Exception
	{
		Game.installPlayServices();
		Game.start();

		// An empty sender makes registration fail, and the engine still receives an id, the empty
		// string.
		push().requestRegistrationId("");
		Await.until(() -> !Engine.calls("setRegistrationId").isEmpty());

		assertEquals("", Engine.calls("setRegistrationId").get(0)[0]);
	}

	/** Delivers a GCM message as Android does and runs the service it starts under the wake lock. */
	private Notification deliver(Intent message)
	{
		app.sendBroadcast(message.setAction(GoogleCloudMessaging.ACTION_RECEIVE));
		// Idling lets the receiver run, which starts the service and takes the wake lock.
		shadowOf(Looper.getMainLooper()).idle();
		Intent work = shadowOf(app).getNextStartedService();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		Robolectric.setupService(GCMIntentService.class).onHandleIntent(work);

		// The lock must be released once the intent has been handled.
		assertFalse(lock.isHeld());
		// This returns null when nothing was posted under that id.
		return shadowOf(notifications).getNotification(GCMIntentService.NOTIFICATION_ID);
	}

	@Test
	public void aMessagePostsItsNotificationAndATapOpensItsLink() throws Exception
	{
		File icon = File.createTempFile("icon", ".png");
		// The icon is copied into a temporary file so the message can name it by a file URI for
		// the large icon.
		try (InputStream in = app.getResources().openRawResource(R.mipmap.notif_icon); FileOutputStream out = new FileOutputStream(icon))
		{
			in.transferTo(out);
		}

		Notification notification = deliver(new Intent().putExtra("recipient", "all").putExtra("title", "News")
				.putExtra("msg", "Hello").putExtra("icon", icon.toURI().toString()).putExtra("link", "https://example.com/news"));

		assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.mipmap.notif_icon, notification.getSmallIcon().getResId());
		assertTrue(notification.getLargeIcon() != null);

		// The tap intent is handed back to the service, and the browser entry registered below
		// makes the view intent for the link resolve.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);

		Robolectric.setupService(GCMIntentService.class).onHandleIntent(tap);

		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.com/news", opened.getDataString());
	}

	@Test
	public void untitledErrorAndIncompleteMessages()
	{
		Notification untitled = deliver(new Intent().putExtra("recipient", "all").putExtra("msg", "Hi"));
		// A message without a title takes the app name, and without a link the tap opens a screen
		// of this app's own package.
		assertEquals(app.getString(R.string.app_name), untitled.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getPackageName(), shadowOf(untitled.contentIntent).getSavedIntent().getComponent().getPackageName());

		Notification error = deliver(new Intent().putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR).putExtra("id", "1"));
		// Messages marked by message_type get a fixed text prefix instead of a msg field.
		assertTrue(error.extras.getString(Notification.EXTRA_TEXT).startsWith("Send error: "));
		Notification deleted = deliver(new Intent().putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_DELETED).putExtra("total", "3"));
		assertTrue(deleted.extras.getString(Notification.EXTRA_TEXT).startsWith("Deleted messages on server: "));

		// Clearing first matters because deliver looks up the same id, so an earlier notification
		// would otherwise still be found.
		notifications.cancelAll();
		// A message without a recipient posts nothing, and neither does one without msg.
		assertNull(deliver(new Intent().putExtra("msg", "Hi")));
		assertNull(deliver(new Intent().putExtra("recipient", "all")));
	}
}
