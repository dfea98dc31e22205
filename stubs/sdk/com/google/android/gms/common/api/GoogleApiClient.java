// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient, written for
// this project (not the vendor's code).
package com.google.android.gms.common.api;

/** Only named by a field of WelcomeActivity that is never set; nothing of it is called. */
public abstract class GoogleApiClient {
}
