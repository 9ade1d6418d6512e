/*
 * Decides at startup whether the game's expansion files are already on storage. If they are, it
 * starts the game activity named in this activity's meta-data; if not, it shows a download screen
 * and runs a small state machine. setLaunchState stores the new LaunchState and calls its onEnter
 * handler, which may chain straight into another state or stop in WaitForResponse or WaitForResume
 * until onRequestPermissionsResult or onResume moves it on. Read permission is checked before the
 * files are looked for, and write permission before an ExpansionDownloader is started. The
 * downloader's reports arrive in onDownloadStateChanged and onDownloadProgress, which drive the
 * bars, buttons and status text, and a COMPLETED report launches the game.
 */
package com.dravaren.launcher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.NMQMNYLTOXMJ.KGGWALZJEJOZ;
import com.dravaren.launcher.google.GoogleExpansionPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.u5104;

public class LauncherActivity extends Activity implements IDownloaderClient
{
	private static final String TAG = "SparkLauncher";
	
	/**
	 * Steps of the launch flow; each value except WaitForResponse and WaitForResume has an onEnter
	 * handler that setLaunchState runs on entry.
	 */
	private enum LaunchState
	{
		CheckExpansionFiles, Launch, Download, RequestRead, RequestWrite, WaitForResponse, WaitForResume, Failed, Exit
	}

	private LaunchState m_LaunchState = LaunchState.CheckExpansionFiles;
	/**
	 * Last download state shown; it starts at -1, which no case in getDownloadStateName matches,
	 * so the first report always counts as a change and updates the UI.
	 */
	private int m_State = -1;

	private ProgressBar m_ProgressBar;
	private ProgressBar m_ErrorProgressBar;
	private TextView m_StatusText;
	private View m_Dashboard;
	private View m_RetryDashboard;
	private Button m_CancelButton;
	private Button m_RetryButton;
	private SharedPreferences m_SharedPreferences;
	/**
	 * Null until startDownload runs, which is why onDestroy checks it before interrupting.
	 */
	private ExpansionDownloader m_Downloader;

