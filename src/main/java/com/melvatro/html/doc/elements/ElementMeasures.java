package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssNumber;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.util.Measure;
import com.melvatro.html.doc.util.Unit;

/**
 * Four side lengths (margins, paddings, border widths).
 */
public class ElementMeasures {
    /**
     * Order left, top, right, bottom matches the constructor; reordering swaps sides.
     */
    static final String[] SIDES = {"left", "top", "right", "bottom"};

    public Measure left;
    public Measure top;
    public Measure right;
    public Measure bottom;

    public ElementMeasures(Measure left, Measure top, Measure right, Measure bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** The sides prefix + side + suffix of a style; an absent side gives missing (UNDEFINED if null). */
    static ElementMeasures of(CssStyle style, String prefix, String suffix, Measure missing) {
        Measure[] m = new Measure[4];
        for (int i = 0; i < 4; i++) {
            // E.g. prefix "border-" and suffix "-width" read "border-left-width".
            m[i] = style.getUnit(prefix + SIDES[i] + suffix);
            // Compared by identity with Unit.UNDEFINED; with missing null, absent sides stay
            // UNDEFINED.
            if (missing != null && m[i] == Unit.UNDEFINED)
                m[i] = missing;
        }
        return new ElementMeasures(m[0], m[1], m[2], m[3]);
    }

    /**
     * A length or position value of the style: a Measure, a number (px), a length text, or a
     * position keyword (left/top 0%, center 50%, right/bottom 100%). The colour is not needed
     * by any length form.
     */
    public static Measure parse(Object value, Color2 color) {
        // A Measure is returned as it is.
        if (value instanceof Measure)
            return (Measure) value;
        if (value instanceof Number)
            return Unit.fixed(((Number) value).floatValue());
        if (value instanceof CssNumber)
            return Unit.fixed((float) ((CssNumber) value).getValue());
        // Keywords are compared by identity; the text "left" is not matched here and gives
        // UNDEFINED below.
        if (value == CssKeyword.LEFT || value == CssKeyword.TOP)
            return Unit.of(Measure.Type.Percent, 0);
        if (value == CssKeyword.CENTER)
            return Unit.of(Measure.Type.Percent, 50);
        if (value == CssKeyword.RIGHT || value == CssKeyword.BOTTOM)
            return Unit.of(Measure.Type.Percent, 100);
        // Other values are read as length text; null gives UNDEFINED.
        return value != null ? Attributes.parseLength(value.toString()) : Unit.UNDEFINED;
    }
}
