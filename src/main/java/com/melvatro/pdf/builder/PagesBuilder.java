package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.XRefTable;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfIndirectRef;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNullObject;
import com.melvatro.pdf.parser.obj.PdfNumber;

/**
 * Root /Pages node of a new document.
 */
public class PagesBuilder extends PdfNullObject {

    private final PdfArray kids;
    /**
     * /Count holds this same object, so incrementing it updates the dictionary.
     */
    private final PdfNumber count = new PdfNumber(0);

    public PagesBuilder(XRefTable xref) {
        super(xref);
        kids = new PdfArray(xref);
        put("Type", new PdfName("Pages"));
        put("Kids", kids);
        put("Count", count);
    }

    /** Appends the registered page to /Kids, counts it and points its /Parent here. */
    public void addChild(PdfPage page) {
        // The page must be registered first, so its reference holds an object number.
        kids.add(new PdfIndirectRef(page.reference, xref));
        count.value++;
        // /Parent points back here, completing the two-way page tree link.
        page.put("Parent", new PdfIndirectRef(reference, xref));
    }
}
