/*
 * Checks the receiver's outcomes. A DOWNLOAD_COMPLETE broadcast relaunches LauncherActivity only
 * when its id names a successful download, and any other action relaunches it as well.
 */
package com.dravaren.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherReceiverTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

	private long download(int status)
	{
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://localhost/main.obb"));
		shadowOf(request).setStatus(status);
		// The shadow request carries the status that a query for the returned id will report.
		return downloads.enqueue(request);
	}

	/** Broadcasts as Android does, to the receiver the manifest registers, and returns what it started. */
	private Intent broadcast(Intent intent)
	{
		app.sendBroadcast(intent);
		// Idling delivers the broadcast. getNextStartedActivity then gives null if the receiver
		// started nothing.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private static Intent completed(long id)
	{
		return new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
	}

	@Test
	public void aCompletedDownloadRelaunchesTheLauncher()
	{
		Intent relaunch = broadcast(completed(download(DownloadManager.STATUS_SUCCESSFUL)));

		assertEquals(LauncherActivity.class.getName(), relaunch.getComponent().getClassName());
		// NEW_TASK is needed to start an activity from a non-activity context such as a
		// receiver's.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, relaunch.getFlags());
	}

	@Test
	public void aFailedOrUnknownDownloadDoesNotRelaunchButAnyOtherActionDoes()
	{
		assertNull(broadcast(completed(download(DownloadManager.STATUS_FAILED))));
		// No download was ever enqueued under 4242, so nothing answers to that id.
		assertNull(broadcast(completed(4242)));

		Intent other = new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		// onReceive is called directly, with the notification-click action.
		new LauncherReceiver().onReceive(app, other);
		assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
