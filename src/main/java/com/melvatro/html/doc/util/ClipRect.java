package com.melvatro.html.doc.util;

/**
 * A rectangle given to the PDF writer (clip, link, annotation and form field areas).
 */
public class ClipRect {
    public float x;
    public float y;
    public float width;
    public float height;

    /**
     * Stored as given; a negative width or height is not normalised.
     */
    public ClipRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
