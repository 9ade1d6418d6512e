/*
 * Hosts a WebView in a non-cancelable Dialog and bridges it to native code: page start, finish and
 * error events go out through native callbacks, and native shouldLoadUrl decides whether a
 * navigation proceeds. Each public method that touches the view posts a Runnable to the Activity's
 * UI thread and blocks the caller on that Runnable's monitor until it calls notify. The
 * constructor must return before any other call, and dismiss comes last.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebHost
{
	private final Activity m_Activity;	
	private WebView m_WebView;
	private Dialog m_Dialog = null;	
	
	private native boolean shouldLoadUrl(WebHost webHost, String url);
	private native void onLoadStart(WebHost webHost);
	private native void onLoadFinish(WebHost webHost);
	private native void onLoadError(WebHost webHost, String error);
	
	/**
	 * Set true when a page under m_RootUrl starts and false when it finishes or fails; written by
	 * client callbacks on the UI thread, read by isLoading on the caller's thread.
	 */
	private boolean m_IsLoading;
	/**
	 * Prefix a page URL must begin with for its events to reach native code; loadUrl sets it,
	 * loadHtmlString resets it.
	 */
	private String m_RootUrl;
	
	public WebHost(final Activity activity)
	{
		m_Activity = activity;
		m_IsLoading = false;
		m_RootUrl = "";
		m_Dialog = null;
		
		final WebViewClient client = new WebViewClient()
		{						
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Native returns true to allow; it is inverted because returning false lets the
				// WebView load the URL itself, while true cancels it, e.g. native false gives true
				// here and the view stays put.
				return shouldLoadUrl(WebHost.this, url) == false;
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				// Pages whose URL does not begin with the URL given to loadUrl leave m_IsLoading
				// unchanged and are not reported.
				if(url.startsWith(m_RootUrl))
				{
					m_IsLoading = false;
					onLoadFinish(WebHost.this);
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				if(url.startsWith(m_RootUrl))	
				{
					m_IsLoading = true;
					onLoadStart(WebHost.this);
				}
			}				
			
			@SuppressWarnings("deprecation")
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				if(failingUrl.startsWith(m_RootUrl))
				{
					m_IsLoading = false;
					onLoadError(WebHost.this, description);
				}
			}
		};
		
		
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				// Built inside the Runnable because WebView and Dialog must be created on the UI
				// thread; m_WebView is set only once the constructor returns.
				m_WebView = new WebView(m_Activity);	
				m_WebView.setWebViewClient(client);
				m_Dialog = new Dialog(m_Activity, R.style.WebHost);								
				m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				m_Dialog.setContentView(m_WebView);
				// Non-cancelable, so the back key does not close it; only dismiss removes it.
				m_Dialog.setCancelable(false);
				m_Dialog.show();
				// Entering the task's monitor blocks until the caller is inside wait, which
				// releases it, so notify cannot fire before the caller waits.
				synchronized (this)
				{
					notify();
				}
			}
		};
		
		// The monitor is taken before posting so the UI thread cannot notify first.
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				task.wait();
			}
			catch (InterruptedException e)
			{}
		}
	}
	
	public void dismiss()
	{				
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				// Hides the dialog, then stops and destroys the WebView; both fields end null, so
				// no view method may follow dismiss.
				m_Dialog.dismiss();
				m_Dialog = null;
				m_WebView.stopLoading();
				m_WebView.freeMemory();
				m_WebView.destroy();
				m_WebView = null;
				synchronized (this)
				{
					notify();
				}	
			}
		};
		
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				task.wait();
			}
			catch (InterruptedException e)
			{}
		}
	}
	
	public boolean canGoBack()
	{
		// A captured local cannot be assigned from the Runnable, so the box carries the answer;
		// the wait/notify handoff makes the write visible here.
		final ValueHolder<Boolean> result = new ValueHolder<Boolean>();
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				result.value = m_WebView.canGoBack();
				synchronized (this)
				{
					notify();
				}
			}
		};
		
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);			
			try
			{
				task.wait();
			}
			catch (InterruptedException e)
			{}							
		}
		return result.value;
	}
	
	public boolean canGoForward()
	{
		final ValueHolder<Boolean> result = new ValueHolder<Boolean>();
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				result.value = m_WebView.canGoForward();
				synchronized (this)
				{
					notify();
				}
			}
		};
		
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				task.wait();
			}
			catch (InterruptedException e)
			{}
		}
		return result.value;
	}
	
	public void goBack()
	{
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				m_WebView.goBack();
				synchronized (this)
				{
					notify();
				}
			}
		};
		
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				task.wait();
			}
			catch (InterruptedException e)
			{}
		}
	}
	
	public void goForward()
	{
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				m_WebView.goForward();
				synchronized (this)
				{
					notify();
				}
			}
		};
		
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				task.wait();
			}
			catch (InterruptedException e)
			{}
		}
	}
	
	public boolean isLoading()
	{
		return m_IsLoading;
	}
	
	public boolean isVisible()
	{
		return true;
	}	
		
	public void loadHtmlString(final String html, final String baseUri)
	{
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				m_WebView.stopLoading();
				m_RootUrl = "";
				if(baseUri == null)
					m_WebView.loadData(html, "text/html", null);
				else
					m_WebView.loadDataWithBaseURL(baseUri, html, "text/html", null, null);
					
				synchronized (this)
				{
					notify();
				}
			}
		};
		
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				task.wait();
			}
			catch (InterruptedException e)
			{}
		}
	}
	
	public void loadUrl(final String uri)
	{
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				// The parsed string is both stored as m_RootUrl and loaded, so this page's own
				// events pass the prefix check.
				String resolvedUrl = Uri.parse(uri).toString();
				m_WebView.stopLoading();
				m_RootUrl = resolvedUrl;
				m_WebView.loadUrl(resolvedUrl);
				synchronized (this)
				{
					notify();
				}
			}
		};
		
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				task.wait();
			}
			catch (InterruptedException e)
			{}
		}
	}
	
	public void reload()
	{
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				m_WebView.reload();
				synchronized (this)
				{
					notify();
				}
			}
		};
		
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				task.wait();
			}
			catch (InterruptedException e)
			{}
		}
	}
	
	@SuppressWarnings("unused")
	public void setVisible(boolean value)
	{}
	
	public void stop()
	{
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				m_WebView.stopLoading();
				synchronized (this)
				{
					notify();
				}
			}
		};
		
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			
			try
			{
				task.wait();
			} catch (InterruptedException e)
			{}
		}
	}
	
	private static class ValueHolder<T>
	{
		T value;
	}
}
