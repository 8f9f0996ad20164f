package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.parser.TagName;

/**
 * A run of text; its style is empty, so every text property comes from the parent.
 */
public class TextElement extends ElementNode {
    public TextElement(String text) {
        super(TagName.TEXT, new CssStyle());
        this.text = text;
    }

    /** A run has no attributes of its own: it answers with its parent's (href, title, color). */
    @Override
    public Attributes getProperties() {
        // A run with no parent yet falls back to its own attributes.
        return parent != null ? parent.getAttributes() : attributes;
    }
}
