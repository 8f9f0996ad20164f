package com.melvatro.html.doc;

/**
 * The licence of a document. No code creates one: a document has none (null).
 */
public class License {
    /** An evaluation licence marks its output. */
    public boolean evaluation;
    /**
     * Both flags start false and this class never sets them, so both allows methods return false.
     */
    private boolean pdfA;
    private boolean pdfUa;

    public boolean allowsPdfA() {
        return pdfA;
    }

    public boolean allowsPdfUa() {
        return pdfUa;
    }
}
