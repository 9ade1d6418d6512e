// Stand-in for Google Play services, which is served only as AARs that need the Play services app,
// a host these machines lack (the GCM client is served by no registry here). Called members only;
// a registration token is made for the app and the sender id, and a message's type is read from the
// intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_MESSAGE_TYPE = "message_type";

	private final Context m_Context;

	private GoogleCloudMessaging(Context context)
	{
		m_Context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	public String register(String senderId) throws IOException
	{
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Context) != ConnectionResult.SUCCESS)
		{
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}

		if (senderId == null || senderId.isEmpty())
		{
			throw new IOException("INVALID_SENDER");
		}

		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((m_Context.getPackageName() + ":" + senderId).getBytes("UTF-8"));
			return senderId + ":" + Base64.encodeToString(digest, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Null for an intent that is no GCM message; a message without a type is a plain message.
	 */
	public String getMessageType(Intent intent)
	{
		if (!ACTION_RECEIVE.equals(intent.getAction()))
		{
			return null;
		}

		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
