/*
 * Tests GoogleAppInvite as reached through SparkPromo. When the Play services package is present
 * and the start intent carries invitation extras, checkInvitation passes the invitation id, the
 * deep link and the store flag to invitationAccepted, and convertInvitation marks the id as
 * converted. Without a connected client, conversion is skipped. sendInvite starts the invite
 * screen for a result, and that result travels back through GameActivity to invitationResult.
 */
package com.dravaren.sparkpromo.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.dravaren.sparkpromo.Game;
import com.dravaren.sparkpromo.GameActivity;
import com.dravaren.sparkpromo.SparkPromo;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.api.GoogleApiClient;

import host.BillingService;
import host.Engine;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleAppInviteTest
{
	private static GoogleAppInvite invite()
	{
		return (GoogleAppInvite) SparkPromo.getInstance().getAppInvite();
	}

	@Test
	public void anInvitationTheGameStartedFromReachesTheEngineAndIsConverted() throws Exception
	{
		// This must run before the start, so the client can connect during the check.
		Game.installPlayServices();
		// The invitation data reaches the game as extras on its starting intent.
		Intent invitation = new Intent().putExtra(AppInviteReferral.EXTRA_INVITATION_ID, "inv-1")
				.putExtra(AppInviteReferral.EXTRA_DEEP_LINK, "promo://gold").putExtra(AppInviteReferral.EXTRA_OPENED_FROM_PLAY_STORE, true);
		ActivityController<GameActivity> game = Game.start(invitation, new BillingService(RuntimeEnvironment.getApplication()));

		invite().checkInvitation();
		invite().convertInvitation("inv-1");

		// The arguments arrive as id, deep link, then the opened-from-store flag.
		assertArrayEquals(new Object[] { "inv-1", "promo://gold", true }, Engine.calls("invitationAccepted").get(0));
		assertTrue(AppInvite.AppInviteApi.getConvertedInvitations().contains("inv-1"));

		// The game's end releases the connected client.
		Field field = GoogleAppInvite.class.getDeclaredField("m_GoogleApiClient");
		// The client is read from the private m_GoogleApiClient field, so renaming that field
		// breaks this test.
		field.setAccessible(true);
		GoogleApiClient client = (GoogleApiClient) field.get(invite());
		assertTrue(client.isConnected());
		game.destroy();
		assertFalse(client.isConnected());
	}

	@Test
	public void withoutAClientOrAfterAFailedConnectionConversionIsSkipped()
	{
		Game.start();

		// Before any check has run there is no client, so this conversion is dropped.
		invite().convertInvitation("inv-2");
		invite().checkInvitation(); // no Play services: the connection fails and the client is released
		// After the failed connection the client is gone, so this conversion is dropped as well.
		invite().convertInvitation("inv-3");

		assertFalse(AppInvite.AppInviteApi.getConvertedInvitations().contains("inv-2"));
		assertFalse(AppInvite.AppInviteApi.getConvertedInvitations().contains("inv-3"));
		// Without Play services, no invitation is reported.
		assertTrue(Engine.calls("invitationAccepted").isEmpty());
	}

	@Test
	public void sendInviteStartsTheInviteScreenAndItsResultReachesTheEngine()
	{
		GameActivity game = Game.start().get();
		ShadowActivity shadow = shadowOf(game);

		invite().sendInvite("Join me", "Play with me", "promo://gold", "https://example.com/i.png", "Install");
		// The request code on this intent is what routes the result back to the invite path.
		ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
		assertEquals(AppInviteInvitation.ACTION_APP_INVITE, screen.intent.getAction());

		Intent sent = new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[] { "a", "b" });
		Game.result(game, screen.requestCode, new Instrumentation.ActivityResult(Activity.RESULT_OK, sent));
		Game.result(game, screen.requestCode, new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null));

		// Returned ids are joined with commas, so {"a", "b"} becomes "a,b".
		assertArrayEquals(new Object[] { Activity.RESULT_OK, "a,b" }, Engine.calls("invitationResult").get(0));
		// A cancelled result with no data still reaches the engine, with an empty id string.
		assertArrayEquals(new Object[] { Activity.RESULT_CANCELED, "" }, Engine.calls("invitationResult").get(1));
	}
}
