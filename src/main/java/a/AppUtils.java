/*
 * Static helpers for the payment flow: a network check, and the decryption that opens the
 * payment-link reply in the layout PaymentServer.encrypt produces.
 */
package a;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AppUtils {

    private AppUtils() {
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as having no active network, so the method returns
        // false instead of throwing.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * Decrypts the payment server's reply: Base64 of a 16-byte IV followed by the AES/CBC/PKCS5Padding
     * ciphertext, under the SHA-256 of the key's UTF-8 bytes.
     */
    public static String decrypt(String text, String key) throws Exception {
        byte[] data = Base64.decode(text, Base64.DEFAULT);
        // SHA-256 always gives 32 bytes, so a key string of any length becomes a 256-bit AES key.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is the first 16 decoded bytes; fewer than 16 makes IvParameterSpec throw
        // IllegalArgumentException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(data, 0, 16));
        // A wrong key or damaged data normally fails the padding check and throws to the caller,
        // since nothing here catches it.
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
