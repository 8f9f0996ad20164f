package com.melvatro.html.doc.util;

/**
 * A translation applied to drawing coordinates.
 */
public class Offset extends Position {
    /**
     * Same mutable x and y as Position; only the type differs.
     */
    public Offset(float x, float y) {
        super(x, y);
    }
}
