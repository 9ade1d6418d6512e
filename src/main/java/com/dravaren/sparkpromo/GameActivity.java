/*
 * Passes each lifecycle callback of the game's activity on to one SparkPromo created in onCreate,
 * along with activity results, new intents and saved state. Start and resume reach SparkPromo
 * after the superclass has run, while pause, stop and destroy reach it before, so SparkPromo acts
 * while the activity is still in the state it is leaving.
 */
package com.dravaren.sparkpromo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The game's activity, started by the launcher through its SPARK_GAME_ACTIVITY meta-data. It creates
 * SparkPromo and hands it each step of its life.
 */
public class GameActivity extends Activity
{
	private SparkPromo m_SparkPromo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// savedInstanceState is null on a fresh start and holds what onSaveInstanceState wrote
		// when the activity is recreated.
		m_SparkPromo = new SparkPromo(this, savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		m_SparkPromo.start();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		m_SparkPromo.resume();
	}

	@Override
	protected void onPause()
	{
		m_SparkPromo.pause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		m_SparkPromo.stop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		m_SparkPromo.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		m_SparkPromo.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		m_SparkPromo.onNewIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		m_SparkPromo.onSaveInstanceState(outState);
	}
}
