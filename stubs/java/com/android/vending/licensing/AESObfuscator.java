// Stand-in for the Play licensing library's AESObfuscator: the key that would protect a stored
// licence answer, made for this salt, app and device.
package com.android.vending.licensing;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator
{
	private final SecretKey m_Key;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
		try
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
			m_Key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("Invalid environment", e);
		}
	}
}
