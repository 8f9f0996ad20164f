/*
 * Base of dictionary values: an insertion-ordered entry map that is written out in the same order.
 * Lookups resolve references through the owner table, and helpers walk page trees and outline
 * chains during merging. writeStream is shared by stream subclasses: it deflates the data when
 * asked, sets /Length from the final data and encrypts the bytes with the output stream's current
 * key.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.ParseException;
import com.melvatro.pdf.parser.PdfCrypto;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfOutputStream;
import com.melvatro.pdf.parser.XRefTable;
import com.melvatro.pdf.parser.stream.PdfStreamReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dictionary operations; keys are names without the slash. Equality is by content.
 */
public abstract class PdfDictionary extends ReferencedObject {
    public Map<String, PdfObject> entries = new LinkedHashMap<>();

    public void put(String key, PdfObject value) {
        entries.put(key, value);
    }

    /** The raw entry, not resolved. */
    public ReferencedObject get(String key) {
        // Gives null for a missing key.
        return (ReferencedObject) entries.get(key);
    }

    /** The entry resolved through the owner table. */
    public ReferencedObject getResolved(String key) throws ParseException {
        PdfObject o = get(key);
        // Without an owner table the raw value is returned as it is.
        return (ReferencedObject) (owner == null ? o : owner.resolveObject(o));
    }

    public int getInt(String key, int dflt) {
        PdfObject o = get(key);
        // Only a direct PdfNumber counts; a missing key, a real or a reference gives dflt, so
        // /Length 12 0 R yields dflt.
        return o instanceof PdfNumber ? ((PdfNumber) o).value : dflt;
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    public void setXRefTable(XRefTable t) {
        owner = t;
    }

    public PdfDictionary resolveDictionary(PdfDocument doc, String key) throws ParseException {
        PdfObject o = doc.xrefTable.resolveObject(get(key));
        return o instanceof PdfDictionary ? (PdfDictionary) o : null;
    }

    /** Sets /Parent of every outline item in the /Next chain starting at first. */
    public void relink(PdfDictionary first, PdfIndirectRef parent, PdfDocument srcDoc) throws ParseException {
        // Follows /Next through the source table, setting the same parent on each item in the
        // chain, until the next value resolves to null.
        for (PdfDictionary d = first; d != null; d = (PdfDictionary) srcDoc.xrefTable.resolveObject(d.get("Next"))) {
            d.put("Parent", parent);
        }
    }

    /** The pages under this /Pages node, nested /Pages nodes included. */
    public Collection getKids() throws ParseException {
        ArrayList list = new ArrayList();
        PdfArray kids = (PdfArray) owner.resolveObject(get("Kids"));
        for (int i = 0; kids != null && i < kids.size(); i++) {
            PdfDictionary kid = (PdfDictionary) owner.resolveObject(kids.get(i));
            PdfObject type = kid == null ? null : kid.get("Type");
            // A /Type of /Pages marks an intermediate node, flattened by recursion; any other kid,
            // one without /Type included, is taken as a page, and null kids are skipped.
            if (type != null && "/Pages".equals(type.toString())) {
                list.addAll(kid.getKids());
            } else if (kid != null) {
                list.add(kid);
            }
        }
        return list;
    }

    @Override
    protected void collectChildren(HashMap remap) throws ParseException {
        // Iterates a copy, so changes made to entries during the walk do not break the loop.
        for (PdfObject v : new ArrayList<>(entries.values())) {
            collectValue(v, remap);
        }
    }

    @Override
    protected void write(PdfOutputStream os) throws IOException {
        writeDict(os);
    }

    protected final void writeDict(PdfOutputStream os) throws IOException {
        os.print("<<");
        for (Map.Entry<String, PdfObject> e : entries.entrySet()) {
            // Keys are escaped as names, and each entry ends with a newline.
            os.print("/" + PdfName.escape(e.getKey()) + " ");
            e.getValue().write(os);
            os.print("\n");
        }
        os.print(">>");
    }

    /** Writes this dictionary with /Length (and /Filter when compressing), then the stream data. */
    protected void writeStream(PdfOutputStream os, byte[] data, boolean compress) throws IOException {
        if (compress) {
            entries.put("Filter", new PdfName("FlateDecode"));
            data = PdfStreamReader.deflate(data);
        }
        // Set after compression, so it counts the bytes actually written; RC4 output has the same
        // length as its input, so encryption does not change it. The entry stays in this
        // dictionary afterwards.
        entries.put("Length", new PdfNumber(data.length));
        writeDict(os);
        os.print("\nstream\n");
        // With a key set on the stream, only the data is encrypted; the dictionary text is written
        // as it is.
        os.write(os.key != null ? PdfCrypto.rc4(os.key, data) : data);
        os.print("\nendstream");
    }

    @Override
    public String toString() {
        return render();
    }

    @Override
    public boolean equals(Object o) {
        // The type code must match too, so a stream and a plain dictionary with equal entries
        // differ; PdfStream also compares its data.
        return o instanceof PdfDictionary && ((PdfDictionary) o).getType() == getType()
                && entries.equals(((PdfDictionary) o).entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }
}
