/*
 * Builds one line of inline boxes, then lays it out, splits it across pages and paints it. Callers
 * fill the line through add or addChildBox. Each placed box gets its x origin and updates the
 * shared width and height fields: remainingWidth, resolvedWidth, maxAscent and resolvedHeight.
 * finish then runs layoutChildren once to fix line heights and reorder right-to-left content. The
 * pagination pass (drawChildren, layoutLines) and the painting pass (paintOptions, canFitAll) each
 * push the slot offset on the Painter and pop it with restore on every return path.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.CssStyle.TextAlign;
import com.melvatro.html.doc.CssStyle.WhiteSpace;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.Offset;
import com.melvatro.html.doc.util.Sizing;
import com.melvatro.html.parser.TagName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A line of inline child boxes.
 */
public class LineBox extends RenderBox {

    /**
     * Children in placement order, each with its x origin already set. layoutChildren may replace
     * the list with a reordered one.
     */
    protected ArrayList<RenderBox> children;
    /**
     * The same Bounds object also becomes this box's bounds, so setIndent and layoutLines change
     * both through it. Its offset is pushed before drawing, and its extras give the absolute top
     * and left.
     */
    public final Bounds slot;
    /**
     * When true, a box wider than the whole available width is still accepted, and resolvedWidth
     * is capped at containerWidth. add switches it on for a moment to force the first box in.
     */
    protected boolean clipOverflow;
    /**
     * remainingWidth is the width still unused on this line; containerWidth keeps the starting width
     * for alignment and clipping.
     */
    public int maxAscent, remainingWidth, containerWidth;
    /**
     * Makes layoutChildren run at most once, so reordering and line-height fixing are never
     * applied twice.
     */
    protected boolean layoutDone;
    /**
     * Set from a positive spacing argument; isBlank then returns false whatever the children are.
     */
    protected boolean hasSpacing;

    // set once a float has been placed on this line
    protected boolean inlineAdded;
    /** reversed: reordered for RTL; closed: ended by a break or a block. */
    public boolean reversed, closed;
    /**
     * preferredHeight is the line height captured by finish after layoutChildren has run.
     */
    public int shift, preferredHeight;
    /** The float or flowing box beside the line. */
    public RenderBox previousBox;

    /**
     * Every width field starts from the slot width: with a slot 400 wide, containerWidth,
     * outerWidth, remainingWidth and availableWidth are 400 and resolvedWidth is 0. Later
     * additions lower only remainingWidth, so availableWidth keeps the full width for fit checks
     * and justification.
     */
    public LineBox(RenderBox parent, Bounds slot, boolean clipOver, int spacing) {
        super(null);
        setParent(parent);
        this.slot = slot;
        bounds = slot;
        clipOverflow = clipOver;
        resolvedWidth = 0;
        maxAscent = 0;
        this.containerWidth = (int) slot.getWidth();
        outerWidth = containerWidth;
        remainingWidth = (int) slot.getWidth();
        this.availableWidth = this.remainingWidth;
        this.hasSpacing = spacing > 0;
        children = new ArrayList<RenderBox>();
    }

    @Override
    public RenderResult prepareRender(RenderContext deviceContext) {
        // A line has nothing of its own to prepare, so this always returns NONE.
        return RenderResult.NONE;
    }

    /**
     * Registers the children within the reference map.
     *
     * @param map    reference map
     */
    @Override
    public void resolveReferences(Map<String, Node> map) {
        if ( children != null ) {
            for ( Node child : children ) {
                // Each child is registered and then asked to register its own descendants, so
                // nested nodes reach the map too.
                registerReference(map, child);
                child.resolveReferences(map);
            }
        }
    }

    /**
     * Returns a result carrying the box's outer width when it does not fit, and NONE when it is
     * placed or is neither a RenderBox nor a FloatBox.
     */
    public RenderResult addChildBox(Node child, Canvas dc) {
        if (child instanceof RenderBox) {
            RenderBox box = (RenderBox) child;
            float ow = box.getOuterWidth();

            // A box wider than the whole line is refused unless clipping is on. For example, with
            // 300 available and no clipping, a box 320 wide returns a result with 320.
            if (ow > availableWidth && !clipOverflow) {
                return new RenderResult(ow);
            }

            // A box that fits the line but not the space left is refused, for example 80 wide when
            // 50 remain. A box at least as wide as the line is accepted only on a line with no
            // width used yet.
            if (
              (ow < availableWidth && ow > remainingWidth) || 
              (ow >= availableWidth && resolvedWidth > 0 )
            ) {
                return new RenderResult(ow);
            }

            // Before the new box is appended, the trailing space of the last word placed so far is
            // trimmed.
            trimTrailingSpace();
            // Tables, images and text renders record this line as their host. Text renders also
            // tell the canvas a line has begun, and switch named references on when they carry an
            // of-value.
            if (box instanceof TableBox || box instanceof ImageRender) box.hostLine = this;
            if (box instanceof TextRender) {
                ((TextRender) box).hostLine = this;
                dc.beginLine(this);
                if ( ((TextRender) box).getOfValue() != null ) {
                    dc.setNamedReferences(true);
                }
            }

            // Keeps the tallest ascent and the deepest descent seen so far. For example, with
            // maxAscent 10 and resolvedHeight 14 (descent 4), a box with outer height 20 and height 12 has a
            // descent of 8. maxAscent becomes 12 and resolvedHeight becomes 12 + 8 = 20.
            int boxHeight = box.getOuterResolvedHeight();
            int boxAscent = box.computeHeight(dc);
            float descent = resolvedHeight - maxAscent;
            float boxDescent = boxHeight - boxAscent;
            if (boxAscent > maxAscent || boxHeight > resolvedHeight || boxDescent > descent) {
                maxAscent = Math.max(maxAscent, boxAscent);
                if (descent > boxDescent) {
                    resolvedHeight = maxAscent + (int) descent;
                } else {
                    resolvedHeight = maxAscent + (int) boxDescent;
                }
            }
            // The box starts where the used width ends, so after boxes 40 and 60 wide the next one
            // gets x = 100.
            box.setOriginX(resolvedWidth);

            // Both counters move by the outer width. Without clipping, the checks above keep
            // remainingWidth from going below zero, except on an empty line.
            remainingWidth -= ow;
            resolvedWidth += ow;
            // With clipping, resolvedWidth never exceeds the container width, while remainingWidth may
            // still go negative.
            if ( clipOverflow && resolvedWidth > this.containerWidth ) {
                resolvedWidth = this.containerWidth;
            }
            // The container is set and the box appended only after it passed every check, so a
            // refused box leaves the line unchanged.
            box.setContainer(this);
            children.add(box);
            return RenderResult.NONE;
        } else if (child instanceof FloatBox) {
            // Floats take the detour through addInlineChild, which breaks them into a TextNode and
            // calls back into this method.
            return this.addInlineChild(child, 0, dc);
        }
        return RenderResult.NONE;
    }

