// Stand-in for Google Play services, which is served only as AARs that need the Play services app,
// a host these machines lack (the GCM client is served by no registry here). Called members only;
// a result that this stand-in has at hand at once and hands to the callback when it is set.
package com.google.android.gms.common.api;

public class PendingResult<R>
{
	private final R m_Result;

	public PendingResult(R result)
	{
		m_Result = result;
	}

	public void setResultCallback(ResultCallback<R> callback)
	{
		callback.onResult(m_Result);
	}
}
