/*
 * Holds one stacked page for BTActivity: its web view, URL, params and slide-type name, all fixed
 * at construction. The params object is kept as passed, not copied, and may be null, as it is for
 * the start page.
 */
package bingo.touch.core.refect;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class PageInfo {
	private final CordovaWebView webView;
	private final String url;
	private final JSONObject params;
	private final String slideType;

	public PageInfo(CordovaWebView webView, String url, JSONObject params, String pageuuid, String slideType) {
		this.webView = webView;
		this.url = url;
		this.params = params;
		this.slideType = slideType;
	}

	public CordovaWebView getWebView() {
		return webView;
	}

	public String getUrl() {
		return url;
	}

	public JSONObject getParams() {
		return params;
	}

	public String getSlideType() {
		return slideType;
	}
}
