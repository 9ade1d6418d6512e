// Stand-in for Google Play services, which is served only as AARs that need the Play services app,
// a host these machines lack (the GCM client is served by no registry here). Called members only;
// the outcome of connecting to Play services.
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private final int m_ErrorCode;

	public ConnectionResult(int errorCode)
	{
		m_ErrorCode = errorCode;
	}

	public String getErrorMessage()
	{
		return m_ErrorCode == SUCCESS ? null : "Google Play services is missing on this device.";
	}
}
