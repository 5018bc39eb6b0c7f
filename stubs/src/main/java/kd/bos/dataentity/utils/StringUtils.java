/*
 * Stand-in for the platform's string helper, written from the project's calls.
 */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
