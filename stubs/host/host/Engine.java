// Stand-in for the native game engine, a host that is not rebuilt here. Robolectric shadows answer
// every native method of the project: each call is recorded with its arguments, and shouldLoadUrl
// answers allowLoads (true: allow). Listed in src/test/resources/robolectric.properties.
package host;

import android.app.Activity;
import android.graphics.SurfaceTexture;

import com.dravaren.spark.kernel.WebHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a log of the shadowed native calls in two parallel lists: each call's method name goes
 * into s_Methods and its argument array into s_Arguments at the same index. Every method that
 * reads or writes these lists is synchronized on the class, so the two lists stay the same length
 * and their indexes stay aligned. calls walks the names and collects the matching argument arrays
 * into a new list, and methods returns a copy of the names. reset empties both lists and sets
 * allowLoads back to true.
 */
public final class Engine
{
	private static final List<String> s_Methods = new ArrayList<>();
	private static final List<Object[]> s_Arguments = new ArrayList<>();

	/** The engine's answer to shouldLoadUrl. */
	public static volatile boolean allowLoads = true;

	public static synchronized void record(String method, Object... arguments)
	{
		s_Methods.add(method);
		s_Arguments.add(arguments);
	}

	/** The arguments of each call of the method, oldest first. */
	public static synchronized List<Object[]> calls(String method)
	{
		List<Object[]> calls = new ArrayList<>();

		for (int i = 0; i < s_Methods.size(); i++)
		{
			if (s_Methods.get(i).equals(method))
			{
				calls.add(s_Arguments.get(i));
			}
		}

		return calls;
	}

	/** The methods called, oldest first. */
	public static synchronized List<String> methods()
	{
		return new ArrayList<>(s_Methods);
	}

	public static synchronized void reset()
	{
		s_Methods.clear();
		s_Arguments.clear();
		allowLoads = true;
	}

	@Implements(className = "com.dravaren.sparkpromo.kernel.Kernel", isInAndroidSdk = false)
	public static class KernelShadow
	{
		@Implementation protected void notifyCreate(Activity activity) { record("notifyCreate", activity); }
		@Implementation protected void notifyStart() { record("notifyStart"); }
		@Implementation protected void notifyPause() { record("notifyPause"); }
		@Implementation protected void notifyResume() { record("notifyResume"); }
		@Implementation protected void notifyStop() { record("notifyStop"); }
		@Implementation protected void notifyDestroy() { record("notifyDestroy"); }
	}

	@Implements(className = "com.dravaren.sparkpromo.google.GooglePlayStore", isInAndroidSdk = false)
	public static class GooglePlayStoreShadow
	{
		@Implementation protected void notifyPurchaseCancelled(Object token, String productId) { record("notifyPurchaseCancelled", token, productId); }
		@Implementation protected void notifyPurchaseFailed(Object token, String productId, int resultCode, String message) { record("notifyPurchaseFailed", token, productId, resultCode, message); }
		@Implementation protected void notifyPurchaseRestored(Object token, String productId) { record("notifyPurchaseRestored", token, productId); }
		@Implementation protected void notifyPurchaseSucceeded(Object token, String productId) { record("notifyPurchaseSucceeded", token, productId); }
		@Implementation protected void notifyQueryFailed(Object token, int resultCode, String message) { record("notifyQueryFailed", token, resultCode, message); }
		@Implementation protected void notifyQuerySucceeded(Object token, String[] details) { record("notifyQuerySucceeded", token, details); }
		@Implementation protected void notifyRestoreFailed(Object token, int resultCode, String message) { record("notifyRestoreFailed", token, resultCode, message); }
		@Implementation protected void notifyRestoreProduct(Object token, String productId) { record("notifyRestoreProduct", token, productId); }
		@Implementation protected void notifyRestoreSucceeded(Object token) { record("notifyRestoreSucceeded", token); }
		@Implementation protected void notifyServiceNotReady() { record("notifyServiceNotReady"); }
		@Implementation protected void notifyServiceNotSupported(int resultCode, String message) { record("notifyServiceNotSupported", resultCode, message); }
		@Implementation protected void notifyServiceReady() { record("notifyServiceReady"); }
	}

	@Implements(className = "com.dravaren.sparkpromo.google.push.Push", isInAndroidSdk = false)
	public static class PushShadow
	{
		@Implementation protected void setRegistrationId(String registrationId) { record("setRegistrationId", registrationId); }
	}

	@Implements(className = "com.dravaren.sparkpromo.google.GoogleAppInvite", isInAndroidSdk = false)
	public static class GoogleAppInviteShadow
	{
		@Implementation protected void invitationAccepted(String invitationId, String promoCode, boolean isAutoInvite) { record("invitationAccepted", invitationId, promoCode, isAutoInvite); }
		@Implementation protected void invitationResult(int returnCode, String sentTo) { record("invitationResult", returnCode, sentTo); }
	}

	@Implements(className = "com.dravaren.spark.kernel.WebHost", isInAndroidSdk = false)
	public static class WebHostShadow
	{
		@Implementation protected boolean shouldLoadUrl(WebHost webHost, String url) { record("shouldLoadUrl", webHost, url); return allowLoads; }
		@Implementation protected void onLoadStart(WebHost webHost) { record("onLoadStart", webHost); }
		@Implementation protected void onLoadFinish(WebHost webHost) { record("onLoadFinish", webHost); }
		@Implementation protected void onLoadError(WebHost webHost, String error) { record("onLoadError", webHost, error); }
	}

	@Implements(className = "com.dravaren.spark.kernel.AlertDialog", isInAndroidSdk = false)
	public static class SparkAlertDialogShadow
	{
		@Implementation protected void notifyButtonPressed(com.dravaren.spark.kernel.AlertDialog dialog, int index) { record("notifyButtonPressed", dialog, index); }
		@Implementation protected void notifyDismiss(com.dravaren.spark.kernel.AlertDialog dialog) { record("notifyDismiss", dialog); }
	}

	@Implements(className = "com.dravaren.sparkpromo.kernel.AlertDialog", isInAndroidSdk = false)
	public static class PromoAlertDialogShadow
	{
		@Implementation protected void notifyButtonPressed(com.dravaren.sparkpromo.kernel.AlertDialog dialog, int index) { record("notifyButtonPressed", dialog, index); }
		@Implementation protected void notifyDismiss(com.dravaren.sparkpromo.kernel.AlertDialog dialog) { record("notifyDismiss", dialog); }
	}

	@Implements(className = "com.dravaren.sparkpromo.kernel.FrameListener", isInAndroidSdk = false)
	public static class FrameListenerShadow
	{
		@Implementation protected void notifyOnFrameAvailable(SurfaceTexture texture, long callback, long userData) { record("notifyOnFrameAvailable", texture, callback, userData); }
	}

	@Implements(className = "com.dravaren.sparkpromo.SparkPromoTestJavaClass", isInAndroidSdk = false)
	public static class SparkPromoTestJavaClassShadow
	{
		@Implementation protected void notifyTestFinished(String message) { record("notifyTestFinished", message); }
	}
}
