/*
 * Stand-in for the platform's multi-language resources, written from the project's calls: there
 * is one language here, so a text comes back as written (callers format it themselves).
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
