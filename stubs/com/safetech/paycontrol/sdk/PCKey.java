// Stand-in of the PayControl SDK's key (the app bundles the real SDK). The secret, and the EC private key once
// it is made, are kept only sealed under the key's password (PBKDF2WithHmacSHA256, AES/GCM); submitPassword
// unseals them. The interaction server stand-in seals the keys it issues with seal and combine.
package com.safetech.paycontrol.sdk;

import android.content.SharedPreferences;

import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class PCKey {
    static final int SECRET_LENGTH = 32;
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences storage;
    private final String keyId;
    private final String userId;
    private final String expirationDate;
    private final String interactionExternalURL;
    private final boolean withFingerPrint;
    /** Check value of the whole secret while a two-step key awaits its activation code, else null. */
    private String check;
    /** The secret, followed by the EC private key (PKCS#8) once made, sealed under the password. */
    private String sealed;
    private String name;
    String pushToken;
    String publicKey;
    /** What sealed holds, while the key is open; null until then. */
    byte[] opened;

    /**
     * A key from its stored record, or from the attributes of the key XML, which have the same names.
     */
    PCKey(SharedPreferences storage, JSONObject record) throws JSONException {
        this.storage = storage;
        keyId = record.getString("keyId");
        userId = record.getString("userId");
        expirationDate = record.getString("expires");
        interactionExternalURL = field(record, "url");
        withFingerPrint = record.optBoolean("fingerprint");
        check = field(record, "check");
        sealed = record.getString("sealed");
        name = field(record, "name");
        pushToken = field(record, "token");
        publicKey = field(record, "publicKey");
    }

    public String getKeyId() {
        return keyId;
    }

    public String getUserId() {
        return userId;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getInteractionExternalURL() {
        return interactionExternalURL;
    }

    public boolean isWithFingerPrint() {
        return withFingerPrint;
    }

    public String getPublicKey() {
        return publicKey;
    }

    /**
     * 20 while a two-step key awaits its activation code, else 0.
     */
    public int isCompleted() {
        return check == null ? 0 : 20;
    }

    public void submitPassword(String password, PCSimpleCallback callback) {
        byte[] payload = unseal(sealed, password);
        if (payload == null) {
            callback.error(new PCError(PCError.WRONG_PASSWORD));
            return;
        }
        opened = payload;
        callback.success();
    }

    /**
     * Reseals what the key holds now (a key pair made since it was opened included) under the new
     * password, and saves it.
     */
    public void updatePassword(String oldPassword, String newPassword, PCSimpleCallback callback) {
        byte[] payload = unseal(sealed, oldPassword);
        if (payload == null) {
            callback.error(new PCError(PCError.WRONG_PASSWORD));
            return;
        }
        if (opened == null) {
            opened = payload;
        }
        sealed = seal(opened, newPassword);
        if (save()) {
            callback.success();
        } else {
            callback.error(new PCError(PCError.STORAGE));
        }
    }

    /**
     * Derives the whole secret of an open two-step key from its part and the activation code.
     *
     * @return 0, or a PCError code
     */
    public int combineKey(String activationCode) {
        if (opened == null) {
            return PCError.KEY_NOT_OPEN;
        }
        if (activationCode == null || activationCode.isEmpty()) {
            return PCError.NO_ACTIVATION_CODE;
        }
        byte[] whole = combine(opened, activationCode);
        if (!checkValue(whole).equals(check)) {
            return PCError.WRONG_ACTIVATION_CODE;
        }
        opened = whole;
        check = null;
        return 0;
    }

    /**
     * Saves the open, complete key under that name, sealed under that password.
     *
     * @return 0, or a PCError code
     */
    public int store(String name, String password) {
        if (opened == null) {
            return PCError.KEY_NOT_OPEN;
        }
        if (check != null) {
            return PCError.KEY_NOT_COMPLETE;
        }
        this.name = name;
        sealed = seal(opened, password);
        return save() ? 0 : PCError.STORAGE;
    }

    boolean isStored() {
        return storage.contains(keyId);
    }

    boolean save() {
        try {
            JSONObject record = new JSONObject().put("keyId", keyId).put("userId", userId)
                    .put("expires", expirationDate).put("url", interactionExternalURL)
                    .put("fingerprint", withFingerPrint).put("sealed", sealed).put("name", name)
                    .put("token", pushToken).put("publicKey", publicKey);
            return storage.edit().putString(keyId, record.toString()).commit();
        } catch (JSONException e) {
            return false;
        }
    }

    byte[] secret() {
        return Arrays.copyOf(opened, SECRET_LENGTH);
    }

    /**
     * The EC private key, or null where the key has none.
     */
    PrivateKey privateKey() throws GeneralSecurityException {
        if (opened.length == SECRET_LENGTH) {
            return null;
        }
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Arrays.copyOfRange(opened, SECRET_LENGTH, opened.length)));
    }

    static String field(JSONObject record, String name) {
        return record.isNull(name) ? null : record.optString(name);
    }

    public static String seal(byte[] data, String password) {
        byte[] salt = random(SALT_LENGTH);
        byte[] iv = random(IV_LENGTH);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sealingKey(password, salt), new GCMParameterSpec(128, iv));
            return Base64.getEncoder().encodeToString(concat(salt, iv, cipher.doFinal(data)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What was sealed, or null for a wrong or null password.
     */
    static byte[] unseal(String sealed, String password) {
        if (password == null) {
            return null;
        }
        try {
            byte[] all = Base64.getDecoder().decode(sealed);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, sealingKey(password, Arrays.copyOf(all, SALT_LENGTH)),
                    new GCMParameterSpec(128, all, SALT_LENGTH, IV_LENGTH));
            return cipher.doFinal(all, SALT_LENGTH + IV_LENGTH, all.length - SALT_LENGTH - IV_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static SecretKeySpec sealingKey(String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
        return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
    }

    /**
     * The whole secret of a two-step key, from the part in its XML and the activation code.
     */
    public static byte[] combine(byte[] part, String activationCode) {
        return sha256(concat(part, activationCode.getBytes(StandardCharsets.UTF_8)));
    }

    public static String checkValue(byte[] secret) {
        return hex(sha256(secret));
    }

    public static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int length = all.length;
            all = Arrays.copyOf(all, length + part.length);
            System.arraycopy(part, 0, all, length, part.length);
        }
        return all;
    }
}
