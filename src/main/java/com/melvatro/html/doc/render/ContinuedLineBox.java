package com.melvatro.html.doc.render;

import com.melvatro.html.doc.util.Bounds;

/** Line that continues the previous one. */
public class ContinuedLineBox extends LineBox {

    public ContinuedLineBox(RenderBox parent, Bounds slot, boolean clipOver, int spacing) {
        // Arguments go unchanged to LineBox; the type alone marks a continuation.
        super(parent, slot, clipOver, spacing);
    }
}
