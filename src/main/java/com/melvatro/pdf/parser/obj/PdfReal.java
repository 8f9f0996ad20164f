/*
 * Real value held as a float and written in plain decimal, with equality on the float value.
 */
package com.melvatro.pdf.parser.obj;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PdfReal extends ReferencedObject {
    public float value;

    public PdfReal(float value) {
        this.value = value;
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfReal && ((PdfReal) o).value == value;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(value);
    }

    /** Plain decimal without exponent, at most 5 decimals. */
    @Override
    public String toString() {
        // new BigDecimal takes the exact binary value: 0.1f is 0.100000001490116..., which rounds
        // to 0.10000 and is stripped to 0.1, while 1.0f gives 1.
        String s = new BigDecimal(value).setScale(5, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return s.equals("-0") ? "0" : s;
    }
}
