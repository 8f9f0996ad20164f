package com.melvatro.pdf.builder;

import com.melvatro.fonts.FontHolder;
import com.melvatro.pdf.parser.XRefTable;
import com.melvatro.pdf.parser.obj.ObjectReference;
import com.melvatro.pdf.parser.obj.PdfIndirectRef;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNullObject;

import java.io.IOException;
import java.util.HashMap;

/**
 * A /Font resource dictionary built for one font; subclasses add the embedded font objects.
 */
public class FontBuilder extends PdfNullObject {

    public FontHolder fontHolder;
    /**
     * Set once writeTo has run; subclasses call super last so it marks completion.
     */
    protected boolean written;

    public FontBuilder(XRefTable xrefTable, FontHolder font) {
        super(xrefTable);
        this.fontHolder = font;
        // /Type /Font is set at once; subclasses add the remaining entries.
        put("Type", new PdfName("Font"));
    }

    /** Builds the dependent objects; subclasses call this last. */
    public void writeTo(HashMap<ObjectReference, PdfIndirectRef> refs) throws IOException {
        written = true;
    }

    /** Resource name under /Font; the font must be registered with the table first. */
    public String getName() {
        // Built from the object number, so each registered font gets a distinct name such as F12.
        return "F" + reference.objectNumber;
    }
}