    /**
     * Walks back from the end past text-node renders and trims only the last TextNode found. The
     * walk stops at the first other box, so a non-word box ends it without trimming.
     */
    public void trimTrailingSpace() {
        for (int i = children.size() - 1; i >= 0; i--) {
            RenderBox box = children.get(i);
            if (box instanceof TextNodeRender) {
                continue;
            }
            if (box instanceof TextNode) {
                ((TextNode) box).trimTrailingSpace();
            }
            return;
        }
    }

    /**
     * Float boxes are first laid out into a TextNode that uses the current free width, then
     * added like any box.
     */
    public RenderResult addInlineChild(Node child, int space, Canvas dc) {
        // Ordinary boxes need no breaking and go straight to the fit checks.
        if (child instanceof RenderBox) {
            return addChildBox(child, dc);
        } else if (child instanceof FloatBox) {
            FloatBox floatBox = (FloatBox) child;
            // breakLine gets the current free width and whether the line is still empty, and
            // returns the TextNode piece to place.
            TextNode word = floatBox.breakLine(this, space, remainingWidth, children.isEmpty(), dc);
            RenderResult rv = addChildBox(word, dc);
            // A refusal from the fit checks is passed up to the caller, with inlineAdded set.
            if (rv != RenderResult.NONE) {
                this.inlineAdded = true;
                return rv;
            }
            // A piece that ends in a break returns NONE. Otherwise the result carries the measured
            // width with the true flag, so the rest can go on another line.
            if (word.breakAfter) {
                return RenderResult.NONE;
            }
            this.inlineAdded = true;
            return new RenderResult(word.measured, true);
        }
        return RenderResult.NONE;
    }

    /**
     * Fixes the line once its content is complete. A lone inline block is dropped, a lone text
     * render gets a fixed line height, and right-to-left content is reordered.
     */
    public void layoutChildren(Node node) {
        if (layoutDone) {
            return;
        }
        layoutDone = true;

        if ( children == null || hasNoChildren() ) {
            return;
        }

        // A lone inline block child is dropped and the line height is set to 0.
        if (children.size() == 1 && children.get(0) instanceof BlockBox
          && ((BlockBox)children.get(0)).getElement().getTagName() == TagName.inline) {
            children.remove(0);
            setLineHeight(0);
        } else if (children.size() == 1 && children.get(0) instanceof TextNodeRender) {
            // The line height comes from the given node's element when there is one. Otherwise it
            // comes from the render's own fixed line height, and the render is switched to
            // fixed-line mode.
            if (node != null && node.getElement() != null) {
                setLineHeight(node.getElement().getLineHeight());
            } else {
                setLineHeight(
                  ((TextNodeRender) children.get(0)).getFixedLineHeight()
                );
                ((TextNodeRender) children.get(0)).setFixedLine();
            }
        } else if (getParent().getElement().getStyle().isRtl()) { //RTL
            // Each right-to-left box goes to the front. A left-to-right box is inserted after the
            // run of left-to-right boxes already at the front, so its runs keep their order. For
            // example, A(rtl) B C D(rtl) becomes D B C A.
            ArrayList<RenderBox> reversed = new ArrayList<RenderBox>(children.size());
            for (RenderBox box : children) {
                if (box.isRtl()) {
                    reversed.add(0, box);
                    continue;
                }
                int i=0;
                while (i<reversed.size() && !reversed.get(i).isRtl()) i++; 
                reversed.add(i, box);
            }
            // A break or text render that ends up first is moved to the end of the reordered line.
            if (getParent().getElement().getStyle().isRtl()) {
                RenderBox box0 = reversed.get(0);
                if (box0 instanceof BreakBox || box0 instanceof TextNodeRender) {
                    reversed.remove(0);
                    reversed.add(box0);
                }
            }
            // Origins are rebuilt from 0 by adding outer widths in the new order, since the ones
            // set in addChildBox followed the old order.
            float x = 0;
            for (RenderBox box: reversed) {
                box.setOriginX(x);
                x += box.getOuterWidth();
            }
            // The reordered list replaces children, and the reversed flag records that this
            // happened.
            children = reversed;
            this.reversed = true;
        } else if (children != null && children.size() > 0 && getParent().getElement().getStyle().isRtl()) {
            RenderBox firstBox = children.get(0);
            if (firstBox instanceof BreakBox || firstBox instanceof TextNodeRender) {
                children.remove(0);
                children.add(firstBox);
                float x = 0;
                for (RenderBox box: children) {
                    box.setOriginX(x);
                    x += box.getOuterWidth();
                }
            }
        }
    }

