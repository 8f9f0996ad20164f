package com.melvatro.html.doc.util;

/**
 * Two integer offsets: the space left and right of a box.
 */
public class Offsets {
    public int left;
    public int right;

    /**
     * Mutable fields; callers may change both offsets in place.
     */
    public Offsets(int left, int right) {
        this.left = left;
        this.right = right;
    }
}
