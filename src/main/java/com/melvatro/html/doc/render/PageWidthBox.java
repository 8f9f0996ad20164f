package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Block rendered at the page width. */
public class PageWidthBox extends RenderBox2 {

    /**
     * Only the type differs from RenderBox2; every behaviour is inherited.
     */
    public PageWidthBox(ElementNode element) {
        super(element);
    }
}
