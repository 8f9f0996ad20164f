/*
 * Gives every render-tree object its shared state and default bodies for the many method names the
 * box classes override or call on each other. That state is the element, its cached style, the
 * parent link, geometry and line links. Most defaults either return a neutral value or forward to
 * a sibling name, so a subclass can override one name and callers may use any of them. Painting,
 * page-cut collection, cut application and name registration each route a group of names through a
 * guard flag (painting, paging, cutting, walking). The flag lets a default reach the subclass
 * override once and keeps the defaults from calling each other forever. Canvas lookups go through
 * the element's layout context and fall back to the parent for anonymous nodes.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssValue;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.CssStyle.FloatSide;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Measure;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.doc.util.Sizing;
import com.melvatro.html.parser.TagName;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Base of every render-tree object. It holds the element and the parent link and gives default
 * bodies to everything the boxes override or call on each other.
 */
public abstract class Node {

    /** Layout modes of render(RenderContext). */
    public enum RenderContext { MaxWidth, MinWidth, ApplyComputed, AlignPercentual, Special, PreferredWidth, Stretch }

    /**
     * Source element; null for anonymous nodes, so methods that dereference it directly (getStyle,
     * getDocument, getCanvasStack, getDefaultFont, getFontHeight) need a node that has one.
     */
    public ElementNode element;
    /**
     * Direct parent, which may be a LineBox; getParentBox skips those to reach the containing
     * block.
     */
    public RenderBox parent;
    /** Style of the element; null for anonymous nodes. */
    public CssStyle elementStyle;
    /**
     * Read by getTop and getLeft, which give 0 while it is null.
     */
    public Bounds bounds;
    /**
     * Written by setOriginX, which keeps its y and replaces x; getOriginX gives 0 while it is
     * null.
     */
    public Point origin;
    public int height;
    /**
     * Returned by getWidth, getContentWidth and getWidthValue; setWidth stores an int into it.
     */
    public float contentWidth;
    public int fullWidth;
    public int contentHeight;
    /** Left/top offset of the content box inside the margin box. */
    public Point offset;
    public RenderBox2 referenceBox;
    /**
     * getAscent() reads cachedAscent; nothing in this class writes either field.
     */
    public int cachedAscent, cachedDescent;
    /** The line this node sits in (the five names callers use). */
    public LineBox line, container, box, lineBox;
    /**
     * Guards walkNames against re-entering itself through the four name hooks.
     */
    private boolean walking;

    /**
     * The style is cached once here, while getStyle and getMeasure ask the element on each call.
     */
    public Node(ElementNode element) {
        this.element = element;
        this.elementStyle = element != null ? element.getStyle() : null;
    }

    // ---- tree and links

    public RenderBox getParent() {
        // May be a LineBox; use getParentBox for the enclosing block.
        return parent;
    }

    public void setParent(RenderBox parent) {
        this.parent = parent;
    }

    /** Nearest containing box: the parent, skipping lines. */
    public RenderBox getParentBox() {
        // Climbs through nested lines. A LineBox with no parent is returned itself, and a node
        // with no parent gives null because the loop test fails at once.
        RenderBox p = parent;
        while (p instanceof LineBox && p.parent != null) {
            p = p.parent;
        }
        return p;
    }

    public RenderBox getContainer() {
        return getParentBox();
    }

    public RenderBox getContainerBox() {
        return getParentBox();
    }

    public ElementNode getElement() {
        return element;
    }

    public CssStyle getStyle() {
        // Asks the element on each call rather than returning elementStyle; an anonymous node has
        // no element, so this throws NullPointerException.
        return element.getStyle();
    }

    public HtmlDocument getDocument() {
        return element.getDocument();
    }

    public TagName getTagName() {
        // Null for anonymous nodes rather than throwing.
        return element != null ? element.getTagName() : null;
    }

    public Node getChild(int index) {
        return null;
    }

    public int getChildCount() {
        return 0;
    }

    public Node addChild(Node node) {
        return null;
    }

    public Node appendChild(Node node) {
        // Another name for addChild; the base node keeps no children and returns null.
        return addChild(node);
    }

    public void moveLastChildToEnd(Node node) {
    }

