// Stand-in for Google Play services, which is served only as AARs that need the Play services app,
// a host these machines lack (the GCM client is served by no registry here). Called members only;
// availability is whether the Play services package is installed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GooglePlayServicesUtil
{
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context context)
	{
		try
		{
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static boolean isUserRecoverableError(int errorCode)
	{
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	/**
	 * A dialog that offers to install Play services from the Play Store.
	 */
	public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode)
	{
		return new AlertDialog.Builder(activity)
				.setMessage(new ConnectionResult(errorCode).getErrorMessage())
				.setPositiveButton("Install", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Uri details = Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE);
						activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, details), requestCode);
					}
				})
				.create();
	}
}
