/*
 * Represents a br as a node with a fresh empty style and a single newline as its text.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.parser.TagName;

/**
 * A forced line break (br).
 */
public class LineBreak extends ElementNode {
    public LineBreak() {
        super(TagName.BR, new CssStyle());
        this.text = "\n";
    }
}
