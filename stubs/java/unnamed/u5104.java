// Plain stand-in: the code behind this name is not in this source and its name hides what it does.
// LauncherActivity.onCreate calls it; this stand-in does nothing.
package unnamed;

import android.app.Activity;

public class u5104
{
	public static void 三(Activity activity)
	{
	}
}
