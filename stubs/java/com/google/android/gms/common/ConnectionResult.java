// Stand-in for Google Play services' ConnectionResult (device service not available on the host):
// only the result code the application compares with.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
