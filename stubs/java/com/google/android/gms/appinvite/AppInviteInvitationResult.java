// Stand-in for Google Play services, which is served only as AARs that need the Play services app,
// a host these machines lack (the GCM client is served by no registry here). Called members only;
// the answer of an invitation check.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteInvitationResult
{
	private final String m_Status;
	private final Intent m_InvitationIntent;

	public AppInviteInvitationResult(String status, Intent invitationIntent)
	{
		m_Status = status;
		m_InvitationIntent = invitationIntent;
	}

	public String getStatus()
	{
		return m_Status;
	}

	public Intent getInvitationIntent()
	{
		return m_InvitationIntent;
	}
}
