package com.melvatro.html.doc.render.to;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.Node;

/**
 * Element to box factory used by {@link DocumentRenderer#layoutRoot}.
 */
public class RenderBoxBuilder {

    /** Returns the box made for the element, or null when the element gets none. */
    public Node createBox(ElementNode element) throws java.io.IOException {
        // Subclasses can override this to change which box an element gets; the default defers to
        // DocumentRenderer.
        return DocumentRenderer.createNode(element);
    }
}
