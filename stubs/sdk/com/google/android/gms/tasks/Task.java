// Stand-in for Google Play services' com.google.android.gms.tasks.Task, written for this project
// (not the vendor's code).
package com.google.android.gms.tasks;

/**
 * The outcome of a call: a result, or the exception it failed with. Every stand-in answers at
 * once, so a Task here is always complete when it is made (see {@link Tasks}), and a listener added
 * to it runs at once, on the caller's thread, with this task.
 */
public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** The result; a failed task throws a RuntimeException that wraps its exception. */
    public TResult getResult() {
        if (exception != null)
            throw new RuntimeException(exception);
        return result;
    }

    /** The result; a failed task throws its exception itself when it is of the given type. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception))
            throw exceptionType.cast(exception);
        return getResult();
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
