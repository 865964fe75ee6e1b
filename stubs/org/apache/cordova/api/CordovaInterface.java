// Stand-in for the Cordova 2.x bridge's CordovaInterface: what a plugin asks of its activity.
package org.apache.cordova.api;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

/**
 * Fewer methods than Cordova's interface.
 */
public interface CordovaInterface {
	Activity getActivity();

	ExecutorService getThreadPool();

	Object onMessage(String id, Object data);
}
