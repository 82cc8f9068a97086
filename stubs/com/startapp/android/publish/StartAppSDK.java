// Stand-in for the StartApp ad SDK, which no registry reached here serves: it shows no ads and
// only takes the call that MainActivity makes.
package com.startapp.android.publish;

import android.app.Activity;

public class StartAppSDK {

	public static void init(Activity activity, String developerId, String appId) {
	}
}
