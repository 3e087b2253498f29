/*
 * Stand-in for the payment server behind base_url, which can't be had here. It runs in-process on
 * 127.0.0.1 for the tests and the start example. It is a billing service: a transaction stays
 * "in-process" (unpaid) until a test's own call to setStatus sets another status.
 */
package stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PaymentServer {

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String payeeAddress;
    /** order_id → {transaction id, status} */
    private final Map<String, String[]> orders = new HashMap<>();
    private int statusCalls;

    /** Starts the server on 127.0.0.1 at the given port, 0 for any free one. */
    public PaymentServer(int port, String payeeAddress) throws IOException {
        this.payeeAddress = payeeAddress;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/payment-link", exchange -> handle(exchange, true));
        server.createContext("/transaction-status", exchange -> handle(exchange, false));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The transaction id recorded for the order, or null when no payment link was made for it. */
    public synchronized String transactionOf(String orderId) {
        String[] order = orders.get(orderId);
        return order == null ? null : order[0];
    }

    /** What the payment network would report for the order; nothing else changes its status. */
    public synchronized void setStatus(String orderId, String status) {
        orders.get(orderId)[1] = status;
    }

    public synchronized int statusCalls() {
        return statusCalls;
    }

    private synchronized void handle(HttpExchange exchange, boolean paymentLink) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
            reply(exchange, 401, "");
            return;
        }
        Map<?, ?> request = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
        String orderId = (String) request.get("order_id");
        Map<String, Object> answer = new LinkedHashMap<>();
        if (paymentLink) {
            String amount = (String) request.get("amount");
            if (isPositive(amount)) {
                String transId = "T" + UUID.randomUUID().toString().replace("-", "");
                orders.put(orderId, new String[] {transId, "in-process"});
                answer.put("success", true);
                answer.put("transId", transId);
                answer.put("url", "upi://pay?pa=" + encode(payeeAddress) + "&pn=" + encode(request.get("name"))
                        + "&am=" + encode(amount) + "&tn=" + encode(request.get("description")) + "&tr=" + transId);
            } else {
                answer.put("success", false);
                answer.put("message", "Invalid amount: " + amount);
            }
            reply(exchange, 200, encrypt(gson.toJson(answer), (String) request.get("user_uuid")));
        } else {
            statusCalls++;
            String[] order = orders.get(orderId);
            answer.put("success", order != null);
            if (order != null) {
                answer.put("transId", order[0]);
                answer.put("status", order[1]);
            } else {
                answer.put("message", "Unknown order: " + orderId);
            }
            reply(exchange, 200, gson.toJson(answer));
        }
    }

    private static boolean isPositive(String amount) {
        try {
            return new BigDecimal(amount).signum() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String encode(Object value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    /** Base64 of a random 16-byte IV and the AES/CBC/PKCS5Padding ciphertext, keyed by SHA-256 of the key. */
    private static String encrypt(String text, String key) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[16 + sealed.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(sealed, 0, out, 16, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
