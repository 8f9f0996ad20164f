package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.RenderResult;

/** Empty inline box reserving room on a line, e.g. for an inside list marker. */
public class SpacerItem extends RenderBox {
    private final float width;

    public SpacerItem(LineBox line, float width, int height) {
        super(null);
        setParent(line);
        border = line;
        this.width = width;
        this.height = height;
    }

    @Override
    public RenderResult render(RenderContext mode) {
        return RenderResult.DONE;
    }

    @Override
    public float getOuterWidth() {
        return width;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public int getOuterX() {
        return height;
    }

    @Override
    public int computeHeight(Canvas canvas) {
        return height;
    }
}
