/*
 * A read-only holder for the status reply's four fields; nothing here sets them, so they stay
 * false or null until filled by reflection.
 */
package a;

/** The payment server's reply to a {@link TransactionStatusRequest}. */
public class TransactionStatusResponse {

    private boolean success;
    private String transId;
    private String status;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getTransId() {
        return transId;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
