package com.melvatro.html.doc.render;

import com.melvatro.css.CssValue;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.FlowBox.Cell;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.HashSet;

/**
 * A table cell: lays out its content like a block, then is stretched to the height of the
 * row (or rows) it covers and placed by its vertical alignment.
 */
public class RenderItem extends RenderBox2 {
    public int verticalOffset;
    /** Natural content height of the last layout, before the row stretched the cell. */
    public int baseHeight;
    public boolean heightLocked;
    public boolean needsPaint;
    private int rowSpan;
    private int colSpan;
    private int itemIndex;
    private int column;
    private int rowOffset;
    /** Extra room taken by collapsed borders: left, top, right, bottom. */
    private int leftAdjust, topAdjust, rightAdjust, bottomAdjust;

    public RenderItem(ElementNode e) {
        super(e);
        // Missing, zero or negative spans become 1, so every cell covers at least one row and one
        // column; colspan="0" gives 1.
        rowSpan = Math.max(1, e.getAttributes().getInt("rowspan", 1));
        colSpan = Math.max(1, e.getAttributes().getInt("colspan", 1));
    }

    @Override
    public RenderResult render(RenderContext mode) throws IOException {
        // back to the natural height: a render that finds its input unchanged keeps the height
        height = baseHeight;
        contentHeight = baseHeight;
        // Drops the shift of the last stretch so a new layout starts from the top.
        verticalShift = 0;
        RenderResult r = super.render(mode);
        // The new natural height becomes the base that setRowHeight stretches from.
        baseHeight = height;
        return r;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int span) {
        rowSpan = span;
    }

    public int getColSpan() {
        return colSpan;
    }

    public int getColspan() {
        return colSpan;
    }

    /** Number of rows the cell covers (1 = a single row). */
    public int getLevel() {
        return rowSpan;
    }

    /** @param index number of cells before this one in its row, @param column first column */
    public void setOrigin(int index, int column) {
        this.itemIndex = index;
        this.column = column;
    }

    /** Column index of the cell. */
    public int getColumn() {
        return column;
    }

    public RenderBox getOwner() {
        return getParent();
    }

    public BlockBox getRow() {
        return (BlockBox) getParent();
    }

    public void setRowInfo(BlockBox row) {
        setParent(row);
    }

    public TableBox getTable() {
        return getRow().getTable();
    }

    public void setRowOffset(int offset) {
        rowOffset = offset;
    }

    /** Stretches the cell to the given outer height and places the content by vertical-align. */
    public void setRowHeight(int h) {
        // Outer height minus height is the room taken by borders and padding. Example: outer 50,
        // height 40, base 40 and h 70 give inner 60; h 30 would give 20, so the inner height stays
        // 40.
        int inner = Math.max(baseHeight, h - (getOuterHeight() - height));
        height = inner;
        contentHeight = inner;
        // a cell whose content sized itself on the cell height is laid out again at the new height
        needsPaint = heightLocked && inner != baseHeight;
        // The spare room places the content: with inner 60 and base 40, middle shifts it by 10 and
        // bottom by 20.
        verticalShift = isMiddleAligned() ? (inner - baseHeight) / 2 : isBottomAligned() ? inner - baseHeight : 0;
    }

    public void setHeight(int h) {
        setRowHeight(h);
        // Stretches like setRowHeight but puts contentHeight back to the natural height.
        contentHeight = baseHeight;
    }

    /** Outer height the content needs. */
    public int getMinHeight() {
        // The inverse of setRowHeight: base 40 with 10 of borders and padding needs 50.
        return baseHeight + getOuterHeight() - height;
    }

    public int getTopY() {
        return verticalOffset;
    }

    public void layoutInRow(Canvas.PageCut cut) throws IOException {
        renderFragment(cut);
    }

    public boolean isMiddleAligned() {
        return isAlignCenter();
    }

    public boolean isBottomAligned() {
        return isAlignEnd();
    }

    public boolean isVAlignMiddle() {
        return isAlignCenter();
    }

