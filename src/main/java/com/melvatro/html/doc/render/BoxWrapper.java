package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.Measure;

import java.io.IOException;
import java.util.List;

/**
 * Wraps a single RenderBox child. The child is offset by margins while rendering, and size and
 * position queries go to the child.
 */
class BoxWrapper extends RenderBox {
    public Bounds margins;
    public float extraWidth;
    public LineBox currentLine;
    public RenderBox child;

    public BoxWrapper(Node node, LineBox currentLine) {
        super(node.element);

        // If the node's parent is already a wrapper, the grandparent becomes the parent, so
        // wrappers never chain in the parent links.
        if (node.getParent() instanceof BoxWrapper)
            setParent(node.getParent().getParent());
        else
            setParent(node.getParent());

        // Links the node back to this wrapper before it becomes the child.
        node.setWrapper(this);
        child = (RenderBox) node;
        this.currentLine = currentLine;
        margins = new Bounds();
        margin = margins.getOffset();
        // The line's font size plus its X, or 0 without a line.
        extraWidth = currentLine != null ? currentLine.style.getFontSize() + currentLine.getX() : 0;
    }

    @Override
    public int getMinExtraWidth() {
        if (currentLine != null && !(currentLine instanceof LineBox)) {
            return (margin != null ? (int) margin.getY() : 0) + currentLine.getMinExtraWidth();
        }
        if (getParent() != null) {
            return (margin != null ? (int) margin.getY() : 0) + getParent().getMinExtraWidth();
        }
        if (margin == null) {
            return resolveExtraWidth((float) availableWidth);
        }
        return (int) margin.getY();
    }


    protected boolean isFloating() {
        return child.isFloating();
    }

    protected boolean isFlexContainer() {
        return child.isFlexContainer();
    }

    public int renderChild(Canvas.PageCut cut) throws IOException {
        Painter c = (Painter) getCanvas();
        // With no cut, or a cut at the very start of the child, nothing is rendered and the
        // current offset is returned.
        if (cut == null || (cut.box == child && cut.offset == 0)) {
            return c.getCurrentOffset();
        }

        // Every delegating path translates by the margin offset and pops afterwards, keeping the
        // canvas stack balanced.
        c.translate(margins.getOffset());
        int cutOffset = child.renderChild(cut);
        c.pop();
        return cutOffset;
    }


    @Override
    public RenderResult paintChildren(List<Canvas.PageCut> cuts, int startIndex, int finishIndex) throws IOException {
        Painter c = (Painter) getCanvas();
        RenderResult result = RenderResult.NONE;
        if (child == null) {
            return RenderResult.NONE;
        }
        c.translate(margins.getOffset());
        result = child.paintChildren(cuts, startIndex, finishIndex);
        c.pop();
        return result;
    }

    public RenderResult render() throws IOException {
        Painter c = (Painter) getCanvas();
        RenderResult result = RenderResult.NONE;
        if (child == null) {
            return RenderResult.NONE;
        }
        c.translate(margins.getOffset());
        result = child.render();
        c.pop();
        return result;
    }


    public boolean isBlank() throws IOException {
        if (child == null)
            return true;
        Painter c = (Painter) getCanvas();
        c.translate(margins.getOffset());
        boolean e = child.isBlank();
        c.pop();
        return e;
    }

    public RenderResult renderTo(Node.RenderContext context) {
        return null;
    }

    /**
     * Negative paddings widen the result by their size, e.g. left -3 and right 2 give 3 + outer
     * width.
     */
    public float getWidthValue() {

        float pad = 0;
        float left = child.getLeftPadding((float) child.availableWidth);
        float right = child.getRightPadding((float) child.availableWidth);
        if (left < 0) pad -= left;
        if (right < 0) pad -= right;

        return pad + child.getOuterWidth();
    }

    @Override
    public float getOuterWidth() {
        return child.getOuterWidth();
    }

    @Override
    public int getMaxWidthFor(float parentWidth) throws ForcedTerminationException {
        return child.getMaxWidthFor(parentWidth);
    }

    public int getOuterX() {
        return child.getOuterX();
    }

    public int getX() {
        return child.getX();
    }

    public Node findChild(Node box) {
        return null;
    }

    public int getExtraBottom() {
        return 0;
    }

    public int getRemainingHeight() {
        return 0;
    }

    @Override
    public Measure getMeasure() {
        return child.getMeasure();
    }
}
