/*
 * Runs each Cordova action of BralaLor_2 end to end under Robolectric. Each test sets up keys and
 * transactions on an InteractionServer and calls execute with a JSON argument array. It then
 * checks the first PluginResult sent back, and the state of the server and the key storage
 * afterwards. setUp builds a fresh server, activity and plugin for every test, plus a proxy web
 * view whose sendPluginResult completes the current future. run replaces that future before each
 * execute, so actions must run one at a time. Stored keys are read straight from PayControl
 * storage through the plugin's own activity, which shows what the plugin persisted.
 */
package BralaLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.PayControl;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCListKeysCallback;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;

import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.InteractionServer;

/**
 * Each action runs through BralaLor_2.execute as Cordova calls it, against the interaction server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BralaLor_2Test {
    /**
     * Default owner and password of the keys the tests issue; most tests register and act with
     * exactly these.
     */
    private static final String USER = "user-1";
    private static final String PASSWORD = "password-1";
    /**
     * An expiry date in the dd.MM.yyyy form that lies far ahead, so keys stored with it count as
     * valid in deleteExpiredKeysDeletesOnlyExpiredKeys.
     */
    private static final String VALID = "31.12.2099";

    private InteractionServer server;
    private BralaLor_2 plugin;
    private CordovaWebView webView;
    /**
     * Created anew by run before each execute and completed by the proxy web view.
     * CompletableFuture.complete ignores any later completion, so a second result of the same call
     * can't overwrite the first.
     */
    private CompletableFuture<PluginResult> result;
    /**
     * Incremented per run so each CallbackContext gets a distinct id, such as keyReg1, then
     * keyReg2.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        server = new InteractionServer();
        // A real Robolectric activity supplies the context that CordovaInterfaceImpl and
        // PayControl's SharedPreferences need.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Records what the plugin sends; CallbackContext itself lets only the first result of a call through.
        webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(), new Class<?>[]{CordovaWebView.class},
                (proxy, method, args) -> {
                    // Only sendPluginResult is recorded; every other CordovaWebView method the
                    // plugin may touch does nothing and returns null.
                    if (method.getName().equals("sendPluginResult")) {
                        result.complete((PluginResult) args[0]);
                    }
                    return null;
                });
        plugin = new BralaLor_2();
        // Gives the plugin its service name, cordova interface and web view, as Cordova does
        // before any execute.
        plugin.privateInitialize("BralaLor", new CordovaInterfaceImpl(activity), webView, new CordovaPreferences());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the action with logging on and the given arguments, and waits for its first result.
     */
    private PluginResult run(String action, Object... args) throws Exception {
        // Argument 0 is the logging flag that execute hands to Log, so every action run here logs;
        // the action's own arguments follow from index 1.
        JSONArray arguments = new JSONArray().put(true);
        for (Object arg : args) {
            arguments.put(arg);
        }
        result = new CompletableFuture<>();
        // execute must return true for every known action; the unknown one is tested separately
        // because it returns false and sends nothing.
        assertTrue(plugin.execute(action, arguments, new CallbackContext(action + ++calls, webView)));
        // A plugin that never answers fails the test with a TimeoutException after 30 seconds
        // instead of hanging.
        return result.get(30, TimeUnit.SECONDS);
    }

    /**
     * Turns alternating name and value arguments into JSON text: params("keyPassword", "p",
     * "canReplace", true) gives an object with those two fields. A null value leaves its name out,
     * so actionParams(tag, null) sends no transactionId.
     */
    private static String params(Object... pairs) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json.toString();
    }

    /**
     * The status is compared by ordinal because PluginResult keeps it as an int. The message is
     * the failure text, so an unexpected error shows its reason. A data of null expects a result
     * without a string message.
     */
    private static void assertOk(String data, PluginResult result) {
        assertEquals(result.getStrMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals(data, result.getStrMessage());
    }

    /**
     * Matches only the start of the message, so any detail the plugin appends after the fixed text
     * doesn't break the test.
     */
    private static void assertError(String message, PluginResult result) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(result.getStrMessage(), result.getStrMessage().startsWith(message));
    }

    /**
     * Issues a key for that user and expiry with the fingerprint flag set and no activation step.
     * It then registers the key through keyReg with token-1, requiring an OK result without data.
     * The issued key is returned so its ID can be looked up on the server.
     */
    private InteractionServer.Issued storeKey(String userId, String expires) throws Exception {
        InteractionServer.Issued issued = server.issueKey(userId, PASSWORD, expires, true, false);
        assertOk(null, run("keyReg", issued.xml, params("keyPassword", PASSWORD, "deviceToken", "token-1")));
        return issued;
    }

    /**
     * The one-element array lets the anonymous callback hand the list back. It is read right after
     * listKeys returns, which works only because PayControl's listKeys calls back before
     * returning.
     */
    private KeyInfo[] storedKeys() {
        KeyInfo[][] keys = new KeyInfo[1][];
        new PayControl(plugin.cordova.getActivity().getApplicationContext()).listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keysInfo) {
                keys[0] = keysInfo;
            }

            @Override
            public void error(PCError pcError) {
                throw new AssertionError(pcError.getMessage());
            }
        });
        return keys[0];
    }

    /**
     * Builds the JSON that actionOnline expects for USER with the right password; a null
     * transactionId is left out.
     */
    private String actionParams(String actionTag, String transactionId) throws Exception {
        return params("actionTag", actionTag, "userId", USER, "keyPassword", PASSWORD, "transactionId", transactionId);
    }

    /**
     * Checks all the effects of registration: one stored key with the new name, the device token
     * and the 8-byte fingerprint on the server, and the public key on both sides. Finally it
     * checks that newKeyPassword now opens the key.
     */
    @Test
    public void keyRegRegistersAndStoresTheKey() throws Exception {
        InteractionServer.Issued issued = server.issueKey(USER, PASSWORD, VALID, true, false);
        assertOk(null, run("keyReg", issued.xml, params("keyPassword", PASSWORD, "deviceToken", "token-1",
                "newKeyPassword", "password-2", "newKeyName", "My key")));

        KeyInfo[] keys = storedKeys();
        assertEquals(1, keys.length);
        assertEquals(issued.keyId, keys[0].getKeyID());
        assertEquals("My key", keys[0].getKeyName());
        assertEquals("token-1", server.getDeviceToken(issued.keyId));
        // getFingerPrint(8) gives 8 digest bytes, 16 hex characters, which must equal what the
        // plugin registered.
        assertEquals(plugin.payControl.getFingerPrint(8), server.getFingerprint(issued.keyId));
        assertNotNull(server.getPublicKey(issued.keyId));
        assertEquals(server.getPublicKey(issued.keyId), keys[0].getPublicKey());
        assertOk("true", run("checkKeyPassword", "password-2"));
    }

    /**
     * Robolectric gives every test fresh app storage, so the count starts at 0 and then reaches 2
     * with two users' keys.
     */
    @Test
    public void countKeysInStoreCountsStoredKeys() throws Exception {
        assertOk("0", run("countKeysInStore"));
        storeKey(USER, VALID);
        storeKey("user-2", VALID);
        assertOk("2", run("countKeysInStore"));
    }

    @Test
    public void getListKeysDescribesEachKey() throws Exception {
        InteractionServer.Issued issued = storeKey(USER, VALID);
        KeyInfo key = storedKeys()[0];
        // The expected text ends in a backslash followed by n, since "\\n" in Java is those two
        // characters and not a newline.
        assertOk("KeyID: " + issued.keyId + " PublicKey: " + server.getPublicKey(issued.keyId) + " KeyName: " + key.getKeyName()
                + " UserId: " + USER + "\\n", run("getListKeys"));
        // A key registered without newKeyName gets a generated name: PCKey-, six digits, a dash,
        // then 36 characters of lowercase hex and dashes.
        assertTrue(key.getKeyName().matches("PCKey-\\d{6}-[0-9a-f-]{36}"));
    }

    @Test
    public void checkKeyPasswordFindsTheKeyThatOpens() throws Exception {
        // With no key in storage the answer is false, not an error.
        assertOk("false", run("checkKeyPassword", PASSWORD));
        storeKey(USER, VALID);
        assertOk("true", run("checkKeyPassword", PASSWORD));
    }

    @Test
    public void checkUserKeyOpensThatUsersKey() throws Exception {
        storeKey(USER, VALID);
        assertOk("true", run("checkUserKey", PASSWORD, USER));
        // The password fits USER's key, but no key belongs to user-2, so the answer is false.
        assertOk("false", run("checkUserKey", PASSWORD, "user-2"));
    }

    @Test
    public void checkPushTokenRegistersANewToken() throws Exception {
        // With no key stored, checkPushToken still answers OK.
        assertOk(null, run("checkPushToken", PASSWORD, "token-2"));
        InteractionServer.Issued issued = storeKey(USER, VALID);
        assertOk(null, run("checkPushToken", PASSWORD, "token-2"));
        assertEquals("token-2", server.getDeviceToken(issued.keyId));
        // The new token is saved with the stored key as well as registered on the server.
        assertEquals("token-2", storedKeys()[0].getRegisteredPushToken());
    }

    @Test
    public void checkPublicKeyRegistersOneForAKeyStoredWithout() throws Exception {
        // With nothing stored, checkPublicKey answers OK.
        assertOk(null, run("checkPublicKey", PASSWORD, "password-2"));
        InteractionServer.Issued issued = storeKeyWithoutPublicKey();
        String id = server.addTransaction(USER, "Pay 10", 0, PayControl.TypeConfirmation.OnlinePush);
        // A key stored without a public key can't confirm online; the plugin refuses with this
        // error.
        assertError("Нет открытого ключа для подписи транзакции", run("actionOnline", actionParams("confirm", id)));

        // Registers the missing public key, and the checks below show the key is resealed under
        // password-2: the old password no longer opens it.
        assertOk(null, run("checkPublicKey", PASSWORD, "password-2"));
        assertNotNull(server.getPublicKey(issued.keyId));
        assertEquals(server.getPublicKey(issued.keyId), storedKeys()[0].getPublicKey());
        assertOk("false", run("checkKeyPassword", PASSWORD));
        assertOk("true", run("checkKeyPassword", "password-2"));
    }

    @Test
    public void checkPublicKeyReportsAServerThatCantBeReached() throws Exception {
        storeKeyWithoutPublicKey();
        // With the server stopped, the request fails to connect, and the plugin must report the
        // registration error.
        server.stop();
        assertError("Ошибка при регистрации открытого ключа", run("checkPublicKey", PASSWORD, "password-2"));
    }

    /**
     * As an earlier version of the app stored a key: imported and stored, no public key registered.
     */
    private InteractionServer.Issued storeKeyWithoutPublicKey() throws Exception {
        // Issued without the fingerprint flag and without an activation step, then imported and
        // stored directly through PayControl, bypassing keyReg.
        InteractionServer.Issued issued = server.issueKey(USER, PASSWORD, VALID, false, false);
        PCKey key = new PayControl(plugin.cordova.getActivity().getApplicationContext()).importFromXML(issued.xml);
        key.submitPassword(PASSWORD, new PCSimpleCallback() {
            @Override
            public void success() {
                // store runs inside success, which works because submitPassword calls back before
                // returning; 0 means the key was saved.
                assertEquals(0, key.store("old key", PASSWORD));
            }

            @Override
            public void error(PCError pcError) {
                throw new AssertionError(pcError.getMessage());
            }
        });
        // Confirms the precondition that the key really has no public key.
        assertNull(storedKeys()[0].getPublicKey());
        return issued;
    }

    @Test
    public void actionOnlineGetTransactionsListListsTheUsersPendingTransactions() throws Exception {
        storeKey(USER, VALID);
        String first = server.addTransaction(USER, "Pay 10", 0, PayControl.TypeConfirmation.OnlinePush);
        // Another user's transaction must not appear. The expected list holds USER's two IDs in
        // the order they were added.
        server.addTransaction("user-2", "Pay 20", 0, PayControl.TypeConfirmation.OnlinePush);
        String second = server.addTransaction(USER, "Pay 30", 0, PayControl.TypeConfirmation.OnlinePush);
        assertOk(new JSONArray().put(first).put(second).toString(), run("actionOnline", actionParams("getTransactionsList", null)));
    }

    @Test
    public void actionOnlineGetTransactionDataGivesItsText() throws Exception {
        storeKey(USER, VALID);
        server.addTransaction(USER, "Pay 10", 0, PayControl.TypeConfirmation.OnlinePush);
        String id = server.addTransaction(USER, "Pay 20", 0, PayControl.TypeConfirmation.OnlinePush);
        // The second transaction is asked for, so a lookup that just took the first would fail.
        assertOk("Pay 20", run("actionOnline", actionParams("getTransactionData", id)));
    }

    @Test
    public void actionOnlineConfirmConfirmsOnTheServer() throws Exception {
        storeKey(USER, VALID);
        String id = server.addTransaction(USER, "Pay 10", 0, PayControl.TypeConfirmation.OnlinePush);
        String other = server.addTransaction(USER, "Pay 20", 0, PayControl.TypeConfirmation.OnlinePush);
        assertOk(null, run("actionOnline", actionParams("confirm", id)));
        // Only the confirmed transaction changes state; the other one stays pending.
        assertEquals("confirmed", server.getState(id));
        assertEquals("pending", server.getState(other));
    }

    @Test
    public void actionOnlineDeclineDeclinesOnTheServer() throws Exception {
        storeKey(USER, VALID);
        String id = server.addTransaction(USER, "Pay 10", 8, PayControl.TypeConfirmation.OnlinePush);
        assertOk(null, run("actionOnline", actionParams("decline", id)));
        assertEquals("declined", server.getState(id));
    }

    @Test
    public void confirmOfflineGivesTheCodeThatTheServerAccepts() throws Exception {
        storeKey(USER, VALID);
        String id = server.addTransaction(USER, "Pay 10", 6, PayControl.TypeConfirmation.OnlineUrl);
        // The offline tag makes confirmOffline return a code computed from the QR text instead of
        // sending anything.
        PluginResult offline = run("confirmOffline", params("actionTag", "offline", "userId", USER, "keyPassword", PASSWORD,
                "qrValue", server.getQrText(id)));
        // The 6 passed to addTransaction is the length the offline code comes out at.
        assertEquals(6, offline.getStrMessage().length());
        // The server accepts the code, and checking it marks the transaction confirmed.
        assertTrue(server.checkOfflineCode(id, offline.getStrMessage()));
        assertEquals("confirmed", server.getState(id));
    }

    @Test
    public void confirmOfflineConfirmConfirmsTheQrTransactionOnTheServer() throws Exception {
        storeKey(USER, VALID);
        String id = server.addTransaction(USER, "Pay 10", 0, PayControl.TypeConfirmation.OnlinePush);
        // With the confirm tag and a transactionId, confirmOffline confirms on the server and
        // returns no data.
        assertOk(null, run("confirmOffline", params("actionTag", "confirm", "userId", USER, "keyPassword", PASSWORD,
                "qrValue", server.getQrText(id), "transactionId", id)));
        assertEquals("confirmed", server.getState(id));
    }

    @Test
    public void unsubscribePushRegistersTheDummyToken() throws Exception {
        InteractionServer.Issued issued = storeKey(USER, VALID);
        assertOk(null, run("unsubscribePush", PASSWORD));
        // Unsubscribing replaces the key's registered token with the fixed value dummy.
        assertEquals("dummy", server.getDeviceToken(issued.keyId));
    }

    @Test
    public void unsubscribeUserPushRegistersTheDummyTokenForThatUser() throws Exception {
        InteractionServer.Issued issued = storeKey(USER, VALID);
        InteractionServer.Issued other = storeKey("user-2", VALID);
        assertOk(null, run("unsubscribeUserPush", PASSWORD, USER));
        assertEquals("dummy", server.getDeviceToken(issued.keyId));
        // Only USER's key is unsubscribed; user-2's key keeps token-1.
        assertEquals("token-1", server.getDeviceToken(other.keyId));
    }

    @Test
    public void deleteExpiredKeysDeletesOnlyExpiredKeys() throws Exception {
        // This key's expiry date is already past, so it is the one that must go.
        storeKey(USER, "01.01.2020");
        InteractionServer.Issued valid = storeKey("user-2", VALID);
        assertOk(null, run("deleteExpiredKeys"));
        KeyInfo[] keys = storedKeys();
        assertEquals(1, keys.length);
        assertEquals(valid.keyId, keys[0].getKeyID());
    }

    @Test
    public void deleteUserKeyDeletesThatUsersKeys() throws Exception {
        storeKey(USER, VALID);
        InteractionServer.Issued other = storeKey("user-2", VALID);
        // Deleting by user removes USER's key and leaves user-2's.
        assertOk(null, run("deleteUserKey", USER));
        KeyInfo[] keys = storedKeys();
        assertEquals(1, keys.length);
        assertEquals(other.keyId, keys[0].getKeyID());
    }

    @Test
    public void deleteKeysDeletesEveryKey() throws Exception {
        storeKey(USER, VALID);
        storeKey("user-2", VALID);
        assertOk(null, run("deleteKeys"));
        assertEquals(0, storedKeys().length);
    }

    @Test
    public void aWrongPasswordOpensNothing() throws Exception {
        InteractionServer.Issued issued = server.issueKey(USER, PASSWORD, VALID, true, false);
        // A wrong password at registration stores no key and registers no token on the server.
        assertError("Ошибка при подтверждении пароля", run("keyReg", issued.xml, params("keyPassword", "wrong", "deviceToken", "token-1")));
        assertEquals(0, storedKeys().length);
        assertNull(server.getDeviceToken(issued.keyId));

        storeKey(USER, VALID);
        // The check actions answer false for a wrong password, while the actions below that need
        // the open key answer with an error.
        assertOk("false", run("checkKeyPassword", "wrong"));
        assertOk("false", run("checkUserKey", "wrong", USER));
        assertError("К ключу пользоватля в хранилище пароль не подошёл", run("unsubscribeUserPush", "wrong", USER));
        assertError("Ни к одному ключу в хранилище пароль не подошёл", run("unsubscribePush", "wrong"));
        assertError("Ошибка при подтверждении пароля", run("checkPushToken", "wrong", "token-2"));
        String id = server.addTransaction(USER, "Pay 10", 0, PayControl.TypeConfirmation.OnlinePush);
        String wrong = params("actionTag", "offline", "userId", USER, "keyPassword", "wrong", "qrValue", server.getQrText(id));
        assertError("Ошибка при подтверждении пароля", run("confirmOffline", wrong));
        // Reuses the same JSON with only the tag swapped, so the wrong password is the only fault.
        assertError("Ошибка при подтверждении пароля", run("actionOnline", wrong.replace("offline", "getTransactionsList")));
    }

    @Test
    public void aTwoStepKeyNeedsItsActivationCode() throws Exception {
        // Issued as a two-step key, which must be combined with its activation code before it can
        // be stored.
        InteractionServer.Issued issued = server.issueKey(USER, PASSWORD, VALID, false, true);
        assertOk(null, run("keyReg", issued.xml, params("keyPassword", PASSWORD, "deviceToken", "token-1", "activationCode", issued.activationCode)));
        String id = server.addTransaction(USER, "Pay 10", 0, PayControl.TypeConfirmation.OnlinePush);
        assertOk(null, run("actionOnline", actionParams("confirm", id)));
        assertEquals("confirmed", server.getState(id));

        // A second registration of the same key with a wrong activation code must fail at the
        // combine step.
        assertError("Ошибка при объединении ключа", run("keyReg", issued.xml,
                params("keyPassword", PASSWORD, "deviceToken", "token-2", "activationCode", "12345")));
        // Lets whatever the call started finish before the server is looked at.
        plugin.cordova.getThreadPool().shutdown();
        // After the shutdown the plugin is not called again in this test; awaitTermination fails
        // the test if the pool doesn't finish within 30 seconds.
        assertTrue(plugin.cordova.getThreadPool().awaitTermination(30, TimeUnit.SECONDS));
        // The failed attempt left the server token and the single stored key as they were.
        assertEquals("token-1", server.getDeviceToken(issued.keyId));
        assertEquals(1, storedKeys().length);
    }

    @Test
    public void keyRegWithoutAPushTokenOrAServerStoresNothing() throws Exception {
        InteractionServer.Issued issued = server.issueKey(USER, PASSWORD, VALID, false, false);
        // A missing deviceToken is refused, and so is an empty key XML.
        assertError("Пуш-токен не был передан", run("keyReg", issued.xml, params("keyPassword", PASSWORD)));
        assertError("Ключ не был передан", run("keyReg", "", params("keyPassword", PASSWORD)));
        // The url attribute with its leading space; removing it from the XML gives a key without
        // an interaction server address.
        String noUrl = " url=\"" + server.getUrl() + "\"";
        assertError("Не задан адрес сервера взаимодействия", run("keyReg", issued.xml.replace(noUrl, ""),
                params("keyPassword", PASSWORD, "deviceToken", "token-1")));
        InteractionServer.Issued withFingerPrint = server.issueKey(USER, PASSWORD, VALID, true, false);
        // The same refusal holds for a key with the fingerprint flag set.
        assertError("Не задан адрес сервера взаимодействия", run("keyReg", withFingerPrint.xml.replace(noUrl, ""),
                params("keyPassword", PASSWORD, "deviceToken", "token-1")));
        // None of the refused calls stored a key.
        assertEquals(0, storedKeys().length);
    }

    @Test
    public void unknownUsersTransactionsActionTagsAndActionsAreRefused() throws Exception {
        storeKey(USER, VALID);
        // offline is a tag for confirmOffline only; actionOnline names it in the error.
        assertError("Неверный actionTag: offline", run("actionOnline", actionParams("offline", null)));
        String id = server.addTransaction(USER, "Pay 10", 0, PayControl.TypeConfirmation.OnlinePush);
        // An unknown transaction ID is refused, and the real pending transaction is left
        // untouched.
        assertError("Транзакция не найдена среди активных", run("actionOnline", actionParams("confirm", "no-such-transaction")));
        assertEquals("pending", server.getState(id));
        String otherUser = params("actionTag", "offline", "userId", "user-2", "keyPassword", PASSWORD, "qrValue", server.getQrText(id));
        // A userId with no stored key is refused by both actions.
        assertError("Нет ключа с переданным userId", run("confirmOffline", otherUser));
        assertError("Нет ключа с переданным userId", run("actionOnline", otherUser.replace("offline", "getTransactionsList")));
        // An unknown tag in confirmOffline is refused.
        assertError("Ошибка при определении действия", run("confirmOffline", params("actionTag", "sign", "userId", USER,
                "keyPassword", PASSWORD, "qrValue", server.getQrText(id))));
        // QR text that can't be read as a transaction is refused.
        assertError("Ошибка при получении данных о транзакции", run("confirmOffline", params("actionTag", "offline", "userId", USER,
                "keyPassword", PASSWORD, "qrValue", "not a QR code")));
        // An unknown action makes execute return false without sending a result, so it is called
        // directly rather than through run.
        assertFalse(plugin.execute("signAll", new JSONArray().put(false), new CallbackContext("unknown", webView)));
    }

    @Test
    public void canReplaceDecidesWhetherTheUsersOldKeyGoes() throws Exception {
        storeKey(USER, VALID);
        InteractionServer.Issued replacing = server.issueKey(USER, PASSWORD, VALID, false, false);
        // With canReplace true, USER's earlier key is replaced: only the new key's ID remains.
        assertOk(null, run("keyReg", replacing.xml, params("keyPassword", PASSWORD, "deviceToken", "token-1", "canReplace", true)));
        KeyInfo[] keys = storedKeys();
        assertEquals(1, keys.length);
        assertEquals(replacing.keyId, keys[0].getKeyID());

        InteractionServer.Issued added = server.issueKey(USER, PASSWORD, VALID, false, false);
        // With canReplace false, the new key is added next to the old one.
        assertOk(null, run("keyReg", added.xml, params("keyPassword", PASSWORD, "deviceToken", "token-1", "canReplace", false)));
        assertEquals(2, storedKeys().length);
    }
}
