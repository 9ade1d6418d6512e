// Plain stand-in: the code behind this name is not in this source and its name hides what it does.
// LauncherActivity.onCreate calls it; this stand-in does nothing.
package com.NMQMNYLTOXMJ;

import android.app.Activity;

public class KGGWALZJEJOZ
{
	public static void CTNFUMJLBXNRLAK(Activity activity)
	{
	}
}
