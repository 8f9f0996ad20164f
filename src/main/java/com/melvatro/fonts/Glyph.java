package com.melvatro.fonts;

/**
 * One glyph of an embedded font: glyph id (used as CID), advance in 1000-unit glyph space and the
 * text it stands for.
 */
public class Glyph {
    public int cid;
    /**
     * Advance in 1000-unit glyph space, so 500 at a 12 pt size advances 6 pt.
     */
    public int width;
    /** Unicode code point, 0 if none (the text is then used). */
    public int unicode;
    /**
     * Used when unicode is 0.
     */
    public String text;

    public Glyph(int cid, int width, int unicode, String text) {
        this.cid = cid;
        this.width = width;
        this.unicode = unicode;
        this.text = text;
    }
}
