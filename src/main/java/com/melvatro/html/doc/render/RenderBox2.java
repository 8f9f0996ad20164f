package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle.BoxAlign;
import com.melvatro.html.doc.CssStyle.FlexDirection;
import com.melvatro.html.doc.CssStyle.FlexWrap;
import com.melvatro.html.doc.CssStyle.FloatSide;
import com.melvatro.html.doc.CssStyle.ItemPosition;
import com.melvatro.html.doc.CssStyle.TextAlign;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.ElementMeasures;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.StyledElement;
import com.melvatro.html.doc.elements.TextElement;
import com.melvatro.html.doc.render.Node.RenderContext;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Canvas.BoxKind;
import com.melvatro.html.doc.render.to.Canvas.PageCut;
import com.melvatro.html.doc.render.to.PageWriter;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.MarginValues;
import com.melvatro.html.doc.util.Measure;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.doc.util.Span;
import com.melvatro.html.parser.TagName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RenderBox2 extends RenderBox implements LayoutItem {
    public static final float UNIT = 1.0F;
    /**
     * Child nodes in the order addChild kept them; null until the first child is added, which
     * getChildCount and isEmptyBox read as no children. render lays them out in this order.
     */
    protected ArrayList<Node> children;
    protected LineBox pendingLine;
    /**
     * Lines built by the last render, top to bottom except in reversed flex layouts; render clears
     * and refills this list, so no line from an earlier layout remains. Block children sit in
     * TableRowBox lines of their own.
     */
    protected ArrayList<LineBox> lines;
    /**
     * Left floats placed by render, each with bounds in content coordinates; getFloatBounds,
     * createLineSlot and computeLineEnd read them to narrow lines and extend the content height.
     * Once created the list stays non-null, and render and clearLayout only empty it.
     */
    protected ArrayList<BoxWrapper> leftFloats;
    /**
     * Right floats, kept like leftFloats; a wrapper's x is the float's left edge, which
     * getFloatBounds uses as the right limit of the free span.
     */
    protected ArrayList<BoxWrapper> rightFloats;
    /**
     * Absolute boxes whose positioned ancestor is this box, as chosen by addAbsoluteBox; render
     * lays them out and sorts them by ascending zIndex, and paint draws the negative ones before
     * the lines and the others after them.
     */
    protected ArrayList<AbsoluteBox> absoluteBoxes;
    /**
     * Number of upward probes, one unit apart, that createLineSlot makes after finding a lower
     * position where a line fits; also passed to openCellTag.
     */
    private float searchSteps = 20.0F;
    /**
     * Bottom of the laid-out content: the end of the last line or of the lowest float, and for the
     * root also getMaxDepth; render compares it with height to decide growth and verticalShift.
     */
    protected float contentHeight;
    /**
     * -1 marks the depth as not computed; getMaxDepth fills it, and finishLayout and resetLayout
     * clear it, so it only holds between layouts.
     */
    protected int cachedMaxDepth = -1;
    /**
     * Horizontal position given by setOriginX; paint, isInvisible and the page methods push it,
     * with getRemainingHeight, as the box's first offset.
     */
    protected float originX;
    /**
     * Downward shift of all lines when the box is taller than its content and aligned to the
     * middle or bottom; pushed as an offset before lines are painted and added by getContentTop.
     */
    protected int verticalShift;
    /**
     * Negative means not computed. computeContentWidth reuses values of 0 and up,
     * getPreferredWidth only positive ones, and only for the width it measured at (preferredFor);
     * resetLayout clears the first but not the second.
     */
    protected int cachedContentWidth = -32768;
    protected int cachedPreferredWidth = -32768;
    /**
     * Canvas width cachedPreferredWidth was measured at; a call with any other width lays the box
     * out again.
     */
    private float preferredFor;
    /**
     * With lastKey and lastMode, the input of the last render that finished; render returns DONE
     * at once when width, mode and key all match. render resets it to this start value and
     * lastMode to null before laying out and sets them only at its end, so an early return or an
     * exception leaves no match.
     */
    private float lastOuterWidth = -163840.0F;
    private float lastKey = -163840.0F;
    private RenderContext lastMode;
    /**
     * Passed to each temporary Canvas built by getPreferredWidth and applyWidth.
     */
    protected boolean inline;

    public RenderBox2(ElementNode element) {
        super(element);
    }

    @Override
    public boolean isInline() {
        return inline;
    }

    @Override
    public Node setInline(boolean inline) {
        this.inline = inline;
        return this;
    }

    protected int getExtraHeight() {
        return 0;
    }

    /**
     * Returns null past the end or with no children; a negative index is not checked and throws
     * from ArrayList.
     */
    @Override
    public Node getChild(int index) {
        if (children != null && children.size() > index) {
            return children.get(index);
        }
        return null;
    }

    /**
     * Returns the node when kept, or null when it is dropped: null nodes, elements with display
     * none, DetachedNode, RenderItem, BlockBox, FlowBox and CaptionRender are refused. Absolutely
     * positioned boxes are not added to children but handed to a positioned ancestor, and
     * OverflowHost boxes get a placeholder child added before them.
     */
    @Override
    public Node addChild(Node node) {
        // A node without an element is accepted; only a set element can exclude it through its
        // display.
        if (node != null && (node.element == null || node.element.getDisplay() != CssValue.NONE)) {
            if (!(node instanceof DetachedNode)) {
                if (!(node instanceof RenderItem) && !(node instanceof BlockBox) && !(node instanceof FlowBox)
                        && !(node instanceof CaptionRender)) {
                    // The AnonymousBox test stops recursion: the placeholder added below shares
                    // the absolute element and would otherwise be wrapped again. getRenderContext
                    // must be a Painter here, or the cast throws.
                    if (node.element != null && node.element.isAbsolutePosition() && node instanceof RenderBox
                            && !(node instanceof AnonymousBox)) {
                        AbsoluteBox absoluteBox = new AbsoluteBox((RenderBox) node, this);
                        ((Painter) getRenderContext()).registerAbsolute((RenderBox) node, absoluteBox);
                        addAbsoluteBox(absoluteBox);
                        // A non-floated absolute box leaves an AnonymousBox in the normal flow,
                        // owned by the box and linked to its AbsoluteBox; a floated one leaves
                        // nothing in the flow.
                        if (!node.element.isFloated()) {
                            AnonymousBox overflowBox = new AnonymousBox(node.element);
                            overflowBox.setOwner((RenderBox) node);
                            addChild(overflowBox);
                            absoluteBox.setOverflowBox(overflowBox);
                        }
                        return node;
                    }
                    // The placeholder goes through addChild first, so it comes before the host in
                    // children; both share the host's element.
                    if (node instanceof OverflowHost) {
                        AnonymousBox overflowBox = new AnonymousBox(node.element);
                        addChild(overflowBox);
                        ((OverflowHost) node).setOverflowBox(overflowBox);
                    }
                    if (children == null) {
                        children = new ArrayList<>();
                    }
                    children.add(node);
                    node.setParent(this);
                    return node;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    @Override
    public void moveLastChildToEnd(Node node) {
        if (node == null) {
            return;
        }
        // swaps the given node, when it is the last child, with its predecessor
        if (children != null && children.size() > 1 && children.get(children.size() - 1) == node) {
            children.remove(children.size() - 1);
            children.add(children.size() - 1, node);
        }
    }

    /**
     * Depth-first search for the box whose element is the parent of node's element: this box
     * answers before any child is searched, and only RenderBox children are entered. Returns null
     * for a null node, a node without element or no match.
     */
    @Override
    public RenderBox findBoxOf(Node node) {
        if (node != null && node.element != null) {
            if (node.element.getParent() == element) {
                return this;
            }
            if (children != null && !children.isEmpty()) {
                for (Node child : children) {
                    if (child instanceof RenderBox) {
                        RenderBox found = ((RenderBox) child).findBoxOf(node);
                        if (found != null) {
                            return found;
                        }
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Walks up the parent boxes until one is the root, absolute, relative or an OverflowHost,
     * stores the box there and returns that box; returns null when the chain ends without such a
     * box.
     */
    @Override
    public RenderBox2 addAbsoluteBox(AbsoluteBox absoluteBox) {
        if (!isRootBox() && !isAbsolute() && !isRelative() && !(this instanceof OverflowHost)) {
            return getParentBox() != null ? getParentBox().addAbsoluteBox(absoluteBox) : null;
        }
        if (absoluteBoxes == null) {
            absoluteBoxes = new ArrayList<>();
        }
        absoluteBoxes.add(absoluteBox);
        return this;
    }

    @Override
    public int getChildCount() {
        if (children == null) {
            return 0;
        }
        return children.size();
    }

    /**
     * Compares with getFirstBlock, so blank FloatBoxes before the first block do not keep a box
     * from counting as first.
     */
    @Override
    protected boolean isFirstChild(Node node) {
        return node == getFirstBlock();
    }

    /**
     * Skips leading blank FloatBoxes and returns the next child if it is a RenderBox; any other
     * child there ends the search with null. Example: children [blank FloatBox, text, div] give
     * null, while [blank FloatBox, div] give the div.
     */
    @Override
    protected RenderBox getFirstBlock() {
        int index = 0;
        while (index < getChildCount()) {
            Node child = children.get(index);
            if (child instanceof FloatBox && ((FloatBox) child).isBlank()) {
                index++;
                continue;
            }
            if (child instanceof RenderBox) {
                return (RenderBox) child;
            }
            break;
        }
        return null;
    }

    /**
     * Looks only at the sibling right after box: it is returned if it is a RenderBox, otherwise
     * null. A box not among the children also gives null.
     */
    @Override
    protected RenderBox findNextBlock(RenderBox box) {
        boolean found = false;
        for (int index = 0; index < getChildCount(); index++) {
            Node child = children.get(index);
            if (child == box) {
                found = true;
            } else if (found) {
                if (child instanceof RenderBox) {
                    return (RenderBox) child;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Mirror of findNextBlock: only the sibling right before box is considered.
     */
    @Override
    protected RenderBox findPreviousBlock(RenderBox box) {
        boolean found = false;
        for (int index = getChildCount() - 1; index >= 0; index--) {
            Node child = children.get(index);
            if (child == box) {
                found = true;
            } else if (found) {
                if (child instanceof RenderBox) {
                    return (RenderBox) child;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Mirror of getFirstBlock from the end: trailing blank FloatBoxes are skipped and the next
     * child must be a RenderBox, else null.
     */
    @Override
    protected RenderBox getLastBlock() {
        int index = getChildCount() - 1;
        while (index >= 0) {
            Node child = children.get(index);
            if (child instanceof FloatBox && ((FloatBox) child).isBlank()) {
                index--;
                continue;
            }
            if (child instanceof RenderBox) {
                return (RenderBox) child;
            }
            break;
        }
        return null;
    }

    /**
     * Identity with getLastBlock, so trailing blank FloatBoxes are ignored.
     */
    @Override
    protected boolean isLastBlock(Node node) {
        return node == getLastBlock();
    }

    /**
     * Identity test against the first line of the last render; false while no lines exist.
     * isLeadingLine and startsWithLine make the same test.
     */
    public boolean isFirstLine(LineBox line) {
        if (lines != null && !lines.isEmpty()) {
            return lines.get(0) == line;
        }
        return false;
    }

    /**
     * Lays this box out in MaxWidth mode on a throwaway canvas and caches the width rounded up, so
     * 120.2 becomes 121, for that canvas width. An IOException is ignored and the width reached so
     * far is used. A zero result is not cached.
     */
    @Override
    public int getPreferredWidth(float width) {
        if (cachedPreferredWidth > 0 && width == preferredFor) {
            return cachedPreferredWidth;
        }
        // The measuring canvas gets the real viewport height, the inline flag and the asked width,
        // so only the width differs from a page layout.
        float viewportHeight = element.getLayoutContext().getViewportHeight();
        Canvas saved = getRenderContext();
        Canvas measuring = new Canvas(null, null, width, viewportHeight, inline);
        // Children reach the canvas through the layout context, so the measuring canvas is swapped
        // in for the render and the saved one put back after; an IOException from render is caught
        // first, so the saved canvas is restored then too.
        getElement().getLayoutContext().setCanvas(measuring);
        try {
            render(RenderContext.MaxWidth);
        } catch (IOException e) {}
        getElement().getLayoutContext().setCanvas(saved);
        // After a MaxWidth render getWidth is the content width, without paddings, borders or
        // margins.
        cachedPreferredWidth = (int) Math.ceil(getWidth());
        preferredFor = width;
        return cachedPreferredWidth;
    }

    /**
     * Lays the box out for real at a given content width: on a canvas 32767 wide with width pushed
     * on it, in ApplyComputed mode. The caller's canvas is put back in every case, and an
     * IOException ends the call silently.
     */
    @Override
    public void applyWidth(float width) throws ForcedTerminationException {
        float viewportHeight = element.getLayoutContext().getViewportHeight();
        Canvas saved = getRenderContext();
        Canvas applying = new Canvas(null, null, 32767.0F, viewportHeight, inline);
        getElement().getLayoutContext().setCanvas(applying);
        applying.pushWidth(width);
        RenderContext mode = RenderContext.ApplyComputed;
        try {
            RenderResult result = render(mode);
            // content wider than the width (a word) asks for more and keeps no lines: it is laid
            // out again at the width it asks for, as the page is
            while (result != RenderResult.DONE && result.requiredWidth > applying.getClientWidth()) {
                applying.popWidth();
                applying.pushWidth(result.requiredWidth);
                result = render(mode);
            }
        } catch (IOException e) {
            return;
        } finally {
            // Pops whichever width is on top, the first one or the last widened one, since each
            // widening pops before it pushes.
            applying.popWidth();
            getElement().getLayoutContext().setCanvas(saved);
        }
    }

    /**
     * Content width plus the horizontal extras at the same width; example: content 200 and extras
     * 30 give 230. Uses the cached content width when there is one.
     */
    @Override
    public int getOuterWidth(float width) throws ForcedTerminationException {
        return computeContentWidth(width) + getMaxExtraWidth(width);
    }

    /**
     * Widest line after layout. Inline lines give getLineWidth; a block line gives its child's
     * full width, or the child's own width value plus its extras when larger, and OverflowHost
     * children add nothing. With no lines the inherited value is used.
     */
    @Override
    public float getWidthValue() throws ForcedTerminationException {
        if (lines != null && !lines.isEmpty()) {
            float width = 0.0F;
            for (LineBox line : lines) {
                if (line instanceof TableRowBox) {
                    LayoutItem item = ((TableRowBox) line).child;
                    if (item != null && !(item instanceof OverflowHost)) {
                        width = Math.max(width, item.getFullWidth());
                        if (item instanceof RenderBox) {
                            width = Math.max(width,
                                    ((RenderBox) item).getWidthValue()
                                    + ((RenderBox) item).getMaxExtraWidth(outerWidth));
                        }
                    }
                    continue;
                }
                width = Math.max(width, line.getLineWidth(outerWidth));
            }
            return width;
        }
        return super.getWidthValue();
    }

    /**
     * Clears the cached content width and the widths and depth of this box and, recursively, of
     * all RenderBox children. cachedPreferredWidth and the last-render guard stay, so a render
     * with the same width, mode and key still returns at once.
     */
    @Override
    public void resetLayout() {
        cachedContentWidth = -1;
        contentWidth = -1.0F;
        fullWidth = -1;
        cachedMaxDepth = -1;
        if (children != null) {
            for (Node child : children) {
                if (child instanceof RenderBox) {
                    ((RenderBox) child).resetLayout();
                }
            }
        }
    }

    protected boolean usesCustomLayout() {
        return false;
    }

    /**
     * Content width needed at the given available width, truncated to int and never negative. An
     * empty box takes its flex style's intrinsic width. Otherwise a set width, flex-basis or
     * min-width gives a base, and unless that width is fixed the children's outer widths raise it:
     * their sum in a non-wrapping flex container, else the widest. Results that depend on the
     * available width are returned but not cached.
     */
    @Override
    public int computeContentWidth(float width) throws ForcedTerminationException {
        if (cachedContentWidth >= 0) {
            return cachedContentWidth;
        }
        if (isEmptyBox()) {
            cachedContentWidth = (int) getFlexStyle().getIntrinsicWidth();
            return cachedContentWidth;
        }
        boolean uncached = false;
        float result = 0.0F;
        // With box-sizing border-box a declared width includes borders and paddings, so they are
        // subtracted; example: width 200 with 20 of extras gives 180.
        int borderBoxExtra = isBorderBox() ? getBorderBoxExtra(width) : 0;
        // A negative available width is treated as 0.
        float available = Math.max(0.0F, width);
        boolean fixedWidth = false;
        // Table cells skip the style width entirely; their width comes only from the children,
        // each measured against the full available width.
        if (!isTableCell()) {
            Measure measure = getMeasure();
            // A percentage or missing width depends on the available width, so the result must not
            // be cached.
            if (measure.isUndefined() || measure.isPercent()) {
                uncached = true;
            }
            if (hasFlexParent()) {
                Measure basis = getFlexStyle().getFlexBasis();
                // A growing flex item ignores its width and basis: it is measured as auto, from
                // its children.
                if (getFlexStyle().getFlexGrow().resolve(1.0F, element) > 0.0F) {
                    uncached = true;
                    measure = Measure.AUTO;
                } else if (!basis.isUndefined()) {
                    // A zero basis is replaced by 0.001, which then resolves below as a set width;
                    // the result is not cached.
                    if (basis.isZero()) {
                        basis = Measure.fromValue(0.001F);
                        uncached = true;
                    }
                    if (basis.isPercent()) {
                        uncached = true;
                    }
                    measure = basis;
                } else if (measure.isPercent() && isInFlexRow()) {
                    uncached = true;
                    measure = Measure.AUTO;
                }
            }
            // Only non-auto, non-percent widths reach this branch, so fixedWidth becomes true here
            // and the children are then consulted only for table cells.
            if (!measure.isAuto() && !measure.isPercent()) {
                fixedWidth = !measure.isPercent();
                result = measure.resolve(available, element) - borderBoxExtra;
            } else if (isRootBox()) {
                result = (int) available - getMaxExtraWidth(available);
            } else if (!measure.isPercent() && !measure.isAuto() && !isFlowAllowed() && !getParentBox().isTableCell()) {
                result = (int) available - getMaxExtraWidth(available);
            }
            Measure minMeasure = getMinMeasure();
            // A min-width makes the result the larger of the fixed width, or else of the available
            // width, and the min-width. Example: available 300 with min-width 200 gives 300, and a
            // fixed width 100 with min-width 50 stays 100.
            if (!minMeasure.isUndefined() && (minMeasure.getValue() > 0.0F || minMeasure.isPercent())) {
                result = (int) Math.max(fixedWidth ? result : available,
                        minMeasure.resolve(available, element) - borderBoxExtra);
                // Once a min-width applies the width counts as fixed unless the min-width is a
                // percentage; a percentage min-width in a flex row also leaves the result
                // uncached.
                fixedWidth = !minMeasure.isPercent();
                if (hasFlexParent() && minMeasure.isPercent() && isInFlexRow()) {
                    uncached = true;
                }
            }
            if (result > 0.0F) {
                available = result;
            }
        }
        if (children != null && (isTableCell() || !fixedWidth)) {
            Iterator<Node> iterator = children.iterator();
            // Example: items of outer width 100 and 150 with a base result of 200 give max(200,
            // 250) = 250; a table cell measures each item against its available width instead of
            // the base.
            if (isFlexContainer() && getFlexStyle().getFlexWrap() == FlexWrap.FlexNoWrap) {
                // a non-wrapping flex row needs the sum of its items
                float sum = 0.0F;
                while (iterator.hasNext()) {
                    sum += iterator.next().getOuterWidth(isTableCell() ? available : result);
                }
                result = Math.max(result, sum);
            } else {
                // Every child is measured against the base result captured before the loop, not
                // against the growing maximum; the widest outer width wins.
                float limit = result;
                while (iterator.hasNext()) {
                    result = Math.max(result, iterator.next().getOuterWidth(isTableCell() ? available : limit));
                }
            }
        }
        // Negative results clamp to 0 before caching and returning.
        float clamped = Math.max(0.0F, result);
        if (!uncached) {
            cachedContentWidth = (int) clamped;
        }
        return (int) clamped;
    }

    /**
     * Collects anchors and boxes into map from left floats, then right floats, then lines, each
     * recursing into its own content; absolute boxes are not visited here.
     */
    @Override
    public void collectBoxes(Map<String, Node> map) {
        if (leftFloats != null) {
            for (BoxWrapper wrapper : leftFloats) {
                collectAnchors(map, wrapper);
                wrapper.collectBoxes(map);
            }
        }
        if (rightFloats != null) {
            for (BoxWrapper wrapper : rightFloats) {
                collectAnchors(map, wrapper);
                wrapper.collectBoxes(map);
            }
        }
        if (lines != null) {
            for (LineBox line : lines) {
                collectAnchors(map, line);
                line.collectBoxes(map);
            }
        }
    }

    /**
     * Returns the slot (x, y and width, height 0) for the next line below lastLine, moved down
     * past floats until the requested width fits. With no lines and no floats yet it is the full
     * line width at the top. A clearMode above 0 asks for the full width, and the returned width
     * is the free span found, which can exceed the request.
     */
    private Bounds createLineSlot(float width, LineBox lastLine, int clearMode) {
        // The line width is the content width, capped by the outer width minus extras.
        float lineMaxWidth = Math.min(contentWidth, outerWidth - getMaxExtraWidth(outerWidth));
        if (lines != null && !lines.isEmpty() || leftFloats != null && !leftFloats.isEmpty()
                || rightFloats != null && !rightFloats.isEmpty()) {
            if (clearMode > 0) {
                width = lineMaxWidth;
            }
            // The downward search moves by the element's indent, at least 1 unit.
            float step = Math.max(1.0F, element.getIndent());
            float y = lastLine == null ? 0.0F : lastLine.bounds.getY() + lastLine.getHeight();
            // If the newest float still belongs to lastLine, the next line starts no higher than
            // that float's top.
            if (leftFloats != null && !leftFloats.isEmpty()) {
                BoxWrapper wrapper = leftFloats.get(leftFloats.size() - 1);
                if (wrapper.line == lastLine) {
                    y = Math.max(y, wrapper.bounds.getY());
                }
            }
            if (rightFloats != null && !rightFloats.isEmpty()) {
                BoxWrapper wrapper = rightFloats.get(rightFloats.size() - 1);
                if (wrapper.line == lastLine) {
                    y = Math.max(y, wrapper.bounds.getY());
                }
            }
            // The request is clamped into 1 to the line width, so the downward search ends: past
            // every float the free span equals the full line width.
            if (width < 0.0F) {
                width = 1.0F;
            }
            if (width > lineMaxWidth) {
                width = lineMaxWidth;
            }
            Span span = getFloatBounds(y);
            float start = span.start;
            float free = Math.max(0.0F, span.end - start);
            float lineStart = start;
            float lineWidth = free;
            if (free < width) {
                // move down past the floats until the requested width fits
                float nextStart;
                float nextFree;
                // Example: step 10, a float ending at y 35 and a full-width request: y tries 10,
                // 20 and 30 and fits at 40; the back-off then probes from 49 (one step up plus
                // searchSteps - 1) downward to 35, which the float still covers, so the line
                // starts at 36.
                do {
                    y += step;
                    Span next = getFloatBounds(y);
                    nextStart = next.start;
                    nextFree = Math.max(0.0F, next.end - nextStart);
                } while (nextFree < width);
                lineStart = nextStart;
                lineWidth = nextFree;
                // then step back to the highest position that still fits
                for (float offsetY = searchSteps - 1.0F; offsetY >= 0.0F; offsetY -= 1.0F) {
                    Span probe = getFloatBounds(y - step + offsetY);
                    float probeStart = probe.start;
                    // Each fitting probe replaces lineStart and lineWidth, so the slot keeps the
                    // free span of the highest fitting probe.
                    float probeFree = probe.end - probeStart;
                    if (probeFree < width) {
                        y = y - step + offsetY + 1.0F;
                        break;
                    }
                    lineStart = probeStart;
                    lineWidth = probeFree;
                }
            }
            return new Bounds(lineStart, y, lineWidth, 0.0F);
        }
        return new Bounds(0.0F, 0.0F, lineMaxWidth, 0.0F);
    }

    /**
     * Free horizontal span at height y: it starts at the right edge of the furthest left float
     * covering y and ends at the left edge of the nearest right float covering y, both float edges
     * inclusive. Example: a left float at x 0 of full width 120 and a right float at x 500 in a
     * 600 wide box give 120 to 500.
     */
    private Span getFloatBounds(float y) {
        float left = 0.0F;
        float right = Math.min(contentWidth, outerWidth - getMaxExtraWidth(outerWidth));
        if (leftFloats != null) {
            for (BoxWrapper wrapper : leftFloats) {
                if (y >= wrapper.bounds.getY() && y <= wrapper.bounds.getY() + wrapper.bounds.getHeight()) {
                    left = Math.max(left, wrapper.bounds.getX() + wrapper.getFullWidth());
                }
            }
        }
        if (rightFloats != null) {
            for (BoxWrapper wrapper : rightFloats) {
                if (y >= wrapper.bounds.getY() && y <= wrapper.bounds.getY() + wrapper.bounds.getHeight()) {
                    right = Math.min(right, wrapper.bounds.getX());
                }
            }
        }
        return new Span(Math.max(0.0F, left), right);
    }

    /**
     * Clears every line and float box, then empties the line and float lists; children and
     * absolute boxes stay.
     */
    @Override
    public void clearLayout() {
        if (lines != null) {
            for (LineBox line : lines) {
                line.clearLayout();
            }
            lines.clear();
        }
        if (leftFloats != null) {
            for (BoxWrapper wrapper : leftFloats) {
                wrapper.box.clearLayout();
            }
            leftFloats.clear();
        }
        if (rightFloats != null) {
            for (BoxWrapper wrapper : rightFloats) {
                wrapper.box.clearLayout();
            }
            rightFloats.clear();
        }
    }

    /**
     * Extras are taken at the outer width of the last layout, not at fullWidth; example: 300 with
     * 20 of extras gives a content width of 280.
     */
    @Override
    public void setAvailableWidth(int fullWidth) {
        this.fullWidth = fullWidth;
        contentWidth = fullWidth - getMaxExtraWidth(outerWidth);
    }

    /**
     * Lays the box and its children out in MaxWidth, MinWidth, ApplyComputed or AlignPercentual
     * mode on the current canvas: it resolves the content width, flows every child into lines and
     * floats, then sets height, margins and absolute boxes. Returns DONE, or, when the content
     * needs more width than offered and overflow is not allowed, a RenderResult whose
     * requiredWidth includes this box's paddings; each such return pops the offsets pushed so far.
     */
    @Override
    public RenderResult render(RenderContext mode) throws IOException {
        Canvas canvas = getRenderContext();
        canvas.checkInterrupted();
        // An empty box has no lines to build in ApplyComputed, so the call ends without touching
        // offsets or sizes.
        if (isEmptyBox() && mode == RenderContext.ApplyComputed) {
            return RenderResult.DONE;
        }
        float clientWidth = canvas.getClientWidth();
        // The key stands for the height input: the canvas' available height, or the reference
        // box's height without its vertical extras.
        int key = referenceBox == null ? (int) canvas.getAvailableHeight()
                : referenceBox.height - referenceBox.getVerticalExtra(clientWidth);
        // skip a layout that was already done with the same input
        if (clientWidth == lastOuterWidth && lastMode == mode && lastKey == key) {
            return RenderResult.DONE;
        }
        // The guard is reset before layout and refilled only at the very end, so an early return
        // or an exception forces a full layout next time.
        lastOuterWidth = -163840.0F;
        lastKey = key;
        lastMode = null;
        // Page breaks are handled before this box's offsets are pushed.
        handlePageBreaks(canvas);
        outerWidth = (int) clientWidth;
        height = 0;
        // AlignPercentual keeps the height and available height of the earlier pass; other modes
        // start from the style height set by updateHeight.
        if (mode != RenderContext.AlignPercentual) {
            availableHeight = (int) canvas.getAvailableHeight();
            updateHeight(canvas);
            contentHeight = height;
        }
        // A non-positive availableHeight falls back to the canvas' available height; maxHeight
        // resolves vertical values below.
        float maxHeight = availableHeight <= 0 ? (float) (int) canvas.getAvailableHeight() : availableHeight;
        offset = new Point(getLeftOffset(clientWidth), getTopOffset(maxHeight));
        // The relative offset is pushed under the box offset; both are popped in reverse order
        // once the lines are built, or before an early return.
        if (!isTableCell() && isRelative()) {
            int left = element.getStyle().getLength("left").resolve(clientWidth, element);
            int top = element.getStyle().getLength("top").resolve(maxHeight, element);
            canvas.pushOffset(new Point(left, top));
        }
        canvas.pushOffset(offset);
        if (mode == RenderContext.ApplyComputed) {
            cachedAscent = -32768;
            cachedDescent = -32768;
        }
        // Horizontal extras of the box, used to turn outer widths into content widths and back.
        int paddings = getMaxExtraWidth(clientWidth);
        boolean borderBox = isBorderBox();
        // With border-box the style height includes vertical borders and paddings, so they come
        // off contentHeight.
        if (borderBox) {
            int verticalExtra = getVerticalExtra(maxHeight);
            contentHeight = Math.max(0.0F, contentHeight - verticalExtra);
        }
        boolean allowOverflow = canvas.allowOverflow;
        boolean stretch = true;
        float lineMaxWidth = Math.max(0, outerWidth - paddings);
        if (lineMaxWidth < 1.0F && !isTableCell()) {
            if (!allowOverflow) {
                return popOffsets(canvas, new RenderResult(1.0F + paddings));
            }
            lineMaxWidth = 1.0F;
        }
        // minContent stays -1 unless a width sets it; the root starts with the full line width.
        float minContent = isRootBox() ? lineMaxWidth : -1.0F;
        float maxContent = -1.0F;
        boolean autosized = false;
        boolean split = false;
        Measure measure = getMeasure();
        // unlimited means the width comes from the content: shrink-to-fit boxes and MaxWidth
        // measuring.
        boolean unlimited = isFlowAllowed() || mode == RenderContext.MaxWidth;
        if (!measure.isUndefined() || isRootBox()) {
            stretch = false;
        }
        // For a non-flex-item, non-absolute, non-cell box outside MinWidth, an auto width marks
        // the box autosized unless its width comes from the content.
        if (mode != RenderContext.MinWidth && !hasFlexParent() && !isAbsolute() && !isTableCell()) {
            if (measure.isPercent() && isColumnFlex()) {
                unlimited = true;
                stretch = isFloated();
            }
            if (measure.isAuto()) {
                autosized = !unlimited;
                measure = Measure.AUTO;
            }
        }
        // A flex-basis replaces the width; a zero basis becomes 0.001 and lets the item stretch.
        if (hasFlexParent()) {
            Measure basis = getFlexStyle().getFlexBasis();
            if (!basis.isUndefined()) {
                stretch = false;
                if (basis.isZero()) {
                    basis = Measure.fromValue(0.001F);
                    stretch = true;
                }
                measure = basis;
                autosized = false;
            }
        }
        // An autosized box, or an in-flow auto-width block whose flex parent, if any, is a column,
        // gets a fixed width: the outer width minus its horizontal extras, or minus only its left
        // and right paddings with border-box. Example: outer 600 with 40 of extras gives 560.
        if (autosized || !split && !unlimited && !isTableCell() && this instanceof RenderBox2 && measure.isAuto()
                && (!hasFlexParent() || getParentBox().getFlexStyle().isColumn()) && !isInlineBlock() && !isAbsolute()) {
            int extra = !borderBox ? paddings : getPaddingLeftValue() + getPaddingRightValue();
            measure = Measure.create(Measure.Type.Fixed, (float) outerWidth - extra);
        }
        float minWidth = 0.0F;
        // ApplyComputed for a box whose width is not taken from content, or a table cell: a set
        // width narrows the client width but never widens it, and the content width becomes the
        // client width minus extras. Example: client 500, width 300 and 20 of extras give 280.
        if (mode == RenderContext.ApplyComputed && (!unlimited || isTableCell())) {
            float spacing = borderBox ? getBorderSpacing(outerWidth) : 0;
            if (!measure.isAuto() && measure != Measure.CONTENT && !measure.isPercent() && !isTableCell()) {
                clientWidth = Math.min(Math.max(0.0F, measure.resolve(clientWidth, element) - spacing), clientWidth);
            }
            int extra = paddings;
            stretch = true;
            maxContent = clientWidth - extra;
            this.contentWidth = clientWidth - extra;
        } else {
            // Above an outer width of 16383 a percentage width stretches instead of being
            // resolved.
            if (outerWidth > 16383 && measure.isPercent()) {
                stretch = true;
            } else if (!isTableCell() && !measure.isUndefined()) {
                // A CONTENT width on a block takes the canvas' stretch width as its content, line
                // and maximum width.
                if (measure == Measure.CONTENT && isBlockDisplay(getDisplayValue())) {
                    minContent = canvas.getStretchWidth();
                    lineMaxWidth = minContent;
                    maxContent = minContent;
                } else {
                    float spacing = borderBox ? getBorderSpacing(outerWidth) : 0;
                    // A percentage width on a flex item or the root subtracts all horizontal
                    // extras; otherwise only the border-box spacing is subtracted.
                    if (hasFlexParent() && measure.isPercent() || isRootBox() && measure.isPercent()) {
                        spacing = paddings;
                    }
                    // A percentage width never goes below the content's own width. Example: 50% of
                    // 400 is 200, but content needing 260 gives 260; with a 240 line width and
                    // overflow off the box returns 260 plus its extras.
                    float resolved = Math.max(measure.isPercent() ? computeContentWidth(clientWidth) : 0.0F,
                            measure.resolve(clientWidth, element) - spacing);
                    minContent = resolved;
                    if (resolved > lineMaxWidth) {
                        if (!allowOverflow) {
                            return popOffsets(canvas, new RenderResult(resolved + paddings));
                        }
                        lineMaxWidth = resolved;
                        if (resolved > 0.0F && !measure.isPercent()) {
                            outerWidth = Math.max(outerWidth, (int) resolved);
                        }
                    } else if (resolved > 0.0F && !measure.isPercent() && !measure.isRelativeUnit()) {
                        // A smaller fixed, non-relative width narrows the lines; outerWidth only
                        // grows here, never shrinks.
                        lineMaxWidth = resolved;
                        outerWidth = Math.max(outerWidth, (int) resolved);
                    }
                }
            }
            Measure maxMeasure = getMaxMeasure();
            // A max-width caps the line width and, when it does, allows overflow for the rest of
            // this layout, so a wider child no longer makes the box return early.
            if (!isTableCell() && !maxMeasure.isUndefined()) {
                maxContent = maxMeasure.resolve(clientWidth, element);
                if (maxContent > 0.0F) {
                    maxContent -= isBorderBox() ? getBorderSpacing(clientWidth) : 0;
                }
                if (maxContent > 0.0F && lineMaxWidth > maxContent) {
                    lineMaxWidth = maxContent;
                    allowOverflow = true;
                }
            }
            // A min-width widens the line width, returning early when that exceeds it and overflow
            // is off, and lifts a smaller max-width up to itself.
            Measure minMeasure = getMinMeasure();
            if (!minMeasure.isAuto()) {
                minWidth = minMeasure.resolve(clientWidth, element);
                if (minWidth > 0.0F) {
                    minWidth -= isBorderBox() ? getBorderSpacing(clientWidth) : 0;
                }
                if (minWidth > 0.0F) {
                    if (minWidth > lineMaxWidth) {
                        if (!allowOverflow) {
                            return popOffsets(canvas, new RenderResult(minWidth + paddings));
                        }
                        lineMaxWidth = minWidth;
                    }
                    if (maxContent > 0.0F && minWidth > maxContent) {
                        maxContent = minWidth;
                    }
                }
            }
            // A shrink-to-fit box needs at least its intrinsic content width on each line.
            if (this instanceof ShrinkToFitBox) {
                float intrinsic = computeContentWidth(clientWidth);
                if (intrinsic > lineMaxWidth) {
                    if (!allowOverflow) {
                        return popOffsets(canvas, new RenderResult(intrinsic + paddings));
                    }
                    lineMaxWidth = intrinsic;
                }
            }
            // A width set above becomes the content width; otherwise the line width does, except
            // in ApplyComputed for unlimited boxes inside a RenderItem, which keep the content
            // width already set.
            if (minContent >= 0.0F && !isTableCell()) {
                this.contentWidth = minContent;
            } else if (!(getParentBox() instanceof RenderItem) || mode != RenderContext.ApplyComputed || !unlimited) {
                this.contentWidth = lineMaxWidth;
            }
        }
        // This fullWidth is provisional; it is set again after shrinking and once margins are
        // resolved.
        fullWidth = (int) this.contentWidth + paddings;
        // Floats and lines of any earlier layout are dropped; the lists themselves are reused.
        if (leftFloats != null) {
            leftFloats.clear();
        }
        if (rightFloats != null) {
            rightFloats.clear();
        }
        if (lines != null) {
            lines.clear();
        } else {
            lines = new ArrayList<>();
        }
        Iterator<Node> iterator = children == null ? null : children.iterator();
        float widest = 0.0F;
        float lineExtent = 0.0F;
        // Pre-pass over the children's content widths when no width was set, or for shrink-to-fit:
        // a child wider than the content makes the box return its need (no overflow, not root), is
        // capped at max-width, or widens a shrink-to-fit box. Example: content 300, a child
        // needing 350, 20 of extras and outer 320: 370 exceeds 320, so the box returns 370.
        if (minContent < 0.0F || this instanceof ShrinkToFitBox) {
            while (iterator != null && iterator.hasNext()) {
                Node child = iterator.next();
                widest = Math.max(widest, child.computeContentWidth(clientWidth));
                if (widest > this.contentWidth) {
                    if (widest + paddings > outerWidth && !allowOverflow && !isRootBox()) {
                        child.discardLayout();
                        return popOffsets(canvas, new RenderResult(widest + paddings));
                    }
                    if (maxContent > 0.0F && widest > maxContent) {
                        this.contentWidth = maxContent;
                        continue;
                    }
                    if (this instanceof ShrinkToFitBox) {
                        this.contentWidth = widest;
                    }
                }
            }
        }
        TextAlign textAlign = element.getTextAlign();
        LineBox currentLine = null;
        // bottom margin of the previous block, kept for collapsing with the next top margin
        float collapsibleMargin = !isRootBox() && getTopBorderAndPadding(maxHeight) == 0 ? getMarginTop(maxHeight) : -32768.0F;
        Iterator<Node> childIterator = children == null ? null : children.iterator();
        // Main pass: each child is a forced break, inline content, a float, an item on the current
        // line, or a block child on its own TableRowBox line.
        while (childIterator != null && childIterator.hasNext()) {
            canvas.checkInterrupted();
            Node child = childIterator.next();
            // Children measure their minimum width against this box's own percentage or relative
            // width when it has one, else against the client width.
            float measureWidth = clientWidth;
            Measure ownMeasure = getMeasure();
            if (ownMeasure.isPercent() || ownMeasure.isRelativeUnit()) {
                measureWidth = ownMeasure.resolve(clientWidth, getElement());
            }
            // Used after a block child as the width asked for the following line.
            float childMinWidth = child.computeContentWidth(measureWidth);
            FloatSide floatSide = child.getFloatSide();
            CssValue display = child.getDisplayValue();
            CssValue clear = child.getClearValue();
            // clear gives left 1, right 2 and both 3; createLineSlot takes any value above 0 as a
            // request for the full line width.
            int clearMode = (clear == CssValue.LEFT ? 1 : 0) | (clear == CssValue.RIGHT ? 2 : 0)
                    | (clear == CssValue.BOTH ? 3 : 0);
            // Clearing floats: lineEnd rises to the bottom of every float on a cleared side, and
            // only when that lies below the current line's end does a new full-width line start
            // there.
            int lineEnd = computeLineEnd(currentLine);
            int initialEnd = lineEnd;
            boolean pastFloats = false;
            if (leftFloats != null && (clear == CssValue.LEFT || clear == CssValue.BOTH)) {
                for (BoxWrapper wrapper : leftFloats) {
                    lineEnd = Math.max(lineEnd, (int) wrapper.bounds.getY() + (int) wrapper.bounds.getHeight());
                    pastFloats = true;
                }
            }
            if (rightFloats != null && (clear == CssValue.RIGHT || clear == CssValue.BOTH)) {
                for (BoxWrapper wrapper : rightFloats) {
                    lineEnd = Math.max(lineEnd, (int) wrapper.bounds.getY() + (int) wrapper.bounds.getHeight());
                    pastFloats = true;
                }
            }
            if (pastFloats && lineEnd > initialEnd) {
                if (currentLine != null) {
                    currentLine.finish(child);
                }
                currentLine = createLine(this, new Bounds(0.0F, lineEnd, this.contentWidth, -1.0F), allowOverflow, clearMode);
                lines.add(currentLine);
                lineExtent = maxLineExtent(lineExtent, currentLine);
                positionFloats(currentLine);
            }
            // The first line is created at the top; a list item puts its marker on it.
            if (currentLine == null) {
                currentLine = createLine(this, new Bounds(0.0F, 0.0F, this.contentWidth, -1.0F), allowOverflow, clearMode);
                lines.add(currentLine);
                if (this instanceof ListItemBox && lines.size() == 1) {
                    ListItemBox listItem = (ListItemBox) this;
                    // An inside marker takes room on the first line: an image scaled to the font
                    // height, a spacer one line height wide for UL, or the marker text with a
                    // trailing space.
                    if ((element == null ? null : element.getStyle().getValue("list-style-position"))
                            == CssValue.INSIDE) {
                        if (listItem.markerImage != null) {
                            int imageWidth = listItem.markerImage.getWidth();
                            int imageHeight = listItem.markerImage.getHeight();
                            // Example: an image 40 wide and 20 high has ratio 0.5; with a font
                            // height of 12 it is taller, so its width becomes 12 / 0.5 = 24, and
                            // the spacer adds a quarter of the line height.
                            float ratio = 1.0F;
                            if (imageWidth > 0) {
                                ratio = (float) imageHeight / imageWidth;
                            }
                            if (imageHeight > element.getFontHeight()) {
                                imageWidth = (int) ((int) element.getFontHeight() / ratio);
                            }
                            currentLine.add((Node) new SpacerItem(currentLine, imageWidth + getLineHeight() / 4.0F,
                                    (int) getLineHeight()), canvas);
                        } else if (element != null && element.getParent() != null) {
                            if (element.getParent().getTagName() == TagName.UL) {
                                currentLine.add((Node) new SpacerItem(currentLine, getLineHeight(), (int) getLineHeight()),
                                        canvas);
                            } else {
                                String markerText = listItem.markerText;
                                if (markerText != null) {
                                    int textWidth = (int) element.getFont().stringWidth(markerText + " ",
                                            canvas.getFontContext());
                                    currentLine.add((Node) new TextNodeRender(element, this, currentLine, markerText, textWidth),
                                            canvas);
                                }
                            }
                        }
                    } else {
                        // An outside marker takes no room on the line: its spacer, as wide as the
                        // marker, draws it that far left of the line, in the item's margin.
                        SpacerItem marker = new SpacerItem(currentLine, listItem.markerImage != null
                                ? listItem.markerImage.getWidth() * getLineHeight() / listItem.markerImage.getHeight() + getLineHeight() / 4.0F
                                : listItem.markerText != null ? element.getFont().stringWidth(listItem.markerText + " ", canvas.getFontContext())
                                : getLineHeight(), (int) getLineHeight());
                        marker.outside = true;
                        currentLine.add((Node) marker, canvas);
                    }
                }
            }
            // A full line is finished and a new one started before the child, except in a
            // non-wrapping flex container; a Marker arriving at a full line needs no further
            // break.
            if (currentLine.remainingWidth <= 0
                    && (!isFlexContainer() || getFlexStyle().getFlexWrap() != FlexWrap.FlexNoWrap)) {
                currentLine.finish(child);
                lineExtent = maxLineExtent(lineExtent, currentLine);
                currentLine = createLine(this, createLineSlot(1.0F, currentLine, clearMode), allowOverflow, clearMode);
                lines.add(currentLine);
                if (child instanceof Marker) {
                    continue;
                }
            }
            // A Marker forces a break: an empty trailing line, when not the only one, is dropped
            // and the line before it closed instead, and the new line gets an empty text node.
            if (child instanceof Marker) {
                collapsibleMargin = -32768.0F;
                if (currentLine.isEmpty() && lines.size() > 1) {
                    lines.remove(lines.size() - 1);
                    currentLine = lines.get(lines.size() - 1);
                }
                currentLine.close();
                currentLine.finish(child);
                currentLine = createLine(this, createLineSlot(0.0F, currentLine, clearMode), allowOverflow, clearMode);
                lines.add(currentLine);
                currentLine.add((Node) new TextNodeRender(child.getElement(), this, currentLine, "", 0.0F), canvas);
                lineExtent = maxLineExtent(lineExtent, currentLine);
                positionFloats(currentLine);
                continue;
            }
            // FloatBox content flows along lines and may split: after each partial add a new line
            // is made for the width the remaining part needs, and adding resumes from the returned
            // position.
            if (child instanceof FloatBox) {
                // When the only lines are an empty first line and its continuation, that
                // continuation is finished and a new line begins for this child.
                if (lines.size() == 2 && lines.get(0).isEmpty() && lines.get(1).continues(lines.get(0))) {
                    currentLine.finish(child);
                    Bounds slot = createLineSlot(1.0F, currentLine, clearMode);
                    lineExtent = maxLineExtent(lineExtent, currentLine);
                    LayoutItem last = currentLine.getLastItem();
                    // Under justify, the last text of a line that ends here is not stretched.
                    if (textAlign == TextAlign.Justify && last instanceof TextNode) {
                        ((TextNode) last).stretchable = false;
                    }
                    currentLine = createLine(this, slot, allowOverflow, clearMode);
                    lines.add(currentLine);
                }
                collapsibleMargin = -32768.0F;
                RenderResult result = currentLine.add(child, canvas);
                lineExtent = maxLineExtent(lineExtent, currentLine);
                positionFloats(currentLine);
                while (result != RenderResult.DONE) {
                    canvas.checkInterrupted();
                    if (result.split || result.requiredWidth != 0.0F) {
                        float remainder = ((FloatBox) child).getRemainderWidth(result.position, canvas.getFontContext());
                        LayoutItem last = currentLine.getLastItem();
                        if (textAlign == TextAlign.Justify && last instanceof TextNode) {
                            ((TextNode) last).stretchable = false;
                        }
                        currentLine.finish(child);
                        currentLine = createLine(this, createLineSlot(remainder, currentLine, clearMode), allowOverflow,
                                clearMode);
                        lines.add(currentLine);
                    }
                    result = currentLine.add(child, result.position, canvas);
                    lineExtent = maxLineExtent(lineExtent, currentLine);
                    positionFloats(currentLine);
                }
                continue;
            }
            // Left float: laid out with overflow allowed at the content width. If it does not fit
            // the remaining width and this is not the untouched first line, it is laid out again
            // in a slot found lower by createLineSlot; otherwise it sits at the line's start and
            // the line moves right by its width.
            if (!isFlexContainer() && floatSide == FloatSide.Left) {
                if (leftFloats == null) {
                    leftFloats = new ArrayList<>();
                }
                BoxWrapper wrapper = new BoxWrapper(child, currentLine);
                wrapper.setLineWidth(currentLine.outerWidth);
                leftFloats.add(wrapper);
                canvas.allowOverflow = true;
                canvas.pushWidth(this.contentWidth);
                child.render(mode);
                canvas.popWidth();
                float floatWidth = wrapper.getFullWidth();
                if (!(currentLine.remainingWidth >= floatWidth)
                        && (lines.get(0) != currentLine || currentLine.remainingWidth != currentLine.outerWidth)) {
                    Bounds slot = createLineSlot(floatWidth, currentLine, clearMode);
                    canvas.pushWidth(slot.getWidth());
                    child.render(mode);
                    canvas.popWidth();
                    currentLine.remainingWidth = (int) (currentLine.remainingWidth - wrapper.getFullWidth());
                    wrapper.bounds.setX(slot.getX());
                    wrapper.bounds.setY(slot.getY());
                    lineExtent = Math.max(lineExtent, ((RenderBox) child).getFullWidth());
                } else {
                    currentLine.remainingWidth = (int) (currentLine.remainingWidth - wrapper.getFullWidth());
                    // A null line keeps positionFloats from moving the float below this line and
                    // keeps createLineSlot from starting the next line at its top.
                    wrapper.line = null;
                    wrapper.bounds.setX(currentLine.bounds.getX());
                    wrapper.bounds.setY(currentLine.bounds.getY());
                    currentLine.bounds.shiftX(Math.max(0.0F, wrapper.getFullWidth()));
                    lineExtent = Math.max(lineExtent, currentLine.bounds.getX());
                }
                canvas.allowOverflow = allowOverflow;
                // An auto-width float with percentage-width children is laid out again, in
                // MinWidth or AlignPercentual, at the width those percentages imply when larger
                // than its own; example: a 50% child laid out at 120 implies 240.
                if (child.getMeasure().isAuto() && child instanceof RenderBox2) {
                    float percentWidth = ((RenderBox2) child).getMaxPercentWidth();
                    if (percentWidth > 0.0F) {
                        canvas.pushWidth(Math.max(percentWidth, ((RenderBox2) child).getWidth()));
                        child.render(mode == RenderContext.AlignPercentual ? RenderContext.AlignPercentual
                                : RenderContext.MinWidth);
                        canvas.popWidth();
                    }
                }
                // The bounds height includes the float's bottom extent, so later lines and the box
                // height clear it fully.
                wrapper.bounds.setHeight(((RenderBox) child).height + ((RenderBox) child).getBottomExtent(maxHeight));
                wrapper.bounds.setWidth(wrapper.getWidthValue());
                continue;
            }
            // Right float: handled like the left one, but placed at the right end of its slot or
            // of the line's free space.
            if (!isFlexContainer() && floatSide == FloatSide.Right) {
                if (rightFloats == null) {
                    rightFloats = new ArrayList<>();
                }
                BoxWrapper wrapper = new BoxWrapper(child, currentLine);
                wrapper.setLineWidth(currentLine.outerWidth);
                rightFloats.add(wrapper);
                canvas.allowOverflow = true;
                canvas.pushWidth(this.contentWidth);
                child.render(mode);
                canvas.popWidth();
                float floatWidth = wrapper.getFullWidth();
                if (!(currentLine.remainingWidth >= floatWidth)
                        && (lines.get(0) != currentLine || currentLine.remainingWidth != currentLine.outerWidth)) {
                    Bounds slot = createLineSlot(floatWidth, currentLine, clearMode);
                    canvas.pushWidth(slot.getWidth());
                    child.render(mode);
                    canvas.popWidth();
                    currentLine.remainingWidth = (int) (currentLine.remainingWidth - wrapper.getFullWidth());
                    // Example: a slot at x 0 and 400 wide with a float of full width 150 gives x
                    // 250.
                    wrapper.bounds.setX(slot.getX() + slot.getWidth() - ((RenderBox) child).getFullWidth());
                    wrapper.bounds.setY(slot.getY());
                    lineExtent = Math.max(lineExtent, ((RenderBox) child).getFullWidth());
                } else {
                    currentLine.remainingWidth = (int) (currentLine.remainingWidth - Math.max(0.0F, wrapper.getFullWidth()));
                    wrapper.line = null;
                    // The remaining width was already reduced by this float, so it ends where the
                    // line's free space ended. Example: line x 0, 100 used and 400 remaining
                    // before a 150 float: remaining 250, so x is 350.
                    wrapper.bounds.setX(currentLine.bounds.getX() + currentLine.resolvedWidth + currentLine.remainingWidth);
                    wrapper.bounds.setY(currentLine.bounds.getY());
                    lineExtent = Math.max(lineExtent, currentLine.outerWidth - currentLine.remainingWidth);
                }
                canvas.allowOverflow = allowOverflow;
                if (child.getMeasure().isAuto() && child instanceof RenderBox2) {
                    float percentWidth = ((RenderBox2) child).getMaxPercentWidth();
                    if (percentWidth > 0.0F) {
                        canvas.pushWidth(Math.max(percentWidth, ((RenderBox2) child).getWidth()));
                        child.render(mode == RenderContext.AlignPercentual ? RenderContext.AlignPercentual
                                : RenderContext.MinWidth);
                        canvas.popWidth();
                    }
                }
                wrapper.bounds.setHeight(((RenderBox) child).height + ((RenderBox) child).getBottomExtent(maxHeight));
                wrapper.bounds.setWidth(wrapper.getWidthValue());
                continue;
            }
            // Block-level non-replaced children, anonymous boxes and every child of a flex
            // container are placed on the current line as items.
            if (isBlockDisplay(display) && !(child instanceof ReplacedBox) || child instanceof AnonymousBox
                    || isFlexContainer()) {
                if (lines.size() == 2 && lines.get(0).isEmpty() && lines.get(1).continues(lines.get(0))) {
                    lineExtent = maxLineExtent(lineExtent, currentLine);
                    LayoutItem last = currentLine.getLastItem();
                    if (textAlign == TextAlign.Justify && last instanceof TextNode) {
                        ((TextNode) last).stretchable = false;
                    }
                    currentLine.finish(child);
                    currentLine = createLine(this, createLineSlot(1.0F, currentLine, clearMode), allowOverflow, clearMode);
                    lines.add(currentLine);
                }
                // The canvas learns how much of the line is still free before the child lays out.
                canvas.setInlinePosition((float) currentLine.remainingWidth);
                float available = this.contentWidth;
                // An UNBOUNDED width on this box offers the child 10922 instead of the content
                // width.
                if (ownMeasure == Measure.UNBOUNDED) {
                    available = 10922.0F;
                }
                RenderResult result = RenderResult.DONE;
                // In a flex line a child that already has a width and does not need layout keeps
                // its earlier layout.
                if (!(currentLine instanceof FlexLine) || ((RenderBox) child).outerWidth == 0
                        || ((RenderBox) child).needsLayout()) {
                    // Floats beside the line narrow the width offered to the child (no float covers y NaN).
                    Span free = getFloatBounds(currentLine.bounds.getY());
                    // Offered width: the full inner width for non-flex, non-floated boxes outside
                    // ApplyComputed, else the content width, minus what floats take at this line.
                    // Example: a left float ending at 120 in a 600 wide box takes 600 - 600 + 120
                    // = 120.
                    canvas.pushWidth((!isFlexContainer() && !isFloated() && mode != RenderContext.ApplyComputed
                            ? outerWidth - paddings : available) - (getFloatBounds(Float.NaN).end - free.end + free.start));
                    canvas.pushOffset(currentLine.bounds.getOrigin());
                    result = child.render(mode);
                    canvas.popOffset();
                    canvas.popWidth();
                }
                // A child wider than the free space, when wrapping is allowed: the result demands
                // its width, the last item before any whitespace-only text, if a RenderBox2
                // outside flex, is widened to take the free space and that whitespace, and outside
                // flex the line is marked full.
                if (child.computeContentWidth(clientWidth) > currentLine.remainingWidth
                        && getFlexStyle().getFlexWrap() != FlexWrap.FlexNoWrap) {
                    result = new RenderResult((float) child.computeContentWidth(clientWidth));
                    LayoutItem item = currentLine.getLastItem();
                    int whitespace = 0;
                    for (; item instanceof TextNode && "".equals(((RenderBox) item).toString().trim());
                            item = currentLine.previousItem((Node) item)) {
                        whitespace = (int) (whitespace + item.getWidth());
                    }
                    if (item instanceof RenderBox2 && !isFlexContainer()) {
                        ((RenderBox) item).setBasis((int) (((RenderBox2) item).getWidth() + currentLine.remainingWidth
                                + whitespace));
                    }
                    if (!isFlexContainer()) {
                        currentLine.remainingWidth = 0;
                    }
                }
                // Retry until the child fits: a need above the outer width without overflow goes
                // up to the caller; a need at least the remaining width starts a new line at a
                // slot for it and lays the child out again, allowing overflow only when the need
                // exceeds maxContent.
                while (result != RenderResult.DONE) {
                    canvas.checkInterrupted();
                    if (result.requiredWidth > outerWidth && !canvas.allowOverflow) {
                        return popOffsets(canvas, new RenderResult(result.requiredWidth + paddings));
                    }
                    if (result.requiredWidth >= currentLine.remainingWidth) {
                        currentLine.finish(child);
                        Bounds slot = createLineSlot(result.requiredWidth, currentLine, clearMode);
                        LayoutItem last = currentLine.getLastItem();
                        if (textAlign == TextAlign.Justify && last instanceof TextNode) {
                            ((TextNode) last).stretchable = false;
                        }
                        // The abandoned line is removed if it is hidden or empty.
                        if (currentLine.isHidden() || currentLine.isEmpty()) {
                            lines.remove(currentLine);
                        }
                        currentLine = createLine(this, slot, allowOverflow, clearMode);
                        lines.add(currentLine);
                        canvas.allowOverflow = result.requiredWidth > maxContent;
                        canvas.pushWidth(result.requiredWidth);
                        canvas.pushOffset(currentLine.bounds.getOrigin());
                        result = child.render(mode);
                        canvas.popOffset();
                        canvas.popWidth();
                        canvas.allowOverflow = allowOverflow;
                    }
                }
                collapsibleMargin = -32768.0F;
                // Placing the child may split it across lines; each new line is asked for the
                // width of the part left and always allows overflow.
                RenderResult placed = currentLine.add(child, canvas);
                lineExtent = maxLineExtent(lineExtent, currentLine);
                positionFloats(currentLine);
                while (placed != RenderResult.DONE) {
                    if (placed.split || placed.requiredWidth != 0.0F) {
                        float remainder = child.getSplitWidth(placed.position, clientWidth);
                        currentLine.finish(child);
                        Bounds slot = createLineSlot(remainder, currentLine, clearMode);
                        lineExtent = maxLineExtent(lineExtent, currentLine);
                        LayoutItem last = currentLine.getLastItem();
                        if (textAlign == TextAlign.Justify && last instanceof TextNode) {
                            ((TextNode) last).stretchable = false;
                        }
                        currentLine = createLine(this, slot, true, clearMode);
                        lines.add(currentLine);
                    }
                    placed = currentLine.add(child, placed.position, canvas);
                    positionFloats(currentLine);
                }
                // a forced page break is taken at the line the box was placed on, which may be
                // below the one it was laid out on
                if (child instanceof RenderBox) {
                    canvas.pushOffset(currentLine.bounds.getOrigin());
                    ((RenderBox) child).handlePageBreaks(canvas);
                    canvas.popOffset();
                }
                // a table fills its line, so what follows it starts on the next line
                if (child instanceof TableBox && isBlockDisplay(display) && !isFlexContainer()) {
                    currentLine.remainingWidth = 0;
                }
                continue;
            }
            // A floated non-replaced child not taken by the float branches above is not laid out.
            if (floatSide != FloatSide.None && !(child instanceof ReplacedBox)) {
                continue;
            }
            // A PageWidthBox is laid out at the first page width, or the client width, minus
            // extras, and is placed on no line.
            if (child instanceof PageWidthBox) {
                canvas.pushWidth((canvas.pageWidths.isEmpty() ? canvas.getClientWidth()
                        : canvas.pageWidths.get(0).floatValue()) - paddings);
                child.render(mode);
                canvas.popWidth();
                continue;
            }
            // Block child: it gets its own TableRowBox line. The current line is kept, and indented,
            // in two cases: a nested list in OL or UL after the first line, and a list item's
            // first line when the child starts with a non-text element.
            boolean keepLine = false;
            ElementNode listChild;
            if (element.getTagName() != TagName.OL && element.getTagName() != TagName.UL || lines.size() <= 1
                    || (listChild = element.findChildContaining(child.element)) == null || listChild.getLevel() != 0) {
                if (this instanceof ListItemBox && lines.size() == 1) {
                    List list = ((ContainerElement) child.element).getChildren((List) null, (Painter) null);
                    if (!list.isEmpty() && !(list.get(0) instanceof TextElement)) {
                        currentLine.setIndent((int) element.getIndent());
                        keepLine = true;
                    }
                }
            } else if (child.element.getTagName() == TagName.OL || child.element.getTagName() == TagName.UL
                    || child.isList()) {
                currentLine.setIndent((int) element.getIndent());
                keepLine = true;
            }
            if (lines.size() == 2 && lines.get(0).isEmpty() && lines.get(1).continues(lines.get(0))) {
                keepLine = true;
            }
            // Unless kept, the current line is dropped when hidden, empty or a continuation of the
            // one before, and the previous line, or none, takes its place.
            if (!keepLine) {
                LineBox previous = lines.size() < 2 ? null : lines.get(lines.size() - 2);
                if (currentLine.isHidden() || currentLine.isEmpty() || currentLine.continues(previous)) {
                    lines.remove(currentLine);
                    if (!lines.isEmpty()) {
                        currentLine = lines.get(lines.size() - 1);
                    } else {
                        currentLine = null;
                    }
                }
            }
            // blockTop holds the widest line so far; it is the width asked for the block's slot
            // and the base of lineExtent after the block.
            float blockTop = maxLineExtent(lineExtent, currentLine);
            if (currentLine != null) {
                currentLine.close();
                currentLine.finish(child);
            }
            Bounds slot = createLineSlot(blockTop, currentLine, clearMode);
            // A block child gets a TableRowBox line of its own; a replaced child is told which
            // line holds it.
            LineBox blockLine = new TableRowBox(this, slot, allowOverflow, clearMode);
            lines.add(blockLine);
            if (child instanceof ReplacedBox) {
                ((LayoutItem) child).setLine(blockLine);
            }
            float widthBefore = canvas.getClientWidth();
            canvas.pushWidth(slot.getWidth());
            canvas.pushOffset(slot.getOrigin());
            RenderResult result = child.render(mode);
            canvas.popOffset();
            canvas.popWidth();
            // If laying out a replaced child changed the client width, the base width minus extras
            // is pushed for the rest of this layout.
            if (child instanceof ReplacedBox && widthBefore != canvas.getClientWidth()) {
                canvas.pushWidth(canvas.getBaseWidth() - paddings);
            }
            // Retry lower: without overflow the need goes to the caller; with it a new block line
            // is made at the next slot wide enough, and the loop stops when that slot is no lower
            // than the current line.
            while (result != RenderResult.DONE) {
                canvas.checkInterrupted();
                if (!canvas.allowOverflow) {
                    return popOffsets(canvas, new RenderResult(result.requiredWidth + paddings));
                }
                blockLine.finish(child);
                slot = createLineSlot(result.requiredWidth, blockLine, clearMode);
                if (slot.getY() == blockLine.bounds.getY()) {
                    break;
                }
                blockLine = new TableRowBox(this, slot, allowOverflow, clearMode);
                lines.add(blockLine);
                canvas.allowOverflow = result.requiredWidth > maxContent;
                slot.setWidth(result.requiredWidth);
                canvas.pushWidth(slot.getWidth());
                canvas.pushOffset(slot.getOrigin());
                result = child.render(mode);
                canvas.popOffset();
                canvas.popWidth();
                canvas.allowOverflow = allowOverflow;
            }
            // Same percentage re-layout as for floats, but capped by the inner width and skipped
            // in the root.
            if (child.getMeasure().isAuto() && child instanceof RenderBox2 && !isRootBox()) {
                float percentWidth = ((RenderBox2) child).getMaxPercentWidth();
                if (percentWidth > 0.0F) {
                    canvas.pushWidth(Math.min(percentWidth, outerWidth - paddings));
                    canvas.pushOffset(slot.getOrigin());
                    child.render(mode == RenderContext.AlignPercentual ? RenderContext.AlignPercentual
                            : RenderContext.MinWidth);
                    canvas.popOffset();
                    canvas.popWidth();
                }
            }
            float childMarginTop = ((RenderBox) child).getMarginTop(maxHeight);
            float marginShift = 0.0F;
            // Adjoining margins collapse: the smaller of the two positive margins is taken back.
            // Example: a previous bottom margin of 20 and a top margin of 30 move the line up 20,
            // leaving a gap of 30.
            if (collapsibleMargin > 0.0F && childMarginTop > 0.0F) {
                float overlap;
                if (collapsibleMargin > childMarginTop) {
                    overlap = childMarginTop;
                } else if (collapsibleMargin < childMarginTop) {
                    overlap = collapsibleMargin;
                } else {
                    overlap = childMarginTop;
                }
                if (overlap != 0.0F) {
                    // adjoining vertical margins collapse
                    blockLine.bounds.shiftY(-overlap);
                    canvas.invalidate();
                }
            }
            // If the line cannot take the child, the line is removed and the need, plus this box's
            // extras when positive, is returned.
            RenderResult placed = blockLine.add(child, canvas);
            if (placed != RenderResult.DONE) {
                lines.remove(blockLine);
                if (placed.requiredWidth > 0.0F) {
                    placed.requiredWidth += paddings;
                }
                return popOffsets(canvas, placed);
            }
            // This child's bottom margin waits to collapse with the next block or with this box's
            // own bottom margin.
            collapsibleMargin = blockLine.getMarginBottom(maxHeight);
            lineExtent = maxLineExtent(blockTop, blockLine);
            // A replaced child under fit-width or fit-page sets this box's content width, extent
            // and outer width to the canvas' client width.
            if (child instanceof ReplacedBox && (canvas.fitWidth || canvas.fitPage)) {
                this.contentWidth = canvas.getClientWidth();
                lineExtent = this.contentWidth;
                outerWidth = (int) this.contentWidth;
            }
            blockLine.finish(child);
            // The line after a block starts below it, asking for the block child's minimum width.
            currentLine = createLine(this, createLineSlot(childMinWidth, blockLine, clearMode), allowOverflow, clearMode);
            lines.add(currentLine);
            // Child content widths of 16383 and above do not count toward the extent.
            if (((RenderBox) child).contentWidth < 16383.0F) {
                lineExtent = Math.max(lineExtent, ((RenderBox) child).contentWidth);
            }
        }
        // The last line is closed with no following child.
        if (currentLine != null) {
            currentLine.close();
            currentLine.finish(null);
        }
        for (LineBox each : lines) {
            lineExtent = maxLineExtent(lineExtent, each);
        }
        canvas.popOffset();
        if (!isTableCell() && isRelative()) {
            canvas.popOffset();
        }
        // A trailing line that is empty or a continuation of the previous one is dropped when the
        // previous line has content.
        LineBox previous = lines.size() < 2 ? null : lines.get(lines.size() - 2);
        if (currentLine != null && (currentLine.isEmpty() || currentLine.continues(previous)) && previous != null
                && !previous.isEmpty()) {
            lines.remove(lines.size() - 1);
            currentLine = previous;
        }
        // Reversed column or wrap-reverse flex: lines are reversed and stacked again from y 0 by
        // their outer heights, and currentLine ends as the new last line.
        if (isFlexContainer()) {
            FlexDirection direction = getFlexStyle().getFlexDirection();
            FlexWrap wrap = getFlexStyle().getFlexWrap();
            if (direction == FlexDirection.FlowColumnReverse || wrap == FlexWrap.FlexWrapReverse) {
                ArrayList<LineBox> reversed = new ArrayList<>();
                for (LineBox each : lines) {
                    reversed.add(0, each);
                }
                lines = reversed;
                float y = 0.0F;
                for (LineBox each : lines) {
                    each.bounds.setY(y);
                    y += each.getOuterHeight();
                    currentLine = each;
                }
            }
        }
        // An inline-block with reversed lines keeps its width instead of shrinking to the lines.
        if (isInlineBlock() && isReverseFlow()) {
            unlimited = false;
        }
        if (mode != RenderContext.ApplyComputed) {
            boolean forceShrink = false;
            if (getMeasure() == Measure.UNBOUNDED || isTableCell()) {
                stretch = true;
                forceShrink = true;
            }
            if (unlimited) {
                outerWidth = (int) lineExtent + paddings;
            }
            // Stretching: the shrinking cases take max(line extent, min-width) as content and
            // reset each line's remaining width to the smaller of that and the line width; other
            // cases fill the outer width, except in MinWidth. Right floats move left by any
            // shrink; example: 600 to 400 moves them by -200.
            if (stretch) {
                float previousWidth = this.contentWidth;
                float extent = Math.max(lineExtent, minWidth);
                if (outerWidth >= 16383 && extent > 0.0F || unlimited && mode != RenderContext.MinWidth || forceShrink) {
                    this.contentWidth = extent;
                    for (int index = 0; index < lines.size(); index++) {
                        LineBox each = lines.get(index);
                        each.remainingWidth = Math.min((int) this.contentWidth, each.outerWidth);
                    }
                } else if (mode != RenderContext.MinWidth) {
                    this.contentWidth = (float) outerWidth - paddings;
                }
                if (maxContent > 0.0F) {
                    this.contentWidth = Math.min(maxContent, this.contentWidth);
                }
                if (previousWidth > this.contentWidth && rightFloats != null) {
                    for (BoxWrapper wrapper : rightFloats) {
                        wrapper.bounds.shiftX(this.contentWidth - previousWidth);
                    }
                }
            }
            // max-width applies before min-width, so min-width wins a conflict; example: max 300
            // and min 400 give 400.
            if (maxContent > 0.0F) {
                this.contentWidth = Math.min(maxContent, this.contentWidth);
            }
            if (minWidth > 0.0F) {
                this.contentWidth = Math.max(minWidth, this.contentWidth);
            }
        }
        fullWidth = (int) this.contentWidth + paddings;
        // Auto margins are resolved against the client width, with earlier overrides cleared
        // first; when fullWidth grows, every line shifts by the growth. MaxWidth measuring, table
        // cells and zero widths skip this.
        if (!isTableCell() && this.contentWidth > 0.0F && mode != RenderContext.MaxWidth) {
            float previousFullWidth = getFullWidth();
            setMarginLeft(-32768);
            setMarginRight(-32768);
            MarginValues margins = resolveMargins(getMarginSpec(), clientWidth, getWidth());
            setMarginLeft(margins.left);
            setMarginRight(margins.right);
            int extra = getMaxExtraWidth(clientWidth);
            fullWidth = (int) this.contentWidth + extra;
            if (fullWidth > previousFullWidth) {
                for (int index = 0; index < lines.size(); index++) {
                    LineBox each = lines.get(index);
                    each.shift = (int) (each.shift + (fullWidth - previousFullWidth));
                }
            }
        }
        // The offset is recomputed, since the margins may have changed.
        offset = new Point(getLeftOffset(clientWidth), getTopOffset(maxHeight));
        contentHeight = computeLineEnd(currentLine);
        Measure heightMeasure = getHeightMeasure();
        // A resolvable style height replaces the content height; with border-box its vertical
        // extras come off, except for a plain percentage.
        if (!heightMeasure.isUndefined() && heightMeasure.isResolvable()) {
            height = (int) heightMeasure.resolve(availableHeight, getElement());
            if ((!heightMeasure.isPercent() || heightMeasure.isRelativeUnit()) && borderBox) {
                int verticalExtra = getVerticalExtra(maxHeight);
                height = Math.max(0, height - verticalExtra);
            }
        }
        if (isTableCell()) {
            setCellHeight(height);
        }
        // Content taller than the height grows the box, unless a set height has overflow hidden;
        // table cells always grow.
        if (height < contentHeight) {
            String overflow = element.getStyle().getString("overflow", "visible");
            if (heightMeasure.isUndefined() || !"hidden".equals(overflow) || isTableCell()) {
                height = (int) contentHeight;
            }
            verticalShift = 0;
        } else if (height > contentHeight) {
            // Spare height: flex lines are aligned, and a non-empty middle or bottom box shifts
            // its lines. Example: height 100 and content 60 shift by 20 for middle and 40 for
            // bottom.
            if (isFlexContainer()) {
                alignFlexLines();
            }
            if (!isEmptyBox()) {
                if (isVerticalMiddle()) {
                    verticalShift = (int) (height - contentHeight) / 2;
                } else if (isVerticalBottom()) {
                    verticalShift = (int) (height - contentHeight);
                } else if (currentLine != null && isFlexContainer()
                        && (getFlexStyle().getBoxAlign() == BoxAlign.BSTRETCH
                        || getFlexStyle().getAlignItems() == ItemPosition.ItemPositionStretch) && lines.size() == 1
                        && currentLine.stretchTo(height)) {
                    contentHeight = height;
                }
            }
        } else {
            verticalShift = 0;
        }
        // A single line may stretch to the full height; when it accepts, the content fills the
        // box.
        if (!isEmptyBox() && lines.size() == 1 && currentLine != null && currentLine.stretchTo(height)) {
            contentHeight = height;
        }
        // The last block's bottom margin collapses with this box's own by taking the smaller off
        // the height, unless the parent is a flex container or the box has top border or padding.
        if ((getParentBox() == null || !getParentBox().isFlexContainer()) && collapsibleMargin > -32768.0F
                && getTopBorderAndPadding(maxHeight) == 0) {
            float marginBottom = getMarginBottom(maxHeight);
            if (collapsibleMargin > 0.0F && marginBottom > 0.0F) {
                float overlap;
                if (collapsibleMargin > marginBottom) {
                    overlap = marginBottom;
                } else if (collapsibleMargin < marginBottom) {
                    overlap = collapsibleMargin;
                } else {
                    overlap = marginBottom;
                }
                height = (int) (height - overlap);
            }
        }
        // Absolute boxes are laid out at the base width when this box stretches, else at
        // getAbsoluteBoundsBox's full width, then ordered by zIndex; Collections.sort is stable,
        // so equal values keep their order.
        if (absoluteBoxes != null) {
            if (stretch) {
                canvas.pushWidth(canvas.getBaseWidth());
            } else {
                canvas.pushWidth(getAbsoluteBoundsBox().getFullWidth());
            }
            for (AbsoluteBox absoluteBox : absoluteBoxes) {
                absoluteBox.render(mode);
            }
            canvas.popWidth();
            Collections.sort(absoluteBoxes, new Comparator<AbsoluteBox>() {
                @Override
                public int compare(AbsoluteBox first, AbsoluteBox second) {
                    return first.zIndex - second.zIndex;
                }
            });
        }
        if (isEmptyBox()) {
            float width = maxContent > 0.0F ? maxContent : this.contentWidth;
            setBasis(height);
            setExtent((int) width);
        }
        // finishLayout clears the depth cache so getMaxDepth sees the new layout.
        finishLayout(canvas);
        // A named destination is registered at layout time; paint registers headings separately.
        if (canvas.hasDestinations()) {
            String destination = element.getStyle().getString("melvatro-destination-name", null);
            if (destination != null) {
                canvas.registerDestination(this, destination);
            }
        }
        lastOuterWidth = canvas.getClientWidth();
        lastMode = mode;
        return RenderResult.DONE;
    }

    /** Pops the box offset, and the relative offset under it, that render pushed. */
    private RenderResult popOffsets(Canvas canvas, RenderResult result) {
        canvas.popOffset();
        if (!isTableCell() && isRelative()) {
            canvas.popOffset();
        }
        return result;
    }

    /**
     * True only with at least two lines, any of them reversed.
     */
    private boolean isReverseFlow() {
        if (lines.size() < 2) {
            return false;
        }
        for (LineBox line : lines) {
            if (line.reversed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Widest width implied by percentage-width children: each one's content width divided by its
     * percentage resolved against 1. ContainerRenderer, FloatBox and flex-item children are left
     * out, and the result is 0 when none remain.
     */
    private float getMaxPercentWidth() {
        float result = 0.0F;
        if (children != null) {
            for (Node child : children) {
                Measure measure = child.getMeasure();
                if (measure.isPercent() && !(child instanceof ContainerRenderer) && !(child instanceof FloatBox)
                        && !((RenderBox) child).hasFlexParent()) {
                    result = Math.max(result, ((RenderBox) child).contentWidth / measure.resolve(1.0F, element));
                }
            }
        }
        return result;
    }

    /**
     * Spreads spare height over flex lines by justify-content, or align-items when that is normal.
     * Stretch scales every line; center, space-around and space-between start lower or add gaps
     * and then fill the box; other values restack from 0 without gaps. With no spare height or no
     * lines nothing moves.
     */
    private void alignFlexLines() {
        int free = (int) (height - contentHeight);
        if (free <= 0 || lines == null || lines.isEmpty()) {
            return;
        }
        float position = 0.0F;
        float gap = 0.0F;
        ItemPosition justify = getFlexStyle().getJustifyContentItem();
        if (justify == ItemPosition.ItemPositionNormal) {
            justify = getFlexStyle().getAlignItems();
        }
        switch (justify) {
            case ItemPositionStretch:
                {
                    // Example: content 50 in height 100 scales each line's span by 2, stacking
                    // them again from 0.
                    float scale = height / contentHeight;
                    for (LineBox line : lines) {
                        int span = (int) (line.getSpan() * scale);
                        line.stretchTo(span);
                        line.bounds.setY(position);
                        position += span;
                    }
                    return;
                }
            case ItemPositionCenter:
                // Integer division: a spare 61 starts at 30 when centered; over 3 lines
                // space-around gives gap 20 and start 10, and space-between gap 30.
                position = free / 2;
                contentHeight = height;
                break;
            case ItemPositionSpaceAround:
                gap = free / lines.size();
                position = gap / 2.0F;
                contentHeight = height;
                break;
            case ItemPositionSpaceBetween:
                if (lines.size() > 1) {
                    gap = free / (lines.size() - 1);
                    contentHeight = height;
                }
                break;
            default:
                break;
        }
        for (LineBox line : lines) {
            line.bounds.setY(position);
            position += line.getOuterHeight() + gap;
        }
    }

    /**
     * Flex containers get FlexLine lines, all others plain LineBox.
     */
    private LineBox createLine(RenderBox2 owner, Bounds slot, boolean allowOverflow, int clearMode) {
        if (isFlexContainer()) {
            return new FlexLine(owner, slot, allowOverflow, clearMode);
        }
        return new LineBox(owner, slot, allowOverflow, clearMode);
    }

    @Override
    public float getOriginX() {
        return originX;
    }

    /** The height this box gives its line: a block keeps its height in height, not in resolvedHeight. */
    @Override
    public int getOuterResolvedHeight() {
        return getOuterHeight();
    }

    /**
     * Inside a parent, the inherited top plus verticalShift; a root before render computes its top
     * offset from availableHeight.
     */
    @Override
    public int getContentTop() {
        if (getParentBox() != null) {
            return super.getContentTop() + verticalShift;
        }
        if (offset == null) {
            return getTopOffset(availableHeight) + verticalShift;
        }
        return (int) offset.getY() + verticalShift;
    }

    /**
     * Inside a parent, the inherited left plus originX; without a parent it reads offset, which
     * render sets, and adds no originX.
     */
    @Override
    public int getContentLeft() {
        if (getParentBox() != null) {
            return super.getContentLeft() + (int) originX;
        }
        return (int) offset.getX();
    }

    /**
     * Applies a page cut to this box. A cut aimed at this box with offset 0 is consumed without
     * change. Otherwise floats and non-fixed absolute boxes take the cut, lines crossing the split
     * take it, and lines below move down by the growth of those above them. Returns the painter's
     * current offset.
     */
    @Override
    public int renderFragment(PageCut cut) throws IOException {
        Painter painter = (Painter) getRenderContext();
        painter.checkInterrupted();
        if (cut == null) {
            return painter.getCurrentOffset();
        }
        if (cut.box == this && cut.offset == 0) {
            cut.consume();
            return painter.getCurrentOffset();
        }
        // Offsets follow paint: origin and line position, relative offset, box offset, then
        // verticalShift; they are popped in reverse at the end.
        painter.pushOffset(new Point(originX, getRemainingHeight()));
        if (!isTableCell() && isRelative()) {
            int left = element.getStyle().getLength("left").resolve(outerWidth, element);
            int top = element.getStyle().getLength("top").resolve(availableHeight, element);
            painter.pushOffset(new Point(left, top));
        }
        float boxTop = painter.getCurrentY() + getOuterTop();
        painter.pushOffset(offset);
        LineBox lastLine = null;
        Point shift = new Point(0.0F, verticalShift);
        painter.pushOffset(shift);
        int splitY = cut.getSplitY();
        if (leftFloats != null) {
            for (BoxWrapper wrapper : leftFloats) {
                painter.checkInterrupted();
                wrapper.renderFragment(cut);
                // Each float's box height is set again from its box's outer height after the cut.
                wrapper.setBoxHeight(wrapper.box.getOuterHeight());
            }
        }
        if (rightFloats != null) {
            for (BoxWrapper wrapper : rightFloats) {
                painter.checkInterrupted();
                wrapper.renderFragment(cut);
                wrapper.setBoxHeight(wrapper.box.getOuterHeight());
            }
        }
        if (absoluteBoxes != null) {
            for (AbsoluteBox absoluteBox : absoluteBoxes) {
                painter.checkInterrupted();
                if (absoluteBox.fixedLayer != null) {
                    continue;
                }
                absoluteBox.renderFragment(cut);
            }
        }
        if (lines != null) {
            Iterator<LineBox> iterator = lines.iterator();
            int moved = 0;
            while (iterator.hasNext()) {
                painter.checkInterrupted();
                LineBox line = iterator.next();
                lastLine = line;
                // For deeper cuts a replaced item leading a line gets the cut itself; such a line
                // is cast to TableRowBox.
                if (cut.level > 0 && line.getFirstItem() instanceof ReplacedBox) {
                    painter.pushOffset(((TableRowBox) line).bounds.getOrigin());
                    ((TableRowBox) line).getFirstItem().renderFragment(cut);
                    painter.popOffset();
                }
                float lineTop = painter.getBaseY() + line.bounds.getOrigin().getY();
                // A line crosses the split when the split lies within its span, not counting its
                // last unit, or anywhere at or below its top for a pinned line. Example: top 100
                // and span 30 cross splits 100 to 128.
                boolean crossing = splitY >= lineTop && (splitY < lineTop + line.getSpan() - 1.0F || line.isPinned());
                // Lines above the split are skipped while nothing has moved; once moved is
                // positive every later line is handled.
                if (moved <= 0 && !crossing) {
                    continue;
                }
                if (line instanceof TableRowBox && !((TableRowBox) line).isDetached()) {
                    line.bounds.getOrigin().translateY(moved);
                    int bottomBefore = (int) line.bounds.getOrigin().getY() + line.getSpan();
                    ((TableRowBox) line).renderFragment(cut);
                    // moved grows by how far the line's bottom went down during its fragment.
                    moved += (int) line.bounds.getOrigin().getY() + line.getSpan() - bottomBefore;
                    continue;
                }
                if (line instanceof LineBox && crossing) {
                    line.bounds.getOrigin().translateY(moved);
                    int bottomBefore = (int) line.bounds.getOrigin().getY() + line.getSpan();
                    line.renderFragment(cut);
                    moved += (int) line.bounds.getOrigin().getY() + line.getSpan() - bottomBefore;
                    continue;
                }
                // A line below the split is translated by the growth so far.
                moved = moved == 0 ? splitY - (int) lineTop : moved;
                line.bounds.getOrigin().translateY(moved);
            }
        }
        // The box is marked split when the split falls strictly inside its outer height.
        if (splitY > boxTop && splitY < boxTop + getOuterHeight()) {
            setSplit(true);
        }
        if (shift != null) {
            painter.popOffset();
        }
        if (!isTableCell() && isRelative()) {
            painter.popOffset();
        }
        painter.popOffset();
        painter.popOffset();
        // The height grows to cover the last line's new bottom.
        if (!isEmptyBox()) {
            int bottom = computeLineEnd(lastLine) + verticalShift;
            if (height < bottom) {
                height = bottom;
            }
        }
        return painter.getCurrentOffset();
    }

    /**
     * Collects page cuts for the page from top to top plus pageHeight; a box outside it returns
     * DONE. An unbreakable box running past the page end asks for one cut before itself if it fits
     * a page with its table spacing and the painter lacks that cut. Otherwise absolute boxes,
     * lines and floats are asked in turn and the last non-DONE answer is returned.
     */
    @Override
    public RenderResult splitAcrossPages(List<PageCut> cuts, int top, int pageHeight) throws IOException {
        Painter painter = (Painter) getRenderContext();
        painter.checkInterrupted();
        painter.pushOffset(new Point(originX, getRemainingHeight()));
        float y = painter.getCurrentY();
        painter.checkInterrupted();
        // Example: a box at y 900 and 200 tall on page 0 to 1000 overlaps it and runs past 1000,
        // so an unbreakable one moves whole when 200 is less than the available height.
        if (!(y + getOuterHeight() <= top) && !(y > top + pageHeight)) {
            RenderResult result = RenderResult.DONE;
            int spacing = 0;
            if (isTableCell()) {
                spacing = ((RenderItem) this).getTable().getSpacing(false);
            }
            if (isUnbreakable() && y + getOuterHeight() > top + pageHeight
                    && getOuterHeight() + spacing < painter.getAvailableHeight()) {
                PageCut cut = createPageCut(true, getBreakPosition());
                if (!painter.containsCut(cut)) {
                    cuts.add(cut);
                    result = new RenderResult(1, painter);
                }
                painter.popOffset();
                return result;
            }
            if (!isTableCell() && isRelative()) {
                int left = element.getStyle().getLength("left").resolve(outerWidth, element);
                int offsetTop = element.getStyle().getLength("top").resolve(availableHeight, element);
                painter.pushOffset(new Point(left, offsetTop));
            }
            painter.pushOffset(offset);
            if (absoluteBoxes != null) {
                for (AbsoluteBox absoluteBox : absoluteBoxes) {
                    painter.checkInterrupted();
                    if (absoluteBox.fixedLayer != null) {
                        continue;
                    }
                    RenderResult boxResult = absoluteBox.splitAcrossPages(cuts, top, pageHeight);
                    if (boxResult != RenderResult.DONE) {
                        result = boxResult;
                    }
                }
            }
            Point shift = new Point(0.0F, verticalShift);
            painter.pushOffset(shift);
            if (lines != null) {
                for (LineBox line : lines) {
                    painter.checkInterrupted();
                    // Lines stop at the first that asks for a cut; floats are still asked
                    // afterwards.
                    RenderResult lineResult = line.splitAcrossPages(cuts, top, pageHeight);
                    if (lineResult != RenderResult.DONE) {
                        result = lineResult;
                        break;
                    }
                }
            }
            if (leftFloats != null) {
                for (BoxWrapper wrapper : leftFloats) {
                    painter.checkInterrupted();
                    RenderResult floatResult = wrapper.splitAcrossPages(cuts, top, pageHeight);
                    if (floatResult != RenderResult.DONE) {
                        result = floatResult;
                        break;
                    }
                }
            }
            if (rightFloats != null) {
                for (BoxWrapper wrapper : rightFloats) {
                    painter.checkInterrupted();
                    RenderResult floatResult = wrapper.splitAcrossPages(cuts, top, pageHeight);
                    if (floatResult != RenderResult.DONE) {
                        result = floatResult;
                        break;
                    }
                }
            }
            if (shift != null) {
                painter.popOffset();
            }
            if (!isTableCell() && isRelative()) {
                painter.popOffset();
            }
            painter.popOffset();
            painter.popOffset();
            return result;
        }
        painter.popOffset();
        return RenderResult.DONE;
    }

    /**
     * Widens extent to a line's resolved width, and for auto-width non-root boxes to its preferred
     * width too; a null line, or one 16383 or wider, leaves it unchanged.
     */
    private float maxLineExtent(float extent, LineBox line) {
        if (line != null && line.resolvedWidth < 16383.0F) {
            if (getMeasure().isAuto() && !isRootBox()) {
                extent = Math.max(extent, line.getPreferredWidth());
            }
            extent = Math.max(extent, line.resolvedWidth);
        }
        return extent;
    }

    /**
     * Floats anchored to a line move to that line's bottom minus their startY when positive;
     * example: a line at 40 with span 20 and startY 10 puts the float at y 50.
     */
    private void positionFloats(LineBox line) {
        float lineBottom = line.bounds.getY() + line.getSpan();
        if (leftFloats != null) {
            for (BoxWrapper wrapper : leftFloats) {
                if (wrapper.line == line) {
                    float shift = lineBottom - wrapper.startY;
                    if (shift > 0.0F) {
                        wrapper.bounds.setY(shift);
                    }
                }
            }
        }
        if (rightFloats != null) {
            for (BoxWrapper wrapper : rightFloats) {
                if (wrapper.line == line) {
                    float shift = lineBottom - wrapper.startY;
                    if (shift > 0.0F) {
                        wrapper.bounds.setY(shift);
                    }
                }
            }
        }
    }

    /**
     * Deepest point of content: each absolute box's content top plus outer height, or its own
     * depth if larger, and each child's depth; cached until finishLayout or resetLayout.
     */
    @Override
    public int getMaxDepth() {
        if (cachedMaxDepth < 0) {
            int depth = 0;
            if (absoluteBoxes != null) {
                for (AbsoluteBox absoluteBox : absoluteBoxes) {
                    depth = Math.max(Math.max(depth, absoluteBox.getContentTop() + absoluteBox.box.getOuterHeight()),
                            absoluteBox.box.getMaxDepth());
                }
            }
            if (children != null) {
                for (Node child : children) {
                    depth = Math.max(depth, child.getMaxDepth());
                }
            }
            cachedMaxDepth = Math.max(depth, 0);
        }
        return cachedMaxDepth;
    }

    /**
     * Bottom of the line, or 0 without one, raised to the bottom of every float; the root also
     * covers its max depth.
     */
    private int computeLineEnd(LineBox line) {
        int lineEnd = line == null ? 0 : (int) line.bounds.getY() + line.getSpan();
        if (leftFloats != null) {
            for (BoxWrapper wrapper : leftFloats) {
                lineEnd = Math.max(lineEnd, (int) wrapper.bounds.getY() + (int) wrapper.bounds.getHeight());
            }
        }
        if (rightFloats != null) {
            for (BoxWrapper wrapper : rightFloats) {
                lineEnd = Math.max(lineEnd, (int) wrapper.bounds.getY() + (int) wrapper.bounds.getHeight());
            }
        }
        if (isRootBox()) {
            lineEnd = Math.max(lineEnd, getMaxDepth());
        }
        return lineEnd;
    }

    /**
     * Tells whether painting would draw nothing, with the same offsets and early exits as paint: a
     * visible background color or image, or any visible absolute box, line or float makes it
     * false. Every offset pushed is popped before each return.
     */
    @Override
    public boolean isInvisible() throws IOException {
        Painter painter = (Painter) getRenderContext();
        painter.checkInterrupted();
        boolean invisible = true;
        if (contentWidth < 1.0F && height < 1 && absoluteBoxes == null) {
            return true;
        }
        if ("hidden".equals(element.getStyle().getString("visibility", "visible"))) {
            return true;
        }
        painter.pushOffset(new Point(originX, getRemainingHeight()));
        // Outside a fixed layer, a box starting below the available height or ending above 0 is
        // invisible.
        if (!painter.isFixedLayer() && (painter.getAbsoluteY() + 1.0F > painter.getAvailableHeight()
                || painter.getAbsoluteY() + Math.max(getOuterHeight(), getMaxDepth()) < 0.0F)) {
            painter.popOffset();
            return true;
        }
        boolean relative = false;
        if (!isTableCell() && isRelative()) {
            int left = element.getStyle().getLength("left").resolve(outerWidth, element);
            int top = element.getStyle().getLength("top").resolve(availableHeight, element);
            painter.pushOffset(new Point(left, top));
            relative = true;
        }
        painter.pushOffset(offset);
        boolean transformed = beginTransform(painter);
        Color2 background = element.getStyle().getColor("background-color", (Color2) null);
        if (background != null && background.alpha > 0) {
            if (transformed) {
                endTransform(painter);
            }
            if (relative) {
                painter.popOffset();
            }
            painter.popOffset();
            painter.popOffset();
            return false;
        }
        if (element.getStyle().getValue("background-image") != null) {
            if (transformed) {
                endTransform(painter);
            }
            if (relative) {
                painter.popOffset();
            }
            painter.popOffset();
            painter.popOffset();
            return false;
        }
        // All absolute boxes are checked here whatever their z-index; the later pass checks the
        // non-negative ones again under another offset.
        if (absoluteBoxes != null) {
            painter.pushOffset(new Point(-getLeftExtra(contentWidth), 0.0F));
            for (AbsoluteBox absoluteBox : absoluteBoxes) {
                painter.checkInterrupted();
                if (!absoluteBox.isInvisible()) {
                    invisible = false;
                }
            }
            painter.popOffset();
        }
        painter.pushOffset(new Point(0.0F, verticalShift));
        // footerShift is 0 while searching, positive once the run is moved down by it, -1 when the
        // remaining lines are skipped, and -2 when the run is taller than a page.
        if (invisible && lines != null) {
            float footerShift = 0.0F;
            boolean footerPinned = painter.isFooterPinned();
            for (LineBox line : lines) {
                painter.checkInterrupted();
                if (footerShift == -1.0F) {
                    continue;
                }
                // a page bottom block of the root is moved down to the end of the page
                if (footerShift == 0.0F && isRootBox() && line instanceof TableRowBox
                        && ((TableRowBox) line).child instanceof PageBottomBox) {
                    LineBox lastLine = lines.get(lines.size() - 1);
                    float first = painter.getCurrentY() + ((TableRowBox) line).bounds.getOrigin().getY();
                    float last = painter.getCurrentY() + (lastLine.bounds.getOrigin().getY() + lastLine.getSpan());
                    // limit is the page bottom minus the bottom extent when the footer is pinned,
                    // else 0, so an unpinned run that fits the page skips every line from here.
                    // Example: pinned, page top 0, height 1000, extent 20: limit 980; a run from
                    // 600 to 700 is 100 long, so it shifts by 280 to end at 980.
                    float limit = !footerPinned ? 0.0F
                            : (int) (painter.getPageTop() + painter.getPageHeight() - getBottomExtent(availableHeight));
                    boolean fitsPage = last - first < painter.getPageHeight();
                    if (last - first < limit && fitsPage) {
                        footerShift = limit - last;
                    } else {
                        if (last - first > limit && fitsPage) {
                            footerShift = -1.0F;
                            continue;
                        }
                        if (last - first > painter.getPageHeight()) {
                            footerShift = -2.0F;
                        }
                    }
                }
                if (footerShift > 0.0F) {
                    painter.pushOffset(new Point(0.0F, footerShift));
                }
                if (!line.isInvisible()) {
                    invisible = false;
                    if (footerShift > 0.0F) {
                        painter.popOffset();
                    }
                    break;
                }
                if (footerShift > 0.0F) {
                    painter.popOffset();
                }
            }
        }
        if (invisible && leftFloats != null) {
            for (BoxWrapper wrapper : leftFloats) {
                painter.checkInterrupted();
                if (!wrapper.isInvisible()) {
                    invisible = false;
                    break;
                }
            }
        }
        if (invisible && rightFloats != null) {
            for (BoxWrapper wrapper : rightFloats) {
                painter.checkInterrupted();
                if (!wrapper.isInvisible()) {
                    invisible = false;
                    break;
                }
            }
        }
        if (transformed) {
            endTransform(painter);
        }
        painter.popOffset();
        if (invisible && absoluteBoxes != null) {
            painter.pushOffset(new Point(-getLeftExtra(contentWidth), -getTopExtra(contentHeight)));
            for (AbsoluteBox absoluteBox : absoluteBoxes) {
                if (absoluteBox.zIndex < 0) {
                    continue;
                }
                painter.checkInterrupted();
                if (!absoluteBox.isInvisible()) {
                    invisible = false;
                    break;
                }
            }
            painter.popOffset();
        }
        painter.popOffset();
        if (relative) {
            painter.popOffset();
        }
        painter.popOffset();
        return invisible;
    }

    /**
     * Paints background and borders, negative z-index absolute boxes, then lines and floats inside
     * an optional clip and structure tag, heading bookmarks, and the other absolute boxes. Returns
     * the non-DONE result of a line or absolute box, else DONE; an empty, hidden or off-page box
     * draws nothing.
     */
    @Override
    public RenderResult paint() throws IOException {
        Painter painter = (Painter) getRenderContext();
        painter.checkInterrupted();
        RenderResult result = RenderResult.DONE;
        if (contentWidth < 1.0F && height < 1 && absoluteBoxes == null) {
            return result;
        }
        if ("hidden".equals(element.getStyle().getString("visibility", "visible"))) {
            return result;
        }
        painter.pushOffset(new Point(originX, getRemainingHeight()));
        if (!painter.isFixedLayer() && (painter.getAbsoluteY() + 1.0F > painter.getAvailableHeight()
                || painter.getAbsoluteY() + Math.max(getOuterHeight(), getMaxDepth()) < 0.0F)) {
            painter.popOffset();
            return result;
        }
        boolean relative = false;
        // In a later border pass a table cell paints only its borders.
        if (isTableCell() && painter.borderPass > 1.0F) {
            painter.pushOffset(offset);
            paintBorders(painter);
            painter.popOffset();
            painter.popOffset();
            return RenderResult.DONE;
        }
        if (!isTableCell() && isRelative()) {
            int left = element.getStyle().getLength("left").resolve(outerWidth, element);
            int top = element.getStyle().getLength("top").resolve(availableHeight, element);
            painter.pushOffset(new Point(left, top));
            relative = true;
        }
        painter.pushOffset(offset);
        boolean transformed = beginTransform(painter);
        boolean rotation = applyRotation(painter);
        float opacity = element.getStyle().getFloatOr("opacity", 1.0F);
        if (opacity < 1.0F) {
            painter.setOpacity(opacity);
        }
        paintBackground(painter);
        // Non-cells force borderPass to -1 so borders paint now; the caller's pass is put back
        // before the content.
        float pass = painter.borderPass;
        if (!isTableCell()) {
            painter.borderPass = -1.0F;
        }
        if (painter.borderPass <= 1.0F) {
            paintBorders(painter);
        }
        // When applyRotation returned true its offset is popped here, after background and
        // borders.
        if (rotation) {
            painter.popOffset();
        }
        if (absoluteBoxes != null) {
            painter.pushOffset(new Point(-getLeftExtra(contentWidth), 0.0F));
            for (AbsoluteBox absoluteBox : absoluteBoxes) {
                if (absoluteBox.zIndex < 0 && absoluteBox.fixedLayer == null) {
                    painter.checkInterrupted();
                    RenderResult boxResult = absoluteBox.paint();
                    if (boxResult != RenderResult.DONE) {
                        result = boxResult;
                    }
                }
            }
            painter.popOffset();
        }
        // beginShape saves state for vertical text; it is ended after the non-negative absolute
        // boxes.
        boolean shaped = beginShape(painter);
        painter.pushOffset(new Point(0.0F, verticalShift));
        painter.borderPass = pass;
        String overflow = element.getStyle().getString("overflow", "visible");
        // overflow hidden clips to the content width and span; a RenderBox2Marker takes clipInset
        // off the width, from the left in right-to-left text.
        if ("hidden".equals(overflow)) {
            Point origin = painter.getOrigin();
            painter.saveClip();
            int inset = 0;
            if (this instanceof RenderBox2Marker) {
                inset = ((RenderBox2Marker) this).clipInset;
            }
            painter.clipRect((int) origin.getX() + (element.isRtl() ? inset : 0), (int) origin.getY(),
                    (int) getWidth() - inset, getSpan());
        }
        openStructure(painter, pass);
        // Lines paint only when every negative absolute box returned DONE, and the first non-DONE
        // line stops the rest.
        if (result == RenderResult.DONE && lines != null) {
            float footerShift = 0.0F;
            boolean footerPinned = painter.isFooterPinned();
            for (LineBox line : lines) {
                painter.checkInterrupted();
                if (footerShift == -1.0F) {
                    continue;
                }
                // a page bottom block of the root is moved down to the end of the page
                if (footerShift == 0.0F && isRootBox() && line instanceof TableRowBox
                        && ((TableRowBox) line).child instanceof PageBottomBox) {
                    LineBox lastLine = lines.get(lines.size() - 1);
                    float first = painter.getCurrentY() + ((TableRowBox) line).bounds.getOrigin().getY();
                    float last = painter.getCurrentY() + (lastLine.bounds.getOrigin().getY() + lastLine.getSpan());
                    // Same footer rule as in isInvisible; moving the run also pins the painter.
                    float limit = !footerPinned ? 0.0F
                            : (int) (painter.getPageTop() + painter.getPageHeight() - getBottomExtent(availableHeight));
                    boolean fitsPage = last - first < painter.getPageHeight();
                    if (last - first < limit && fitsPage) {
                        footerShift = limit - last;
                        painter.setPinned(true);
                    } else {
                        if (last - first > limit && fitsPage) {
                            footerShift = -1.0F;
                            continue;
                        }
                        if (last - first > painter.getPageHeight()) {
                            footerShift = -2.0F;
                        }
                    }
                }
                if (footerShift > 0.0F) {
                    painter.pushOffset(new Point(0.0F, footerShift));
                }
                RenderResult lineResult = line.paint();
                if (lineResult != RenderResult.DONE) {
                    result = lineResult;
                    if (footerShift > 0.0F) {
                        painter.popOffset();
                    }
                    break;
                }
                if (footerShift > 0.0F) {
                    painter.popOffset();
                }
            }
        }
        if (leftFloats != null) {
            for (BoxWrapper wrapper : leftFloats) {
                painter.checkInterrupted();
                wrapper.paint();
            }
        }
        if (rightFloats != null) {
            for (BoxWrapper wrapper : rightFloats) {
                painter.checkInterrupted();
                wrapper.paint();
            }
        }
        closeStructure(painter);
        // H1 to H6 become bookmark levels 1 to 6 when bookmarks or destinations are on; other
        // elements add none here.
        if (painter.isBookmarksEnabled() || painter.hasDestinations()) {
            int level = -1;
            if (element.getTagName() == TagName.H1) {
                level = 1;
            } else if (element.getTagName() == TagName.H2) {
                level = 2;
            } else if (element.getTagName() == TagName.H3) {
                level = 3;
            } else if (element.getTagName() == TagName.H4) {
                level = 4;
            } else if (element.getTagName() == TagName.H5) {
                level = 5;
            } else if (element.getTagName() == TagName.H6) {
                level = 6;
            }
            if (level > 0) {
                Point origin = painter.getOrigin();
                if (painter.isBookmarksEnabled()
                        && !"hidden".equalsIgnoreCase(element.getStyle().getString("melvatro-bookmark-visibility", "show"))) {
                    // The anchor joins the tag name and the current y; the bookmark title is the
                    // trimmed text, and a bookmark-visibility of hidden leaves the bookmark out.
                    String anchor = element.getTagName() + "_" + painter.getCurrentY();
                    String title = element.getText().trim();
                    painter.addAnchor(anchor);
                    painter.markBookmarkTarget(anchor);
                    painter.addDestination(origin.getY(), anchor);
                    painter.addBookmark(level, title, "#" + anchor, this);
                }
                if (painter.hasDestinations()) {
                    String destination = element.getStyle().getString("melvatro-destination-name", null);
                    if (destination != null) {
                        painter.addAnchor(destination);
                        painter.addDestination(origin.getY(), destination);
                    }
                }
            }
        }
        if ("hidden".equals(overflow)) {
            painter.restoreClip();
        }
        if (transformed) {
            endTransform(painter);
        }
        // Non-negative, non-fixed absolute boxes paint last, over the content, offset left by the
        // box's left extra.
        if (absoluteBoxes != null) {
            painter.pushOffset(new Point(-getLeftExtra(contentWidth), 0.0F));
            for (AbsoluteBox absoluteBox : absoluteBoxes) {
                if (absoluteBox.zIndex >= 0 && absoluteBox.fixedLayer == null) {
                    painter.checkInterrupted();
                    RenderResult boxResult = absoluteBox.paint();
                    if (boxResult != RenderResult.DONE) {
                        result = boxResult;
                    }
                }
            }
            painter.popOffset();
        }
        // Pops verticalShift, then after shape and opacity the box offset, relative offset and
        // origin, in reverse push order.
        painter.popOffset();
        if (shaped) {
            endTransform(painter);
        }
        if (opacity < 1.0F) {
            painter.restoreOpacity();
        }
        painter.popOffset();
        if (relative) {
            painter.popOffset();
        }
        painter.popOffset();
        return result;
    }

    @Override
    public int getContentHeight() {
        return (int) contentHeight;
    }

    /**
     * Opens a tagged-structure element when tagging is on for a PageWriter and the pass is 0 or
     * less: top-level boxes get none, cells a cell tag or a TOC block, list items and OL or UL
     * lists their tags, and anything else a block tag named after the element. closeStructure must
     * run under the same conditions to balance it.
     */
    protected void openStructure(Painter painter, float pass) {
        if (isTaggingEnabled((Canvas) painter) && painter.borderPass <= 0.0F) {
            if (element != null && element.getLevel() == 0 && !isTableCell()) {
                return;
            }
            if (isTableCell()) {
                RenderItem cell = (RenderItem) this;
                if (cell.getTable().getElement().getTagName() == TagName.TOC) {
                    painter.openBlockTag(false, 0, 0, 0, 0, pass, null, getTagBounds((Canvas) painter), contentWidth,
                            contentHeight, getTagInfo(), "TOC");
                } else {
                    BoxKind kind = BoxKind.TD;
                    if (element != null && "TH".equals(element.getTagName().toString())) {
                        kind = BoxKind.TH;
                    }
                    String span = null;
                    if (cell.getColSpan() > 1 || cell.getRowSpan() > 1) {
                        // Spans are written as columns:rows only when either exceeds 1; example:
                        // colspan 2 and rowspan 1 give 2:1.
                        span = cell.getColSpan() + ":" + cell.getRowSpan();
                    }
                    painter.openCellTag(kind, false, searchSteps, getTagBounds((Canvas) painter), contentWidth,
                            contentHeight, getTagInfo(), span);
                }
            } else if (this instanceof ListItemBox) {
                painter.openListItemTag(-1, false, null, 0, getTagBounds((Canvas) painter), contentWidth, contentHeight,
                        getTagInfo(), null);
            } else if (element != null && (element.getTagName() == TagName.OL || element.getTagName() == TagName.UL)) {
                Object listStyle = element.getStyle().getValue("list-style-type");
                int type = -1;
                String styleName = null;
                if (listStyle != null) {
                    styleName = listStyle.toString();
                    if (styleName.equals("a") || styleName.equals("lower-alpha")) {
                        type = 1;
                    } else if (styleName.equals("A") || styleName.equals("upper-alpha")) {
                        type = 2;
                    } else if (styleName.equals("i") || styleName.equals("lower-roman")) {
                        type = 3;
                    } else if (styleName.equals("I") || styleName.equals("upper-roman")) {
                        type = 4;
                    } else if (styleName.equalsIgnoreCase("disc")) {
                        type = 5;
                    } else if (styleName.equalsIgnoreCase("circle")) {
                        type = 6;
                    } else if (styleName.equalsIgnoreCase("square")) {
                        type = 7;
                    } else if (styleName.equalsIgnoreCase("dash")) {
                        type = 8;
                    } else if (styleName.equalsIgnoreCase("none")) {
                        type = 0;
                    }
                }
                painter.openListTag(element.getTagName() == TagName.OL, type, -1, getTagBounds((Canvas) painter),
                        contentWidth, contentHeight, getTagInfo(), styleName);
            } else {
                painter.openBlockTag(false, 0, 0, 0, 0, pass, null, getTagBounds((Canvas) painter), contentWidth,
                        contentHeight, getTagInfo(), element != null ? element.getTagName().toString() : null);
            }
        }
    }

    /**
     * Closes what openStructure opened under the same tagging and pass checks; lists are
     * recognised here by a list-style-type value on the style.
     */
    protected void closeStructure(Painter painter) {
        if (isTaggingEnabled((Canvas) painter) && painter.borderPass <= 0.0F) {
            if (element != null && element.getLevel() == 0 && !isTableCell()) {
                return;
            }
            if (isTableCell()) {
                if (((RenderItem) this).getTable().getElement().getTagName() == TagName.TOC) {
                    painter.closeTag();
                } else {
                    painter.closeCell(false);
                }
            } else if (this instanceof ListItemBox) {
                painter.closeListItem(null, false);
            } else if (element != null && element.getStyle().findValue("list-style-type") != null) {
                painter.closeList();
            } else {
                painter.closeTag();
            }
        }
    }

    /**
     * Vertical offset of this box within its line. Flex items combine the parent's align-items
     * with their align-self; other boxes align on the baseline, floats at 0. Example: ascent 14
     * with baseline offset 10 gives 4; a 30 high item centered in a 50 high line gives 10. Without
     * a line, or for HTML, 0.
     */
    @Override
    public int getRemainingHeight() {
        if (line != null && element.getTagName() != TagName.HTML) {
            ItemPosition parentAlign = getParentBox().getFlexStyle().getAlignItems();
            ItemPosition selfAlign = getFlexStyle().getAlignSelf();
            if (hasFlexParent()) {
                if (parentAlign == ItemPosition.ItemPositionBaseline) {
                    if (selfAlign == ItemPosition.ItemPositionBaseline) {
                        return line.maxAscent - getBaselineOffset(getRenderContext());
                    }
                    if (selfAlign == ItemPosition.ItemPositionCenter) {
                        return (line.getHeight() - getOuterHeight()) / 2;
                    }
                    if (selfAlign == ItemPosition.ItemPositionFlexStart) {
                        return 0;
                    }
                    return line.maxAscent - getBaselineOffset(getRenderContext());
                }
                if (parentAlign == ItemPosition.ItemPositionCenter) {
                    if (selfAlign == ItemPosition.ItemPositionBaseline) {
                        return -getOuterHeight() / 2;
                    }
                    if (selfAlign == ItemPosition.ItemPositionCenter) {
                        return (line.getHeight() - getOuterHeight()) / 2;
                    }
                    if (selfAlign == ItemPosition.ItemPositionFlexStart) {
                        return -(line.getParentBox().getSpan() - getOuterHeight()) / 2;
                    }
                    if (selfAlign == ItemPosition.ItemPositionFlexEnd) {
                        return (line.getParentBox().getSpan() - getOuterHeight()) / 2;
                    }
                    return (line.getHeight() - getOuterHeight()) / 2;
                }
                if (parentAlign == ItemPosition.ItemPositionFlexStart) {
                    if (selfAlign == ItemPosition.ItemPositionBaseline) {
                        return 0;
                    }
                    if (selfAlign == ItemPosition.ItemPositionCenter) {
                        return (line.getParentBox().getSpan() - getOuterHeight()) / 2;
                    }
                    if (selfAlign == ItemPosition.ItemPositionFlexStart) {
                        return 0;
                    }
                    if (selfAlign == ItemPosition.ItemPositionFlexEnd) {
                        return line.getParentBox().getSpan() - getOuterHeight();
                    }
                    return 0;
                }
                if (parentAlign == ItemPosition.ItemPositionFlexEnd) {
                    if (selfAlign == ItemPosition.ItemPositionBaseline) {
                        return getOuterHeight() - line.getParentBox().getSpan();
                    }
                    if (selfAlign == ItemPosition.ItemPositionCenter) {
                        return getOuterHeight() - line.getParentBox().getSpan()
                                + (line.getParentBox().getSpan() - getOuterHeight()) / 2;
                    }
                    if (selfAlign == ItemPosition.ItemPositionFlexStart) {
                        return getOuterHeight() - line.getParentBox().getSpan();
                    }
                    return line.maxAscent - getOuterHeight();
                }
                if (selfAlign == ItemPosition.ItemPositionBaseline) {
                    return -getOuterHeight() / 2;
                }
                if (selfAlign == ItemPosition.ItemPositionCenter) {
                    return (line.getHeight() - getOuterHeight()) / 2;
                }
                if (selfAlign == ItemPosition.ItemPositionFlexStart) {
                    return 0;
                }
            }
            if (isFloated()) {
                return 0;
            }
            return Math.max(0, line.maxAscent - getBaselineOffset(getRenderContext()));
        }
        return 0;
    }

    /**
     * Identity test against the last line; false with no lines. isTrailingLine makes the same
     * test.
     */
    public boolean isLastLine(LineBox line) {
        if (lines != null && !lines.isEmpty()) {
            return lines.get(lines.size() - 1) == line;
        }
        return false;
    }

    public boolean isLeadingLine(LineBox line) {
        if (lines != null && !lines.isEmpty()) {
            return lines.get(0) == line;
        }
        return false;
    }

    public boolean isTrailingLine(LineBox line) {
        if (lines != null && !lines.isEmpty()) {
            return lines.get(lines.size() - 1) == line;
        }
        return false;
    }

    /**
     * Only a BODY element box with no parent box is the root.
     */
    @Override
    public boolean isRootBox() {
        return element.getTagName() == TagName.BODY && getParentBox() == null;
    }

    public boolean isRoot() {
        return isRootBox();
    }

    /**
     * Flag 8 adds offset, width, absolute boxes, lines and floats; flag 4 adds the children; both
     * can be set at once.
     */
    @Override
    public StringBuilder toDebugString(int flags, int level) {
        StringBuilder prefix = indent(level);
        StringBuilder builder = new StringBuilder(prefix);
        builder.append("<").append(element == null ? "anonymous" : (Object) element.getTagName());
        if (offset != null && (flags & 8) > 0) {
            builder.append("> ").append(offset.getX()).append(", ").append(offset.getY() + getRemainingHeight())
                    .append(" <-").append((int) contentWidth).append("->\n");
        } else {
            builder.append(">\n");
        }
        if ((flags & 8) > 0) {
            if (absoluteBoxes != null) {
                for (AbsoluteBox absoluteBox : absoluteBoxes) {
                    builder.append(absoluteBox.toDebugString(8, level + 1));
                }
            }
            if (lines != null) {
                for (LineBox line : lines) {
                    builder.append(line.toDebugString(8, level + 1));
                }
            }
            if (leftFloats != null) {
                for (BoxWrapper wrapper : leftFloats) {
                    builder.append(prefix).append("<left> (").append((int) wrapper.bounds.getX()).append(", ")
                            .append((int) wrapper.bounds.getY()).append(")\n");
                    builder.append(wrapper.box.toDebugString(8, level + 2));
                }
            }
            if (rightFloats != null) {
                for (BoxWrapper wrapper : rightFloats) {
                    builder.append(prefix).append("<right> (").append((int) wrapper.bounds.getX()).append(", ")
                            .append((int) wrapper.bounds.getY()).append(")\n");
                    builder.append(wrapper.box.toDebugString(8, level + 2));
                }
            }
        }
        if ((flags & 4) > 0 && children != null) {
            for (Node child : children) {
                builder.append(child.toDebugString(4, level + 1));
            }
        }
        return builder;
    }

    /**
     * The float suffix replaces the abs suffix, so a floated absolute box shows only float and its
     * side.
     */
    @Override
    public String toString() {
        String suffix = "";
        if (element != null) {
            if (isAbsolute()) {
                suffix = " abs";
            }
            if (isFloated()) {
                suffix = " float " + getFloatSide();
            }
        }
        return "[" + (element != null ? element.getTagName() : "null") + "]" + suffix;
    }

    /**
     * HTML gives 0 and every flex item its outer height. Otherwise a flex container or inline
     * table uses its first visible line's baseline, an inline-block its last line's baseline plus
     * that line's y, and anything else its outer height.
     */
    @Override
    public int getBaselineOffset(Canvas canvas) {
        if (element.getTagName() == TagName.HTML) {
            return 0;
        }
        boolean firstLineBaseline = false;
        if (hasFlexParent()) {
            if (getParentBox().getFlexStyle().getAlignItems() == ItemPosition.ItemPositionBaseline) {
                boolean baselineAligned = true;
            }
        } else {
            if (isFlexContainer() || getElement().getTagName() == TagName.INLINE_TABLE || firstLineBaseline) {
                LineBox first = getFirstLine();
                if (first != null) {
                    return getTopOffset(availableHeight) + (int) first.getBaseline(canvas);
                }
            }
            if (isInlineBlock()) {
                LineBox last = getLastLine();
                if (last != null) {
                    return getTopOffset(availableHeight) + (int) last.bounds.getY()
                            + (int) last.getBaseline(canvas);
                }
            }
        }
        return getOuterHeight();
    }

    /**
     * Baseline of the last line for an inline-block, else of the first line; a flex item whose
     * parent does not align on baselines gives its outer height, as does a box without visible
     * lines.
     */
    public int getLastBaseline(Canvas canvas) {
        if (element.getTagName() == TagName.HTML) {
            return 0;
        }
        if (isInlineBlock()) {
            LineBox last = getLastLine();
            if (last != null) {
                return getTopOffset(availableHeight) + (int) last.bounds.getY() + (int) last.getBaseline(canvas);
            }
        }
        if (hasFlexParent() && getParentBox().getFlexStyle().getAlignItems() != ItemPosition.ItemPositionBaseline) {
            return getOuterHeight();
        }
        LineBox first = getFirstLine();
        if (first != null) {
            return getTopOffset(availableHeight) + (int) first.bounds.getY() + (int) first.getBaseline(canvas);
        }
        return getOuterHeight();
    }

    /**
     * First line that is not hidden, or null.
     */
    private LineBox getFirstLine() {
        if (lines != null && !lines.isEmpty()) {
            for (LineBox line : lines) {
                if (!line.isHidden()) {
                    return line;
                }
            }
            return null;
        }
        return null;
    }

    private LineBox getLastLine() {
        if (lines != null && !lines.isEmpty()) {
            for (int index = lines.size() - 1; index >= 0; index--) {
                LineBox line = lines.get(index);
                if (!line.isHidden()) {
                    return line;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Content width only, without paddings or borders.
     */
    @Override
    public float getWidth() {
        return contentWidth;
    }

    /**
     * Also passed on as the left offset.
     */
    @Override
    public void setOriginX(float originX) {
        this.originX = originX;
        setLeftOffset(originX);
    }

    /**
     * True once a float list exists, even if render has since emptied it.
     */
    public boolean hasFloats() {
        return leftFloats != null || rightFloats != null;
    }

    @Override
    public void setLine(LineBox line) {
        this.line = line;
    }

    /**
     * No overflow box is kept here; setOverflowBox ignores its argument.
     */
    public AnonymousBox getOverflowBox() {
        return null;
    }

    public void setOverflowBox(AnonymousBox overflowBox) {}

    @Override
    public RenderResult paginate(List<PageCut> cuts, int top, int height) throws IOException {
        return splitAcrossPages(cuts, top, height);
    }

    public boolean isAbsolute() {
        return isAbsolutelyPositioned();
    }

    public boolean isRelative() {
        return isRelativePositioned();
    }

    public boolean isEmptyBox() {
        return children == null || children.isEmpty();
    }

    /** Width comes from the content (shrink-to-fit). */
    public boolean isFlowAllowed() {
        return isFloated() || isInlineBlock() || isAbsolute() || this instanceof ShrinkToFitBox;
    }

    public boolean isInFlexRow() {
        return hasFlexParent() && !getParentBox().getCssStyle().isColumnFlex();
    }

    public boolean isColumnFlex() {
        return hasFlexParent() && getParentBox().getCssStyle().isColumnFlex();
    }

    /** A field laid out by its own size (a text area) keeps that height as its content height. */
    @Override
    public RenderResult renderContentArea(Canvas canvas, float width, float height) {
        contentHeight = height;
        this.height = (int) height;
        return super.renderContentArea(canvas, width, height);
    }

    /**
     * Decides by the value's text: anything not starting with inline and not none is block, so
     * flex and table count, and a null value, read as the text null, counts too.
     */
    public boolean isBlockDisplay(CssValue display) {
        String name = String.valueOf(display);
        return !name.startsWith("inline") && !"none".equals(name);
    }

    public boolean isUnbreakable() {
        return isPageBreakInside();
    }

    public boolean isVerticalMiddle() {
        return isAlignCenter();
    }

    public boolean isVerticalBottom() {
        return isAlignEnd();
    }

    public boolean isTaggingEnabled(Canvas canvas) {
        return canvas instanceof PageWriter && element.getDocument().useTagging();
    }

    public int getBorderBoxExtra(float base) {
        return getHorizontalBoxExtent(base);
    }

    public int getBorderSpacing(float base) {
        return getBorderSpacingHorizontal(base);
    }

    /** Border and padding above the content: a top margin collapses through only without them. */
    public int getTopBorderAndPadding(float base) {
        return getTopBorderWidth(base) + getTopPadding(base);
    }

    public int getLeftExtra(float base) {
        return getLeftOffset(base);
    }

    public int getTopExtra(float base) {
        return getTopOffset(base);
    }

    /** Vertical borders and paddings. */
    public int getVerticalExtra(float base) {
        return getVerticalBoxExtent(base);
    }

    /**
     * Top margin resolved against availableWidth.
     */
    public int getOuterTop() {
        return getMarginTop(availableWidth);
    }

    public int getPaddingLeftValue() {
        return getLeftPaddingValue();
    }

    public int getPaddingRightValue() {
        return getRightPaddingValue();
    }

    public Measure getMaxMeasure() {
        return getMaxWidthMeasure();
    }

    public Measure getMinMeasure() {
        return getMinWidthMeasure();
    }

    /** The box whose full width bounds the absolute boxes. */
    public RenderBox getAbsoluteBoundsBox() {
        return this;
    }

    /** Position of a cut placed before this box. */
    public int getBreakPosition() {
        return 0;
    }

    public ElementMeasures getMarginSpec() {
        return ((StyledElement) element).getMargins();
    }

    /** Left and right margins; auto margins share the free width. */
    public MarginValues resolveMargins(ElementMeasures spec, float available, float width) {
        // Example: 600 available, width 400, 20 of extras and both margins auto: free 180 gives 90
        // and 90, free 181 gives 90 and 91. A single auto margin takes all the free width, and
        // free never goes below 0.
        int left = spec.left.isAuto() ? 0 : spec.left.resolve(available, element);
        int right = spec.right.isAuto() ? 0 : spec.right.resolve(available, element);
        int free = Math.max(0, (int) (available - width) - getHorizontalBoxExtent(available) - left - right);
        if (spec.left.isAuto() && spec.right.isAuto()) {
            return new MarginValues(free / 2, free - free / 2);
        }
        return new MarginValues(spec.left.isAuto() ? free : left, spec.right.isAuto() ? free : right);
    }

    /** -32768 clears the margin override. */
    public void setMarginLeft(int margin) {
        leftMarginHint = margin;
    }

    public void setMarginRight(int margin) {
        rightMarginHint = margin;
    }

    /** Height from the style. */
    public void updateHeight(Canvas canvas) {
        // An unset or unresolvable height gives 0.
        Measure measure = getHeightMeasure();
        height = measure.isUnset() || !measure.isResolvable() ? 0 : measure.resolve(canvas.getAvailableHeight(), element);
    }

    public void finishLayout(Canvas canvas) {
        cachedMaxDepth = -1;
    }

    /**
     * Only valid on a RenderItem; render calls it only for table cells.
     */
    public void setCellHeight(int height) {
        ((RenderItem) this).baseHeight = height;
    }

    public void setExtent(int width) {
        contentWidth = width;
    }

    /**
     * Sets the content width, as setExtent does.
     */
    @Override
    public void setBasis(int basis) {
        contentWidth = basis;
    }

    /** True when line is this box's first line. */
    public boolean startsWithLine(LineBox line) {
        return lines != null && !lines.isEmpty() && lines.get(0) == line;
    }

    /**
     * Saves state before trying a transform and restores it at once when none applies, so
     * endTransform is needed only after a true result.
     */
    protected boolean beginTransform(Painter painter) {
        painter.saveState();
        if (applyTransform(painter)) {
            return true;
        }
        painter.restoreState();
        return false;
    }

    protected void endTransform(Painter painter) {
        restorePainter(painter);
    }

    /** Vertical text was rotated by applyRotation; the state saved here is restored after the content. */
    protected boolean beginShape(Painter painter) {
        if (!isVerticalText()) {
            return false;
        }
        painter.saveState();
        return true;
    }

    /**
     * Local bounds at 0, 0 sized to the content.
     */
    public Object getTagBounds(Canvas canvas) {
        return new Bounds(0, 0, contentWidth, contentHeight);
    }

    public Object getTagInfo() {
        return element.getTagName();
    }
}
