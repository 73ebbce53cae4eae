// Stand-in for the OneStore IAP SDK's result codes, with the constants the project names and a
// generic error for any other code.
package iap;

public enum IapResult {
    RESULT_OK(0, "Success"),
    RESULT_NEED_LOGIN(1, "Login to the store is needed"),
    RESULT_NEED_UPDATE(2, "The store service needs an update"),
    RESULT_SECURITY_ERROR(3, "Payment was requested from an abnormal app"),
    RESULT_ERROR(4, "Store error"),
    IAP_ERROR_DATA_PARSING(5, "The purchase data could not be read"),
    IAP_ERROR_SIGNATURE_VERIFICATION(6, "The purchase signature could not be verified");

    public final int code;
    public final String description;

    IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public boolean equalCode(int code) {
        return this.code == code;
    }

    public static IapResult fromCode(int code) {
        for (IapResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return RESULT_ERROR;
    }
}
