package com.melvatro.html.doc.util;

/**
 * A mutable x/y position; base of Point and Offset. Callers move it in place.
 */
public class Position {
    /**
     * Public and mutable; the getters only read these fields.
     */
    public float x;
    public float y;

    public Position(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getLeft() {
        return x;
    }

    public float getTop() {
        return y;
    }

    /** A position has no right edge of its own; its x is both edges. */
    public float getRight() {
        return x;
    }

    public void setTop(float top) {
        y = top;
    }

    /** Pushes the position down by the given amount. */
    public void addSpace(float d) {
        y += d;
    }

    /**
     * moveY, translateY and addSpace all add to y alone; x never changes.
     */
    public void moveY(float d) {
        y += d;
    }

    public void translateY(float d) {
        y += d;
    }
}
