// Stand-in for com.common.util.CryptUtil (a closed helper): written from this app's calls; not the library's code.
package com.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher that the app and the stand-in store server share: AES/ECB/PKCS5Padding with the fixed
 * key below, UTF-8 text, Base64 output (java.util.Base64, so it runs in the app and in a plain JVM).
 */
public class CryptUtil {
    private static final byte[] KEY = "evrirel-store-16".getBytes(StandardCharsets.US_ASCII);
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /** The Base64 of the encrypted text; null or a failure gives "". */
    public String ifc_encrypt(String text) {
        if (text == null) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            return "";
        }
    }

    /** The text that ifc_encrypt gave this Base64 for; anything it cannot decrypt gives "". */
    public String ifc_decrypt(String base64) {
        if (base64 == null) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            byte[] out = cipher.doFinal(Base64.getDecoder().decode(base64));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
