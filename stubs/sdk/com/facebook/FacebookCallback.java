// Stand-in for the Facebook SDK's com.facebook.FacebookCallback, written for this project (not the
// vendor's code).
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
