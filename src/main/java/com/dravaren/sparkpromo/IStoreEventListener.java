package com.dravaren.sparkpromo;

import android.content.Intent;

/**
 * A store backend as SparkPromo drives it.
 */
public interface IStoreEventListener
{
	void destroy();

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
