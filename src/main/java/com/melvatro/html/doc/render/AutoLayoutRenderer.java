package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.IntPair;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Automatic table layout: the column widths follow the minimal and preferred widths of the
 * cells. Single-column cells set their column's widths; cells spanning several columns then
 * widen the columns they cover when these are too narrow together.
 */
public class AutoLayoutRenderer extends BaseRenderer {
    protected int[] minWidths;
    protected int[] maxWidths;
    /** Percentage of the table width asked for a column, 0 when none. */
    protected float[] percents;
    /** Fixed width asked for a column, 0 when none. */
    protected int[] fixedWidths;
    /**
     * -32768 marks widths not yet measured.
     */
    private float measuredWidth = -32768.0F;

    public AutoLayoutRenderer(TableBox e) {
        super(e);
    }

    @Override
    public void reset() {
        // Dropping minWidths makes the next measure run in full.
        minWidths = null;
        measuredWidth = -32768.0F;
        cachedMinWidth = -32768.0F;
    }

    @Override
    public void clear() {
        reset();
    }

    /** Measures every column for the given available width (cached for the same width). */
    protected void measure(float avail) throws ForcedTerminationException {
        // The cache holds only for the same available width and column count; otherwise every
        // array is rebuilt.
        if (minWidths != null && avail == measuredWidth && minWidths.length == element.getColumnCount()) {
            return;
        }
        measuredWidth = avail;
        int n = element.getColumnCount();
        minWidths = new int[n];
        maxWidths = new int[n];
        percents = new float[n];
        fixedWidths = new int[n];
        for (int i = 0; i < n; ++i) {
            ContainerRenderer col = element.getColumnAt(i);
            // A column element spanning several columns gives no width.
            if (col != null && col.getColumnSpan() == 1) {
                applySpec(i, col.getFixedSize(), avail, 0);
            }
        }
        int spacing = element.getHorizontalBorderSpacing();
        List<RenderItem> spanning = new ArrayList<RenderItem>();
        for (RenderItem ri : collectCells()) {
            int c = ri.getColumn();
            // Cells starting past the last column are ignored; a span running past the end is cut
            // to the existing columns.
            if (c >= n) {
                continue;
            }
            int span = Math.min(ri.getColSpan(), n - c);
            if (span > 1) {
                spanning.add(ri);
                continue;
            }
            // extra is added to the spec and to both content widths, so the column widths include
            // it.
            int extra = ri.getMaxExtraWidth(avail);
            applySpec(c, ri.getWidthSpec(), avail, extra);
            minWidths[c] = Math.max(minWidths[c], cellMin(ri, avail) + extra);
            maxWidths[c] = Math.max(maxWidths[c], cellMax(ri, avail) + extra);
        }
        for (int i = 0; i < n; ++i) {
            // a fixed width is both the least and the wanted width, unless the content needs more
            if (fixedWidths[i] > 0) {
                minWidths[i] = Math.max(minWidths[i], fixedWidths[i]);
                maxWidths[i] = minWidths[i];
            }
            // From here on, maxWidths[i] >= minWidths[i] for every column.
            maxWidths[i] = Math.max(maxWidths[i], minWidths[i]);
        }
        // narrower spans first, so wider spans see the columns already grown
        Collections.sort(spanning, new Comparator<RenderItem>() {
            @Override
            public int compare(RenderItem a, RenderItem b) {
                return a.getColSpan() - b.getColSpan();
            }
        });
        for (RenderItem ri : spanning) {
            int c = ri.getColumn();
            int span = Math.min(ri.getColSpan(), n - c);
            // The span already covers the spacing between its columns, so that spacing is taken
            // off: span 3 with spacing 2 removes 4.
            int extra = ri.getMaxExtraWidth(avail) - spacing * (span - 1);
            // Both shortfalls are shared in proportion to the columns' preferred widths.
            spread(minWidths, maxWidths, c, span, cellMin(ri, avail) + extra);
            spread(maxWidths, maxWidths, c, span, cellMax(ri, avail) + extra);
            // A grown minimum can pass the preferred width, so the invariant is restored.
            for (int i = c; i < c + span; ++i) {
                maxWidths[i] = Math.max(maxWidths[i], minWidths[i]);
            }
        }
    }

