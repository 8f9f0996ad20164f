package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/**
 * A row wrapping a non-cell child of a row group; it is moved whole to the next page.
 */
public class WrapperBox extends BlockBox {

    /**
     * The element is handed on unchanged; this class keeps no state of its own.
     */
    public WrapperBox(ElementNode e) {
        super(e);
    }
}
