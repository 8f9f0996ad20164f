package com.melvatro;

/**
 * Page size in points.
 */
public class PageSize {

    public float width;
    public float height;
    public boolean rotated;

    public PageSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** Returns a copy with width and height swapped and the rotated flag set. */
    public PageSize rotate() {
        PageSize p = new PageSize(height, width);
        // The flag is set on every call, so rotating twice restores the size but stays marked
        // rotated.
        p.rotated = true;
        return p;
    }
}
