package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.ParseException;
import com.melvatro.pdf.parser.PdfCrypto;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfOutputStream;
import com.melvatro.pdf.parser.XRefTable;

import java.io.IOException;
import java.util.HashMap;

/**
 * A value that can be an indirect object. On a PdfIndirectRef, reference holds the target.
 */
public abstract class ReferencedObject extends PdfObject {
    /**
     * Null for a direct value, in which case collectRefs marks nothing.
     */
    public ObjectReference reference;
    public XRefTable owner;
    public int objectNumber;

    /** Writes "n g obj ... endobj" and records the offset under the output number. */
    public void writeTo(PdfOutputStream os, PdfDocument doc, HashMap xref, PdfCrypto.Context ctx) throws IOException {
        PdfCrypto.Decryptor d = doc == null ? null : doc.xrefTable.decryptor;
        if (d != null && d.writing && d.dictionary == this) {
            return; // the encryption dictionary is written last, unencrypted
        }
        // The offset is taken before the header, so the xref entry points at "n g obj".
        xref.put((long) reference.number, os.getPosition());
        // Each object's key comes from its number and output generation. The key is cleared
        // afterwards so later writes are not encrypted.
        os.key = d != null && d.writing ? d.getKey(reference.number, reference.outGeneration) : null;
        os.print(reference + " obj\n");
        writeObject(os, doc, xref, ctx);
        os.print("\nendobj\n");
        os.key = null;
    }

    /** Marks this object and everything reachable from it as used; redirects remapped references. */
    public void collectRefs(HashMap remap) throws ParseException {
        if (reference != null) {
            reference.used = true;
        }
        collectChildren(remap);
    }

    protected void collectChildren(HashMap remap) throws ParseException {
    }

    /**
     * A direct value has no reference of its own, so only its children are visited.
     */
    static void collectValue(PdfObject v, HashMap remap) throws ParseException {
        if (v instanceof PdfIndirectRef) {
            ((PdfIndirectRef) v).collectRefs(remap);
        } else if (v instanceof ReferencedObject) {
            ((ReferencedObject) v).collectChildren(remap);
        }
    }
}
