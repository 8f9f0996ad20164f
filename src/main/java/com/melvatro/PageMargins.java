package com.melvatro;

/**
 * Page margins in points.
 */
public class PageMargins {

    /**
     * This is a single shared instance with public, writable fields; changing them changes the
     * default everywhere.
     */
    public static final PageMargins DEFAULT_PAGE_MARGINS = new PageMargins(36f, 36f, 36f, 36f);

    public float left;
    public float top;
    public float right;
    public float bottom;

    public PageMargins(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** Margins of the page turned a quarter turn: the left margin becomes the top one. */
    public PageMargins rotate() {
        // For example, left, top, right, bottom of (10, 20, 30, 40) becomes (40, 10, 20, 30).
        return new PageMargins(bottom, left, top, right);
    }
}
