/*
 * Lays out and paints one group of table rows. addChild builds the row list, wrapping loose cells,
 * nested tables and other element boxes into rows, and addCell records each cell in a grid of Cell
 * slots so that row and column spans stay aligned. render stacks the rows with the table's
 * vertical border spacing, then stretches each row-spanning cell over the rows it covers, growing
 * those rows when the cell needs more height. distributeHeight shares extra height in three
 * passes: percent rows, then auto rows, then every row in proportion to its height. getLineAt,
 * paginate, isBlank and paint apply the group's margin on the canvas, delegate to the rows, and
 * restore the canvas before they return.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.ElementType;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Offset;
import com.melvatro.html.parser.TagName;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Lays out a table row group as a stack of BlockBox rows; row i occupies Column slot i - baseIndex,
 * and each Column holds that row's Cell grid, including overflow cells filled by row spans from
 * earlier rows.
 */
public class FlowBox extends RenderBox {

    /**
     * Table-wide index of the group's first row; rows are numbered baseIndex, baseIndex + 1, and
     * so on, and subtracting baseIndex gives the slot in children and columns.
     */
    public int baseIndex;
    /**
     * One Column per row slot, grown on demand; it can hold more slots than there are rows,
     * because addCell adds slots for every row a span reaches.
     */
    Vector<Column> columns = new Vector<Column>();
    /**
     * Stays null until the first addChild, so every reader checks for null first.
     */
    ArrayList<BlockBox> children;
    HashSet<RenderItem> pendingItems;
    boolean dirty;
    /**
     * While set, addCell records nothing in the grid.
     */
    private boolean collapsed;
    boolean needsRelayout;

    public FlowBox() {
        this(null);
    }

    public FlowBox(ElementNode node) {
        super(node);
    }

    public void setBaseIndex(int index) {
        this.baseIndex = index;
    }

    public boolean containsChild(BlockBox box) {
        if (children == null) return false;
        return children.contains(box);
    }

    /**
     * Each row is placed at the running height, the spanning cells are fitted, and only then are
     * widths updated and layout finished, so those steps see the final row heights.
     */
    @Override
    public com.melvatro.html.doc.render.to.RenderResult render(Node.RenderContext context) throws IOException {
        Canvas canvas = getCanvas();
        int vSpace = getTable().getVerticalBorderSpacing();
        // height is the running y of the next row, so it has to start again from zero on every
        // render.
        height = 0;

        int index = baseIndex;

        if (children != null) {
            for (BlockBox line : children) {
                // Rows are renumbered in list order, which keeps indices consistent after
                // demoteLastChild or an insertion.
                line.index = index++;
                int columnIndex = line.index - baseIndex;
                // Rows are visited in order, so at most one slot is ever missing here and a single
                // add is enough.
                if (columns.size() < (columnIndex + 1)) {
                    columns.add(new Column());
                }
                columns.get(columnIndex).owner = line;
                // The margin is the row's y inside the group; applyOffset and restore are paired
                // so the canvas is back at the group origin for the next row.
                line.margin = new Offset(0, height);
                canvas.applyOffset(line.margin);
                line.render(context);
                canvas.restore();
                // With rows 20 and 30 high and spacing 2, the tops are 0 and 22 and height reaches
                // 54, which drops to 52 once the trailing spacing is removed.
                height += line.getHeight() + vSpace;
            }
            height -= vSpace;
            ArrayList<Cell> cells = new ArrayList<Cell>();
            for (BlockBox line : children) {
                // Each row adds its spanning cells to the list it is given and returns that list.
                cells = line.collectSpanningCells(cells);
            }

            // Slots with no box sort first, then cells with fewer spanned rows, then cells from
            // earlier rows; a cell spanning 2 rows is fitted before one spanning 3, so the longer
            // span measures rows that have already grown.
            Collections.sort(cells, new Comparator<Cell>() {
                @Override
                public int compare(Cell c1, Cell c2) {
                    if (c1 == null || c1.getBox() == null) return (c2 == null || c2.getBox() == null) ? 0 : -1;
                    if (c2 == null || c2.getBox() == null) return 1;
                    int d = c1.getBox().getRowSpan() - c2.getBox().getRowSpan();

                    if (d == 0) {
                        d = (((BlockBox) c1.getBox().getOwner()).index
                                - ((BlockBox) c2.getBox().getOwner()).index);
                    }

                    return d;
                }
            });

            for (Cell c : cells) {
                adjustCell(c);
            }

            for (BlockBox line : children) {
                line.updateWidths();
            }

            for (BlockBox line : children) {
                line.finishLayout();
            }
        }

        finishRender(canvas);

        return RenderResult.NONE;

    }

