/*
 * Tests GooglePlayStore against the BillingService bound when the game starts. A purchase raises
 * an intent-sender request, and its result comes back through Game.result. BillingService.pay
 * decides whether finishPurchase reports a paid product. Restore and query calls return a token
 * that the engine callbacks carry as their first argument. The tests cover refusing a second
 * request of the same kind while one runs, a lost or refused service, and failing response codes.
 */
package com.dravaren.sparkpromo.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;

import com.dravaren.Await;
import com.dravaren.sparkpromo.Game;
import com.dravaren.sparkpromo.GameActivity;
import com.dravaren.sparkpromo.SparkPromo;

import host.BillingService;
import host.Engine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreTest
{
	private BillingService billing;
	private GameActivity game;
	private GooglePlayStore store;

	@Before
	public void startTheGame()
	{
		billing = new BillingService(RuntimeEnvironment.getApplication());
		game = Game.start(new Intent(), billing).get();
		// Every test starts its own game, so these fields always belong to the current activity.
		store = (GooglePlayStore) SparkPromo.getInstance().getGooglePlayStore();
	}

	/**
	 * Store results reach the engine asynchronously, so this polls until the first call is
	 * recorded and then returns its arguments.
	 */
	private static Object[] awaitCall(final String method) throws InterruptedException
	{
		Await.until(() -> !Engine.calls(method).isEmpty());
		return Engine.calls(method).get(0);
	}

	/** Buys the product and hands the purchase screen's answer back through the game activity. */
	private void buy(final String productId) throws Exception
	{
		final ShadowActivity shadow = shadowOf(game);
		// The earlier request is kept so that the wait below can spot a new one by identity,
		// because the purchase raises its intent sender asynchronously.
		final Object before = shadow.getLastIntentSenderRequest();
		store.purchase(productId);
		Await.until(() -> shadow.getLastIntentSenderRequest() != before);
		// finishPurchase builds the screen's answer for the product, and the request code of the
		// new request sends it back to the store.
		Game.result(game, shadow.getLastIntentSenderRequest().requestCode, billing.finishPurchase(productId));
	}

	@Test
	public void anUnpaidPurchaseIsCancelledAPaidOneSucceedsAndIsKeptThenOwnedIsRestored() throws Exception
	{
		buy("gold");
		// An unpaid product ends in notifyPurchaseCancelled, with the product id as both
		// arguments.
		assertArrayEquals(new Object[] { "gold", "gold" }, Engine.calls("notifyPurchaseCancelled").get(0));
		assertFalse(store.isPurchased("gold"));

		billing.pay("gold");
		buy("gold");
		assertArrayEquals(new Object[] { "gold", "gold" }, Engine.calls("notifyPurchaseSucceeded").get(0));
		assertTrue(store.isPurchased("gold"));
		assertFalse(store.isPurchased("silver"));

		// This takes only the first key under the store's preferences.
		String stored = game.getSharedPreferences("GOOGLE_PLAY_STORE_PREFERENCES", 0).getAll().keySet().iterator().next();
		// The key that keeps the purchase must not contain the product id as plain text.
		assertFalse(stored.contains("gold"));

		store.purchase("gold");
		// Buying a product that is already owned reports notifyPurchaseRestored, with the id as
		// the second argument.
		assertEquals("gold", awaitCall("notifyPurchaseRestored")[1]);
	}

	@Test
	public void aPurchaseWhileAnotherRunsOrWithoutTheServiceFails() throws Exception
	{
		store.purchase("gold");
		store.purchase("silver");
		// The second purchase fails at once while the first is still pending; the message is the
		// fourth argument.
		assertEquals("Purchase already in progress.", Engine.calls("notifyPurchaseFailed").get(0)[3]);

		ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
		// Losing the connection must report notifyServiceNotReady once.
		connection.onServiceDisconnected(null);
		assertEquals(1, Engine.calls("notifyServiceNotReady").size());

		store.purchase("bronze");
		// This is the second failure overall, and it carries a different message from the
		// in-progress one.
		assertEquals("Billing service is not ready.", Engine.calls("notifyPurchaseFailed").get(1)[3]);
	}

	@Test
	public void aRequestRefusedAsAlreadyInProgressLeavesTheRunningOneAsItWas() throws Exception
	{
		PausedExecutorService background = new PausedExecutorService();
		// The paused executor holds all AsyncTask work until runAll, so each duplicate request
		// below is refused while its first twin is still waiting.
		ShadowPausedAsyncTask.overrideExecutor(background);
		billing.pay("gold");
		store.purchase("gold");
		store.purchase("gold");
		Object restore = store.restoreProducts();
		Object refusedRestore = store.restoreProducts();
		Object query = store.getProductDetails(new String[] { "gold" });
		Object refusedQuery = store.getProductDetails(new String[] { "gold" });
		background.runAll();
		// The purchase can only finish once its background work has run and raised the
		// intent-sender request.
		Game.result(game, shadowOf(game).getLastIntentSenderRequest().requestCode, billing.finishPurchase("gold"));

		assertArrayEquals(new Object[] { "gold", "gold" }, Engine.calls("notifyPurchaseSucceeded").get(0));
		assertTrue(store.isPurchased("gold"));
		// Each refused request reports failure under its own token, while the one already running
		// still succeeds under the first token.
		assertEquals(refusedRestore, Engine.calls("notifyRestoreFailed").get(0)[0]);
		assertEquals(restore, Engine.calls("notifyRestoreSucceeded").get(0)[0]);
		assertEquals(refusedQuery, Engine.calls("notifyQueryFailed").get(0)[0]);
		assertEquals(query, Engine.calls("notifyQuerySucceeded").get(0)[0]);

		// With tasks running inline, restoreProducts finishes before it returns, so its success is
		// already the second one recorded.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		assertEquals(store.restoreProducts(), Engine.calls("notifyRestoreSucceeded").get(1)[0]);
	}

	@Test
	public void restoreReportsEachOwnedProductThenSuccess() throws Exception
	{
		// Clearing here leaves methods() holding only this restore's calls; with nothing owned,
		// that is a single success.
		Engine.reset();
		store.restoreProducts();
		awaitCall("notifyRestoreSucceeded");
		assertEquals(Arrays.asList("notifyRestoreSucceeded"), Engine.methods());

		billing.pay("gold");
		// finishPurchase is called directly, without the store, so the product is owned on the
		// billing side only; restore must report it and mark it as purchased.
		billing.finishPurchase("gold");
		Engine.reset();

		Object token = store.restoreProducts();
		awaitCall("notifyRestoreSucceeded");

		assertEquals(Arrays.asList("notifyRestoreProduct", "notifyRestoreSucceeded"), Engine.methods());
		// Each owned product is reported with the restore token first, before the final success.
		assertArrayEquals(new Object[] { token, "gold" }, Engine.calls("notifyRestoreProduct").get(0));
		assertTrue(store.isPurchased("gold"));
	}

	@Test
	public void productDetailsAreThoseOfTheAskedIds() throws Exception
	{
		Object token = store.getProductDetails(new String[] { "gold", "silver" });
		Object[] call = awaitCall("notifyQuerySucceeded");

		assertEquals(token, call[0]);
		String[] details = (String[]) call[1];
		// There is one JSON entry per asked id, and here they keep the asked order, so silver is
		// second.
		assertEquals(2, details.length);
		assertEquals("silver", new JSONObject(details[1]).getString("productId"));
	}

	@Test
	public void aFailingResponseCodeFailsRestoreQueryAndPurchase() throws Exception
	{
		// The code is set before any call, so every request fails with it.
		billing.setResponseCode(6);

		store.restoreProducts();
		// Restore and query carry the code as their second argument, and purchase as its third.
		assertEquals(6, awaitCall("notifyRestoreFailed")[1]);
		store.getProductDetails(new String[] { "gold" });
		assertEquals(6, awaitCall("notifyQueryFailed")[1]);
		store.purchase("gold");
		assertEquals(6, awaitCall("notifyPurchaseFailed")[2]);
	}

	@Test
	public void billingNotSupportedOrABindingRefusedIsReportedAsNotSupported()
	{
		BillingService unsupported = new BillingService(RuntimeEnvironment.getApplication());
		unsupported.setResponseCode(3);
		Game.start(new Intent(), unsupported);
		// A service that answers this code at start reports notifyServiceNotSupported with the
		// same code.
		assertEquals(3, Engine.calls("notifyServiceNotSupported").get(0)[0]);

		// When the bind itself is refused, the same callback reports code 3 with a fixed message.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		Game.start();
		assertArrayEquals(new Object[] { 3, "Failed to bind to IAP service." }, Engine.calls("notifyServiceNotSupported").get(0));
	}
}
