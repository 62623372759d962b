// Stand-in of the PayControl SDK (the app bundles the real SDK; no registry serves it): the members that BralaLor_2
// calls, doing the real work. Keys are kept in the app's SharedPreferences; codes are HMAC-SHA256 under the key's
// secret and signatures SHA256withECDSA; the do... calls post JSON to the key's interaction server
// (stubs/server/InteractionServer.java here). Every callback runs on the calling thread before the method returns.
package com.safetech.paycontrol.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.safetech.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.safetech.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import com.safetech.paycontrol.sdk.utils.PCCalculateSignatureCallback;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCISError;
import com.safetech.paycontrol.sdk.utils.PCISListTransactionsCallback;
import com.safetech.paycontrol.sdk.utils.PCISSimpleCallback;
import com.safetech.paycontrol.sdk.utils.PCISTransactionDataCallback;
import com.safetech.paycontrol.sdk.utils.PCListKeysCallback;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;
import com.safetech.paycontrol.sdk.utils.PCTransactionInfoCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;

public class PayControl {
    public enum TypeConfirmation {
        OnlinePush, OnlineUrl
    }

    private final Context context;
    private final SharedPreferences storage;
    private int logging;

    public PayControl(Context context) {
        this.context = context;
        storage = context.getSharedPreferences("PCKeys", Context.MODE_PRIVATE);
    }

    public void setLogging(int logging) {
        this.logging = logging;
    }

    private void log(String msg) {
        if (logging > 0) {
            android.util.Log.d("PayControl", msg);
        }
    }

    public void listKeys(PCListKeysCallback callback) {
        List<KeyInfo> keysInfo = new ArrayList<>();
        try {
            for (Object record : storage.getAll().values()) {
                keysInfo.add(new KeyInfo(new JSONObject((String) record)));
            }
        } catch (JSONException | ClassCastException e) {
            callback.error(new PCError(PCError.STORAGE));
            return;
        }
        log("Keys in storage: " + keysInfo.size());
        callback.success(keysInfo.toArray(new KeyInfo[0]));
    }

    public int getKeysCount() {
        return storage.getAll().size();
    }

