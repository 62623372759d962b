// Stand-in of the bank's interaction server that the PayControl SDK talks to (the real one can't be had here),
// on the JDK's HTTP server at 127.0.0.1 and a port the system picks. It issues keys, keeps what is registered
// for each, holds transactions and checks every code and signature it is sent, with the SDK stand-in's sealing
// and code calculation. Its own small protocol: POST <url><request> with a JSON body that names the keyId.
package server;

import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.PayControl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractionServer {
    /** An issued key: its ID, its XML, and for a two-step key the activation code (else null). */
    public static class Issued {
        public final String keyId;
        public final String xml;
        public final String activationCode;

        Issued(String keyId, String xml, String activationCode) {
            this.keyId = keyId;
            this.xml = xml;
            this.activationCode = activationCode;
        }
    }

    private static class Key {
        String userId;
        byte[] secret;
        String deviceToken;
        String fingerprint;
        String publicKey;
    }

    private static class Transaction {
        String userId;
        String text;
        int codeLength;
        PayControl.TypeConfirmation type;
        String state = "pending";
    }

    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final Map<String, Key> keys = new HashMap<>();
    private final Map<String, Transaction> transactions = new LinkedHashMap<>();

    public InteractionServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String getUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Issues a key, as the bank does: the XML carries the secret sealed under the password, or for a two-step
     * key only its first part and the whole secret's check value; the activation code completes it.
     */
    public synchronized Issued issueKey(String userId, String password, String expires, boolean withFingerPrint, boolean twoStep) {
        Key key = new Key();
        key.userId = userId;
        byte[] part = PCKey.random(32);
        String activationCode = null;
        String check = "";
        key.secret = part;
        if (twoStep) {
            activationCode = String.format("%06d", random.nextInt(1000000));
            key.secret = PCKey.combine(part, activationCode);
            check = " check=\"" + PCKey.checkValue(key.secret) + "\"";
        }
        String keyId = UUID.randomUUID().toString();
        keys.put(keyId, key);
        String xml = "<PCKey keyId=\"" + keyId + "\" userId=\"" + userId + "\" expires=\"" + expires + "\" url=\"" + getUrl()
                + "\" fingerprint=\"" + withFingerPrint + "\" sealed=\"" + PCKey.seal(part, password) + "\"" + check + "/>";
        return new Issued(keyId, xml, activationCode);
    }

    /**
     * Adds a pending transaction for the user and returns its ID.
     */
    public synchronized String addTransaction(String userId, String text, int codeLength, PayControl.TypeConfirmation type) {
        Transaction transaction = new Transaction();
        transaction.userId = userId;
        transaction.text = text;
        transaction.codeLength = codeLength;
        transaction.type = type;
        String transactionId = UUID.randomUUID().toString();
        transactions.put(transactionId, transaction);
        return transactionId;
    }

    /**
     * pending, confirmed or declined.
     */
    public synchronized String getState(String transactionId) {
        return transactions.get(transactionId).state;
    }

    /**
     * The text of the transaction's QR code, which PayControl.getTransactionInfo reads.
     */
    public synchronized String getQrText(String transactionId) throws JSONException {
        return describe(transactionId).toString();
    }

    /**
     * Checks a short code typed on the bank's page for a pending transaction against each key of its user; a
     * right one confirms it.
     */
    public synchronized boolean checkOfflineCode(String transactionId, String shortCode) {
        Transaction transaction = transactions.get(transactionId);
        for (Key key : keys.values()) {
            if (key.userId.equals(transaction.userId) && transaction.state.equals("pending")
                    && PayControl.codes(key.secret, "confirm", transactionId, transaction.text, transaction.codeLength)[0].equals(shortCode)) {
                transaction.state = "confirmed";
                return true;
            }
        }
        return false;
    }

    public synchronized String getDeviceToken(String keyId) {
        return keys.get(keyId).deviceToken;
    }

    public synchronized String getFingerprint(String keyId) {
        return keys.get(keyId).fingerprint;
    }

    public synchronized String getPublicKey(String keyId) {
        return keys.get(keyId).publicKey;
    }

    private JSONObject describe(String transactionId) throws JSONException {
        Transaction transaction = transactions.get(transactionId);
        return new JSONObject().put("transactionId", transactionId).put("text", transaction.text)
                .put("codeLength", transaction.codeLength).put("type", transaction.type.name());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(exchange.getRequestURI().getPath().substring(1), body);
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = refusal.getMessage();
        } catch (JSONException e) {
            status = 400;
            answer = "Bad request";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String request, JSONObject body) throws JSONException, Refusal {
        Key key = keys.get(body.getString("keyId"));
        if (key == null) {
            throw new Refusal(404, "Unknown key");
        }
        switch (request) {
            case "device":
                key.deviceToken = body.getString("token");
                return "{}";
            case "fingerprint":
                key.fingerprint = body.getString("fingerprint");
                return "{}";
            case "publickey":
                key.publicKey = body.getString("publicKey");
                return "{}";
            case "list":
                JSONArray pending = new JSONArray();
                for (Map.Entry<String, Transaction> entry : transactions.entrySet()) {
                    if (entry.getValue().userId.equals(key.userId) && entry.getValue().state.equals("pending")) {
                        pending.put(entry.getKey());
                    }
                }
                return pending.toString();
        }

        String transactionId = body.getString("transactionId");
        Transaction transaction = transactions.get(transactionId);
        if (transaction == null || !transaction.userId.equals(key.userId) || !transaction.state.equals("pending")) {
            throw new Refusal(404, "Unknown or no longer pending transaction");
        }
        switch (request) {
            case "data":
                return describe(transactionId).toString();
            case "confirm":
                checkCode(key, "confirm", transactionId, transaction, body);
                if (!verified(key, transactionId, transaction, body.optString("signature"))) {
                    throw new Refusal(403, "Bad signature");
                }
                transaction.state = "confirmed";
                return "{}";
            case "decline":
                checkCode(key, "decline", transactionId, transaction, body);
                transaction.state = "declined";
                return "{}";
        }
        throw new Refusal(404, "Unknown request");
    }

    private void checkCode(Key key, String domain, String transactionId, Transaction transaction, JSONObject body) throws Refusal {
        if (!PayControl.codes(key.secret, domain, transactionId, transaction.text, 0)[1].equals(body.optString("code"))) {
            throw new Refusal(403, "Wrong code");
        }
    }

    private boolean verified(Key key, String transactionId, Transaction transaction, String signature) {
        if (key.publicKey == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key.publicKey))));
            verifier.update(PayControl.message("sign", transactionId, transaction.text));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
