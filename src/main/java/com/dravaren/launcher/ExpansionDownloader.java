package com.dravaren.launcher;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Asks the client's expansion policy for a licence, then downloads every expansion file that is not
 * yet delivered with Android's DownloadManager, reporting to the client as it goes. State numbers
 * are those named in LauncherActivity.getDownloadStateName. LauncherReceiver relaunches the launcher
 * when a download completes while this thread is gone.
 */
public class ExpansionDownloader extends Thread
{
	private static final String TAG = "ExpansionDownloader";
	private static final long POLL_INTERVAL_MS = 1000;

	private final IDownloaderClient m_Client;
	private final List<Long> m_DownloadIds = new ArrayList<>();
	private volatile boolean m_Aborted = false;

	public ExpansionDownloader(IDownloaderClient client)
	{
		super("ExpansionDownloader");
		m_Client = client;
	}

	@Override
	public void run()
	{
		IExpansionPolicy policy = m_Client.getExpansionPolicy();
		final BlockingQueue<Boolean> allowed = new ArrayBlockingQueue<>(1);

		// The policy may answer on this thread or on another one.
		policy.checkAccess(new LicenseCheckerCallback()
		{
			@Override
			public void allow(int reason)
			{
				allowed.offer(true);
			}

			@Override
			public void dontAllow(int reason)
			{
				Log.w(TAG, "Licence check refused, reason " + reason + ".");
				allowed.offer(false);
			}
		});

		try
		{
			if (allowed.take())
			{
				download(policy);
			}
			else
			{
				report(15); // FAILED_UNLICENSED
			}
		}
		catch (InterruptedException e)
		{
			// The launcher went away or retried (queued downloads go on in DownloadManager), or aborted.
		}
	}

	private void download(IExpansionPolicy policy) throws InterruptedException
	{
		Context context = m_Client.getContext();
		int count = policy.getExpansionURLCount();

		if (count <= 0)
		{
			report(16); // FAILED_FETCHING_URL
			return;
		}

		File folder = new File(getSaveFilePath(context));
		folder.mkdirs();

		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		long total = 0;
		long delivered = 0;

		for (int i = 0; i < count; i++)
		{
			String name = policy.getExpansionFileName(i);
			long size = policy.getExpansionFileSize(i);
			total += size;
			long queued = getQueuedDownload(downloadManager, new File(folder, name));

			if (queued < 0 && doesFileExist(context, name, size, true))
			{
				delivered += size;
				continue;
			}

			if (queued < 0 && folder.getUsableSpace() < size)
			{
				removeDownloads(downloadManager);
				report(17); // FAILED_SDCARD_FULL
				return;
			}

			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(policy.getExpansionURL(i)))
					.setDestinationUri(Uri.fromFile(new File(folder, name)))
					.setTitle(name);

			synchronized (m_DownloadIds)
			{
				if (m_Aborted)
				{
					return;
				}

				// A download that an earlier downloader queued is followed, not queued again.
				m_DownloadIds.add(queued >= 0 ? queued : downloadManager.enqueue(request));
			}
		}

		if (getDownloadIds().length == 0)
		{
			report(5); // COMPLETED: every file was already delivered, and an empty id filter matches no query
			return;
		}

