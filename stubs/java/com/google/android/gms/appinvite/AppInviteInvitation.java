// Stand-in for Google Play services, which is served only as AARs that need the Play services app,
// a host these machines lack (the GCM client is served by no registry here). Called members only;
// the intent of the invite screen, and the invitation ids of its result intent.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class AppInviteInvitation
{
	public static final String ACTION_APP_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
	public static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.INVITATION_IDS";

	/**
	 * The ids of the invitations sent; none unless the invite screen answered OK.
	 */
	public static String[] getInvitationIds(int resultCode, Intent data)
	{
		String[] ids = resultCode == Activity.RESULT_OK && data != null ? data.getStringArrayExtra(EXTRA_INVITATION_IDS) : null;
		return ids == null ? new String[0] : ids;
	}

	public static final class IntentBuilder
	{
		private final Intent m_Intent = new Intent(ACTION_APP_INVITE).setPackage(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE);

		public IntentBuilder(CharSequence title)
		{
			m_Intent.putExtra("title", title);
		}

		public IntentBuilder setMessage(CharSequence message)
		{
			m_Intent.putExtra("message", message);
			return this;
		}

		public IntentBuilder setDeepLink(Uri deepLink)
		{
			m_Intent.putExtra("deep_link", deepLink);
			return this;
		}

		public IntentBuilder setCustomImage(Uri imageUri)
		{
			m_Intent.putExtra("custom_image", imageUri);
			return this;
		}

		public IntentBuilder setCallToActionText(CharSequence callToActionText)
		{
			m_Intent.putExtra("call_to_action_text", callToActionText);
			return this;
		}

		public Intent build()
		{
			return new Intent(m_Intent);
		}
	}
}
