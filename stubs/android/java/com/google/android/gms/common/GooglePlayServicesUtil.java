// Stand-in for Google Play services (not served by any registry here): the called members only.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS here, whereas Play services checks the device.
		return ConnectionResult.SUCCESS;
	}
}
