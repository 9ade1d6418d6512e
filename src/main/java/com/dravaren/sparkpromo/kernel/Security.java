package com.dravaren.sparkpromo.kernel;

import android.app.Activity;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Security
{
	/**
	 * A string unique to this device and salt, the same on every call: the hexadecimal MD5 of the
	 * device's Android id and the salt (32 characters).
	 */
	public static String getUniqueDeviceId(Activity activity, String salt)
	{
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest((androidId + salt).getBytes());
			StringBuilder id = new StringBuilder();

			for (byte b : digest)
			{
				id.append(String.format("%02x", b));
			}

			return id.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
	}
}