    /**
     * Only the origin slot of a cell spanning at least two rows is handled; continuation slots,
     * overflow slots and single-row cells return at once.
     */
    public void adjustCell(Cell c) {
        RenderItem item = c.getBox();
        if (item == null || c.continued || c.overflow || item.getRowSpan() < 2) {
            return;
        }

        // The owner's index is table-wide, so it is made local before indexing children.
        int start = ((BlockBox) c.getBox().getOwner()).index;

        int rowStart = start - baseIndex;  // start row index

        // A span running past the group's last row is cut off there; a span of 5 starting at local
        // row 2 in a four-row group ends at row 3.
        int rowEnd = Math.min(children.size() - 1, (start - baseIndex) + item.getRowSpan() - 1); // end row index

        BlockBox startRow = children.get(rowStart); // start row object
        BlockBox endRow = children.get(rowEnd); // end row object

        int yStart = startRow.getTop(); // Y of the first row of cell
        int yEnd = endRow.getTop() + endRow.getHeight(); // Y of the last row of cell

        // Measuring from top to bottom counts the spacing between the spanned rows; with tops 0
        // and 22 and a last row 30 high, h is 52.
        int h = (yEnd - yStart);
        int minHeight = item.getMinHeight();
        if (h < minHeight) {
            // Grows the spanned rows by the shortfall plus one, then measures the height again
            // because growRows moves every row's top.
            growRows(rowStart, rowEnd, minHeight - h + 1);
            item.setHeight(endRow.getTop() + endRow.getHeight() - yStart);
        } else {
            item.setHeight(yEnd - yStart);
        }

        // The free space is split evenly for middle alignment and placed wholly above the content
        // for bottom alignment; a height of 52 with content 30 gives 11 and 22. Other alignments
        // leave verticalOffset as it is.
        if (item.isVAlignMiddle()) {
            item.verticalOffset = (int) (item.height - item.contentHeight) / 2;
        } else if (item.isVAlignBottom()) {
            item.verticalOffset = (int) (item.height - item.contentHeight);
        }


    }

    /**
     * Each row feeds the map twice: once through collectChildAnchors and once through its own
     * collectAnchors.
     */
    @Override
    public void collectAnchors(Map<String, Node> anchors) {

        if (children != null) {
            for (BlockBox line : children) {
                collectChildAnchors(anchors, line);
                line.collectAnchors(anchors);
            }
        }
    }

    /**
     * Finds which rows a page cut falls in, lets those rows split, and grows the group by what
     * they added; the canvas offset is applied on entry and restored on every path.
     */
    @Override
    public int getLineAt(Canvas.PageCut pc) throws IOException {
        Painter canvas = (Painter) getCanvas();
        canvas.applyOffset(margin);
        int py = pc.getPosition();


        // When isPageBreakInside holds and the cut is not already inside this group, a cut that
        // lands within the group's span moves the whole group: its top margin becomes the distance
        // from the float top to the cut. restore comes before endFloat.
        if (isPageBreakInside() && !pc.isInside(this)) {
            float floatTop = canvas.getFloatTop();
            if (py > floatTop && py < floatTop + getHeight()) {
                margin.setTop(py - floatTop);
                canvas.restore();
                canvas.endFloat();
                return canvas.getLineIndex();
            }
        }

        float boxTop = canvas.getCurrentY();

        if (children != null) {
            // extraHeight is how much earlier rows have grown, and each later row is moved down by
            // it before it is tested against the cut.
            int extraHeight = 0;
            for (BlockBox line : children) {
                line.margin.moveY(extraHeight);
                // Since && binds tighter than ||, a row matches when its first-on-page flag equals
                // the cut's line-start flag and the cut is not an inline break, or when the cut
                // lies strictly inside the row's line height.
                boolean match = pc.atLineStart == line.isFirstOnPage() && !pc.inlineBreak
                        || py > line.margin.getTop() + boxTop
                        && py < line.margin.getTop() + boxTop + line.getLineHeight() - 1;
                if (match) {
                    int hPrev = line.getHeight();
                    float yPrev = line.margin.getTop();
                    line.getLineAt(pc);
                    // The change counts both the row's growth and any shift of its top; a row that
                    // grows 10 and moves down 5 adds 15.
                    int hDelta = line.getHeight() - hPrev + (int) (line.margin.getTop() - yPrev);
                    extraHeight += hDelta;
                    height += hDelta;
                }
            }
            // After any growth every row is flagged for relayout, not only the rows that matched.
            if (extraHeight > 0) {
                for (BlockBox line : children) {
                    line.setNeedsLayout(true);
                }
            }
        }
        canvas.restore();

        return canvas.getLineIndex();
    }

