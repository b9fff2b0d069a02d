package cn.aldevia.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Base64Utils {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Text that is not Base64 throws UnsupportedEncodingException.
     */
    public static byte[] decode(String text) throws UnsupportedEncodingException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(e.getMessage());
        }
    }
}
