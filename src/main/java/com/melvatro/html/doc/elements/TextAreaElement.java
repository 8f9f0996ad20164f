package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.parser.TagName;

/**
 * A text area; the rows property gives its height in lines.
 */
public class TextAreaElement extends Element {
    public TextAreaElement(TagName tagName, CssStyle style) {
        // The tag name is passed in, not fixed to one tag.
        super(tagName, style);
    }
}
