/*
 * Reopens LauncherActivity after a download-complete broadcast, unless the download has no row or
 * has failed; broadcasts with any other action start it unconditionally.
 */
package com.dravaren.launcher;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class LauncherReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
		{
			// 0 is used when the broadcast carries no download id.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			
			query.setFilterById(downloadId);

			Cursor downloadCursor = downloadManager.query(query);
			
			if (downloadCursor == null)
			{
				return;
			}
			
			try
			{		
				if (downloadCursor.moveToFirst())
				{
					int columnIndex =  downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int status = downloadCursor.getInt(columnIndex);
			
					if (status == DownloadManager.STATUS_FAILED)
					{
						return;
					}
				}
				else
				{
					return;
				}
			}
			finally
			{
				downloadCursor.close();
			}
		}
		
		Intent launcherActivitytIntent = new Intent(context, LauncherActivity.class);
		
		// NEW_TASK is required to start an activity from a receiver context, and CLEAR_TOP reuses
		// an existing launcher instance in the task rather than stacking another.
		launcherActivitytIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(launcherActivitytIntent);
	}
}
