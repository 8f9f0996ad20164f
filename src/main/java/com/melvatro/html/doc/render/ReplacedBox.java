/*
 * Box for a replaced element, built like any RenderBox2 from its element.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Replaced element. */
public class ReplacedBox extends RenderBox2 {

    public ReplacedBox(ElementNode element) {
        super(element);
    }
}
