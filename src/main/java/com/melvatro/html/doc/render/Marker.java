package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Text run built for a line break; the line ends at it. */
public class Marker extends FloatBox {

    /**
     * The second argument to FloatBox is always true for a marker.
     */
    public Marker(ElementNode element) {
        super(element, true);
    }
}
