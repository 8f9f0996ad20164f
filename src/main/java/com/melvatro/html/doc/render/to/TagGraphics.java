package com.melvatro.html.doc.render.to;

import com.melvatro.fonts.FontCache;

/** Drawing target handed to a custom tag so it can paint into the current PDF page. */
public class TagGraphics {

    public final PageWriter writer;
    public final FontCache fonts;
    public final float width;
    public final float height;

    public TagGraphics(PageWriter writer, FontCache fonts, float width, float height) {
        this.writer = writer;
        this.fonts = fonts;
        this.width = width;
        this.height = height;
    }
}
