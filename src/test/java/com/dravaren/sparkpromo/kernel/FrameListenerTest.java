/*
 * Checks that onFrameAvailable hands the texture and the constructor's two longs, in order, to
 * notifyOnFrameAvailable, whose call the Engine shadow records.
 */
package com.dravaren.sparkpromo.kernel;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.SurfaceTexture;

import host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameListenerTest
{
	@Test
	public void aFrameReachesTheEngineWithItsCallbackAndUserData()
	{
		// Clears recorded calls, so get(0) is this test's.
		Engine.reset();
		SurfaceTexture texture = new SurfaceTexture(1);

		new FrameListener(7L, 9L).onFrameAvailable(texture);

		assertArrayEquals(new Object[] { texture, 7L, 9L }, Engine.calls("notifyOnFrameAvailable").get(0));
	}
}
