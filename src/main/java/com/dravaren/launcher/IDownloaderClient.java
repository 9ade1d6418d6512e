package com.dravaren.launcher;

import android.content.Context;

/**
 * Receives the reports of an ExpansionDownloader. State numbers are those named in
 * LauncherActivity.getDownloadStateName.
 */
public interface IDownloaderClient
{
	void onDownloadStateChanged(int newState);

	void onDownloadProgress(long total, long current);

	IExpansionPolicy getExpansionPolicy();

	Context getContext();
}
