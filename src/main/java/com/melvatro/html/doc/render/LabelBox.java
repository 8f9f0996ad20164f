package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Label box; no border painting. */
public class LabelBox extends RenderBox {

    /**
     * Only the type differs from RenderBox; nothing is overridden here.
     */
    public LabelBox(ElementNode element) {
        super(element);
    }
}
