package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.parser.TagName;

/**
 * An option of a select box; its text is its children's.
 */
public class OptionElement extends Element {
    public OptionElement(CssStyle style) {
        super(TagName.OPTION, style);
    }

    public boolean isSelected() {
        // Only presence decides; the attribute's value is never looked at.
        return attributes.get("selected") != null;
    }
}
