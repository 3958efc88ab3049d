// Stand-in for Google Play services (not served by any registry here): the called members only.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
