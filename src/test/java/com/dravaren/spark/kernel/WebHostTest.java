/*
 * Uses WebHost the way the engine does: it is constructed and called from a separate thread, while
 * WebViewClient callbacks are fed straight to the client the host installed. The test reads
 * isLoading and the Engine's recorded events. The host must show a dialog whose content view's
 * first child is a WebView, forward loads, history moves, reload and stop to it, ask the engine
 * before each navigation, and close the dialog on dismiss.
 */
package com.dravaren.spark.kernel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravaren.Await;

import host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class WebHostTest
{
	/** Runs the call on a thread of its own, as the engine does, while the UI thread works. */
	private static <T> T onEngineThread(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		// Waits until the task has finished; get then returns its value, or throws an
		// ExecutionException if the call failed.
		Await.until(task::isDone);
		return task.get();
	}

	private static void onEngineThread(final Runnable call) throws Exception
	{
		// Wraps the Runnable as a Callable that returns null, so both overloads use the same
		// thread-and-wait path.
		onEngineThread(() -> { call.run(); return null; });
	}

	@Test
	public void theEngineDrivesAFullWindowWebView() throws Exception
	{
		Engine.reset();
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// By the time the constructor returns on its own thread, the dialog is already showing.
		final WebHost host = onEngineThread(() -> new WebHost(activity));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The WebView is expected as the first child of the dialog's content view.
		WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		ShadowWebView shadow = shadowOf(web);
		WebViewClient client = shadow.getWebViewClient();

		onEngineThread(() -> host.loadUrl("https://example.com/game"));
		assertEquals("https://example.com/game", shadow.getLastLoadedUrl());

		// In this sequence, callbacks for elsewhere.com are ignored, while example.com URLs under
		// the loaded one count as the host's own page.
		client.onPageStarted(web, "https://elsewhere.com/", null);
		assertFalse(host.isLoading());
		client.onPageStarted(web, "https://example.com/game/page", null);
		assertTrue(host.isLoading());
		client.onPageFinished(web, "https://elsewhere.com/");
		assertTrue(host.isLoading());
		// A finish for the loaded URL itself ends loading.
		client.onPageFinished(web, "https://example.com/game");
		assertFalse(host.isLoading());
		client.onPageStarted(web, "https://example.com/game/x", null);
		// The error for the other site is ignored, while the error for the page that started
		// reports onLoadError with the host and the description, and clears loading.
		client.onReceivedError(web, -2, "unreachable", "https://elsewhere.com/x");
		client.onReceivedError(web, -2, "unreachable", "https://example.com/game/x");
		// There are two starts (game/page and game/x) but only one finish, because an error is not
		// counted as a finish.
		assertEquals(2, Engine.calls("onLoadStart").size());
		assertEquals(1, Engine.calls("onLoadFinish").size());
		assertArrayEquals(new Object[] { host, "unreachable" }, Engine.calls("onLoadError").get(0));
		assertFalse(host.isLoading());

		// A false return lets the WebView go ahead with the load.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/next"));
		Engine.allowLoads = false;
		// With allowLoads false the client returns true, which keeps the WebView from loading;
		// each navigation asks shouldLoadUrl, so this is the second recorded call, and its URL is
		// the call's second argument.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.com/"));
		assertEquals("https://elsewhere.com/", Engine.calls("shouldLoadUrl").get(1)[1]);

		onEngineThread(() -> host.loadHtmlString("<p>Hi</p>", "https://base.example.com/"));
		assertEquals("https://base.example.com/", shadow.getLastLoadDataWithBaseURL().baseUrl);
		// After an HTML load, even a finish for an unrelated URL is counted, which raises
		// onLoadFinish to 2.
		client.onPageFinished(web, "https://elsewhere.com/");
		assertEquals(2, Engine.calls("onLoadFinish").size());

		// Two history entries give the WebView somewhere to go back to, and then forward again.
		shadow.pushEntryToHistory("https://example.com/game");
		shadow.pushEntryToHistory("https://example.com/game/page");
		assertTrue(onEngineThread(host::canGoBack));
		onEngineThread(host::goBack);
		assertTrue(onEngineThread(host::canGoForward));
		onEngineThread(host::goForward);
		onEngineThread(host::reload);
		onEngineThread(host::stop);
		// Each history or reload call from the engine must reach the WebView exactly once.
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(1, shadow.getGoForwardInvocations());
		assertEquals(1, shadow.getReloadInvocations());

		onEngineThread(host::dismiss);
		assertFalse(dialog.isShowing());
	}
}