    /**
     * The stored key, not yet opened, or null.
     */
    public PCKey importFromStorage(String keyId) {
        try {
            return new PCKey(storage, new JSONObject(storage.getString(keyId, null)));
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    public void deleteKey(String keyId, PCSimpleCallback callback) {
        if (!storage.contains(keyId)) {
            callback.error(new PCError(PCError.KEY_NOT_FOUND));
        } else if (storage.edit().remove(keyId).commit()) {
            log("Key deleted: " + keyId);
            callback.success();
        } else {
            callback.error(new PCError(PCError.STORAGE));
        }
    }

    /**
     * The key in the XML that the interaction server issues (one PCKey element), or null for empty or
     * malformed XML.
     */
    public PCKey importFromXML(String xml) {
        try {
            Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            JSONObject record = new JSONObject();
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                record.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            return new PCKey(storage, record);
        } catch (Exception e) {
            log("Not a key: " + e);
            return null;
        }
    }

    /**
     * This device's fingerprint: length bytes of a SHA-256 over its identifiers, in hex.
     */
    public String getFingerPrint(int length) {
        String device = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT + "|"
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] digest = PCKey.sha256(device.getBytes(StandardCharsets.UTF_8));
        return PCKey.hex(Arrays.copyOf(digest, Math.min(length, digest.length)));
    }

    public void getTransactionInfo(String qrValue, PCTransactionInfoCallback callback) {
        Transaction transaction = Transaction.parse(qrValue);
        if (transaction == null) {
            callback.error(new PCError(PCError.NOT_A_TRANSACTION));
        } else {
            callback.success(transaction);
        }
    }

    public void calculateConfirmationCode(PCKey key, Transaction transaction, int length, PCCalculateConfirmationCodeCallback callback) {
        if (key.opened == null) {
            callback.error(new PCError(PCError.KEY_NOT_OPEN));
            return;
        }
        String[] codes = codes(key.secret(), "confirm", transaction.getTransactionId(), transaction.getTransactionText(), length);
        callback.success(codes[0], codes[1]);
    }

    public void calculateDeclineCode(PCKey key, Transaction transaction, int length, PCCalculateDeclineCodeCallback callback) {
        if (key.opened == null) {
            callback.error(new PCError(PCError.KEY_NOT_OPEN));
            return;
        }
        String[] codes = codes(key.secret(), "decline", transaction.getTransactionId(), transaction.getTransactionText(), length);
        callback.success(codes[0], codes[1]);
    }

    public void calculateSignature(PCKey key, Transaction transaction, PCCalculateSignatureCallback callback) {
        if (key.opened == null) {
            callback.error(new PCError(PCError.KEY_NOT_OPEN));
            return;
        }
        try {
            PrivateKey privateKey = key.privateKey();
            if (privateKey == null) {
                callback.error(new PCError(PCError.NO_KEY_PAIR));
                return;
            }
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(privateKey);
            signature.update(message("sign", transaction.getTransactionId(), transaction.getTransactionText()));
            callback.success(Base64.getEncoder().encodeToString(signature.sign()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The codes of a transaction: {shortCode, fullCode}. fullCode is the HMAC-SHA256 under the secret over
     * the domain, the transaction's ID and text, in hex; shortCode is length decimal digits of it for a length
     * of 1 to 63, and fullCode itself for any other.
     */
    public static String[] codes(byte[] secret, String domain, String transactionId, String text, int length) {
        byte[] mac;
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(secret, "HmacSHA256"));
            mac = hmac.doFinal(message(domain, transactionId, text));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        String fullCode = PCKey.hex(mac);
        String shortCode = fullCode;
        if (length > 0 && length < 64) {
            shortCode = String.format("%0" + length + "d", new BigInteger(1, mac).mod(BigInteger.TEN.pow(length)));
        }
        return new String[]{shortCode, fullCode};
    }

    /**
     * What a code or signature is computed over.
     */
    public static byte[] message(String domain, String transactionId, String text) {
        return (domain + "\n" + transactionId + "\n" + text).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * On success the key keeps the token; a key already in storage is saved with it.
     */
    public void doRegisterDevice(PCKey key, String token, PCISSimpleCallback callback) {
        try {
            post(key, "device", "token", token);
        } catch (PCISError e) {
            callback.error(e);
            return;
        }
        key.pushToken = token;
        if (key.isStored()) {
            key.save();
        }
        callback.success();
    }

    public void doRegisterFingerprint(PCKey key, String fingerprint, PCISSimpleCallback callback) {
        send(callback, key, "fingerprint", "fingerprint", fingerprint);
    }

    /**
     * Makes the open key's EC key pair where it has none and registers its public key.
     */
    public void doRegisterPublicKey(PCKey key, PCISSimpleCallback callback) {
        byte[] opened = key.opened;
        String publicKey = key.publicKey;
        try {
            if (opened.length == PCKey.SECRET_LENGTH) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                opened = PCKey.concat(opened, pair.getPrivate().getEncoded());
                publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
            }
            post(key, "publickey", "publicKey", publicKey);
        } catch (PCISError e) {
            callback.error(e);
            return;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        key.opened = opened;
        key.publicKey = publicKey;
        callback.success();
    }

    public void doGetTransactionsList(PCKey key, PCISListTransactionsCallback callback) {
        String[] transactionIds;
        try {
            JSONArray list = new JSONArray(post(key, "list"));
            transactionIds = new String[list.length()];
            for (int i = 0; i < transactionIds.length; i++) {
                transactionIds[i] = list.getString(i);
            }
        } catch (PCISError e) {
            callback.error(e);
            return;
        } catch (JSONException e) {
            callback.error(new PCISError(e.toString(), ""));
            return;
        }
        callback.success(transactionIds);
    }

    public void doGetTransactionData(PCKey key, String transactionId, PCISTransactionDataCallback callback) {
        String answer;
        try {
            answer = post(key, "data", "transactionId", transactionId);
        } catch (PCISError e) {
            callback.error(e);
            return;
        }
        Transaction transaction = Transaction.parse(answer);
        if (transaction == null) {
            callback.error(new PCISError(new PCError(PCError.NOT_A_TRANSACTION).getMessage(), answer));
        } else {
            callback.success(transaction);
        }
    }

    public void doSendConfirmationCodeByPush(PCKey key, String transactionId, String fullCode, String signature, PCISSimpleCallback callback) {
        send(callback, key, "confirm", "transactionId", transactionId, "code", fullCode, "signature", signature);
    }

    public void doSendDeclineCodeByPush(PCKey key, String transactionId, String fullCode, PCISSimpleCallback callback) {
        send(callback, key, "decline", "transactionId", transactionId, "code", fullCode);
    }

    /**
     * Posts the request and answers the callback.
     */
    private void send(PCISSimpleCallback callback, PCKey key, String request, String... fields) {
        try {
            post(key, request, fields);
        } catch (PCISError e) {
            callback.error(e);
            return;
        }
        callback.success();
    }

    /**
     * Posts the key's ID and the given name and value pairs as JSON to the key's interaction URL with the
     * request's name appended, and returns the answer's body.
     */
    private String post(PCKey key, String request, String... fields) throws PCISError {
        try {
            JSONObject body = new JSONObject().put("keyId", key.getKeyId());
            for (int i = 0; i < fields.length; i += 2) {
                body.put(fields[i], fields[i + 1]);
            }
            log("POST " + request + ": " + body);
            HttpURLConnection connection = (HttpURLConnection) new URL(key.getInteractionExternalURL() + request).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            log("HTTP " + status + ": " + answer);
            if (status != HttpURLConnection.HTTP_OK) {
                throw new PCISError("HTTP " + status, answer);
            }
            return answer;
        } catch (IOException | JSONException e) {
            throw new PCISError(e.toString(), "");
        }
    }
}
