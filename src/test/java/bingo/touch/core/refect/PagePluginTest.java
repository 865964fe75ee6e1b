/*
 * Tests PagePlugin's page actions through a Bridge on a fresh activity for each test: opening
 * pages onto the stack, reading the current URI and params, going back, refreshing and closing
 * several pages.
 */
package bingo.touch.core.refect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import bingo.touch.core.Bridge;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagePluginTest {
	private Bridge bridge;
	private BTActivity activity;

	@Before
	public void start() {
		bridge = new Bridge();
		activity = bridge.activity;
	}

	private String call(String action, String args) throws Exception {
		return bridge.call("PagePlugin", action, args);
	}

	@Test
	public void startsOnTheFirstPage() throws Exception {
		assertEquals(1, activity.pageStack.size());
		// The URI comes back as a JSON string, with each slash escaped as \/.
		assertEquals("success \"file:\\/\\/\\/android_asset\\/www\\/index.html\"", call("getCurrentUri", "[]"));
	}

	@Test
	public void loadUrlOpensAPageThatBecomesCurrent() throws Exception {
		// 'up' is no slide direction, so the page is stored with left. The URL already has a
		// query, so randomId is appended with &.
		call("loadUrl", "[{url:'a.html?x=1',params:{a:1},slideType:'up'}]");
		PageInfo page = activity.pageStack.lastElement();
		assertTrue(page.getUrl().matches("a\\.html\\?x=1&randomId=[-0-9a-f]{36}"));
		assertEquals("left", page.getSlideType());
		// Already current because the bridge fired onPageFinished during the call.
		assertEquals(page.getWebView(), activity.appView);
		assertEquals("success {\"a\":1}", call("getPageParams", "[]"));
		// Run straight on the plugin with no callback and outside the bridge's loop, so these
		// pages are not yet marked loaded when the next call starts.
		bridge.plugins.get("PagePlugin").execute("loadUrl", new JSONArray("[{url:'b.html',slideType:'right'}]"), null);
		bridge.plugins.get("PagePlugin").execute("loadUrl", new JSONArray("[{url:'c.html'}]"), null);
		// A page opened without params answers them as the string "{}", not as an object.
		assertEquals("success \"{}\"", call("getPageParams", "[]"));
		assertTrue(call("getCurrentUri", "[]").startsWith("success \"b.html?randomId="));
		assertEquals(3, activity.pageStack.size());
	}

	@Test
	public void backShowsThePreviousPageAndFinishesOnTheLast() throws Exception {
		CordovaWebView first = activity.appView;
		call("loadUrl", "[{url:'a.html'}]");
		CordovaWebView second = activity.appView;
		// A script of only spaces evaluates nothing on the page returned to; the page left is
		// destroyed and removed from root.
		call("back", "['  ']");
		assertEquals(first, activity.appView);
		assertNull(shadowOf(first).getLastEvaluatedJavascript());
		assertTrue(shadowOf(second).wasDestroyCalled());
		assertEquals(1, activity.root.getChildCount());
		call("loadUrl", "[{url:'b.html'}]");
		// A non-blank script leaves the first view with an evaluated script starting
		// window.callbackWakeUp=.
		call("back", "['done()']");
		assertTrue(shadowOf(first).getLastEvaluatedJavascript().startsWith("window.callbackWakeUp="));
		// Back with only the start page left finishes the activity.
		call("back", "['']");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refreshReloadsTheCurrentPage() throws Exception {
		call("refresh", "[]");
		assertEquals(true, activity.getRuntimeVariable("isRefresh", false));
		assertEquals(1, shadowOf(activity.appView).getReloadInvocations());
	}

	@Test
	public void closePageDropsPagesAndOtherActionsAreUnknown() throws Exception {
		call("loadUrl", "[{url:'a.html'}]");
		call("loadUrl", "[{url:'b.html'}]");
		// With three pages, step 1 drops one and sends no answer.
		assertEquals("(nothing answered)", call("closePage", "[{step:1}]"));
		assertEquals(2, activity.pageStack.size());
		// A step beyond the stack still keeps the start page: 5 from 2 pages leaves 1.
		call("closePage", "[{step:5}]");
		assertEquals(1, activity.pageStack.size());
		assertEquals("(execute returned false)", call("unknown", "[]"));
	}
}
