// Stand-in for Google's User Messaging Platform class
// com.google.android.ump.ConsentRequestParameters, written for this project (not the vendor's code).
package com.google.android.ump;

/** The parameters of a consent update; nothing reads them here. */
public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
