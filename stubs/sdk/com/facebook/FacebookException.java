// Stand-in for the Facebook SDK's com.facebook.FacebookException, written for this project (not the
// vendor's code).
package com.facebook;

/** A Facebook error. None is raised here: a login either succeeds or is cancelled. */
public class FacebookException extends RuntimeException {
}
