/*
 * Stand-in for the platform's Algo engine, written from the project's calls: newContext() opens the
 * context that the in-memory DataSets built on this thread belong to until it is closed.
 */
package kd.bos.algo;

public final class Algo {
    private Algo() {
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
