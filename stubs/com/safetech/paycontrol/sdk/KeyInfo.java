// Stand-in of the PayControl SDK's key description (the app bundles the real SDK): the values stored with a key.
package com.safetech.paycontrol.sdk;

import org.json.JSONObject;

public class KeyInfo {
    private final JSONObject record;

    KeyInfo(JSONObject record) {
        this.record = record;
    }

    public String getKeyID() {
        return PCKey.field(record, "keyId");
    }

    public String getUserId() {
        return PCKey.field(record, "userId");
    }

    public String getKeyName() {
        return PCKey.field(record, "name");
    }

    public String getPublicKey() {
        return PCKey.field(record, "publicKey");
    }

    public String getRegisteredPushToken() {
        return PCKey.field(record, "token");
    }
}
