package com.dravaren.sparkpromo;

import android.content.Intent;

/**
 * An app invite backend as SparkPromo drives it.
 */
public interface IAppInviteEventListener
{
	void destroy();

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
