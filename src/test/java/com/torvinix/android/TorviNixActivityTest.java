/*
 * Robolectric tests that drive TorviNixActivity against a fresh PaymentServer over real local
 * HTTP. Requests run on their own threads while the main looper is paused, so the tests alternate
 * real sleeps with looper time until a condition holds. A typical test starts the activity with
 * full extras and waits for its chooser. It then answers the chooser as the UPI app would, and
 * checks the finished activity's result code and extras.
 */
package com.torvinix.android;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class TorviNixActivityTest {

    /**
     * The result check in resultOf also expects this order id back as the order_id extra.
     */
    private static final String ORDER = "order-1";

    private PaymentServer server;

    @Before
    public void startServer() throws Exception {
        // A new server per test means no orders are recorded and statusCalls starts at 0.
        server = new PaymentServer(0, "shop@upi");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void paymentReturnsTheStatusThatTheServerReports() throws Exception {
        TorviNixActivity activity = start(intent("250.00"));
        Intent chooser = chooserOf(activity);
        String transId = server.transactionOf(ORDER);
        Intent upiLink = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(upiLink.getDataString().startsWith("upi://pay?pa=shop%40upi&pn=Asha&am=250.00"));

        // Set before answering, so the first poll sees success; the result then carries the
        // server's lower-case status and transaction id, not the UPI text.
        server.setStatus(ORDER, "success");
        answerUpi(activity, chooser, RESULT_OK, "txnId=" + transId + "&Status=SUCCESS");
        idleUntil(activity::isFinishing);

        Intent result = resultOf(activity, RESULT_OK);
        assertEquals("success", result.getStringExtra("Status"));
        assertEquals(transId, result.getStringExtra("txnId"));
    }

    @Test
    public void cancelsWithoutAskingTheServerWhenAnExtraOrTheNetworkIsMissing() throws Exception {
        Intent noToken = intent("250.00");
        noToken.removeExtra("bearer_token");
        TorviNixActivity activity = start(noToken);
        // The sleep and idle give any stray request time to arrive, so the two null checks mean no
        // payment link was asked for.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.invalid_bearer_token), resultOf(activity, RESULT_CANCELED).getStringExtra("message"));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        assertNull(server.transactionOf(ORDER));

        Context context = RuntimeEnvironment.getApplication();
        // With no active network, AppUtils.isInternetAvailable returns false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = start(intent("250.00"));
        // Read straight after setup with no idling, so the cancel has to happen while the activity
        // starts.
        assertEquals(activity.getString(R.string.internet_unavailable), resultOf(activity, RESULT_CANCELED).getStringExtra("message"));
        assertNull(server.transactionOf(ORDER));
    }

    @Test
    public void refusedAmountCancelsWithTheServersMessage() throws Exception {
        // The server rejects "0" as not positive and replies success false with its message, which
        // the test expects handed back unchanged.
        TorviNixActivity activity = start(intent("0"));
        idleUntil(activity::isFinishing);

        assertEquals("Invalid amount: 0", resultOf(activity, RESULT_CANCELED).getStringExtra("message"));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void upiAnswerOtherThanSuccessIsHandedBackAsItIs() throws Exception {
        TorviNixActivity activity = start(intent("250.00"));
        // The UPI app's txnId of 1 is expected to be replaced by the server's id, while its
        // FAILURE status passes through.
        answerUpi(activity, chooserOf(activity), RESULT_OK, "txnId=1&Status=FAILURE");
        Intent result = resultOf(activity, RESULT_OK);
        assertEquals("FAILURE", result.getStringExtra("Status"));
        assertEquals(server.transactionOf(ORDER), result.getStringExtra("txnId"));

        activity = start(intent("250.00"));
        // A null response becomes a result with no data intent, as when the UPI app is backed out
        // of.
        answerUpi(activity, chooserOf(activity), RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.upi_payment_cancelled), resultOf(activity, RESULT_CANCELED).getStringExtra("message"));
        // Neither activity polled: a FAILURE answer and a cancelled one are both expected to
        // finish without a status request.
        assertEquals(0, server.statusCalls());
    }

    @Test
    public void inProcessIsHandedBackOnceFourPollsAreUsed() throws Exception {
        TorviNixActivity activity = start(intent("250.00"));
        // The server's status stays "in-process" because setStatus is never called, so each poll
        // comes back unpaid.
        answerUpi(activity, chooserOf(activity), RESULT_OK, "Status=SUCCESS");
        idleUntil(activity::isFinishing);

        assertEquals("in-process", resultOf(activity, RESULT_OK).getStringExtra("Status"));
        assertEquals(4, server.statusCalls());
    }

    @Test
    public void timeoutFailsThePaymentAndALateStatusChangesNothing() throws Exception {
        TorviNixActivity activity = start(intent("250.00"));
        Intent chooser = chooserOf(activity);
        server.setStatus(ORDER, "success");
        // handle is synchronized on the server object, so holding its monitor keeps every request
        // waiting.
        synchronized (server) {
            // The stub answers no request while its lock is held, so the first poll is still
            // waiting for its reply when the 15 s timer runs out.
            answerUpi(activity, chooser, RESULT_OK, "Status=SUCCESS");
            // Two seconds of looper time plus 13 seconds of clock make the 15 seconds after which
            // the timer fires.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(13));
        }
        // Once the lock is released the held poll is answered; the sleep and idle let that late
        // reply reach the screen, which should ignore it.
        idleUntil(() -> server.statusCalls() == 1);
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();

        Intent result = resultOf(activity, RESULT_OK);
        assertEquals("failed", result.getStringExtra("Status"));
        // The server reports success by now, yet the result stays failed, so the late reply
        // changed nothing.
        assertEquals("Timeout of Transaction Request", result.getStringExtra("message"));
    }

    private Intent intent(String amount) {
        // No other_info extra is set here.
        return new Intent(RuntimeEnvironment.getApplication(), TorviNixActivity.class)
                .putExtra("amount", amount)
                .putExtra("description", "Order 1")
                .putExtra("name", "Asha")
                .putExtra("email", "asha@example.com")
                .putExtra("mobile", "9000000000")
                .putExtra("user_uuid", "user-1")
                .putExtra("order_id", ORDER)
                .putExtra("bearer_token", "token")
                .putExtra("base_url", server.baseUrl());
    }

    private static TorviNixActivity start(Intent intent) {
        return Robolectric.buildActivity(TorviNixActivity.class, intent).setup().get();
    }

    private static Intent chooserOf(TorviNixActivity activity) throws InterruptedException {
        // Peeking waits without using up the intent; get below removes it, so a later peek returns
        // null.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static void answerUpi(TorviNixActivity activity, Intent chooser, int resultCode, String response) {
        shadowOf(activity).receiveResult(chooser, resultCode, response == null ? null : new Intent().putExtra("response", response));
    }

    private static Intent resultOf(TorviNixActivity activity, int resultCode) {
        // Also requires the screen to have finished.
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(ORDER, result.getStringExtra("order_id"));
        return result;
    }

    /** Lets replies from the server in, moving the screen's clock 100 ms for every 20 ms waited. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms means about 10 s of real waiting and 50 s of screen time
        // before the test fails.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("waited too long", i < 500);
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
