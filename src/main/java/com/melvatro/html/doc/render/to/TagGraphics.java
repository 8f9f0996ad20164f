package com.melvatro.html.doc.render.to;

import com.melvatro.fonts.FontCache;

/** Drawing target handed to a custom tag so it can paint into the current page, PDF or image. */
public class TagGraphics {

    /**
     * The painter of the page being drawn; the same calls serve PDF and image output.
     */
    public final Painter writer;
    public final FontCache fonts;
    /**
     * Stored as given; nothing here clips drawing to width and height.
     */
    public final float width;
    public final float height;

    public TagGraphics(Painter writer, FontCache fonts, float width, float height) {
        this.writer = writer;
        this.fonts = fonts;
        this.width = width;
        this.height = height;
    }
}
