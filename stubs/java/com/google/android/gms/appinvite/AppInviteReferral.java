// Stand-in for Google Play services, which is served only as AARs that need the Play services app,
// a host these machines lack (the GCM client is served by no registry here). Called members only;
// an invitation and its referral are read from the intent's extras.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteReferral
{
	public static final String EXTRA_INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";
	public static final String EXTRA_DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";
	public static final String EXTRA_OPENED_FROM_PLAY_STORE = "com.google.android.gms.appinvite.OPENED_FROM_PLAY_STORE";

	public static boolean hasReferral(Intent intent)
	{
		return intent.hasExtra(EXTRA_INVITATION_ID);
	}

	public static String getInvitationId(Intent intent)
	{
		return intent.getStringExtra(EXTRA_INVITATION_ID);
	}

	public static String getDeepLink(Intent intent)
	{
		return intent.getStringExtra(EXTRA_DEEP_LINK);
	}

	public static boolean isOpenedFromPlayStore(Intent intent)
	{
		return intent.getBooleanExtra(EXTRA_OPENED_FROM_PLAY_STORE, false);
	}
}
