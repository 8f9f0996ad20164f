package com.melvatro.html.doc.render;

import com.melvatro.html.doc.util.Bounds;

/** Line of a flex container; items already laid out in it are not rendered again. */
public class FlexLine extends LineBox {

    public FlexLine(RenderBox2 owner, Bounds slot, boolean allowOverflow, int clearMode) {
        // Arguments go to LineBox unchanged; no other state is kept here.
        super(owner, slot, allowOverflow, clearMode);
    }
}
