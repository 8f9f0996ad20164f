package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Box whose borders are painted side by side. */
public class SeparateBorderBox extends RenderBox {

    /**
     * The element is handed on unchanged; this class keeps no state of its own.
     */
    public SeparateBorderBox(ElementNode element) {
        super(element);
    }
}
