package com.melvatro.html.doc.util;

import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.elements.Attributes;

import java.net.URL;

/**
 * A custom tag (e.g. inline SVG) handed to its painter: name, attributes, base URL, document.
 */
public interface TagNode {
    String getTagName();

    Attributes getAttributes();

    URL getBaseUrl();

    /**
     * The document that holds the tag, despite the getter name.
     */
    HtmlDocument getContext();
}
