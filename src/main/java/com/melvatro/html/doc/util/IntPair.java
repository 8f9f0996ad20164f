/*
 * Holds a pair of ints that are set once by the constructor and never changed, read back through
 * the two getters.
 */
package com.melvatro.html.doc.util;

/**
 * Two ints.
 */
public class IntPair {
    private final int first;
    private final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }
}
