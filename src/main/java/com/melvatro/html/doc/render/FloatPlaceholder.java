package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Float inside a table row. */
public class FloatPlaceholder extends RenderBox2 {

    /**
     * Keeps the float's element; all behaviour is inherited from RenderBox2.
     */
    public FloatPlaceholder(ElementNode element) {
        super(element);
    }
}
