package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.Painter;

/** Break box on a line; its background takes the height of its line. */
public class BreakBox extends RenderBox {

    public BreakBox(ElementNode element) {
        super(element);
    }

    /** Offset of this box inside its line. */
    public float getOffset(Painter painter) {
        // The vertical-align offset places the box within the height of its line.
        return getVerticalAlignOffset(painter);
    }
}
