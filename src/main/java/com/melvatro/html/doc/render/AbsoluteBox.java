/*
 * Wraps a render box taken out of the normal flow and places it against a containing block. render
 * first lays out the wrapped box, then turns left/top/right/bottom into an offset kept in bounds.
 * paint and getContentTop read that offset, so render must run first. Invisibility and debug
 * output come straight from the wrapped box, and page splitting reuses the inherited child
 * painting.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.Measure;

import java.io.IOException;
import java.util.List;

/** Wrapper of an absolutely positioned box, kept by the nearest positioned ancestor. */
class AbsoluteBox extends BoxWrapper {
    /**
     * Read from the element's z-index style, 0 when it is absent.
     */
    public int zIndex;
    /** Non-null for position:fixed: the box is painted on this painter's fixed layer. */
    public Painter fixedLayer;
    /**
     * Gives the width and height that left/top/right/bottom resolve against.
     */
    private final RenderBox2 containingBlock;
    /**
     * When its line is set, that line's y is the default y, which keeps the box at its static
     * position in the flow.
     */
    private AnonymousBox overflowBox;

    AbsoluteBox(RenderBox box, RenderBox2 containingBlock) {
        super(box, null);
        this.containingBlock = containingBlock;
        zIndex = box.element.getStyle().getIntOr("z-index", 0);
        if (box.isFixedPosition()) {
            fixedLayer = (Painter) containingBlock.getRenderContext();
        }
    }

    public void setOverflowBox(AnonymousBox overflowBox) {
        this.overflowBox = overflowBox;
    }

    /** Lays the box out, then places it by left/top/right/bottom in the containing block. */
    @Override
    public RenderResult render(RenderContext mode) throws IOException {
        // The wrapped box is rendered first so that its outer size is known when placing by right
        // or bottom.
        RenderResult result = box.render(mode);
        CssStyle style = box.element.getStyle();
        float w = containingBlock.getWidth(), h = containingBlock.getHeight();
        float ow = box.getOuterWidth(), oh = box.getOuterHeight();
        float x = 0, y = overflowBox != null && overflowBox.line != null ? overflowBox.line.bounds.getY() : 0;
        Measure left = style.getLeft(), right = style.getRight(), top = style.getTop(), bottom = style.getBottom();
        if (!left.isUnset()) {
            x = left.resolve(w, box.element);
        } else if (!right.isUnset()) {
            // Right places the far edge: width 500, right 20 and outer width 100 give x = 380.
            x = w - right.resolve(w, box.element) - ow;
        }
        // Top wins over bottom, just as left wins over right; with neither set, the default stays.
        if (!top.isUnset()) {
            y = top.resolve(h, box.element);
        } else if (!bottom.isUnset()) {
            y = h - bottom.resolve(h, box.element) - oh;
        }
        bounds = new Bounds(x, y, ow, oh);
        return result;
    }

    @Override
    public RenderResult paint() throws IOException {
        Painter c = (Painter) getCanvas();
        c.translate(bounds.getOffset());
        RenderResult result = box.paint();
        // pop follows the translate, so the offset applies only while this box paints.
        c.pop();
        return result;
    }

    @Override
    public RenderResult splitAcrossPages(List<Canvas.PageCut> cuts, int top, int height) throws IOException {
        return paintChildren(cuts, top, height);
    }

    @Override
    public boolean isInvisible() throws IOException {
        return box.isInvisible();
    }

    @Override
    public int getContentTop() {
        // Truncates the y set by render, so render must already have run.
        return (int) bounds.getY();
    }

    @Override
    public StringBuilder toDebugString(int flags, int level) {
        return box.toDebugString(flags, level);
    }
}
