package com.melvatro.html.doc.util;

/**
 * A start/end range on one axis; end may lie below start.
 */
public class Span {
    /**
     * No order is enforced; callers handle end lying before start.
     */
    public float start;
    public float end;

    public Span(float start, float end) {
        this.start = start;
        this.end = end;
    }
}
