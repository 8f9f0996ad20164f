/*
 * Holds four public side values that all start at 0 with the no-argument constructor.
 */
package com.melvatro.html.doc.util;

/**
 * Four side values (padding, margin or border widths).
 */
public class BoxSpacing {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public BoxSpacing() {
    }

    /**
     * The arguments run left, top, right, bottom, not the top-first order of CSS.
     */
    public BoxSpacing(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