    public boolean isVAlignBottom() {
        return isAlignEnd();
    }

    private Cell cellAt(int rowOffset, int col) {
        BlockBox row = getRow();
        FlowBox group = row.getFlowBox();
        // Row index relative to the group plus the requested offset; -1 asks for the row above.
        int r = row.index - group.baseIndex + rowOffset;
        // Null outside the table's columns or above the group's first row.
        if (r < 0 || col < 0 || col >= getTable().getColumnCount()) {
            return null;
        }
        return group.getCell(r, col);
    }

    public RenderItem getLeftItem() {
        Cell c = cellAt(0, column - 1);
        return c == null ? null : c.getBox();
    }

    public RenderItem getRightItem() {
        // The right neighbour starts just after this cell's last column.
        Cell c = cellAt(0, column + colSpan);
        return c == null ? null : c.getBox();
    }

    /** Cells of the row above over the columns of this cell; null in the first row. */
    public HashSet<RenderItem> getOverlapping() {
        // Null, not an empty set, marks the group's first row; hasTopCollapse depends on that.
        if (getRow().index - getRow().getFlowBox().baseIndex <= 0) {
            return null;
        }
        HashSet<RenderItem> set = new HashSet<RenderItem>();
        // A cell spanning several of these columns goes into the set once.
        for (int i = column; i < column + colSpan; ++i) {
            Cell c = cellAt(-1, i);
            if (c != null && c.getBox() != null) {
                set.add(c.getBox());
            }
        }
        return set;
    }

    // collapsed borders: each side keeps the part of the shared border it has to make room for
    public void adjustLeft(int amount, float base) {
        // Calls add up: two calls with 1 add 2 to the left padding.
        leftAdjust += amount;
    }

    public void adjustRight(int amount, float base) {
        rightAdjust += amount;
    }

    public void adjustTop(int amount, float base) {
        topAdjust += amount;
    }

    public void adjustBottom(int amount, float base) {
        bottomAdjust += amount;
    }

    @Override
    protected int getLeftPadding(float base) {
        // The padding includes the adjustment, so layout leaves room for the shared border.
        return super.getLeftPadding(base) + leftAdjust;
    }

    @Override
    protected int getRightPadding(float base) {
        return super.getRightPadding(base) + rightAdjust;
    }

    @Override
    protected int getTopPadding(float base) {
        return super.getTopPadding(base) + topAdjust;
    }

    @Override
    protected int getBottomPadding(float base) {
        return super.getBottomPadding(base) + bottomAdjust;
    }

    public boolean hasLeftCollapse() {
        return getTable().hasCollapsedBorders() && column == 0;
    }

    public boolean hasTopCollapse() {
        return getTable().hasCollapsedBorders() && getOverlapping() == null;
    }

    public boolean hasRightCollapse() {
        return getTable().hasCollapsedBorders() && column + colSpan >= getTable().getColumnCount();
    }

    public boolean hasBottomCollapse() {
        BlockBox row = getRow();
        // True when the cell's last covered row is the group's last. Example: in a group of 3
        // rows, a cell in row 1 with rowSpan 2 gives 1 + 2 = 3.
        return getTable().hasCollapsedBorders()
                && row.index - row.getFlowBox().baseIndex + rowSpan >= row.getFlowBox().getChildrenSize();
    }

    public int getLeftBorder(float base) {
        return getBorderLeft(base);
    }

    public int getTopBorder(float base) {
        return getBorderTop(base);
    }

    public int getRightBorder(float base) {
        return getBorderRight(base);
    }

    public int getBottomBorder(float base) {
        return getBorderBottom(base);
    }

    public CssValue getDisplay() {
        return element.getDisplay();
    }

    public Length getWidthSpec() {
        return element.getStyle().getLength("width");
    }

    public Length getSpecifiedWidth() {
        return getWidthSpec();
    }

    @Override
    public boolean isTableBox() {
        return true;
    }

    public boolean isTableCell() {
        return true;
    }
}