    /**
     * A breaking cut at or above the group's start is passed to the previous group with onBreak
     * cleared, or to the table for the first group; every other cut goes to the inherited search
     * with onBreak cleared.
     */
    @Override
    public Canvas.PageCut findPageCut(boolean onBreak, int sp) {
        if (onBreak && sp <= 0) {
            FlowBox previous = getPreviousGroup(); 
            if (previous != null) {
                return previous.findPageCut(false, sp);
            } else {
                return getTable().findPageCut(onBreak, sp);
            }
        } else {
            return super.findPageCut(false, sp);
        }
    }


    @Override
    public RenderResult paginate(List<Canvas.PageCut> cuts, int startY, int rangeHeight) throws IOException {

        if (isPageBreakInside()) {
            Painter canvas = (Painter) getCanvas();
            canvas.applyOffset(margin);

            float top = canvas.getCurrentY();

            // Space the table needs below its last row, which has to fit on the same page as this
            // group.
            int size = getTable().getBottomSpace(resolvedWidth);

            // Breaks before the group only when it, with the table's bottom space, runs past the
            // page limit yet would fit on a fresh page; a taller group would never fit, so it is
            // split by rows instead.
            if (top + getHeight() + size > startY + rangeHeight
                    && getHeight() + size < canvas.getPageHeight()) {

                // This cut comes from the previous group or the table, because onBreak is true and
                // sp is 0.
                cuts.add(findPageCut(true, 0));

                canvas.restore();
                getTable().hasOverflow = true;
                return new RenderResult(1, canvas);
            }
            canvas.restore();
        }

        RenderResult result = RenderResult.NONE;

        if (children != null) {
            Painter canvas = (Painter) getCanvas();
            canvas.applyOffset(margin);

            // Rows are paginated in order, and the first row that reports a result ends the loop.
            for (BlockBox line : children) {
                RenderResult res = line.renderPage(cuts, startY, rangeHeight);
                if (res != RenderResult.NONE) {
                    result = res;
                    break;
                }
            }

            canvas.restore();
        }

        return result;

    }

    private FlowBox getPreviousGroup() {
        return getTable().getPreviousGroup(this);
    }

    /**
     * The group is blank when it has no rows, when the canvas is already past the page end, or
     * when it lies wholly above or below the page; a background color with alpha above zero or a
     * background image makes it non-blank before the rows are checked.
     */
    @Override
    public boolean isBlank() throws IOException {
        boolean blank = true;

        if (children != null) {

            Painter canvas = (Painter) getCanvas();

            // This return comes before applyOffset, so no restore is owed.
            if (!canvas.isAtPageStart() && canvas.getY() + 1 > canvas.getPageHeight()) {
                return blank;
            }

            canvas.applyOffset(margin);
            Offset offset = canvas.getOffset();

            if (offset.getTop() + getHeight() <= 0 || offset.getTop() > canvas.getPageHeight()) {
                canvas.restore();
                return blank;
            }

            Color2 background = element == null ? null : element.getStyle().getValue("background-color", (Color2) null);
            if (background != null && background.alpha > 0) {
                canvas.restore();
                return false;
            }
            if (element != null && element.getStyle().findValue("background-image") != null) {
                canvas.restore();
                return false;
            }

            // The result turns false at the first non-blank row; the loop only keeps going past a
            // row that spans two or more pages.
            for (BlockBox line : children) {
                if (line.isBlank()) continue;
                if (blank || line.pageSpan > 1) {
                    blank = false;
                    if (line.pageSpan < 2) break;
                }
            }

            canvas.restore();
        }

        return blank;

    }

