package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Inline child of a table. */
public class InlineBox extends RenderBox2 {

    /**
     * Only the type differs from RenderBox2; layout and painting are inherited.
     */
    public InlineBox(ElementNode element) {
        super(element);
    }
}
