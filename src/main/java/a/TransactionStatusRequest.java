/*
 * Sends the order id and user uuid to the status endpoint. It maps the outcome to
 * transactionSuccess with the raw JSON reply, or to transactionFailed, and shows no progress
 * dialog.
 */
package a;

import java.util.LinkedHashMap;
import java.util.Map;

/** Asks the payment server for the status of an order's transaction. Its reply is plain JSON. */
public class TransactionStatusRequest extends TransactionRequest {

    public TransactionStatusRequest(PaymentCallback callback, String order_id, String user_uuid, String bearer_token,
                                    String base_url) {
        super(callback, base_url + "/transaction-status", bearer_token, fields(order_id, user_uuid));
    }

    private static Map<String, String> fields(String order_id, String user_uuid) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("order_id", order_id);
        fields.put("user_uuid", user_uuid);
        return fields;
    }

    @Override
    protected void deliver(String reply, Exception failure) {
        // A non-200 reply arrives as a failure, so transactionSuccess gets only HTTP 200 bodies.
        if (failure == null) {
            callback.transactionSuccess(reply);
        } else {
            callback.transactionFailed(failure);
        }
    }
}
