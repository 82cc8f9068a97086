// Stand-in for the StartApp ad SDK, which no registry reached here serves: it shows no ads and
// only takes the calls that MainActivity makes.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

	public StartAppAd(Context context) {
	}

	public void onResume() {
	}

	public void onBackPressed() {
	}
}
