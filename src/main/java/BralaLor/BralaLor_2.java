/*
 * Bridges JavaScript calls from a Cordova WebView to the PayControl SDK to manage stored keys,
 * register them with a server, and confirm or decline transactions. execute reads a logging flag
 * from argument 0 and puts new PayControl and Gson instances into fields. It then queues the named
 * action on Cordova's thread pool, passing the remaining arguments to one API method. Most API
 * methods chain SDK callbacks (list keys, import a key, submit its password, then a server or code
 * step) and finish by calling sendSuccess or sendError on the CallbackContext. Key registration
 * runs keyReg, pushIdReg and keyRegFinal in that order, and both online and offline transaction
 * handling end in actionFinal.
 */
package BralaLor;

import android.content.Context;

import com.google.gson.Gson;
import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.PayControl;
import com.safetech.paycontrol.sdk.Transaction;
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

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * PayControl Cordova plugin class
 */

public class BralaLor_2 extends CordovaPlugin {
    /**
     * Replaced with a new PayControl on every execute call before any task is queued; every API
     * method and SDK callback below reads this field rather than a local copy.
     */
    public PayControl payControl;
    /**
     * Also recreated on each execute call. It parses KeyRegParams and ActionParams from JSON
     * strings and serializes the transaction ID list in actionOnline.
     */
    private Gson gson;

