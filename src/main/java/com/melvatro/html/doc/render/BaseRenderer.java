package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.IntPair;
import com.melvatro.html.doc.util.LengthSpec;
import com.melvatro.html.doc.util.Size;

/**
 * Base for table renderers; the measuring and rendering steps are supplied by subclasses.
 */
public abstract class BaseRenderer {
    protected static final int LIMIT = 1000000;
    protected TableBox element;
    /**
     * Negative sentinel meaning the minimum width has not been measured.
     */
    protected float cachedMinWidth = -32768.0F;
    protected float cachedMaxWidth;

    public BaseRenderer(TableBox e) {
        element = e;
    }

    /**
     * No-op by default; subclasses may override to drop cached measurements.
     */
    public void reset() {
    }

    public abstract Size measureMinWidth(float availableWidth) throws ForcedTerminationException;

    public int getBorderWidth() {
        return 0;
    }


    public abstract Size measureWidth(float availableWidth, float availableHeight);

    public abstract RenderResult renderBox(Node.RenderContext mode, Canvas canvas) throws ForcedTerminationException;

    public void clear() {
    }

    public void layoutHeight(float height) throws ForcedTerminationException {

    }

    /** (preferred, minimal) width of the columns, without spacing. */
    public abstract IntPair computeWidths(float availableWidth) throws ForcedTerminationException;

    public abstract IntPair adjustWidths(int preferred, int minimal);

    /** Gives the columns their widths for the table's current inner width. */
    public abstract void arrange(Node.RenderContext mode, Canvas canvas) throws ForcedTerminationException;

    public abstract void distributeWidth(float width) throws ForcedTerminationException;

    /** Width the columns want: the preferred width, never below the minimal one. */
    public abstract int getMinWidth() throws ForcedTerminationException;

    /** The columns' share of the table's specified width, or -1 when the width is auto. */
    protected int getSpecifiedWidth() {
        LengthSpec spec = element.getWidthSpec();
        if (!spec.isDefined() || spec.isAuto()) {
            return -1;
        }
        int w = element.resolveLimit(spec, element.availableWidth);
        return w > 0 ? Math.max(0, w - element.getVerticalSpacing()) : -1;
    }

    /**
     * Writes the column boundaries: boundary 0 is 0, each next one adds the column width and,
     * between columns, the spacing; the last boundary is the right edge of the last column.
     */
    protected void setBoundaries(int[] widths) {
        int spacing = element.getHorizontalBorderSpacing();
        element.columnBoundaries = null;
        element.setColumnBoundary(0, 0);
        int x = 0;
        for (int i = 0; i < widths.length; ++i) {
            x += widths[i] + (i < widths.length - 1 ? spacing : 0);
            element.setColumnBoundary(i + 1, x);
        }
    }
}
