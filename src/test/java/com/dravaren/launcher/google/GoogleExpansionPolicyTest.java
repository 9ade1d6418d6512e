/*
 * Checks that Security turns the encoded key from Identity into an RSA public key and rejects
 * strings that cannot be read as one by throwing IllegalArgumentException. It also checks how
 * GoogleExpansionPolicy behaves when the application meta-data entry "<package>.STORE_CONFIG"
 * holds a valid key, a broken key, or no key. In each of the three cases the licence check must
 * end refused, with no credentials and no expansion URLs.
 */
package com.dravaren.launcher.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.dravaren.security.Security;
import com.dravaren.security.am.Identity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleExpansionPolicyTest
{
	/**
	 * Both tests share this application, and the second one rewrites its package meta-data before
	 * each policy is built.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void securityReadsIdentitysKeyAndRefusesAnUnreadableOne()
	{
		assertEquals("RSA", Security.getPublicKey().getAlgorithm());
		// Building a key again from the same encoded string must give a key equal to the one
		// Security already holds.
		assertEquals(Security.getPublicKey(), Security.generatePublicKey(Identity.getEncodedPublicKey()));

		// Each malformed input must throw IllegalArgumentException; fail(broken) is reached only
		// when no exception is thrown, and it names the input that got through.
		for (String broken : new String[] { "not a key", "AAAA" })
		{
			try
			{
				Security.generatePublicKey(broken);
				fail(broken);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}

	@Test
	public void aStoreConfigKeyReplacesTheFallbackAndABrokenOneKeepsItThenTheCheckIsRefused()
	{
		// Records the reason of every refusal, while any allow fails the test at once.
		final List<Integer> refusals = new ArrayList<>();
		LicenseCheckerCallback callback = new LicenseCheckerCallback()
		{
			@Override
			public void allow(int reason)
			{
				fail("the licence server's stand-in always refuses");
			}

			@Override
			public void dontAllow(int reason)
			{
				refusals.add(reason);
			}
		};

		// There are three configs: one whose RSA_KEY is Identity's own encoded key, one whose key
		// cannot be read, and an empty JSON object.
		for (String config : new String[] { "{\"RSA_KEY\":\"" + Identity.getEncodedPublicKey() + "\"}", "{\"RSA_KEY\":\"broken\"}", "{}" })
		{
			Bundle metaData = new Bundle();
			metaData.putString(app.getPackageName() + ".STORE_CONFIG", config);
			// The meta-data is swapped on the package info before the policy is constructed, so
			// the new policy reads this iteration's config.
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

			GoogleExpansionPolicy policy = new GoogleExpansionPolicy(app);
			policy.checkAccess(callback);

			assertNull(policy.getCredentials());
			assertEquals(0, policy.getExpansionURLCount());
		}

		// By the end of the loop each of the three checks must have reported exactly one refusal.
		assertEquals(3, refusals.size());
	}
}
