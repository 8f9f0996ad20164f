package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.parser.TagName;

/** Form input box; a leaf on its line. */
public class InputBox extends RenderBox {

    public InputBox(ElementNode element) {
        super(element);
    }

    /** Action of the enclosing form, or null outside a form. */
    public String getFormAction() {
        // Walks up to the nearest form ancestor, so an inner form shadows any outer one.
        for (ElementNode e = element.getParent(); e != null; e = e.getParent()) {
            if (e.getTagName() == TagName.FORM) {
                // A form without an action attribute yields the empty string, not null.
                return e.getAttributes().getString("action", "");
            }
        }
        return null;
    }
}
