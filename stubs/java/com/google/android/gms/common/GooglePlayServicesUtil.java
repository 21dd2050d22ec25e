// Stand-in for Google Play services' GooglePlayServicesUtil: answers as a phone that has Play
// services installed and up to date. Play services is a host that can't run here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * No error can arise here, so there is never a dialog to resolve one.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}

}
