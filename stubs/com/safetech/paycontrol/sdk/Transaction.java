// Stand-in of the PayControl SDK's transaction (the app bundles the real SDK), read from the JSON that the
// interaction server answers with or puts into a QR code.
package com.safetech.paycontrol.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {
    private final String transactionId;
    private final String transactionText;
    private final int confirmationCodeLength;
    private final PayControl.TypeConfirmation typeConfirmation;

    private Transaction(JSONObject json) throws JSONException {
        transactionId = json.getString("transactionId");
        transactionText = json.getString("text");
        confirmationCodeLength = json.getInt("codeLength");
        typeConfirmation = PayControl.TypeConfirmation.valueOf(json.getString("type"));
    }

    /**
     * The transaction in the text, or null when the text is not one.
     */
    static Transaction parse(String text) {
        try {
            return new Transaction(new JSONObject(text));
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTransactionText() {
        return transactionText;
    }

    public int getConfirmationCodeLength() {
        return confirmationCodeLength;
    }

    public PayControl.TypeConfirmation getTypeConfirmation() {
        return typeConfirmation;
    }

    @Override
    public String toString() {
        return "Transaction " + transactionId + " (" + typeConfirmation + ", code length " + confirmationCodeLength + "): " + transactionText;
    }
}
