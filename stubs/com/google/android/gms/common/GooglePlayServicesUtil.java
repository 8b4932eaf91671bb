/*
 * Plain stand-in for the legacy Play services check (com.google.android.gms.common.
 * GooglePlayServicesUtil). The stand-in Play Games service is part of the app, so it is always
 * there.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
