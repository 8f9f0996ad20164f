/*
 * Models one table row whose cells are RenderItems registered in the parent FlowBox's cell grid,
 * and drives their layout, pagination and painting. render lays out each cell the row owns at the
 * width of its spanned columns, takes the tallest single-row cell as maxHeight, and then stretches
 * the cells to it; recalcRowHeights and adjustSpanningCells size row-spanning cells from the
 * absolute positions of the rows they cover. breakPage and renderPage decide whether the row moves
 * whole to a new page or is split between its cells. paint, canContinuePaint and paintFrame draw
 * it, mirroring column offsets for right-to-left tables. Derived sizes are cached with -1 meaning
 * "not computed": render clears the span and total-height caches, and finishLayout, addExtraHeight
 * and setNeedsLayout clear only the total height.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssConstants;
import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.FlowBox.Cell;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.parser.TagName;
import com.melvatro.pdf.builder.PdfBuilderObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class BlockBox extends RenderBox {
    /**
     * Cells in the order they were appended; stays null until the first accepted child, which is
     * why readers check for null.
     */
    ArrayList<RenderItem> items;
    /**
     * The three int caches hold -1 until computed; the getters fill them on first call.
     */
    private int cachedMaxWidthSpan = -1;
    private int cachedMaxHeightSpan = -1;
    private int cachedTotalHeight = -1;
    /**
     * Tri-state cache for hasFollowingBoxes: -1 unknown, 1 true, 0 false.
     */
    private byte cachedHasFollowing = -1;
    /**
     * Row index within the table; the cell grid is addressed with index minus the flow box's
     * baseIndex, and getPreviousBox uses index - 1.
     */
    int index;
    /**
     * Filled lazily by getPreviousBox.
     */
    private BlockBox previousBox;
    /**
     * Largest row-span level met in recalcRowHeights; above 1 it makes the paint paths measure
     * tall spanning cells before deciding a row is off-page.
     */
    int maxLevel;

    /**
     * Set to -1 when breakPage pushes the row to a new page, which isFirstOnPage reads; otherwise
     * it accumulates cell growth during a break.
     */
    int offset;

    /**
     * Anonymous row with no element; paintCell returns at once for such rows.
     */
    public BlockBox() {
        super(null);
    }

    public BlockBox(ElementNode e) {
        super(e);
    }

    @Override
    public RenderResult render(Node.RenderContext context) throws IOException {
        // Spans and total height depend on the layout about to run, so stale values are dropped
        // first.
        cachedTotalHeight = cachedMaxHeightSpan = cachedMaxWidthSpan = -1;
        Canvas g = getCanvas();
        float rowSpacing = getTable().getHorizontalBorderSpacing();
        maxHeight = 0;
        int h;
        renderAt(g, 0f, 0f);
        // Page cuts are counted before and after the cells lay out; any new cut flags the table
        // for another layout pass.
        int cutsBefore = g.pageCuts == null ? 0 : g.pageCuts.size();
        for (int i = 0; i < getTable().getColumnCount(); ++i) {
            Cell cell = getFlowBox().getCell(index - getFlowBox().baseIndex, i);
            RenderItem ri = cell.getBox();
            // Only cells that start in this row are laid out here; cells spanning down from an
            // earlier row, continued cells and overflow cells are skipped.
            if (ri != null && ri.getParent() == this && (!cell.continued && !cell.overflow)) {
                h = 0;
                for (int k = 0; k < ri.getColSpan(); ++k) {

                    // Sums the widths of the columns this item spans: columnBoundaries holds
                    // cumulative boundaries, so each difference is one column, e.g. boundaries
                    // 0,40,100 give 40+60=100 for a span of 2.
                    h += (getTable().columnBoundaries[i + k + 1] - getTable().columnBoundaries[i + k]);
                }
                // Row spacing is subtracted only when the span ends before the last column
                // boundary; with collapsed borders, a span reaching the last column gains one unit
                // instead.
                if (i + ri.getColSpan() < getTable().columnBoundaries.length - 1) {

                    h = (int) (h - rowSpacing);
                } else {
                    if (hasCollapsedBorders()) h++;
                }
                // Skips the columns the cell just covered, so a colspan-2 cell at column 0 moves
                // the loop straight to column 2.
                i += ri.getColSpan() - 1;

                // Page breaks are ignored while the cell lays out, and the caller's flag is put
                // back afterwards.
                boolean oldBreaks = g.ignoreBreaks;
                g.ignoreBreaks = true;
                // The computed width is both the shift and the pushed width; popWidth after the
                // render keeps the width stack balanced. Example: boundaries 0,40,100,150 with
                // spacing 4 and a colspan-2 cell at column 0 give 100, and since 2 < 3 the result
                // is 96.
                g.setShift(h);
                g.pushWidth(h);
                ri.render(context);
                g.popWidth();
                g.endLayout();
                g.ignoreBreaks = oldBreaks;

                ri.setRowOffset(h);


                // Only cells one row tall set the row height; taller spanning cells are sized by
                // recalcRowHeights.
                if (ri.getLevel() == 1) {
                    maxHeight = Math.max(maxHeight, ri.getOuterHeight());
                }
            }
        }
        int cutsAfter = g.pageCuts == null ? 0 : g.pageCuts.size();
        if (cutsAfter > cutsBefore) {
            getTable().needsRelayout = true;
        }
        // Stretches the single-row cells to the new maxHeight and recomputes their vertical
        // alignment offsets, then registers any CSS page-break cut.
        applyRowHeightsDefault();

        paintCell(g);

        return RenderResult.NONE;
    }

    @Override
    public void collectStyles(Map<String, Node> styles) {
        if (items == null) return;
        for (RenderItem item : items) {
            collectStyles(styles, item);
            item.collectStyles(styles);
        }
    }


    @Override
    protected RenderResult paintCell(Canvas g) {
        // Anonymous rows have no style to read, so they register no cut.
        if (element == null) return RenderResult.NONE;
        Canvas.PageCut cut = null;
        BlockBox prev = getPreviousBox();
        // With collapsed borders the offset is half the width span, rounded down: a previous row
        // with span 7 gives 3, and span 0 or no previous row gives 0.
        int xPrev = getTable().hasCollapsedBorders() ? (prev != null && prev.getMaxWidthSpan() > 0 ? prev.getMaxWidthSpan() / 2 : 0) : 0;
        int xThis = getTable().hasCollapsedBorders() ? (getMaxWidthSpan() > 0 ? getMaxWidthSpan() / 2 : 0) : 0;

        // ALWAYS, LEFT and RIGHT all take a cut at the row top, offset by the previous row's half
        // span.
        CssValue breakBefore = element.getStyle().getKeyword("page-break-before");
        if (breakBefore == CssConstants.ALWAYS) {
            cut = findPageCut(true, xPrev);
        } else if (breakBefore == CssConstants.LEFT) {
            cut = findPageCut(true, xPrev);
        } else if (breakBefore == CssConstants.RIGHT) {
            cut = findPageCut(true, xPrev);
        }

        // A break after is checked second, so when both are set its cut replaces the break-before
        // cut.
        CssValue breakAfter = element.getStyle().getKeyword("page-break-after");
        if (breakAfter == CssConstants.ALWAYS) {
            cut = findPageCut(false, xThis);
        } else if (breakAfter == CssConstants.LEFT) {
            cut = findPageCut(false, xThis);
        } else if (breakAfter == CssConstants.RIGHT) {
            cut = findPageCut(false, xThis);
        }
        // A page cut is registered only when a break before or after produced one.
        if (cut != null) g.pageCuts.add(cut);

        return RenderResult.NONE;
    }

    @Override
    public int breakPage(Canvas.PageCut pageCut) throws IOException {
        // The margin translate is undone by g.restore on every return path below.
        Painter g = (Painter) getCanvas();
        g.translate(margin);
        int oldMaxHeight = maxHeight;
        float y = g.getCurrentY();
        int limit = pageCut.getLimit();
        int h = getTotalHeight();
        // A row ending more than 20 units above the limit is untouched. Example: y 100, height 50,
        // limit 200 gives 150 < 180.
        if (y + h < limit - 20) {
            g.restore();
            return g.getCursor();
        }

        // rows that must not be split are moved to the next page as a whole
        if ((isPageBreakInside() || (element.getStyle().getProperty("page-break-before") == CssConstants.ALWAYS) || (this instanceof WrapperBox))) {
            // The repeated header's height counts only when the row avoids inner breaks and every
            // column is covered by its own cell.
            int headerHeight = isPageBreakInside() && !hasFollowingBoxes() ?
                    getTable().getHeaderHeight(true) : 0;
            // A cut already holding this row can still push it to a fresh page, but only at a page
            // start, with a header to repeat, and for any row but the first.
            if (pageCut.containsBox(this)) {
                if (pageCut.atPageStart && headerHeight > 0 && this != getTable().getFirstRow()) {
                    offset = -1;
                    g.restore();
                    g.startNewPage();
                    pageCut.markNewPage();
                    return g.getCursor();
                }
            } else {
                int tail = 0;
                // When the cut falls after the previous row mid-page, this row is pushed down by
                // the rest of the page plus header and break offset.
                if (!pageCut.atPageStart && pageCut.box == getPreviousBox()) {
                    margin.addSpace((limit - y) + headerHeight + computeBreakOffset(pageCut));
                    offset = -1;
                    g.restore();
                    g.startNewPage();
                    return g.getCursor();
                }
                // Push the row down when it crosses the limit, fits on one page with the header,
                // and the limit lies no more than the break offset above it. Example: y 180, h 50,
                // limit 200, header 0, tail 3, page 800 adds 20 + 0 + 3 = 23 to the margin.
                if ((limit < (y + h)) && (h + headerHeight < g.getPageHeight()) &&
                        limit >= y - (tail = computeBreakOffset(pageCut))

                        ) {
                    margin.addSpace((limit - y) + headerHeight + tail);
                    offset = -1;
                    g.restore();
                    g.startNewPage();
                    return g.getCursor();
                }
            }
        }

        // Otherwise the row is split: each own, non-overflow cell lays itself out against the cut.
        for (int i = 0; i < getTable().getColumnCount(); ++i) {
            Cell cell = getFlowBox().getCell(index - getFlowBox().baseIndex, i);
            RenderItem ri = cell.getBox();
            if (ri != null && (ri.getParent() == this) && (!cell.overflow)) {
                int oldH = ri.getOuterHeight();
                ri.layoutInRow(pageCut);
                int newH = ri.getOuterHeight();
                if (newH != oldH) {
                    // Folds the cell's growth into offset. Example: oldH 40, offset 0, newH 55
                    // gives 15.
                    offset = newH - (oldH - offset);
                }
                if (ri.getLevel() == 1) {
                    maxHeight = Math.max(maxHeight, newH);
                }
            }
        }

        // A taller row invalidates the total height and restretches its cells while keeping their
        // alignment offsets.
        if (oldMaxHeight != maxHeight) {
            cachedTotalHeight = -1;
            applyRowHeights(true);
        }

        g.restore();
        return g.getCursor();
    }

    /**
     * Returns how far above the cut the break may fall: with collapsed borders roughly half the
     * height span, otherwise the table's vertical padding.
     */
    public int computeBreakOffset(Canvas.PageCut pageCut) {
        // Examples: b 5 gives 3; b 2 gives 2 - 1 = 1; b 1 gives 1 - 2, clamped to 0; b 0 gives 1 -
        // 3, also clamped to 0.
        int tail = 0;
        int b = getMaxHeightSpan();
        if (hasCollapsedBorders()) {
            tail = (b - 1) / 2 + 1;
            if (b < 3) {
                tail -= (3 - b);
                if (tail < 0) tail = 0;
            }
            // A zero tail with the cut just above this row mid-page, and columns not covered here,
            // falls back to the whole span b.
            if (tail == 0 &&
                    pageCut.box == getPreviousBox() && !(pageCut.atPageStart) && hasFollowingBoxes()) {
                tail = b;
            }
        } else {
            // Separate borders use the vertical border spacing instead.
            tail = getTable().getVerticalBorderSpacing();
        }
        return tail;
    }

    // true when some column of this row is not covered by an own, non-overflowing cell
    private boolean hasFollowingBoxes() {
        // Computed once; later calls reuse the cached answer.
        if (cachedHasFollowing >= 0) return cachedHasFollowing > 0;
        for (int i = 0; i < getTable().getColumnCount(); ++i) {
            Cell cell = getFlowBox().getCell(index - getFlowBox().baseIndex, i);
            RenderItem ri = cell.getBox();
            if (ri == null || (ri.getParent() != this) || cell.overflow) {
                cachedHasFollowing = 1;
                return true;
            }
        }
        cachedHasFollowing = 0;
        return false;
    }

    public boolean isInHeader() {
        return getTable().isInHeader(this);
    }

    @Override
    public Canvas.PageCut findPageCut(boolean attop, int offset) {
        // Bottom cuts use the inherited lookup; a top cut is the previous row's bottom cut with
        // the same offset, and the first row asks its flow box.
        if (!attop) {
            return super.findPageCut(attop, offset);
        }
        BlockBox prev = getPreviousBox();
        if (prev != null) {
            return prev.findPageCut(false, offset);
        }
        return getFlowBox().findPageCut(attop, offset);
    }

    // height of this row plus the rows covered by its row-spanning cells
    int getTotalHeight() {
        // Cached until render, finishLayout, addExtraHeight, setNeedsLayout or breakPage clears
        // it.
        if (cachedTotalHeight >= 0) return cachedTotalHeight;
        cachedTotalHeight = getBoxHeight();
        int count = getTable().getColumnCount();
        int hiIndex = index;
        int idx = index - getFlowBox().baseIndex;
        for (int i = 0; i < count; ++i) {
            Cell cell = getFlowBox().getCell(idx, i);
            if (cell == null || cell.getBox() == null || cell.getBox().getParent() != this) continue;
            // A cell's level is the number of rows it spans. Example: index 4 with a level-3 cell
            // gives hiIndex 6, so rows 5 and 6 are added; rows the table does not return are
            // skipped.
            hiIndex = Math.max(hiIndex, index + cell.getBox().getLevel() - 1);
        }
        if (index != hiIndex) {
            for (int i = index + 1; i <= hiIndex; ++i) {
                BlockBox b = getTable().getRowByIndex(i);
                if (b != null) {
                    cachedTotalHeight += b.getBoxHeight();
                }
            }
        }
        return cachedTotalHeight;
    }

    @Override
    public RenderResult renderPage(List<Canvas.PageCut> pageCuts, int top, int pageHeight) throws IOException {
        final RenderResult none = RenderResult.NONE;
        // The margin translate is undone before every return.
        Painter g = (Painter) getCanvas();
        g.translate(margin);
        int h = getTotalHeight();
        float y = g.getCurrentY();
        // Rows ending more than 20 units above the page top, or starting below the page, take no
        // part in this page.
        if (y + h < top - 20 || y > top + g.getPageHeight()) {
            g.restore();
            return none;
        }
        // Only rows that avoid breaks inside are moved whole to the next page.
        if (isPageBreakInside()) {
            BlockBox prev = getPreviousBox();
            int headerHeight = getTable().getHeaderHeight(false);
            if (headerHeight > 0) {
                // The header to repeat takes its vertical border spacing with it.
                headerHeight += getTable().getVerticalBorderSpacing();
            }
            int prevSpan = prev != null ? prev.getMaxWidthSpan() : 0;
            int prevHeight = prev != null ? prev.getBoxHeight() : 0;
            // For flex tables this is ceil(prevSpan/2)+1 of the previous row's width span, e.g.
            // prevSpan=5 gives 4; it is 0 when prevSpan is 0 or the table is not flex.
            int cutOffset = getTable().hasCollapsedBorders() ? (prevSpan > 0 ? (prevSpan + 1) / 2 + 1 : 0) : 0;
            // When some column is not covered by an own cell, only this row's own height must fit;
            // otherwise the spanned rows plus the header must.
            int neededHeight = hasFollowingBoxes() ? getBoxHeight() : (h + headerHeight);
            // A first row needing a whole page or more takes no cut here and is split through its
            // cells below. Otherwise the row moves when it crosses the page bottom, or when the
            // previous row starts above the page top and the needed height overflows.
            if (neededHeight >= g.getPageHeight() && this == getTable().getFirstRow()) {

            } else if ((y + h > top + pageHeight) ||
                    (y - prevHeight < top) && ((y + neededHeight > top + pageHeight))
                    ) {
                if ((!hasFollowingBoxes()) || (neededHeight < g.getPageHeight())) {
                    Canvas.PageCut cut = null;
                    boolean processed = false;
                    // The first row takes the table's top cut; a cut whose limit is 0 counts as
                    // already handled.
                    if (this == getTable().getFirstRow()) {
                        cut = getTable().findPageCut(true, 0);
                        if (cut.getLimit() == 0) processed = true;
                    } else {
                        cut = findPageCut(true, cutOffset);
                    }
                    // A cut counts as handled when either list already holds one for the same box
                    // at the same page side, so each cut is added at most once.
                    for (Canvas.PageCut pc : pageCuts) {
                        if (pc.box == cut.box && pc.atPageStart == cut.atPageStart) {
                            processed = true;
                        }
                    }
                    if (!processed) {
                        for (Canvas.PageCut pc : g.pageCuts) {
                            if (pc.box == cut.box && pc.atPageStart == cut.atPageStart) {
                                processed = true;
                            }
                        }
                    }
                    if (!processed) {
                        // The new cut is returned to the caller and the table is marked as
                        // overflowing; the cells are not paginated in this pass.
                        pageCuts.add(cut);
                        g.restore();
                        getTable().hasOverflow = true;
                        return new RenderResult(1, g);
                    }
                }
            }
        }
        // Each cell paginates in turn; the last non-NONE result is the one returned.
        RenderResult result = none;
        int count = pageCuts.size();
        for (int i = 0; i < getTable().getColumnCount(); ++i) {
            Cell cell = getFlowBox().getCell(this.index - getFlowBox().baseIndex, i);
            RenderItem ri = cell.getBox();
            if (ri != null && (!cell.continued) && (!cell.overflow)) {
                RenderResult r = ri.paginate(pageCuts, top, pageHeight);
                if (r != none) {
                    result = r;
                }
            }
        }
        // New cuts from the cells mean the table needs another layout pass.
        if (pageCuts.size() > count) getTable().needsRelayout = true;
        g.restore();
        return result;
    }

    @Override
    protected int computeHeight(float parentHeight) {
        // Half the height span plus base height plus top padding. Example: span 6, base 20,
        // padding 4 gives 27.
        return getMaxHeightSpan() / 2 + getBaseHeight(parentHeight) + getTopPadding(parentHeight);
    }

    @Override
    public int getAbsoluteTop() {
        return (margin != null ? (int) margin.getLeft() : 0) +
                getFlowBox().getAbsoluteTop();
    }

    @Override
    public int getAbsoluteLeft() {
        return (margin != null ? (int) margin.getRight() : 0) +
                getFlowBox().getAbsoluteLeft();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Recomputes the alignment offsets too, unlike applyRowHeights(true) as used by breakPage.
     */
    public void applyRowHeightsDefault() {
        applyRowHeights(false);
    }

    public void applyRowHeights(boolean keepOffsets) {
        for (int i = 0; i < getTable().getColumnCount(); ++i) {
            Cell cell = getFlowBox().getCell(index - getFlowBox().baseIndex, i);
            RenderItem ri = cell.getBox();
            if (ri == null) continue;
            if ((ri.getParent() != this) ||
                    (cell.continued) ||
                    cell.overflow) continue;
            // Multi-row cells are left to recalcRowHeights and adjustSpanningCells.
            if (ri.getLevel() == 1) {
                ri.setRowHeight(maxHeight);
                if (!keepOffsets) {
                    // Middle alignment uses half the free space and bottom alignment all of it.
                    // Example: content 60, base 20 gives 20 or 40; top-aligned cells keep their
                    // offset.
                    if (ri.isMiddleAligned()) {
                        ri.verticalOffset = (int) (ri.contentHeight - ri.baseHeight) / 2;
                    } else if (ri.isBottomAligned()) {
                        ri.verticalOffset = (int) (ri.contentHeight - ri.baseHeight);
                    }
                }
            }
        }
    }

    public void recalcRowHeights() {
        recalcRowHeights(false);
    }

    public void recalcRowHeights(boolean keepOffsets) {
        // The first pass finds the tallest outer height at each span level; the second sizes every
        // spanning cell from the rows it covers.
        Map<Integer, Integer> heights = null;
        int count = getTable().getColumnCount();
        for (int i = 0; i < count; ++i) {
            Cell cell = getFlowBox().getCell(index - getFlowBox().baseIndex, i);
            RenderItem ri = cell.getBox();
            if (ri == null) continue;
            if ((ri.getParent() != this) ||
                    (cell.continued) ||
                    cell.overflow) continue;

            if (ri.getLevel() >= 2) {
                maxLevel = Math.max(maxLevel, ri.getLevel());
                if (heights == null) {
                    heights = new HashMap<Integer, Integer>();
                }
                int h = ri.getOuterHeight();
                Integer levelHeight = heights.get(ri.getLevel());
                if (levelHeight == null) levelHeight = 0;
                heights.put(ri.getLevel(), Math.max(levelHeight, h));
            }
        }
        for (int i = 0; i < count; ++i) {
            Cell cell = getFlowBox().getCell(index - getFlowBox().baseIndex, i);
            RenderItem ri = cell.getBox();
            if (ri == null) continue;

            if ((ri.getParent() != this) ||
                    (cell.continued) ||
                    cell.overflow) continue;

            if (ri.getLevel() >= 2) {
                maxLevel = Math.max(maxLevel, ri.getLevel());
                // A span reaching past the flow box's last row is cut back to that row.
                int lastIndex = Math.min(getFlowBox().children.size() - 1, index - getFlowBox().baseIndex + ri.getLevel() - 1);
                BlockBox last = getFlowBox().children.get(lastIndex);
                int rowTop = getAbsoluteTop();
                int lastBottom = last.getAbsoluteTop() + last.getBoxHeight();
                // spanHeight is the height available across the spanned rows, measured from this row's
                // start to the end of the last covered row.
                int spanHeight = lastBottom - rowTop;
                int tallest = heights == null ? 0 : heights.get(ri.getLevel()).intValue();
                // If the tallest item of this level needs more than spanHeight, the spanned rows are grown
                // by the shortfall plus one before the height is set.
                if (spanHeight < tallest) {
                    // Example: rowTop 100 and a last row at 160 with height 30 give span 90; a
                    // tallest cell of 100 grows the rows by 11, and the height is then read again
                    // from the grown last row.
                    getFlowBox().growRows(index - getFlowBox().baseIndex, lastIndex, 1 + (tallest - spanHeight));
                    ri.setRowHeight(last.getAbsoluteTop() + last.getBoxHeight() - rowTop);
                } else {
                    ri.setRowHeight(lastBottom - rowTop);
                }

                if (!keepOffsets) {
                    if (ri.isMiddleAligned()) {
                        ri.verticalOffset = (int) (ri.contentHeight - ri.baseHeight) / 2;
                    } else if (ri.isBottomAligned()) {
                        ri.verticalOffset = (int) (ri.contentHeight - ri.baseHeight);
                    }
                }

            }
        }
    }

    /**
     * Appends this row's own multi-row cells to the given list and returns that same list.
     */
    public ArrayList<Cell> collectSpanningCells(ArrayList<Cell> cells) {
        for (int i = 0; i < getTable().getColumnCount(); ++i) {
            Cell cell = getFlowBox().getCell(index - getFlowBox().baseIndex, i);
            RenderItem ri = cell.getBox();
            if (ri != null && (ri.getParent() == this) && (!cell.continued) && (!cell.overflow) && ri.getLevel() >= 2) {
                cells.add(cell);
            }
        }
        return cells;
    }

    /**
     * Like recalcRowHeights' second pass, but it never grows rows and leaves alignment offsets
     * alone.
     */
    public void adjustSpanningCells() {
        for (int i = 0; i < getTable().getColumnCount(); ++i) {
            Cell cell = getFlowBox().getCell(index - getFlowBox().baseIndex, i);
            RenderItem ri = cell.getBox();
            if (ri != null && (ri.getParent() == this) && (!cell.continued) && (!cell.overflow) && ri.getLevel() >= 2) {
                int lastIndex = Math.min(getFlowBox().children.size() - 1, index - getFlowBox().baseIndex + ri.getLevel() - 1);
                BlockBox last = getFlowBox().children.get(lastIndex);
                int rowTop = getAbsoluteTop();
                ri.setRowHeight(last.getAbsoluteTop() + last.getBoxHeight() - rowTop);
            }
        }
    }

    @Override
    public void growResolvedHeight(int offset) {
        // Grows the row and restretches its single-row cells with fresh alignment offsets.
        maxHeight += offset;
        applyRowHeightsDefault();
    }

    public int getMaxHeightSpan() {
        // Takes the largest base height over every box of every non-continued cell in the row,
        // whatever row owns it; the row's own base height is compared on each call but is not
        // cached.
        if (cachedMaxHeightSpan >= 0) return cachedMaxHeightSpan;
        for (int i = 0; i < getTable().getColumnCount(); ++i) {
            Cell cell = getFlowBox().getCell(index - getFlowBox().baseIndex, i);
            if (cell.getBox() == null || cell.continued) continue;
            for (RenderItem ri : cell.boxes) {
                cachedMaxHeightSpan = Math.max(cachedMaxHeightSpan, ri.getBaseHeight(resolvedWidth));
            }
        }
        return Math.max(cachedMaxHeightSpan, getBaseHeight(resolvedWidth));
    }

    public int getMaxWidthSpan() {
        // Same scheme as getMaxHeightSpan, but using bottom values.
        if (cachedMaxWidthSpan >= 0) return cachedMaxWidthSpan;
        for (int i = 0; i < getTable().getColumnCount(); ++i) {
            Cell cell = getFlowBox().getCell(index - getFlowBox().baseIndex, i);
            if (cell.getBox() == null || cell.continued) continue;
            for (RenderItem ri : cell.boxes) {
                cachedMaxWidthSpan = Math.max(cachedMaxWidthSpan, ri.getBottomValue(resolvedWidth));
            }
        }
        return Math.max(cachedMaxWidthSpan, getBottomValue(resolvedWidth));
    }

    @Override
    public boolean canContinuePaint() throws IOException {
        // True lets painting go on; the row answers false itself when hidden or when it has a
        // visible background colour or a background image, and otherwise asks each own cell.
        boolean result = true;
        Painter g = (Painter) getCanvas();
        g.translate(margin);
        Point pos = g.getPosition();

        int tallestCell = 0;
        if (maxLevel > 1) {
            for (int i = 0; i < getTable().getColumnCount(); ++i) {
                Cell cell = getFlowBox().getCell(index - getFlowBox().baseIndex, i);
                RenderItem ri = cell.getBox();
                if (ri != null && (ri.getParent() == this) && (!cell.continued) && (!cell.overflow)) {
                    tallestCell = Math.max(tallestCell, ri.getBoxHeight());
                }
            }
        }

        // Rows wholly above the page, rows crossing the bottom mid-page, and rows above the page
        // without spanning cells answer true without asking their cells.
        if (pos.getY() + Math.max(tallestCell, getBoxHeight()) <= 0) {
            g.restore();
            return result;
        }
        if ((!g.isAtPageStart()) &&
                (pos.getY() + getMaxHeightSpan() >= g.getPageHeight())) {
            g.restore();
            return result;
        }
        if (pos.getY() + maxHeight < 0 && maxLevel < 2) {
            g.restore();
            return result;
        }
        if (isHidden()) {
            g.restore();
            return false;
        }
        Color2 c = element.getStyle().getValue("background-color", (Color2) null);
        if (c != null && c.alpha > 0) {
            g.restore();
            return false;
        }
        Object o = element.getStyle().getProperty("background-image");
        if (o != null) {
            g.restore();
            return false;
        }
        boolean isRtl = isRtl();
        for (int i = 0; i < getTable().getColumnCount(); ++i) {
            Cell cell = getFlowBox().getCell(index - getFlowBox().baseIndex, i);
            RenderItem ri = cell.getBox();
            if (ri != null && (ri.getParent() == this) && (!cell.continued) && (!cell.overflow)) {
                if (pos.getY() + ri.getBoxHeight() < 0) continue;
                // Right-to-left columns are mirrored. Example: width 300, boundary 40, cell width
                // 60 gives x 200.
                float x = isRtl ? (getTable().getAvailableWidth() - getTable().columnBoundaries[i] - ri.getWidthValue()) : getTable().columnBoundaries[i];
                Point point = new Point(x, 0);
                g.translate(point);
                result = ri.canContinuePaint();
                g.restore();
                // Stops at the first cell that cannot continue.
                if (!result) break;
            }
        }

        g.restore();
        return result;
    }

    @Override
    public RenderResult paint() throws IOException {
        RenderResult result = RenderResult.NONE;
        Painter g = (Painter) getCanvas();
        // The table's content width is set before spans are read, as those spans are measured at
        // resolvedWidth.
        setResolvedWidth((int) getTable().getContentBoxWidth());
        g.translate(margin);
        Point pos = g.getPosition();

        int tallestCell = 0;
        // When the row holds spanning cells, the tallest one keeps the row visible while its own
        // box has already scrolled above the page.
        if (maxLevel > 1) {
            for (int i = 0; i < getTable().getColumnCount(); ++i) {
                Cell cell = getFlowBox().getCell(index - getFlowBox().baseIndex, i);
                RenderItem ri = cell.getBox();
                if (ri == null) continue;

                if ((ri.getParent() != this) ||
                        (cell.continued) ||
                        (cell.overflow)) continue;

                tallestCell = Math.max(tallestCell, ri.getBoxHeight());
            }
        }

        if (pos.getY() + Math.max(tallestCell, getBoxHeight()) <= 0) {
            g.restore();
            return result;
        }
        // Opacity below 1 is set here and restored on every later exit.
        float opacity = element.getStyle().getValue("opacity", 1f);
        if (opacity < 1f) {
            g.setOpacity(opacity);
        }
        // A row that avoids breaks inside and whose height span would cross the bottom of the
        // page's slice mid-page, or a row starting below that bottom, returns a new-page result
        // instead of painting. A row that does not avoid breaks, or one taller than a page that
        // starts on this page, is not moved (see renderPage) but split by the cut between its
        // lines, so it is painted here too.
        if ((!g.isAtPageStart()) && (isPageBreakInside() && getMaxHeightSpan() < g.getPageHeight() || pos.getY() >= g.getAvailableHeight()) &&
                (pos.getY() + getMaxHeightSpan() > g.getAvailableHeight())) {
            RenderResult newPage = new RenderResult(g);
            if (opacity < 1f) {
                g.restoreOpacity();
            }
            g.restore();
            return newPage;
        }
        if (pos.getY() + maxHeight < 0 && maxLevel < 2) {
            if (opacity < 1f) {
                g.restoreOpacity();
            }
            g.restore();
            return result;
        }

        // Tagged output wraps the cells: tables whose element is the PUBLIC tag get a
        // table-of-contents entry, others a block; floatObject above 0 skips both. The matching
        // close follows the cell loop.
        if (items != null && !items.isEmpty() && paintItems(g)) {
            if (g.floatObject <= 0) {
                if (getTable().getElement().getTagName() != TagName.PUBLIC) {
                    g.drawBlock(null, null, false, false, isInHeader(), getPageOffset(null), getOuterY(), getOuterResolvedHeight(), getOuterHeight(), null);
                } else {
                    g.addTableOfContents(-3, false, "", -1, getPageOffset(null), getOuterY(), getOuterResolvedHeight(), getOuterHeight(), "TOC");
                }
            }
        }

        boolean isRtl = isRtl();
        for (int i = 0; i < getTable().getColumnCount(); ++i) {
            Cell cell = getFlowBox().getCell(index - getFlowBox().baseIndex, i);
            RenderItem ri = cell.getBox();
            if (ri == null) continue;

            if ((ri.getParent() != this) ||
                    (cell.continued) ||
                    (cell.overflow)
                    ) continue;
            if (pos.getY() + ri.getBoxHeight() < 0) continue;
            float x = isRtl ? (getTable().getAvailableWidth() - getTable().columnBoundaries[i] - ri.getWidthValue()) : getTable().columnBoundaries[i];
            Point point = new Point(x, 0);
            g.translate(point);
            RenderResult cellResult = ri.paint();
            g.restore();
            // The first non-NONE cell result is the one returned.
            if (cellResult != RenderResult.NONE && result == RenderResult.NONE) {
                result = cellResult;
            }
        }

        if (items != null && !items.isEmpty() && paintItems(g)) {
            if (g.floatObject <= 0) {
                if (getTable().getElement().getTagName() != TagName.PUBLIC) {
                    g.endFloats();
                } else {
                    g.endBlock(null, false);
                }
            }
        }

        // The outline is drawn only for rows that have items.
        if (items != null) {
            paintOutline(g);
        }

        if (opacity < 1f) {
            g.restoreOpacity();
        }
        g.restore();
        return result;
    }

    /**
     * Paints only the row background, under the same off-page and opacity rules as paint; it
     * always returns NONE.
     */
    public RenderResult paintFrame(Painter g) throws IOException {
        final RenderResult none = RenderResult.NONE;
        setResolvedWidth((int) getTable().getContentBoxWidth());
        g.translate(margin);
        Point pos = g.getPosition();

        int tallestCell = 0;
        if (maxLevel > 1) {
            for (int i = 0; i < getTable().getColumnCount(); ++i) {
                Cell cell = getFlowBox().getCell(index - getFlowBox().baseIndex, i);
                RenderItem ri = cell.getBox();
                if (ri == null) continue;

                if ((ri.getParent() != this) ||
                        (cell.continued) ||
                        (cell.overflow)) continue;

                tallestCell = Math.max(tallestCell, ri.getBoxHeight());
            }
        }

        if (pos.getY() + Math.max(tallestCell, getBoxHeight()) <= 0) {
            g.restore();
            return none;
        }
        // Mid-page, nothing is drawn once the current height plus 1 passes the page height.
        if ((!g.isAtPageStart()) &&
                (g.getCurrentHeight() + 1f > g.getPageHeight())) {
            g.restore();
            return none;
        }
        float opacity = element.getStyle().getValue("opacity", 1f);
        if (opacity < 1f) {
            g.setOpacity(opacity);
        }
        if (items != null) {
            paintFrameItems(g);
        }


        if (opacity < 1f) {
            g.restoreOpacity();
        }
        g.restore();
        return none;

    }


    @Override
    public Node appendChild(Node child) {
        // Null children and children with display none are rejected with null.
        if (child == null || child.element.getDisplay() == CssConstants.NONE) return null;
        if (items == null) {
            items = new ArrayList<RenderItem>();
        }
        RenderItem ri = null;
        // A cell is added to items, given this row as parent, and registered in the flow box's
        // grid.
        if (child instanceof RenderItem) {
            ri = (RenderItem) child;
            items.add(ri);
            child.setParent(this);
            FlowBox onRow = getFlowBox();
            if (onRow != null) {
                onRow.addCell(ri, this);
            }
        } else if (child instanceof TableBox) {
            ri = new RenderItem(child.element);
            ri.setParent(this);
            items.add(ri);
            child.setParent(ri);
            child = ri.appendChild(child);
            FlowBox onRow = getFlowBox();
            if (onRow != null) {
                onRow.addCell(ri, this);
            }
        } else {
            // Float placeholders go to the flow box, which lays out its floats again; any other
            // node is dropped.
            if (child instanceof FloatPlaceholder) {
                getFlowBox().addChild(child);
                getFlowBox().layoutFloats();
                return child;
            }
            return null;
        }
        // balance shared edges between the new item, its neighbours and the table
        if (hasCollapsedBorders()) {
            float w = availableWidth;
            RenderItem left = ri.getLeftItem();
            RenderItem right = ri.getRightItem();
            HashSet<RenderItem> other = ri.getOverlapping();
            // The first cell meets the table's edge; a later cell meets its left neighbour's edge.
            if (left == null) {
                int o = ri.getTopEdge(w);
                int t = getTable().getTopEdge(w);
                if (t > o) {
                    ri.adjustLeft((t - o + 1) / 2, w);
                } else if (o > t) {
                    getTable().updateLeftExtra((o - t + 1) / 2, w);
                }
            } else {
                int o = ri.getTopEdge(w);
                int l = left.getBottomEdge(w);
                if (l > o) {
                    ri.adjustLeft((l - o + 1) / 2, w);
                } else if (o > l) {
                    left.adjustRight((o - l + 1) / 2, w);
                }
            }


            if (right != null) {
                int b = ri.getBottomEdge(w);
                int l = right.getTopEdge(w);
                if (l > b) {
                    ri.adjustRight((l - b + 1) / 2, w);
                } else if (b > l) {
                    right.adjustLeft((b - l + 1) / 2, w);
                }
            }

            // With overlapping items, each one is balanced against this cell's base height;
            // without them the table's base height is used.
            if (other != null) {
                int o = ri.getBaseHeight(w);
                if (other.size() > 0) {
                    for (RenderItem pi : other) {
                        if (pi == null) continue;
                        int ii = pi.getBottomValue(w);
                        if (ii > o) {
                            ri.adjustTop((ii - o + 1) / 2, w);
                        } else if (o > ii) {
                            pi.adjustBottom((o - ii + 1) / 2, w);
                        }
                    }
                }
            } else {
                int o = ri.getBaseHeight(w);
                int t = getTable().getBaseHeight(w);
                if (t > o) {
                    ri.adjustTop((t - o + 1) / 2, w);
                } else if (o > t) {
                    getTable().updateTopExtra((o - t + 1) / 2, w);
                }
            }
        }
        return child;

    }

    public void adjustLastChild() {
        // Balances the last appended cell against the table's bottom edge, using the same rounding
        // up as appendChild; it does nothing with no items or without collapsed borders.
        if (items == null || items.size() == 0) return;
        if (!hasCollapsedBorders()) return;
        float w = availableWidth;
        RenderItem last = items.get(items.size() - 1);
        int o = last.getBottomEdge(w);
        int t = getTable().getBottomEdge(w);
        if (t > o) {
            last.adjustRight((t - o + 1) / 2, w);
        } else if (o > t) {
            getTable().updateRightExtra((o - t + 1) / 2, w);
        }
    }

    public void adjustChildren() {
        if (items == null || items.size() == 0) return;
        if (!hasCollapsedBorders()) return;
        adjustLastChild();
        int count = getTable().getColumnCount();
        // Every non-continued cell in the grid row is balanced against the table's bottom value at
        // availableHeight. The difference is halved rounding down here, so table 5 and cell 2 give
        // 1.
        for (int i = 0; i < count; ++i) {
            Cell cell = getFlowBox().getCell(index - getFlowBox().baseIndex, i);
            RenderItem ri = cell.getBox();
            if (ri == null) continue;
            if (cell.continued) continue;
            float h = availableHeight;
            int o = ri.getBottomValue(h);
            int t = getTable().getBottomValue(h);
            if (t > o) {
                ri.adjustBottom((t - o) / 2, h);
            } else if (o > t) {
                getTable().updateBottomExtra((o - t) / 2, h);
            }
        }
    }

    @Override
    public boolean hasCollapsedBorders() {
        // With no table, the row's borders are treated as collapsed.
        return getTable() == null ? true : getTable().hasCollapsedBorders();
    }

    @Override
    public int getChildCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * The usual parent is the flow box and the table is its parent; without a grandparent the
     * parent itself is cast.
     */
    public TableBox getTable() {
        if (getParent() == null || getParent().getParent() == null) {
            return (TableBox) getParent();
        }
        return (TableBox) getParent().getParent();
    }

    public FlowBox getFlowBox() {
        return (FlowBox) getParent();
    }

    public BlockBox getPreviousBox() {
        // The first row has none.
        if (index <= 0) return null;

        if (previousBox == null && index > 0) {
            // A previous row before the flow box's baseIndex is fetched from the table by index;
            // otherwise it comes from the flow box's children.
            if ((index - 1 - getFlowBox().baseIndex) < 0) {
                previousBox = getTable().getRowByIndex(index - 1);
            } else {
                previousBox = getFlowBox().children.get(index - 1 - getFlowBox().baseIndex);
            }
        }
        // Wrapper rows are passed over by asking them for their own previous row, and that result
        // replaces the cache.
        if (previousBox instanceof WrapperBox) {
            previousBox = previousBox.getPreviousBox();
        }
        return previousBox;
    }


    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Sum of the appended cells' column spans.
     */
    public int getTotalSpan() {
        if (items == null) return 0;
        int span = 0;
        for (RenderItem ri : items) {
            span += ri.getColSpan();
        }
        return span;
    }

    public RenderItem getItem(int index) {
        // Indexes the items list, so an index outside it throws from ArrayList.get.
        return items == null ? null : items.get(index);
    }

    /**
     * Unlike getItem, looks up the grid by column, so it can return a cell owned by an earlier
     * spanning row; it gives null when the row has no items.
     */
    public RenderItem getCellBox(int index) {
        return items == null ? null : getFlowBox().getCell(this.index - getFlowBox().baseIndex, index).getBox();
    }


    public int findItemIndex(int offset) {
        if (items == null) return -1;
        int i = 0, j = 0;
        for (RenderItem item : items) {
            // Maps a column offset to an item by accumulating column spans, e.g. spans 2,1 put offset
            // 2 at item 1; -1 means out of range.
            if (offset >= i && offset < i + item.getColSpan()) {
                return j;
            }
            i += item.getColSpan();
            j++;
        }
        return -1;
    }

    /**
     * Inverse of findItemIndex, from item position to starting column. Example: spans 2,1 give 2
     * for item 1; -1 past the end.
     */
    public int getItemOffset(int index) {
        if (items == null) return -1;
        int i = 0, j = 0;
        for (RenderItem item : items) {
            if (index == j) {
                return i;
            }
            i += item.getColSpan();
            j++;
        }
        return -1;
    }

    public int getItemIndex(RenderItem item) {
        return item.getColumn();
    }

    public int getColumnWidth(RenderItem item) {
        // Returns the cumulative boundary at the item's column, which is its left x offset.
        // Example: boundaries 0,40,100 give 40 for column 1.
        return getTable().columnBoundaries[item.getColumn()];
    }


    @Override
    public StringBuilder toDebugString(int level, int indent) {
        // t starts as a copy of the indent prefix; each cell is appended one level deeper.
        StringBuilder s = toDebugString(indent), t = new StringBuilder(s);
        t.append("<").append(element == null ? "anonymous" : (Object) element.getTagName()).append(">\n");
        if (items != null) {
            for (RenderItem ri : items) {
                t.append(ri.toDebugString(level, indent + 1));
            }
        }
        return t;
    }

    public boolean hasSpecialTag() {
        // True when any child element is a caption.
        if (element != null && element.getChildElements() != null) {
            for (ElementNode e : element.getChildElements()) {
                if (e.getTagName() == TagName.CAPTION) return true;
            }
        }
        return false;
    }

    /** Height of the row: the tallest single-row cell, plus what the group gave it. */
    int maxHeight;
    /** Number of pages the row runs over. */
    int pageSpan = 1;
    /**
     * Set by setNeedsLayout and cleared by finishLayout; both also drop the cached total height.
     */
    boolean needsLayout;
    /** The watermark annotation a floating element is drawn into (PDF). */
    public PdfBuilderObject watermark;

    @Override
    public int getHeight() {
        // The height getters below all report maxHeight.
        return maxHeight;
    }

    public int getLayoutHeight() {
        return maxHeight;
    }

    public int getMinimalHeight() {
        return maxHeight;
    }

    @Override
    public int getLineHeight() {
        return maxHeight;
    }

    @Override
    public int getTop() {
        return margin != null ? (int) margin.getTop() : 0;
    }

    public int getOuterY() {
        return getTop();
    }

    @Override
    public boolean isFirstOnPage() {
        // True after breakPage pushed this row to a new page and set offset to -1.
        return offset < 0;
    }

    /** A header row holds only header cells. */
    public boolean isHeader() {
        // An empty row is never a header.
        if (items == null || items.isEmpty()) {
            return false;
        }
        for (RenderItem ri : items) {
            if (ri.getElement().getTagName() != TagName.TH) {
                return false;
            }
        }
        return true;
    }

    public boolean isHidden() {
        // Only visibility hidden counts; a missing property reads as visible.
        return element != null && "hidden".equals(element.getStyle().getStringOr("visibility", "visible"));
    }

    /** Ends a row that another row follows: its last cell meets the table's right edge. */
    public void closeRow() {
        adjustLastChild();
    }

    /** Ends the last row of the table: its cells also meet the table's bottom edge. */
    public void finish() {
        adjustChildren();
    }

    /**
     * Records the point as the row's origin; render calls it with 0,0.
     */
    public void renderAt(Canvas g, float x, float y) {
        origin = new Point(x, y);
    }

    /** Stretches the cells again after the row height changed. */
    public void updateWidths() {
        applyRowHeightsDefault();
    }

    /**
     * Ends a layout pass: the flag is cleared and the total height is recomputed on next use.
     */
    public void finishLayout() {
        cachedTotalHeight = -1;
        needsLayout = false;
    }

    /** Gives the row extra height. */
    public void addExtraHeight(int extra) {
        // The total height is dropped because it starts from the row height.
        maxHeight += extra;
        cachedTotalHeight = -1;
    }

    public void setNeedsLayout(boolean needsLayout) {
        this.needsLayout = needsLayout;
        cachedTotalHeight = -1;
    }

    /** Before painting, the row takes the table's width (TableBox.getContentBoxWidth is its width). */
    public void setResolvedWidth(int width) {
        resolvedWidth = width;
    }

    public void paintTo(Painter g) throws IOException {
        paintFrame(g);
    }

    /**
     * Tagging is decided by the table for the given painter.
     */
    public boolean paintItems(Painter g) {
        return getTable().isTagged(g);
    }

    /** Paints the row's own background colour under its cells (anonymous rows carry a cell's element). */
    public void paintFrameItems(Painter g) {
        Color2 c = element.getStyle().getColorOr("background-color", null);
        // Skips a missing or fully transparent colour, and rows whose element is a cell element.
        if (c == null || c.alpha == 0 || element.getTagName() == TagName.TD || element.getTagName() == TagName.TH) {
            return;
        }
        Point p = g.getPosition();
        Color2 saved = g.getCurrentColor();
        g.setColor(c);
        // Covers the table's content width by maxHeight and puts back the painter's colour.
        g.fillRect((int) p.getX(), (int) p.getY(), (int) getTable().getContentBoxWidth(), maxHeight);
        g.setColor(saved);
    }

    /** Outlines the row when its style asks for one. */
    public void paintOutline(Painter g) {
        Color2 c = element == null ? null : element.getStyle().getColorOr("outline-color", null);
        // Needs both an outline colour and an outline style other than none.
        if (c == null || "none".equals(element.getStyle().getStringOr("outline-style", "none"))) {
            return;
        }
        Point p = g.getPosition();
        Color2 saved = g.getCurrentColor();
        g.setColor(c);
        g.drawStrokedRect((int) p.getX(), (int) p.getY(), (int) getTable().getContentBoxWidth(), maxHeight);
        g.setColor(saved);
    }

    /** The cells of a row look up the table for collapsed border styles. */
    @Override
    public RenderBox getContainerBox() {
        return getTable();
    }

    @Override
    public Node addChild(Node child) {
        return appendChild(child);
    }

    @Override
    public Node getChild(int i) {
        return items == null ? null : items.get(i);
    }

    @Override
    public int getRowCount() {
        return getItemCount();
    }

    /** Narrowest width of the row: the sum of its cells' minimal widths. */
    public int getMinWidth(Canvas dc) throws ForcedTerminationException {
        int w = 0;
        if (items != null) {
            for (RenderItem ri : items) {
                // Each cell is measured at the row's availableWidth.
                w += ri.getMinWidth(availableWidth);
            }
        }
        return w;
    }

    /** Passes the page number and page count to the page-number fields inside this page box. */
    public void setPageRange(int page, int lastPage) {
        setFields(this, page, lastPage);
    }

    public void setPageNumbers(int page, int lastPage) {
        setPageRange(page, lastPage);
    }

    /**
     * Walks the node tree depth first, setting the numbers on every node and skipping null
     * children.
     */
    private static void setFields(Node n, int page, int lastPage) {
        n.setFields(page, lastPage);
        for (int i = 0; i < n.getChildCount(); ++i) {
            if (n.getChild(i) != null) {
                setFields(n.getChild(i), page, lastPage);
            }
        }
    }
}
