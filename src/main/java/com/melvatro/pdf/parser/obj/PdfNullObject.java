package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfOutputStream;
import com.melvatro.pdf.parser.XRefTable;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * The concrete dictionary. An instance made by nullValue stands for the PDF null object.
 */
public class PdfNullObject extends PdfDictionary {
    public XRefTable xref;
    public XRefTable xrefTable;
    /**
     * Set only by nullValue. Such an instance writes null instead of its entries.
     */
    private boolean nullValue;

    public PdfNullObject(XRefTable xref) {
        // All three fields start as the same table.
        this.xref = xrefTable = owner = xref;
    }

    public static PdfNullObject nullValue(XRefTable xref) {
        PdfNullObject o = new PdfNullObject(xref);
        o.nullValue = true;
        return o;
    }

    @Override
    public int getType() {
        return 10;
    }

    /** Plain store, never redirected by subclasses. */
    public void putEntry(String key, PdfObject value) {
        entries.put(key, value);
    }

    public void set(String key, PdfObject value) {
        entries.put(key, value);
    }

    /** True for an indirect dictionary, which other objects may share. */
    public boolean isShared() {
        // A direct dictionary has no reference.
        return reference != null;
    }

    /** Copies the entries of src; existing keys are kept unless overwrite is set. */
    public void mergeFrom(PdfNullObject src, boolean overwrite) {
        // Values are shared with src, not copied. New keys follow src's order.
        for (Map.Entry<String, PdfObject> e : src.entries.entrySet()) {
            if (overwrite || !entries.containsKey(e.getKey())) {
                entries.put(e.getKey(), e.getValue());
            }
        }
    }

    public Collection<PdfObject> getValues() {
        // A live view of entries, so later changes show through.
        return entries.values();
    }

    @Override
    protected void write(PdfOutputStream os) throws IOException {
        if (nullValue) {
            os.print("null");
        } else {
            super.write(os);
        }
    }
}
