// Stand-in for Google Play services' com.google.android.gms.tasks.Tasks, written for this project
// (not the vendor's code).
package com.google.android.gms.tasks;

/** Makes the completed tasks the other stand-ins answer with. */
public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<TResult>(null, exception);
    }
}
