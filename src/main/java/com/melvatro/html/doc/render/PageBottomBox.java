package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Root footer moved to the page end. */
public class PageBottomBox extends RenderBox2 {

    /**
     * Only the type differs from RenderBox2; every behaviour is inherited.
     */
    public PageBottomBox(ElementNode element) {
        super(element);
    }
}