    public RenderBox findBoxOf(Node node) {
        return null;
    }

    public RenderBox2 addAbsoluteBox(AbsoluteBox absoluteBox) {
        // Hands the absolute box to the nearest containing block, which may pass it further up;
        // with no containing box the result is null.
        return getParentBox() != null ? getParentBox().addAbsoluteBox(absoluteBox) : null;
    }

    protected boolean isFirstChild(Node node) {
        // Compared by identity; a node with no children answers false for any argument.
        return getChildCount() > 0 && getChild(0) == node;
    }

    protected boolean isLastChild(Node node) {
        return getChildCount() > 0 && getChild(getChildCount() - 1) == node;
    }

    protected boolean isLastBlock(Node node) {
        return isLastChild(node);
    }

    protected RenderBox getFirstBlock() {
        return null;
    }

    protected RenderBox getLastBlock() {
        return null;
    }

    protected RenderBox findNextBlock(RenderBox box) {
        return null;
    }

    protected RenderBox findPreviousBlock(RenderBox box) {
        return null;
    }

    public Node getVisibleChild(Node child) {
        return child;
    }

    public int getVisibleChildCount() {
        return getChildCount();
    }

    public Node getInnerBlock(Node perspective) {
        return null;
    }

    public Node getPreviousChild(Node child) {
        // Starts at 1 because the first child has no predecessor; the first child or a node that
        // is not a child gives null.
        for (int i = 1; i < getChildCount(); i++) {
            if (getChild(i) == child) {
                return getChild(i - 1);
            }
        }
        return null;
    }

    public Node breakAt(Node child) {
        return null;
    }

    public int getBreakCount() {
        return 0;
    }

    public Node resolveChild(Node node) {
        return node;
    }

    public boolean isInline() {
        return false;
    }

    public Node setInline(boolean inline) {
        return this;
    }

    public void setParent(LineBox line) {
        // Overload of setParent chosen when the static argument type is LineBox: it sets only the
        // line field and leaves parent untouched.
        this.line = line;
    }

    public void setContainer(LineBox line) {
        this.container = line;
    }

    public void setBox(LineBox line) {
        this.box = line;
    }

    /** The line this box is placed on (an attachment reads it as its box). */
    public void setLine(LineBox line) {
        // Sets line and box together; container and lineBox are set only by setContainer and
        // setOwner.
        this.line = line;
        box = line;
    }

    public void setOwner(LineBox line) {
        this.lineBox = line;
    }

    public void setWrapper(BoxWrapper wrapper) {
    }

    /** Position on the line: an image keeps it as its margin, a text field as its left offset. */
    public void setOffsetX(float x) {
        // Both calls are no-ops here; whichever one a subclass overrides receives the position, so
        // a single call serves both kinds of box.
        setMargin(x);
        setLeftOffset(x);
    }

    public float getOriginX() {
        return origin != null ? origin.getX() : 0;
    }

    /** Places the node on its line; text nodes keep the position as their offset. */
    public void setOriginX(float x) {
        // Keeps the old y (0 with no origin yet) and replaces x: origin (5, 20) with x 12 becomes
        // (12, 20), and setOffsetX then passes 12 on.
        origin = new Point(x, origin != null ? origin.getY() : 0);
        setOffsetX(x);
    }

    public Point getOrigin() {
        return origin;
    }

    // ---- canvas

    /** The current canvas of the document; nodes without an element ask their parent. */
    public Canvas getRenderContext() {
        // Anonymous nodes walk up the parents until one has an element; a detached anonymous node
        // gets null.
        if (element != null) {
            return element.getLayoutContext().getCanvas();
        }
        return parent != null ? parent.getRenderContext() : null;
    }

    public Canvas getCanvas() {
        return getRenderContext();
    }

    public Canvas getPainter() {
        return getRenderContext();
    }

    public Canvas getPainterTarget() {
        return getRenderContext();
    }

    /** Pushing on this stack makes the canvas current in the document. */
    public Stack<Canvas> getCanvasStack() {
        // Each call builds a new, empty stack bound to the document. Only push is overridden, so
        // popping leaves the document canvas at the last pushed one.
        final HtmlDocument doc = element.getLayoutContext();
        return new Stack<Canvas>() {
            @Override
            public Canvas push(Canvas canvas) {
                doc.setCanvas(canvas);
                return super.push(canvas);
            }
        };
    }

