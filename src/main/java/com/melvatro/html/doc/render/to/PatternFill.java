package com.melvatro.html.doc.render.to;

import com.melvatro.html.doc.Color2;

/** A gradient drawn as an image region: colours at a start and an end point. */
public class PatternFill {

    /**
     * The gradient's centre. Its distance to endPoint is the radius used by
     * RenderContext2.drawImageRegion.
     */
    public GradientPoint startPoint;
    public GradientPoint endPoint;
    public Color2 startColor;
    public Color2 endColor;

    public PatternFill(GradientPoint startPoint, GradientPoint endPoint, Color2 startColor, Color2 endColor) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.startColor = startColor;
        this.endColor = endColor;
    }
}
