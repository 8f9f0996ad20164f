package com.melvatro.html.doc.util;

/**
 * A length as a width/height specification (see Measure).
 */
public class LengthSpec extends Measure {
    /**
     * Same normalisation as Measure: the number is taken as written in CSS.
     */
    protected LengthSpec(Type type, float value) {
        super(type, value);
    }
}
