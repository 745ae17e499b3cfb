package app.talvevio.tools.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * XORs text with the app's key and sends the bytes as Base64, the form the server reads request
 * data in.
 */
public class XORencryption {
    private static final byte[] KEY = "talvevio".getBytes(StandardCharsets.UTF_8);

    /** The body of a request: watch registration and purchase data. */
    public static String encryptPurReqParam(String param) {
        return encryptData(param);
    }

    public static String encryptData(String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= KEY[i % KEY.length];
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
