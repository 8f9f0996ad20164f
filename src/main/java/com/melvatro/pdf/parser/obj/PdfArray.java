/*
 * Array value of the object model: an ordered item list with helpers used when merging documents,
 * one grafting a page tree root into /Kids and one flattening a name tree into a single key, value
 * list. collectChildren hands each item to the shared reference walk, and write emits the items
 * space-separated inside brackets. Equality and hash follow the item list.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.ParseException;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfOutputStream;
import com.melvatro.pdf.parser.XRefTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PdfArray extends ReferencedObject {
    public List<PdfObject> items = new ArrayList<>();

    public PdfArray(XRefTable xref) {
        owner = xref;
    }

    @Override
    public int getType() {
        return 9;
    }

    public void add(PdfObject o) {
        items.add(o);
    }

    public void addAll(PdfArray a) {
        items.addAll(a.items);
    }

    public void insert(int index, PdfObject o) {
        items.add(index, o);
    }

    public void set(int index, PdfObject o) {
        items.set(index, o);
    }

    public PdfObject get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public void remove(int index) {
        items.remove(index);
    }

    public void removeAt(int index) {
        items.remove(index);
    }

    /** Puts the source page tree root into these destination /Kids and points it at destPages. */
    public void mergeKids(PdfIndirectRef srcPages, PdfIndirectRef destPages, PdfDocument srcDoc, boolean append) throws ParseException {
        // append puts the source tree after the existing kids, otherwise before them; either way
        // its /Parent is then set to destPages, resolved through the source document's table.
        if (append) {
            add(srcPages);
        } else {
            insert(0, srcPages);
        }
        ((PdfDictionary) srcDoc.xrefTable.resolveObject(srcPages)).put("Parent", destPages);
    }

    /** Flattens the name tree under these /Kids into target as key, value pairs with prefixed keys. */
    public void mergeNames(PdfDocument doc, PdfArray target, String prefix) throws ParseException {
        for (PdfObject k : items) {
            PdfDictionary kid = (PdfDictionary) doc.xrefTable.resolveObject(k);
            PdfArray names = (PdfArray) doc.xrefTable.resolveObject(kid.get("Names"));
            // A node's /Names holds key, value pairs; a missing array is skipped, and the i + 1
            // bound drops an odd trailing key.
            for (int i = 0; names != null && i + 1 < names.size(); i += 2) {
                PdfString key = (PdfString) doc.xrefTable.resolveObject(names.get(i));
                // The prefix keeps keys from different sources apart in the target; the value is
                // copied unresolved.
                target.add(new PdfString(prefix + key.getValue()));
                target.add(names.get(i + 1));
            }
            PdfArray kids = (PdfArray) doc.xrefTable.resolveObject(kid.get("Kids"));
            if (kids != null) {
                // Recursion goes depth-first, and each node's own /Names come before those of its
                // kids, so pairs keep tree order.
                kids.mergeNames(doc, target, prefix);
            }
        }
    }

    @Override
    protected void collectChildren(HashMap remap) throws ParseException {
        // Iterates a copy, so changes made to items during the walk do not break the loop.
        for (PdfObject v : new ArrayList<>(items)) {
            collectValue(v, remap);
        }
    }

    @Override
    protected void write(PdfOutputStream os) throws IOException {
        os.print("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                os.print(" ");
            }
            items.get(i).write(os);
        }
        os.print("]");
    }

    @Override
    public String toString() {
        return render();
    }

    @Override
    public boolean equals(Object o) {
        // Compares item by item, so two arrays with equal contents are equal whatever table owns
        // them.
        return o instanceof PdfArray && items.equals(((PdfArray) o).items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}
