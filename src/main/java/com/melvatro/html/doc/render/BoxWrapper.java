/*
 * Wraps one RenderBox so it can be placed on a line box and moved as a unit. The painting,
 * pagination and blank checks push a translate by the wrapper's own bounds offset onto the shared
 * Painter, delegate to the wrapped box, and then pop. This means each push must be matched by a
 * pop after the call. Size queries (widths, heights, measure, box collection) go straight to the
 * wrapped box. The wrapper's own state is only its bounds, its line, its parent and extraWidth.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.Measure;

import java.io.IOException;
import java.util.List;
import java.util.Map;

class BoxWrapper extends RenderBox {
    /**
     * Font size of the line's slot plus the line's resolved height, for example 12 + 18 = 30; it
     * is 0 when there is no line.
     */
    public float extraWidth;
    public RenderBox box;
    /** Top of the float relative to its line. */
    public float startY;

    /**
     * The node must be a RenderBox because of the cast below. If the node's parent is already a
     * wrapper, the wrapper takes the grandparent as its parent, so the parent chain skips the
     * enclosing wrapper.
     */
    public BoxWrapper(Node node, LineBox line) {
        super(node.element);

        if (node.getParent() instanceof BoxWrapper)
            setParent(node.getParent().getParent());
        else
            setParent(node.getParent());

        node.setWrapper(this);
        box = (RenderBox) node;
        this.line = line;
        bounds = new Bounds();
        margin = bounds.getOffset();
        extraWidth = line != null ? line.slot.getFontSize() + line.getResolvedHeight() : 0;
    }

    /**
     * Takes the margin y from the nearest anchor: the line if there is one, otherwise the parent.
     * A null margin counts as 0.
     */
    @Override
    public int getAbsoluteTop() {
        if (line != null) {
            return (margin != null ? (int) margin.getY() : 0) + line.getAbsoluteTop();
        }
        if (getParent() != null) {
            return (margin != null ? (int) margin.getY() : 0) + getParent().getAbsoluteTop();
        }
        if (margin == null) {
            // With no line, no parent and no margin, the value comes from the horizontal box
            // extent at availableWidth.
            return resolveExtraWidth(availableWidth);
        }
        return (int) margin.getY();
    }


    protected boolean isFloating() {
        return box.isFloating();
    }

    protected boolean isFlexContainer() {
        return box.isFlexContainer();
    }

    public int renderChild(Canvas.PageCut cut) throws IOException {
        Painter c = (Painter) getCanvas();
        // Nothing is painted when there is no cut or the cut sits at offset 0 of the wrapped box;
        // the canvas's current offset is returned unchanged.
        if (cut == null || (cut.box == box && cut.offset == 0)) {
            return c.getCurrentOffset();
        }

        c.translate(bounds.getOffset());
        int cutOffset = box.renderChild(cut);
        c.pop();
        return cutOffset;
    }


    @Override
    public RenderResult paintChildren(List<Canvas.PageCut> cuts, int startIndex, int finishIndex) throws IOException {
        Painter c = (Painter) getCanvas();
        RenderResult result = RenderResult.NONE;
        if (box == null) {
            return RenderResult.NONE;
        }
        c.translate(bounds.getOffset());
        result = box.paintChildren(cuts, startIndex, finishIndex);
        c.pop();
        return result;
    }

    public RenderResult render() throws IOException {
        Painter c = (Painter) getCanvas();
        RenderResult result = RenderResult.NONE;
        if (box == null) {
            return RenderResult.NONE;
        }
        c.translate(bounds.getOffset());
        result = box.render();
        c.pop();
        return result;
    }


    public boolean isBlank() throws IOException {
        if (box == null)
            return true;
        Painter c = (Painter) getCanvas();
        c.translate(bounds.getOffset());
        boolean e = box.isBlank();
        c.pop();
        return e;
    }

    public RenderResult renderTo(Node.RenderContext context) {
        return null;
    }

    /**
     * Adds the size of any negative left or right padding of the wrapped box to its outer width.
     * For example, left -3 and right 2 give pad 3, so an outer width of 100 yields 103.
     */
    public float getWidthValue() {

        float pad = 0;
        float left = box.getLeftPadding(box.availableWidth);
        float right = box.getRightPadding(box.availableWidth);
        if (left < 0) pad -= left;
        if (right < 0) pad -= right;

        return pad + box.getOuterWidth();
    }

    @Override
    public float getOuterWidth() {
        return box.getOuterWidth();
    }

    @Override
    public int getOuterWidth(float parentWidth) throws ForcedTerminationException {
        return box.getOuterWidth(parentWidth);
    }

    public int getOuterResolvedHeight() {
        return box.getOuterResolvedHeight();
    }

    public int getResolvedHeight() {
        return box.getResolvedHeight();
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
        return box.getMeasure();
    }

    /**
     * Only availableWidth changes; the bounds keep their width.
     */
    public void setLineWidth(int width) {
        availableWidth = width;
    }

    public void setBoxHeight(int height) {
        bounds.setHeight(height);
    }

    public int resolveExtraWidth(float base) {
        return getHorizontalBoxExtent(base);
    }

    @Override
    public int getFullWidth() {
        return box.getFullWidth();
    }

    /**
     * Forwards top and height as the index range of paintChildren, so the bounds translate
     * applies.
     */
    @Override
    public RenderResult paginate(List<Canvas.PageCut> cuts, int top, int height) throws IOException {
        return paintChildren(cuts, top, height);
    }

    @Override
    public int renderFragment(Canvas.PageCut cut) throws IOException {
        return renderChild(cut);
    }

    @Override
    public void collectBoxes(Map<String, Node> map) {
        box.collectBoxes(map);
    }
}
