// Stand-in of the PayControl SDK's callback (the app bundles the real SDK): the calls that BralaLor_2 makes.
package com.safetech.paycontrol.sdk.utils;

public interface PCCalculateSignatureCallback {
    void success(String signature);

    void error(PCError pcError);
}
