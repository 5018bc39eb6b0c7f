/*
 * Stand-in for the platform's string helper, written from the project's calls.
 */
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
