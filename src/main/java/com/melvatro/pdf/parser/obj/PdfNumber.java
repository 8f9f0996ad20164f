/*
 * Integer value; equality and hash use the int itself, and toString gives the decimal text written
 * into PDF output.
 */
package com.melvatro.pdf.parser.obj;

public class PdfNumber extends ReferencedObject {
    public int value;

    public PdfNumber(int value) {
        this.value = value;
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfNumber && ((PdfNumber) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
