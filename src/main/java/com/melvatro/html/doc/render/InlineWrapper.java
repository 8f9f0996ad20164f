package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Inline wrapper; skipped when looking for the width-giving block. */
public class InlineWrapper extends RenderBox {

    /**
     * Only the type differs from RenderBox; nothing is overridden here.
     */
    public InlineWrapper(ElementNode element) {
        super(element);
    }
}