    public FontHolder getDefaultFont() {
        return element.getFont();
    }

    // ---- layout, render, paint, pagination

    public RenderResult render(RenderContext mode) throws IOException {
        // Default layout in any mode does nothing and reports DONE.
        return RenderResult.DONE;
    }

    /** Paint entry of the page boxes. */
    public RenderResult render() throws IOException {
        // Does not call render(RenderContext): the no-argument name belongs to the paint chain.
        return paintOnce();
    }

    /**
     * layout, renderWithMode and renderContent forward to render(RenderContext), while renderBlock
     * and renderText enter the paint chain.
     */
    public RenderResult layout(RenderContext mode) throws IOException {
        return render(mode);
    }

    public RenderResult renderWithMode(RenderContext mode) throws IOException {
        return render(mode);
    }

    public RenderResult renderBlock() throws IOException {
        return paint();
    }

    public RenderResult renderContent(RenderContext mode) throws IOException {
        return render(mode);
    }

    public RenderResult renderText() throws IOException {
        return paint();
    }

    public RenderResult prepareRender(RenderContext mode) {
        return RenderResult.DONE;
    }

    public RenderResult paint() throws IOException {
        // Enters paintOnce, which looks for the override among paint, paintOptions and render().
        return paintOnce();
    }

    public RenderResult paintOptions() throws IOException {
        return paintOnce();
    }

    /*
     * Three names paint a box; a subclass overrides one, and a default reaches it once. paint()
     * comes first: a list item's render() is the text-canvas flow, its paint() the page drawing.
     */
    private boolean painting;

    /**
     * Tries paint, paintOptions and render() in that order and keeps the first non-null result.
     * While the flag is set, each default that lands back here gets null and so falls through to
     * the next name; with no override at all the result is DONE. Example: a subclass overriding
     * only paintOptions, called as paint(), goes here, then to paint() (null), then to its
     * paintOptions result.
     */
    private RenderResult paintOnce() throws IOException {
        // Re-entry on the same node yields null, which the chain reads as "no override answered".
        if (painting) {
            return null;
        }
        painting = true;
        try {
            RenderResult r;
            // An override that itself returns null is passed over too, ending at DONE if none
            // answers.
            if ((r = paint()) == null && (r = paintOptions()) == null && (r = render()) == null) {
                r = RenderResult.DONE;
            }
            return r;
        } finally {
            // Cleared in finally so that an IOException leaves the node able to paint again.
            painting = false;
        }
    }

    /*
     * Five names collect the page cuts of a box, six apply a cut. Each subclass overrides one of
     * them; a default reaches that override once (the flags stop the defaults from recursing).
     */
    private boolean paging, cutting;

    /**
     * Same scheme for collecting page cuts: seven names are tried in order, and the first non-null
     * result wins. An override later in the order runs only when the earlier ones return null.
     * splitContent is tried last and never comes back here, so with no override the result is
     * DONE.
     */
    private RenderResult pageOnce(List<Canvas.PageCut> cuts, int top, int height) throws IOException {
        if (paging) {
            return null;
        }
        paging = true;
        try {
            RenderResult r;
            if ((r = splitAcrossPages(cuts, top, height)) == null && (r = drawChildren(cuts, top, height)) == null
                    && (r = paintChildren(cuts, top, height)) == null && (r = renderPage(cuts, top, height)) == null
                    && (r = findCuts(cuts, top, height)) == null && (r = findBreaks(cuts, top, height)) == null
                    && (r = paginate(cuts, top, height)) == null) {
                r = splitContent(cuts, top, height);
            }
            return r;
        } finally {
            paging = false;
        }
    }

