package com.dravaren.launcher;

import com.android.vending.licensing.LicenseCheckerCallback;

/**
 * A store's licence check and the expansion files it delivers once the check allows access.
 */
public interface IExpansionPolicy
{
	void checkAccess(LicenseCheckerCallback callback);

	IExpansionPolicyCredentials getCredentials();

	String getExpansionFileName(int index);

	long getExpansionFileSize(int index);

	String getExpansionURL(int index);

	int getExpansionURLCount();
}
