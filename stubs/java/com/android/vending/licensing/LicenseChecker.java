// Stand-in for the Play licensing library's LicenseChecker. The licence server can't be had here:
// this stand-in for it always refuses.
package com.android.vending.licensing;

import android.content.Context;

import java.security.PublicKey;

public class LicenseChecker
{
	/** The reason given with every refusal: the server did not license this copy. */
	public static final int NOT_LICENSED = 1;

	private final APKExpansionPolicy m_Policy;

	public LicenseChecker(Context context, APKExpansionPolicy policy, PublicKey publicKey)
	{
		m_Policy = policy;
	}

	/**
	 * No licence server answers: the policy keeps no licensed data and the check is refused.
	 */
	public void checkAccess(LicenseCheckerCallback callback)
	{
		m_Policy.resetPolicy();
		callback.dontAllow(NOT_LICENSED);
	}
}
