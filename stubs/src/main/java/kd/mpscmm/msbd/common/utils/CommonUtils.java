/*
 * Stand-in for the other app's (kd.mpscmm.msbd) common utilities, written from the project's calls.
 */
package kd.mpscmm.msbd.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class CommonUtils {
    /** SHA-256 of the UTF-8 text, Base64 encoded. */
    public static String getSHA256Base64Str(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
