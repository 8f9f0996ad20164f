package com.melvatro.html.doc.util;

/**
 * The length value stored in a CssStyle. Within this body the simple name Unit is Length.Unit,
 * so this class names itself in full.
 */
public class Unit extends Length {
    Unit(Type type, float value) {
        super(type, value);
    }

    /** A fixed length in px. */
    public static com.melvatro.html.doc.util.Unit fixed(float px) {
        // No conversion: the number is taken as px.
        return new com.melvatro.html.doc.util.Unit(Type.Fixed, px);
    }

    /** A unit of the given type, the number as written in CSS (50 for 50%, 12 for 12pt). */
    public static com.melvatro.html.doc.util.Unit of(Type type, float value) {
        // Keyword types always return their shared sentinel, so identity compares hold; other
        // types get a new, normalised instance.
        switch (type) {
            case Auto: return AUTO;
            case Content: return CONTENT;
            case Normal: return NORMAL;
            case None: return NONE;
            case Unbounded: return UNBOUNDED;
            case Undefined: return UNDEFINED;
            default: return new com.melvatro.html.doc.util.Unit(type, value);
        }
    }
}
