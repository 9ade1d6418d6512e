// Stand-in for the Play licensing library (not served by any registry here): the callback of a
// licence check, in the form that the launcher calls it.
package com.android.vending.licensing;

public interface LicenseCheckerCallback
{
	void allow(int reason);

	void dontAllow(int reason);
}
