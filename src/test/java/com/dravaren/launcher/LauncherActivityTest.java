/*
 * Drives LauncherActivity through its launch paths: the expansion files already present, the read
 * and write requests, the rationale and settings dialogs, a refused licence check with retry, and
 * the views for every download state. It also runs ExpansionDownloader directly against the shadow
 * DownloadManager. Permission results are granted in the shadow application and then reported by
 * hand. Dialog clicks need the main looper idled, and downloader reports arrive from another
 * thread, so those tests wait with Await.
 */
package com.dravaren.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.dravaren.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest
{
	private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
	private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static final int[] GRANTED = { PackageManager.PERMISSION_GRANTED };
	private static final int[] DENIED = { PackageManager.PERMISSION_DENIED };

	private final Application app = RuntimeEnvironment.getApplication();

	private ActivityController<LauncherActivity> launch()
	{
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(LauncherActivity.class, intent).setup();
	}

	/** The main expansion file that game.json names (version 1, 1024 bytes), with the given size. */
	private File writeMainFile(long size) throws Exception
	{
		File file = new File(ExpansionDownloader.getSaveFilePath(app), LauncherActivity.getExpansionAPKFileName(app, true, 1));
		file.getParentFile().mkdirs();

		try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			// setLength makes a file of exactly that size without writing content. doesFileExist
			// compares only the length, so 1024 counts as present and 1000 as the wrong size.
			out.setLength(size);
		}

		return file;
	}

	/** The last activity started is the game's, and the launcher finishes. */
	private static void assertGameStarted(LauncherActivity launcher)
	{
		// getNextStartedActivity removes the oldest started intent from the queue, so when a
		// launcher has first asked for a permission, that intent must be taken off before this
		// check.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.dravaren.sparkpromo.GameActivity", started.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	private static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// A button click reaches the dialog's listener through a message on the main looper, so
		// the looper is idled before the effect is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String status(LauncherActivity launcher)
	{
		return ((TextView) launcher.findViewById(R.id.status_text)).getText().toString();
	}

	private static boolean shown(LauncherActivity launcher, int id)
	{
		return launcher.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void launchStartsTheGameActivityWhenTheFilesAreThere() throws Exception
	{
		shadowOf(app).grantPermissions(READ);
		writeMainFile(1024);

		assertGameStarted(launch().get());
	}

	@Test
	public void readAccessIsAskedForAndTheCheckGoesOnWhenGranted() throws Exception
	{
		writeMainFile(1024);
		LauncherActivity launcher = launch().get();

		assertEquals(100, shadowOf(launcher).getLastRequestedPermission().requestCode);
		// Robolectric records the permission request as a started activity. Taking it off here
		// leaves the game's intent next in the queue.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(launcher).getNextStartedActivity().getAction());

		shadowOf(app).grantPermissions(READ);
		launcher.onRequestPermissionsResult(100, new String[] { READ }, GRANTED);

		assertGameStarted(launcher);
	}

	@Test
	public void rationaleDialogRetriesThenCancelFinishes()
	{
		// With the rationale flag set, the test expects the retry rationale dialog. Its positive
		// button asks again with code 100, and after a denial the negative button of the next
		// dialog finishes the launcher.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
		LauncherActivity launcher = launch().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.permission_retry_rationale), shadowOf(dialog).getMessage().toString());
		assertEquals(app.getString(R.string.text_button_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);

		assertEquals(100, shadowOf(launcher).getLastRequestedPermission().requestCode);
		assertFalse(launcher.isFinishing());

		launcher.onRequestPermissionsResult(100, new String[] { READ }, DENIED);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

		assertTrue(launcher.isFinishing());
	}

	@Test
	public void askedBeforeTheSettingsDialogOpensSettingsAndTheCheckRestartsOnResume() throws Exception
	{
		// Here the test expects a false stored under the READ key in the "Launcher" preferences to
		// lead to the settings dialog rather than to a request.
		app.getSharedPreferences("Launcher", 0).edit().putBoolean(READ, false).commit();
		ActivityController<LauncherActivity> controller = launch();
		LauncherActivity launcher = controller.get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.permission_settings_rationale), shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);

		Intent settings = shadowOf(launcher).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());

		shadowOf(app).grantPermissions(READ);
		writeMainFile(1024);
		// pause() then resume() makes the launcher check again. With read access now granted and
		// the file written, it starts the game.
		controller.pause().resume();

		assertGameStarted(launcher);
	}

	@Test
	public void backOnThePermissionDialogFinishes()
	{
		app.getSharedPreferences("Launcher", 0).edit().putBoolean(READ, false).commit();
		LauncherActivity launcher = launch().get();

		// cancel() is what Back does to a cancelable dialog. The cancel listener runs from a
		// looper message, which is why the looper is idled.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(launcher.isFinishing());
	}

	@Test
	public void downloadRunsTheLicenceCheckWhichRefusesAndRetryRunsItAgain() throws Exception
	{
		shadowOf(app).grantPermissions(READ, WRITE);
		// Clearing the log makes the later counts see only this test's entries: dontAllow logs one
		// warning per refusal under the ExpansionDownloader tag.
		ShadowLog.clear();
		final LauncherActivity launcher = launch().get();
		final String unlicensed = app.getString(R.string.state_failed_unlicensed);

		Await.until(() -> status(launcher).equals(unlicensed));
		assertTrue(shown(launcher, R.id.error_progress_bar));
		assertFalse(shown(launcher, R.id.progress_bar));
		assertTrue(shown(launcher, R.id.retry_buttons));
		assertFalse(shown(launcher, R.id.pause_cancel_buttons));
		assertEquals(1, ShadowLog.getLogsForTag("ExpansionDownloader").size());

		launcher.findViewById(R.id.retry_download_button).performClick();

		// The status text is the same after the retry, so only a second logged refusal shows that
		// a second licence check ran.
		Await.until(() -> ShadowLog.getLogsForTag("ExpansionDownloader").size() == 2);
		assertEquals(unlicensed, status(launcher));
	}

	@Test
	public void writeAccessIsAskedForBeforeADownload() throws Exception
	{
		shadowOf(app).grantPermissions(READ);
		final LauncherActivity launcher = launch().get();

		assertEquals(101, shadowOf(launcher).getLastRequestedPermission().requestCode);
		// With only READ granted, the test expects a WRITE request with code 101, and the
		// connecting text while it waits.
		assertEquals(app.getString(R.string.state_connecting), status(launcher));

		shadowOf(app).grantPermissions(WRITE);
		launcher.onRequestPermissionsResult(101, new String[] { WRITE }, GRANTED);

		Await.until(() -> status(launcher).equals(app.getString(R.string.state_failed_unlicensed)));
	}

	@Test
	public void aNewDownloaderFollowsTheDownloadAnEarlierOneQueuedUntilItCompletes() throws Exception
	{
		// The 1024-byte main file is in place, so each downloader counts it as delivered and
		// queues only the 153600-byte patch file.
		writeMainFile(1024);
		final String patch = LauncherActivity.getExpansionAPKFileName(app, false, 1);
		final List<Integer> states = new CopyOnWriteArrayList<>();
		final AtomicLong progress = new AtomicLong();
		final IExpansionPolicy licensed = new IExpansionPolicy()
		{
			public void checkAccess(LicenseCheckerCallback callback) { callback.allow(0); }
			public IExpansionPolicyCredentials getCredentials() { return null; }
			public String getExpansionFileName(int i) { return i == 0 ? LauncherActivity.getExpansionAPKFileName(app, true, 1) : patch; }
			public long getExpansionFileSize(int i) { return i == 0 ? 1024 : 153600; }
			public String getExpansionURL(int i) { return "http://localhost/" + getExpansionFileName(i); }
			public int getExpansionURLCount() { return 2; }
		};
		IDownloaderClient client = new IDownloaderClient()
		{
			public void onDownloadStateChanged(int newState) { states.add(newState); }
			public void onDownloadProgress(long total, long current) { progress.set(current); }
			public IExpansionPolicy getExpansionPolicy() { return licensed; }
			public Context getContext() { return app; }
		};
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

		ExpansionDownloader first = new ExpansionDownloader(client);
		first.start();
		Await.until(() -> states.contains(4));
		// The interrupt ends the first thread in its poll sleep. Its catch leaves the queued
		// download in DownloadManager, and join makes sure no late report from that thread lands
		// after states is cleared.
		first.interrupt();
		first.join();

		File partial = new File(ExpansionDownloader.getSaveFilePath(app), patch);
		try (RandomAccessFile out = new RandomAccessFile(partial, "rw"))
		{
			out.setLength(70000);
		}
		// Request 0 is the patch download that the first thread queued. Marking it running at
		// 70000 bytes, next to a 70000-byte partial file, sets up a download in progress.
		DownloadManager.Request running = shadowOf(downloads).getRequest(0);
		shadowOf(running).setStatus(DownloadManager.STATUS_RUNNING);
		shadowOf(running).setBytesSoFar(70000);
		states.clear();

		new ExpansionDownloader(client).start();
		Await.until(() -> states.contains(4));
		// Progress is the delivered main file plus the bytes so far: 1024 + 70000 = 71024, out of
		// a total of 1024 + 153600 = 154624.
		assertEquals(1024 + 70000, progress.get());
		assertEquals(1, shadowOf(downloads).getRequestCount());
		// The second downloader follows the queued id instead of enqueuing again, so the count
		// stays 1. It also skips doesFileExist for a queued file, which would otherwise delete the
		// partial file because 70000 differs from 153600.
		assertEquals(70000, partial.length());

		shadowOf(running).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		Await.until(() -> states.contains(5));
	}

	@Test
	public void aFileOfTheWrongSizeCountsAsMissingAndIsDeletedOnlyWhenAsked() throws Exception
	{
		String name = LauncherActivity.getExpansionAPKFileName(app, true, 1);
		assertFalse(ExpansionDownloader.doesFileExist(app, name, 1024, true));

		File file = writeMainFile(1000);
		// A 1000-byte file is the wrong size. It is kept when deletion is not asked for and
		// removed when it is.
		assertFalse(ExpansionDownloader.doesFileExist(app, name, 1024, false));
		assertTrue(file.exists());
		assertFalse(ExpansionDownloader.doesFileExist(app, name, 1024, true));
		assertFalse(file.exists());

		writeMainFile(1024);
		assertTrue(ExpansionDownloader.doesFileExist(app, name, 1024, true));
	}

	@Test
	public void eachDownloadStateShowsItsTextBarAndButtons()
	{
		// States are fed to the launcher directly, with no downloader. The idle runs anything that
		// the call posted to the main looper.
		LauncherActivity launcher = launch().get();
		ProgressBar bar = launcher.findViewById(R.id.progress_bar);
		View cancel = launcher.findViewById(R.id.cancel_download_button);

		for (int state = 1; state <= 19; state++)
		{
			launcher.onDownloadStateChanged(state);
			shadowOf(Looper.getMainLooper()).idle();

			if (state == 5)
			{
				// State 5, COMPLETED, launches the game instead of updating the views, so the view
				// checks are skipped for it.
				assertGameStarted(launcher);
				continue;
			}

			// States 15, 16 and 19 switch to the error bar. State 18 shows retry buttons as well
			// but keeps the normal bar. For state 18, for example, the error bar is hidden, retry
			// is shown, cancel is disabled and the bar is determinate.
			boolean failed = state == 15 || state == 16 || state == 19;
			boolean retry = failed || state == 18;
			assertEquals(app.getString(ExpansionDownloader.getDownloaderStringResourceIDFromState(state)), status(launcher));
			assertEquals(launcher.getDownloadStateName(state), failed, shown(launcher, R.id.error_progress_bar));
			assertEquals(failed, !shown(launcher, R.id.progress_bar));
			assertEquals(retry, shown(launcher, R.id.retry_buttons));
			assertEquals(!retry, shown(launcher, R.id.pause_cancel_buttons));
			// Cancel is also disabled while fetching the URL (2) and while connecting (3).
			assertEquals(!retry && state != 2 && state != 3, cancel.isEnabled());
			// Only the listed states show a determinate bar. State 6, network unavailable, for
			// example, expects an indeterminate one.
			assertEquals(!Arrays.asList(4, 7, 8, 9, 12, 14, 15, 16, 18, 19).contains(state), bar.isIndeterminate());
		}
	}
}
