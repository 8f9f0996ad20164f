/*
 * Lays out and paints an HTML table from captions, row groups and column groups. appendChild sorts
 * incoming boxes into captions, one header group, body groups, one footer group and column groups,
 * and makes implicit groups for loose rows, cells and columns. Widths come from a fixed or
 * automatic layout object chosen in the constructor and are cached in preferredWidth and
 * minimalWidth until resetSizes. render stacks header, bodies and footer with the vertical border
 * spacing and measures the captions. hitTest and paginate walk the same group order to place page
 * cuts. paint then draws background, borders, captions and groups, and reuses the margin point and
 * caption heights that render set.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Canvas.BoxKind;
import com.melvatro.html.doc.render.to.Canvas.PageCut;
import com.melvatro.html.doc.render.to.PageWriter;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.IntPair;
import com.melvatro.html.doc.util.LengthSpec;
import com.melvatro.html.doc.util.Offsets;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.parser.TagName;

import java.awt.BasicStroke;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class TableBox extends RenderBox implements TableModel {

    /**
     * Set by setOuterWidth, setContentBoxWidth and the update*Extra methods, cleared by
     * resetSizes; getContentHeight returns it and render hands that value to the layout in Special
     * mode.
     */
    public int innerWidth;
    /**
     * Sentinel -32768 in both minimalWidth and preferredWidth marks the widths as not yet computed;
     * getTop and getBottom run computeLayout only while both still hold it, so resetSizes must
     * restore both.
     */
    public int minimalWidth = -32768;
    public int preferredWidth = -32768;
    /**
     * The four extras only grow, through the update*Extra methods taking the larger value;
     * leftExtra and rightExtra feed getOuterWidth, the collapsed-border extent and the content
     * insets.
     */
    protected int leftExtra;
    protected int rightExtra;
    protected int topExtra;
    protected int bottomExtra;
    /**
     * Allocated by the first setColumnBoundary call with one slot more than the span sum at that
     * moment, and reused afterwards; render takes its last slot as the content width.
     */
    int[] columnBoundaries;
    /**
     * Rebuilt by rebuildColumns from the column groups; each entry keeps one column and its span.
     */
    Vector<CellEntry> cellEntries;
    /**
     * Sum of the entry spans, or -1 while it must be recomputed by getColumnCount.
     */
    int cachedColumnCount = -1;
    /**
     * Horizontal shift applied with getRemainingHeight before painting or blank testing.
     */
    private float originX;
    public boolean hasOverflow;
    public boolean processed;
    boolean visited;
    /**
     * render compares this with the current available width to skip a repeat layout at the same
     * width.
     */
    private float lastWidth = -163840;
    /**
     * Positive values are a cached total of rows over all groups; see countAllRows and
     * computeRowCount.
     */
    private int cachedRowCount;
    /** Height of the captions placed above the table. */
    private int captionHeightAbove;
    /** Height of the captions placed below the table. */
    private int captionHeightBelow;

    /**
     * Cached by getFirstRow; once set it is kept.
     */
    private BlockBox firstRow;


    /**
     * One column entry of the rebuilt column list; the span is an int copied when the entry is
     * built, so a later change to the column's span is not seen until rebuildColumns runs again.
     */
    public class CellEntry {
        public int span;
        public ContainerRenderer cell;

        public CellEntry (ContainerRenderer cellBox) {
            span = cellBox.getColumnSpan();
            cell = cellBox;
        }
    }

    /**
     * At most one header group is kept; appendChild returns this group for a later header group
     * instead of registering it.
     */
    FlowBox headerGroup;

    private ArrayList<FlowBox> bodyGroups;

    /**
     * A later footer group replaces an earlier one.
     */
    private FlowBox footerGroup;

    /**
     * Implicit group that takes loose rows, cells and nested tables; appendChild sets it to null
     * when an explicit row group arrives, so later loose content opens a new group.
     */
    private FlowBox currentGroup;

    /**
     * Column groups in document order; getRowCount returns their number.
     */
    private ArrayList<TableRow> columnGroups;

    private TableRow currentColumnGroup;

    /**
     * Width strategy chosen once in the constructor; computeLayout, render and layoutColumns all
     * go through it.
     */
    private BaseRenderer layout;

    /**
     * Only captions that are not hidden are kept; the list stays null until the first one arrives.
     */
    private ArrayList<CaptionRender> captions;

    /** border-collapse: collapse */
    private boolean collapsedBorders;

    /**
     * The fixed layout is chosen only when table-layout is fixed and the width is not auto; any
     * other combination falls back to the automatic layout.
     */
    public TableBox (ElementNode tableElement) {
        super (tableElement);
        if (CssValue.FIXED == tableElement.getStyle().getKeyword ("table-layout")
            && !getWidthSpec().isAuto()) {
            layout = new FixedLayoutRenderer (this);
        } else {
            layout = new AutoLayoutRenderer (this);
        }
        collapsedBorders = (tableElement.getStyle().getKeyword ("border-collapse") == CssValue.COLLAPSE);
    } // TableBox()

    /**
     * Only the cached sizes are cleared, not the group layouts; resetLayout handles those.
     */
    @Override
    public void reset () {
        resetSizes ();
    }

    /**
     * Resets each row group in header, body, footer order; the layout object is reset separately
     * in render.
     */
    @Override
    public void resetLayout () {
        for (FlowBox box : getGroups ()) {
            box.resetLayout ();
        }
    } // resetLayout()

    /**
     * Largest child width reported by any group, 0 when there are no groups.
     */
    @Override
    public int getMaxChildWidth () {
        int maxW = 0;
        for (FlowBox box : getGroups ()) {
            maxW = Math.max (maxW, box.getMaxChildWidth ());
        }
        return maxW;
    } // getMaxChildWidth()

    @Override
    public void resetSizes () {
        innerWidth = 0;
        minimalWidth = -32768;
        preferredWidth = -32768;
    } // resetSizes()

    /**
     * Places a child box by its type and returns the box that now holds it, or null when it is
     * dropped. The type checks run in this order and the first match wins, so captions and row
     * groups are matched before rows, and column groups before single columns.
     */
    @Override
    public Node appendChild (Node node) {
        if (null == node || node.element.getDisplay() == CssValue.NONE) {
            return null;
        }
        if (node instanceof CaptionRender) {
            // A hidden caption is not stored and gets no parent, but the method still returns it.
            if (node.element.getStyle().getIdentifier ("visibility") != CssValue.HIDDEN) {
                if (captions == null) {
                    captions = new ArrayList<CaptionRender> ();
                }
                captions.add ((CaptionRender) node);
                node.setParent (this);
            }
        } else if (node instanceof FlowBox) {
            // A second header group is not attached; the existing header group is returned in its
            // place.
            if (headerGroup != null && node.getElement ().getDisplay() == CssValue.TABLE_HEADER_GROUP) {
                node = headerGroup;
            } else {
                FlowBox rg = (FlowBox) node;
                // The base index is the number of rows already placed in earlier groups, so it
                // must be taken before this group joins the list and is counted.
                rg.setBaseIndex (countAllRows ());
                rg.setParent (this);
                if (rg.getElement ().getDisplay () == CssValue.TABLE_HEADER_GROUP) {
                    headerGroup = rg;
                } else if (rg.getElement ().getDisplay () == CssValue.TABLE_FOOTER_GROUP) {
                    footerGroup = rg;
                } else {
                    if (bodyGroups == null) {
                        bodyGroups = new ArrayList<FlowBox> ();
                    }
                    bodyGroups.add (rg);
                }
                currentGroup = null;
            }
        } else if (node instanceof BlockBox) {
            // A row goes to the header or to a body according to its own header flag.
            boolean isHeaderCell = ((BlockBox) node).isHeader();
            if (currentGroup == null) {
                createGroup ();
                if (isHeaderCell) {
                    headerGroup = currentGroup;
                } else {
                    if (bodyGroups == null) {
                        bodyGroups = new ArrayList<FlowBox> ();
                    }
                    bodyGroups.add (currentGroup);
                }
            } else if (bodyGroups == null && !isHeaderCell) {
                bodyGroups = new ArrayList<FlowBox> ();
                createGroup ();
                bodyGroups.add (currentGroup);
            } else if (bodyGroups == null && headerGroup == null && isHeaderCell) {
                createGroup ();
                headerGroup = currentGroup;
            }
            node = currentGroup.appendChild (node);
        } else if (node instanceof RenderItem || node instanceof InlineBox) {
            if (currentGroup == null) {
                if (node.getElement().getTagName() == TagName.TH &&
                    headerGroup != null) {
                    currentGroup = headerGroup;
                } else {
                    createGroup ();
                }
                // When headerGroup was reused this assignment leaves it unchanged.
                if (node.getElement().getTagName() == TagName.TH) {
                    headerGroup = currentGroup;
                } else {
                    if (bodyGroups == null) {
                        bodyGroups = new ArrayList<FlowBox> ();
                    }
                    bodyGroups.add (currentGroup);
                }
            }
            node = currentGroup.appendChild (node);
        } else if (node instanceof TableBox) {
            if (currentGroup == null) {
                createGroup ();
                if (bodyGroups == null) {
                    bodyGroups = new ArrayList<FlowBox> ();
                }
                bodyGroups.add (currentGroup);
            }
            node = currentGroup.appendChild (node);
        } else if (node instanceof RenderBox2 || node instanceof FloatBox) {
            return null;
        } else if (node instanceof TableRow) {
            TableRow group = (TableRow) node;
            group.setParent (this);
            if (columnGroups == null) {
                columnGroups = new ArrayList<TableRow> ();
            }
            columnGroups.add (group);
            // The next loose column opens a new implicit column group rather than joining this
            // explicit group.
            currentColumnGroup = null;
        } else if (node instanceof ContainerRenderer) {
            // A loose column joins the current implicit column group, created and registered on
            // first use.
            ContainerRenderer cell = (ContainerRenderer) node;
            if (columnGroups == null) {
                columnGroups = new ArrayList<TableRow> ();
            }
            if (currentColumnGroup == null) {
                currentColumnGroup = new TableRow ();
                columnGroups.add (currentColumnGroup);
                currentColumnGroup.setParent (this);
            }
            node = currentColumnGroup.appendChild (cell);
        }
        return node;
    } // appendChild()

    /**
     * Makes a new implicit group whose base index is the current row total; the caller must
     * register it as header or body.
     */
    public void createGroup () {
        currentGroup = new FlowBox ();
        currentGroup.setBaseIndex (countAllRows ());
        currentGroup.setParent (this);
    } // createGroup()

    /**
     * Takes the last row from the footer, else the last body group, else the header, extends row
     * spans past it, and finishes it. A row without items gets its columns ensured instead, and
     * the group's last child is fetched again because ensureColumns may change it.
     */
    public void finishLastRow () {
        BlockBox lastRow = null;
        FlowBox lastGroup = null;
        if (null != footerGroup) {
            lastGroup = footerGroup;
            lastRow = lastGroup.getLastChild ();
        }
        if (lastRow == null && null != bodyGroups) {
            lastGroup = bodyGroups.get (bodyGroups.size () - 1);
            lastRow = lastGroup.getLastChild ();
        }
        if (lastRow == null && null != headerGroup) {
            lastGroup = headerGroup;
            lastRow = lastGroup.getLastChild ();
        }
        // expandRowsFor returns true for a null row, so the empty-row branch and the finish step
        // are both skipped when the table has no rows.
        if (!expandRowsFor (lastRow)) {
            if (lastRow != null && lastGroup != null
                && (lastRow.items == null || lastRow.items.size () == 0)) {
                lastGroup.ensureColumns ();
                lastRow = lastGroup.getLastChild ();
            }
        }
        if (null != lastRow) {
            lastRow.finish();
        }
    } // finishLastRow()

    /**
     * Adds empty rows so that row spans reaching past the last row are satisfied.
     */
    private boolean expandRowsFor (BlockBox lastRow) {
        if (null == lastRow) {
            return true;
        }
        // Only cells of the last row are checked; the group is the one holding that row, and new
        // rows are appended to it.
        boolean rowsAdded = false;
        FlowBox group = lastRow.getFlowBox();
        // Row index relative to the group, as group.getCell expects; index counts across all
        // groups.
        int virtualRow = lastRow.index - group.baseIndex;
        // rowIndex is shared by all columns, so the longest span decides how many rows are added;
        // each row is added once. Example: 5 rows and spans ending at 7 and 6 add rows 5 and 6.
        int rowIndex = countAllRows ();
        for (int col = 0; col < getColumnCount (); ++col) {
            FlowBox.Cell cell = group.getCell (virtualRow, col);
            RenderItem cellBox = cell.getBox ();
            if (null != cellBox && !cell.continued) {
                // First row index past the span. Example: a cell in row 3 with row span 4 reaches
                // index 7, so rows are added until rowIndex is 7.
                int spanEnd = ((BlockBox) cellBox.getParentBox()).index + cellBox.getRowSpan();
                while (rowIndex < spanEnd) {
                    BlockBox emptyRow = new BlockBox (lastRow.element);
                    emptyRow.setParent (group);
                    emptyRow.setIndex (rowIndex);
                    group.children.add (emptyRow);
                    rowsAdded = true;
                    ++rowIndex;
                }
            }
        }
        // Second pass: once rows were added, shorter spans starting in the last row are stretched
        // to end with the new rows.
        if (rowsAdded) {
            for (int col = 0; col < getColumnCount (); ++col) {
                FlowBox.Cell cell = group.getCell (virtualRow, col);
                RenderItem cellBox = cell.getBox ();
                if (null != cellBox && !cell.continued) {
                    int spanEnd = ((BlockBox) cellBox.getParentBox()).index + cellBox.getRowSpan();
                    // Example: rowIndex 7 and a span ending at 5 add 2 to that cell's row span.
                    if (spanEnd < rowIndex) {
                        cellBox.setRowSpan (cellBox.getRowSpan() + rowIndex - spanEnd);
                    }
                }
            }
        }
        return rowsAdded;
    }

    /**
     * Clamped at zero. Example: width 10 with 14 of borders and padding gives 0.
     */
    int subtractPadding (int width) {
        return Math.max (0, width - getTotalPadding ());
    } // subtractPadding()

    /**
     * Computes the table's preferred and minimal widths (kept in preferredWidth and minimalWidth),
     * then adds spacing, lets the layout adjust them, and clamps them to the style's inline minimum
     * and maximum less borders and padding.
     */
    void computeLayout (float availableSize) throws ForcedTerminationException {
        // Trailing hidden columns are dropped before measuring so they do not count in the widths.
        rebuildColumns(true);
        IntPair widths = layout.computeWidths(availableSize);
        preferredWidth = widths.getFirst ();
        minimalWidth = widths.getSecond ();
        // Example: 3 columns, border spacing 2 and borders of 1 on each side give 1 + 1 + 2 * 4 =
        // 10 added to both widths.
        float vSpacing = getVerticalSpacing();
        preferredWidth += vSpacing;
        minimalWidth += vSpacing;
        IntPair adjusted = layout.adjustWidths(preferredWidth, minimalWidth);
        preferredWidth = adjusted.getFirst();
        minimalWidth = adjusted.getSecond();
        CssStyle style = element.getStyle();
        // The minimum applies only when it resolves to a positive size; both limits resolve
        // against the field availableWidth rather than the availableSize argument.
        if (style.getInlineMin().isSpecified() && 0 < style.getInlineMin().resolveFloat(availableWidth, element)) {
            minimalWidth = Math.max (minimalWidth, subtractPadding (style.getInlineMin().resolve(availableWidth, element)));
            preferredWidth = Math.max (preferredWidth, subtractPadding (style.getInlineMin().resolve(availableWidth, element)));
        }
        if (style.getInlineMax().isSpecified()) {
            minimalWidth = Math.min (minimalWidth, subtractPadding (style.getInlineMax().resolve(availableWidth, element)));
            preferredWidth = Math.min (preferredWidth, subtractPadding (style.getInlineMax().resolve(availableWidth, element)));
        }
    } // computeLayout()

    /**
     * Returns minimalWidth; the argument is used only when the widths are still unset, so later
     * calls return the cached value for any size until resetSizes.
     */
    @Override
    public int getBottom(float availableSize)
        throws ForcedTerminationException {
        if (minimalWidth == -32768 && preferredWidth == -32768) {
            computeLayout (availableSize);
        }
        return minimalWidth;
    } // getBottom()

    /**
     * Returns preferredWidth, computing both widths on first use as getBottom does.
     */
    @Override
    public int getTop(float availableSize) throws ForcedTerminationException {
        if (minimalWidth == -32768 && preferredWidth == -32768) {
            computeLayout (availableSize);
        }
        return preferredWidth;
    } // getTop()

    @Override
    public int getOuterWidth (float availableSize)
        throws ForcedTerminationException {
        // Width taken from the preferred content width, not from the minimal one held in minimalWidth.
        return getTop (availableSize)
                + getLeftBorderWidth(availableSize)
                + getRightBorderWidth(availableSize)
                + leftExtra
                + rightExtra;
    } // getOuterWidth()

    /**
     * Lays the table out for one pass. Special mode clears every size and redistributes; other
     * modes return at once when the width is unchanged, unless they are ApplyComputed or
     * AlignPercentual. It then sizes columns, renders the groups stacked by offset, sets width and
     * height, measures captions, and asks for a wider area when the table overflows.
     */
    @Override
    public RenderResult render(RenderContext mode) throws IOException {
        Canvas viewport = getCanvas();
        int spacing = getVerticalBorderSpacing ();
        availableWidth = (int) viewport.getAvailableWidth();
        if (mode == RenderContext.Special) {
            // Read before innerWidth is cleared below, because getContentHeight returns
            // innerWidth.
            float contentHeight = getContentHeight ();
            minimalWidth = -32768;
            preferredWidth = -32768;
            resolvedWidth = 0;
            outerWidth = 0;
            innerWidth = 0;
            resetLayout();
            layout.reset();
            layout.distributeWidth(contentHeight);
        } else if (availableWidth == lastWidth && mode != RenderContext.Special && mode != RenderContext.ApplyComputed && mode != RenderContext.AlignPercentual) {
            // The early return keeps all sizes and positions from the previous pass.
            return RenderResult.DONE;
        }
        lastWidth = availableWidth;
        resolvedHeight = 0;
        int minimumHeight = 0;
        measure(viewport);
        // Two spacings are added only to a specified height; the result is the minimum the content
        // height must reach.
        if (resolvedHeight > 0) {
            resolvedHeight += 2 * spacing;
        }
        minimumHeight = resolvedHeight;
        rebuildColumns(true);
        if (getElement().getStyle().getMarginLeft().isAuto()) {
            marginLeft = 0;
        }
        if (getElement().getStyle().getMarginRight().isAuto()) {
            marginRight = 0;
        }
        // A TOC table is laid out 2 units narrower than the available width.
        layoutColumns (availableWidth
                        + (element.getTagName() == TagName.TOC ? -2 : 0));
        float availW = availableWidth;
        float availH = availableHeight;
        // The margin point is set before the groups render and again later, because captionHeightAbove
        // changes once captions are measured.
        margin = new Point (getContentLeftInset (availW), getContentTopInset (availH) + captionHeightAbove);
        layout.computeWidths(availW);
        layout.arrange (mode, viewport);
        viewport.translate (margin);
        // Running y position of the next group: each group adds its height plus one vertical
        // spacing.
        int offset = 0;
        if (headerGroup != null) {
            headerGroup.margin =
                    new Point (0, offset);
            viewport.translate (headerGroup.margin);
            // Groups render with ApplyComputed, except that a MaxWidth pass is passed on
            // unchanged.
            headerGroup.render (mode == RenderContext.MaxWidth ? mode : RenderContext.ApplyComputed);
            viewport.restore();
            offset += headerGroup.getLayoutHeight() + spacing;
        }
        viewport.restore();
        margin = new Point (getContentLeftInset (availW), getContentTopInset (availH) + captionHeightAbove);
        viewport.translate (margin);
        final boolean maxWidth = mode == RenderContext.MaxWidth;
        if (bodyGroups != null) {
            for (FlowBox box : bodyGroups) {
                box.margin =
                        new Point (0, offset);
                viewport.translate (box.margin);
                box.render (maxWidth ? mode : RenderContext.ApplyComputed);
                viewport.restore();
                offset += box.getLayoutHeight() + spacing;
            }
        }
        if (footerGroup != null) {
            footerGroup.margin =
                    new Point (0, offset);
            viewport.translate (footerGroup.margin);
            footerGroup.render (maxWidth ? mode : RenderContext.ApplyComputed);
            viewport.restore();
            offset += footerGroup.getLayoutHeight() + spacing;
        }
        // The width comes from the last column boundary plus the row spacing on both sides.
        setContentBoxWidth (columnBoundaries [columnBoundaries.length - 1] + getHorizontalBorderSpacing () * 2);
        // Extra height from a specified height goes into the rows. Example: minimum 200, offset
        // 150 and full extent 20 give err 30; if the rows absorb it all, spreadExtraHeight returns
        // 0 and the content height becomes 180 plus spacing.
        if (minimumHeight > offset + getFullExtent(availW)) {
            int err = minimumHeight - offset - getFullExtent(availW);
            int newErr = spreadExtraHeight (err, viewport);
            // Rows grew, so group positions are recomputed before the height is stored.
            layoutGroupOffsets();
            setContentHeight (offset + err - newErr + spacing);
        } else {
            setContentHeight(offset + spacing);
        }
        viewport.restore();
        if (captions != null) {
            // Captions may overflow freely and are kept to the table's width; the overflow flag
            // is restored and the width limit lifted afterwards.
            boolean saved = viewport.allowOverflow;
            viewport.allowOverflow = true;
            viewport.setWidthLimit (getOuterWidth () - getLeftBorderWidth (availW)
                                                - getRightBorderWidth (availW)
                                                - leftExtra - rightExtra);
            // Reset before summing so a repeat render does not add the caption heights twice.
            captionHeightBelow = 0;
            captionHeightAbove = 0;
            for (CaptionRender cr : captions) {
                viewport.save();
                cr.render (mode);
                viewport.restore();
                if (cr.isCaptionBottom()) {
                    captionHeightBelow += cr.getHeight();
                } else {
                    captionHeightAbove += cr.getHeight();
                }
            }
            viewport.allowOverflow = saved;
            viewport.setWidthLimit (-1);
        }
        // Now that captionHeightAbove is known, the content is placed below the top captions.
        margin = new Point (getContentLeftInset (availW),
                           getContentTopInset (availH) + captionHeightAbove);
        // Without overflow allowed, a table wider than the available width returns its outer width
        // instead of painting.
        if (!viewport.allowOverflow && getOuterWidth() > availableWidth) {
            return new RenderResult (getOuterWidth ());
        }
        paintContent (viewport);
        computeHeight (viewport);
        if (null != owner) {
            // The owning line learns the height of the first cell row, used for its own placement.
            owner.preferredHeight = getPreferredHeight (viewport);
        }
        return RenderResult.DONE;
    } // render()

    /**
     * Recomputes group positions after the rows grew: each group sits right below the previous one
     * plus the vertical spacing, starting below the header.
     */
    public void layoutGroupOffsets() {
        // Unlike render, the header keeps its own margin; bodies start right after it.
        int yOffset = 0;
        int vSpacing = getVerticalBorderSpacing ();
        if (headerGroup != null) {
            yOffset = (int) headerGroup.margin.getY()
                        + headerGroup.getLayoutHeight() + vSpacing;
        }
        if (bodyGroups != null) {
            for (FlowBox box : bodyGroups) {
                box.margin = new Point (0, yOffset);
                yOffset = (int) box.margin.getY()
                            + box.getLayoutHeight() + vSpacing;
            }
        }
        // The footer's height is not needed, as nothing follows it.
        if (footerGroup != null) {
            footerGroup.margin = new Point (0, yOffset);
        }
    } // layoutGroupOffsets()

    @Override
    public int getBaselineOffset () {
        // Tables report a baseline offset of 0.
        return 0;
    }

    @Override
    public int hitTest(PageCut pageCut) throws IOException {
        Painter painter = (Painter) getCanvas();
        if (pageCut != null && pageCut.target != this) {
            int spacing = getVerticalBorderSpacing ();
            if (captions != null) {
                for (CaptionRender cr : captions) {
                    painter.save();
                    cr.hitTest (pageCut);
                    painter.restore();
                }
            }
            painter.translate (margin);
            int cutY = pageCut.getY();
            Point fromTop =
                    new Point (0, spacing);
            painter.translate (fromTop);
            float yc = painter.getAbsoluteY();
            int offset = 0;
            if (headerGroup != null) {
                // false ignores the header-copy setting, so the real header height is used.
                int headerHeight = getHeaderHeight (false);
                if (!pageCut.belongsTo(this)) {
                    BlockBox topRow = getFirstRow ();
                    int cellHeight = null != topRow ? topRow.getHeight() : 0;
                    // the cut falls inside the header or the first row: move the whole table below it
                    if (cutY > yc && cutY < yc + headerHeight + cellHeight + spacing) {
                        // Example: yc 100 and cutY 130 move the table down 31, just past the cut.
                        margin.moveY (cutY - yc + 1);
                        // Two restores balance the margin and fromTop translations before
                        // returning.
                        painter.restore();
                        painter.restore();
                        painter.markBreak();
                        return painter.getBreakPosition();
                    }
                }
                headerGroup.hitTest (pageCut);
                // The header height already holds one vertical spacing.
                offset += (int) headerGroup.margin.getY() + headerHeight;
            }
            if (bodyGroups != null) {
                for (FlowBox group : bodyGroups) {
                    // Body margins are rewritten here, so a hit test also relays the groups; only
                    // a group spanning the cut is tested.
                    group.margin = new Point (0, offset);
                    boolean inBox = cutY >= yc + group.margin.getY()
                                        && cutY <= yc + group.margin.getY() + group.getLayoutHeight();
                    if (inBox) {
                        group.hitTest (pageCut);
                    }
                    offset = (int) group.margin.getY()
                                + group.getLayoutHeight() + spacing;
                }
            }
            if (footerGroup != null) {
                footerGroup.margin = new Point (0, offset);
                footerGroup.hitTest (pageCut);
                offset = (int) footerGroup.margin.getY()
                            + footerGroup.getLayoutHeight() + spacing;
            }
            painter.restore();
            painter.restore();
            // Closing spacing is added only when some group took space.
            if (offset > 0) {
                offset += spacing;
            }
            setContentHeight (offset);
            // Marked split when the cut falls strictly inside the table.
            if (cutY > yc && cutY < yc + getHeight()) {
                setSplit(true);
            }
            if (null != owner) {
                owner.preferredHeight = getPreferredHeight (painter);
            }
            return painter.getBreakPosition ();
        } else {
            return painter.getBreakPosition ();
        }
    } // hitTest()

    /**
     * Adds page cuts in this order: the whole table when it avoids breaks, then the header
     * together with the first row, then captions, header, bodies and footer; the first result
     * other than DONE is returned at once.
     */
    @Override
    public RenderResult paginate (List<PageCut> cutList, int top, int height) throws IOException {
        RenderResult result = RenderResult.DONE;
        Painter painter = (Painter) getCanvas();
        // A table that fits on one page but overruns the current one gets a cut before it, added
        // once; this branch returns in either case. Example: top 0, page height 800, y 700 and
        // height 200 give 900 > 800, so the table moves.
        if (avoidsPageBreak()) {
            painter.translate (margin);
            if (painter.getAbsoluteY() + getHeight() > top + height
                && getHeight() < painter.getPageHeight()) {
                PageCut pageCut = createPageCut (true, 0);
                if (!painter.containsCut(pageCut)) {
                    cutList.add (pageCut);
                    result = new RenderResult (1, painter);
                }
                painter.restore();
                return result;
            }
            painter.restore();
        }
        // keep the header together with the first row
        BlockBox topRow = getFirstRow();
        int headerHeight = getHeaderHeight (true);
        if (headerHeight > 0 && null != topRow) {
            // Space needed by the header plus the first row at its minimum height.
            int cellHeight = headerHeight + topRow.getMinimalHeight() + getVerticalBorderSpacing();
            painter.translate (margin);
            if (painter.getAbsoluteY() + cellHeight >= top + height
                && cellHeight < painter.getPageHeight()) {
                cutList.add (createPageCut (true, 0));
                painter.restore();
                return new RenderResult (1, painter);
            }
            painter.restore();
        }
        if (captions != null) {
            for (CaptionRender cr : captions) {
                painter.save();
                result = cr.paginate (cutList, top, height);
                painter.restore();
                if (result != RenderResult.DONE) {
                    return result;
                }
            }
        }
        // Groups paginate from inside the margin and below the top spacing, matching render and
        // hitTest.
        painter.translate (margin);
        Point fromTop =
                new Point (0, getVerticalBorderSpacing ());
        painter.translate (fromTop);
        if (headerGroup != null) {
            result = headerGroup.paginate (cutList, top, height);
            if (result != RenderResult.DONE) {
                painter.restore();
                painter.restore();
                return result;
            }
        }
        if (bodyGroups != null) {
            for (FlowBox group : bodyGroups) {
                result = group.paginate (cutList, top, height);
                if (result != RenderResult.DONE) {
                    painter.restore();
                    painter.restore();
                    return result;
                }
            }
        }
        if (footerGroup != null) {
            result = footerGroup.paginate (cutList, top, height);
            if (result != RenderResult.DONE) {
                painter.restore();
                painter.restore();
                return result;
            }
        }
        painter.restore();
        painter.restore();
        return result;
    } // paginate()

    /**
     * Writes line styles for each group in header, body, footer order inside the margin
     * translation.
     */
    public void paintContent (Canvas pg) throws IOException {
        pg.translate (margin);
        if (headerGroup != null) {
            headerGroup.emitLineStyles(pg);
        }
        if (bodyGroups != null) {
            for (FlowBox b :  bodyGroups) {
                b.emitLineStyles(pg);
            }
        }
        if (footerGroup != null) {
            footerGroup.emitLineStyles(pg);
        }
        pg.restore();
    } // paintContent()

    @Override
    public int getAbsoluteTop() {
        if (null != getParentBox ()) {
            return (null == owner ? 0 : (int) owner.bounds.getY ())
                    + (null == margin ? 0 : (int) margin.getY ())
                    + getVerticalBorderSpacing()
                    + getParentBox().getAbsoluteTop();
        } else {
            return (int) margin.getY ();
        }
    }

    @Override
    public int getAbsoluteLeft() {
        if (null != getParentBox ()) {
            return (null == owner ? 0 : (int) owner.bounds.getX ())
                    + (null == margin ? 0 : (int) margin.getX ())
                    + getHorizontalBorderSpacing()
                    + getParentBox().getAbsoluteLeft();
        } else {
            return (int) margin.getX ();
        }
    }

    /**
     * Hands the surplus height to one group: the first body group, else the header, else the
     * footer. Returns what is left; example: err 30 of which the group takes 20 returns 10.
     */
    int spreadExtraHeight (int err, Canvas pg) {
        if (0 >= err) {
            return err;
        }
        if (null != bodyGroups && 0 < bodyGroups.size()) {
            err -= bodyGroups.get(0).spreadExtraHeight (err);
        } else if (null != headerGroup) {
            err -= headerGroup.spreadExtraHeight (err);
        } else if (null != footerGroup) {
            err -= footerGroup.spreadExtraHeight (err);
        }
        return err;
    } // spreadExtraHeight()

    @Override
    public boolean isTableBox() {
        return true;
    }

    public class CellRegion {
        int row;
        int column;
        float width;
        float height;
        public CellRegion (int row, int col, float width, float height) {
            this.row = row;
            this.column = col;
            this.width = width;
            this.height = height;
        } // CellRegion
    } // class CellRegion

    /**
     * Sets the outer width. TABLE and TOC use a positive width attribute when there is one;
     * otherwise room is the width less borders and extras, and the width is the smaller of room
     * and the larger of the layout minimum plus spacing and the resolved min-height property.
     * Other tags take the whole width. max-width and min-width then clamp it, and background
     * offsets are stored.
     */
    void layoutColumns (int width)
        throws ForcedTerminationException {
        RenderBox2 containingBlock = getContainingBlock ();
        float availW = width;
        LengthSpec widthRange = element.getWidthAttribute ();
        if (element.getTagName() == TagName.TABLE ||
            element.getTagName() == TagName.TOC) {
            int prefWidth = resolveLimit (widthRange, availW);
            if (0 < prefWidth) {
                setOuterWidth (prefWidth);
            } else {
                // Example: width 600 with border widths 1 and 1 and no extras gives room 598; a
                // layout minimum of 300 with spacing 10 and a limit of 0 gives 310.
                int room = Math.max (0, width -
                                    (
                                        getLeftBorderWidth (availW) + leftExtra +
                                        (getRightBorderWidth(availW) + rightExtra)));
                setOuterWidth (Math.min (room, getMinHeightProperty().resolve (availW, element)));
                int minLim = getMinHeightProperty().resolve (availW, element);
                setOuterWidth ( Math.min (room, Math.max (layout.getMinWidth()
                                                                 + getVerticalSpacing(), minLim)));
            }
        } else {
            setOuterWidth ((int) availW);
        }
        getWidthSpec();
        LengthSpec maxWidthRange = getMaxWidthSpec();
        // max-width clamps the content width; a limit that resolves to 0 or less is ignored.
        if (maxWidthRange.isDefined() && !maxWidthRange.isNone()) {
            int maxLimit = resolveLimit (maxWidthRange, availW);
            if (0 < maxLimit) {
                setOuterWidth (Math.min ((int) getContentWidth (), maxLimit));
            }
        }
        LengthSpec minWidthRange = getMinWidthSpec();
        // min-width raises the content width the same way.
        if (minWidthRange.isDefined() && !minWidthRange.isNone()) {
            int minLimit = resolveLimit (minWidthRange, availW);
            if (0 < minLimit) {
                setOuterWidth (Math.max ((int) getContentWidth (), minLimit));
            }
        }
        setLeftOffset (0);
        setRightOffset (0);
        // An available width above 16383 is passed as 0.
        Offsets boxes = computeBackgroundOffsets (containingBlock,
                               availW > 16383.0F ? 0 : availW,
                               getContentWidth());
        setLeftOffset (boxes.left);
        setRightOffset (boxes.right);
    } // layoutColumns()

    /**
     * Resolves a width limit; percentages against an unbounded width give 0.
     */
    int resolveLimit (LengthSpec range, float available) {
        // Only percentages are cut to 0 for a large width; absolute lengths still resolve.
        // Example: 50% against 20000 gives 0.
        return range.isDefined() && range.isPercent() &&
                available > 16383.0F ? 0 :
                        range.resolve (available, element);
    }

    /**
     * How far the owner line's preferred height exceeds this table's; paint and isBlank shift down
     * by it. Example: owner 120, table 100 gives 20, and 0 without an owner.
     */
    @Override
    public int getRemainingHeight() {
        return owner == null ? 0 : (owner.preferredHeight - getPreferredHeight(null));
    }

    /**
     * Draws the table's own border. Widths come from the style, forced to 1 when the border
     * attribute is auto and a style keyword exists, and to 0 for style none. The painter's border
     * pass picks which sides to draw. Four x and four y edges are computed, clipped to the page,
     * and the border is drawn as one rectangle when all sides match, else side by side.
     */
    @Override
    protected void paintBorders (Painter pg) {
        if (!hasBorder()) {
            return;
        }
        float boxWidth = resolvedWidth;
        float leftWidth = getBorderLeft (boxWidth);
        float topWidth = getBorderTop (boxWidth);
        float rightWidth = getBorderRight (boxWidth);
        float bottomWidth = getBorderBottom (boxWidth);
        String leftStyle = element.getStyle ().getStringOr ("border-left-style", "none");
        String rightStyle = element.getStyle ().getStringOr ("border-right-style", "none");
        String topStyle = element.getStyle ().getStringOr ("border-top-style", "none");
        String bottomStyle = element.getStyle ().getStringOr ("border-bottom-style", "none");
        if (element.getBorderAttributes().left.isAuto()
        		&& null != element.getStyle().getKeyword ("border-left-style")) {
            leftWidth = 1;
        }
        if (element.getBorderAttributes().top.isAuto()
        		&& null != element.getStyle().getKeyword ("border-top-style")) {
            topWidth = 1;
        }
        if (element.getBorderAttributes().right.isAuto()
        		&& null != element.getStyle().getKeyword ("border-right-style")) {
            rightWidth = 1;
        }
        if (element.getBorderAttributes().bottom.isAuto()
        		&& null != element.getStyle().getKeyword ("border-bottom-style")) {
            bottomWidth = 1;
        }
        // The none checks run after the auto checks, so style none always gives width 0.
        if ("none".equals (leftStyle)) {
            leftWidth = 0;
        }
        if ("none".equals (topStyle)) {
            topWidth = 0;
        }
        if ("none".equals (rightStyle)) {
            rightWidth = 0;
        }
        if ("none".equals (bottomStyle)) {
            bottomWidth = 0;
        }
        boolean showLeft = false;
        boolean showTop = false;
        boolean showRight = false;
        boolean showBottom = false;
        // pass 0 collects the border widths and draws the 1-wide ones, -1 draws all
        if (pg.borderPass == 0) {
            if (null == pg.borderWidths) {
                pg.borderWidths = new HashSet<Float> ();
            }
            pg.borderWidths.add (new Float (topWidth));
            pg.borderWidths.add (new Float (bottomWidth));
            pg.borderWidths.add (new Float (leftWidth));
            pg.borderWidths.add (new Float (rightWidth));
            showLeft = leftWidth == 1;
            showTop = topWidth == 1;
            showRight = rightWidth == 1;
            showBottom = bottomWidth == 1;
        } else if (pg.borderPass == -1) {
            showLeft = leftWidth > 0;
            showTop = topWidth > 0;
            showRight = rightWidth > 0;
            showBottom = bottomWidth > 0;
        }
        // In a pass equal to a side's width that side is drawn. Example: pass 3 draws a left
        // border of width 3; pass 0 draws only sides of width 1 and records all widths for the
        // later passes in paint.
        if (pg.borderPass == leftWidth && leftWidth > 0) {
            showLeft = true;
        }
        if (pg.borderPass == rightWidth && rightWidth > 0) {
            showRight = true;
        }
        if (pg.borderPass == topWidth && topWidth > 0) {
            showTop = true;
        }
        if (pg.borderPass == bottomWidth && bottomWidth > 0) {
            showBottom = true;
        }
        if (showLeft == false && showRight == false &&
            showTop == false &&
            showBottom == false) {
            return;
        }
        // Index 0 is the outer edge of the near side, 1 its inner edge, 2 the inner edge of the
        // far side, 3 its outer edge. With collapsed borders each border straddles the padding
        // edge. Example: x0 100, no padding, left width 3: collapsed gives 98 and 101, separate
        // gives 97 and 100.
        int [] xCoords  = new int[4];
        int [] yCoords  = new int[4];
        Point origin = pg.getOrigin();
        int x0 = (int) origin.getX(),
            y0 = (int) origin.getY();
        Color2 lightColor = new Color2 (15526360);
        Color2 darkColor = new Color2 (11315353);
        Color2 fallbackColor = darkColor;
        Color2 currentPaint = pg.getColor ();
        // Collapsed borders widen the content by 1.
        int contentW = (int) resolvedWidth + (hasCollapsedBorders() ? 1 : 0);
        int boxHeight = resolvedHeight;
        xCoords [0] = x0 - getLeftPadding (boxWidth) - (int) ( hasCollapsedBorders() ? (leftWidth + 1) / 2f : leftWidth);
        xCoords [1] = x0 - getLeftPadding (boxWidth) + (int) ( hasCollapsedBorders() ? leftWidth / 2f : 0);
        xCoords [2] = x0 + contentW + getRightPadding (boxWidth) - (int) ( hasCollapsedBorders() ? (rightWidth + 1) / 2f : 0);
        xCoords [3] = x0 + contentW + getRightPadding (boxWidth) + (int) ( hasCollapsedBorders() ? rightWidth / 2f : rightWidth);
        yCoords [0] = y0 - getTopPadding (boxWidth) - (int) ( hasCollapsedBorders() ? (topWidth + 1) / 2f : topWidth);
        yCoords [1] = y0 - getTopPadding (boxWidth) + (int) ( hasCollapsedBorders() ? topWidth / 2f : 0);
        yCoords [2] = y0 + boxHeight + getBottomPadding (boxWidth) - (int) ( hasCollapsedBorders() ? (bottomWidth + 1) / 2f : 0);
        yCoords [3] = y0 + boxHeight + getBottomPadding (boxWidth) + (int) ( hasCollapsedBorders() ? bottomWidth / 2f : bottomWidth);
        // A negative outer top edge moves both top coordinates down by 1.
        if (yCoords [0] < 0) {
            yCoords [0] += 1;
            yCoords [1] += 1;
        }
        // On paged output nothing is drawn when the top starts at the page end or the inner bottom
        // lies above the page.
        if (!pg.isContinuous() && yCoords [0] >= pg.getPageHeight() - 1) {
            return;
        }
        if (!pg.isContinuous() && yCoords [2] < 0) {
            return;
        }
        // clip the bottom border at the page end
        if ((pg.getPageHeight() > 0) && (yCoords [2] > pg.getPageHeight())) {
            yCoords [3] = (int) (pg.getPageHeight() - 1);
            yCoords [2] = yCoords [3];
            showBottom = false;
        } else if ((pg.getPageHeight() > 0) && (yCoords [3] > pg.getPageHeight())) {
            yCoords [3] = (int) (pg.getPageHeight() - 1);
            yCoords [2] = yCoords [3] - (int) bottomWidth;
        }
        int[][] radius = computeRadii (contentW + getLeftPadding (boxWidth) + getRightPadding (boxWidth),
                                      boxHeight + getTopPadding (boxWidth) + getBottomPadding (boxWidth));
        // Each side's default color falls back to the previous side's default, starting from the
        // dark color; a color set in the style overrides it.
        Color2 leftDefault = pickBorderColor (darkColor, lightColor, fallbackColor,
                                                     "border-left-style", leftStyle);
        Color2 leftColor = element.getStyle().getColorOr ("border-left-color", leftDefault);
        Color2 rightDefault = pickBorderColor (darkColor, lightColor, leftDefault,
                                                     "border-right-style", rightStyle);
        Color2 rightColor = element.getStyle().getColorOr ("border-right-color", rightDefault);
        Color2 topDefault = pickBorderColor (darkColor, lightColor, rightDefault,
                                                    "border-top-style", topStyle);
        Color2 topColor = element.getStyle().getColorOr ("border-top-color", topDefault);
        Color2 bottomDefault = pickBorderColor (darkColor, lightColor, topDefault,
                                                      "border-bottom-style", bottomStyle);
        Color2 bottomColor = element.getStyle().getColorOr ("border-bottom-color", bottomDefault);
        float currentLineWidth = pg.getLineWidth ();
        // A structure tag wraps the border only on tagged passes.
        boolean useClip = isTagged (pg);
        if (useClip) {
            pg.beginTag (getTagId (pg), resolvedWidth, boxHeight, getTagAttributes(), null);
        }
        // All four sides shown and identical in color, style and width: one rectangle is drawn
        // instead of four sides.
        if (showLeft && showTop && showRight && showBottom &&
            leftColor.equals (rightColor) &&
            leftColor.equals (topColor) &&
            leftColor.equals (bottomColor) &&
            leftStyle == rightStyle &&
            leftStyle == topStyle && leftStyle == bottomStyle &&
            leftWidth == rightWidth &&
            leftWidth == topWidth &&
            leftWidth == bottomWidth) {
            // all four sides are alike: draw one rectangle
            if (leftColor != null) {
                pg.setColor(leftColor);
            }
            pg.setStroke(new BasicStroke(leftWidth));
            pg.setDash("dotted".equals (leftStyle), "dashed".equals (leftStyle));
            int x = xCoords [0];
            int y = yCoords [0];
            if (radius != null) {
                // Double style draws two outlines of width 1, with radii shrunk by half the widths
                // for the inner one and grown for the outer one.
                if (!"double".equals (leftStyle)) {
                    pg.drawRoundRect (x, y,
                                        xCoords [2] - x ,
                                        yCoords [2] - y ,
                                        radius[0],
                                        radius[1], false);
                } else {
                    pg.setStroke(new BasicStroke(1));
                    int [][] innerRadius = scaleRadii (radius, -leftWidth / 2f, -topWidth / 2f,
                                                                   -rightWidth / 2f, -bottomWidth / 2f);
                    pg.drawRoundRect (xCoords [1], yCoords [1],
                                        xCoords [2] - xCoords [1],
                                        yCoords [2] - yCoords [1],
                                        innerRadius[0], innerRadius[1], true);
                    int [][] outerRadius = scaleRadii (radius, (leftWidth + 1) / 2f, (topWidth + 1) / 2f,
                                                                   (rightWidth + 1) / 2f, (bottomWidth + 1) / 2f);
                    pg.drawRoundRect (xCoords [0], yCoords [0],
                                        xCoords [3] - xCoords [0],
                                        yCoords [3] - yCoords [0],
                                        outerRadius[0], outerRadius[1], true);
                }
            } else {
                // On raster output an odd bottom width shortens the rectangle by 1.
                pg.drawRectangle (x, y, xCoords [2] - x, yCoords [2] - y - (isPixelAligned() && bottomWidth % 2 != 0 ? 1 : 0));
            }
        } else {
            // Each side is drawn alone; without radii the helper methods paint it, with radii
            // drawBorderSide gets a side selector: 4 for left, 2 for right, 1 for top, 3 for
            // bottom, changed for left and right when the top or bottom border is absent.
            if (showLeft) {
                if (radius == null) {
                    pg.setStroke(new BasicStroke(1));
                    paintLeftBorder (xCoords, yCoords, pg, leftColor, boxWidth);
                } else {
                    if (leftColor != null) {
                        pg.setColor(leftColor);
                    }
                    // side selector, adjusted when the top or bottom border is absent
                    int extent = 4;
                    if (topWidth == 0 || bottomWidth == 0) {
                        extent = 411 - (topWidth == 0 ? 1 : 0) - (bottomWidth == 0 ? 10 : 0);
                    }
                    if (!"double".equals (leftStyle)) {
                        pg.setStroke(new BasicStroke(leftWidth));
                        pg.setDash("dotted".equals (leftStyle), "dashed".equals (leftStyle));
                        // Width and height shrink by half of each border thickness and the start
                        // moves in by half, so the stroke runs along the border's middle. Example:
                        // edges 97, 100, 300, 303 give width 204 and offset 1.
                        pg.drawBorderSide (xCoords[0], yCoords[0],
                                            xCoords[3] - xCoords[0] - (xCoords[1] - xCoords[0]) / 2 - (xCoords[3] - xCoords[2]) / 2,
                                            yCoords[3] - yCoords[0] - (yCoords[1] - yCoords[0]) / 2 - (yCoords[3] - yCoords[2]) / 2,
                                            extent, (xCoords[1] - xCoords[0]) / 2,
                                            (yCoords[1] - yCoords[0]) / 2,
                                            radius[0], radius[1], (int) topWidth, (int) bottomWidth,
                                            "double".equals (leftStyle));
                    } else {
                        pg.setStroke(new BasicStroke(1));
                        int [][] innerRadius = scaleRadii (radius, -leftWidth / 2f, -topWidth / 2f,
                                                                       -rightWidth / 2f, -bottomWidth / 2f);
                        pg.drawBorderSide (xCoords[1], yCoords[1],
                                            xCoords[2] - xCoords[1],
                                            yCoords[2] - yCoords[1],
                                            extent, 0, 0, innerRadius[0], innerRadius[1], (int) topWidth,
                                            (int) bottomWidth, true);
                        int [][] outerRadius = scaleRadii (radius, (leftWidth + 1) / 2f,
                                                                       (topWidth + 1) / 2f,
                                                                       (rightWidth + 1) / 2f, (bottomWidth + 1) / 2f);
                        pg.drawBorderSide (xCoords[0], yCoords[0],
                                            xCoords[3] - xCoords[0],
                                            yCoords[3] - yCoords[0],
                                            extent, 0, 0, outerRadius[0], outerRadius[1], (int) topWidth,
                                            (int) bottomWidth, true);
                    }
                }
            }
            if (showRight) {
                if (radius == null) {
                    pg.setStroke(new BasicStroke(1));
                    paintRightBorder (xCoords, yCoords, pg, rightColor, boxWidth);
                } else {
                    if (rightColor != null) {
                        pg.setColor(rightColor);
                    }
                    int extent = 2;
                    if (topWidth == 0 || bottomWidth == 0) {
                        extent = 211 - (bottomWidth == 0 ? 1 : 0) - (topWidth == 0 ? 10 : 0);
                    }
                    if (!"double".equals (rightStyle)) {
                        pg.setStroke(new BasicStroke(rightWidth));
                        pg.setDash("dotted".equals (rightStyle), "dashed".equals (rightStyle));
                        pg.drawBorderSide (xCoords[0], yCoords[0],
                                            xCoords[3] - xCoords[0] - (xCoords[1] - xCoords[0]) / 2 - (xCoords[3] - xCoords[2]) / 2,
                                            yCoords[3] - yCoords[0] - (yCoords[1] - yCoords[0]) / 2 - (yCoords[3] - yCoords[2]) / 2,
                                            extent, (xCoords[1] - xCoords[0]) / 2,
                                            (yCoords[1] - yCoords[0]) / 2,
                                            radius[0], radius[1], (int) topWidth, (int) bottomWidth,
                                            "double".equals (rightStyle));
                    } else {
                        pg.setStroke(new BasicStroke(1));
                        int [][] innerRadius = scaleRadii (radius, -leftWidth / 2f, -topWidth / 2f,
                                                                       -rightWidth / 2f, -bottomWidth / 2f);
                        pg.drawBorderSide (xCoords[1], yCoords[1],
                                            xCoords[2] - xCoords[1],
                                            yCoords[2] - yCoords[1],
                                            extent, 0, 0, innerRadius[0], innerRadius[1], (int) topWidth,
                                            (int) bottomWidth, true);
                        int [][] outerRadius = scaleRadii (radius, (leftWidth + 1) / 2f,
                                                                       (topWidth + 1) / 2f,
                                                                       (rightWidth + 1) / 2f, (bottomWidth + 1) / 2f);
                        pg.drawBorderSide (xCoords[0], yCoords[0],
                                            xCoords[3] - xCoords[0],
                                            yCoords[3] - yCoords[0],
                                            extent, 0, 0, outerRadius[0], outerRadius[1], (int) topWidth,
                                            (int) bottomWidth, true);
                    }
                }
            }
            if (showTop) {
                if (radius == null) {
                    pg.setStroke(new BasicStroke(1));
                    paintTopBorder (xCoords, yCoords, pg, topColor, boxWidth);
                } else {
                    if (topColor != null) {
                        pg.setColor(topColor);
                    }
                    if (!"double".equals (topStyle)) {
                        pg.setStroke(new BasicStroke(topWidth));
                        pg.setDash("dotted".equals (topStyle), "dashed".equals (topStyle));
                        pg.drawBorderSide (xCoords[0], yCoords[0],
                                            xCoords[3] - xCoords[0] - (xCoords[1] - xCoords[0]) / 2 - (xCoords[3] - xCoords[2]) / 2,
                                            yCoords[3] - yCoords[0] - (yCoords[1] - yCoords[0]) / 2 - (yCoords[3] - yCoords[2]) / 2,
                                            1, (xCoords[1] - xCoords[0]) / 2, (yCoords[1] - yCoords[0]) / 2,
                                            radius[0], radius[1], (int) topWidth, (int) bottomWidth,
                                            "double".equals (topStyle));
                    } else {
                        pg.setStroke(new BasicStroke(1));
                        int [][] innerRadius = scaleRadii (radius, -leftWidth / 2f, -topWidth / 2f,
                                                                       -rightWidth / 2f, -bottomWidth / 2f);
                        pg.drawBorderSide (xCoords[1], yCoords[1],
                                            xCoords[2] - xCoords[1],
                                            yCoords[2] - yCoords[1],
                                            1, 0, 0, innerRadius[0], innerRadius[1], (int) topWidth,
                                            (int) bottomWidth, true);
                        int [][] outerRadius = scaleRadii (radius, (leftWidth + 1) / 2f,
                                                                       (topWidth + 1) / 2f,
                                                                       (rightWidth + 1) / 2f, (bottomWidth + 1) / 2f);
                        pg.drawBorderSide (xCoords[0], yCoords[0],
                                            xCoords[3] - xCoords[0],
                                            yCoords[3] - yCoords[0],
                                            1, 0, 0, outerRadius[0], outerRadius[1], (int) topWidth,
                                            (int) bottomWidth, true);
                    }
                }
            }
            if (showBottom) {
                if (radius == null) {
                    pg.setStroke(new BasicStroke(1));
                    paintBottomBorder (xCoords, yCoords, pg, bottomColor, boxWidth);
                } else {
                    if (bottomColor != null) {
                        pg.setColor(bottomColor);
                    }
                    if (!"double".equals (bottomStyle)) {
                        pg.setStroke(new BasicStroke(bottomWidth));
                        pg.setDash("dotted".equals (bottomStyle), "dashed".equals (bottomStyle));
                        pg.drawBorderSide (xCoords[0], yCoords[0],
                                            xCoords[3] - xCoords[0] - (xCoords[1] - xCoords[0]) / 2 - (xCoords[3] - xCoords[2]) / 2,
                                            yCoords[3] - yCoords[0] - (yCoords[1] - yCoords[0]) / 2 - (yCoords[3] - yCoords[2]) / 2,
                                            3, (xCoords[1] - xCoords[0]) / 2, (yCoords[1] - yCoords[0]) / 2,
                                            radius[0], radius[1], (int) topWidth, (int) bottomWidth,
                                            "double".equals (bottomStyle));
                    } else {
                        pg.setStroke(new BasicStroke(1));
                        int [][] innerRadius = scaleRadii (radius, -leftWidth / 2f, -topWidth / 2f,
                                                                       -rightWidth / 2f, -bottomWidth / 2f);
                        pg.drawBorderSide (xCoords[1], yCoords[1],
                                            xCoords[2] - xCoords[1],
                                            yCoords[2] - yCoords[1],
                                            3, 0, 0, innerRadius[0], innerRadius[1], (int) topWidth,
                                            (int) bottomWidth, true);
                        int [][] outerRadius = scaleRadii (radius, (leftWidth + 1) / 2f,
                                                                       (topWidth + 1) / 2f,
                                                                       (rightWidth + 1) / 2f, (bottomWidth + 1) / 2f);
                        pg.drawBorderSide (xCoords[0], yCoords[0],
                                            xCoords[3] - xCoords[0],
                                            yCoords[3] - yCoords[0],
                                            3, 0, 0, outerRadius[0], outerRadius[1], (int) topWidth,
                                            (int) bottomWidth, true);
                    }
                }
            }
        }
        // Stroke, dash and color go back to the values saved before drawing, so later painting is
        // unaffected.
        pg.setStroke(new BasicStroke(currentLineWidth));
        pg.setDash(false, false);
        pg.setColor(currentPaint);
        if (useClip) {
            pg.endTag ();
        }
    } // paintBorders()

    @Override
    public boolean isBlank() throws IOException {
        Painter painter = (Painter) getCanvas ();
        painter.save();
        if (resolvedWidth < 1f && resolvedHeight < 1) {
            painter.restore();
            return true;
        }
        String visibility = element.getStyle().getStringOr ("visibility", "visible");
        if ("hidden".equals (visibility)) {
            painter.restore();
            return true;
        }
        painter.translate (new Point (originX, getRemainingHeight()));
        if (!painter.isContinuous() && painter.getCurrentY() + getHeight() < 0) {
            painter.restore();
            painter.restore();
            return true;
        }
        if (!painter.isContinuous() && painter.getCurrentY() + 1 > painter.getPageHeight()) {
            painter.restore();
            painter.restore();
            return true;
        }
        // A border always makes the table visible.
        if (hasBorder()) {
            painter.restore();
            painter.restore();
            return false;
        }
        painter.translate (margin);
        boolean mightNeedBorders = beginClip(painter);
        Color2 bgColor = element.getStyle().getColorOrNull ("background-color", (Color2) null);
        // A background color with any alpha, or any background image, makes the table visible.
        if (null != bgColor && 0 < bgColor.alpha) {
            painter.restore();
            painter.restore();
            painter.restore();
            return false;
        }
        if (null != element.getStyle().getIdentifier ("background-image")) {
            painter.restore();
            painter.restore();
            painter.restore();
            return false;
        }
        boolean ok = true;
        // The margin translation is undone for top captions, which start at the top space and are
        // offset by the left border and extra; it is reapplied after.
        if (captions != null) {
            painter.restore();
            float offset = computeMaxContentWidth (availableHeight);
            for (CaptionRender cr : captions) {
                if (cr.isCaptionBottom()) {
                    continue;
                }
                painter.translate (new Point (getLeftBorderWidth (availableWidth) + leftExtra, offset));
                if (!cr.isBlank()) {
                    painter.restore();
                    ok = false;
                    break;
                }
                painter.restore();
                offset += cr.getHeight();
            }
            painter.translate (margin);
        }
        // Groups are tested inside the border spacing, header first; the first visible one ends
        // the search.
        float xOffset = getHorizontalBorderSpacing ();
        float yOffset = getVerticalBorderSpacing();
        painter.translate (new Point (xOffset, yOffset));
        if (ok && headerGroup != null && !headerGroup.isBlank()) {
            ok = false;
        }
        if (ok && bodyGroups != null) {
            for (FlowBox box : bodyGroups) {
                if (!box.isBlank()) {
                    ok = false;
                    break;
                }
            }
        }
        if (ok && footerGroup != null && !footerGroup.isBlank()) {
            ok = false;
        }
        painter.restore();
        painter.restore();
        if (captions != null) {
            // Bottom captions start above the bottom captions' total and the bottom space.
            // Example: height 300, bottom captions 20, bottom space 10 give 270.
            int captionY = getHeight() - captionHeightBelow - computeMinContentWidth (availableHeight);
            for (CaptionRender cr : captions) {
                if (cr.isCaptionBottom()) {
                    painter.translate (new Point (getLeftBorderWidth (availableWidth) + leftExtra, captionY));
                    if (!cr.isBlank()) {
                        painter.restore();
                        ok = false;
                        break;
                    }
                    painter.restore();
                    captionY += cr.getHeight();
                }
            }
        }
        if (mightNeedBorders) {
            endClip (painter);
        }
        painter.restore();
        painter.restore();
        return ok;
    } // isBlank()

    @Override
    public RenderResult paint () throws IOException {
        Painter painter = (Painter) getCanvas();
        RenderResult result = RenderResult.DONE;
        String visibility = element.getStyle().getStringOr ("visibility", "visible");
        if ("hidden".equals (visibility)) {
            return result;
        }
        // A table wholly above the page, or starting below a paged page, paints nothing.
        if (painter.getCurrentY() + getHeight() < 0) {
            return result;
        }
        if (!painter.isContinuous() && painter.getCurrentY() + 1 > painter.getPageHeight()) {
            return result;
        }
        painter.translate (new Point (originX, getRemainingHeight()));
        painter.translate (margin);
        boolean showBorders = beginClip (painter);
        float opacity = element.getStyle().getFloatOr ("opacity", 1);
        if (opacity < 1) {
            painter.beginOpacity (opacity);
        }
        paintBackground (painter);
        // The painter's border state is saved here and restored after all passes, so the table's
        // passes do not leak to other boxes.
        HashSet<Float> savedSet = painter.borderWidths;
        float savedPass = painter.borderPass;
        // Collapsed borders start pass 0 with a fresh width set; separate borders use pass -1,
        // which draws every side.
        if (hasCollapsedBorders()) {
            painter.borderWidths = new HashSet<Float> ();
            painter.borderPass = 0;
        } else {
            painter.borderPass = -1;
        }
        if (!hasCollapsedBorders()) {
            paintBorders (painter);
        }
        if (isTagged(painter)) {
            if (element.getTagName() == TagName.TOC) {
                painter.beginTocTag (false, -1, -1, getTagId(painter), (int) getOuterWidth(),
                                                    getHeight(), getTagAttributes(), "TOC");
            } else {
                painter.beginTableTag (null, false, (int) getOuterWidth(), getHeight(), 0, 0,
                                                    0, 0, getTagId(painter), getTagAttributes(), null);
            }
        }
        // Top captions are placed as in isBlank; a caption that does not finish stops the rest.
        if (captions != null) {
            painter.restore();
            float offset = computeMaxContentWidth (availableHeight);
            for (CaptionRender cr : captions) {
                if (cr.isCaptionBottom()) {
                    continue;
                }
                painter.translate (new Point (getLeftBorderWidth (availableWidth) + leftExtra, offset));
                RenderResult r = cr.paint();
                if (r != RenderResult.DONE && result == RenderResult.DONE) {
                    result = r;
                    painter.restore();
                    break;
                }
                painter.restore();
                offset += cr.getHeight();
            }
            painter.translate (margin);
        }
        float xOffset = getHorizontalBorderSpacing ();
        float yOffset = getVerticalBorderSpacing ();
        Point spacingOffset =
                new Point (xOffset, yOffset);
        painter.translate (spacingOffset);
        int headerHeight = getHeaderHeight (true);
        // a header taller than 4/5 of the page is not repeated
        if (headerHeight > painter.getPageHeight() * 4 / 5) {
            headerHeight = 0;
        }
        float headerY = -1;
        // The header is repeated only when it is taller than the vertical spacing.
        if (headerHeight > getVerticalBorderSpacing()) {
            float pos = painter.getOrigin().getY();
            if (pos < 0) {
                // the table continues from a previous page: find where the repeated header goes
                int prevHeight = 0;
                int prevOffset = 0;
                if (bodyGroups != null) {
                    // Finds the first body row at or below the header height plus spacing and
                    // places the header right above it, or above the previous row's end when the
                    // row has a non-negative offset. Example: row at 150, header 40, negative row
                    // offset give headerY 110. A row that does not avoid breaks gives -2 instead.
                    for (FlowBox rg : bodyGroups) {
                        painter.translate (rg.margin);
                        int i = 0;
                        while (i < rg.getChildrenSize()) {
                            BlockBox row = rg.children.get(i);
                            painter.translate (row.margin);
                            float rowPos = painter.getOrigin().getY();
                            painter.restore();
                            if (!(rowPos >= headerHeight + getVerticalBorderSpacing())) {
                                prevHeight = row.getLayoutHeight();
                                prevOffset = row.offset;
                                i++;
                                continue;
                            }
                            if (row.offset < 0) {
                                headerY = rowPos - headerHeight;
                            } else {
                                headerY = rowPos - prevHeight + prevOffset - headerHeight + 1;
                            }
                            if (!row.avoidsPageBreak()) {
                                headerY = -2;
                            }
                            break;
                        }
                        painter.restore();
                        if (headerY >= 0) {
                            break;
                        }
                    }
                }
                if (footerGroup != null && headerY < 0) {
                    painter.translate (footerGroup.margin);
                    for (int i = 0; i < footerGroup.getChildrenSize(); ++i) {
                        BlockBox row = footerGroup.children.get(i);
                        painter.translate (row.margin);
                        painter.restore();
                        row.getLayoutHeight();
                    }
                    painter.restore();
                }
                if (headerY >= 0) {
                    // Moves from the current origin to headerY. Example: pos -500 and headerY 110
                    // translate by 610.
                    painter.translate (new Point (0, headerY - pos));
                    headerGroup.paint();
                    painter.restore();
                }
            }
        }
        // The header is painted in place when it was not repeated above.
        if (result == RenderResult.DONE && null != headerGroup && headerY < 0) {
            RenderResult r = headerGroup.paint();
            if (r != RenderResult.DONE) {
                result = r;
            }
        }
        // headerY -2 writes an empty header group tag, so the structure still has a header.
        if (headerY < -1) {
            painter.beginGroupTag (getGroupType(headerGroup), getTagId(painter), (int) getOuterWidth(), 1,
                                                    getTagAttributes(), null);
            painter.endGroupTag();
        }
        // Stays true when there are no body groups, the header did not finish, or the first body
        // group did not finish; a placeholder body tag is then written.
        boolean bodyEnd = true;
        if (result == RenderResult.DONE && bodyGroups != null) {
            for (FlowBox group : bodyGroups) {
                RenderResult r = group.paint();
                if (r != RenderResult.DONE && result != RenderResult.CANCELLED) {
                    if (result == RenderResult.DONE) {
                        result = r;
                    }
                    break;
                }
                bodyEnd = false;
            }
        }
        if (bodyEnd) {
            painter.beginGroupTag (BoxKind.TBody, "Dummy body", (int) getOuterWidth(), 1,
                                                    getTagAttributes(), null);
            painter.endGroupTag();
        }
        if (result == RenderResult.DONE && null != footerGroup) {
            RenderResult r = footerGroup.paint();
            if (r != RenderResult.DONE && result == RenderResult.DONE) {
                result = r;
            }
        }
        if (isTagged(painter)) {
            if (element.getTagName() == TagName.TOC) {
                painter.endTocTag();
            } else {
                painter.endTableTag();
            }
        }
        painter.restore();
        // collapsed borders: paint again once per border width, thinnest first
        if (hasCollapsedBorders() && painter.borderWidths.size() > 0) {
            List <Float> widths = new ArrayList<Float> (painter.borderWidths);
            Collections.sort (widths);
            for (Float width : widths) {
                if (width > 1) {
                    painter.borderPass = width;
                    painter.translate (spacingOffset);
                    if (null != headerGroup) {
                        headerGroup.paint();
                    }
                    if (bodyGroups != null) {
                        for (FlowBox group : bodyGroups) {
                            group.paint();
                        }
                    }
                    if (null != footerGroup) {
                        footerGroup.paint();
                    }
                    // A repeated header is repainted in each pass, shifted so it starts just below
                    // the page top.
                    if (headerY >= 0 && headerHeight > 0) {
                        float headerPos = painter.getOrigin().getY();
                        if (headerPos < 0) {
                            painter.translate (new Point (0, -(headerPos + 1)));
                            headerGroup.paint();
                            painter.restore();
                        }
                    }
                    painter.restore();
                }
            }
        }
        painter.borderWidths = savedSet;
        painter.borderPass = savedPass;
        // Undoes the margin translation before the bottom captions are placed.
        painter.restore();
        if (captions != null) {
            int captionY = getHeight() - captionHeightBelow - computeMinContentWidth (availableHeight);
            for (CaptionRender cr : captions) {
                if (cr.isCaptionBottom()) {
                    painter.translate (new Point (getLeftBorderWidth (availableWidth) + leftExtra, captionY));
                    cr.paint();
                    painter.restore();
                    captionY += cr.getHeight();
                }
            }
        }
        if (opacity < 1) {
            painter.endOpacity ();
        }
        if (showBorders) {
            endClip (painter);
        }
        painter.restore();
        return result;
    } // paint()

    /**
     * Rebuilds the column entries from the column groups; a group without
     * columns gets one default column.
     * @param leadingEdge drop trailing columns that are not visible
     */
    public void rebuildColumns(boolean leadingEdge) {
        if (this.columnGroups == null) {
            return;
        }
        if (this.cellEntries == null) {
            this.cellEntries = new Vector<CellEntry> ();
        } else {
            this.cellEntries.clear();
        }
        cachedColumnCount = -1;
        // Entries follow the groups' order, each column in turn.
        for (TableRow r : columnGroups) {
            // A group without columns gets one default column so every group has at least one entry.
            if (r.getSpanCount() == 0) {
                r.appendChild (new ContainerRenderer (r.defaultSpan, r.getWidthSpec()));
            }
            for (ContainerRenderer cell : r.columns) {
                this.cellEntries.add (new CellEntry (cell));
            }
        }
        // Only trailing hidden columns are removed. Example: visibility true, false, true, false,
        // false removes the last two; the hidden second column stays.
        if (leadingEdge) {
            for (int i = cellEntries.size() - 1; i >= 0 && !cellEntries.get(i).cell.isVisible; i--) {
                this.cellEntries.remove(i);
            }
        }
    } // rebuildColumns()

    /**
     * Returns the live list, which is null before the first rebuildColumns call.
     */
    public Vector<CellEntry> getCellEntries () {
        return this.cellEntries;
    }

    /**
     * Sums spans straight from the column groups, so unlike getColumnCount it still counts dropped
     * trailing columns and counts a group without columns as 0.
     */
    public int countColumns () {
        if (columnGroups == null) {
            return 0;
        }
        int cnt = 0;
        for (TableRow group : columnGroups) {
            cnt += group.getSpanCount();
        }
        return cnt;
    }

    /**
     * Counts spans of the rebuilt entries, so it is 0 until rebuildColumns has run.
     */
    public int getColumnCount () {
        if (null == this.cellEntries) {
            return 0;
        }
        // A negative cache means the span sum must be recomputed; rebuildColumns sets it back to -1
        // whenever the entries are rebuilt.
        if (cachedColumnCount < 0) {
            int span = 0;
            for (CellEntry item : this.cellEntries) {
                span += item.span;
            }
            cachedColumnCount =  span;
        }
        return this.cachedColumnCount;
    }

    @Override
    public int getRowCount () {
        if (columnGroups == null) {
            return 0;
        }
        return columnGroups.size();
    }

    /**
     * Finds the column covering a column index by walking spans across groups. Example: spans 2, 1
     * and 3 put index 3 in the third column; an index past all spans gives null.
     */
    public ContainerRenderer getColumnAt (int pos) {
        if (columnGroups == null) {
            return null;
        }
        int offset = 0;
        for (TableRow group : columnGroups) {
            if (group.getSpanCount() == 0) {
                continue;
            }
            for (ContainerRenderer cell : group.columns) {
                // pos is a column index; a column entry covers its whole span.
                if (pos >= offset && pos < offset + cell.getColumnSpan()) {
                    return cell;
                }
                offset += cell.getColumnSpan();
            }
        }
        return null;
    }

    /**
     * Span of the column covering the index, 0 when no column covers it.
     */
    public int getColumnSpanAt (int col) {
        ContainerRenderer column =  getColumnAt (col);
        return null == column ? 0 : column.getColumnSpan();
    }

    /**
     * Appends one visible anonymous column of the given span, reusing the last column group only
     * when it is also anonymous.
     */
    public void addColumn (int span) {
        if (columnGroups == null) {
            columnGroups = new ArrayList<TableRow> ();
        }
        TableRow group = null;
        if (columnGroups.size() == 0) {
            group = new TableRow();
            group.setParent (this);
            columnGroups.add (group);
        } else {
            group = columnGroups.get (columnGroups.size() - 1);
            // A trailing group built from an element is left alone; new columns go to a fresh
            // anonymous group.
            if (group.getElement() != null) {
                group = new TableRow();
                group.setParent (this);
                columnGroups.add (group);
            }
        }
        ContainerRenderer cell = new ContainerRenderer (span);
        cell.setParent (group);
        cell.isVisible = true;
        group.appendChild (cell);
        // the column count must see the new column before the next cell is placed
        rebuildColumns (false);
    }

    /**
     * Counts the header and footer as at most one row each, checking only their first child, but
     * every body row.
     */
    public int indexOfRow (BlockBox row) {
        // Example: a header of 2 rows and a body of 3 rows give the header's first row 0, body
        // rows 1 to 3 and the footer's first row 4; the header's second row is not found.
        int pos = 0;
        if (headerGroup != null && headerGroup.getChildrenSize() > 0) {
            if (headerGroup.children.get (0) == row) {
                return pos;
            }
            ++pos;
        }
        if (bodyGroups != null) {
            for (FlowBox group : bodyGroups) {
                for (int i =0; i < group.getChildrenSize(); ++i) {
                    if (group.children.get (i) == row) {
                        return pos;
                    }
                    ++pos;
                }
            }
        }
        if (footerGroup != null && footerGroup.getChildrenSize() > 0 && footerGroup.children.get (0) == row) {
            return pos;
        }
        return -1;
    }

    @Override
    public void collectStyles (Map<String, Node> result) {
        if (captions != null) {
            for (CaptionRender item : captions) {
                registerNode (result, item);
                item.collectStyles (result);
            }
        }
        if (headerGroup != null) {
            registerNode (result, headerGroup);
            headerGroup.collectStyles (result);
        }
        if (bodyGroups != null) {
            for (FlowBox group : bodyGroups) {
                registerNode (result, group);
                group.collectStyles (result);
            }
        }
        if (footerGroup != null && footerGroup.getChildrenSize() > 0) {
            registerNode (result, footerGroup);
            footerGroup.collectStyles (result);
        }
    } // collectStyles()

    /**
     * The group before the given one in header, body, footer order. The header's predecessor, a
     * null argument and a group not in this table all give null.
     */
    public FlowBox getPreviousGroup(FlowBox current) {
        if (null == current) {
            return null;
        }
        FlowBox res = null;
        if (headerGroup != null) {
            res = headerGroup;
        }
        if (bodyGroups != null) {
            for (FlowBox group : bodyGroups) {
                if (group == current) {
                    return res;
                }
                res = group;
            }
        }
        if (footerGroup != null && footerGroup == current) {
            return res;
        }
        return null;
    } // getPreviousGroup()

    /**
     * Maps a row index over every header, body and footer row in order. Example: a header of 2
     * rows and pos 3 give the second body row; an index past the last row gives null.
     */
    public BlockBox getRowByIndex (int pos) {
        if (pos < 0) {
            return null;
        }
        if (headerGroup != null) {
            if (pos < headerGroup.getChildrenSize()) {
                return headerGroup.children.get (pos);
            }
            pos -= headerGroup.getChildrenSize();
        }
        if (bodyGroups != null) {
            for (FlowBox group : bodyGroups) {
                if (pos < group.getChildrenSize()) {
                    return group.children.get (pos);
                }
                pos -= group.getChildrenSize();
            }
        }
        if (footerGroup != null) {
            if (pos < footerGroup.getChildrenSize()) {
                return footerGroup.children.get (pos);
            }
            pos -= footerGroup.getChildrenSize();
        }
        return null;
    } // getRowByIndex()

    /**
     * Cached once found; the header group is never searched, so the first row comes from a body
     * group or else the footer.
     */
    public BlockBox getFirstRow () {
        // Only a found row is cached; a table without body or footer rows is searched again on
        // each call.
        if (firstRow == null) {
            if (bodyGroups != null && bodyGroups.size() > 0) {
                for (FlowBox b : bodyGroups) {
                    if (b.getChildrenSize() > 0) {
                        firstRow = b.children.get(0);
                        return firstRow;
                    }
                }
            }
            if (footerGroup != null && footerGroup.getChildrenSize() > 0) {
                firstRow = footerGroup.children.get(0);
                return firstRow;
            }
        }
        return firstRow;
    } // getFirstRow()

    /**
     * First group with at least one row, header first; null when every group is empty.
     */
    public FlowBox getFirstNonEmptyGroup () {
        if (headerGroup != null && headerGroup.getChildrenSize() > 0) {
            return headerGroup;
        }
        if (bodyGroups != null) {
            for (FlowBox group : bodyGroups) {
                if (group.getChildrenSize() > 0) {
                    return group;
                }
            }
        }
        if (footerGroup != null && footerGroup.getChildrenSize() > 0) {
            return footerGroup;
        }
        return null;
    }

    /**
     * Borders and paddings resolve against 0; with collapsed borders the paddings are 0.
     */
    public int getTotalPadding () {
        return getBorderLeft (0) + getBorderRight (0) +
                getLeftPadding (0) + getRightPadding (0);
    } // getTotalPadding()

    /**
     * Horizontal space taken outside the columns. Separate borders: borders, paddings and one
     * spacing per column gap including both ends. Collapsed: half of each side border, rounded up;
     * example: borders 3 and 2 give 2 + 1 = 3.
     */
    public int getVerticalSpacing () {
        if (!collapsedBorders) {
            return getBorderLeft (0) + getBorderRight (0) +
                    getHorizontalBorderSpacing() * (getColumnCount() + 1) +
                    getLeftPadding (0) + getRightPadding (0);
        } else {
            return (getBorderLeft (0) + 1) / 2 + (getBorderRight (0) + 1) / 2;
        }
    } // getVerticalSpacing()

    /**
     * Collapsed borders have no border spacing, in either direction.
     */
    public int getHorizontalBorderSpacing () {
        if (collapsedBorders) {
            return 0;
        } else {
            return getBorderSpacingHorizontal(0);
        }
    } // getHorizontalBorderSpacing()

    public int getVerticalBorderSpacing () {
        if (collapsedBorders) {
            return 0;
        } else {
            return getBorderSpacingVertical(0);
        }
    } // getVerticalBorderSpacing()

    /**
     * Rounds half up. Example: 99.4 stores 99 and 12.5 stores 13. col must be within the first
     * allocated size.
     */
    public void setColumnBoundary (int col, float position) {
        if (null == columnBoundaries) {
            int colCount = 0;
            if (null != cellEntries) {
                for (CellEntry ce : cellEntries) {
                    colCount += ce.span;
                }
            }
            columnBoundaries = new int [colCount + 1];
        }
        columnBoundaries [col] = (int) (position + 0.5);
    } // setColumnBoundary()

    public int[] getColumnBoundaries () {
        return columnBoundaries;
    } // getColumnBoundaries()

    public HtmlDocument getDocumentContext() {
        return element.getDocumentContext();
    }

    /**
     * A new list on each call, header first, bodies next, footer last.
     */
    public ArrayList<FlowBox> getGroups () {
        ArrayList<FlowBox> list = new ArrayList<FlowBox> ();
        if (headerGroup != null) {
            list.add (headerGroup);
        }
        if (bodyGroups != null) {
            list.addAll (bodyGroups);
        }
        if (footerGroup != null) {
            list.add (footerGroup);
        }
        return list;
    } // getGroups()

    /**
     * A new list of every row in header, body, footer order.
     */
    public ArrayList<BlockBox> getAllRows () {
        ArrayList<BlockBox> list = new ArrayList<BlockBox> ();
        if (headerGroup != null && headerGroup.children != null) {
            list.addAll (headerGroup.children);
        }
        if (bodyGroups != null) {
            for (FlowBox f : bodyGroups) {
                ArrayList<BlockBox> l2 = f.children;
                if (l2 != null) {
                    list.addAll (l2);
                }
            }
        }
        if (footerGroup != null) {
            list.addAll (footerGroup.children);
        }
        return list;
    } // getAllRows()

    @Override
    public StringBuilder toDebugString (int outputOptions, int level) {
        StringBuilder res = new StringBuilder ();
        if ((outputOptions & 8) == 0) {
            return res;
        }
        res.append (indent (level));
        res.append ("<").append ((null == element ? "anonymous" : (Object) element.getTagName())).append ("> x=").append (margin.getX()).append (", y=").append (margin.getY()).append (", w=").append (outerWidth).append (", h=").append (getHeight ()).append ("\n");
        if (null != captions) {
            for (CaptionRender cr : captions) {
                res.append (cr.toDebugString (outputOptions, level + 1));
            }
        }
        if (null != columnGroups) {
            for (TableRow r : columnGroups) {
                res.append (r.toDebugString (outputOptions, level + 1));
            }
        }
        if (null != headerGroup) {
            res.append (headerGroup.toDebugString (outputOptions, level + 1));
        }
        if (null != bodyGroups) {
            for (FlowBox f : bodyGroups) {
                res.append (f.toDebugString (outputOptions, level + 1));
            }
        }
        if (null != footerGroup) {
            res.append (footerGroup.toDebugString (outputOptions, level + 1));
        }
        if (null != columnBoundaries) {
            StringBuilder sb = new StringBuilder ();
            DecimalFormat dc = new DecimalFormat ("#.##");
            DecimalFormatSymbols dfs = new DecimalFormatSymbols (Locale.US);
            dc.setDecimalFormatSymbols (dfs);
            for (int i = 0; i < columnBoundaries.length; ++i) {
                sb.append ("[" + dc.format (columnBoundaries [i]) + "]");
            }
            sb.append ('\n');
            res.append (sb);
        }
        ArrayList<BlockBox> l = getAllRows ();
        if (l != null) {
            StringBuilder sb = new StringBuilder ();
            int wc = 0;
            DecimalFormat dc = new DecimalFormat ("#.##");
            DecimalFormatSymbols dfs = new DecimalFormatSymbols (Locale.US);
            dc.setDecimalFormatSymbols (dfs);
            for (int i = 0; i < l.size(); ++i) {
                sb.append ("(" + dc.format (wc) + ")");
                wc += l.get (i).getLayoutHeight ();
            }
            sb.append ("{" + (int) getOuterWidth () + "x" + getHeight () + "}");
            sb.append ('\n');
            res.append (sb);
        }
        return res;
    } // toDebugString()

    @Override
    public boolean hasCollapsedBorders() {
        return collapsedBorders;
    }

    /**
     * Returns innerWidth; render reads it in Special mode before clearing it.
     */
    public int getContentHeight() {
        return innerWidth;
    }

    /**
     * Returns resolvedWidth.
     */
    public float getContentBoxWidth() {
        return resolvedWidth;
    }

    /**
     * Negative widths are ignored. Sets the content width, then derives the outer width and the
     * inner size from it.
     */
    public void setContentBoxWidth(int width) {
        if (width < 0) {
            return;
        }
        resolvedWidth = width;
        // Example: width 300, extent 12, border widths 1 and 1, spacing 10 give outer 312 and
        // inner 300.
        outerWidth = (int) resolvedWidth + getHorizontalExtent(availableWidth);
        innerWidth = outerWidth - getLeftBorderWidth (availableWidth) - getRightBorderWidth (availableWidth) - getVerticalSpacing();
    } // setContentBoxWidth()

    /**
     * The argument excludes the left and right border widths, which are added to form outerWidth.
     * Example: 310 with border widths 1 and 1, extent 12 and spacing 10 give outer 312, resolved
     * 300 and inner 300. Negative widths are ignored.
     */
    @Override
    public void setOuterWidth(int width) {
        if (width < 0) {
            return;
        }
        outerWidth = width + getLeftBorderWidth (availableWidth) + getRightBorderWidth (availableWidth);
        resolvedWidth = outerWidth - getHorizontalExtent (availableWidth);
        innerWidth = width - getVerticalSpacing();
    } // setOuterWidth()

    /**
     * The inverse of the first step of setOuterWidth.
     */
    @Override
    public float getContentWidth() {
        return outerWidth - getLeftBorderWidth (availableWidth) - getRightBorderWidth (availableWidth);
    }

    /**
     * With collapsed borders a table box has no padding on any side.
     */
    @Override
    protected int getLeftPadding (float boxWidth) {
        return hasCollapsedBorders () && isTableBox() ? 0 : super.getLeftPadding (boxWidth);
    } // getLeftPadding()

    @Override
    protected int getRightPadding (float boxWidth) {
        return hasCollapsedBorders () && isTableBox() ? 0 : super.getRightPadding (boxWidth);
    } // getRightPadding()

    @Override
    protected int getTopPadding (float boxWidth) {
        return hasCollapsedBorders () && isTableBox() ? 0 : super.getTopPadding (boxWidth);
    } // getTopPadding()

    @Override
    protected int getBottomPadding (float boxWidth) {
        return hasCollapsedBorders () && isTableBox() ? 0 : super.getBottomPadding (boxWidth);
    } // getBottomPadding()

    @Override
    public float getOuterWidth() {
        return outerWidth;
    } // getOuterWidth()

    /**
     * Top space from the table element's spacing; a negative argument resolves it against
     * resolvedWidth and returns it unchanged. The element must be a TableElement. The space drops
     * to 0 when the table is its container's first child and the container has no top border or
     * padding.
     */
    @Override
    protected int computeMaxContentWidth (float available) {
        int r = ((TableElement) element).getSpacing().top.resolve
                (available < 0 ? resolvedWidth : available, element);
        if (available < 0) {
            return r;
        }
        if (container != null && container.isFirstChild (this) &&
            container.getBorderTop (available) == 0 &&
            container.getTopPadding (available) == 0) {
            r = 0;
        }
        return r;
    } // computeMaxContentWidth()

    /**
     * Bottom counterpart of computeMaxContentWidth, using the last-child test and the container's
     * bottom border and padding.
     */
    @Override
    protected int computeMinContentWidth (float available) {
        int r = ((TableElement) element).getSpacing().bottom.resolve
                (available < 0 ? resolvedWidth : available, element);
        if (available < 0) {
            return r;
        }
        if (container != null && container.isLastChild (this) &&
            container.getBorderBottom (available) == 0 && container.getBottomPadding (available) == 0) {
            r = 0;
        }
        return r;
    } // computeMinContentWidth()

    /**
     * Rounds half up and only grows. Example: extra 3 and value 4.6 give 5; the resolved and inner
     * widths are then derived again.
     */
    public void updateLeftExtra (float value, float parentWidth) {
        leftExtra = Math.max (leftExtra, (int) (value + 0.5f));
        resolvedWidth = outerWidth - getHorizontalExtent (availableWidth);
        innerWidth = (int) (resolvedWidth + 0.5f);
    } // updateLeftExtra()

    /**
     * Truncates rather than rounds. Example: 4.6 gives 4.
     */
    public void updateRightExtra (float value, float parentWidth) {
        rightExtra = Math.max (rightExtra, (int) (value));
        resolvedWidth = outerWidth - getHorizontalExtent (availableWidth);
        innerWidth = (int) (resolvedWidth + 0.5f);
    }

    /**
     * topExtra only grows.
     */
    public void updateTopExtra (int value, float height) {
        topExtra = Math.max (topExtra, (int) (value + 0.5f));
    } // updateTopExtra()

    public void updateBottomExtra (int value, float height) {
        bottomExtra = Math.max (bottomExtra, (int) (value + 0.5f));
    } // updateBottomExtra()

    /**
     * Height of the first row's first cell plus the table's top offset,
     * or the whole height when there is no such cell.
     */
    @Override
    public int getPreferredHeight(Canvas context) {
        // Example: a first-cell height of 40, top inset 5 and spacing 2 give 47; with no first row
        // or cell, the whole height is returned.
        BlockBox row = getRowByIndex (0);
        if (null == row || null == row.getChild (0) ||
            row.getRowCount() < 1) {
            return getHeight ();
        }
        return row.getChild (0).getPreferredHeight (context)
                    + getContentTopInset (resolvedWidth)
                    + getVerticalBorderSpacing();
    } // getPreferredHeight()

    @Override
    public float getOriginX() {
        return originX;
    }

    /**
     * Adds both caption heights less 1. Example: 200 with captions of 20 above and 10 below gives
     * 229.
     */
    @Override
    public int getHeight() {
        int res = super.getHeight();
        res += captionHeightAbove + captionHeightBelow - 1;
        return res;
    } // getHeight()

    @Override
    public void setOriginX (float originX) {
        this.originX = originX;
    } // setOriginX()

    /**
     * Collapsed: border widths, half of each border rounded up and both extras. Separate: borders,
     * paddings and border widths, without the extras. Example: borders 3 and 3, widths 1 and 1, no
     * extras, collapsed give 6.
     */
    @Override
    public int getHorizontalExtent (float available) {
        if (hasCollapsedBorders()) {
            return getLeftBorderWidth (available) + getRightBorderWidth (available) +
                    (getBorderLeft (available) + 1) / 2 + (getBorderRight (available) + 1) / 2 +
                    leftExtra + rightExtra;
        }
        int insets = getBorderLeft (available) + getBorderRight (available) +
                    getLeftPadding (available) + getRightPadding (available);
        return insets + getLeftBorderWidth (available) + getRightBorderWidth (available);
    } // getHorizontalExtent()

    /**
     * Vertical counterpart: collapsed takes half the top border rounded up and half the bottom
     * rounded down, plus extras and the top and bottom spaces; both forms add 1.
     */
    @Override
    protected int getFullExtent (float available) {
    	if (hasCollapsedBorders()) {
    		return (getBorderTop (available) + 1) / 2
    				+ getBorderBottom (available) / 2 +
    				topExtra + bottomExtra +
                  computeMaxContentWidth (available)
                  + computeMinContentWidth (available)
                  + 1;
        }
        return getBorderTop (available)
                + getBorderBottom (available)
                 + getTopPadding (available) + getBottomPadding (available) +
               computeMaxContentWidth (available)
               + computeMinContentWidth (available)
               + 1;
     } // getFullExtent()

    /**
     * Collapsed borders take half the left border, rounded up, plus the left extra, in place of
     * border and padding.
     */
    @Override
    protected int getContentLeftInset (float available) {
    	if (hasCollapsedBorders()) {
        	return getLeftBorderWidth (available) + (getBorderLeft (available) + 1) / 2 + leftExtra;
        }
        return getLeftBorderWidth (available) + getBorderLeft (available)
                    + getLeftPadding (available);
     } // getContentLeftInset()

    /**
     * Top space, then half the top border and the top extra when collapsed, or the full border and
     * padding otherwise.
     */
    @Override
    protected int getContentTopInset (float available) {
    	if (hasCollapsedBorders()) {
        	return computeMaxContentWidth (available) + (getBorderTop (available) + 1) / 2 + topExtra;
        }
    	return computeMaxContentWidth (available) + getBorderTop (available)
                    + getTopPadding (available);
     } // getContentTopInset()

    /**
     * Collapsed: a bottom border of 1 keeps 1, wider ones give half, rounded down; example: 5
     * gives 2, plus the bottom extra.
     */
    protected int getBottomSpace (float available) {
    	if (hasCollapsedBorders()) {
    		int r = getBorderBottom (available);
        	return (r == 1 ? 1 : r / 2) + bottomExtra;
        }
    	return getBorderBottom (available) + getBottomPadding (available) +
                getVerticalBorderSpacing();
     } // getBottomSpace()

    public int countAllRows () {
        // Clears the cache so computeRowCount recounts; computeRowCount alone returns a stale
        // positive count after rows are added.
        cachedRowCount = 0;
        return computeRowCount ();
    } // countAllRows()

    public int computeRowCount () {
        // Only a positive count is treated as cached, so a table with no rows is recounted on
        // every call.
        if (cachedRowCount > 0) {
            return cachedRowCount;
        }
        if (headerGroup != null && headerGroup.children != null) {
            cachedRowCount += headerGroup.children.size();
        }
        if (bodyGroups != null) {
            for (FlowBox group : bodyGroups) {
                cachedRowCount += group.children == null ? 0 : group.children.size();
            }
        }
        if (footerGroup != null && footerGroup.children != null) {
            cachedRowCount += footerGroup.children.size();
        }
        return cachedRowCount;
    } // computeRowCount()

    @Override
    public void setOwner (LineBox lineBox) {
        this.owner = lineBox;
    } // setOwner()

    /**
     * Header height including one spacing; with force set, the header-copy style keyword OFF makes
     * it 0, and no header gives 0.
     */
    public int getHeaderHeight (boolean force) {
        if (headerGroup == null ||
            force && element.getStyle().getKeyword ("melvatro-new-page-table-header-copy") == CssValue.OFF) {
            return 0;
        }
        return headerGroup.getLayoutHeight() + getVerticalBorderSpacing();
    } // getHeaderHeight()

    /**
     * True only when the header group holds the row.
     */
    public boolean isInHeader (BlockBox row) {
        if (headerGroup == null) {
            return false;
        }
        return headerGroup.containsChild (row);
    } // isInHeader()

    /**
     * Returns the structure type of the given row group.
     */
    public BoxKind getGroupType (FlowBox group) {
        // A group in no role, including one not in this table, is reported as a body.
        if (headerGroup == group) {
            return BoxKind.THead;
        } else if (bodyGroups != null && bodyGroups.contains (group)) {
            return BoxKind.TBody;
        } else if (footerGroup == group) {
            return BoxKind.TFoot;
        }
        return BoxKind.TBody;
    }

    /** A page cut appeared while the rows rendered: the table must be laid out again. */
    public boolean needsRelayout;
    /** Left and right offsets of the table in its containing block (auto margins). */
    int marginLeft;
    int marginRight;
    /** The line holding this table. */
    LineBox owner;

    /**
     * Spacing along the chosen axis, 0 for both with collapsed borders.
     */
    public int getSpacing (boolean horizontal) {
        return horizontal ? getHorizontalBorderSpacing () : getVerticalBorderSpacing ();
    }

    public int getAvailableWidth () {
        return availableWidth;
    }

    /**
     * Width, max-width and min-width come straight from the element's style.
     */
    public LengthSpec getWidthSpec () {
        return element.getStyle().getLength ("width");
    }

    public LengthSpec getMaxWidthSpec () {
        return element.getStyle().getLength ("max-width");
    }

    public LengthSpec getMinWidthSpec () {
        return element.getStyle().getLength ("min-width");
    }

    /**
     * Truncates to an int.
     */
    @Override
    public void setLeftOffset (float x) {
        marginLeft = (int) x;
    }

    public void setRightOffset (int value) {
        marginRight = value;
    }

    /** The specified height of the table goes into resolvedHeight. */
    public void measure (Canvas viewport) {
        // A negative resolved height becomes 0.
        resolvedHeight = Math.max (0, getHeightProperty ().resolve (availableHeight, element));
    }

    /**
     * Sets the height through this method so the outer height is derived again from
     * resolvedHeight.
     */
    public void setContentHeight (int h) {
        resolvedHeight = h;
        height = getOuterResolvedHeight ();
    }

    /** Containing block, whose alignment places the table. */
    RenderBox2 getContainingBlock () {
        // null when the parent box is not a RenderBox2.
        return getParentBox () instanceof RenderBox2 ? (RenderBox2) getParentBox () : null;
    }

    /** Clips to the table when its overflow is hidden; true when a clip was set. */
    public boolean beginClip (Painter painter) {
        // The clip rectangle starts at the painter's origin and covers the content width and the
        // full height, captions included; saveClip pairs with endClip.
        if (!"hidden".equals (element.getStyle().getStringOr ("overflow", "visible"))) {
            return false;
        }
        Point o = painter.getOrigin ();
        painter.saveClip ();
        painter.setClipRect ((int) o.getX (), (int) o.getY (), (int) getContentWidth (), getHeight ());
        return true;
    }

    /**
     * Call only when beginClip returned true.
     */
    public void endClip (Painter painter) {
        painter.restoreClip ();
    }

    /** Structure tags are written on the main paint pass only. */
    public boolean isTagged (Painter painter) {
        // Passes 0 and -1 are tagged; the positive width passes for collapsed borders are not, so
        // tags are written once.
        return painter.borderPass <= 0;
    }

    public String getTagId (Painter painter) {
        return element.getElementId ();
    }

    public Object getTagAttributes () {
        return element.getAttributes ();
    }

    /** Raster output draws odd-width borders on whole pixels. */
    public boolean isPixelAligned () {
        // Any canvas other than a PageWriter counts as pixel aligned.
        return !(getCanvas () instanceof PageWriter);
    }

} //class TableBox
