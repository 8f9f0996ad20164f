package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Box that keeps its own available height. */
public class ClipBox extends RenderBox {

    public ClipBox(ElementNode element) {
        // Built as a RenderBox; the type alone marks it.
        super(element);
    }
}
