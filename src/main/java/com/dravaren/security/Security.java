package com.dravaren.security;

import android.util.Base64;

import com.dravaren.security.am.Identity;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Hands on the salt and the public key of Identity to the licensing setup.
 */
public class Security
{
	public static byte[] getSalt()
	{
		return Identity.getSalt();
	}

	public static PublicKey getPublicKey()
	{
		return generatePublicKey(Identity.getEncodedPublicKey());
	}

	/**
	 * Reads a Base64 encoded X.509 RSA public key. An unreadable key throws
	 * IllegalArgumentException.
	 */
	public static PublicKey generatePublicKey(String encodedPublicKey)
	{
		try
		{
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
		catch (InvalidKeySpecException e)
		{
			throw new IllegalArgumentException("Invalid public key.", e);
		}
	}
}
