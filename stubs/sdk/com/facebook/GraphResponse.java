// Stand-in for the Facebook SDK's com.facebook.GraphResponse, written for this project (not the
// vendor's code).
package com.facebook;

/** The response of a Graph request; requests do not fail here. */
public class GraphResponse {

    GraphResponse() {
    }

    /** Always null: there is no error. */
    public FacebookException getError() {
        return null;
    }
}
