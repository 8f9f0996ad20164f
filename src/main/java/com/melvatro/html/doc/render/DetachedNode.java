package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Box kept out of its parent's children. */
public class DetachedNode extends RenderBox2 {

    public DetachedNode(ElementNode element) {
        // Built as a RenderBox2; the type alone marks it detached.
        super(element);
    }
}