    /**
     * The group is painted only when part of it is on the current page; the background, then the
     * group border, then each row's paintTo and paint follow, and the border pushed here is popped
     * under the same condition further down.
     */
    @Override
    public RenderResult paint() throws IOException {
        RenderResult result = RenderResult.NONE;

        if (children != null) {

            Painter canvas = (Painter) getCanvas();

            if (!canvas.isAtPageStart() && canvas.getY() + 1 > canvas.getPageHeight()) {
                return result;
            }

            canvas.applyOffset(margin);
            Offset offset = canvas.getOffset();

            // A group that lies wholly above the page still has its border drawn and popped at
            // once, which keeps the border stack balanced for the rows that follow.
            if (offset.getTop() + getHeight() <= 0) {
                if (isRenderable(canvas) && canvas.floatHeight <= 0
                        && getTable().getElement().getTagName() != TagName.NO_GROUP_BORDER) {
                    canvas.drawBorder(getTable().getGroupType(this),
                            getBorderRadius(canvas), getTopY(), getMinHeight(), getBorderPadding(), this);
                    canvas.popBorder();
                }
                canvas.restore();
                return result;
            }

            // A group that starts below the page gives VOID rather than NONE.
            if (offset.getTop() > canvas.getPageHeight()) {
                canvas.restore();
                return RenderResult.VOID;
            }

            float opacity = element == null ? 1 : element.getStyle().getValue("opacity", (float) 1);
            // Opacity below 1 is set here and reset near the end; both checks read the same value.
            if (opacity < 1) {
                canvas.setOpacity(opacity);
            }

            if (element != null) {
                getBorderSpacingVertical((int) getTable().getContentBoxWidth());
                paintBackground(canvas);
            }

            // This condition must stay the same as the one guarding popBorder below, or the border
            // stack is left unbalanced.
            if (isRenderable(canvas) && canvas.floatHeight <= 0
                    && getTable().getElement().getTagName() != TagName.NO_GROUP_BORDER) {
                canvas.drawBorder(getTable().getGroupType(this),
                        getBorderRadius(canvas), getTopY(), getMinHeight(), getBorderPadding(), this);
            }

            // Every row gets paintTo before any row is painted.
            for (BlockBox line : children) {
                line.paintTo(canvas);
            }
            for (BlockBox line : children) {
                RenderResult res = line.paint();
                // The first row that reports a result sets it; a later row replaces it only if it
                // spans several pages, and the loop stops after a result from a row spanning fewer
                // than two pages.
                if (res != RenderResult.NONE && (result == RenderResult.NONE || line.pageSpan > 1)) {
                    result = res;
                    if (line.pageSpan < 2) break;
                }
            }

            if (isRenderable(canvas) && canvas.floatHeight <= 0
                    && getTable().getElement().getTagName() != TagName.NO_GROUP_BORDER) {
                canvas.popBorder();
            }

            if (opacity < 1) {
                canvas.resetOpacity();
            }

            canvas.restore();

        }
        return result;
    }

    /**
     * Adds the margin top to the parent's top; without a parent the margin is read directly and
     * must not be null.
     */
    @Override
    public int getTop() {
        if (getParent() != null) {
            return getParent().getTop() + (margin != null ? (int) margin.getTop() : 0);
        } else {
            return (int) margin.getTop();
        }
    }

    @Override
    public int getLeft() {
        if (getParent() != null) {
            return getParent().getLeft() + (margin != null ? (int) margin.getLeft() : 0);
        } else {
            return (int) margin.getLeft();
        }
    }

    /**
     * Swaps the last two rows and fixes their indices: rows A at 5 and B at 6 become B at 5 and A
     * at 6. Fewer than two rows leaves the list untouched.
     */
    public void demoteLastChild() {
        if (children == null || children.size() < 2) return;
        BlockBox last = children.remove(children.size() - 1);
        last.index--;
        children.add(children.size() - 1, last);
        last = children.get(children.size() - 1);
        last.index++;
    }

    /**
     * The type checks run in order and the first match wins. Rows are appended, cells go into the
     * last row, nested tables and other element boxes get a new row of their own, and RenderBox2
     * or FloatBox is rejected with null; any other node is returned without being added.
     */
    @Override
    public Node addChild(Node node) {  
        if (node == null || node.element.getType() == ElementType.IGNORED) return null;

        if (children == null)
            children = new ArrayList<BlockBox>();

        if (node instanceof BlockBox) {
            BlockBox row = null;
            if (children.size() > 0) {
                row = children.get(children.size() - 1);

                // When the previous row has no items, ensureColumns first gives every row a grid
                // slot; the last row is then read again and closed before the new one is appended.
                if (row.items == null || row.items.size() == 0) {
                    ensureColumns();
                    row = children.size() > 0 ? children.get(children.size() - 1) : null;
                }

                if (row != null) {
                    row.closeRow();
                }
            }

            ((BlockBox) node).setIndex(nextChildIndex());

            children.add((BlockBox) node);
            node.setParent(this);

        } else if (node instanceof RenderItem) {
            BlockBox row = null;
            if (children.size() > 0) {
                row = children.get(children.size() - 1);
            } else {
                // A cell arriving before any row gets an anonymous row built from the cell's
                // element.
                row = new BlockBox(node.element);
                row.setParent(this);
                row.setIndex(nextChildIndex());
                children.add(row);
            }
            // For cells and nested tables the result is whatever the row's addChild returns.
            node = row.addChild(node);
        } else if (node instanceof TableBox) {
            BlockBox row = new BlockBox(node.element);
            row.setParent(this);
            row.setIndex(nextChildIndex());
            children.add(row);
            node = row.addChild(node);
        } else if (node instanceof ElementBox) {
            WrapperBox row = new WrapperBox(node.element);
            row.setParent(this);
            row.setIndex(nextChildIndex());
            children.add(row);
            // The row holds cells only, so the box goes into an anonymous cell of its own.
            RenderItem cell = new RenderItem(node.element);
            row.addChild(cell);
            cell.addChild(node);
        } else if (node instanceof RenderBox2 || node instanceof FloatBox) {
            return null;
        }

        return node;
    }