    /**
     * Applying a cut returns an int, so Integer.MIN_VALUE serves as the "no answer" mark and 0 is
     * the default result. An override that returns Integer.MIN_VALUE is therefore treated as
     * unanswered, and the chain moves on.
     */
    private int cutOnce(Canvas.PageCut cut) throws IOException {
        if (cutting) {
            return Integer.MIN_VALUE;
        }
        cutting = true;
        try {
            int r;
            if ((r = renderFragment(cut)) == Integer.MIN_VALUE && (r = layoutLines(cut)) == Integer.MIN_VALUE
                    && (r = breakPage(cut)) == Integer.MIN_VALUE && (r = getLineAt(cut)) == Integer.MIN_VALUE
                    && (r = hitTest(cut)) == Integer.MIN_VALUE && (r = renderChild(cut)) == Integer.MIN_VALUE) {
                r = 0;
            }
            return r;
        } finally {
            cutting = false;
        }
    }

    /** Collects the page cuts for the part of this box inside top..top+height. */
    public RenderResult paginate(List<Canvas.PageCut> cuts, int top, int height) throws IOException {
        return pageOnce(cuts, top, height);
    }

    public RenderResult drawChildren(List<Canvas.PageCut> cuts, int top, int height) throws IOException {
        return pageOnce(cuts, top, height);
    }

    public RenderResult paintChildren(List<Canvas.PageCut> cuts, int top, int height) throws IOException {
        return pageOnce(cuts, top, height);
    }

    public RenderResult renderPage(List<Canvas.PageCut> cuts, int top, int height) throws IOException {
        return pageOnce(cuts, top, height);
    }

    public RenderResult splitAcrossPages(List<Canvas.PageCut> cuts, int top, int height) throws IOException {
        return pageOnce(cuts, top, height);
    }

    /**
     * Final step of the cut chain: it never re-enters pageOnce, so the default adds no cuts and
     * reports DONE.
     */
    public RenderResult splitContent(List<Canvas.PageCut> cuts, int top, int height) {
        return RenderResult.DONE;
    }

    public RenderResult findCuts(List<Canvas.PageCut> cuts, int top, int height) throws IOException {
        return pageOnce(cuts, top, height);
    }

    public RenderResult findBreaks(List<Canvas.PageCut> cuts, int top, int height) throws IOException {
        return pageOnce(cuts, top, height);
    }

    /** Applies a page cut; returns the new position. */
    public int renderFragment(Canvas.PageCut cut) throws IOException {
        return cutOnce(cut);
    }

    public int renderChild(Canvas.PageCut cut) throws IOException {
        return cutOnce(cut);
    }

    public int breakPage(Canvas.PageCut cut) throws IOException {
        return cutOnce(cut);
    }

    public int layoutLines(Canvas.PageCut cut) throws IOException {
        return cutOnce(cut);
    }

    public int getLineAt(Canvas.PageCut cut) throws IOException {
        return cutOnce(cut);
    }

    public int hitTest(Canvas.PageCut cut) throws IOException {
        return cutOnce(cut);
    }

    public void applyCut(Canvas.PageCut cut) throws IOException {
        // Enters the cut chain through renderFragment and drops the returned position.
        renderFragment(cut);
    }

    public Canvas.PageCut findPageCut(boolean atTop, int offset) {
        return null;
    }

    protected RenderResult paintCell(Canvas canvas) {
        return RenderResult.DONE;
    }

    protected void paintContent(Painter painter) {
    }

    /**
     * By default the whole box fits on the page and painting may go on.
     */
    public boolean canFitAll() throws IOException {
        return true;
    }

    public boolean canContinuePaint() throws IOException {
        return true;
    }

    public boolean canSkipPaint() throws IOException {
        return false;
    }

    /** Nothing of this box is drawn on the page being measured (RenderBox2 walks it as isInvisible). */
    public boolean isBlank() throws IOException {
        return isInvisible();
    }

    public boolean isInvisible() throws IOException {
        return false;
    }

    public boolean isRenderable(Canvas canvas) {
        return true;
    }

    public boolean hasContentAt(int offset) {
        return false;
    }

    public void applyWidth(float width) throws ForcedTerminationException {
    }

    /**
     * Layout at a width ends in applyWidth, a no-op here.
     */
    public void layoutWithWidth(float width) throws ForcedTerminationException {
        applyWidth(width);
    }

    /**
     * reset, discardLayout and resetLayout all lead here, so a single override clears the layout
     * on every path.
     */
    public void clearLayout() {
    }

