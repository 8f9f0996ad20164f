/*
 * Holds a numeric value whose text drops the fraction of whole numbers, so 2.0 prints as "2".
 */
package com.melvatro.css;

public class CssNumber extends CssValue {

    private final double value;

    public CssNumber(double value) {
        super(value == (long) value ? Long.toString((long) value) : Double.toString(value));
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
