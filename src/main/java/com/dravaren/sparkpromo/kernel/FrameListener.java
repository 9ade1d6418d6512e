/*
 * Forwards each SurfaceTexture frame-available event to native code and passes back, unchanged,
 * the two long values supplied at construction.
 */
package com.dravaren.sparkpromo.kernel;

import android.graphics.SurfaceTexture;

public class FrameListener implements SurfaceTexture.OnFrameAvailableListener
{
	/**
	 * Held as given and never interpreted on the Java side.
	 */
	private final long m_Callback;
	private final long m_UserData;
		
	public FrameListener(long callback, long userData)
	{
		m_Callback = callback;
		m_UserData = userData;
	}
	
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) 
	{
		notifyOnFrameAvailable(surfaceTexture, m_Callback, m_UserData);
	}
	
	public native void notifyOnFrameAvailable(SurfaceTexture surfaceTexture, long callback, long userData);
}
