package com.melvatro;

import com.melvatro.html.doc.render.to.TagGraphics;

import java.net.URL;

/**
 * Painter of a custom tag (e.g. inline SVG): measures itself and paints into the page graphics.
 */
public abstract class CustomTag {

    /**
     * Both sizes receive the width the layout offers; SvgTag ignores it and returns its declared
     * size.
     */
    public abstract int getWidth(int availableWidth);

    public abstract int getHeight(int availableWidth);

    public abstract void paint(String tagName, Object attributes, float width, float height, URL baseUrl,
                               Object context, TagGraphics g);
}
