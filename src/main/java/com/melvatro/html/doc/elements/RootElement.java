package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.parser.TagName;

/**
 * The root (html) element; creating it makes it the root of the document.
 */
public class RootElement extends ContainerElement {
    public RootElement(HtmlDocument document) {
        super(TagName.HTML, new CssStyle());
        // The document is set before registering, so the document receives a root that already
        // knows it.
        this.document = document;
        document.setRootElement(this);
    }
}
