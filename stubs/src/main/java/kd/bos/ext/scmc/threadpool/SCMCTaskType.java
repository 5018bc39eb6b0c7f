/*
 * Stand-in for the platform's scmc task types, written from the project's calls.
 */
package kd.bos.ext.scmc.threadpool;

public enum SCMCTaskType {
    SCMC_TRACKLOG
}
