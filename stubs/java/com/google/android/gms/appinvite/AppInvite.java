// Stand-in for Google Play services, which is served only as AARs that need the Play services app,
// a host these machines lack (the GCM client is served by no registry here). Called members only;
// the invite service: an invitation is the one the activity was started with, and converted
// invitations are kept here.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;

public class AppInvite
{
	public static final Object API = new Object();

	public static final InviteService AppInviteApi = new InviteService();

	public static final class InviteService
	{
		private final List<String> m_ConvertedInvitations = new ArrayList<>();

		/**
		 * This stand-in never launches the deep link itself.
		 */
		public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity, boolean autoLaunchDeepLink)
		{
			Intent intent = activity.getIntent();

			if (!client.isConnected())
			{
				return new PendingResult<>(new AppInviteInvitationResult("NOT_CONNECTED", null));
			}

			if (intent == null || !AppInviteReferral.hasReferral(intent))
			{
				return new PendingResult<>(new AppInviteInvitationResult("NO_INVITATION", null));
			}

			return new PendingResult<>(new AppInviteInvitationResult("SUCCESS", intent));
		}

		public synchronized void convertInvitation(GoogleApiClient client, String invitationId)
		{
			m_ConvertedInvitations.add(invitationId);
		}

		public synchronized List<String> getConvertedInvitations()
		{
			return new ArrayList<>(m_ConvertedInvitations);
		}
	}
}
