/*
 * Reference value pointing at an ObjectReference in a table. collectRefs walks the graph of
 * reachable objects, marking each target used, and can redirect the reference to an equal object
 * through remap. Equality is identity of the target ObjectReference, so refs to the same entry are
 * equal.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.ParseException;
import com.melvatro.pdf.parser.XRefTable;

import java.util.HashMap;

public class PdfIndirectRef extends ReferencedObject {
    public XRefTable xref;

    public PdfIndirectRef(ObjectReference target, XRefTable xref) {
        this.reference = target;
        this.xref = owner = xref;
    }

    public PdfIndirectRef(int objectNumber, XRefTable xref) {
        // Generation 0 is assumed.
        this(xref.getReference(objectNumber, 0), xref);
    }

    @Override
    public int getType() {
        return 2;
    }

    /** A target found in remap is replaced by the equal object; otherwise the target is walked once. */
    @Override
    public void collectRefs(HashMap remap) throws ParseException {
        // remap is keyed by ObjectReference; a hit rewrites this ref to the replacement's target
        // and table, and the replaced object is not walked.
        PdfIndirectRef to = (PdfIndirectRef) remap.get(reference);
        if (to != null) {
            reference = to.reference;
            xref = owner = to.xref;
            return;
        }
        // used doubles as the visited flag, so a shared or cyclic object is walked only once.
        if (reference.used) {
            return;
        }
        reference.used = true;
        // Loaded from the target's own table, which need not be this ref's xref.
        PdfObject o = reference.owner.loadObject(reference, false);
        if (o instanceof ReferencedObject) {
            ((ReferencedObject) o).collectChildren(remap);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfIndirectRef && ((PdfIndirectRef) o).reference == reference;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(reference);
    }

    @Override
    public String toString() {
        return reference + " R";
    }

    public static class Pair {
        public PdfIndirectRef first;
        public PdfIndirectRef last;

        public Pair(PdfIndirectRef first, PdfIndirectRef last) {
            this.first = first;
            this.last = last;
        }
    }
}
