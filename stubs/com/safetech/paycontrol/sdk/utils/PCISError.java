// Stand-in of the PayControl SDK's server error (the app bundles the real SDK): the HTTP status or the
// connection's failure, and the server's answer body ("" where there is none).
package com.safetech.paycontrol.sdk.utils;

public class PCISError extends Exception {
    private final String httpPayload;

    public PCISError(String message, String httpPayload) {
        super(message);
        this.httpPayload = httpPayload;
    }

    public String getHTTPPayload() {
        return httpPayload;
    }
}
