package com.melvatro.html.doc.util;

/**
 * A point in layout coordinates (pixels).
 */
public class Point extends Position {
    /**
     * Same mutable x and y as Position; only the type differs.
     */
    public Point(float x, float y) {
        super(x, y);
    }
}
