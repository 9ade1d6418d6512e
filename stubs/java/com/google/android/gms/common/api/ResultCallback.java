// Stand-in for Google Play services, which is served only as AARs that need the Play services app,
// a host these machines lack (the GCM client is served by no registry here). Called members only;
// receives a pending result.
package com.google.android.gms.common.api;

public interface ResultCallback<R>
{
	void onResult(R result);
}
