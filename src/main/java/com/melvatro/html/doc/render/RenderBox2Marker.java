package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Marker block; an overflow:hidden clip is narrowed by clipInset. */
public class RenderBox2Marker extends RenderBox2 {
    /**
     * Zero until a caller sets it; nothing in this class assigns it.
     */
    public int clipInset;

    public RenderBox2Marker(ElementNode element) {
        super(element);
    }
}
