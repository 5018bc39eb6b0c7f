/*
 * Stand-in for the other app's (kd.mpscmm.msbd) track log, written from the project's calls:
 * writes to standard error, never to standard output.
 */
package kd.mpscmm.msbd.business.service;

public class TrackLogService {
    private final String prefix;

    public TrackLogService(Class<?> type, String app) {
        this.prefix = "TRACK " + app + " " + type.getSimpleName() + " ";
    }

    public void startInfo(String message) {
        System.err.println(prefix + "start: " + message);
    }

    public void endInfo(String message) {
        System.err.println(prefix + "end: " + message);
    }

    public void info(String message) {
        System.err.println(prefix + "info: " + message);
    }

    public void warn(String message) {
        System.err.println(prefix + "warn: " + message);
    }

    public void error(String message) {
        System.err.println(prefix + "error: " + message);
    }
}
