// Stand-in for Google Play services' ConnectionResult: only the status code the app compares
// against. Play services is a host that can't run here.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;

}
