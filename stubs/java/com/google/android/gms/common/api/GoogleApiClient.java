// Stand-in for Google Play services, which is served only as AARs that need the Play services app,
// a host these machines lack (the GCM client is served by no registry here). Called members only;
// a client connects when the Play services package is installed and tells its listeners otherwise.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context m_Context;
	private final List<OnConnectionFailedListener> m_Listeners;
	private boolean m_Connected = false;

	private GoogleApiClient(Context context, List<OnConnectionFailedListener> listeners)
	{
		m_Context = context;
		m_Listeners = listeners;
	}

	public void connect()
	{
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Context);
		m_Connected = result == ConnectionResult.SUCCESS;

		if (!m_Connected)
		{
			for (OnConnectionFailedListener listener : new ArrayList<>(m_Listeners))
			{
				listener.onConnectionFailed(new ConnectionResult(result));
			}
		}
	}

	public void disconnect()
	{
		m_Connected = false;
	}

	public boolean isConnected()
	{
		return m_Connected;
	}

	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener)
	{
		m_Listeners.remove(listener);
	}

	public static final class Builder
	{
		private final Context m_Context;
		private final List<OnConnectionFailedListener> m_Listeners = new ArrayList<>();

		public Builder(Context context)
		{
			m_Context = context;
		}

		/** Every API of this stand-in comes with the client. */
		public Builder addApi(Object api)
		{
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			m_Listeners.add(listener);
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(m_Context, new ArrayList<>(m_Listeners));
		}
	}
}