    public void resetLayout() {
        clearLayout();
    }

    public void discardLayout() {
        resetLayout();
    }

    public void reset() {
        resetLayout();
    }

    public void resetSizes() {
    }

    // ---- name registration: each name reaches the override of this node once

    private void walkNames(Map<String, Node> map) {
        // All four hooks run, unlike the paint chain, so each overridden one is called once per
        // walk; the defaults of the others hit the flag and do nothing.
        if (walking) {
            return;
        }
        walking = true;
        try {
            collectBoxes(map);
            collectAnchors(map);
            collectStyles(map);
            resolveReferences(map);
        } finally {
            walking = false;
        }
    }

    public void collectBoxes(Map<String, Node> map) {
        // With no override anywhere, a walk started here registers nothing.
        walkNames(map);
    }

    public void collectAnchors(Map<String, Node> map) {
        walkNames(map);
    }

    public void collectStyles(Map<String, Node> map) {
        walkNames(map);
    }

    public void resolveReferences(Map<String, Node> map) {
        walkNames(map);
    }

    public void collectDestinations(Map<String, Node> map) {
        // Registers this node's own id and anchor name before the walk, so they reach the map even
        // when no hook is overridden.
        collectAnchors(map, this);
        walkNames(map);
    }

    public void collectNames(HashMap<String, Node> map) {
        // Only the map type is narrower; behaves as collectDestinations.
        collectDestinations(map);
    }

    /** Registers the anchor name and id of one node. */
    protected void collectAnchors(Map<String, Node> map, Node node) {
        // Anonymous nodes carry no names and are skipped.
        if (node.element == null) {
            return;
        }
        CssStyle style = node.getAnchorStyle();
        String name = style.getString("melvatro-anchor-name", null);
        if (name != null) {
            // The anchor name replaces any earlier entry, so the last node registered under a name
            // wins.
            map.put(name, node);
        }
        if ((name = style.getString("id", null)) != null) {
            // An id only fills a free slot. If nodes A and then B both have id "x", the map keeps
            // A; if B had "x" as anchor name instead, B would replace A.
            map.putIfAbsent(name, node);
        }
    }

    /** The style whose id and anchor name this box carries. */
    public CssStyle getAnchorStyle() {
        // Overriding this changes which style's id and anchor name collectAnchors reads for this
        // node.
        return elementStyle;
    }

    /**
     * This and the next four names all register a single node exactly as collectAnchors(map, node)
     * does.
     */
    protected void collectChildAnchors(Map<String, Node> map, Node node) {
        collectAnchors(map, node);
    }

    protected void registerReference(Map<String, Node> map, Node node) {
        collectAnchors(map, node);
    }

    protected void registerNode(Map<String, Node> map, Node node) {
        collectAnchors(map, node);
    }

    protected void resolveNode(Map<String, Node> map, Node node) {
        collectAnchors(map, node);
    }

    protected void collectStyles(Map<String, Node> map, Node node) {
        collectAnchors(map, node);
    }

    // ---- page numbers

    public void setFields(int page, int lastPage) {
    }

    /**
     * The page hooks do nothing and report no pages or spans here.
     */
    public void onPageBreak(int page) {
    }

    public int getPageCount() {
        return 0;
    }

    public int getRowSpan(Canvas.PageCut cut) {
        return 0;
    }

    public int getLastPage() {
        return 0;
    }

    // ---- debug

    public StringBuilder toDebugString(int flags, int level) {
        // Indents by level, then appends toString() and a newline; flags are not used here.
        return toDebugString(level).append(this).append('\n');
    }

    /** Indent for a level (five names). */
    public StringBuilder toDebugString(int level) {
        // Two spaces per level, so level 3 gives six spaces; zero or a negative level gives an
        // empty builder.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }
        return sb;
    }

    public StringBuilder indent(int level) {
        return toDebugString(level);
    }

    public StringBuilder getIndent(int level) {
        return toDebugString(level);
    }

    public StringBuilder indentString(int level) {
        return toDebugString(level);
    }

    public StringBuilder debugPrefix(int level) {
        return toDebugString(level);
    }

