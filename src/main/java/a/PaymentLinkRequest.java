/*
 * Builds the payment-link POST for one order and reports the outcome to the callback. The progress
 * dialog goes up as soon as the request object is built, and deliver takes it down before passing
 * on the raw reply, still encrypted, or the failure.
 */
package a;

import java.util.LinkedHashMap;
import java.util.Map;

/** Asks the payment server for a UPI payment link for one order. Its reply is encrypted. */
public class PaymentLinkRequest extends TransactionRequest {

    public PaymentLinkRequest(PaymentCallback callback, String amount, String description, String name, String email,
                              String mobile, String order_id, String user_uuid, String bearer_token, String base_url,
                              String other_info) {
        // The path is appended as it stands, so a base_url ending in a slash gives a double slash.
        super(callback, base_url + "/payment-link", bearer_token,
                fields(amount, description, name, email, mobile, order_id, user_uuid, other_info));
        callback.showProgressDialog();
    }

    private static Map<String, String> fields(String amount, String description, String name, String email,
                                              String mobile, String order_id, String user_uuid, String other_info) {
        // A LinkedHashMap keeps insertion order, so the JSON body lists the fields in this order.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("amount", amount);
        fields.put("description", description);
        fields.put("name", name);
        fields.put("email", email);
        fields.put("mobile", mobile);
        fields.put("order_id", order_id);
        fields.put("user_uuid", user_uuid);
        fields.put("other_info", other_info);
        return fields;
    }

    @Override
    protected void deliver(String reply, Exception failure) {
        // Both outcomes hide the dialog first, so it is down before the screen reacts to either.
        callback.hideProgressDialog();
        if (failure == null) {
            callback.successResponse(reply);
        } else {
            callback.failedResponse(failure);
        }
    }
}