    @Override
    public int getAbsoluteLeft() {
        // The slot's max extra plus every ancestor's absolute left, summed through the recursive
        // calls up to the root.
        int w = 0;
        if (slot != null) {
            w = (int) slot.getMaxExtra();
        }
        if (getParent() != null) {
            return w + getParent().getAbsoluteLeft();
        } else {
            return w;
        }
    }

    @Override
    public int getAbsoluteTop() {
        // Built the same way as getAbsoluteLeft, but from the slot's min extra and the ancestors'
        // absolute tops.
        int w = 0;
        if (slot != null) {
            w = (int) slot.getMinExtra();
        }
        if (getParent() != null) {
            return w + getParent().getAbsoluteTop();
        } else {
            return w;
        }
    }

    @Override
    public Node getPreviousChild(Node bb) {
        // The argument is returned unchanged.
        return bb;
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    public float getMaxAscent() {
        return maxAscent;
    }

    public float getMinContentWidth(Canvas dc) throws ForcedTerminationException {
        if ( children != null ) {
            int w = 0;
            for ( Node child : children ) {
                if ( child instanceof TextNode ) {
                    w = Math.max(w,((TextNode)child).computeHeight(dc));
                } else if ( child instanceof BlockBox ) {
                    w = Math.max(w,((BlockBox)child).getMinWidth(dc));
                }
            }
            return w;
        }
        // Without a child list, maxAscent is returned instead of a width.
        return maxAscent;
    }

    /**
     * Takes d from the free width only when enough remains. With 30 left, d = 40 returns false and
     * changes nothing, while d = 20 leaves 10. resolvedWidth and availableWidth are untouched.
     */
    public boolean reserveWidth(float d) {
        if (remainingWidth < d) {
            return false;
        }
        remainingWidth -= d;
        return true;
    }

    /**
     * The minimum content width of a sole child, or -1 when the line has more or fewer than one
     * child.
     */
    public float measureSingleChild(float width) {
        if (children.size() == 1 && children.get(0) instanceof RenderBox) {
            return children.get(0).computeMinContentWidth(width);
        }
        return -1;
    }

    @Override
    public RenderResult drawChildren(List<Canvas.PageCut> cuts, int top, int height) throws IOException {
        RenderResult result = RenderResult.NONE;
        Painter dc = (Painter) getRenderContext();
        dc.setOffset(slot.getOffset());
        float cuy = dc.getCurrentY();
        if (cuy + getHeight() <= top) {
            dc.restore(); // the line ends above the range
            return result;
        } else if (cuy > top + height) {
            dc.restore(); // the line starts below the range
            return result; 
        }
        // Only a lone text render whose height is 1 contributes a fixed line height to the bottom
        // check below.
        int fixedLineHeight = 0;
        if (children.size() == 1 && children.get(0) instanceof TextNodeRender) {
            if (children.get(0).getHeight() == 1) {
                fixedLineHeight = ((TextNodeRender) children.get(0)).getFixedLineHeight();
            }
        }
        // A line that must stay together, and is shorter than a page, moves whole to the next page
        // when it crosses the bottom. On the first line the cut is made on the parent, at its top
        // above its border, padding and the line's offset, so the block's start moves with it. A
        // cut the canvas already holds is not added again.
        if (keepsTogether() && cuy + getHeight() > top + height && getHeight() < dc.getPageHeight()) {
            // the whole line moves to the next page
            Canvas.PageCut cut = isFirstLine()
                    ? getParent().createPageCut(true, -getParent().getContentTop() - (int) slot.getOffset().getY())
                    : createPageCut(true, 0);
            if (!dc.containsCut(cut)) {
                cuts.add(cut);
                result = new RenderResult(1, dc);
            }
            dc.restore();
            return result;
        }
        if (children != null) {
            // Children other than the listed inline kinds paginate themselves, and the last
            // non-NONE result they give is kept.
            for (RenderBox box : children) {
                if (!(box instanceof ImageRender) && !(box instanceof InputBox) && !(box instanceof TextAreaRender)
                        && !(box instanceof TextNode) && !(box instanceof BreakBox)
                        && !(box instanceof TextNodeRender) && !(box instanceof FlowRender)) {
                    RenderResult rr = box.drawChildren(cuts, top, height);
                    if (rr != RenderResult.NONE) {
                        result = rr;
                    }
                    continue;
                }
                // The line top is the painter's current y, moved by the CSS top value when the box
                // is positioned and not static.
                int lineTop = (int) cuy;
                if (isPositioned() && !elementStyle.getPositioning().isStatic()) {
                    lineTop += elementStyle.getCssStyle().getIntValue("top", 0);
                }
                int bottomExtra = 0;
                // On the last line, the walk climbs through ancestors that are their parent's last
                // child box, adding each one's bottom border width, padding and border. Extra
                // space counts only when the walk stops at a cell or break scope: with two
                // ancestors of 5 each and a cell with border 1 and padding 2, bottomExtra is 13.
                if (isLastLine()) {
                    // sum up the bottom edges of the enclosing boxes that end with this line
                    int sum = 0;
                    RenderBox parent;
                    for (parent = getParent(); parent != null && parent.isLastChildBox() && !parent.isCellBox()
                            && !parent.isBreakScope(); parent = parent.getParent()) {
                        sum += parent.getBottomBorderWidthValue() + parent.getBottomPaddingValue() + parent.getBottomBorder();
                    }
                    if (parent != null && (parent.isCellBox() || parent.isBreakScope())) {
                        bottomExtra = parent.getBottomBorderWidthValue() + parent.getBottomPaddingValue() + sum;
                    }
                }
                // The child's bottom is lineTop + maxAscent minus its height plus its outer height,
                // plus the fixed line height and trailing extras. A bottom past the range end asks
                // for a page cut.
                if (lineTop + maxAscent - box.computeHeight(dc) + box.getOuterResolvedHeight() + fixedLineHeight + bottomExtra > top + height) {
                    // On the first line the cut is made on the parent, so the block's start moves
                    // with it. A target taller than the range is cut at the range end relative to
                    // the line top. For example, with top 0, height 500 and lineTop 480, the cut
                    // is at 20 plus the target's content top.
                    int limit = top + height;
                    RenderBox target = isFirstLine() ? getParent() : box;
                    Canvas.PageCut cut;
                    if (target.getOuterResolvedHeight() > height) {
                        cut = target.createPageCut(true, limit - lineTop + target.getContentTop());
                    } else {
                        cut = target.createPageCut(true, target.getContentTop());
                    }
                    if (!dc.containsCut(cut)) {
                        cuts.add(cut);
                        result = new RenderResult(1, dc);
                    }
                }
            }
        }
        dc.restore();
        return result;
    }

    @Override
    public int computeLineHeight(float w) throws ForcedTerminationException {
        WhiteSpace ws = getParent().elementStyle.getWhiteSpace();
        if (ws == WhiteSpace.Pre || ws == WhiteSpace.PreWrap) {
            return (int) resolvedWidth;
        }
        // For other whitespace modes this is the tallest child line height, or 0 with no children.
        float h = 0;
        if (children != null) {
            for (RenderBox rb : children) {
                h = Math.max(h, rb.computeLineHeight(w));
            }
        }
        return (int) h;
    }

    @Override
    public int layoutLines(Canvas.PageCut cut) throws IOException {
        Painter dc = (Painter) getRenderContext();
        if (children != null) {
            dc.setOffset(slot.getOffset());
            float cuy = dc.getCurrentY();
            int cy = cut.getY();
            float cof = 0.0f;
            // When the cut was placed in this line, the scan for an inline child under the cut is
            // skipped.
            boolean tableRowsOnly = cut.isPlacedIn(this);
            for (Iterator iter = children.iterator(); !tableRowsOnly && iter.hasNext();) {
                RenderBox bx = (RenderBox) iter.next();
                if (
                  (bx instanceof ImageRender || bx instanceof InputBox 
                  || bx instanceof TextAreaRender || bx instanceof TextNode
                  || bx instanceof BreakBox || bx instanceof TextNodeRender || bx instanceof FlowRender)
                  && cy > cuy && cy < cuy + layoutChild(bx, dc)
                ) {
                    cof = cy - cuy;
                    break;
                }
            }
            if (cof > 0.0f && resolvedHeight < dc.getPageHeight()) {
                slot.setWidth(cof);
                dc.restore();
                dc.resetState();
                return dc.getUsedHeight();
            }

            // ty starts from the current height and only grows. Block-like children lay out their
            // own lines first, then every child is measured through layoutChild.
            int ty = resolvedHeight;
            for (RenderBox rb : children) {
                int m = rb.computeHeight(dc);
                if (m > maxAscent) {
                    maxAscent = m;
                }
                if (
                  rb instanceof ImageRender
                  || rb instanceof InputBox
                  || rb instanceof TextAreaRender
                  || rb instanceof TextNode
                  || rb instanceof BreakBox
                  || rb instanceof TextNodeRender
                  || rb instanceof FlowRender
                ) {
                    ty = Math.max(ty, layoutChild(rb, dc));
                } else {
                    rb.layoutLines(cut);
                    ty = Math.max(ty, layoutChild(rb, dc));
                }
            }
            resolvedHeight = ty;
            dc.restore();
        }
        return dc.getUsedHeight();
    }

    /**
     * May raise maxAscent as a side effect, so children measured later use the higher baseline.
     * With maxAscent 10, a child 16 tall with ascent 12 raises it to 12 and returns 12 + 4 = 16.
     */
    protected int layoutChild(RenderBox bb, Canvas dc) {
        int boxHeight = bb.getOuterResolvedHeight();
        int boxAscent = bb.computeHeight(dc);
        float boxDescent = boxHeight - boxAscent;
        if (boxAscent > maxAscent) {
            maxAscent = boxAscent;
        }
        return maxAscent + (int) boxDescent;
    }

    /**
     * Called if this box has to draw it's content to the Canvas.
     */
    @Override
    public RenderResult paintOptions() throws IOException {
        // Paints the line with alignment or justification offsets. A line past the available
        // height returns a result carrying the canvas, unless it is the first on the page.
        RenderResult result = RenderResult.NONE;
        Painter dc = (Painter) getRenderContext();

        dc.setOffset(slot.getOffset());
        Offset o = dc.getOffset();
        if (!dc.isFirstOnPage() && o.getY() >= dc.getAvailableHeight()) {
            result = new RenderResult(dc);
            dc.restore();
            return result;
        } else if (o.getY() + resolvedHeight <= 0 && !getParent().isFlowing()) {
            dc.restore();
            return RenderResult.NONE; // skip an empty line
        }

        boolean rtl = getParent().getElement().isRtl();
        if (children != null) {
            TextAlign align = getParent().elementStyle.getTextAlign();
            // Justification falls back to left when the last word has a break before or after it,
            // or when whitespace is pre or pre-wrap.
            if (align == TextAlign.Justify) {
                RenderBox last = getLastChild();
                if (last instanceof TextNode && (((TextNode) last).breakBefore || ((TextNode) last).breakAfter)) {
                    align = TextAlign.Left;
                } else {
                    WhiteSpace ws = getParent().elementStyle.getWhiteSpace();
                    if (ws == WhiteSpace.Pre || ws == WhiteSpace.PreWrap) {
                        align = TextAlign.Left;
                    }
                }
            }
            if (align != TextAlign.Justify) {
                int from;
                // The width to align against: after a floated or followed previous box, that box's
                // resolved height when it is flowing, or else its resolved width. Otherwise it is
                // the container width.
                if (previousBox != null && (previousBox.getFollowing() != null || previousBox.isFloated())) {
                    from = previousBox.isFlowing() ? previousBox.resolvedHeight : (int) previousBox.resolvedWidth;
                } else {
                    from = containerWidth;
                }
                // Centering splits the spare width: from 400 with 300 used gives x = 50. Right and
                // RTL use from - width - floatOffset, for example 400 - 300 - 20 = 80, and 0 when
                // that would not be positive.
                if (align == TextAlign.Center) {
                    float x = (from - resolvedWidth)/2;
                    dc.setOffset(new Offset(x, 0));
                } else if (align == TextAlign.Right || rtl) {
                    float floatOffset = 0;
                    if (rtl && previousBox != null) {
                        floatOffset = previousBox.getFloatOffset(from);
                    }
                    float x = from > resolvedWidth + floatOffset ? from - resolvedWidth - floatOffset : 0;
                    dc.setOffset(new Offset(x, 0));
                }
                // Children without a style are skipped. Anchor names and ids become anchors at the
                // line's y less its top padding. When the canvas wants links, the link title is
                // the element name, or the anchor name when the element name is blank. Painting
                // stops at the first child that returns a result.
                for (Node bb : children) {
                    if (bb.elementStyle == null) {
                        continue;
                    }
                    CssValue a = bb.getAnchorStyle().getCssStyle().getIdentifier("melvatro-anchor-name");
                    if (a != null) {
                        dc.setAnchor(o.getY() - getTopPadding(availableWidth), a.toString());

                        if ( dc.needsLink() ) {
                            String title = bb.elementStyle.getName();
                            if ( title.trim().length() == 0 ) {
                                title = a.toString();
                            }
                            dc.addLink(
                              1, title, "#" + a.toString(), this
                            );
                        }
                    }

                    CssValue id = bb.getAnchorStyle().getCssStyle().getIdentifier("id");
                    if (id != null) {
                        dc.setAnchor(o.getY() - getTopPadding(availableWidth), id.toString());
                    }
                    RenderResult rr = bb.paintOptions();
                    if (rr != RenderResult.NONE) {
                        result = rr;
                        break;
                    }
                }
                // Only these alignments pushed an extra offset above, so only they pop one.
                if (align == TextAlign.Right || align == TextAlign.Center || rtl) {
                    dc.restore();
                }
            } else { // JUSTIFY
                float dx;
                int spaceCount = 0;
                
                RenderBox bb;

                // here we calculate spaces within the line
                for (Iterator i = children.iterator(); i.hasNext();) {
                    bb = (RenderBox) i.next();
                    if (bb instanceof TextNode) {
                        spaceCount += ((TextNode) bb).countSpaces(!i.hasNext());
                    }
                    CssValue a = bb.getAnchorStyle().getCssStyle().getIdentifier("melvatro-anchor-name");
                    if (a != null) {
                        dc.setAnchor(o.getY() - getTopPadding(availableWidth), a.toString());
                        if ( dc.needsLink() ) {
                            String title = bb.elementStyle.getName();
                            if ( title.trim().length() == 0 ) {
                                title = a.toString();
                            }
                            dc.addLink(
                                1, title, "#" + a.toString(), this
                            );
                        }
                    }
                    CssValue id = bb.getAnchorStyle().getCssStyle().getIdentifier("id");
                    if (id != null) {
                        dc.setAnchor(o.getY() - getTopPadding(availableWidth), id.toString());
                    }
                }
                // Spreads the spare width evenly over the spaces; max(1, spaceCount) keeps a line
                // without spaces from dividing by zero. For example, 300 available, 270 used and 6
                // spaces give dx = 5.
                dx = (availableWidth - resolvedWidth) / Math.max(1, spaceCount);
                // The second pass shifts each child by the spaces already passed times dx. With dx
                // 5 and 3 earlier spaces, a child moves 15, and text nodes also widen each of
                // their own spaces by dx.
                spaceCount = 0;
                for (Iterator i = children.iterator(); i.hasNext();) {
                    bb = (RenderBox) i.next();
                    dc.setOffset(new Offset(spaceCount * dx, 0));
                    RenderResult rr;
                    if (bb instanceof TextNode) {
                        rr = ((TextNode) bb).paintText(dc, dx, !i.hasNext());
                        spaceCount += ((TextNode) bb).countSpaces(!i.hasNext());
                    } else {
                        rr = bb.paintOptions();
                    }
                    // Each child's shift is popped right after it paints. An early return also
                    // pops the slot offset.
                    dc.restore();
                    if (rr != RenderResult.NONE) {
                        result = rr;
                        dc.restore();
                        return result;
                    }
                }
            }
        }
        dc.restore();
        return result;
    }

    @Override
    public boolean canFitAll() throws IOException {
        boolean result = true;

        Painter dc = (Painter) getRenderContext();

        dc.setOffset(slot.getOffset());
        Offset o = dc.getOffset();
        if (!dc.isFirstOnPage() && o.getX() >= dc.getPageHeight()) {
            dc.restore();
            return true;
        }
        if (o.getX() + resolvedHeight < 0) {
            dc.restore();
            return true;
        }

        boolean rtl = getParent().getElement().isRtl();
        if (children != null) {
            TextAlign align = getParent().elementStyle.getTextAlign();
            if (align == TextAlign.Justify) {
                RenderBox last = getLastChild();
                if (last instanceof TextNode && (((TextNode) last).breakBefore || ((TextNode) last).breakAfter)) {
                    align = TextAlign.Left;
                } else {
                    WhiteSpace ws = getParent().elementStyle.getWhiteSpace();
                    if (ws == WhiteSpace.Pre || ws == WhiteSpace.PreWrap) {
                        align = TextAlign.Left;
                    }
                }
            }
            if (align != TextAlign.Justify) {
                int n;
                if (previousBox != null && (previousBox.getFollowing() != null || previousBox.isFloated())) {
                    n = (int) previousBox.resolvedWidth;
                } else {
                    n = containerWidth;
                }
                if (align == TextAlign.Center) {
                    float x = (n - resolvedWidth)/2;
                    dc.setOffset(new Offset(x, 0));
                } else if (align == TextAlign.Right || rtl) {
                    float floatOffset = 0;
                    if (rtl && previousBox != null) {
                        floatOffset = previousBox.getFloatOffset(n);
                    }
                    float x = n > resolvedWidth + floatOffset ? n - resolvedWidth - floatOffset : 0;
                    dc.setOffset(new Offset(x, 0));
                }
                for (Node bb : children) {
                    if (bb.elementStyle == null) {
                        continue;
                    }
                    if ( !bb.canFitAll() ) {
                        result = false;
                        break;
                    }
                }
                if (align == TextAlign.Right || align == TextAlign.Center || rtl) {
                    dc.restore();
                }
            } else { // JUSTIFY
                // dx stays 0 here, so every justified child is checked without any shift.
                float dx = 0;
                int spaceCount = 0;
                RenderBox bb;

                for (Iterator i = children.iterator(); i.hasNext();) {
                    bb = (RenderBox) i.next();
                    dc.setOffset(new Offset(spaceCount * dx, 0));
                    boolean rr;
                    if (bb instanceof TextNode) {
                        rr = ((TextNode) bb).canFitAll();
                    } else {
                        rr = bb.canFitAll();
                    }
                    dc.restore();
                    if ( !rr ) {
                        result = rr;
                        dc.restore();
                        return result;
                    }
                }
            }
        }
        dc.restore();

        return result;
    }

    @Override
    public Canvas getRenderContext() {
        // Uses the first child that has a canvas, then the parent's, and returns null when neither
        // exists.
        if (children != null && !children.isEmpty()) {
            for (RenderBox child : children) {
                Canvas dc = child.getRenderContext();
                if (dc != null) {
                    return dc;
                }
            }
        }
        return getParent() == null ? null : getParent().getRenderContext();
    }

    /**
     * Returns bb's horizontal offset from alignment. For right, center or RTL lines, a trailing
     * space on the last word is measured in the parent's font and added back. With from 400, width
     * 300 and a space of 4, center gives 52 and right gives 104, plus bb's trailing offset.
     */
    public int getAlignmentOffset(Node bb) {
        int dx = 0;
        float trailingSpaceWidth = 0;
        TextAlign align = getParent().elementStyle.getTextAlign();

        if (align == TextAlign.Right || align == TextAlign.Center || getParent().elementStyle.isRtl()) {
            RenderBox last = children != null && children.size() > 0 ? children.get(children.size() - 1) : null;
            Node parent;
            if (last != null && last instanceof TextNode && ((TextNode) last).endsWithSpace()) {
                parent = last.getParent();
                if (parent != null) {
                    trailingSpaceWidth = parent.elementStyle.getMetrics().measure(" ", bb.getSpaceWidth());
                }
            }
        }

        int from;
        if (previousBox != null && (previousBox.getFollowing() != null || previousBox.isFloated())) {
            from = previousBox.isFlowing() ? previousBox.resolvedHeight : (int) previousBox.resolvedWidth;
        } else {
            from = containerWidth;
        }

        if (align != TextAlign.Right && !getParent().elementStyle.isRtl()) {
            if (align == TextAlign.Center) {
                dx = (int) (dx + (from - resolvedWidth + trailingSpaceWidth) / 2.0F);
            }
        } else {
            dx = (int) (dx + (from > resolvedWidth ? from - resolvedWidth + trailingSpaceWidth : 0.0F));
        }
        return dx + (int) bb.getTrailingOffset();
    }

    /**
     * First and last line status comes from the parent, which is assumed to be a RenderBox2.
     */
    protected boolean isFirstLine() {
        // The parent must be a RenderBox2; any other parent type throws ClassCastException.
        return ((RenderBox2) getParent()).isFirstLine(this);
    }

    protected boolean isLastLine() {
        return ((RenderBox2) getParent()).isLastLine(this);
    }

    @Override
    public String toString() {
        // Concatenates the children's strings inside square brackets.
        StringBuilder sb = new StringBuilder("[");

        if (children != null) {
            for (RenderBox c : children) {
                sb.append(c.toString());
            }
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public StringBuilder toDebugString(int start, int marginWidth) {
        // Emits a row line with the slot's min and max extras, then each child one margin level
        // deeper.
        StringBuilder bb = toDebugString(marginWidth);
        StringBuilder sb = new StringBuilder(bb);
        sb.append("<row> (").append((int) slot.getMinExtra()).
          append(", ").append((int) slot.getMaxExtra()).append(")\n");

        if (children != null) {
            for (RenderBox child : children) {
                sb.append(child.toDebugString(start, marginWidth + 1));
            }
        }

        return sb;
    }

    /**
     * Only the first child is examined: the line is empty with no children, or when that child has
     * no children and no content height and is not a FlowRender.
     */
    public boolean isEmpty() {
        if (children.size() == 0) {
            return true;
        } 
        RenderBox bb = children.get(0);
        if (bb.getChildCount() == 0 && bb.getContentHeight(0) == 0 && !(bb instanceof FlowRender)) {
            return true;
        }
        return false;
    }

    /**
     * True only for exactly one child that is a BlockBox or a TableBox.
     */
    public boolean isSingleBlockChild() {
        if (children.size() != 1) {
            return false;
        }
        Node node = children.get(0);
        if ( !(node instanceof BlockBox || node instanceof TableBox)) {
            return false;
        }
        return true;
    }

    public boolean hasNoChildren() {
        return children.size() == 0;
    }

    /** Outside the page slice being measured, or no child draws anything on it. */
    @Override
    public boolean isInvisible() throws IOException {
        Painter dc = (Painter) getRenderContext();
        dc.translate(slot.getOffset());
        float top = dc.getCurrentY();
        // A line outside the slice stays invisible. Inside it, any non-blank child makes it
        // visible, and a line with no children stays invisible.
        boolean invisible = true;
        if (top + getHeight() > 0 && top < dc.getAvailableHeight()) {
            for (RenderBox c : children) invisible &= c.isBlank();
        }
        dc.restore();
        return invisible;
    }

    /**
     * Blank when every child is a TextNode with empty text that is not a text node.
     */
    public boolean isBlank() {
        // A line built with spacing is never blank, whatever it holds.
        if ( hasSpacing ) return false;
        if (children.size() == 0) {
            return true;
        }
        for (RenderBox c : children) {
            if (!(c instanceof TextNodeRender) && c instanceof TextNode && "".equals(c.toString())) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * True only for a line whose single child is a text render with empty text, and only when
     * there is a previous line that is either not a ContinuedLineBox or is blank.
     */
    public boolean needsSpaceBefore(LineBox previous) {
        if (children.size() == 0) {
            return false;
        }
        if (children.size() == 1) {
            RenderBox last = getLastChild();
            if (previous != null && (!(previous instanceof ContinuedLineBox)  || previous.isBlank())) {
                if (last instanceof TextNodeRender && "".equals(last.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    public RenderBox getLastChild() {
        if (children == null || children.size() == 0) {
            return null;
        }
        return children.get(children.size() - 1);
    }

    /**
     * With children A, B, C: bb = B gives A and bb = A gives null. A bb that is not in the line
     * gives the last child, C.
     */
    public RenderBox getChildBefore(Node bb) {
        if (children == null || children.size() == 0) {
            return null;
        }
        Iterator i = children.iterator();
        RenderBox prev;
        for (prev = (RenderBox) i.next(); i.hasNext() && prev != bb;) {
            RenderBox next = (RenderBox) i.next();

            if (next == bb) {
                return prev;
            }
            prev = next;
        }

        if (prev == bb) {
            return null;
        }
        return prev;
    }

    /**
     * Table rows report their resolved width. For other lines, a child with fixed, non-auto sizing
     * can raise the result to its width divided by the pixels in one unit: 200 wide at 2 pixels
     * per unit gives 100.
     */
    public float getMaxChildWidth() { 
        if (children == null || children.size() == 0) {
            return 0;
        }
        if (this instanceof TableRowBox) {
            return this.resolvedWidth;
        }
        float lineWidth = resolvedWidth;
        for (Iterator i = children.iterator(); i.hasNext();) {
            RenderBox bb = (RenderBox) i.next();
            Sizing sizing = bb.getSizing();
            if ( sizing.isFixed() && !sizing.isAuto() ) {
                lineWidth = Math.max(lineWidth, bb.getWidth() / sizing.toPixels(1, elementStyle));
            }
        }
        return lineWidth;
    }

    public ArrayList<TextRender> getTextChildren() {
        ArrayList<TextRender> result = new ArrayList<TextRender>();
        if (children != null) {
            for (RenderBox bx : children) {
                if (bx instanceof TextRender) {
                    result.add((TextRender) bx);
                }
            }
        }
        return result;
    }

    /**
     * Packs the children left to right from 0 again and sets resolvedWidth to their total.
     * remainingWidth is not recomputed.
     */
    public void updateOffsets() {
        if ( children != null ) {
            float trailing = 0;
            for (RenderBox bx : children) {
                bx.setOriginX(trailing);
                trailing += bx.getOuterWidth();
            }
            resolvedWidth = trailing;
        }
    }

    public RenderBox getFallbackBox() {
        return null;
    }

    public boolean isSplittable() {
        return false;
    }

    public float getBoxWidth() {
        return getOuterWidth();
    }

    @Override
    public RenderResult paginate(List<Canvas.PageCut> cuts, int top, int height) throws IOException {
        // Pagination is the same check as drawChildren.
        return drawChildren(cuts, top, height);
    }

    @Override
    public int renderFragment(Canvas.PageCut cut) throws IOException {
        // Rendering a fragment after a cut is done by layoutLines.
        return layoutLines(cut);
    }

    public RenderResult add(Node child, Canvas canvas) {
        // Starts a float's text at position 0.
        return add(child, 0, canvas);
    }

    /**
     * Places a child, or the text of a FloatBox from position on. DONE when all of it is placed;
     * otherwise the result carries the position to resume from on the next line.
     */
    public RenderResult add(Node child, int position, Canvas canvas) {
        // For a FloatBox, only the piece that fits from position onward is placed.
        Node placed = child;
        if (child instanceof FloatBox) {
            placed = ((FloatBox) child).breakLine(this, position, remainingWidth, children.isEmpty(), canvas);
        }
        RenderResult result = addChildBox(placed, canvas);
        // The first box of a line always goes in, overflowing if it must.
        if (result != RenderResult.DONE && children.isEmpty()) {
            // Clipping is switched on just for the retry so the width checks accept the box, then
            // restored to its old value.
            boolean clip = clipOverflow;
            clipOverflow = true;
            result = addChildBox(placed, canvas);
            clipOverflow = clip;
        }
        if (result != RenderResult.DONE) {
            // The caller gets the starting position back, so the same text can be tried again on a
            // new line.
            result.position = position;
            return result;
        }
        // A word that stopped short of its element's text, or that ends in a break, returns its
        // measured width and its depth as the next position. For text 50 long with depth 32, the
        // next line resumes at 32.
        placed.setLine(this);
        if (placed instanceof TextNode) {
            TextNode word = (TextNode) placed;
            if (word.depth < child.element.getText().length() || word.breakAfter) {
                result = new RenderResult(word.measured, true);
                result.position = word.depth;
            }
        }
        return result;
    }

    /** Ends the line. */
    public void finish(Node next) {
        // layoutChildren must run before the height is read, because it can set a fixed line
        // height or drop the line to 0.
        layoutChildren(next);
        preferredHeight = getHeight();
    }

    /** Ends the line at a break or block: it is not justified. */
    public void close() {
        // Setting breakAfter on the last word makes paintOptions and canFitAll fall back from
        // justify to left alignment.
        closed = true;
        RenderBox last = getLastChild();
        if (last instanceof TextNode) {
            ((TextNode) last).breakAfter = true;
        }
    }

    /** A blank line following a line that was not closed. */
    public boolean continues(LineBox previous) {
        // True only when the previous line exists, was not closed, and this line is blank.
        return previous != null && !previous.closed && isBlank();
    }

    @Override
    public boolean isHidden() {
        // An empty line is not hidden; a line with children is hidden only when every child is
        // hidden.
        for (RenderBox c : children) {
            if (!c.isHidden()) {
                return false;
            }
        }
        return !children.isEmpty();
    }

    public LayoutItem getFirstItem() {
        // The first child when it is a LayoutItem, and null otherwise or when the line is empty.
        return children.isEmpty() || !(children.get(0) instanceof LayoutItem) ? null : (LayoutItem) children.get(0);
    }

    public LayoutItem getLastItem() {
        RenderBox last = getLastChild();
        return last instanceof LayoutItem ? (LayoutItem) last : null;
    }

    public LayoutItem previousItem(Node item) {
        RenderBox prev = getChildBefore(item);
        return prev instanceof LayoutItem ? (LayoutItem) prev : null;
    }

    public float getLineWidth(float base) {
        // The base argument is ignored, and the used width is returned.
        return resolvedWidth;
    }

    public int getPreferredWidth() {
        return (int) resolvedWidth;
    }

    /** The line height. */
    @Override
    public int getHeight() {
        return resolvedHeight;
    }

    /** A line with content but no height at a split still counts as crossing it. */
    public boolean isPinned() {
        return resolvedHeight == 0 && !children.isEmpty();
    }

    /** Text lines move whole to the next page; block lines split inside their child. */
    public boolean keepsTogether() {
        return !(this instanceof TableRowBox);
    }

    public void setIndent(int indent) {
        // The slot moves right and the free width shrinks by the same amount, so an indent of 20
        // on a 400 line leaves 380 free. containerWidth and availableWidth keep their old values.
        slot.shiftX(indent);
        remainingWidth -= indent;
    }

    /** Lines of a flex container stretch to the given height. */
    public boolean stretchTo(int height) {
        // Only a line inside a flex container can grow, and never shrink: 18 can stretch to 24,
        // but a request for 18 on a 24 line returns false.
        if (getParent() == null || !getParent().isFlexContainer() || height < resolvedHeight) {
            return false;
        }
        resolvedHeight = height;
        return true;
    }

    public int getBaseline() {
        return maxAscent;
    }

    public float getSize() {
        return getHeight();
    }

    public float getLineAscent() {
        return maxAscent;
    }

    public int getLineBoxHeight() {
        return getHeight();
    }

    /** Fixed line height; 0 drops the line. */
    public void setLineHeight(int lineHeight) {
        resolvedHeight = lineHeight;
        // The ascent is clamped so it never exceeds the line: maxAscent 14 with height 12 becomes
        // 12, and a height of 0 clamps a non-negative ascent to 0.
        maxAscent = Math.min(maxAscent, lineHeight);
    }
}
