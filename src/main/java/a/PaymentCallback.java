package a;

/**
 * What the payment screen is told by the requests to the payment server. Every call comes on the
 * main thread.
 */
public interface PaymentCallback {

    void failedResponse(Exception exception);

    void hideProgressDialog();

    void showProgressDialog();

    /**
     * Gets the payment-link reply still encrypted, as the server sent it.
     */
    void successResponse(String res);

    void transactionFailed(Exception e);

    void transactionSuccess(String res);
}
