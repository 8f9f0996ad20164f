/*
 * Boolean value. TRUE is a shared instance, but equality compares the value, so separate instances
 * with the same value are equal and hash alike.
 */
package com.melvatro.pdf.parser.obj;

public class PdfBoolean extends ReferencedObject {
    public static final PdfBoolean TRUE = new PdfBoolean(true);
    public boolean value;

    public PdfBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfBoolean && ((PdfBoolean) o).value == value;
    }

    @Override
    public int hashCode() {
        return value ? 1 : 0;
    }

    @Override
    public String toString() {
        return value ? "true" : "false";
    }
}
