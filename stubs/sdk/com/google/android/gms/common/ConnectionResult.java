// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult, written for
// this project (not the vendor's code).
package com.google.android.gms.common;

public class ConnectionResult {

    /** Play services are available. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
