package a;

/** The payment server's reply to a {@link PaymentLinkRequest}, once decrypted. */
public class UpiIntentResponse {

    /**
     * Gson fills these by JSON key name, and a missing key leaves false or null.
     */
    private boolean success;
    private String transId;
    private String url;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getTransId() {
        return transId;
    }

    public String getUrl() {
        return url;
    }

    public String getMessage() {
        return message;
    }
}
