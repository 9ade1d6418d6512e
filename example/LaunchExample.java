// The start example (not a test): LauncherActivity started as Android starts it, under Robolectric,
// with the stand-ins from stubs/. It prints what the launcher shows and which activity it starts.
// Run it with the README's start command.

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dravaren.Await;
import com.dravaren.launcher.ExpansionDownloader;
import com.dravaren.launcher.LauncherActivity;
import com.dravaren.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchExample
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The package manager's launch intent is the one a home screen sends, so the launcher
		// starts as if it had been tapped.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

		System.out.println("1. First start, without the expansion files.");
		// setup() takes the activity through create, start and resume, after which the shadow
		// holds the permissions it asked for.
		final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		System.out.println("   The launcher asks for " + Arrays.toString(shadowOf(launcher).getLastRequestedPermission().requestedPermissions));

		System.out.println("   The user allows storage access.");
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The simulated system calls back nothing, so the grant is made first and then reported by
		// hand with code 100, the read request's code. Write access is granted too so the launcher
		// does not stop to ask for it before downloading.
		launcher.onRequestPermissionsResult(100, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });

		final TextView status = launcher.findViewById(R.id.status_text);
		final String connecting = app.getString(R.string.state_connecting);
		final String idle = app.getString(R.string.state_idle);
		// The downloader reports from its own thread, so Await keeps running the main looper until
		// the text is neither connecting nor idle.
		Await.until(() -> !status.getText().toString().equals(connecting) && !status.getText().toString().equals(idle));
		System.out.println("   The launcher shows: \"" + status.getText() + "\"");

		System.out.println("2. Second start, with the main expansion file that assets/game.json names in place.");
		File file = new File(ExpansionDownloader.getSaveFilePath(app), LauncherActivity.getExpansionAPKFileName(app, true, 1));
		file.getParentFile().mkdirs();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			// Only the length matters: doesFileExist compares it with the expected 1024 bytes, so
			// the content can stay empty.
			out.setLength(1024);
		}

		LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		Intent started = shadowOf(again).getNextStartedActivity();
		System.out.println("   The launcher starts " + started.getComponent().getClassName() + (again.isFinishing() ? " and finishes." : "."));
	}
}
