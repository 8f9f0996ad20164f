/*
 * Lays out and paints a select field. computeContentWidth walks the option and optgroup children
 * once, recording the option texts, the selected index and the widest text, and caches the
 * resulting width. renderWithMode lays out again only when the canvas width changes or for certain
 * modes, and it stores the row count, scrollbar width and margin that renderBlock reads later.
 * renderBlock either hands the options to the painter's native select drawing or draws the rows, a
 * scrollbar track and arrows itself inside a clip. dumpOptions repeats renderBlock's row-window
 * arithmetic to print the rows as text.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.OptionElement;
import com.melvatro.html.doc.elements.SelectElement;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.ClipRect;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.parser.TagName;

import java.awt.BasicStroke;
import java.io.IOException;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class SelectRender extends RenderBox implements Layoutable {
    /**
     * Number of rows shown at once, from the style's size value with a floor of 1; set in
     * renderWithMode.
     */
    private int visibleRows;
    /**
     * Option texts in document order, with optgroup members prefixed by four spaces. After
     * computeContentWidth it is never empty, because a select without options gets one empty
     * entry.
     */
    private Vector<String> options;
    /**
     * Index into options of the option shown or highlighted; 0 when no option is marked selected.
     */
    private int selectedIndex;
    /**
     * Track width: one row height, or 0 when the scrollbar keyword is none.
     */
    private int scrollbarWidth;
    /**
     * Offset of the box within its line, set through setOriginX; renderBlock translates by it
     * first.
     */
    private float originX;

    /**
     * Text direction of the canvas at the last layout, used when measuring option texts.
     */
    private boolean rightToLeft;
    /** Available width of the last layout. */
    int layoutWidth;
    private static final java.awt.Color whiteSmoke = new java.awt.Color(0xF5F5F5);
    private static final java.awt.Color dimGray = new java.awt.Color(0x696969);

    /**
     * Content width cache: a negative value means not yet computed, and only computeContentWidth
     * assigns it.
     */
    private int cachedContentWidth = -32768;

    /**
     * Whole-pixel canvas width of the last full layout; renderWithMode skips its work when this
     * width repeats.
     */
    float lastAvailableWidth = -163840.0F;
    Node.RenderContext lastMode = null;
    public SelectRender(ElementNode e) {
        super(e);
    }

    /** Layout and paint entries of the box tree. */
    @Override
    public RenderResult render(Node.RenderContext mode) throws IOException {
        return renderWithMode(mode);
    }

    @Override
    public RenderResult paint() throws IOException {
        return renderBlock();
    }

    @Override
    public int getPreferredWidth(float availableWidth) {
        // The content width already includes the scrollbar reserve and the inner gap; the base
        // box's horizontal extent is added on top.
        return computeContentWidth(availableWidth) + getHorizontalExtent(availableWidth);
    }

    @Override
    public int computeContentWidth(float availableWidth) {
        // Once computed, the width is reused for every available width, so the option list and
        // selected index are built only on the first call.
        if (cachedContentWidth >= 0) {
            return cachedContentWidth;
        }

        int minWidth = 0;
        Length width = getWidthStyle();
        // A fixed, non-percentage width acts as a floor on the result; auto and percentage widths
        // add no floor.
        if (!width.isAuto() && !width.isPercent()) {
            minWidth = width.resolve(availableWidth, element);
        }

        // A defined max-width raises the floor rather than capping it, because the larger of the
        // two values is kept.
        if (hasMaxWidth()) {
            Length maxWidthProperty = getMaxWidthProperty();
            if (!maxWidthProperty.isAuto()) {
                minWidth = Math.max(minWidth, maxWidthProperty.resolve(availableWidth, element));
            }
        }

        selectedIndex = -1;
        options = new Vector<>();
        float maxWidth = 0;
        float firstWidth = -1;
        float selectedWidth = -1;

        int index = 0;
        SelectElement selectElement = (SelectElement) element;
        boolean multiple = selectElement.isMultiple();
        List children = selectElement.getChildren();
        if (children != null) {
            for (Object child : children) {
                ElementNode option = (ElementNode) child;
                // Options inside an optgroup are stored with a four-space indent that also counts
                // in their measured width; other children of the group are skipped.
                if (option.getTagName() == TagName.OPTGROUP) {
                    for (ElementNode optionInGroup : option.getChildren()) {
                        if (optionInGroup.getTagName() != TagName.OPTION) {
                            continue;
                        }
                        String text = "    " + optionInGroup.getText();
                        float textWidth = element.getFont().measureString(text, rightToLeft);
                        maxWidth = Math.max(maxWidth, textWidth);
                        if (firstWidth < 0) {
                            firstWidth = textWidth;
                        }
                        // In a single select the last option marked selected wins, while in a
                        // multiple select the first one does, because later ones fail the
                        // selectedIndex < 0 test. selectedWidth always keeps the width of the
                        // first marked option.
                        if (optionInGroup.getStyle().getString("selected", null) != null && (!multiple || selectedIndex < 0)) {
                            selectedIndex = index;
                            if (selectedWidth < 0) {
                                selectedWidth = textWidth;
                            }
                        }
                        options.add(text);
                        index++;
                    }
                    continue;
                }
                // Children other than option and optgroup get no index and no entry.
                if (option.getTagName() != TagName.OPTION) {
                    continue;
                }
                String text = option.getText();
                float textWidth = element.getFont().measureString(text, rightToLeft);
                maxWidth = Math.max(maxWidth, textWidth);
                if (firstWidth < 0) {
                    firstWidth = textWidth;
                }
                if (option.getStyle().getString("selected", null) != null && (!multiple || selectedIndex < 0)) {
                    selectedIndex = index;
                    if (selectedWidth < 0) {
                        selectedWidth = textWidth;
                    }
                }
                options.add(text);
                index++;
            }
        }

        // The empty entry keeps options.get(selectedIndex) valid when the field is painted.
        if (index == 0) {
            options.add("");
        }

        if (selectedIndex < 0) {
            selectedIndex = 0;
        }

        // With a fixed width and an auto max-width, the field is sized to the selected option
        // rather than the widest one. When nothing is selected it uses the first option, or 0 if
        // there are no options.
        if (hasFixedWidth() && getMaxWidthProperty().isAuto()) {
            if (selectedWidth < 0) {
                selectedWidth = Math.max(0, firstWidth);
            }
            maxWidth = selectedWidth;
        }

        // The scrollbar reserve is one row height unless the style's scrollbar keyword is none.
        int defaultScrollbarWidth = selectElement.getStyle().getKeyword("scrollbar") == CssValue.NONE ? 0 : (int) (selectElement.getRowHeight());

        // Example: widest text 87.6, floor 80, row height 18 and a space 4 wide give max(88, 80) +
        // 18 + 4 = 110.
        cachedContentWidth = Math.max((int) (maxWidth + 0.5F), minWidth) + defaultScrollbarWidth + getInnerExtent(availableWidth);
        return cachedContentWidth;
    }

    @Override
    public void layoutWithWidth(float availableWidth) throws ForcedTerminationException {
        // Lays out in Stretch mode against a throwaway canvas that is Short.MAX_VALUE wide, as
        // tall as the page and offset by the available width. The canvas is disposed, and the
        // previous canvas is pushed back onto the container's stack, even when layout throws.
        float height = element.getRenderContext().getPageHeight();
        Canvas prev = getCanvas();
        Canvas measureCanvas = new Canvas(null, null, Short.MAX_VALUE, height, true);
        getContainer().getCanvasStack().push(measureCanvas);
        measureCanvas.setOffset(availableWidth);
        try {
            renderWithMode(Node.RenderContext.Stretch);
        } finally {
            measureCanvas.dispose();
            getContainer().getCanvasStack().push(prev);
        }
    }

    @Override
    public RenderResult renderWithMode(Node.RenderContext mode) {
        RenderResult result;
        Canvas canvas = getCanvas();
        // The width is truncated to whole pixels before the comparison, so changes of less than a
        // pixel do not trigger a new layout.
        float width = (int) canvas.getAvailableWidth();
        // A full layout runs when the width differs from the last one, and always in the Special,
        // ApplyComputed and AlignPercentual modes; otherwise DONE is returned and the earlier
        // geometry stays.
        if (width != lastAvailableWidth || mode == Node.RenderContext.Special || mode == Node.RenderContext.ApplyComputed
                || mode == Node.RenderContext.AlignPercentual) {
            // A MinWidth pass stores a value that a real width is not expected to match, so the
            // next pass at a real width lays out again even if the widths are equal.
            if (mode != Node.RenderContext.MinWidth) {
                lastAvailableWidth = width;
            } else {
                lastAvailableWidth = -163840.0F;
            }
            lastMode = mode;
            // The direction is stored before computeContentWidth runs, because that method
            // measures text with it.
            rightToLeft = canvas.isRightToLeft();

            SelectElement selectElement = (SelectElement) element;
            scrollbarWidth = (selectElement.getStyle().getKeyword("scrollbar") == CssValue.NONE ? 0 : (int) (selectElement.getRowHeight()));

            // A size of 0, a negative size or no size yields one row, which selects the single-row
            // drawing.
            visibleRows = Math.max(1, selectElement.getStyle().getInt("size", 1));

            layoutWidth = (int) canvas.getAvailableWidth();
            // The content area gets the cached content width and a height of row height times
            // visible rows; for example, 3 rows of 18 give 54.
            result = renderContentArea(canvas, computeContentWidth(layoutWidth), element.getRowHeight() * visibleRows);
            // margin holds the left inset and the top offset of border and padding; renderBlock
            // translates the canvas by it.
            margin = new Point(getContentLeftInset(layoutWidth), getBorderOffset(layoutWidth));

            restoreCanvas(canvas);
            return result;
        }
        return RenderResult.DONE;
    }

    @Override
    public RenderResult renderBlock() {
        Painter canvas = (Painter) getCanvas();
        SelectElement selectElement = (SelectElement) element;
        // Relies on the geometry left by the last renderWithMode: resolvedWidth, resolvedHeight,
        // margin, visibleRows, options and selectedIndex must already be set.
        float width = resolvedWidth;

        // The origin is applied first and then the margin, so the canvas position ends up at the
        // content box.
        canvas.translate(new Point(originX, 0));
        canvas.translate(margin);
        boolean restoreState = pushState(canvas);

        Point point = canvas.getPosition();
        boolean multiple = selectElement.isMultiple();
        float rowHeight = selectElement.getRowHeight();
        Color2 canvasColor = canvas.getDefaultColor();
        Color2 textColor = element.getStyle().getColor("color", null);

        canvas.setFont(getContainer().getDefaultFont(), false);
        // In bracket mode the field is framed by text brackets drawn at the origin, and the
        // closing bracket follows all other content.
        if (canvas.isShowingBrackets()) {
            canvas.setFont(element.getFont());
            canvas.setColor(textColor);
            canvas.drawString("[", (int) originX, 0);
        }
        paintContent(canvas);

        // The native path passes the field and its options to the painter as a form select; the
        // else branch draws everything by hand.
        if (canvas.isNativeRender()) {
            CssValue readonly = element.getStyle().getValue("readonly");
            CssValue name = element.getStyle().getValue("name");

            // Bounds cover the content box plus padding; resolvedHeight serves as the content height
            // here.
            ClipRect bounds = new ClipRect(point.getX() - getLeftPadding(width),
                    point.getY() - getTopPadding(width),
                    resolvedWidth + getLeftPadding(width) + getRightPadding(width),
                    resolvedHeight + getTopPadding(width) + getBottomPadding(width));
            List<Painter.OptionItem> items = new ArrayList<>();
            // An option that getOption does not return is skipped, so items can be shorter than
            // options.
            for (int i = 0; i < options.size(); i++) {
                OptionElement option = selectElement.getOption(i);
                if (option != null) {
                    CssValue value = option.getStyle().getValue("value");
                    items.add(new Painter.OptionItem(options.get(i), value == null ? null : value.toString(), option.isSelected()));
                }
            }
            boolean hasMultiple =  element.getStyle().getKeyword("multiple") != null;
            // The leading code passed to drawSelect depends on whether more than one row is
            // visible.
            canvas.drawSelect(this.visibleRows > 1 ? 8 : 9, bounds, null, name != null ? name.toString() : null,
                    false, items, hasMultiple, readonly != null, this.visibleRows, 0, element.getRenderContext().getFontName(), element.getRenderContext().getFontSize(),
                    getRenderBounds(canvas), getSelectionColor(), null);
            
        } else {
            canvas.saveClip();
            // Drawing is clipped to the padding box, so long option texts stop at its edge.
            canvas.setClipRect((int) point.getX() - getLeftPadding(width), (int) point.getY() - getTopPadding(width),
                    (int) resolvedWidth + getLeftPadding(width) + getRightPadding(width),
                    resolvedHeight + getTopPadding(width) + getBottomPadding(width));
            if (textColor != null) {
                canvas.setColor(textColor);
            }
            int fontHeight = (int) (selectElement.getFont().getHeight(canvas.isRightToLeft()));

            canvas.setFont(element.getFont());
            if (visibleRows == 1) {
                String opt = formatOption(options.get(selectedIndex));
                // A single row centres the selected text vertically. Example: resolvedHeight 24,
                // rounded row height 18 and font height 14 give (24 - 18 - 1) / 2 + 14 = 16 as the
                // baseline offset.
                int shift = (resolvedHeight - (int) (selectElement.getRowHeight() + 0.5F) - 1) / 2 + fontHeight;
                canvas.drawText(opt, (int) point.getX(), (int) (point.getY() + shift));
            } else {
                int j = 0;
                // A list starts at the selected option and draws visibleRows rows from there.
                int topOption = selectedIndex;
                int rowsToDraw = visibleRows;
                // Height of the options from the selection to the end of the list.
                int virtualHeight = (int) ((options.size() - selectedIndex) * rowHeight);
                // when the options below the selection do not fill the box, start earlier in the list
                if (virtualHeight < resolvedHeight) {
                    // Example: 10 options, selection at 8, rows of 20 and a height of 100 give
                    // virtualHeight 40 and extraRows 3, so drawing starts at option 8 - 4 = 4 and
                    // runs to the last option.
                    int extraRows = (int) ((resolvedHeight - virtualHeight) / rowHeight);
                    int remainder = (resolvedHeight - virtualHeight) % ((int) rowHeight);

                    // A leftover partial row shifts the first row up by the missing part; when
                    // enough options precede the selection, this puts the last option on the
                    // bottom edge. Example: a remainder of 5 with rows of 20 starts drawing at y =
                    // -15.
                    if (remainder > 0) {
                        j = (int) (j - (rowHeight - remainder));
                    }

                    int firstIndex = topOption - (extraRows + 1);
                    rowsToDraw = rowsToDraw + extraRows + 1;
                    topOption = Math.max(0, firstIndex);
                }

                // When the box is taller than visibleRows rows, the row limit is lifted and only
                // the option count stops the loop.
                if (visibleRows * rowHeight < resolvedHeight) {
                    rowsToDraw = 32767;
                }

                for (int i = 0; i < rowsToDraw && topOption + i < options.size(); ++i) {
                    OptionElement option = selectElement.getOption(topOption + i);
                    if (option != null) {
                        // Selection colours apply to every row of a multiple select, but only to
                        // the selected row otherwise.
                        if (multiple || selectedIndex == topOption + i) {
                            Color2 bgColor = option.getStyle().getColor("background-color", null);
                            if (bgColor != null) {
                                canvas.setColor(bgColor);
                                // The highlight covers the padding box minus the scrollbar track.
                                canvas.fillRect((int) (point.getX() - getLeftPadding(width)), (int) point.getY() + j,
                                        (int) resolvedWidth - scrollbarWidth + getLeftPadding(width) + getRightPadding(width), (int) rowHeight);
                            }
                            Color2 optionColor = option.getStyle().getColor("color", null);
                            if (optionColor != null) {
                                canvas.setColor(optionColor);
                            }
                        }

                        canvas.drawText(formatOption(options.get(topOption + i)), (int) point.getX(), (int) point.getY() + fontHeight + j);
                        j = (int) (j + rowHeight);
                        // The colour is reset after each row, so one option's colour does not
                        // carry into the next.
                        if (textColor != null) {
                            canvas.setColor(textColor);
                        } else {
                            canvas.setColor(canvasColor);
                        }
                    }
                }
            }

            if (restoreState) {
                popState(canvas);
            }

            canvas.endClip();

            // Opacity is applied again for the scrollbar and frame, because it was removed before
            // the clip ended.
            restoreState = pushState(canvas);

            if (scrollbarWidth > 0) {
                Color2 defaultHighlightColor = new Color2(whiteSmoke);
                Color2 highlightColor = element.getStyle().getColor("scrollbar-highlight-color", defaultHighlightColor);
                Color2 defaultArrowColor = new Color2(dimGray);
                Color2 arrowColor = element.getStyle().getColor("scrollbar-arrow-color", defaultArrowColor);

                // k is the arrow's inset from the track edges: a quarter of the row height, but at
                // least 2 pixels.
                int k = Math.max(2, (int) rowHeight / 4);
                int x = (int) point.getX();
                // The track's offset from the content's left edge is the content width plus right
                // padding minus the track width, which puts the track at the right inner edge of
                // the padding box.
                int trackOffset = (int) resolvedWidth + getRightPadding(width) - scrollbarWidth;
                int y = (int) point.getY() - getTopPadding(width);
                canvas.setColor(highlightColor);
                canvas.fillRect(x + trackOffset, y, scrollbarWidth, resolvedHeight + getTopPadding(width) + getBottomPadding(width));
                Object previousHint = canvas.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                // Antialiasing is on only for the arrows; the previous hint is put back
                // afterwards.
                canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                canvas.setColor(arrowColor);
                canvas.setFillColor(arrowColor);
                canvas.setStroke(new BasicStroke(rowHeight / 12));
                int[] arrowXs;

                int arrowLeft;
                if (visibleRows == 1) {
                    int arrowTop = resolvedHeight / 4 + this.getBorderOffset(resolvedWidth);
                    arrowLeft = trackOffset + k;
                    // The triangle side is the row height minus twice the inset, rounded down to
                    // an even number so the apex falls on a whole pixel. Example: row height 18
                    // and k 4 give 10, with the apex at 5.
                    int finalHeight = (int) rowHeight - k * 2 >> 1 << 1;
                    arrowXs = new int[]{arrowLeft, finalHeight / 2 + arrowLeft, finalHeight + arrowLeft};
                    // An enabled field gets a triangle whose apex points down, and a disabled
                    // field one whose apex points up.
                    int[] arrowYs = !selectElement.isDisabled() ? new int[]{arrowTop, finalHeight / 2 + arrowTop, arrowTop} : new int[]{finalHeight / 2 + arrowTop, arrowTop,
                            finalHeight / 2 + arrowTop};

                    GeneralPath path = new GeneralPath(0, arrowXs.length);
                    path.moveTo(x + arrowXs[0], y + arrowYs[0]);

                    for (int j1 = 1; j1 < arrowXs.length; ++j1) {
                        path.lineTo(x + arrowXs[j1], y + arrowYs[j1]);
                    }

                    canvas.fillPath(path);
                } else {
                    // A list gets two triangles in the same column: one pointing up near the top
                    // of the track and one pointing down near the bottom.
                    int start = trackOffset + k;
                    int arrowSpan = (int) (rowHeight) - k * 2;
                    int finalHeight = arrowSpan >> 1 << 1;
                    int arrowTop = (k) + this.getBorderOffset(resolvedWidth);
                    int[] sharedXs = new int[]{start, finalHeight / 2 + start, finalHeight + start};
                    int[] upYs = new int[]{finalHeight / 2 + arrowTop, arrowTop, finalHeight / 2 + arrowTop};
                    GeneralPath upArrow = new GeneralPath(0, sharedXs.length);
                    upArrow.moveTo(x + sharedXs[0], y + upYs[0]);

                    for (int j1 = 1; j1 < sharedXs.length; ++j1) {
                        upArrow.lineTo(x + sharedXs[j1], y + upYs[j1]);
                    }

                    canvas.fillPath(upArrow);
                    arrowTop = resolvedHeight - finalHeight - 1;
                    int[] downYs = new int[]{arrowTop, finalHeight / 2 + arrowTop, arrowTop};
                    GeneralPath downArrow = new GeneralPath(0, sharedXs.length);
                    downArrow.moveTo(x + sharedXs[0], y + downYs[0]);

                    for (int j1 = 1; j1 < sharedXs.length; ++j1) {
                        downArrow.lineTo(x + sharedXs[j1], y + downYs[j1]);
                    }

                    canvas.fillPath(downArrow);
                }

                canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousHint);
            }
        }

        if (canvas.isShowingBrackets()) {
            canvas.drawString(" ]", (int) originX, 0);
        }

        // The stroke is set back to 1 before the frame, because the arrow stroke scales with the
        // row height.
        canvas.setStroke(new BasicStroke(1.0F));
        paintFrame(canvas);

        // restoring original canvas color
        canvas.setColor(canvasColor);

        if (restoreState) {
            popState(canvas);
        }

        canvas.flush();

        canvas.flush();
        return RenderResult.DONE;
    }

    /** Option text as shown in the field: tabs and line breaks become spaces. */
    String formatOption(String text) {
        // Each character is replaced one for one, so the text keeps its length.
        return text.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    /** Top margin, border and padding: where the content starts. */
    int getBorderOffset(float width) {
        return getTopBorderWidth(width) + getBorderTop(width) + getTopPadding(width);
    }

    /** Gap between the option text and the scrollbar: one space. */
    int getInnerExtent(float width) {
        return (int) element.getFont().measureString(" ", rightToLeft);
    }

    ClipRect getRenderBounds(Canvas canvas) {
        // Covers the whole field from the origin, with its full outer width and outer height; it
        // is passed to the native select drawing.
        return new ClipRect(originX, 0, outerWidth, getOuterResolvedHeight());
    }

    /** Highlight of the selected option, null when it has none. */
    Color2 getSelectionColor() {
        // Uses the selectedIndex from the width computation.
        OptionElement option = ((SelectElement) element).getOption(selectedIndex);
        return option == null ? null : option.getStyle().getColor("background-color", null);
    }

    Length getWidthStyle() {
        return element.getStyle().getLength("width");
    }

    boolean hasFixedWidth() {
        // Unset and percentage widths do not count as fixed, so computeContentWidth then sizes the
        // field to its widest option.
        return !getWidthStyle().isUnset() && !getWidthStyle().isPercent();
    }

    boolean hasMaxWidth() {
        return getMaxWidthProperty().isDefined();
    }

    /** Border of the field, drawn over its content. */
    public RenderResult paintFrame(Painter canvas) {
        paintBorders(canvas);
        return RenderResult.DONE;
    }

    /** Applies the element's opacity; true when a state was pushed. */
    boolean pushState(Painter canvas) {
        // State is pushed only for an opacity below 1, and callers pop only when true was
        // returned; a missing opacity counts as 1.
        float opacity = element.getStyle().getValue("opacity", 1f);
        if (opacity < 1f) {
            canvas.setOpacity(opacity);
            return true;
        }
        return false;
    }

    void popState(Painter canvas) {
        canvas.restoreOpacity();
    }

    void restoreCanvas(Canvas canvas) {
        finishRender(canvas);
    }

    @Override
    public float getOriginX() {
        return originX;
    }

    @Override
    public int computeHeight(Canvas ignored) {
        // Height reported to the line: the top offset of border and padding plus the resolved
        // content height.
        return getBorderOffset(resolvedWidth) + getResolvedHeight();
    }

    @Override
    public float getWidth() {
        return resolvedWidth;
    }

    @Override
    public float getOuterWidth() {
        return outerWidth;
    }

    @Override
    public Node getInnerBlock(Node perspective) {
        return null;
    }

    @Override
    public int getExtraHeight() {
        return 0;
    }

    @Override
    public StringBuilder dumpOptions(int level, int indent) {
        // Prints the element's tag and, above level 4, its position and size, then one line per
        // row, marking rows that would get a highlight background as SELECTED.
        SelectElement selectElement = (SelectElement) element;
        float rowHeight = selectElement.getRowHeight();
        boolean multiple = selectElement.isMultiple();
        StringBuilder ind = indent(indent);
        StringBuilder sb = new StringBuilder(ind);
        sb.append("<").append(element == null ? "anonymous" : element.getTagName());
        if (level > 4) {
            // The position is margin plus origin horizontally, and margin plus the host line's
            // ascent minus computeHeight vertically, so hostLine must already be set through
            // setContainer.
            sb.append("> ").append((margin.getX() + originX)).append(", ").append((margin.getY() + hostLine.maxAscent - computeHeight(null))).append(
                    " <-").append(
                    (int) (resolvedWidth)).append("x").append(resolvedHeight).append("->\n");
        } else {
            sb.append(">\n");
        }

        int fontHeight = (int) (selectElement.getFont().getHeight(true));
        if (visibleRows == 1) {
            // A single-row field prints only the selected option, without formatting.
            String opt = options.get(selectedIndex);
            sb.append(ind).append("  <option> \"").append(opt).append("\" x=").append(originX).append(" y=0\n");
        } else {
            int j = 0;
            int topOption = selectedIndex;
            int rowsToDraw = visibleRows;
            int virtualHeight = (int) ((options.size() - selectedIndex) * rowHeight);
            // The first-row and offset rules are the same as in renderBlock, so the printed y
            // values match the drawn rows.
            if (virtualHeight < resolvedHeight) {
                int extraRows = (int) ((resolvedHeight - virtualHeight) / rowHeight);
                int remainder = (resolvedHeight - virtualHeight) % ((int) rowHeight);

                if (remainder > 0) {
                    j = (int) (j - (rowHeight - remainder));
                }

                int firstIndex = topOption - (extraRows + 1);
                rowsToDraw = rowsToDraw + extraRows + 1;
                topOption = Math.max(0, firstIndex);
            }

            if (visibleRows * rowHeight < resolvedHeight) {
                rowsToDraw = 32767;
            }

            for (int i = 0; i < rowsToDraw && topOption + i < options.size(); ++i) {
                OptionElement option = selectElement.getOption(topOption + i);
                if (option != null) {
                    String opt = options.get(topOption + i);
                    sb.append(ind).append("  <option> \"").append(opt).append("\" x=").append(originX).append(" y=").append(j);
                    j = (int) (j + rowHeight);
                    Color2 bgColor = null;
                    // As in renderBlock, a multiple select checks every row's background and a
                    // single select checks only the selected row.
                    if (multiple || selectedIndex == topOption + i) {
                        bgColor = option.getStyle().getColor("background-color", null);
                    }
                    if (bgColor != null) {
                        sb.append("  SELECTED");
                    }
                    sb.append("\n");
                }
            }
        }

        return sb;
    }

    @Override
    public void setOriginX(float originX) {
        // renderBlock uses this value as its first translation, and getRenderBounds uses it as the
        // left edge.
        this.originX = originX;
    }

    @Override
    public void setContainer(LineBox box) {
        // The line that holds this box; dumpOptions reads its ascent.
        hostLine = box;
    }
}
