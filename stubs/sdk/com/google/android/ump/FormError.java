// Stand-in for Google's User Messaging Platform class com.google.android.ump.FormError, written for
// this project (not the vendor's code).
package com.google.android.ump;

/** A consent error. None is made here: updates and forms always succeed. */
public class FormError {

    FormError() {
    }
}
