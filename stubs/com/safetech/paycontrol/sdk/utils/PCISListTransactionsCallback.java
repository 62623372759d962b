// Stand-in of the PayControl SDK's callback (the app bundles the real SDK): the calls that BralaLor_2 makes.
package com.safetech.paycontrol.sdk.utils;

public interface PCISListTransactionsCallback {
    void success(String[] transactionIds);

    void error(PCISError pcisError);
}
