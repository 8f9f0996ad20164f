package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Box whose content extents are never collapsed. */
public class UncollapsedBox extends RenderBox {

    /**
     * The element is handed on unchanged; this class keeps no state of its own.
     */
    public UncollapsedBox(ElementNode element) {
        super(element);
    }
}
