package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Inline flow box on a line; a line leaf for page splitting. */
public class FlowRender extends RenderBox {

    /**
     * Only the type differs from RenderBox; every behaviour is inherited.
     */
    public FlowRender(ElementNode element) {
        super(element);
    }
}
