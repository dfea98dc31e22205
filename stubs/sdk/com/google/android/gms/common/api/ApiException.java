// Stand-in for Google Play services' com.google.android.gms.common.api.ApiException, written for
// this project (not the vendor's code).
package com.google.android.gms.common.api;

/** The failure of a Google call, with its status code. */
public class ApiException extends Exception {

    public ApiException(int statusCode, String message) {
        // The real class is built from a Status and offers getStatusCode; this one keeps the code
        // only in its message.
        super(statusCode + ": " + message);
    }
}
