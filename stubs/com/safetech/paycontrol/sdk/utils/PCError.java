// Stand-in of the PayControl SDK's error (the app bundles the real SDK): a code and its text.
package com.safetech.paycontrol.sdk.utils;

public class PCError {
    public static final int WRONG_PASSWORD = 1;
    public static final int KEY_NOT_OPEN = 2;
    public static final int NO_ACTIVATION_CODE = 3;
    public static final int WRONG_ACTIVATION_CODE = 4;
    public static final int KEY_NOT_FOUND = 5;
    public static final int STORAGE = 6;
    public static final int NOT_A_TRANSACTION = 7;
    public static final int NO_KEY_PAIR = 8;
    public static final int KEY_NOT_COMPLETE = 9;

    private static final String[] MESSAGES = {
            "Unknown error",
            "Wrong password",
            "Key is not open",
            "No activation code",
            "Wrong activation code",
            "No such key in storage",
            "Key storage failed",
            "Not a transaction",
            "Key has no key pair",
            "Key awaits its activation code",
    };

    private final int code;

    public PCError(int code) {
        this.code = code;
    }

    public String getMessage() {
        return MESSAGES[code > 0 && code < MESSAGES.length ? code : 0] + " (" + code + ")";
    }
}