	@Override
	public void onDownloadStateChanged(final int newState)
	{
		// The views below are changed inside a Runnable posted to the UI thread, whichever thread
		// reports the state.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Repeated reports of the same state are ignored, so the views change only on a
				// real transition.
				if (m_State != newState)
				{					
					Log.v(TAG, "Download state \"" + getDownloadStateName(m_State) + "\" -> \"" + getDownloadStateName(newState) + "\"");
					m_State = newState;
					m_StatusText.setText(ExpansionDownloader.getDownloaderStringResourceIDFromState(newState));

					boolean indeterminate = false;
					boolean hasError = false;
					boolean enableCancel = true;
					boolean showRetryDashboard = false;

					// State numbers as named in getDownloadStateName
					switch (newState)
					{
						case 4: // DOWNLOADING
							break;

						case 1: // IDLE
						default:
							indeterminate = true;
							break;

						case 5: // COMPLETED
							// Returns before the view updates below, since the game activity
							// replaces this screen.
							launchGameActivity();
							return;

						case 3: // CONNECTING
						case 2: // FETCHING_URL
							indeterminate = true;
							enableCancel = false;
							break;

						case 19: // FAILED
						case 15: // FAILED_UNLICENSED
						case 16: // FAILED_FETCHING_URL
							hasError = true;
							showRetryDashboard = true;
							enableCancel = false;
							break;

						case 18: // FAILED_CANCELED
							showRetryDashboard = true;
							enableCancel = false;
							break;

						case 7: // PAUSED_BY_REQUEST
							indeterminate = false;
							break;

						case 12: // PAUSED_ROAMING
						case 14: // PAUSED_SDCARD_UNAVAILABLE
							indeterminate = false;
							break;

						case 8: // PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION
						case 9: // PAUSED_NEED_CELLULAR_PERMISSION
							indeterminate = false;
							break;
					}

					// The retry row and the pause/cancel row are never shown together: one is
					// VISIBLE exactly when the other is GONE.
					int retryDashboardVisibility = showRetryDashboard ? View.VISIBLE : View.GONE;
					
					if (m_RetryDashboard.getVisibility() != retryDashboardVisibility)
					{
						m_RetryDashboard.setVisibility(retryDashboardVisibility);
					}

					int dashboardVisibility = showRetryDashboard ? View.GONE : View.VISIBLE;
					
					if (m_Dashboard.getVisibility() != dashboardVisibility)
					{
						m_Dashboard.setVisibility(dashboardVisibility);
					}

					if (m_CancelButton.isEnabled() != enableCancel)
					{
						m_CancelButton.setEnabled(enableCancel);
					}

					// Only one bar is visible at a time, m_ErrorProgressBar for error states; both
					// keep the same max, progress and indeterminate flag so a switch shows the
					// same fill.
					ProgressBar visibleProgessBar = hasError ? m_ErrorProgressBar : m_ProgressBar;
					
					setProgressBarVisibility(m_ProgressBar, visibleProgessBar);
					setProgressBarVisibility(m_ErrorProgressBar, visibleProgessBar);
					
					m_ProgressBar.setIndeterminate(indeterminate);
					m_ErrorProgressBar.setIndeterminate(indeterminate);
				}
			}
		});
	}

	@Override
	public void onDownloadProgress(long total, long current)
	{
		// Byte counts are shifted right by 8, that is divided by 256, so totals beyond int range
		// still fit setMax; for example 3,000,000,000 bytes becomes 11,718,750. Both bars get the
		// same values so either can be shown.
		m_ProgressBar.setMax((int) (total >> 8));
		m_ProgressBar.setProgress((int) (current >> 8));
		m_ErrorProgressBar.setMax((int) (total >> 8));
		m_ErrorProgressBar.setProgress((int) (current >> 8));
	}

	private void setProgressBarVisibility(ProgressBar pbar, ProgressBar pbarToMakeVisible)
	{
		// pbar is shown only if it is the chosen bar, and its visibility is written only when it
		// differs.
		int visibility = pbar == pbarToMakeVisible ? View.VISIBLE : View.GONE;
		
		if (pbar.getVisibility() != visibility)
		{
			pbar.setVisibility(visibility);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Interrupts the downloader only if startDownload created one.
		if(m_Downloader != null)
		{
			m_Downloader.interrupt();
		}
		
		super.onDestroy();
	}

	/**
	 * Maps a download state number to a name used only in the log; numbers outside 1 to 19,
	 * including the initial -1, give "UNKNOWN".
	 */
	String getDownloadStateName(int state)
	{
		String name = "UNKNOWN";
		
		switch (state)
		{
			case 1:
				name = "IDLE";
				break;

			case 2:
				name = "FETCHING_URL";
				break;

			case 3:
				name = "CONNECTING";
				break;

			case 4:
				name = "DOWNLOADING";
				break;

			case 5:
				name = "COMPLETED";
				break;

			case 6:
				name = "PAUSED_NETWORK_UNAVAILABLE";
				break;

			case 7:
				name = "PAUSED_BY_REQUEST";
				break;

			case 8:
				name = "PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION";
				break;

			case 9:
				name = "PAUSED_NEED_CELLULAR_PERMISSION";
				break;

			case 10:
				name = "PAUSED_WIFI_DISABLED";
				break;
				
			case 11:
				name = "PAUSED_NEED_WIFI";
				break;
				
			case 12:
				name = "PAUSED_ROAMING";
				break;
				
			case 13:
				name = "PAUSED_NETWORK_SETUP_FAILURE";
				break;
					
			case 14:
				name = "PAUSED_SDCARD_UNAVAILABLE";
				break;

			case 15:
				name = "FAILED_UNLICENSED";
				break;

			case 16:
				name = "FAILED_FETCHING_URL";
				break;

			case 17:
				name = "FAILED_SDCARD_FULL";
				break;

			case 18:
				name = "FAILED_CANCELED";
				break;

			case 19:
				name = "FAILED";
				break;
		}

		return name;
	}

	/**
	 * True only when game.json lists at least one file and doesFileExist confirms every listed
	 * file, each checked with its expected size. The loop keeps going after a miss so the log
	 * shows the status of each file.
	 */
	private boolean expansionFilesDelivered()
	{
		boolean result = true;
		ExpansionFile[] expansionFiles = new ExpansionFile[0];
		
		try
		{
			// If game.json cannot be opened or parsed, the exception is printed and the empty
			// array stays, so the result is false and onEnterCheckExpansionFiles goes on to
			// Download.
			expansionFiles = getExpansionFiles();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (expansionFiles.length <= 0)
		{
			result = false;
			Log.e(TAG, "Internal: List of expansion files is empty. Check your project configuration.");
		}
		else
		{
			Log.v(TAG, "Checking expansion files at \"" + ExpansionDownloader.getSaveFilePath(this) + "\":");
			
			for (ExpansionFile xf : expansionFiles)
			{
				boolean exists = ExpansionDownloader.doesFileExist(this, xf.File, xf.FileSize, false);
				
				Log.v(TAG, "    \"" + xf.File + "\": " + (exists ? "Found" : "Not found"));
				
				if (!exists)
				{
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Name and expected byte size of one expansion file as listed in game.json.
	 */
	private static class ExpansionFile
	{
		public final String File;
		public final long FileSize;

		ExpansionFile(String file, long fileSize)
		{
			File = file;
			FileSize = fileSize;
		}
	}
	
	/**
	 * Builds the list of expected files from game.json, main first, then patch. An entry is added
	 * only when both its version and size are above 0, and optInt yields 0 for a missing or
	 * non-numeric key, so leaving a pair out drops that file. I/O and JSON errors are rethrown as
	 * a plain Exception carrying a message and the cause.
	 */
	private ExpansionFile[] getExpansionFiles() throws Exception
	{
		// Parse the assets/game.json for the generated expansion file versions.
		
		try (InputStream stream = getAssets().open("game.json"))
		{
			
			String json = readInputStream(stream);
			JSONObject reader = new JSONObject(json);
			
			int obbMainVersion = reader.optInt("obb_main_version", 0);
			int obbMainSize = reader.optInt("obb_main_size", 0);
			
			int obbPatchVersion = reader.optInt("obb_patch_version", 0);
			int obbPatchSize = reader.optInt("obb_patch_size", 0);
			
			List<ExpansionFile> expansionFilesList = new ArrayList<>();
			
			if (obbMainVersion > 0 && obbMainSize > 0)
			{
				String fileName = getExpansionAPKFileName(this, true, obbMainVersion);
				expansionFilesList.add(new ExpansionFile(fileName, obbMainSize));
			}
			
			if (obbPatchVersion > 0 && obbPatchSize > 0) 
			{
				String fileName = getExpansionAPKFileName(this, false, obbPatchVersion);
				expansionFilesList.add(new ExpansionFile(fileName, obbPatchSize));
			}
			
			return expansionFilesList.toArray(new ExpansionFile[0]);
		} 
		catch (IOException ex)
		{
			throw new Exception("Failed to open game.json. Please check you assets.", ex);
		}
		catch (JSONException ex)
		{
			throw new Exception("Failed to parse game.json.", ex);
		}
	}
	
	/**
	 * Returns expansion APK file name such as "main.10.com.example.myapkname.obb" 
	 */
	public static String getExpansionAPKFileName(Context context, boolean main, int version)
	{
		// For a patch file, version 3 gives "patch.3." followed by the package name and ".obb".
		return (main ? "main." : "patch.") + version + "." + context.getPackageName() + ".obb";
	}
	
	/**
	 * Reads the stream to its end in 4096-byte chunks and decodes each chunk with the platform
	 * default charset.
	 */
	private String readInputStream(InputStream stream) throws IOException 
	{
    	StringBuffer buffer = new StringBuffer();
    	byte[] data = new byte[4096];

		while (true) 
		{
	        int amount = stream.read(data);

	        if (amount == -1)
	        {
	        	break;
	        }

	        buffer.append(new String(data, 0, amount));
		}
		
		return buffer.toString();
	}
	
	/**
	 * Returns null when the meta-data entry is missing or this activity's component cannot be
	 * found; any other value is turned into a string.
	 */
	private String getMetaDataString(String metaDataName)
	{
		String metaDataString = null;
		
		try
		{
			PackageManager packageManager = getPackageManager();
			ActivityInfo activityInfo = packageManager.getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);

			if (activityInfo.metaData != null)
			{
				Object metaData = activityInfo.metaData.get(metaDataName);
				
				if (metaData != null)
				{
					metaDataString = metaData.toString();
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		
		return metaDataString;
	}

	private void launchGameActivity()
	{
		Intent activityIntent = new Intent();
		
		// The game activity's class name comes from the SPARK_GAME_ACTIVITY meta-data entry of
		// this activity.
		activityIntent.setClassName(this, getMetaDataString("SPARK_GAME_ACTIVITY"));
		startActivity(activityIntent);
		// Finishing removes the launcher from the back stack, and the zero transition hides the
		// switch animation.
		finish();

		overridePendingTransition(0, 0);
	}

	/**
	 * Inflates the download screen and caches its views; it must run before any
	 * onDownloadStateChanged call, which uses these fields. The pause, retry and cancel buttons
	 * start hidden, and startDownload later reveals retry.
	 */
	private void initializeDownloadUI()
	{
		setContentView(R.layout.main);

		m_ProgressBar = findViewById(R.id.progress_bar);
		m_ErrorProgressBar = findViewById(R.id.error_progress_bar);
		m_StatusText = findViewById(R.id.status_text);
		m_Dashboard = findViewById(R.id.pause_cancel_buttons);
		m_RetryDashboard = findViewById(R.id.retry_buttons);
		m_CancelButton = findViewById(R.id.cancel_download_button);
		m_RetryButton = findViewById(R.id.retry_download_button);

		Button pauseButton = findViewById(R.id.pause_download_button);
		pauseButton.setVisibility(View.GONE);
		
		m_RetryButton.setVisibility(View.GONE);
		m_CancelButton.setVisibility(View.GONE);
		m_StatusText.setText("");
		
		m_CancelButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The click changes no view itself; the screen changes only when
				// onDownloadStateChanged is called.
				m_Downloader.requestAbortDownload();
			}
		});
		
		m_RetryButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Retry acts only in the Download state; it stops the current downloader and
				// starts a fresh one instead of reusing it.
				if (m_LaunchState == LaunchState.Download)
				{
					m_Downloader.interrupt();
					
					m_Downloader = new ExpansionDownloader(LauncherActivity.this);
					m_Downloader.start();
				}
			}
		});
	}
	
	/**
	 * An empty result array, which the platform passes when a request is interrupted, counts as
	 * not granted.
	 */
	public static boolean verifyPermissions(int[] grantResults)
	{
		// At least one result must be checked.
		
		if(grantResults.length < 1)
		{
			return false;
		}

		// Verify that each required permission has been granted, otherwise
		// return false.
		
		for (int result : grantResults)
		{
			if (result != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}
		
		return true;
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	boolean hasWritePermission()
	{
		// Before Android 6.0 (API 23) storage permissions are granted at install, so no runtime
		// check is made.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}
		else
		{
			return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	boolean hasReadPermission()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}
		else
		{
			return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
	}
	
	/**
	 * Request code 100 is matched in onRequestPermissionsResult to resume the read path.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	boolean requestReadPermission()
	{
		return requestPermissionWithPrettyPlease(Manifest.permission.READ_EXTERNAL_STORAGE, 100);
	}
	
	/**
	 * Request code 101 routes the answer back to the write path in onRequestPermissionsResult.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	boolean requestWritePermission()
	{
		return requestPermissionWithPrettyPlease(Manifest.permission.WRITE_EXTERNAL_STORAGE, 101);
	}
	
	/**
	 * Records, under the permission name in the "Launcher" preferences, that the Retry path has
	 * asked once.
	 */
	private void markAsAsked(String permission)
	{
		m_SharedPreferences.edit().putBoolean(permission, false).apply();
	}
	
	/**
	 * Defaults to true, so a permission never marked is requested directly.
	 */
	private boolean shouldWeAsk(String permission)
	{
		return m_SharedPreferences.getBoolean(permission, true);
	}
	
	/**
	 * Chooses how to ask for one permission and returns false only below API 23, which makes the
	 * caller go to Failed. While the permission is unmarked and no rationale is wanted, the system
	 * dialog is called straight away. If the platform wants a rationale, a dialog explains, and
	 * its Retry button marks the permission and asks again. Once marked with no rationale wanted,
	 * the dialog offers the app's settings page and waits in WaitForResume until onResume
	 * re-checks.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	boolean requestPermissionWithPrettyPlease(final String permission, final int requestId)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return false;
		}
		
		boolean shouldExplain = shouldShowRequestPermissionRationale(permission);
		boolean showSettings = !shouldWeAsk(permission);
		
		boolean alwaysExplain = false;
		
		Log.v(TAG, "Should we ask:        " + (shouldWeAsk(permission) ? "Yes" : "No"));
		Log.v(TAG, "Should explain:       " + (shouldExplain ? "Yes" : "No"));
		Log.v(TAG, "Should we always explain: " + (alwaysExplain ? "Yes" : "No"));
		Log.v(TAG, "Should show settings: " + (showSettings ? "Yes" : "No"));
		
		// The state is set to WaitForResponse before requesting so that onRequestPermissionsResult
		// accepts the answer.
		if (!shouldExplain && !showSettings)
		{
			setLaunchState(LaunchState.WaitForResponse);
			requestPermissions(new String[] { permission }, requestId);
		}
		else
		{
			final LaunchState nextState;
			
			final int messageID;
			final int negativeButtonTextID;
			final int neutralButtonTextID;
			
			if (alwaysExplain)
			{
				nextState = LaunchState.WaitForResponse;
				
				messageID = R.string.permission_retry_rationale;
				negativeButtonTextID = 0;
				neutralButtonTextID = android.R.string.ok;
			}
			else if (shouldExplain)
			{
				nextState = LaunchState.WaitForResponse;
				
				messageID = R.string.permission_retry_rationale;
				negativeButtonTextID = R.string.text_button_cancel;
				neutralButtonTextID = R.string.text_button_retry;
			}
			else if (showSettings)
			{
				nextState = LaunchState.WaitForResume;
				
				messageID = R.string.permission_settings_rationale;
				negativeButtonTextID = R.string.text_button_cancel;
				neutralButtonTextID = R.string.text_button_settings;
			}
			else
			{
				nextState = LaunchState.Failed;
				
				messageID = 0;
				negativeButtonTextID = 0;
				neutralButtonTextID = 0;
			}
			
			final Activity activity = this;
			
			DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The state moves first so that the dismiss listener, which runs when the
					// dialog closes after this click, finds a waiting state and does not exit.
					setLaunchState(nextState);
					
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (alwaysExplain || shouldExplain)
							{
								markAsAsked(permission);
								requestPermissions(new String[] { permission }, requestId);
							}
							else
							{
								Intent intent = new Intent();
								
								// Opens this app's details page in system settings, where the user
								// can grant the permission by hand.
								intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
								intent.setData(Uri.fromParts("package", getPackageName(), null));
								
								startActivity(intent);
							}
						}
					});
				}
			};
			
			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					setLaunchState(LaunchState.Exit);
					dialog.dismiss();
				}
			};
			
			// Closing the dialog any other way, such as the back key, since it is cancelable,
			// leaves a non-waiting state and so ends in Exit, which finishes the activity.
			DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					if (m_LaunchState != LaunchState.WaitForResponse && 
						m_LaunchState != LaunchState.WaitForResume &&
						m_LaunchState != LaunchState.Exit)
					{
						setLaunchState(LaunchState.Exit);
						dialog.dismiss();
					}
				}
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			// A button is added only when its text id is non-zero; the positive slot carries the
			// neutral action.
			if (neutralButtonTextID != 0)
			{
				builder.setPositiveButton(neutralButtonTextID, neutralListener);
			}
			
			if (negativeButtonTextID != 0)
			{
				builder.setNegativeButton(negativeButtonTextID, negativeListener);
			}
			
			AlertDialog dialog = builder
					.setMessage(messageID)
					.setOnDismissListener(dismissListener)
					.setCancelable(true)
					.create();
			
			dialog.show();
		}
		
		return true;
	}
	
	/**
	 * Shows the IDLE state first, reveals Retry, then creates and starts a new downloader that is
	 * handed this activity.
	 */
	void startDownload()
	{
		onDownloadStateChanged(1);
		
		m_RetryButton.setVisibility(View.VISIBLE);
		
		Log.i(TAG, "Starting download of expansion files.");

		m_Downloader = new ExpansionDownloader(this);
		m_Downloader.start();
	}

	/**
	 * Resets the state field directly rather than through setLaunchState, so no handler runs, and
	 * then closes the launcher.
	 */
	private void onEnterExit(LaunchState prevState)
	{
		// Reset state
		
		m_LaunchState = LaunchState.CheckExpansionFiles;
		
		finish();
	}

	/**
	 * Without read access the files cannot be checked, so permission comes first; with it, present
	 * files launch the game and missing ones start a download.
	 */
	private void onEnterCheckExpansionFiles(LaunchState prevState)
	{
		boolean canRead = hasReadPermission();
		
		Log.v(TAG, "Has READ access to SDCARD:  " + (canRead ? "Yes" : "No"));
		
		if (canRead)
		{
			if (expansionFilesDelivered())
			{
				setLaunchState(LaunchState.Launch);
			}
			else
			{
				setLaunchState(LaunchState.Download);
			}
		}
		else
		{
			setLaunchState(LaunchState.RequestRead);
		}
	}
	
	private void onEnterLaunch(LaunchState prevState)
	{
		launchGameActivity();
	}

	/**
	 * Shows CONNECTING (3), an indeterminate bar with cancel disabled, while write access is
	 * checked.
	 */
	private void onEnterDownload(LaunchState prevState)
	{
		onDownloadStateChanged(3);
		
		boolean canWrite = hasWritePermission();
		
		Log.v(TAG, "Has WRITE access to SDCARD: " + (canWrite ? "Yes" : "No"));
		
		if (canWrite)
		{
			startDownload();
		} 
		else
		{
			setLaunchState(LaunchState.RequestWrite);
		}
	}
	
	private void onEnterRequestRead(LaunchState prevState)
	{
		// Checks again first so an already granted permission goes straight back to
		// CheckExpansionFiles.
		if (hasReadPermission())
		{
			setLaunchState(LaunchState.CheckExpansionFiles);
		}
		else if (!requestReadPermission())
		{
			setLaunchState(LaunchState.Failed);
		}
	}
	
	private void onEnterRequestWrite(LaunchState prevState)
	{
		if (hasWritePermission())
		{
			setLaunchState(LaunchState.CheckExpansionFiles);
		}
		else if (!requestWritePermission())
		{
			setLaunchState(LaunchState.Failed);
		}
	}
	
	private void onEnterFailed(LaunchState prevState)
	{
		// Shows the FAILED (19) error state before closing the activity.
		onDownloadStateChanged(19);
		finish();
	}

	/**
	 * The new state is stored before its handler runs, so handlers that chain, as
	 * CheckExpansionFiles into Download into startDownload, see the current state. WaitForResponse
	 * and WaitForResume run nothing and wait for a callback.
	 */
	private void setLaunchState(LaunchState newState)
	{
		Log.v(TAG, "State \"" + m_LaunchState.toString() + "\" -> \"" + newState.toString() + "\"");
		
		LaunchState prevState = m_LaunchState;
		m_LaunchState = newState;
		
		switch (m_LaunchState) 
		{
			case Exit:
				onEnterExit(prevState);
				break;
				
			case CheckExpansionFiles:
				onEnterCheckExpansionFiles(prevState);
				break;
				
			case Launch:
				onEnterLaunch(prevState);
				break;
				
			case Download:
				onEnterDownload(prevState);
				break;
				
			case RequestRead:
				onEnterRequestRead(prevState);
				break;
				
			case RequestWrite:
				onEnterRequestWrite(prevState);
				break;
				
			case Failed:
				onEnterFailed(prevState);
				break;
				
			case WaitForResponse:
			case WaitForResume:
			default:
				break;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Returning from the settings page restarts the checks from the beginning.
		if (m_LaunchState == LaunchState.WaitForResume)
		{
			setLaunchState(LaunchState.CheckExpansionFiles);
		}
	}
	
	@SuppressLint("NewApi")
	@Override 
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Answers are ignored unless a request is pending. A granted read restarts the checks and
		// a granted write re-enters Download; a denial returns to the matching Request state,
		// which checks again and asks or explains.
		if (m_LaunchState == LaunchState.WaitForResponse)
		{
			if (requestCode == 100)
			{
				if (verifyPermissions(grantResults))
				{
					setLaunchState(LaunchState.CheckExpansionFiles);
				}
				else
				{
					setLaunchState(LaunchState.RequestRead);
				}
			}
			else if (requestCode == 101)
			{
				if (verifyPermissions(grantResults))
				{
					setLaunchState(LaunchState.Download);
				}
				else
				{
					setLaunchState(LaunchState.RequestWrite);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		u5104.三(this);
		super.onCreate(savedInstanceState);
		
		m_SharedPreferences = getSharedPreferences("Launcher", MODE_PRIVATE);

		Log.i(TAG, "Checking for expansion files...");
		
		boolean canRead = hasReadPermission();
		boolean canWrite = hasWritePermission();
		
		Log.v(TAG, "Has READ access to SDCARD:  " + (canRead ? "Yes" : "No"));
		Log.v(TAG, "Has WRITE access to SDCARD: " + (canWrite ? "Yes" : "No"));
		
		// Fast path: when the files are readable and present, the game starts without building the
		// download UI.
		if (canRead && expansionFilesDelivered())
		{
			Log.i(TAG, "Launching game...");
			launchGameActivity();
		}
		else
		{
			Log.i(TAG, "Expansion files not found.");
			
			// Window features must be requested before setContentView, which initializeDownloadUI
			// calls next.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFormat(PixelFormat.RGBA_8888);
			
			initializeDownloadUI();
			setLaunchState(LaunchState.CheckExpansionFiles);
		}
		
		KGGWALZJEJOZ.CTNFUMJLBXNRLAK(this);
	}

	@Override
	public IExpansionPolicy getExpansionPolicy()
	{
		// A new GoogleExpansionPolicy is built on every call.
		IExpansionPolicy expansionPolicy = new GoogleExpansionPolicy(this);
		
		return expansionPolicy;
	}

	@Override
	public Context getContext()
	{
		return this;
	}
}
