/*
 * Plain stand-in for Google Play services (a device and sign-in service, not rebuilt here): it
 * reports the services as present so the app's own code runs.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