    private void applySpec(int c, Length spec, float avail, int extra) {
        if (spec == null || spec.isUnset()) {
            return;
        }
        if (spec.isPercent()) {
            // Stored as a fraction, so 25% becomes 0.25; the largest over the cells wins.
            percents[c] = Math.max(percents[c], spec.getRawValue() / 100.0F);
        } else {
            fixedWidths[c] = Math.max(fixedWidths[c], spec.resolve(avail, element.getElement()) + extra);
        }
    }

    /** Cells of all groups whose own row holds them (each cell once). */
    protected List<RenderItem> collectCells() {
        List<RenderItem> list = new ArrayList<RenderItem>();
        for (FlowBox group : element.getGroups()) {
            if (group.children == null) {
                continue;
            }
            for (BlockBox row : group.children) {
                if (row.items != null) {
                    list.addAll(row.items);
                }
            }
        }
        return list;
    }

    /** Narrowest content width of a cell: its widest unbreakable part. */
    protected int cellMin(RenderItem ri, float avail) throws ForcedTerminationException {
        // Rounded up so that a fractional width is not lost.
        ri.applyWidth(1.0F);
        return (int) Math.ceil(ri.getWidthValue());
    }

    /** Content width of a cell laid out without breaking lines. */
    protected int cellMax(RenderItem ri, float avail) {
        return ri.getPreferredWidth(avail);
    }

    /**
     * Widens columns c..c+span-1 so that together they reach need: the missing width is shared in
     * proportion to the weights (equally when all weights are 0).
     */
    private static void spread(int[] target, int[] weights, int c, int span, int need) {
        int have = 0;
        long weight = 0;
        for (int i = c; i < c + span; ++i) {
            have += target[i];
            weight += weights[i];
        }
        // Nothing changes when the columns already reach need.
        int missing = need - have;
        for (int i = c; i < c + span && missing > 0; ++i) {
            // The last column takes the remainder, so rounding loses nothing: need 100, have 40,
            // weights 10 and 30 give 15 and then 45.
            int part = i == c + span - 1 ? missing
                    : (int) (weight > 0 ? (long) missing * weights[i] / weight : missing / (c + span - i));
            target[i] += part;
            missing -= part;
            // Each used weight is removed, so later shares stay proportional to what remains.
            weight -= weights[i];
        }
    }

    private static int sum(int[] a) {
        int s = 0;
        for (int v : a) {
            s += v;
        }
        return s;
    }

    @Override
    public IntPair computeWidths(float availableWidth) throws ForcedTerminationException {
        measure(availableWidth);
        int min = sum(minWidths);
        cachedMinWidth = min;
        cachedMaxWidth = Math.max(min, sum(maxWidths));
        float pct = 0;
        for (float p : percents) {
            pct += p;
        }
        // percentage columns push the preferred width up to what their share needs
        if (pct > 0) {
            int rest = 0;
            float pref = cachedMaxWidth;
            for (int i = 0; i < percents.length; ++i) {
                if (percents[i] > 0) {
                    // A column wanting 100 at 25% needs a table of 400.
                    pref = Math.max(pref, maxWidths[i] / percents[i]);
                } else {
                    rest += maxWidths[i];
                }
            }
            // At 100% or more no share is left for the other columns, so they add nothing here.
            // Otherwise 300 of other columns beside 40% in percent columns need 500.
            if (pct < 1) {
                pref = Math.max(pref, rest / (1 - pct));
            }
            // Capped by the available width less the vertical spacing, but never below the plain
            // preferred sum.
            cachedMaxWidth = Math.max(cachedMaxWidth, Math.min(pref, availableWidth - element.getVerticalSpacing()));
        }
        // The pair is (preferred, minimal).
        return new IntPair((int) cachedMaxWidth, min);
    }