    public StringBuilder describe(int level, int indent) {
        // Calls the (flags, level) overload, so level is passed as flags and indent as the depth,
        // and the result includes toString() and a newline.
        return toDebugString(level, indent);
    }

    public StringBuilder dumpOptions(int width, int indent) {
        // The width is ignored; only the indent for the given depth is returned.
        return toDebugString(indent);
    }

    // ---- sizes and positions

    public int getAbsoluteTop() {
        // Absolute position is 0 unless a box overrides it.
        return 0;
    }

    public int getAbsoluteLeft() {
        return 0;
    }

    protected int getMaxExtraWidth(float base) {
        return 0;
    }

    public int computeContentWidth(float width) throws ForcedTerminationException {
        // Falls back to the minimum content width, 0 here, so a node without overrides contributes
        // no width.
        return computeMinContentWidth(width);
    }

    protected int computeMinContentWidth(float width) {
        return 0;
    }

    public int maxWordWidth(int start, float width) {
        return 0;
    }

    public int getPreferredWidth(float width) {
        // Truncates the float width: 120.7 gives 120.
        return (int) getWidth();
    }

    public int getOuterWidth(float width) throws ForcedTerminationException {
        // Ignores the width argument and returns the stored fullWidth.
        return fullWidth;
    }

    public float getWidthValue() throws ForcedTerminationException {
        return contentWidth;
    }

    public void setAvailableWidth(int width) {
    }

    public int getMinWidth(float width) throws ForcedTerminationException {
        return computeMinContentWidth(width);
    }

    public int getMinWidthFor(float width) throws ForcedTerminationException {
        return getMinWidth(width);
    }

    public int getIntrinsicWidth(float width) throws ForcedTerminationException {
        // The intrinsic width falls back to the outer width.
        return getOuterWidth(width);
    }

    public int getTop(float width) throws ForcedTerminationException {
        return 0;
    }

    public int getBottom(float width) throws ForcedTerminationException {
        return 0;
    }

    public float getWidth() {
        return contentWidth;
    }

    public float getContentWidth() {
        return contentWidth;
    }

    public int getHeight() {
        return height;
    }

    public int getOuterHeight() {
        return getHeight();
    }

