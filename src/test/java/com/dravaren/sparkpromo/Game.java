/*
 * Test helper that starts GameActivity through Robolectric after clearing the Engine's records. It
 * first binds the given BillingService as the service behind the Play Store billing bind intent.
 * It can also register a package named com.google.android.gms so that lookups for that package
 * succeed, and it passes screen results straight to onActivityResult.
 */
package com.dravaren.sparkpromo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import host.BillingService;
import host.Engine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the game activity as the launcher does, with the Play Store's billing stand-in bound. */
public final class Game
{
	public static void installPlayServices()
	{
		// Only the package name is set, which is enough for the package manager to list this
		// package as installed.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	public static ActivityController<GameActivity> start(Intent intent, BillingService billing)
	{
		// Clearing first makes the recorded calls start with this activity's own creation.
		Engine.reset();
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Any bindService call for this exact action and package is connected to billing, which is
		// handed over as the service's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), billing);
		// setClassName points the caller's intent at GameActivity but keeps its extras; setup then
		// runs create, start and resume.
		return Robolectric.buildActivity(GameActivity.class, intent.setClassName(app, GameActivity.class.getName())).setup();
	}

	/** Hands a screen's result back to the game activity, as Android does. */
	public static void result(GameActivity game, int requestCode, Instrumentation.ActivityResult result)
	{
		game.onActivityResult(requestCode, result.getResultCode(), result.getResultData());
	}

	public static ActivityController<GameActivity> start()
	{
		// The default start uses an empty intent and a fresh BillingService.
		return start(new Intent(), new BillingService(RuntimeEnvironment.getApplication()));
	}
}
