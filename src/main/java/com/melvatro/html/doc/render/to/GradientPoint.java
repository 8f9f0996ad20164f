/*
 * Holds a mutable gradient end point and gives its straight-line distance to another such point.
 */
package com.melvatro.html.doc.render.to;

/** End point of a gradient. */
public class GradientPoint {

    public float x;
    public float y;

    public GradientPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float distanceTo(GradientPoint p) {
        return (float) Math.hypot(p.x - x, p.y - y);
    }
}
