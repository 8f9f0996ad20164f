package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Block that grows to its widest child. */
public class ShrinkToFitBox extends RenderBox2 {

    /**
     * The element is handed on unchanged; this class keeps no state of its own.
     */
    public ShrinkToFitBox(ElementNode element) {
        super(element);
    }
}
