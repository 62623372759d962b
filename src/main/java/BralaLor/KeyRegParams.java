package BralaLor;

/**
 * Параметры регистрации ключа (keyReg), заполняются Gson из JSON по именам полей
 */
public class KeyRegParams {
    public String keyPassword;
    public boolean canReplace;
    public String deviceToken;
    public String newKeyPassword;
    public String activationCode;
    public String newKeyName;
}
