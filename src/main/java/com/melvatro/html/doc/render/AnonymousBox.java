package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Empty in-flow placeholder keeping the static position of an absolute box, or preceding an overflow host. */
public class AnonymousBox extends RenderBox2 {
    /**
     * The box this placeholder stands for; null until setOwner.
     */
    RenderBox owner;

    public AnonymousBox(ElementNode element) {
        super(element);
    }

    public void setOwner(RenderBox owner) {
        this.owner = owner;
    }
}