    @Override
    public IntPair adjustWidths(int preferred, int minimal) {
        return new IntPair(Math.max(preferred, minimal), minimal);
    }

    @Override
    public int getMinWidth() throws ForcedTerminationException {
        if (minWidths == null || measuredWidth != element.availableWidth) {
            computeWidths(element.availableWidth);
        }
        int spec = getSpecifiedWidth();
        // With a specified width, the minimum is that width or the content minimum; without one,
        // it is the preferred width.
        return spec >= 0 ? Math.max(spec, (int) cachedMinWidth) : (int) Math.max(cachedMinWidth, cachedMaxWidth);
    }

    @Override
    public void distributeWidth(float width) throws ForcedTerminationException {
        computeWidths(element.availableWidth);
        setBoundaries(divide(Math.round(width)));
    }

    @Override
    public void arrange(Node.RenderContext mode, Canvas canvas) throws ForcedTerminationException {
        // Computed only if never measured; distributeWidth always recomputes.
        if (minWidths == null) {
            computeWidths(element.availableWidth);
        }
        setBoundaries(divide(element.innerWidth));
    }

    /**
     * Column widths for the given total: below the minimal width every column gets its minimum;
     * percentage and fixed columns get their share first; up to the preferred width the rest
     * grows in proportion to what each column still wants; above it the excess goes to the auto
     * columns (or to all) in proportion to their preferred widths.
     */
    protected int[] divide(int total) {
        int n = minWidths.length;
        int[] w = minWidths.clone();
        int minSum = sum(minWidths);
        // At or below the minimal sum every column keeps its minimum; no columns gives an empty
        // array.
        if (n == 0 || total <= minSum) {
            return w;
        }
        int[] want = maxWidths.clone();
        for (int i = 0; i < n; ++i) {
            if (percents[i] > 0) {
                // A percent column wants its share of this total, at least its minimum: 25% of 800
                // is 200.
                want[i] = Math.max(minWidths[i], (int) (percents[i] * total));
            }
        }
        int wantSum = sum(want);
        int free = total - minSum;
        if (total <= wantSum) {
            long grow = wantSum - minSum;
            // grow shrinks by each column's wish, so the last column still wanting gets all of
            // free: mins 50/50, wants 150/50, total 150 give 100/50.
            for (int i = 0; i < n && grow > 0; ++i) {
                int part = (int) ((long) free * (want[i] - minWidths[i]) / grow);
                w[i] += part;
                free -= part;
                grow -= want[i] - minWidths[i];
            }
            return w;
        }
        // Every column starts from its want, which is a clone.
        w = want;
        free = total - wantSum;
        long weight = 0;
        int autoCount = 0;
        for (int i = 0; i < n; ++i) {
            if (percents[i] == 0 && fixedWidths[i] == 0) {
                weight += want[i];
                autoCount++;
            }
        }
        boolean all = autoCount == 0;
        // When every column has a percent or fixed width, the excess goes to all columns.
        if (all) {
            weight = wantSum;
            autoCount = n;
        }
        for (int i = 0; i < n && free > 0; ++i) {
            if (!all && (percents[i] > 0 || fixedWidths[i] > 0)) {
                continue;
            }
            // Shares follow want; the last receiving column takes the remainder.
            int part = (int) (weight > 0 ? (long) free * want[i] / weight : free / autoCount);
            weight -= want[i];
            autoCount--;
            if (autoCount == 0) {
                part = free;
            }
            w[i] += part;
            free -= part;
        }
        return w;
    }

    @Override
    public Size measureMinWidth(float availableWidth) throws ForcedTerminationException {
        computeWidths(availableWidth);
        return new Size((int) cachedMinWidth, 0);
    }

    @Override
    public Size measureWidth(float availableWidth, float availableHeight) {
        // Uses the width cached by an earlier computeWidths; nothing is measured here.
        return new Size((int) cachedMaxWidth, 0);
    }

    @Override
    public RenderResult renderBox(Node.RenderContext mode, Canvas canvas) throws ForcedTerminationException {
        arrange(mode, canvas);
        return RenderResult.DONE;
    }
}