    /**************************************
     * Entry point to plugin
     **************************************
     * @param action Действие, которое нужно выполнить
     * @param args Переданные from-cordova параметры
     * @param callbackContext CallbackContext для отправки ответа
     * @return true, если действие распознано
     */

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The SDK gets the application context taken from the Cordova activity, not the activity
        // itself.
        Context context = this.cordova.getActivity().getApplicationContext();
        // Создание объекта для доступа к PayControlSDK
        payControl = new PayControl(context);
        // Argument layout for every action: index 0 is the logging flag, and action-specific
        // values start at index 1.
        gson = new Gson();
        // Stays false when index 0 is missing or is not a boolean, because getBoolean then throws
        // JSONException and the catch only prints the trace.
        boolean enableLog = false;
        try {
            enableLog = args.getBoolean(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The flag is copied into Log.enable before any Log call in this method; only when it is
        // true is the SDK's logging level set to 1.
        Log.enable = enableLog;
        if(Log.enable){
            payControl.setLogging(1);
        }

        // TAG is assigned on every call before the action name is logged.
        Log.TAG = "BralaLor";
        Log.v(action);

        // Remains false for an unrecognized action name, which Cordova reports to JavaScript as an
        // invalid action. true only means the work was queued; the real answer arrives later
        // through callbackContext.
        boolean result = false;
        switch (action) {
            case "deleteExpiredKeys":
                // Runs on Cordova's thread pool so the SDK work does not block the WebView thread.
                // An exception thrown while the method runs on this thread becomes an error result
                // that names the action.
                cordova.getThreadPool().execute(() -> {
                    try {
                        deleteExpiredKeys(callbackContext);
                    } catch (Exception e) {
                        sendError(callbackContext, "Ошибка deleteExpiredKeys");
                    }
                });
                // Returned right after queuing, before deleteExpiredKeys has produced any result.
                result = true;
                break;
            case "countKeysInStore":
                cordova.getThreadPool().execute(() -> {
                    try {
                        countKeysInStore(callbackContext);
                    } catch (Exception e) {
                        sendError(callbackContext, "Ошибка countKeysInStore");
                    }
                });
                result = true;
                break;
            case "checkKeyPassword":
                cordova.getThreadPool().execute(() -> {
                    try {
                        // pass stays null when index 1 is absent, and checkKeyPassword receives it
                        // unchanged.
                        String pass = null;
                        try {
                            pass = args.getString(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        checkKeyPassword(pass, callbackContext);
                    } catch (Exception e) {
                        sendError(callbackContext, "Ошибка checkKeyPassword");
                    }
                });
                result = true;
                break;
            case "checkPushToken":
                cordova.getThreadPool().execute(() -> {
                    try {
                        // Index 1 is the key password and index 2 the push token; a missing one
                        // stays null, and checkPushToken rejects either null before touching the
                        // store.
                        String pass = null;
                        String token = null;
                        try {
                            pass = args.getString(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            token = args.getString(2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        checkPushToken(pass, token, callbackContext);
                    } catch (Exception e) {
                        sendError(callbackContext, "Ошибка checkPushToken");
                    }
                });
                result = true;
                break;
            case "checkPublicKey":
                cordova.getThreadPool().execute(() -> {
                    try {
                        // Index 1 is the current password and index 2 the new one that
                        // checkPublicKey passes to updatePassword; missing values stay null.
                        String pass = null;
                        String newPass = null;
                        try {
                            pass = args.getString(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            newPass = args.getString(2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        checkPublicKey(pass, newPass, callbackContext);
                    } catch (Exception e) {
                        sendError(callbackContext, "Ошибка checkPublicKey");
                    }
                });
                result = true;
                break;
            case "keyReg":
                cordova.getThreadPool().execute(() -> {
                    try {
                        // xml defaults to an empty string and keyRegParams to a new KeyRegParams
                        // when their indexes are absent. Malformed JSON at index 2 makes Gson
                        // throw an unchecked exception, which skips the inner JSONException catch
                        // and is reported by the outer catch as the keyReg error.
                        String json = "";
                        KeyRegParams keyRegParams = new KeyRegParams();
                        try {
                            json = args.getString(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            String jsonParams = args.getString(2);
                            keyRegParams = gson.fromJson(jsonParams, KeyRegParams.class);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        keyReg(json, keyRegParams, callbackContext);
                    } catch (Exception e) {
                        sendError(callbackContext, "Ошибка keyReg");
                    }
                });
                result = true;
                break;
            case "actionOnline":
                cordova.getThreadPool().execute(() -> {
                    try {
                        // Index 1 holds the whole ActionParams JSON. A missing index keeps the
                        // default object, and a JSON syntax error reaches the outer catch.
                        ActionParams actionParams = new ActionParams();
                        try {
                            String json = args.getString(1);
                            actionParams = gson.fromJson(json, ActionParams.class);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        actionOnline(actionParams, callbackContext);
                    } catch (Exception e) {
                        sendError(callbackContext, "Ошибка actionOnline");
                    }
                });
                result = true;
                break;
            case "confirmOffline":
                cordova.getThreadPool().execute(() -> {
                    try {
                        // Same parsing as actionOnline; confirmOffline additionally reads qrValue
                        // from the parsed object.
                        ActionParams actionParams = new ActionParams();
                        try {
                            String json = args.getString(1);
                            actionParams = gson.fromJson(json, ActionParams.class);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        confirmOffline(actionParams, callbackContext);
                    } catch (Exception e) {
                        sendError(callbackContext, "Ошибка confirmOffline");
                    }
                });
                result = true;
                break;
            case "deleteKeys":
                cordova.getThreadPool().execute(() -> {
                    try {
                        // deleteKeys takes nothing beyond the logging flag and removes every
                        // listed key, with no password check.
                        deleteKeys(callbackContext);
                    } catch (Exception e) {
                        sendError(callbackContext, "Ошибка deleteKeys");
                    }
                });
                result = true;
                break;
            case "unsubscribePush":
                cordova.getThreadPool().execute(() -> {
                    try {
                        String pass = null;
                        try {
                            pass = args.getString(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        unsubscribePush(pass, callbackContext);
                    } catch (Exception e) {
                        sendError(callbackContext, "Ошибка unsubscribePush");
                    }
                });
                result = true;
                break;
            case "getListKeys":
                cordova.getThreadPool().execute(() -> {
                    try {
                        getListKeys(callbackContext);
                    } catch (Exception e) {
                        sendError(callbackContext, "Ошибка getListKeys");
                    }
                });
                result = true;
                break;
            case "checkUserKey":
                cordova.getThreadPool().execute(() -> {
                    try {
                        // Index 1 is the password and index 2 the user ID to match against
                        // KeyInfo.getUserId.
                        String pass = null;
                        String userId = null;
                        try {
                            pass = args.getString(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            userId = args.getString(2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        checkUserKey(pass, userId, callbackContext);
                    } catch (Exception e) {
                        sendError(callbackContext, "Ошибка checkUserKey");
                    }
                });
                result = true;
                break;
            case "unsubscribeUserPush":
                cordova.getThreadPool().execute(() -> {
                    try {
                        // Same argument order as checkUserKey: password at index 1, user ID at
                        // index 2.
                        String pass = null;
                        String userId = null;
                        try {
                            pass = args.getString(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            userId = args.getString(2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        unsubscribeUserPush(pass, userId, callbackContext);
                    } catch (Exception e) {
                        sendError(callbackContext, "Ошибка unsubscribeUserPush");
                    }
                });
                result = true;
                break;
            case "deleteUserKey":
                cordova.getThreadPool().execute(() -> {
                    try {
                        // deleteUserKey needs only the user ID at index 1; no password is
                        // submitted before deletion.
                        String userId = null;
                        try {
                            userId = args.getString(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        deleteUserKey(userId, callbackContext);
                    } catch (Exception e) {
                        sendError(callbackContext, "Ошибка deleteUserKey");
                    }
                });
                result = true;
                break;
        }
        // Returned synchronously; every queued case has set it to true.
        return result;
    }

    /*****************************
     **** Plugin API methods *****
     *****************************/


    /**
     * Удаление устаревших ключей
     *
     * @param callbackContext объект с callback-методами для Cordova
     */
    public void deleteExpiredKeys(CallbackContext callbackContext) {
        // Keys are listed asynchronously, and each key is then imported from storage so that its
        // expiration date can be read and compared with the current time.
        payControl.listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keysInfo) {
                Log.i("Ключей найдено: " + keysInfo.length);
                // With zero keys the loop below does not run, so this is the only result sent.
                if (keysInfo.length == 0) {
                    sendSuccess(callbackContext, "Ключей в базе нет, удалять нечего");
                }

                for (int i = 0; i < keysInfo.length; i++) {
                    Log.d("ID ключа: " + keysInfo[i].getKeyID());
                    // The expiration date is read from the imported PCKey, not from the KeyInfo
                    // entry.
                    PCKey key = payControl.importFromStorage(keysInfo[i].getKeyID());
                    String expirationData = key.getExpirationDate();
                    Date date = null;
                    try {
                        // The pattern is day.month.year with dot separators. A string that does
                        // not fit makes parse throw, which sends a parse error for that key while
                        // the loop goes on. The parsed Date is midnight at the start of that day
                        // in the device's time zone, so the key counts as expired from that moment
                        // onward.
                        date = new SimpleDateFormat("dd.MM.yyyy").parse(expirationData);
                        Date dateNow = new Date();
                        if (dateNow.after(date)) {
                            Log.w("Срок действия ключа истёк");
                            // The loop variable keeps changing, so its value is copied into a
                            // final local that the anonymous delete callback can capture.
                            final int index = i;
                            payControl.deleteKey(key.getKeyId(), new PCSimpleCallback() {
                                @Override
                                public void success() {
                                    Log.i("Удаление ключа с истёкшим сроком действия прошло успешно");
                                    // Only the delete callback of the last listed key sends the
                                    // completion message. For example, with three keys where the
                                    // third is expired, the message goes out when the delete with
                                    // index 2 succeeds; if the third is not expired, the branch
                                    // below sends it during the third pass.
                                    if (index == keysInfo.length - 1) {
                                        sendSuccess(callbackContext, "Все ключи с истёкшим expirationDate были удалены");
                                    }
                                }

                                @Override
                                public void error(PCError pcError) {
                                    sendError(callbackContext, "Ошибка при удалении ключа: " + pcError.getMessage());
                                }
                            });
                        } else if (i == keysInfo.length - 1) {
                            // Covers the case where the last listed key is still valid and
                            // therefore has no delete callback to report completion.
                            sendSuccess(callbackContext, "Все ключи с истёкшим expirationDate были удалены");
                        }
                    } catch (Exception e) {
                        sendError(callbackContext, "Ошибка при парсинге даты: " + e.getMessage());
                    }
                }
            }

            @Override
            public void error(PCError pcError) {
                sendError(callbackContext, "Ошибка при поиске ключей в хранилище: " + pcError.getMessage());
            }
        });
    }

    /**
     * Применение функции getKeysCount для подсчёта количества ключей,
     * хранимых во внутренней памяти
     *
     * @param callbackContext объект с callback-методами для Cordova
     */
    public void countKeysInStore(CallbackContext callbackContext) {
        // getKeysCount returns synchronously; the count is sent to JavaScript as its decimal
        // string, for example "3", while the longer message only goes to the log.
        int keyCount = payControl.getKeysCount();
        sendSuccess(callbackContext, "Ключей в базе: " + keyCount, String.valueOf(keyCount));
    }

    /**
     * Проверка, есть ли среди ключей в хранилище ключ с переданным паролем
     *
     * @param keyPassword пароль ключа, который приложение отправляет через метод проверки
     * @param callbackContext объект с callback-методами для Cordova
     */
    public void checkKeyPassword(final String keyPassword, CallbackContext callbackContext) {
        payControl.listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keysInfo) {
                Log.i("Ключей найдено: " + keysInfo.length);
                if (keysInfo.length == 0) {
                    // JavaScript receives the string "false" here; the loop below does not run for
                    // an empty array.
                    sendSuccess(callbackContext, "Ключей в базе нет", String.valueOf(false));
                }
                for (int i = 0; i < keysInfo.length; i++) {
                    Log.d("ID ключа: " + keysInfo[i].getKeyID());
                    // Each listed key is imported separately so that the same password can be
                    // submitted to it.
                    PCKey myKey = payControl.importFromStorage(keysInfo[i].getKeyID());
                    // Captured for the error callback, which compares it with the last index to
                    // decide when to give up.
                    final int index = i;
                    // Every stored key is tried with the same password, and a match answers with
                    // the string "true". The string "false" is sent from the error callback of the
                    // last listed key, or above when there is no key.
                    myKey.submitPassword(keyPassword, new PCSimpleCallback() {
                        @Override
                        public void success() {
                            sendSuccess(callbackContext, "Найден ключ, для которого переданный пароль подошёл", String.valueOf(true));
                        }

                        @Override
                        public void error(PCError pcError) {
                            Log.w("Ошибка при подтверждении пароля: " + pcError.getMessage());
                            if (index == keysInfo.length - 1) {
                                sendSuccess(callbackContext, "Ни к одному ключу в хранилище пароль не подошёл", String.valueOf(false));
                            }
                        }
                    });
                }
            }

            @Override
            public void error(PCError pcError) {
                sendError(callbackContext, "Ошибка при поиске ключей в хранилище: " + pcError.getMessage());
            }
        });
    }

    /**
     * Проверка, есть ли у найденного ключа правильно зарегистрированный пуш-токен и при необходимости его перерегистрация
     *
     * @param keyPassword Пароль ключа, передаваемый из приложения с помощью метода.
     * @param pushToken Пуш-токен, передаваемый из приложения с помощью метода.
     * @param callbackContext Объект с callback-методами для Cordova.
     */
    public void checkPushToken(final String keyPassword, final String pushToken, CallbackContext callbackContext) {
        // Both checks run before any SDK call, so a missing argument at index 1 or 2 gives an
        // immediate error.
        if (keyPassword == null) {
            sendError(callbackContext, "Пароль не был передан");
            return;
        }

        if (pushToken == null) {
            sendError(callbackContext, "Пуш-токен не был передан");
            return;
        }

        payControl.listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keysInfo) {
                Log.i("Ключей найдено: " + keysInfo.length);
                if (keysInfo.length == 0) {
                    sendSuccess(callbackContext, "Ключей в базе нет");
                }
                for (KeyInfo keyInfo : keysInfo) {
                    Log.d("ID ключа: " + keyInfo.getKeyID());
                    // A key whose registered token differs from the one passed in is
                    // re-registered; a matching key only produces a success message.
                    if (!keyInfo.getRegisteredPushToken().equals(pushToken)) {
                        Log.d("Пуш-токен для ключа не совпадает с актуальным токеном для устройства. Требуется повторная регистрация ключей");
                        // The key is imported only in the mismatch branch, because the password
                        // and server steps need a PCKey rather than a KeyInfo.
                        final PCKey key = payControl.importFromStorage(keyInfo.getKeyID());
                        key.submitPassword(keyPassword, new PCSimpleCallback() {
                            @Override
                            public void success() {
                                Log.i("Пароль был успешно подтверждён");
                                // Called only from the password success callback, so the new token
                                // is sent for a key whose password was accepted. The final answer
                                // comes from the server registration result.
                                payControl.doRegisterDevice(key, pushToken, new PCISSimpleCallback() {
                                    @Override
                                    public void success() {
                                        sendSuccess(callbackContext, "Регистрация токена устройства для пушей прошла успешно");
                                    }

                                    @Override
                                    public void error(PCISError pcisError) {
                                        // The HTTP payload and the SDK message are joined with no
                                        // separator.
                                        sendError(callbackContext, "Ошибка при регистрации токена устройства для пушей: " + pcisError.getHTTPPayload() + pcisError.getMessage());
                                    }
                                });
                            }

                            @Override
                            public void error(PCError pcError) {
                                sendError(callbackContext, "Ошибка при подтверждении пароля: " + pcError.getMessage());
                            }
                        });
                    } else {
                        sendSuccess(callbackContext, "Пуш-токен для ключа совпадает с актуальным токеном для устройства");
                    }
                }
            }

            @Override
            public void error(PCError pcError) {
                sendError(callbackContext, "Ошибка при поиске ключей в хранилище: " + pcError.getMessage());
            }
        });
    }

    /**
     * Проверка, есть ли у найденных ключей открытые ключи
     *
     * @param oldPassword Пароль ключа, из приложения предоставляется.
     * @param newPassword Новый пароль ключа.
     * @param callbackContext Объект с callback-методами для Cordova.
     */
    public void checkPublicKey(final String oldPassword, final String newPassword, CallbackContext callbackContext) {
        payControl.listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keysInfo) {
                Log.i("Ключей найдено: " + keysInfo.length);
                if (keysInfo.length == 0) {
                    sendSuccess(callbackContext, "Ключей в базе нет");
                }
                for (KeyInfo keyInfo : keysInfo) {
                    Log.d("ID ключа: " + keyInfo.getKeyID());
                    // Only keys with no public key go through the update chain: submit the current
                    // password, register the public key on the server, then change the password
                    // with updatePassword.
                    if (keyInfo.getPublicKey() == null) {
                        // Актуализация открытого ключа
                        Log.d("Актуализация открытого ключа");
                        final PCKey key = payControl.importFromStorage(keyInfo.getKeyID());
                        key.submitPassword(oldPassword, new PCSimpleCallback() {
                            @Override
                            public void success() {
                                Log.i("Пароль был успешно подтверждён");
                                // The server registration uses the key already unlocked by the old
                                // password.
                                payControl.doRegisterPublicKey(key, new PCISSimpleCallback() {
                                    @Override
                                    public void success() {
                                        Log.i("Регистрация открытого ключа прошла успешно");
                                        // Сохранение ключа в хранилище с новым значением открытого ключа
                                        Log.d("Сохранение ключа в хранилище с новым значением окрытого ключа");
                                        // This runs only after the server has accepted the public
                                        // key. If the password submission or the registration
                                        // fails, this step is never reached and an error is sent.
                                        key.updatePassword(oldPassword, newPassword, new PCSimpleCallback() {
                                            @Override
                                            public void success() {
                                                sendSuccess(callbackContext, "Новое значение открытого ключа установлено");
                                            }

                                            @Override
                                            public void error(PCError pcError) {
                                                sendError(callbackContext, "Ошибка при установлении ногово значения открытого ключа: " + pcError.getMessage());
                                            }
                                        });
                                    }

                                    @Override
                                    public void error(PCISError pcisError) {
                                        sendError(callbackContext, "Ошибка при регистрации открытого ключа: " + pcisError.getMessage());
                                    }
                                });
                            }

                            @Override
                            public void error(PCError pcError) {
                                sendError(callbackContext, "Ошибка при подтверждении пароля: " + pcError.getMessage());
                            }
                        });
                    } else {
                        // Keys that already have a public key produce only a success message.
                        sendSuccess(callbackContext, "Актуализация открытого ключа не требуется");
                    }
                }
            }

            @Override
            public void error(PCError pcError) {
                sendError(callbackContext, "Ошибка при поиске ключей в хранилище: " + pcError.getMessage());
            }
        });
    }

    /**
     * Регистрация импортированного ключа, полученного из XML
     *
     * @param xml Полученный ключ, в формате XML.
     * @param keyRegParams Дополнительные параметры регистрации ключа:
     *                     - keyPassword - текущий пароль ключа, которолно должен быть правильно передан.
     *                     - canReplace - true - замена ключа, если есть ключ с тем же PayControl UserId,
     *                       false - ключ не будет заменён.
     *                     - deviceToken - токен устройства для отправки пушей.
     *                     - newKeyPassword - новый пароль ключа, с помощью которого он будет сохранятсья
     *                       в локальном хранилище. Если не задан, то используется прежний.
     *                     - activationCode - код активации ключа в случае его пошаговой активации.
     * @param callbackContext Объект с callback-методами для Cordova.
     */
    public void keyReg(String xml, final KeyRegParams keyRegParams, CallbackContext callbackContext) {
        Log.d("Импорт ключа из XML");
        // importFromXML returns null when it cannot build a key from the given text, including the
        // empty-string default from execute.
        final PCKey key = payControl.importFromXML(xml);

        if (key == null) {
            sendError(callbackContext, "Ключ не был передан");
            return;
        }

        // The password from keyRegParams must unlock the imported key before the store is
        // searched; a wrong password ends keyReg with an error.
        key.submitPassword(keyRegParams.keyPassword, new PCSimpleCallback() {
            @Override
            public void success() {
                Log.i("Пароль был успешно подтверждён");

                // Поиск ключа в хранилище с таким же PayControl UserId
                Log.d("Поиск ключа в хранилище с таким же PayControl UserId");
                payControl.listKeys(new PCListKeysCallback() {
                    @Override
                    public void success(KeyInfo[] keysInfo) {
                        Log.i("Ключей найдено: " + keysInfo.length);
                        // Stays empty unless a stored key has the same user ID and canReplace is
                        // true; keyRegFinal deletes an old key only when this is non-empty. With
                        // two stored keys for the same user, the one listed later wins.
                        String replaceId = "";
                        for (KeyInfo keyInfo : keysInfo) {
                            Log.d("ID ключа: " + keyInfo.getKeyID());
                            // The stored key's user ID is compared with the imported key's user ID
                            // using equals.
                            if (keyInfo.getUserId().equals(key.getUserId())) {
                                if (keyRegParams.canReplace) {
                                    Log.v("Ключ будет заменён");
                                    replaceId = keyInfo.getKeyID();
                                } else {
                                    Log.w("Ключ не будет заменён");
                                }
                            }
                        }

                        // Объединение с полученной второй частью ключа (при пошаговой активации)
                        if (key.isCompleted() == 20) {
                            // combineKey returns 0 on success. Any other code is wrapped in a
                            // PCError only to get its message, and ends keyReg.
                            int r = key.combineKey(keyRegParams.activationCode);
                            // Returning here stops keyReg before any server registration and
                            // before the key is stored.
                            if (r == 0) {
                                Log.i("Объединение со второй частью ключа прошло успешно");
                            } else {
                                sendError(callbackContext, "Ошибка при объединении ключа: " + new PCError(r).getMessage());
                                return;
                            }
                        }

                        // The interaction server address comes from the imported key. It may be
                        // null or empty; the fingerprint branch tests for both, pushIdReg only for
                        // null.
                        String ISURL = key.getInteractionExternalURL();

                        if (key.isWithFingerPrint()) {
                            Log.d("Формирование отпечатка устройства");
                            // The fingerprint is computed before the URL check so that it can be
                            // logged for manual registration when no address is set.
                            String fingerPrint = payControl.getFingerPrint(8);
                            // Without a URL the fingerprint is only written to the log for manual
                            // registration, no further registration step is started, and keyReg
                            // ends with an error.
                            if (ISURL == null || ISURL.isEmpty()) {
                                Log.i("Отпечаток устройства для ручной регистрации: " + fingerPrint);
                                sendError(callbackContext, "Не задан адрес сервера взаимодействия");
                            } else {
                                Log.d("Регистрация отпечатка устройства");
                                // replaceId was reassigned in the loop, so a final copy is needed
                                // for capture by the callback.
                                final String replaceKeyId = replaceId;
                                payControl.doRegisterFingerprint(key, fingerPrint, new PCISSimpleCallback() {
                                    @Override
                                    public void success() {
                                        Log.i("Регистрация отпечатка устройства прошла успешно");
                                        // The chain continues to push and public-key registration
                                        // only after the fingerprint is accepted by the server.
                                        pushIdReg(ISURL, keyRegParams, key, replaceKeyId, callbackContext);
                                    }

                                    @Override
                                    public void error(PCISError pcisError) {
                                        sendError(callbackContext, "Ошибка при регистрации отпечатка устройства: " + pcisError.getMessage());
                                    }
                                });
                            }
                        } else {
                            // Keys without fingerprint use go straight to push registration with
                            // the same replacement ID.
                            pushIdReg(ISURL, keyRegParams, key, replaceId, callbackContext);
                        }
                    }

                    @Override
                    public void error(PCError pcError) {
                        sendError(callbackContext, "Ошибка при поиске ключа в хранилище: " + pcError.getMessage());
                    }
                });
            }

            @Override
            public void error(PCError pcError) {
                sendError(callbackContext, "Ошибка при подтверждении пароля: " + pcError.getMessage());
            }
        });
    }

    /**
     * Регистрация пуш-уведомлений и открытого ключа, а также сохранение импортированного ключа в хранилище.
     *
     * @param ISURL Адрес, на который необходимо отправлять данные по ключу.
     * @param keyRegParams Параметры регистрации ключа.
     * @param key Объект ключа типа PCKey, полученный из API ключа.
     * @param replaceId ID замененного ключа, если таковой присутствует.
     * @param callbackContext Объект с callback-методами для Cordova.
     */
    private void pushIdReg(String ISURL, KeyRegParams keyRegParams, final PCKey key, final String replaceId, CallbackContext callbackContext) {
        // Регистрация токена устройства для пушей
        if (ISURL != null) {
            // An empty ISURL is not null, so it passes the outer check; only a null URL skips push
            // registration and ends keyReg with an error. A missing device token ends the chain
            // before any server call.
            if (keyRegParams.deviceToken == null) {
                sendError(callbackContext, "Пуш-токен не был передан");
            } else {
                Log.i("Был передан пуш-токен");
                // The device token from keyRegParams is the push token that keyRegFinal registers.
                keyRegFinal(key, keyRegParams.deviceToken, ISURL, replaceId, keyRegParams, callbackContext);
            }
        } else {
            sendError(callbackContext, "Не задан адрес сервера взаимодействия");
        }
    }

    /**
     * Last stage of keyReg. It registers the device token, then the public key, then deletes any
     * replaced key, and finally stores the imported key under a chosen name and password. Each
     * server step starts only from the success callback of the step before it, and the key is
     * stored only after both registrations succeed.
     */
    private void keyRegFinal(final PCKey key, final String pushTokenString, final String ISURL, final String replaceId, final KeyRegParams keyRegParams, CallbackContext callbackContext) {
        Log.d("Регистрация токена устройства для пушей");
        payControl.doRegisterDevice(key, pushTokenString, new PCISSimpleCallback() {
            @Override
            public void success() {
                Log.i("Регистрация токена устройства для пушей прошла успешно");
                // Регистрация открытого ключа, если это необходимо
                Log.d("Регистрация открытого ключа");
                if (ISURL != null) {
                    payControl.doRegisterPublicKey(key, new PCISSimpleCallback() {
                        @Override
                        public void success() {
                            Log.i("Регистрация открытого ключа прошла успешно");
                            // Сохранение ключа
                            Log.d("Сохранение ключа");

                            // удаление старого ключа, если это необходимо
                            if (!replaceId.isEmpty()) {
                                Log.d("Удаление старого ключа");
                                // Deleting the replaced key is asynchronous and its success only
                                // logs; the answer to JavaScript comes from key.store below, which
                                // runs without waiting for this callback.
                                payControl.deleteKey(replaceId, new PCSimpleCallback() {
                                    @Override
                                    public void success() {
                                        Log.i("Удаление старого ключа прошло успешно");
                                    }

                                    @Override
                                    public void error(PCError pcError) {
                                        sendError(callbackContext, "Ошибка при удалении старого ключа: " + pcError.getMessage());
                                    }
                                });
                            }

                            String keyName;
                            // Without a given name, one is built as "PCKey-", six digits for
                            // two-digit year, month and day, a dash, then a random 36-character
                            // UUID.
                            if (keyRegParams.newKeyName == null) {
                                Date datetime = new Date();
                                SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
                                keyName = "PCKey-" + formatter.format(datetime) + "-" + UUID.randomUUID().toString();
                                Log.v("Название ключа было установлено автоматически: " + keyName);
                            } else {
                                keyName = keyRegParams.newKeyName;
                                Log.v("Используется переданное название ключа: " + keyName);
                            }

                            String password;
                            // Without a new password the key is stored under the same password
                            // that unlocked it in keyReg.
                            if (keyRegParams.newKeyPassword == null) {
                                password = keyRegParams.keyPassword;
                                Log.v("Новый пароль такой же, как и старый");
                            } else {
                                password = keyRegParams.newKeyPassword;
                                Log.v("Пароль будет заменён на новый");
                            }

                            // store returns 0 on success; any other code is wrapped in a PCError
                            // only to get its message.
                            int r = key.store(keyName, password);
                            if (r == 0) {
                                sendSuccess(callbackContext, "Ключ успешно добавлен");
                            } else {
                                sendError(callbackContext, "ошибка при сохранении ключа: " + new PCError(r).getMessage());
                            }
                            // Logged after the result is sent, so the count includes the newly
                            // stored key when storing succeeded.
                            Log.d("Ключей в базе: " + payControl.getKeysCount());
                        }

                        @Override
                        public void error(PCISError pcisError) {
                            sendError(callbackContext, "Ошибка при регистрации открытого ключа: " + pcisError.getMessage());
                        }
                    });
                }
            }

            @Override
            public void error(PCISError pcisError) {
                sendError(callbackContext, "Ошибка при регистрации токена устройства для пушей: " + pcisError.getHTTPPayload() + pcisError.getMessage());
            }
        });
    }

     /**
     * Метод для подтверждения или отклонения транзакции онлайн.
     *
     * @param actionParams Параметры метода, необходимые для подтверждения/отклонения транзакции.
     * @param callbackContext Объект с callback-методами для Cordova.
     */
    public void actionOnline(final ActionParams actionParams, CallbackContext callbackContext) {
        // A null transactionId widens confirm and decline to every transaction of the key. In that
        // case actionFinal sends no per-transaction result from the server.
        if (actionParams.transactionId == null) {
            Log.i("Действие " + actionParams.actionTag + " будет выполнено для всех транзакций, привязанных к ключу");
        } else {
            Log.v("docId: " + actionParams.transactionId);
        }

        // actionTag is both validated here and passed on to actionFinal as the action. Only the
        // four tags below are accepted, so "offline" can never reach actionFinal by this path.
        final String action = actionParams.actionTag;

        if (!action.equals("confirm") && !action.equals("decline") &&
                !action.equals("getTransactionsList") && !action.equals("getTransactionData")) {
            sendError(callbackContext, "Неверный actionTag: " + action);
            return;
        }

        Log.v(action + "Online");

        // Поиск ключа в хранилище с переданным userId
        payControl.listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keysInfo) {
                // An empty store sends an error here; the loop does not run, and the keyCount test
                // further down stops a second error.
                int keyCount = keysInfo.length;
                if (keyCount == 0) {
                    sendError(callbackContext, "Нет сохранённых ключей");
                }
                Log.i("Ключей найдено: " + keyCount);

                boolean found = false;
                for (int i = 0; i < keysInfo.length; i++) {
                    // Only keys whose user ID equals actionParams.userId are used; a null userId
                    // in the parameters matches no key.
                    if (keysInfo[i].getUserId().equals(actionParams.userId)) {
                        found = true;
                        final PCKey key = payControl.importFromStorage(keysInfo[i].getKeyID());
                        key.submitPassword(actionParams.keyPassword, new PCSimpleCallback() {
                            @Override
                            public void success() {
                                Log.i("Пароль был успешно подтверждён");

                                Log.d("Получение списка транзакций");
                                // The transaction list is fetched for every accepted tag, because
                                // the getTransactionsList tag answers straight from it and the
                                // others pick transactions from it.
                                payControl.doGetTransactionsList(key, new PCISListTransactionsCallback() {
                                    @Override
                                    public void success(String[] transactionIds) {
                                        int transactionCount = transactionIds.length;
                                        Log.i("Транзакций получено: " + transactionCount);
                                        if (actionParams.actionTag.equals("getTransactionsList")) {
                                            // Gson turns the ID array into JSON array text, for
                                            // example ["a","b"], which is sent both in the log
                                            // message and as the data.
                                            String json = gson.toJson(transactionIds);
                                            sendSuccess(callbackContext, "Список транзакций сформирован: " + json, json);
                                        } else {
                                            // With no active transactions the answer is a success
                                            // and the loop below does nothing. A requested ID that
                                            // is not in the list gives an error.
                                            if (transactionCount == 0) {
                                                sendSuccess(callbackContext, "Нет активных транзакций");
                                            } else if (actionParams.transactionId != null && !Arrays.asList(transactionIds).contains(actionParams.transactionId)) {
                                                sendError(callbackContext, "Транзакция не найдена среди активных: " + actionParams.transactionId);
                                            }

                                            for (final String transactionID : transactionIds) {
                                                // A null transactionId lets every ID through.
                                                // Otherwise only the equal one passes: with IDs A
                                                // and B and transactionId B, A is only logged and
                                                // B's data is fetched.
                                                if ((actionParams.transactionId == null) || transactionID.equals(actionParams.transactionId)) {
                                                    Log.d("Получение данных для транзакции " + transactionID);
                                                    payControl.doGetTransactionData(key, transactionID, new PCISTransactionDataCallback() {
                                                        @Override
                                                        public void success(Transaction transaction) {
                                                            Log.i("Данные транзакции получены успешно");

                                                            // getTransactionData returns the transaction text as
                                                            // data; confirm and decline go on to code
                                                            // calculation in actionFinal.
                                                            if (actionParams.actionTag.equals("getTransactionData")) {
                                                                String msg = transaction.getTransactionText();
                                                                sendSuccess(callbackContext, "Данные о транзакции: " + msg, msg);
                                                            } else {
                                                                actionFinal(transaction, action, key, transactionID, actionParams, callbackContext);
                                                            }
                                                        }

                                                        @Override
                                                        public void error(PCISError pcisError) {
                                                            sendError(callbackContext, "Ошибка при получении данных транзакции: " + pcisError.getHTTPPayload() + pcisError.getMessage());
                                                        }
                                                    });
                                                } else {
                                                    Log.w("Не подходящий ID транзакции: " + transactionID);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void error(PCISError pcisError) {
                                        sendError(callbackContext, "Ошибка при получении списка транзакций: " + pcisError.getHTTPPayload() + pcisError.getMessage());
                                    }
                                });
                            }

                            @Override
                            public void error(PCError pcError) {
                                sendError(callbackContext, "Ошибка при подтверждении пароля: " + pcError.getMessage());
                            }
                        });
                    }
                }
                if (keyCount != 0 && !found) {
                    sendError(callbackContext, "Нет ключа с переданным userId");
                }
            }

            @Override
            public void error(PCError pcError) {
                sendError(callbackContext, "Ошибка при поиске ключа в хранилище: " + pcError.getMessage());
            }
        });
    }

    /**
     * Метод для подтверждения или распечатывания параметров транзакции, полученной онлайн.
     *
     * @param transaction Транзакция, полученная онлайн.
     * @param action Действие, выполняемое с транзакцией.
     * @param key Ключ, котоырй привязан к транзакции.
     * @param transactionID ID транзакции.
     * @param actionParams Параметры метода, необходимые для подтверждения/отклонения транзакции.
     * @param callbackContext Объект с callback-методами для Cordova.
     * @return Всегда возвращает true.
     */
    public boolean actionFinal(final Transaction transaction, final String action, final PCKey key,
                               final String transactionID, final ActionParams actionParams,
                               CallbackContext callbackContext) {

        Log.d("Вычисление кода действия");
        int currentCodeLength = 0;
        // A negative configured length leaves 0, so -1 becomes 0 while 8 stays 8. The same value
        // is used for confirmation and decline codes.
        if (transaction.getConfirmationCodeLength() > -1) {
            currentCodeLength = transaction.getConfirmationCodeLength();
        }

        // Final copy so the anonymous callbacks below can read the length.
        final int codeLen = currentCodeLength;
        switch (action) {
            // "offline" shares the confirmation code path. It arrives only through confirmOffline,
            // since actionOnline rejects that tag.
            case "offline":
            case "confirm":
                payControl.calculateConfirmationCode(key, transaction, currentCodeLength, new PCCalculateConfirmationCodeCallback() {
                    @Override
                    public void success(String shortCode, String fullCode) {
                        // Длина 0 или 64 означает полный код, от 6 до 10 - укороченный
                        if (codeLen != 0 && codeLen != 64) {
                            if (codeLen >= 6 && codeLen <= 10) {
                                Log.i("Укороченный код подтверждения вычислен");
                            }
                        } else {
                            Log.i("Полный код подтверждения вычислен");
                        }

                        // The offline tag returns the short code as data and makes no server call;
                        // signing and sending happen only for other tags.
                        if (actionParams.actionTag.equals("offline")) {
                            sendSuccess(callbackContext, "Код для оффлайн подтверждения транзакции вычислен", shortCode);
                        } else {
                            // Если имеется открытый ключ, то подписываем транзакцию
                            if (key.getPublicKey() != null) {
                                Log.d("Вычисление подписи");
                                payControl.calculateSignature(key, transaction, new PCCalculateSignatureCallback() {
                                    @Override
                                    public void success(String signature) {
                                        Log.i("Подпись вычислена");
                                        // Подтверждение онлайн
                                        Log.d("Подтверждение онлайн");

                                        // This runs only where actionTag is not "offline", so the
                                        // right-hand test holds and the full code with its
                                        // signature is sent.
                                        if ((actionParams.actionTag.equals("offline") && ((transaction.getTypeConfirmation() == PayControl.TypeConfirmation.OnlinePush) || (transaction.getTypeConfirmation() == PayControl.TypeConfirmation.OnlineUrl))) ||
                                                !actionParams.actionTag.equals("offline")) {
                                            // The full code, not the short one, is sent together
                                            // with the signature computed above.
                                            payControl.doSendConfirmationCodeByPush(key, transactionID, fullCode, signature, new PCISSimpleCallback() {
                                                @Override
                                                public void success() {
                                                    Log.i("Транзакция успешно подтверждена");

                                                    if (actionParams.transactionId != null) {
                                                        sendSuccess(callbackContext, "Транзакция успешно подтверждена");
                                                    }
                                                }

                                                @Override
                                                public void error(PCISError pcisError) {
                                                    String msg = "Ошибка при подтверждении онлайн: " + pcisError.getHTTPPayload() + pcisError.getMessage();
                                                    Log.w(msg);
                                                    // Server errors are reported to JavaScript only for
                                                    // a single requested transaction; otherwise they are
                                                    // only logged.
                                                    if (!actionParams.actionTag.equals("offline")) {
                                                        if (actionParams.transactionId != null) {
                                                            sendError(callbackContext, msg);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void error(PCError pcError) {
                                        sendError(callbackContext, "Ошибка при вычислении подписи: " + pcError.getMessage());
                                    }
                                });
                            } else {
                                sendError(callbackContext, "Нет открытого ключа для подписи транзакции");
                            }
                        }
                    }

                    @Override
                    public void error(PCError pcError) {
                        sendError(callbackContext, "Ошибка при вычислении кода подтверждения: " + pcError.getMessage());
                    }
                });
                break;
            case "decline":
                // Decline uses the same code length but needs no public key or signature; only the
                // full decline code is sent to the server.
                payControl.calculateDeclineCode(key, transaction, currentCodeLength, new PCCalculateDeclineCodeCallback() {
                    @Override
                    public void success(String shortCode, String fullCode) {
                        // Длина 0 или 64 означает полный код, от 6 до 10 - укороченный
                        if (codeLen != 0 && codeLen != 64) {
                            if (codeLen >= 6 && codeLen <= 10) {
                                Log.i("Укороченный код откзаза вычислен");
                            }
                        } else {
                            Log.i("Полный код откзаза вычислен");
                        }

                        // Отказ онлайн
                        Log.d("Отказ онлайн");
                        payControl.doSendDeclineCodeByPush(key, transactionID, fullCode, new PCISSimpleCallback() {
                            @Override
                            public void success() {
                                Log.i("Транзакция успешно отказана");

                                if (actionParams.transactionId != null) {
                                    // Sends no data, so JavaScript's success callback gets no
                                    // message text.
                                    sendSuccess(callbackContext);
                                }
                            }

                            @Override
                            public void error(PCISError pcisError) {
                                String msg = "Ошибка при отказе онлайн: " + pcisError.getHTTPPayload() + pcisError.getMessage();
                                Log.e(msg);
                                if (actionParams.transactionId != null) {
                                    sendError(callbackContext, msg);
                                }
                            }
                        });
                    }

                    @Override
                    public void error(PCError pcError) {
                        sendError(callbackContext, "Ошибка при вычислении кода отказа: " + pcError.getMessage());
                    }
                });
                break;
            default:
                // Reached for any other tag coming from confirmOffline, for example
                // "getTransactionData", which has no offline handling here.
                sendError(callbackContext, "Ошибка при определении действия");
                break;
        }

        // Always true; the callers shown ignore the value, and results travel only through
        // callbackContext.
        return true;
    }


    /**
     * Метод подтверждения либо отказа транзакции в режиме offline.
     *
     * @param actionParams Параметры метода, необходимые для подтверждения/отклонения транзакции.
     * @param callbackContext Объект с callback-методами для Cordova.
     * @return Всегда возвращает true.
     */
    public boolean confirmOffline(final ActionParams actionParams, CallbackContext callbackContext) {
        // The QR value is turned into a Transaction first; the store is searched for a key only
        // after that succeeds.
        payControl.getTransactionInfo(actionParams.qrValue, new PCTransactionInfoCallback() {
            @Override
            public void success(final Transaction transaction) {
                Log.i("Данные о транзакции получены: " + transaction);

                // Поиск ключа в хранилище с переданным userId
                payControl.listKeys(new PCListKeysCallback() {
                    @Override
                    public void success(KeyInfo[] keysInfo) {
                        int keyCount = keysInfo.length;
                        if (keyCount == 0) {
                            // As in actionOnline, an empty store gives this error and the keyCount
                            // test below prevents a second one.
                            sendError(callbackContext, "Нет сохранённых ключей");
                        }
                        Log.i("Ключей найдено: " + keyCount);

                        boolean found = false;
                        for (int i = 0; i < keysInfo.length; i++) {
                            if (keysInfo[i].getUserId().equals(actionParams.userId)) {
                                found = true;
                                final PCKey key = payControl.importFromStorage(keysInfo[i].getKeyID());
                                key.submitPassword(actionParams.keyPassword, new PCSimpleCallback() {
                                    @Override
                                    public void success() {
                                        Log.i("Пароль был успешно подтверждён");

                                        // The transaction ID is taken from the parsed transaction,
                                        // while actionFinal still reads actionParams.transactionId
                                        // to decide whether server results are reported.
                                        actionFinal(transaction, actionParams.actionTag, key, transaction.getTransactionId(), actionParams, callbackContext);
                                    }

                                    @Override
                                    public void error(PCError pcError) {
                                        sendError(callbackContext, "Ошибка при подтверждении пароля: " + pcError.getMessage());
                                    }
                                });
                            }
                        }
                        if (keyCount != 0 && !found) {
                            sendError(callbackContext, "Нет ключа с переданным userId");
                        }
                    }

                    @Override
                    public void error(PCError pcError) {
                        sendError(callbackContext, "Ошибка при поиске ключа в хранилище: " + pcError.getMessage());
                    }
                });
            }

            @Override
            public void error(PCError pcError) {
                sendError(callbackContext, "Ошибка при получении данных о транзакции: " + pcError.getMessage());
            }
        });

        return true;
    }

    /**
     * Удаление всех ключей в локальном хранилище
     *
     * @param callbackContext Объект с callback-методами для Cordova.
     */
    public void deleteKeys(CallbackContext callbackContext) {
        payControl.listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keysInfo) {
                Log.i("Ключей найдено: " + keysInfo.length);
                // An empty store answers here, and the loop below does not run.
                if (keysInfo.length == 0) {
                    sendSuccess(callbackContext, "Ключей в базе нет, удалять нечего");
                }

                Log.d("Удаление всех ключей...");
                for (int i = 0; i < keysInfo.length; i++) {
                    Log.d("ID ключа: " + keysInfo[i].getKeyID());
                    final int index = i;
                    // Deletion is by KeyInfo ID directly, without importing the key or checking a
                    // password.
                    payControl.deleteKey(keysInfo[i].getKeyID(), new PCSimpleCallback() {
                        @Override
                        public void success() {
                            Log.i("Удаление ключа прошло успешно");

                            // The completion message comes only from the last listed key's
                            // callback: with three keys, when the delete with index 2 succeeds.
                            if (index == keysInfo.length - 1) {
                                sendSuccess(callbackContext, "Все ключи удалены");
                            }
                        }

                        @Override
                        public void error(PCError pcError) {
                            sendError(callbackContext, "Ошибка при удалении ключа: " + pcError.getMessage());
                        }
                    });
                }
            }

            @Override
            public void error(PCError pcError) {
                sendError(callbackContext, "Ошибка при поиске ключей в хранилище: " + pcError.getMessage());
            }
        });
    }

    /**
     * Удаление токена устройства для пушей
     *
     * @param keyPassword Пароль ключа, который нужно передавать из приложения с помощью метода.
     * @param callbackContext Объект с callback-методами для Cordova.
     */
    public void unsubscribePush(final String keyPassword, CallbackContext callbackContext) {
        payControl.listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keysInfo) {
                Log.i("Ключей найдено: " + keysInfo.length);
                if (keysInfo.length == 0) {
                    sendSuccess(callbackContext, "Ключей в базе нет");
                }

                for (int i = 0; i < keysInfo.length; i++) {
                    Log.d("ID ключа: " + keysInfo[i].getKeyID());
                    // Each key is imported and tried with the same password, as in
                    // checkKeyPassword.
                    final PCKey myKey = payControl.importFromStorage(keysInfo[i].getKeyID());
                    final int index = i;
                    myKey.submitPassword(keyPassword, new PCSimpleCallback() {
                        @Override
                        public void success() {
                            Log.i("Пароль был успешно подтверждён");

                            // Удаление токена устройства (dummy) для пушей
                            payControl.doRegisterDevice(myKey, "dummy", new PCISSimpleCallback() {
                                @Override
                                public void success() {
                                    sendSuccess(callbackContext, "Удаление токена устройства для пушей прошла успешно");
                                }

                                @Override
                                public void error(PCISError pcisError) {
                                    sendError(callbackContext, "Ошибка при удалении токена устройства для пушей: " + pcisError.getHTTPPayload() + pcisError.getMessage());
                                }
                            });
                        }

                        @Override
                        public void error(PCError pcError) {
                            Log.w("Ошибка при подтверждении пароля: " + pcError.getMessage());
                            // A password failure on an earlier key is only logged; the error goes
                            // out only when the last listed key rejects it.
                            if (index == keysInfo.length - 1) {
                                sendError(callbackContext, "Ни к одному ключу в хранилище пароль не подошёл");
                            }
                        }
                    });
                }
            }

            @Override
            public void error(PCError pcError) {
                sendError(callbackContext, "Ошибка при поиске ключей в хранилище: " + pcError.getMessage());
            }
        });
    }

    /**
     * Получение спика ключей с получением их зарегистрированных данных
     *
     * @param callbackContext Объект с callback-методами для Cordova.
     */
    public void getListKeys(CallbackContext callbackContext) {
        payControl.listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keysInfo) {
                // Вывод списка ключей
                String msg = "";
                // Each entry is key ID, public key, name and user ID on one line of text. An empty
                // store leaves msg empty, and that empty string is sent as data.
                for (int i = 0; i < keysInfo.length; i++) {
                    // The string literal ends with a backslash followed by n, not a newline, so
                    // JavaScript receives that two-character pair after each entry. msg is sent as
                    // data.
                    msg += "KeyID: " + keysInfo[i].getKeyID() + " PublicKey: " + keysInfo[i].getPublicKey()
                            + " KeyName: " + keysInfo[i].getKeyName() + " UserId: " + keysInfo[i].getUserId() + "\\n";
                }
                sendSuccess(callbackContext, "Ключи найдены", msg);
            }

            @Override
            public void error(PCError pcError) {
                sendError(callbackContext, "Ошибка при поиске ключей в хранилище: " + pcError.getMessage());
            }
        });
    }

    /**
     * Проверка наличия ключа с переданным userId
     *
     * @param keyPassword Пароль ключа, который передаётся из приложения.
     * @param userId UserId, переданный в метод из приложения для проверки наличия ключа с таким же userId.
     * @param callbackContext Объект с callback-методами для Cordova.
     */
    public void checkUserKey(final String keyPassword, final String userId, CallbackContext callbackContext) {
        payControl.listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keysInfo) {
                Log.i("Ключей найдено: " + keysInfo.length);

                boolean found = false;
                for (int i = 0; i < keysInfo.length; i++) {
                    // Only keys with an equal user ID are tried with the password; the answer is
                    // the string "true" or "false" as data.
                    if (keysInfo[i].getUserId().equals(userId))
                    {
                        found = true;
                        final PCKey myKey = payControl.importFromStorage(keysInfo[i].getKeyID());
                        myKey.submitPassword(keyPassword, new PCSimpleCallback() {
                            @Override
                            public void success() {
                                sendSuccess(callbackContext, "Найден ключ с тем же userId, для которого переданный пароль подошёл", String.valueOf(true));
                            }

                            @Override
                            public void error(PCError pcError) {
                                Log.w("Ошибка при подтверждении пароля: " + pcError.getMessage());
                                sendSuccess(callbackContext, "При подтверждении ключа произошла ошибка", String.valueOf(false));
                            }
                        });
                    }
                }
                // found is set while looping, before any password callback runs, so it is false
                // only when no user ID matched; the answer is then "false" without any password
                // check.
                if (!found) {
                    sendSuccess(callbackContext, "Нет ключа с переданным userId", String.valueOf(false));
                }
            }

            @Override
            public void error(PCError pcError) {
                sendError(callbackContext, "Ошибка при поиске ключей в хранилище: " + pcError.getMessage());
            }
        });
    }

    /**
     * Удаление токена устройства для пушей по userId
     *
     * Пароль ключа, который передаётся из приложения.
     * UserId, переданный в метод из приложения для проверки наличия ключа с таким же userId.
     */
    public void unsubscribeUserPush(final String keyPassword, final String userId, CallbackContext callbackContext) {
        payControl.listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keysInfo) {
                Log.i("Ключей найдено: " + keysInfo.length);

                boolean found = false;
                for (int i = 0; i < keysInfo.length; i++) {
                    if (keysInfo[i].getUserId().equals(userId))
                    {
                        found = true;
                        // A matching key is imported and unlocked before its push token is
                        // replaced with "dummy", as in unsubscribePush.
                        final PCKey myKey = payControl.importFromStorage(keysInfo[i].getKeyID());
                        myKey.submitPassword(keyPassword, new PCSimpleCallback() {
                            @Override
                            public void success() {
                                Log.i("Пароль был успешно подтверждён");

                                // Удаление токена устройства (dummy) для пушей
                                payControl.doRegisterDevice(myKey, "dummy", new PCISSimpleCallback() {
                                    @Override
                                    public void success() {
                                        sendSuccess(callbackContext, "Удаление токена устройства для пушей прошла успешно");
                                    }

                                    @Override
                                    public void error(PCISError pcisError) {
                                        sendError(callbackContext, "Ошибка при удалении токена устройства для пушей: " + pcisError.getHTTPPayload() + pcisError.getMessage());
                                    }
                                });
                            }

                            @Override
                            public void error(PCError pcError) {
                                Log.w("Ошибка при подтверждении пароля: " + pcError.getMessage());
                                // A wrong password for the matching key is an error here, unlike
                                // in checkUserKey, where it gives the string "false".
                                sendError(callbackContext, "К ключу пользоватля в хранилище пароль не подошёл");
                            }
                        });

                    }


                }
                // No key with the user ID is reported as an error, not as a success.
                if (!found) {
                    sendError(callbackContext, "Ошибка при удалении токена устройства для пушей: нет совпадений по userId");
                }
            }

            @Override
            public void error(PCError pcError) {
                sendError(callbackContext, "Ошибка при поиске ключей в хранилище: " + pcError.getMessage());
            }
        });
    }

    /**
     * Удаление ключей пользователя в хранилище
     *
     * userId, переданный в метод из приложения для удаления всех ключей этого пользователя.
     */
    public void deleteUserKey(final String userId, CallbackContext callbackContext) {
        payControl.listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keysInfo) {
                Log.i("Ключей найдено: " + keysInfo.length);

                boolean found = false;
                for (int i = 0; i < keysInfo.length; i++) {
                    if (keysInfo[i].getUserId().equals(userId))
                    {
                        found = true;
                        // Every key with the matching user ID is deleted, and each delete callback
                        // sends its own result.
                        payControl.deleteKey(keysInfo[i].getKeyID(), new PCSimpleCallback() {
                            @Override
                            public void success() {
                                Log.i("Удаление ключа прошло успешно");
                                sendSuccess(callbackContext, "У пользователя удалены ключи");
                            }

                            @Override
                            public void error(PCError pcError) {
                                Log.i("Ошибка при удалении ключа: " + pcError.getMessage());
                                sendError(callbackContext, "Ошибка при удалении ключей");
                            }
                        });
                    }
                }
                // No matching user ID is a success, not an error.
                if (!found) {
                    sendSuccess(callbackContext, "Удалять нечего");
                }
            }

            @Override
            public void error(PCError pcError) {
                sendError(callbackContext, "Ошибка при поиске ключей в хранилище: " + pcError.getMessage());
            }
        });
    }

    private void sendError(CallbackContext callbackContext) {
        // Passes a null message on, so both the log and the error result get null.
        sendError(callbackContext, null);
    }

    private void sendError(CallbackContext callbackContext, String msg) {
        Log.e(msg);
        // The message is logged and is also what JavaScript's error callback receives.
        callbackContext.error(msg);
    }

    private void sendSuccess(CallbackContext callbackContext) {
        // Delegates with no message and no data.
        sendSuccess(callbackContext, null, null);
    }

    private void sendSuccess(CallbackContext callbackContext, String msg) {
        sendSuccess(callbackContext, msg, null);
    }

    private void sendSuccess(CallbackContext callbackContext, String msg, String data) {
        // msg is only logged; it is never sent to JavaScript.
        if (msg != null) {
            Log.i(msg);
        }
        // Only data reaches JavaScript; with the one- or two-argument overloads it is null.
        callbackContext.success(data);
    }
}
