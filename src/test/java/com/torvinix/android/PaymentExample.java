/*
 * Runs one whole payment by hand, with every input open to a -D override. It loops between real
 * sleeps and looper time until the activity finishes, and answers the first chooser it sees as the
 * UPI app.
 */
package com.torvinix.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import stub.PaymentServer;

/**
 * The start: plays the caller app, which sends TorviNixActivity its Intent built from -D settings,
 * and the UPI app, which answers the chooser with -Dresponse, against the stub payment server.
 * It prints what the caller gets back. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    @Test
    public void pay() throws Exception {
        // Port 0 lets the system pick a free port, which baseUrl then reports.
        PaymentServer server = new PaymentServer(0, "merchant@upi");
        try {
            String orderId = System.getProperty("order_id", "order-1001");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TorviNixActivity.class)
                    .putExtra("order_id", orderId)
                    .putExtra("base_url", server.baseUrl());
            // Each key doubles as its extra name and its -D property, so -Damount=5.00 replaces
            // the default amount.
            String[][] defaults = {{"amount", "100.00"}, {"description", "Order 1001"}, {"name", "Asha Rao"},
                    {"email", "asha@example.com"}, {"mobile", "9000000000"}, {"user_uuid", "user-1"},
                    {"bearer_token", "caller-token"}, {"other_info", "none"}};
            for (String[] extra : defaults) {
                intent.putExtra(extra[0], System.getProperty(extra[0], extra[1]));
            }
            // setup() runs the lifecycle through resume, so the activity has already started its
            // work when this returns.
            Activity activity = Robolectric.buildActivity(TorviNixActivity.class, intent).setup().get();
            ShadowActivity screen = shadowOf(activity);
            boolean answered = false;
            // There is no cap on iterations, so a run whose activity never finishes keeps looping.
            while (!activity.isFinishing()) {
                Thread.sleep(20);
                // The sleep gives the request threads real time, and the idle lets their queued
                // replies and the screen's timers run.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
                // Peeking leaves the intent in place; the flag makes sure only the first chooser
                // is answered.
                if (!answered && screen.peekNextStartedActivityForResult() != null) {
                    answered = true;
                    String response = System.getProperty("response",
                            "txnId=" + server.transactionOf(orderId) + "&Status=SUCCESS");
                    System.out.println("UPI app answers: " + response);
                    screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                            new Intent().putExtra("response", response));
                }
            }
            System.out.println("Result code: " + (screen.getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
            Intent result = screen.getResultIntent();
            for (String key : result.getExtras().keySet()) {
                System.out.println(key + " = " + result.getStringExtra(key));
            }
        } finally {
            // Stops the server even when the run throws, which frees its port.
            server.stop();
        }
    }
}
