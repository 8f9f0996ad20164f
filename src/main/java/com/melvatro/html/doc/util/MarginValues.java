package com.melvatro.html.doc.util;

/**
 * Left and right margins in pixels.
 */
public class MarginValues {
    /**
     * Public and mutable; callers may change both margins in place.
     */
    public int left;
    public int right;

    public MarginValues(int left, int right) {
        this.left = left;
        this.right = right;
    }
}
