/*
 * Builds an encrypted request URL: the JSON is AES-encrypted, Base64-encoded, then URL-encoded
 * into a single q parameter.
 */
package com.evrovan.pingbacktool.crypto;

import java.net.URLEncoder;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 把参数 json 用 AES/CBC/PKCS5Padding 加密、Base64 编码后作为 q 参数拼到 host 后面。
 * 密钥和 IV 都是 key 的 UTF-8 字节（16 字节）。
 */
public class QueryEncryptor {

    private static final String DEFAULT_KEY = "evrovan-pingback";

    public String buildQuery(String host, String json, String key) throws Exception {
        // A null key selects DEFAULT_KEY. The key's UTF-8 bytes serve as both key and IV, so they
        // must be exactly 16 bytes or init throws.
        byte[] keyBytes = (key == null ? DEFAULT_KEY : key).getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(keyBytes));
        String base64 = Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes("UTF-8")));
        // Base64 output can contain +, / and =, which must be encoded to survive as a query value.
        return host + "?q=" + URLEncoder.encode(base64, "UTF-8");
    }
}
