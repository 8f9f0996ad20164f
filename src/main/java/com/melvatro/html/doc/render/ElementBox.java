package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Non-cell child of a row group. */
public class ElementBox extends RenderBox2 {

    public ElementBox(ElementNode element) {
        // Built as a RenderBox2; the type alone tells it from cells.
        super(element);
    }
}
