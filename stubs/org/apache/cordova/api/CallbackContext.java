// Stand-in for the Cordova 2.x bridge's CallbackContext: hands a plugin's result to the page's JS callback.
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class CallbackContext {
	private final String callbackId;
	private final CordovaWebView webView;

	public CallbackContext(String callbackId, CordovaWebView webView) {
		this.callbackId = callbackId;
		this.webView = webView;
	}

	public void success(JSONObject message) {
		send(true, message.toString());
	}

	public void success(String message) {
		send(true, JSONObject.quote(message));
	}

	public void error(JSONObject message) {
		send(false, message.toString());
	}

	public void error(String message) {
		send(false, JSONObject.quote(message));
	}

	/**
	 * Sends every result, even after a final one; Cordova ignores those.
	 */
	protected void send(boolean success, String json) {
		webView.sendJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + success + "," + json + ")");
	}
}