    public int getFullWidth() {
        return fullWidth;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public int getContentHeight(int base) {
        return getContentHeight();
    }

    public int getContentTop() {
        // The offset is truncated to int; with no offset the result is 0.
        return offset != null ? (int) offset.getY() : 0;
    }

    public int getContentLeft() {
        return offset != null ? (int) offset.getX() : 0;
    }

    public int getTop() {
        // Bounds are truncated to int, and 0 is returned while bounds is null.
        return bounds != null ? (int) bounds.getY() : 0;
    }

    public int getLeft() {
        return bounds != null ? (int) bounds.getX() : 0;
    }

    public int getMaxDepth() {
        return 0;
    }

    public int getPreferredHeight(Canvas canvas) {
        return getHeight();
    }

    public int getBaselineOffset(Canvas canvas) {
        // The default baseline sits at the box bottom: the whole height is above it.
        return getHeight();
    }

    public int getBaselineOffset() {
        // Uses the node's current canvas, which is null for a detached anonymous node; the default
        // ignores the canvas anyway.
        return getBaselineOffset(getRenderContext());
    }

    public int getBaseline() {
        return getBaselineOffset();
    }

    public int getBaseline(Canvas canvas) {
        return getBaselineOffset(canvas);
    }

    public float getAscent() {
        // Reads the cached field, while getAscent(Canvas) instead gives the baseline offset.
        return cachedAscent;
    }

    public int getAscent(Canvas canvas) {
        return getBaselineOffset(canvas);
    }

    public float getLeftOffset() {
        return 0;
    }

    public void setLeftOffset(float x) {
    }

    /** The height of a line of the element's text: its font size, as a text node's. */
    public int getLineHeight() {
        // Rounded, so a 12.6 font size gives 13; anonymous nodes use their height.
        return element != null ? Math.round(element.getFontSize()) : getHeight();
    }

    public int computeLineHeight(float width) throws ForcedTerminationException {
        return getLineHeight();
    }

    public int verticalAlignOffset(Canvas canvas) {
        return 0;
    }

    /** The drawn height; an image box keeps it in resolvedHeight, which getContentHeight(int) reads. */
    public int getVerticalSpacing() {
        // With no override this is getContentHeight(), that is, the contentHeight field.
        return getContentHeight(0);
    }

    /** The box's height above the baseline when it sits on it (an image's drawn height). */
    public int getBottomSpacing() {
        return getVerticalSpacing();
    }

    public int getBaseBottomSpacing() {
        return getBottomSpacing();
    }

    public float getMargin() {
        return 0;
    }

    public void setMargin(float margin) {
    }

    protected int getExtraHeight() {
        return 0;
    }

    public int getScrollBarWidth() {
        return 0;
    }

    public float getScaledWidth() {
        return getWidth();
    }

    public boolean hasChild() {
        return getChildCount() > 0;
    }

    public boolean hasNoChild() {
        return getChildCount() == 0;
    }

    public int getRowCount() {
        return 0;
    }

    /** The ascent this node gives its line. */
    public int computeHeight(Canvas canvas) {
        // Defaults to the baseline offset, which is the full height unless overridden.
        return getBaselineOffset(canvas);
    }

    protected int computeHeight(float base) {
        return getHeight();
    }

    protected int getContentTopInset(float base) {
        return 0;
    }

    public Length getWidthProperty() {
        return null;
    }

    /** Width measure of the element. */
    public Measure getMeasure() {
        // Asks the element's style each time rather than using elementStyle; anonymous nodes get
        // AUTO.
        return element != null ? element.getStyle().getWidth() : Measure.AUTO;
    }

    public boolean isTableBox() {
        return false;
    }

    protected int getListIndex() {
        return 0;
    }

    /** Taken out of flow. */
    protected boolean isFloating() {
        return false;
    }

    protected int getMarginTop(float base) {
        return 0;
    }

    protected int getMarginBottom(float base) {
        return 0;
    }

    // ---- kind tests and style queries

    public boolean isBlock() {
        // Any node that is not inline counts as a block, so anonymous nodes are blocks by default.
        return !isInline();
    }

    public boolean isList() {
        // Only UL and OL count; an anonymous node is never a list.
        return element != null && (element.getTagName() == TagName.UL || element.getTagName() == TagName.OL);
    }

    public boolean isInlineContent() {
        return isInline();
    }

    public FloatSide getFloatSide() {
        // Anonymous nodes never float.
        return element != null ? element.getFloat() : FloatSide.None;
    }

    public CssValue getDisplayValue() {
        return element != null ? element.getDisplay() : null;
    }

    public CssValue getClearValue() {
        return element != null ? element.getClear() : null;
    }

    /** Width needed for the part from position on. */
    public float getSplitWidth(int position, float width) {
        // The default ignores position and width: the whole box width is needed.
        return getWidth();
    }

    public float getSpaceWidth() {
        return 0;
    }

    public float getTrailingOffset() {
        return 0;
    }

    /** Sizing of the element's width unit. */
    public Sizing getSizing() {
        Measure m = getMeasure();
        // Builds a new Sizing from the measure's type and value on each call; anonymous nodes get
        // AUTO's.
        return new Sizing(m.getType(), m.getValue());
    }

    public boolean isAnonymous() {
        return element == null;
    }

    public boolean isFirstOnPage() {
        return false;
    }

    public RenderBox getFollowing() {
        return null;
    }

    public int getTextDecoration() {
        return element != null ? element.getTextDecoration() : 0;
    }

    public int getStyleFlags() {
        return 0;
    }

    public void finishRender(Canvas canvas) {
    }

    public int getFontHeight() {
        // Needs an element; an anonymous node throws NullPointerException here.
        return element.getFontHeight();
    }

    int getTotalHeight() {
        return getHeight();
    }

    public void setSplit(boolean split) {
    }

    public int getContentExtent() {
        return getHeight();
    }

    public int getContentBottom() {
        return getHeight();
    }

    public int getFloatBottom() {
        return getHeight();
    }

    public int getPageHeight() {
        return getHeight();
    }

    public void setWidth(int width) {
        // Stores the int width in the float contentWidth that getWidth reads.
        contentWidth = width;
    }

    public Node getContent() {
        return this;
    }
}
