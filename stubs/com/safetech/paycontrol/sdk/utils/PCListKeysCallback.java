// Stand-in of the PayControl SDK's callback (the app bundles the real SDK): the calls that BralaLor_2 makes.
package com.safetech.paycontrol.sdk.utils;

import com.safetech.paycontrol.sdk.KeyInfo;

public interface PCListKeysCallback {
    void success(KeyInfo[] keysInfo);

    void error(PCError pcError);
}
