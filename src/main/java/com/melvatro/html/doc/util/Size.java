/*
 * Holds a width and a height as floats that are set once by the constructor and never changed,
 * read back through the two getters.
 */
package com.melvatro.html.doc.util;

/**
 * A width and height in pixels.
 */
public class Size {
    private final float width;
    private final float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
