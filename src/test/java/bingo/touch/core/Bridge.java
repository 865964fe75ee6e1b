/*
 * Test harness that builds a BTLinkActivity under Robolectric, with a fixed set of plugins
 * initialised on it, and runs plugin actions through call. Robolectric neither loads pages nor
 * moves the clock by itself, so call does both. It fires each new page's onPageFinished once,
 * advances the main looper and waits on the activity's thread pool, keeping the result the
 * callback sends.
 */
package bingo.touch.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import bingo.touch.core.refect.BTActivity;
import bingo.touch.core.refect.BTLinkActivity;
import bingo.touch.core.refect.PageInfo;
import bingo.touch.core.refect.PagePlugin;
import bingo.touch.core.refect.plugins.HttpRequestPlugin;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.robolectric.Robolectric;

public class Bridge {
	public final BTActivity activity = Robolectric.buildActivity(BTLinkActivity.class).setup().get();
	/**
	 * A plugin name missing from this map makes call fail with NullPointerException.
	 */
	public final Map<String, CordovaPlugin> plugins = Map.of("PagePlugin", new PagePlugin(), "HttpRequestPlugin", new HttpRequestPlugin());
	private final Set<WebView> loaded = new HashSet<WebView>();

	public Bridge() {
		for (CordovaPlugin plugin : plugins.values()) {
			// Each plugin's webView field is the start page's view, whatever pages open later.
			plugin.initialize(activity, activity.appView);
		}
	}

	/** The plugin's answer, or why none came; plays the web engine and the clock (550 ms at least) meanwhile. */
	public String call(String plugin, String action, String args) throws Exception {
		final AtomicReference<String> answer = new AtomicReference<String>();
		// The action name serves as the callback id; super.send still queues the callback script
		// on the view.
		CallbackContext callback = new CallbackContext(action, activity.appView) {
			@Override
			protected void send(boolean success, String json) {
				super.send(success, json);
				// Each send overwrites the last, so only the latest result is returned.
				answer.set((success ? "success " : "error ") + json);
			}
		};
		boolean known = plugins.get(plugin).execute(action, new JSONArray(args), callback);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) activity.getThreadPool();
		long start = System.currentTimeMillis();
		// Loops for at least 550 ms. After that it goes on only while no answer came, the pool
		// still has unfinished tasks and 10 s have not passed, so an action answered on the main
		// thread ends after about 550 ms.
		do {
			for (PageInfo page : activity.pageStack) {
				// add is false for a view seen before, so each page gets onPageFinished once,
				// which is what lets it slide in.
				if (loaded.add(page.getWebView())) {
					shadowOf(page.getWebView()).getWebViewClient().onPageFinished(page.getWebView(), page.getUrl());
				}
			}
			// Each pass moves the main looper on 100 ms, running posted scripts and animations,
			// then sleeps 50 ms of real time for pool threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		} while (System.currentTimeMillis() - start < 550
				|| answer.get() == null && pool.getCompletedTaskCount() < pool.getTaskCount() && System.currentTimeMillis() - start < 10000);
		return answer.get() != null ? answer.get() : known ? "(nothing answered)" : "(execute returned false)";
	}
}