		while (!m_Aborted)
		{
			int state = pollDownloads(downloadManager, total, delivered);
			report(state);

			if (state == 5) // COMPLETED
			{
				return;
			}

			if (state >= 17) // FAILED_SDCARD_FULL, FAILED_CANCELED, FAILED
			{
				removeDownloads(downloadManager);
				return;
			}

			sleep(POLL_INTERVAL_MS);
		}
	}

	/**
	 * Reports progress over all files and returns the state of the downloads as a whole: a failure
	 * first, then a pause, then DOWNLOADING while any runs, COMPLETED when all are done.
	 */
	private int pollDownloads(DownloadManager downloadManager, long total, long delivered)
	{
		long[] ids = getDownloadIds();
		int state = 5; // COMPLETED
		int rows = 0;
		long current = delivered;
		Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(ids));

		if (cursor == null)
		{
			return 19; // FAILED
		}

		try
		{
			while (cursor.moveToNext())
			{
				rows++;
				current += cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

				if (status == DownloadManager.STATUS_FAILED)
				{
					return reason == DownloadManager.ERROR_INSUFFICIENT_SPACE ? 17 : 19; // FAILED_SDCARD_FULL, FAILED
				}
				else if (status == DownloadManager.STATUS_PAUSED)
				{
					state = getPausedState(reason);
				}
				else if (status != DownloadManager.STATUS_SUCCESSFUL && state == 5)
				{
					state = 4; // DOWNLOADING
				}
			}
		}
		finally
		{
			cursor.close();
		}

		if (rows < ids.length)
		{
			return 18; // FAILED_CANCELED: a download was removed from DownloadManager
		}

		m_Client.onDownloadProgress(total, current);
		return state;
	}

	/**
	 * The id of a download into the file that DownloadManager still has pending, running or paused,
	 * or -1 when there is none.
	 */
	private static long getQueuedDownload(DownloadManager downloadManager, File file)
	{
		Cursor cursor = downloadManager.query(new DownloadManager.Query());

		if (cursor == null)
		{
			return -1;
		}

		try
		{
			while (cursor.moveToNext())
			{
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

				if ((status & (DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED)) != 0
						&& Uri.fromFile(file).toString().equals(localUri))
				{
					return cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
				}
			}
		}
		finally
		{
			cursor.close();
		}

		return -1;
	}

	private static int getPausedState(int reason)
	{
		switch (reason)
		{
			case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
				return 6; // PAUSED_NETWORK_UNAVAILABLE

			case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
				return 11; // PAUSED_NEED_WIFI

			case DownloadManager.PAUSED_WAITING_TO_RETRY:
				return 13; // PAUSED_NETWORK_SETUP_FAILURE

			default:
				return 7; // PAUSED_BY_REQUEST
		}
	}

	private long[] getDownloadIds()
	{
		synchronized (m_DownloadIds)
		{
			long[] ids = new long[m_DownloadIds.size()];

			for (int i = 0; i < ids.length; i++)
			{
				ids[i] = m_DownloadIds.get(i);
			}

			return ids;
		}
	}

	private void removeDownloads(DownloadManager downloadManager)
	{
		long[] ids = getDownloadIds();

		if (ids.length > 0)
		{
			downloadManager.remove(ids);
		}
	}

	private void report(int state)
	{
		if (!m_Aborted)
		{
			m_Client.onDownloadStateChanged(state);
		}
	}

	/**
	 * Removes the queued downloads, stops this thread and reports FAILED_CANCELED.
	 */
	public void requestAbortDownload()
	{
		synchronized (m_DownloadIds)
		{
			m_Aborted = true;
		}

		removeDownloads((DownloadManager) m_Client.getContext().getSystemService(Context.DOWNLOAD_SERVICE));
		interrupt();
		m_Client.onDownloadStateChanged(18); // FAILED_CANCELED
	}

	/**
	 * The status text of each state number of LauncherActivity.getDownloadStateName.
	 */
	public static int getDownloaderStringResourceIDFromState(int state)
	{
		switch (state)
		{
			case 1: return R.string.state_idle;
			case 2: return R.string.state_fetching_url;
			case 3: return R.string.state_connecting;
			case 4: return R.string.state_downloading;
			case 5: return R.string.state_completed;
			case 6: return R.string.state_paused_network_unavailable;
			case 7: return R.string.state_paused_by_request;
			case 8: return R.string.state_paused_wifi_disabled_need_cellular_permission;
			case 9: return R.string.state_paused_need_cellular_permission;
			case 10: return R.string.state_paused_wifi_disabled;
			case 11: return R.string.state_paused_need_wifi;
			case 12: return R.string.state_paused_roaming;
			case 13: return R.string.state_paused_network_setup_failure;
			case 14: return R.string.state_paused_sdcard_unavailable;
			case 15: return R.string.state_failed_unlicensed;
			case 16: return R.string.state_failed_fetching_url;
			case 17: return R.string.state_failed_sdcard_full;
			case 18: return R.string.state_failed_canceled;
			default: return R.string.state_failed;
		}
	}

	/**
	 * The app's expansion file folder: Android/obb/<package> on the shared storage.
	 */
	public static String getSaveFilePath(Context context)
	{
		File obbRoot = new File(Environment.getExternalStorageDirectory(), "Android/obb");
		return new File(obbRoot, context.getPackageName()).getPath();
	}

	/**
	 * True when the file is in getSaveFilePath with exactly the given size. A file of another size
	 * is deleted when deleteFileOnMismatch is set.
	 */
	public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch)
	{
		File file = new File(getSaveFilePath(context), fileName);

		if (file.exists())
		{
			if (file.length() == fileSize)
			{
				return true;
			}

			if (deleteFileOnMismatch)
			{
				file.delete();
			}
		}

		return false;
	}
}
