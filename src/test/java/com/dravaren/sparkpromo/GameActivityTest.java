/*
 * Checks that GameActivity creates the SparkPromo singleton with the Google store, push and invite
 * parts and no Amazon or Samsung store. Each lifecycle step must reach the engine once and in
 * order, and destroy must clear the singleton. The second test shows that the test method's
 * message appears in an alert, and that pressing OK reports notifyTestFinished.
 */
package com.dravaren.sparkpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dravaren.sparkpromo.google.GoogleAppInvite;
import com.dravaren.sparkpromo.google.GooglePlayStore;
import com.dravaren.sparkpromo.google.push.Push;

import host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
	private static List<String> kernelSteps()
	{
		// Keeps only the lifecycle notifications, in the order they were recorded, dropping every
		// other method name.
		List<String> steps = new ArrayList<>(Engine.methods());
		steps.retainAll(Arrays.asList("notifyCreate", "notifyStart", "notifyResume", "notifyPause", "notifyStop", "notifyDestroy"));
		return steps;
	}

	@Test
	public void theGameActivityCreatesSparkPromoAndHandsItEachStep()
	{
		ActivityController<GameActivity> game = Game.start();
		SparkPromo promo = SparkPromo.getInstance();

		assertSame(game.get(), promo.getActivity());
		assertSame(game.get(), Engine.calls("notifyCreate").get(0)[0]);
		assertTrue(promo.getGooglePlayStore() instanceof GooglePlayStore);
		assertTrue(promo.getPush() instanceof Push);
		assertTrue(promo.getAppInvite() instanceof GoogleAppInvite);
		assertNull(promo.getAmazonStore());
		assertNull(promo.getSamsungStore());
		// Binding the billing service at start must report ready exactly once.
		assertEquals(1, Engine.calls("notifyServiceReady").size());

		// A result for request code 2001 goes to invitationResult, with the result code as its
		// first argument.
		game.get().onActivityResult(2001, Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_CANCELED, Engine.calls("invitationResult").get(0)[0]);
		// A new intent and a state save must add no kernel steps, because the list checked below
		// holds exactly six.
		game.newIntent(new Intent()).saveInstanceState(new Bundle());

		game.pause().stop().destroy();

		assertEquals(Arrays.asList("notifyCreate", "notifyStart", "notifyResume", "notifyPause", "notifyStop", "notifyDestroy"), kernelSteps());
		// Destroy must clear the singleton.
		assertNull(SparkPromo.getInstance());
	}

	@Test
	public void theTestMethodShowsItsMessageAndOkReportsTheEnd()
	{
		Game.start();

		// The call returns true at once, but the dialog only appears after the looper runs the
		// posted work.
		assertTrue(SparkPromo.getInstance().getSparkPromoTestJavaObj().someTestMethod("Hello engine"));
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Hello engine", shadowOf(dialog).getMessage().toString());
		// Nothing is reported until OK is pressed.
		assertTrue(Engine.calls("notifyTestFinished").isEmpty());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Wow, this is working!", Engine.calls("notifyTestFinished").get(0)[0]);
		assertTrue(!dialog.isShowing());
	}
}
