/*
 * Computes table column widths from declared widths only: column elements are read first, then the
 * cells of the first row, and content never widens a column. measure fills fixedWidths (-1 for
 * none) and percents, and divide turns them into concrete widths for a total that setBoundaries
 * then receives. reset drops fixedWidths so that the next getMinWidth or arrange measures again,
 * while computeWidths and distributeWidth measure on every call.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.IntPair;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Size;

import java.util.Arrays;

/**
 * Fixed table layout: the column widths come from the column elements, else from the cells of
 * the first row, never from the content; columns without a width share what is left equally.
 */
public class FixedLayoutRenderer extends BaseRenderer {
    /** Per column: fixed width, or -1 when none. */
    private int[] fixedWidths;
    /** Per column: fraction of the table width, 0 when none. */
    private float[] percents;

    public FixedLayoutRenderer(TableBox e) {
        super(e);
    }

    @Override
    public void reset() {
        fixedWidths = null;
    }

    /**
     * Column elements are applied before the first row, and apply skips columns already set. A
     * column's own width therefore outranks its first-row cell, and among cells the first one to
     * cover a column wins.
     */
    private void measure(float avail) {
        int n = element.getColumnCount();
        fixedWidths = new int[n];
        percents = new float[n];
        Arrays.fill(fixedWidths, -1);
        for (int i = 0; i < n; ++i) {
            ContainerRenderer col = element.getColumnAt(i);
            if (col != null) {
                apply(i, 1, col.getFixedSize(), avail, 0);
            }
        }
        BlockBox first = element.getRowByIndex(0);
        if (first != null && first.items != null) {
            for (RenderItem ri : first.items) {
                int c = ri.getColumn();
                if (c < n) {
                    // The span is clipped to the columns that exist, so a cell running past the
                    // last column divides its width only among those.
                    apply(c, Math.min(ri.getColSpan(), n - c), ri.getWidthSpec(), avail, ri.getMaxExtraWidth(avail));
                }
            }
        }
    }

    /** Sets the columns c..c+span-1 that have no width yet, sharing the spec equally. */
    private void apply(int c, int span, Length spec, float avail, int extra) {
        if (spec == null || spec.isUnset()) {
            return;
        }
        for (int i = c; i < c + span; ++i) {
            // A fixed width of 0 also counts as set, since only -1 means none.
            if (fixedWidths[i] >= 0 || percents[i] > 0) {
                continue;
            }
            if (spec.isPercent()) {
                percents[i] = spec.getRawValue() / 100.0F / span;
            } else {
                // Integer division drops the remainder: 301 over 3 columns gives 100 each.
                fixedWidths[i] = (spec.resolve(avail, element.getElement()) + extra) / span;
            }
        }
    }

    private int fixedSum() {
        int s = 0;
        for (int w : fixedWidths) {
            // Skips the -1 markers; percentage columns add nothing to the sum.
            s += Math.max(0, w);
        }
        return s;
    }

    @Override
    public IntPair computeWidths(float availableWidth) {
        measure(availableWidth);
        int s = fixedSum();
        // Minimal and preferred widths are equal because the content is never measured.
        cachedMinWidth = s;
        cachedMaxWidth = s;
        return new IntPair(s, s);
    }

    @Override
    public IntPair adjustWidths(int preferred, int minimal) {
        int spec = getSpecifiedWidth();
        return spec < 0 ? new IntPair(preferred, minimal)
                : new IntPair(Math.max(preferred, spec), Math.max(minimal, spec));
    }

    @Override
    public int getMinWidth() {
        if (fixedWidths == null) {
            computeWidths(element.availableWidth);
        }
        // A negative specified width means none, so the fixed sum is returned unchanged.
        return Math.max((int) cachedMinWidth, getSpecifiedWidth());
    }

    @Override
    public void distributeWidth(float width) {
        computeWidths(element.availableWidth);
        setBoundaries(divide(Math.round(width)));
    }

    @Override
    public void arrange(Node.RenderContext mode, Canvas canvas) {
        if (fixedWidths == null) {
            computeWidths(element.availableWidth);
        }
        setBoundaries(divide(element.innerWidth));
    }

    /** Fixed and percentage columns first; the rest is shared equally by the other columns, or
     *  spread over all columns in proportion to their widths when every column has a width. */
    private int[] divide(int total) {
        int n = fixedWidths.length;
        int[] w = new int[n];
        int used = 0;
        int open = 0;
        for (int i = 0; i < n; ++i) {
            w[i] = fixedWidths[i] >= 0 ? fixedWidths[i] : (int) (percents[i] * total);
            if (fixedWidths[i] < 0 && percents[i] == 0) {
                open++;
            }
            used += w[i];
        }
        int free = total - used;
        // Nothing is taken away when free is not positive, so columns keep their widths even if
        // they overrun the total.
        for (int i = 0; i < n && free > 0; ++i) {
            int part;
            if (open > 0) {
                if (fixedWidths[i] >= 0 || percents[i] > 0) {
                    continue;
                }
                // open counts down, so the last open column takes the whole remainder: total 500
                // over 100, 20%, open, open gives 100, 100, 150, 150.
                part = free / open--;
            } else {
                // With no open column, the rest follows each width's share of the columns not yet
                // served, and the last column takes what is left: total 400 over 100 and 200 gives
                // 133 and 267.
                part = used > 0 ? (int) ((long) free * w[i] / used) : free / (n - i);
                used -= w[i];
                if (i == n - 1) {
                    part = free;
                }
            }
            w[i] += part;
            free -= part;
        }
        return w;
    }

    @Override
    public Size measureMinWidth(float availableWidth) {
        return new Size(getMinWidth(), 0);
    }

    @Override
    public Size measureWidth(float availableWidth, float availableHeight) {
        // Both measures ignore the available sizes and return the minimal width.
        return new Size(getMinWidth(), 0);
    }

    @Override
    public RenderResult renderBox(Node.RenderContext mode, Canvas canvas) {
        arrange(mode, canvas);
        return RenderResult.DONE;
    }
}
