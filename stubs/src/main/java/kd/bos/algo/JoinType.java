/*
 * Stand-in for the platform's Algo engine, written from the project's calls: the join kinds the
 * project uses.
 */
package kd.bos.algo;

public enum JoinType {
    /** Every left row, with the matching right rows or nulls. */
    LEFT,
    /** Every right row, with the matching left rows or nulls. */
    RIGHT
}
