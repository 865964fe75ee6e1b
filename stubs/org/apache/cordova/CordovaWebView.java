// Stand-in for the Cordova 2.x bridge's web view: a WebView that runs scripts and passes messages.
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

import org.apache.cordova.api.CordovaInterface;

public class CordovaWebView extends WebView {
	public CordovaWebView(Context context) {
		super(context);
	}

	/**
	 * Evaluates directly; Cordova's queues the script for its bridge.
	 */
	public void sendJavascript(final String js) {
		post(new Runnable() {
			@Override
			public void run() {
				evaluateJavascript(js, null);
			}
		});
	}

	public void postMessage(String id, Object data) {
		((CordovaInterface) getContext()).onMessage(id, data);
	}
}
