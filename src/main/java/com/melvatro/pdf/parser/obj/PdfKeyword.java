package com.melvatro.pdf.parser.obj;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A parser token that is no value (obj, endobj, xref, R, brackets ...); one instance per text.
 */
public class PdfKeyword extends PdfObject {
    /**
     * of returns one instance per text, also when called from several threads, so keywords compare
     * with ==.
     */
    private static final ConcurrentHashMap<String, PdfKeyword> KEYWORDS = new ConcurrentHashMap<>();
    public final String text;

    private PdfKeyword(String text) {
        this.text = text;
    }

    public static PdfKeyword of(String text) {
        return KEYWORDS.computeIfAbsent(text, PdfKeyword::new);
    }

    @Override
    public int getType() {
        return 13;
    }

    @Override
    public String toString() {
        return text;
    }
}
