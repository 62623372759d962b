// Stand-in of the PayControl SDK's callback (the app bundles the real SDK): the calls that BralaLor_2 makes.
package com.safetech.paycontrol.sdk.utils;

import com.safetech.paycontrol.sdk.Transaction;

public interface PCISTransactionDataCallback {
    void success(Transaction transaction);

    void error(PCISError pcisError);
}
