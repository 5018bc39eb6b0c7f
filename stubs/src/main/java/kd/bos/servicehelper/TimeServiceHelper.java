/*
 * Stand-in for the platform's time service, written from the project's calls.
 */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
