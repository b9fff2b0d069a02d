package cn.aldevia.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class Base64Utils {
    private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/]*={0,2}");

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Text that is not Base64 throws UnsupportedEncodingException; android.util.Base64 alone would
     * skip the characters it does not know.
     */
    public static byte[] decode(String text) throws UnsupportedEncodingException {
        if (!BASE64.matcher(text).matches()) {
            throw new UnsupportedEncodingException("not Base64: " + text);
        }
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(e.getMessage());
        }
    }
}
