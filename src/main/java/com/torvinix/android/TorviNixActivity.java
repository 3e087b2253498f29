/*
 * Takes payment details from the launching intent, asks a server for a UPI payment link on a
 * background thread, opens the returned URL through an app chooser and reads the payment app's
 * reply. A reported SUCCESS is not final: the screen then polls a transaction-status request every
 * two seconds under a 15-second countdown. Every path ends in setResult and finish, with RESULT_OK
 * and a Status extra (including "failed") or RESULT_CANCELED with a message. The order is onCreate
 * → getSwitchPaymentLink → successResponse → resultLauncher → onActivityResult → sendSuccessResult
 * → polling → transactionSuccess or transactionFailed. transId, transReqCnt, handler,
 * countDownTimer and transRequest are shared across these steps and cleared by disposeAll.
 */
package com.torvinix.android;

import a.AppUtils;
import a.PaymentCallback;
import a.PaymentLinkRequest;
import a.TransactionRequest;
import a.TransactionStatusRequest;
import a.TransactionStatusResponse;
import a.UpiIntentResponse;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class TorviNixActivity extends AppCompatActivity implements PaymentCallback {

    private static final String TAG = "TorviNixActivity";

    private String amount;
    private String description;
    private String name;
    private String email;
    private String mobile;
    private String order_id;
    private String user_uuid;
    private String bearer_token;
    private String otherInfo;
    private String base_url;
    /**
     * Set from the server's link response in successResponse. Later compared with the transaction
     * id in each status response, so a poll for another transaction is rejected.
     */
    private String transId;

    private ProgressDialog progressDialog;
    private TransactionStatusRequest transRequest;
    private ActivityResultLauncher<Intent> resultLauncher;
    /**
     * Started only after the payment app reports SUCCESS. If it reaches onFinish before polling
     * settles, the transaction is reported as failed.
     */
    private CountDownTimer countDownTimer;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * the delayed poll runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Counts status requests sent in the current polling round; disposeAll resets it to 0 and
     * transactionSuccess reads it to cap retries.
     */
    private int transReqCnt;

    /**
     * Each run builds a fresh TransactionStatusRequest and starts its task on a new thread, so
     * only the latest request is held in transRequest for cancellation.
     */
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            transReqCnt++;
            transRequest = new TransactionStatusRequest(TorviNixActivity.this, order_id, user_uuid, bearer_token, base_url);
            transRequest.threadFactory.newThread(transRequest.task).start();
        }
    };

    /**
     * Stops every piece of the polling round: the pending delayed run, the timeout timer and the
     * in-flight status task. Any of them left running could deliver a second result after the
     * activity has already finished.
     */
    private void disposeAll() {
        try {
            transReqCnt = 0;

            if (handler != null) {
                handler.removeCallbacks(runnableCode);
            }

            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            // cancel(true) allows the running status task to be interrupted, not just skipped if
            // it has not started.
            if (transRequest != null && transRequest.task != null) {
                transRequest.task.cancel(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Switch payment exception while removeCallbacks : " + e.toString());
        }
    }

    /**
     * Only the network check runs here; the link request itself runs on its own thread and reports
     * back through successResponse or failedResponse.
     */
    private void getSwitchPaymentLink() {
        if (AppUtils.isInternetAvailable(this)) {
            TransactionRequest request = new PaymentLinkRequest(this, amount, description, name, email, mobile, order_id, user_uuid, bearer_token, base_url, otherInfo);
            request.threadFactory.newThread(request.task).start();
        } else {
            Log.i(TAG, "Internet is not available");
            showToastAndCancelResult(getString(R.string.internet_unavailable));
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Each missing required extra calls finish with RESULT_CANCELED, but this method keeps reading
     * the rest of the extras. onCreate asks for the payment link only while the screen is not
     * finishing. "other_info" is the only optional extra.
     */
    private void getBundleValues() {
        Intent intent = getIntent();
        if (intent != null) {
            amount = intent.getStringExtra("amount");
            if (TextUtils.isEmpty(amount)) {
                showToastAndCancelResult(getString(R.string.invalid_amount));
            }

            description = intent.getStringExtra("description");
            if (TextUtils.isEmpty(description)) {
                showToastAndCancelResult(getString(R.string.invalid_description));
            }

            name = intent.getStringExtra("name");
            if (TextUtils.isEmpty(name)) {
                showToastAndCancelResult(getString(R.string.invalid_name));
            }

            email = intent.getStringExtra("email");
            if (TextUtils.isEmpty(email)) {
                showToastAndCancelResult(getString(R.string.invalid_email));
            }

            mobile = intent.getStringExtra("mobile");
            if (TextUtils.isEmpty(mobile)) {
                showToastAndCancelResult(getString(R.string.invalid_mobile));
            }

            user_uuid = intent.getStringExtra("user_uuid");
            if (TextUtils.isEmpty(user_uuid)) {
                showToastAndCancelResult(getString(R.string.invalid_user_uuid));
            }

            order_id = intent.getStringExtra("order_id");
            if (TextUtils.isEmpty(order_id)) {
                showToastAndCancelResult(getString(R.string.invalid_order_id));
            }

            bearer_token = intent.getStringExtra("bearer_token");
            if (TextUtils.isEmpty(bearer_token)) {
                showToastAndCancelResult(getString(R.string.invalid_bearer_token));
            }

            base_url = intent.getStringExtra("base_url");
            if (TextUtils.isEmpty(base_url)) {
                showToastAndCancelResult(getString(R.string.invalid_base_url));
            }

            // Read without a check; a missing value stays null and is passed on to the link
            // request as is.
            otherInfo = intent.getStringExtra("other_info");
        } else {
            showToastAndCancelResult(getString(R.string.invalid_intent));
        }
    }

    // Get transaction details from server
    private void getTransactionData() {
        if (AppUtils.isInternetAvailable(this)) {
            // The first status check waits 2000 ms, and so does every retry, because
            // transactionSuccess calls this method again for an "in-process" reply.
            handler.postDelayed(runnableCode, 2000);
        } else {
            Log.i(TAG, "Internet is not available");
            showToastAndCancelResult(getString(R.string.internet_unavailable));
        }
    }

    /**
     * The callback receives whatever the chooser-launched payment app returns. A top-level
     * "Status" extra is used directly; otherwise a "response" string is parsed.
     */
    private void registerUPIActivityResult() {
        try {
            resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result != null) {
                            if (RESULT_OK == result.getResultCode()) {
                                if (result.getData() != null) {
                                    Log.i(TAG, "Switch payment UPI payment result data: " + result.getData().getStringExtra("response"));
                                    // A non-empty Status extra skips the query-string parsing
                                    // below entirely.
                                    String responseStatus = result.getData().getStringExtra("Status");
                                    if (AppUtils.isNotEmpty(responseStatus)) {
                                        Log.i(TAG, "Switch payment UPI Payment response is : " + responseStatus);
                                        sendSuccessResult(transId, responseStatus, null);
                                    } else {
                                        String merchantResponse;
                                        Intent data = result.getData();
                                        String[] response = null;

                                        if (data != null) {
                                            merchantResponse = data.getStringExtra("response");
                                            // Falls back to reading the extras Bundle when the
                                            // string extra is absent.
                                            if (merchantResponse == null && data.getExtras() != null) {
                                                merchantResponse = data.getExtras().getString("response");
                                            }

                                            if (merchantResponse != null) {
                                                // The reply is parsed like a query string:
                                                // "Status=SUCCESS&txnRef=7" splits into
                                                // "Status=SUCCESS" and "txnRef=7".
                                                response = merchantResponse.split("&");
                                            }
                                        }

                                        Map<String, String> keyValueOfResponse = null;
                                        if (response != null) {
                                            keyValueOfResponse = new HashMap<>();
                                            for (String pair : response) {
                                                // A pair with no '=' or an empty value, such as
                                                // "key=", gives one element and is dropped. For
                                                // "a=b=c", only "b" is stored for key "a".
                                                String[] keyValue = pair == null ? null : pair.split("=");
                                                if (keyValue != null && keyValue.length > 1) {
                                                    keyValueOfResponse.put(keyValue[0], keyValue[1]);
                                                }
                                            }
                                        }

                                        // A map that was parsed but has no Status key yields a
                                        // null status, which sendSuccessResult passes to
                                        // setSuccessResult and returns with RESULT_OK.
                                        if (keyValueOfResponse != null) {
                                            responseStatus = keyValueOfResponse.get("Status");
                                            Log.i(TAG, "Switch payment UPI Payment response is : " + responseStatus);
                                            sendSuccessResult(transId, responseStatus, null);
                                        } else {
                                            Log.i(TAG, "Switch payment UPI Payment keyValueOfResponse is NULL.");
                                            showToastAndCancelResult(getString(R.string.upi_payment_cancelled));
                                        }
                                    }
                                } else {
                                    Log.i(TAG, "Switch payment UPI Payment response is NULL.");
                                    showToastAndCancelResult(getString(R.string.upi_payment_cancelled));
                                }
                            } else {
                                Log.e(TAG, "Switch payment UPI Payment has been Cancelled.");
                                showToastAndCancelResult(getString(R.string.upi_payment_cancelled));
                            }
                        } else {
                            Log.e(TAG, "Switch payment UPI Payment has been Cancelled.");
                            showToastAndCancelResult(getString(R.string.upi_payment_cancelled));
                        }
                    }
                }
            );
        } catch (Exception e) {
            Log.e(TAG, "Switch payment exception while registering UPI ActivityResult : " + e.toString());
        }
    }

    /**
     * Only a case-insensitive "SUCCESS" starts server verification: progress dialog, 15-second
     * timer, then the first delayed poll. Any other status is returned to the caller at once.
     */
    private void sendSuccessResult(String transId, String responseStatus, String message) {
        if ("SUCCESS".equalsIgnoreCase(responseStatus)) {
            // The UPI callback passes the transId field itself, so for that caller this assignment
            // leaves the value unchanged.
            this.transId = transId;
            showProgressDialog();
            startCountDownTimer();
            getTransactionData();
        } else {
            setSuccessResult(transId, responseStatus, message);
        }
    }

    /**
     * Used for every final payment outcome, failures included. The caller tells them apart by the
     * Status extra, not by the result code.
     */
    private void setSuccessResult(String transId, String responseStatus, String message) {
        hideProgressDialog();
        Intent intent = new Intent();
        intent.putExtra("order_id", order_id);
        intent.putExtra("txnId", transId);
        intent.putExtra("Status", responseStatus);
        if (AppUtils.isNotEmpty(message)) {
            intent.putExtra("message", message);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Cancels with order_id, which can still be null if getBundleValues found it missing.
     */
    private void showToastAndCancelResult(String message) {
        showToast(message);
        Intent intent = new Intent();
        intent.putExtra("order_id", order_id);
        if (AppUtils.isNotEmpty(message)) {
            intent.putExtra("message", message);
        }
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void startCountDownTimer() {
        // 15000 ms total with 1000 ms ticks; the ticks do nothing, and only onFinish matters.
        countDownTimer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // call timeout error response
                transactionFailed(new Exception("Timeout of Transaction Request"));
            }
        }.start();
    }

    /**
     * Covers failure of the payment-link request and is also called by successResponse when the
     * response body is empty.
     */
    @Override
    public void failedResponse(Exception exception) {
        if (exception != null) {
            Log.e(TAG, "Switch payment exception while fetching upi intent response : " + exception.toString());
        }
        showToastAndCancelResult(getString(R.string.failed_response));
    }

    @Override
    public void hideProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "Switch payment exception while hiding progress dialog : " + e.toString());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lock screen orientation in portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set App theme
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Lock screen orientation in portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // This second call replaces the portrait request just above, so the final setting is
        // sensor portrait, which allows either portrait direction.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_switch_pay);
        getBundleValues();
        // getBundleValues may already have called finish for a missing extra; this check keeps a
        // link request from starting in that case.
        if (!isFinishing()) {
            getSwitchPaymentLink();
        }
    }

    @Override
    public void onDestroy() {
        // Polling is stopped before the dialog is dismissed so that no late status result reaches
        // a destroyed screen.
        disposeAll();
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The launcher is registered on the first onStart only, so a restart adds no second one.
        if (resultLauncher == null) {
            registerUPIActivityResult();
        }
    }

    /**
     * Reuses one dialog instance and only configures and shows it when it is not already visible.
     * setCancelable(false) keeps the user from dismissing it during polling.
     */
    @Override
    public void showProgressDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }

            if (!progressDialog.isShowing()) {
                progressDialog.setTitle(getString(R.string.switch_payment));
                progressDialog.setMessage(getString(R.string.progress_loading));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Switch payment exception while showing progress dialog : " + e.toString());
        }
    }

    @Override
    public void successResponse(String res) {
        if (AppUtils.isNotEmpty(res)) {
            String errorMsg;
            try {

                // The link response body is passed to AppUtils.decrypt with user_uuid as the
                // second argument, and the returned text is parsed as JSON.
                String decryptBody = AppUtils.decrypt(res, user_uuid);
                Gson gson = new Gson();
                UpiIntentResponse response = gson.fromJson(decryptBody, UpiIntentResponse.class);
                if (response.isSuccess()) {
                    transId = response.getTransId();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The server-supplied URL becomes the data of an ACTION_VIEW intent. The
                    // chooser lets the user pick which installed app handles it.
                    intent.setData(Uri.parse(response.getUrl()));
                    Intent chooser = Intent.createChooser(intent, getString(R.string.chooser_title));
                    // The outcome arrives in the callback registered by registerUPIActivityResult,
                    // not here.
                    resultLauncher.launch(chooser);
                    return;
                } else {
                    Log.e(TAG, "Switch payment server error message : " + response.getMessage());
                    errorMsg = response.getMessage();
                    showToastAndCancelResult(errorMsg);
                    return;
                }
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Switch payment exception while choosing UPI intent app1 : " + e.toString());
                errorMsg = getString(R.string.app_not_available);
            } catch (Exception e) {
                Log.e(TAG, "Switch payment exception while choosing UPI intent app2 : " + e.toString());
                errorMsg = e.getMessage();
            }

            showToastAndCancelResult(errorMsg);
        } else {
            failedResponse(new Exception("UPI intent Response is NULL."));
        }
    }

    @Override
    public void transactionFailed(Exception e) {
        if (e != null) {
            Log.e(TAG, "Switch payment exception while Transaction failed : " + e.toString());
        }
        disposeAll();
        setSuccessResult(transId, "failed", e.getMessage());
    }

    @Override
    public void transactionSuccess(String res) {

        Exception exception = null;

        // Unlike successResponse, the status response is parsed as JSON directly, without a
        // decrypt step.
        if (AppUtils.isNotEmpty(res)) {
            try {
                Gson gson = new Gson();

                TransactionStatusResponse txnResponse = gson.fromJson(res, TransactionStatusResponse.class);
                if (txnResponse.isSuccess()) {
                    // A success reply for a different transaction id, or with no id when transId
                    // is null, is treated as an invalid transaction.
                    if (transId != null && transId.equalsIgnoreCase(txnResponse.getTransId())) {
                        if ("in-process".equalsIgnoreCase(txnResponse.getStatus())) {
                            // transReqCnt is already incremented before each request, so
                            // "in-process" is retried while the count is 1, 2 or 3. On the fourth
                            // reply, 3 >= 4 fails and "in-process" is returned as the final
                            // status. The 15-second timer may end the round first.
                            if (3 >= transReqCnt) {
                                getTransactionData();
                                return;
                            } else {
                                disposeAll();
                            }
                        } else {
                            // Any status other than "in-process" is final and is returned as
                            // received, after polling is stopped.
                            disposeAll();
                        }

                        setSuccessResult(transId, txnResponse.getStatus(), null);
                        return;
                    } else {
                        exception = new Exception("Invalid Transaction Id.");
                    }
                } else {
                    Log.e(TAG, "Switch Payment error message:" + txnResponse.getMessage());
                    exception = new Exception(txnResponse.getMessage());
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while parsing TransactionData:" + e.toString());
                exception = new Exception("Invalid transaction response.");
            }
        } else {
            exception = new Exception("Invalid transaction Response");
        }

        // All non-final paths (wrong id, server error, bad JSON, empty body) converge here and
        // return Status "failed" with the exception's message.
        transactionFailed(exception);
    }
}
