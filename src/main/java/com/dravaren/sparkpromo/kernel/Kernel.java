/*
 * Forwards the activity's life steps to native methods, one for each step. Constructing a Kernel
 * sends the create step with the activity, so each construction reports one creation.
 */
package com.dravaren.sparkpromo.kernel;

import android.app.Activity;

/**
 * Reports each step of the game activity's life to the native engine.
 */
public class Kernel
{
	public Kernel(Activity activity)
	{
		notifyCreate(activity);
	}

	public void start()
	{
		notifyStart();
	}

	public void pause()
	{
		notifyPause();
	}

	public void resume()
	{
		notifyResume();
	}

	public void stop()
	{
		notifyStop();
	}

	public void destroy()
	{
		notifyDestroy();
	}

	private native void notifyCreate(Activity activity);
	private native void notifyStart();
	private native void notifyPause();
	private native void notifyResume();
	private native void notifyStop();
	private native void notifyDestroy();
}