    /**
     * Index for the next appended row; with baseIndex 4 and three rows it is 7.
     */
    private int nextChildIndex() {
        return baseIndex + children.size();
    }

    @Override
    public int getChildCount() {
        if (children == null) return 0;
        return children.size();
    }

    /**
     * Requires the parent to be a TableBox; any other parent throws ClassCastException.
     */
    public TableBox getTable() {
        return (TableBox) getParent();
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /**
     * Only single-row cells change a row's widthSpec, and only once that spec has been cached by
     * Column.getWidthSpec. A larger percent replaces a smaller one (30% over 20%), and a fixed
     * length replaces an auto or relative spec or a comparable spec that resolves smaller; other
     * units leave it as it is.
     */
    private void updateColumnWidth(Column column, RenderItem box) {
        if (box.getRowSpan() != 1) return;
        Length wSpec = box.getSpecifiedWidth();
        // Carries on only for an unset width, or a relative width that resolves to a non-negative
        // value.
        if (!wSpec.isUnset() && !(wSpec.isRelative() && wSpec.resolve(1, element) >= 0)) return;
        Length existing = column.widthSpec;
        if (existing == null) return;

        switch (wSpec.getUnit()) {
            case Percent:
                if (!existing.isPercent() || existing.getRawValue() < wSpec.getRawValue())
                    column.widthSpec = wSpec;
                break;
            case Fixed:
                if (existing.isAuto() || existing.isRelative()) {
                    column.widthSpec = wSpec;
                } else if (existing.isComparable() &&
                        existing.resolve(1, element) < wSpec.resolve(1, element)) {
                    column.widthSpec = wSpec;
                }
        }
    }

    /**
     * Here extraHeight is the extra height given to rows startRow through endRow; the tops are then
     * rebuilt from zero and height recomputed without the trailing spacing.
     */
    public void growRows(int startRow, int endRow, int extraHeight) {
        if (startRow < 0) return;
        if (endRow >= children.size()) return;
        distributeHeight(startRow, endRow, extraHeight);
        int top = 0;
        int vSpace = getTable().getVerticalBorderSpacing();
        // The tops of every row are rebuilt, not only those of the grown rows, because growth
        // pushes down all the rows below.
        for (BlockBox line : children) {
            line.margin = new Offset(0, top);
            top += line.getHeight() + vSpace;
        }
        height = top - vSpace;
    }

    /**
     * Invalid or negative amounts, and a group with no slots, are returned unchanged. Otherwise
     * the amount is shared over every slot; with 30 extra and 4 left over, the resolved height
     * grows by 26 and 26 is returned.
     */
    float distributeExtra(int extraHeight) {
        if (Length.isInvalid(extraHeight) || extraHeight < 0) return extraHeight;
        int n = columns.size();
        if (n == 0) return extraHeight;
        int newHeight = getHeight() + extraHeight;
        int undistributed = distributeHeight(0, n - 1, extraHeight);
        // Sets x to the new height minus the amount distributeHeight returns, and returns the rest.
        setResolvedHeight(newHeight - undistributed);

        for (BlockBox line : children) {
            line.updateWidths();
        }

        return extraHeight - undistributed;
    }

    /**
     * The end row is clamped to the last slot, and the percent and auto counts use
     * Column.getWidthSpec, which also caches each spec for the passes below. Each pass gets what
     * the one before it left, and the final remainder is returned.
     */
    int distributeHeight(int startRow, int endRow, int extraHeight) {
        if (Length.isInvalid(extraHeight) || extraHeight < 0) return extraHeight;

        int w;
        int autoCount = 0, totalPercent = 0;

        endRow = Math.min(columns.size() - 1, endRow);
        for (int i = startRow; i <= endRow; i++) {
            Column col = columns.get(i);
            Length length;
            if ((length = col.getWidthSpec()) != null) {
                if (length.isAuto()) autoCount++;
                else if (length.isPercent()) totalPercent += length.getRawValue();
            }
        }

        w = applyPercentHeights(startRow, endRow, extraHeight, totalPercent);
        w = applyAutoHeights(startRow, endRow, w, autoCount);
        w = spreadRemaining(startRow, endRow, w);

        return w;
    }

    /**
     * Each percent row in the range is topped up toward its percent of the new group height, never
     * by more than remains. With height 100 and 50 extra, a 40% row 50 high aims at 60 and takes
     * 10. The percent budget is capped at 100.
     */
    int applyPercentHeights(int startRow, int endRow, int extraHeight, int totalPercent) {
        if (totalPercent == 0) return extraHeight;
        int left = 0, index = 0;
        if (children != null) {
            if (Length.isInvalid(extraHeight) || children.size() == 0) return extraHeight;
            int newHeight = height + extraHeight;

            int pLeft = Math.min(totalPercent, 100);

            for (BlockBox line : children) {
                if (index >= startRow && index <= endRow) {
                    line.margin.setTop(left);
                    // Reads the widthSpec field directly, relying on distributeHeight having
                    // filled it for every row in the range; children and columns share the same
                    // index.
                    if (pLeft > 0 && columns.get(index).widthSpec.isPercent()) {
                        float w = Math.max(0, Math.min(extraHeight, newHeight * columns.get(index).widthSpec.getRawValue() / 100 - line.getHeight()));
                        line.addExtraHeight((int) w);
                        left += w;
                        extraHeight -= w;
                        pLeft -= columns.get(index).widthSpec.getRawValue();
                    }
                    index++; 
                    height = (int) line.margin.getTop() + line.getHeight();
                } else {
                    index++;
                }
            }
        }
        return extraHeight;
    }

    /**
     * The remainder is split evenly over the auto rows, and each row takes the amount left divided
     * by the auto rows still to serve, so 10 over three rows gives 3, 3 and 4.
     */
    int applyAutoHeights(int startRow, int endRow, int extraHeight, int autoCount) {
        if (autoCount == 0) return extraHeight;
        int left = 0, index = 0;
        if (children != null) {
            if (Length.isInvalid(extraHeight) || children.size() == 0) return extraHeight;
            for (BlockBox line : children) {
                if (index >= startRow && index <= endRow) {
                    line.margin.setTop(left);
                    if (autoCount > 0 && columns.get(index).getWidthSpec().isAuto()) {
                        int w = extraHeight / autoCount;
                        line.addExtraHeight(w);
                        left += w;
                        extraHeight -= w;
                        autoCount--;
                    }
                    index++;
                    height = (int) line.margin.getTop() + line.getHeight();
                } else {
                    index++;
                }
            }
        }
        return extraHeight;
    }

    /**
     * The remainder is shared in proportion to row height, over the sum of row heights without the
     * spacing between rows; with 30 extra and rows totalling 100, a row 20 high gets 6. The
     * returned amount is what the integer truncation left over.
     */
    int spreadRemaining(int startRow, int endRow, int extraHeight) {
        int left = 0, rowsHeight, vSpace;
        int index = 0;
        if (children != null) {
            if (Length.isInvalid(extraHeight) || children.size() == 0) return extraHeight;
            vSpace = getTable().getVerticalBorderSpacing();
            rowsHeight = height - (children.size() - 1) * vSpace; // subtract V Border spacing

            // With no measurable row height there is nothing to scale by, so the whole amount is
            // returned.
            if (rowsHeight <= 0) return extraHeight;
            for (BlockBox line : children) {
                if (index >= startRow && index <= endRow) {
                    index++;
                    line.margin.setTop(left);
                    float share = (extraHeight * line.getHeight()) / rowsHeight;
                    line.addExtraHeight((int) share);
                    left += share;
                    height = (int) line.margin.getTop() + line.getHeight();
                } else {
                    index++;
                }
            }
        }

        return extraHeight - left;
    }

    /**
     * Places the cell in the first slot of its row not already taken by a box, fills a rowSpan by
     * colSpan block from there, and widens the table if the block reaches past its columns.
     */
    void addCell(RenderItem box, BlockBox row) {
        if (isCollapsed()) return;
        int rowSpan = box.getRowSpan();
        int colSpan = box.getColSpan();

        int rowIndex = row.index - baseIndex;
        int size = columns.size();
        for (int i = size; i < rowIndex + 1; i++) {
            columns.add(new Column());
        }

        updateColumnWidth(columns.get(rowIndex), box);
        Column column = columns.get(rowIndex);
        column.owner = row;
        int colStart = 0;
        int index = 0;
        // Slots already taken, such as overflow from a span above, are skipped; index counts only
        // those that are not continuations. If row 0 holds a cell spanning two rows in slot 0, a
        // cell in row 1 starts at slot 1 with index 1.
        while (colStart < column.cells.size()) {
            Cell cell = column.cells.get(colStart);
            if (!cell.hasBoxes()) break;
            if (!cell.continued) index++;
            colStart++;
        }

        for (int r = 0; r < rowSpan; r++) {
            size = columns.size();
            for (int i = size; i < rowIndex + r + 1; i++) {
                columns.add(new Column());
            }

            column = columns.get(rowIndex + r);
            for (int n = 0; n < colSpan; n++) {
                Cell cell = column.cellAt(colStart + n);
                cell.addBox(box);
                // Slots below the first row are marked overflow and slots right of the first
                // column are marked continued, so only the origin slot has both flags clear.
                if (r > 0) cell.overflow = true;
                if (n > 0) cell.continued = true;
                ContainerRenderer tableColumn = getTable().getColumnAt(colStart + n);
                if (tableColumn != null) {
                    tableColumn.isVisible = true;
                }
            }
        }

        if (getTable().getColumnCount() < colStart + colSpan) {
            getTable().addColumn(colStart + colSpan - getTable().getColumnCount());
        }

        box.setOrigin(index, colStart);
    }

    public int getChildrenSize() {
        if (children == null) return 0;
        return children.size();
    }

    public BlockBox getFirstChild() {
        if (children == null) return null;
        return children.get(0);
    }

    /**
     * Creates missing row slots and cells on demand, so it never goes out of range, but it may
     * return an empty Cell.
     */
    public Cell getCell(int rowIndex, int colIndex) {
        int size = columns.size();
        for (int i = size; i < rowIndex + 1; i++) {
            columns.add(new Column());
        }
        return columns.get(rowIndex).cellAt(colIndex);
    }

    /**
     * Gives the slot whose last box is the given box, or -1 when no slot in that row holds it.
     */
    public int indexOfCell(int rowIndex, RenderItem box) {
        int size = columns.size();
        for (int i = size; i < rowIndex + 1; i++) {
            columns.add(new Column());
        }
        Column column = columns.get(rowIndex);
        for (int i = 0; i < column.cells.size(); i++) {
            Cell cell = column.cells.get(i);
            if (cell.getBox() == box) return i;
        }
        return -1;
    }

    public RenderItem getCellContent(int rowIndex, int cellIndex) {
        return getCell(rowIndex, cellIndex).getBox();
    }

    /**
     * Prints the rows, then the grid one row per line between separators sized by the table's cell
     * entries; empty rows are skipped and slots past the table's column count are not printed.
     */
    @Override
    public StringBuilder toDebugString(int flags, int level) {
        StringBuilder s = indentString(level);
        s = new StringBuilder(s);
        s.append("<").append(element == null ? "anonymous" : element.getTagName()).append(">\n");
        if (children != null) {
            for (BlockBox line : children) {
                s.append(line.toDebugString(flags, level + 1));
            }
            appendSeparator(s);

            for (Column column : columns) {
                if (column.isHidden()) continue;
                int n = Math.min(column.cells.size(), getTable().getColumnCount());
                for (int i = 0; i < n; i++) {
                    s.append(column.cells.get(i).toString());
                }
                s.append("|\n");
                appendSeparator(s);
            }
        }
        return s;
    }

    private void appendSeparator(StringBuilder s) {
        if (getTable().cellEntries == null) return;
        for (TableBox.CellEntry e : getTable().cellEntries) {
            s.append("+---");
            for (int j = 1; j < e.span; j++) {
                s.append("----");
            }
        }
        s.append("+\n");
    }

    public void ensureColumns() {
        int childSize = children.size();
        int size = columns.size();
        for (int i = size; i < childSize; i++) {
            columns.add(new Column());
        }
    }

    public BlockBox getLastChild() {
        if (children == null || children.size() == 0) return null;
        return children.get(children.size() - 1);
    }

    /**
     * Renders only origin slots whose box is flagged needsPaint, setting the baseline to the
     * cell's top and restoring it afterwards.
     */
    public void emitLineStyles(Canvas canvas) throws IOException {
        if (children != null) {
            for (Column column : columns) {
                int n = Math.min(column.cells.size(), getTable().getColumnCount());
                for (int i = 0; i < n; i++) {
                    Cell cell = column.cells.get(i);
                    if (cell.continued || cell.overflow) continue;
                    RenderItem item = cell.getBox();
                    if (item == null) continue;

                    if (item.needsPaint) {
                        canvas.setBaseline(item.getTopY());
                        item.render(Node.RenderContext.AlignPercentual);
                        canvas.restoreBaseline();
                    }
                }
            }
        }
    }

    @Override
    public boolean isRenderable(Canvas canvas) {
        // An anonymous group is renderable when its table is.
        if (element == null) return getTable().isRenderable(canvas);
        return element.getFormatting().isReady();
    }

    /**
     * Slot i here is list index i, matching the numbering render gives the rows.
     */
    @Override
    public void resetLayout() {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                for (int j = 0; j < children.get(i).getChildCount(); j++) {
                    getCell(i, j).getBox().resetLayout();
                }
            }
        }
    }

    @Override
    public int getMaxDepth() {
        int res = 0;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                for (int j = 0; j < children.get(i).getChildCount(); j++) {
                    res = Math.max(res, getCell(i, j).getBox().getMaxDepth());
                }
            }
        }
        return res;
    }

    public int getLayoutHeight() {
        return height;
    }

    /** Widest row: the sum of the widths of its cells. */
    public int getMaxChildWidth() {
        int w = 0;
        if (children != null) {
            for (BlockBox row : children) {
                int rw = 0;
                for (int i = 0; i < row.getItemCount(); ++i) {
                    rw += (int) row.getItem(i).getWidth();
                }
                w = Math.max(w, rw);
            }
        }
        return w;
    }

    /** A float was added to the group: the table must be laid out again. */
    public void layoutFloats() {
        getTable().needsRelayout = true;
    }

    /** Shares n units of extra height over the rows; returns the height used. */
    public int spreadExtraHeight(int n) {
        return (int) distributeExtra(n);
    }

    public int[][] getBorderRadius(Painter canvas) {
        // An anonymous group gets no radii; otherwise they are worked out for the table's content
        // width and the group's height.
        return element == null ? null : computeRadii((int) getTable().getContentBoxWidth(), height);
    }

    public int getTopY() {
        return margin != null ? (int) margin.getTop() : 0;
    }

    public int getMinHeight() {
        return height;
    }

    public int getBorderPadding() {
        return getTable().getVerticalBorderSpacing();
    }

    /**
     * The group's border goes around its rows: as wide as the table's columns, as high as the
     * group; an anonymous group has none. The width is lent for the drawing only, as the group's
     * background is not painted.
     */
    @Override
    public void drawBorder(Painter painter) {
        if (element == null) return;
        // Width runs from the first column boundary to the last, or is 0 when no boundaries are
        // set; only the width is put back afterwards.
        int[] columns = getTable().columnBoundaries;
        float width = resolvedWidth;
        resolvedWidth = columns == null ? 0 : columns[columns.length - 1] - columns[0];
        resolvedHeight = height;
        paintBorders(painter);
        resolvedWidth = width;
    }

    /**
     * One grid slot; boxes keeps every box placed in it, and getBox returns the most recent.
     */
    public static class Cell {
        public Vector<RenderItem> boxes;
        public boolean continued;
        public boolean overflow;

        public void addBox(RenderItem box) {
            if (boxes == null) boxes = new Vector<RenderItem>();
            boxes.add(box);
        }

        public boolean containsBox(RenderItem box) {
            return boxes != null && boxes.contains(box);
        }

        public RenderItem getBox() {
            return hasBoxes() ? boxes.get(boxes.size() - 1) : null;
        }

        boolean hasBoxes() {
            return boxes != null && boxes.size() > 0;
        }

        public int getBoxCount() {
            return boxes == null ? 0 : boxes.size();
        }

        @Override
        public String toString() {
            // A slot prints as "|" when it starts a cell or a space when it continues one,
            // followed by X when empty, R for a single overflow box, or the count of boxes when
            // several overflow.
            String s = overflow ? boxes.size() > 1 ? " " + boxes.size() + " " : " R " : "   ";
            if (!hasBoxes()) s = " X ";
            return (continued ? " " : "|") + s;
        }
    }

    /**
     * Holds one row's slots; despite the name it stands for a row, and widthSpec is that row's
     * size specification.
     */
    public static class Column {
        ArrayList<Cell> cells = new ArrayList<Cell>();
        BlockBox owner;
        float width;
        Length widthSpec;

        /**
         * Adds empty cells up to the requested slot before returning it.
         */
        public Cell cellAt(int innerIndex) {

            int size = cells.size();
            for (int i = size; i < innerIndex + 1; i++) {
                cells.add(new Cell());
            }
            return cells.get(innerIndex);
        }

        public void setCell(int index, Cell cell) {
            int size = cells.size();
            for (int i = size; i < index + 1; i++) {
                cells.add(new Cell());
            }
            cells.set(index, cell);
        }

        /**
         * Computed once and cached: starting from Length.DEFAULT, while the value is still auto it
         * takes each slot's box spec in turn, and it stops at the first that is not auto.
         */
        public Length getWidthSpec() {
            if (widthSpec == null) {
                widthSpec = Length.DEFAULT;
                for (Cell cell : cells) {
                    if (widthSpec != null && !widthSpec.isAuto()) continue;
                    if (cell.getBox() != null && cell.getBox().getWidthSpec() != null) {
                        widthSpec = cell.getBox().getWidthSpec();
                        if (!widthSpec.isAuto()) break;
                    }
                }
            }

            return widthSpec;
        }

        /**
         * A row counts as hidden when none of its slots holds a box.
         */
        public boolean isHidden() {
            if (cells == null || cells.isEmpty()) return true;
            for (Cell cell : cells) {
                if (cell.hasBoxes()) return false;
            }

            return true;
        }

    }
}
