// Stand-in for the Cordova 2.x bridge's LOG: writes to android.util.Log.
package org.apache.cordova.api;

import android.util.Log;

public class LOG {
	public static void d(String tag, String message) {
		// Always logs; Cordova's checks its log level first.
		Log.d(tag, message);
	}
}
