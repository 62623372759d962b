package BralaLor;

/**
 * Параметры подтверждения/отклонения транзакции (actionOnline, confirmOffline), заполняются Gson из JSON по именам полей
 */
public class ActionParams {
    public String transactionId;
    public String actionTag;
    public String userId;
    public String keyPassword;
    public String qrValue;
}
