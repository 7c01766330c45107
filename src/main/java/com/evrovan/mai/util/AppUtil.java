/*
 * Static helpers used across the app: dp and px conversions based on the display density, an
 * HMAC-MD5 digest as lower-case hex, DES-CBC encryption returned as Base64, and a toast from a
 * string resource. The methods share no state; dpToPxFromAppContext only routes dpToPx through the
 * context from AppContextHolder.
 */
package com.evrovan.mai.util;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import com.evrovan.mai.AppContextHolder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppUtil {
    private static int counter = 0;
    private final static AtomicInteger idSequence = new AtomicInteger(1);

    // ===================================================================
    // dimension
    // ===================================================================
    public static int pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest whole number. At
        // density 3, 100 px gives 33.33 + 0.5 = 33.83, so the result is 33.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // At density 2.75, 60 dp gives 165 + 0.5 = 165.5, so the result is 165 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int dpToPxFromAppContext(float dpValue) {
        return dpToPx(AppContextHolder.getAppContext(), dpValue);
    }

    // ===================================================================
    // crypto
    // ===================================================================
    public static String hmacMd5Hex(String content, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        // Both the key and the content are turned into bytes with the platform default charset.
        SecretKey secret = new SecretKeySpec(key.getBytes(), "HmacMD5");
        Mac mac = Mac.getInstance(secret.getAlgorithm());
        mac.init(secret);
        byte[] digest = mac.doFinal(content.getBytes());
        String str = "";
        String tmp = "";
        for (int n = 0; n < digest.length; n++) {
            // Masking with 0xFF drops the sign, so bytes above 127 print as two hex digits.
            // One-digit results get a leading zero, so 0x0A becomes "0a", and 16 digest bytes give
            // 32 characters.
            tmp = Integer.toHexString(digest[n] & 0xFF);
            if (tmp.length() == 1) {
                str += "0" + tmp;
            } else {
                str += tmp;
            }
        }
        return str;// 32位的加密
    }

    public static String desEncryptBase64(String key, byte[] data) throws Exception {
        try {
            // DESKeySpec takes the first 8 bytes of the key and throws if there are fewer.
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec("12345678".getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, securekey, iv);
            byte[] bytes = cipher.doFinal(data);
            // The output has no '=' padding and no line breaks, so a decoder must accept unpadded
            // Base64.
            return Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including a bad key, is thrown again as a plain Exception that wraps
            // the cause.
            throw new Exception(e);
        }
    }

    // ===================================================================
    // Toast
    // ===================================================================
    public static void showToast(Context context, int id, int duration) {
        // The resource id is turned into its text through the given context before the toast is
        // built.
        Toast.makeText(context, context.getString(id), duration).show();
    }
}
