package com.melvatro.html.doc.util;

import com.melvatro.html.doc.elements.ElementNode;

/**
 * A length with the coarse unit kind the table code switches on.
 */
public class Length extends LengthSpec {
    public enum Unit { Auto, Fixed, Percent }

    /** The "not computed" value of int sizes. */
    public static final int INVALID = -32768;

    protected Length(Type type, float value) {
        super(type, value);
    }

    /** A length of the given kind; Percent takes percent units (50 for 50%). */
    public static Length of(Unit unit, float value) {
        switch (unit) {
            // Fixed takes the number as px, unconverted.
            case Fixed: return (Length) Measure.fromValue(value);
            case Percent: return (Length) create(Type.Percent, value);
            // Auto and any other unit give the shared AUTO sentinel; the value is dropped.
            default: return AUTO;
        }
    }

    public static boolean isInvalid(int value) {
        return value == INVALID;
    }

    public Unit getUnit() {
        if (type == Type.Percent)
            return Unit.Percent;
        // Em, rem and viewport lengths report Fixed; every keyword type reports Auto.
        return isResolvable() ? Unit.Fixed : Unit.Auto;
    }

    /** The number in its own unit, percent in percent units. */
    public float getRawValue() {
        // Percent is stored as a fraction, so 0.5 reads back as 50.
        return type == Type.Percent ? value * 100f : value;
    }

    /** Two such lengths compare by their pixel values without a base. */
    public boolean isComparable() {
        return isAbsolute();
    }

    public boolean isEmpty() {
        return type == Type.Undefined || type == Type.None;
    }

    public int resolvePixels(float base, ElementNode element) {
        return resolve(base, element);
    }
}
