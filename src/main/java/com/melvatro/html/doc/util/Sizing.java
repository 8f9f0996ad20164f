package com.melvatro.html.doc.util;

import com.melvatro.html.doc.CssStyle;

/**
 * The sizing of an inline box: how many pixels one of its units is.
 */
public class Sizing extends Measure {
    public Sizing(Type type, float value) {
        super(type, value);
    }

    /** Pixels of n units: a px is 1, an em the font size of the given style. */
    public float toPixels(int n, CssStyle style) {
        // Every type but em and rem counts one unit as one pixel, percent included.
        if (type != Type.Em && type != Type.Rem)
            return n;
        // Without a style, the default font size is used.
        return n * (style != null ? style.getFontSize() : CssStyle.DEFAULT_FONT_SIZE);
    }
}
