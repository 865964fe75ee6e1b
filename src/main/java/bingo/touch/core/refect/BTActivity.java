/*
 * Hosts the app's pages as stacked Cordova web views inside one FrameLayout. onCreate shows the
 * start page at once and records it as the stack's first PageInfo. Every later view from
 * createWebView stays invisible until its onPageFinished, and then slideIn animates it over
 * appView and makes it the new appView. Messages land in runtimeVariables, read back with
 * getRuntimeVariable, and getThreadPool hands out one shared cached pool.
 */
package bingo.touch.core.refect;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import bingo.touch.core.AnimationManager;
import bingo.touch.core.AnimationType;
import bingo.touch.core.PairAnimation;

import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;

public class BTActivity extends Activity implements CordovaInterface {
	private static final String START_URL = "file:///android_asset/www/index.html";
	public FrameLayout root;
	public CordovaWebView appView;
	/**
	 * Newest page on top; only the top page's view may slide in when it finishes loading.
	 */
	public Stack<PageInfo> pageStack = new Stack<PageInfo>();
	public boolean isFirstWebview = true;
	/**
	 * ConcurrentHashMap allows no null keys or values, so onMessage with null data throws
	 * NullPointerException.
	 */
	protected final Map<String, Object> runtimeVariables = new ConcurrentHashMap<String, Object>();
	/**
	 * Tests cast this to ThreadPoolExecutor to count its unfinished tasks.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = new FrameLayout(this);
		setContentView(root);
		appView = createWebView();
		// Shown at once because onPageFinished skips the view that is already appView, so the
		// first page would otherwise stay invisible.
		appView.setVisibility(View.VISIBLE);
		root.addView(appView);
		appView.loadUrl(START_URL);
		pageStack.add(new PageInfo(appView, START_URL, null, UUID.randomUUID().toString(), AnimationType.left.name()));
	}

	/** Hidden until its page has loaded; then it slides in if it is the newest page. */
	public CordovaWebView createWebView() {
		CordovaWebView webView = new CordovaWebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVisibility(View.INVISIBLE);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// A page that finishes after a newer one was pushed stays hidden, and a reload of
				// the current view does not slide again.
				PageInfo page = pageStack.lastElement();
				if (page.getWebView() == view && view != appView) {
					slideIn(page);
				}
			}
		});
		return webView;
	}

	private void slideIn(PageInfo page) {
		// Captured before appView is reassigned, so the listener hides the old view and not the
		// new one.
		final CordovaWebView current = appView;
		PairAnimation animation = AnimationManager.getPairAnimation(this, AnimationType.valueOf(page.getSlideType()), false);
		animation.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE rather than removed, so the old view stays a child of root.
				current.setVisibility(View.GONE);
			}
		});
		appView = page.getWebView();
		appView.setVisibility(View.VISIBLE);
		appView.startAnimation(animation.getInAnimation());
		current.startAnimation(animation.getOutAnimation());
	}

	public void postMessage(String id, Object data) {
		onMessage(id, data);
	}

	@Override
	public Object onMessage(String id, Object data) {
		runtimeVariables.put(id, data);
		return null;
	}

	public Object getRuntimeVariable(String name, Object defaultValue) {
		Object value = runtimeVariables.get(name);
		// A name never set gives defaultValue, since the map holds no nulls; for example
		// getRuntimeVariable("isRefresh", false) is false until something stores it.
		return value == null ? defaultValue : value;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}
}
