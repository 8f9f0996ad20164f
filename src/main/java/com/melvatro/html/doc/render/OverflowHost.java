package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Box that keeps an overflow box; absolute descendants stop at it. */
public class OverflowHost extends RenderBox2 {
    private AnonymousBox overflowBox;

    public OverflowHost(ElementNode element) {
        super(element);
    }

    /**
     * Keeps the overflow box given by the caller, replacing any earlier one.
     */
    @Override
    public void setOverflowBox(AnonymousBox overflowBox) {
        this.overflowBox = overflowBox;
    }
}
