/*
 * Computes the box geometry of one element in the render tree and paints that box's background,
 * borders and CSS transform. Layout fills availableWidth and availableHeight first, through
 * resolveAvailableHeight (called from render) and through subclasses. layoutContent and
 * renderContentArea then store resolvedWidth, outerWidth and resolvedHeight. The many margin,
 * border and padding getters resolve style measures against those stored available sizes, so their
 * results depend on that order of calls. Vertical margins collapse through first children and next
 * siblings and are cached per box, and the byte field flags caches several yes/no decisions.
 * Painting takes the painter's current position as the top-left of the content area and works
 * outward through padding and border.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.PageSize;
import com.melvatro.cache.img.RasterImage;
import com.melvatro.css.CssFunction;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssTransform;
import com.melvatro.css.CssValue;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.bidi.BidiText;
import com.melvatro.html.doc.css.CssLength;
import com.melvatro.html.doc.elements.ElementMeasures;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.StyledElement;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.PatternFill;
import com.melvatro.html.doc.render.to.PageWriter;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.GradientPoint;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.ClipRect;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Measure;
import com.melvatro.html.doc.util.Offsets;
import com.melvatro.html.doc.util.Position;
import com.melvatro.html.parser.TagName;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Base box of the render tree. It holds the resolved geometry of one element: available size,
 * resolved and outer width, and a vertical position or height in resolvedHeight. It also holds the size
 * and margin caches and paints backgrounds, borders and transforms.
 */
public abstract class RenderBox extends Node {

    protected static final Color dimGray = new Color(0x69, 0x69, 0x69);
    protected static final Color whiteSmoke = new Color(0xfa, 0xfa, 0xfa);
    public FloatBox parentBox;
    /**
     * Bit field. Bit 1 is page-break-inside avoid, bit 2 is the keep flag, bit 4 means the
     * stacking-context answer is cached and bit 8 holds it, and bit 16 means the margin-collapse
     * answer is cached and bit 32 holds it.
     */
    protected byte flags;
    /**
     * Offset added by getAbsoluteTop and getAbsoluteLeft. renderContentArea sets it to the left
     * offset and the top inset; it may be null, and then it counts as zero.
     */
    public Position margin;
    /**
     * Line box that holds this box, or null. When set, it feeds the top spacing, the shift in
     * paginate, the cut bubbling in createPageCut and the break-box background height.
     */
    public LineBox hostLine;
    /**
     * Base against which horizontal margins, borders, paddings and percentage widths are resolved
     * by the no-argument getters and by layoutContent.
     */
    protected int availableWidth;
    /**
     * Base for vertical extents, rewritten by resolveAvailableHeight from the nearest ancestor
     * with a usable height or from the clip bottom.
     */
    protected int availableHeight;
    /**
     * Content width. It is a float, so callers cast it when integer pixels are needed, as in
     * outerWidth and getFloatOffset(int).
     */
    protected float resolvedWidth;
    /**
     * resolvedWidth plus margins, borders and paddings on both sides, resolved against
     * availableWidth.
     */
    protected int outerWidth;
    /**
     * -0x8000 marks "no hint yet" for both margin hints. resolveLeftMargin and resolveRightMargin only
     * use a cached value above it, and updateLeftMarginHint and updateRightMarginHint overwrite it
     * outright.
     */
    protected int leftMarginHint = -0x8000;
    protected int rightMarginHint = -0x8000;
    /**
     * Written by resolveAvailableHeight, layoutContent, renderContentArea, setBasis and the
     * setters. getOuterResolvedHeight adds the vertical extent to it.
     */
    protected int resolvedHeight;
    /**
     * Integer.MIN_VALUE means not computed yet. Once computeMaxContentWidth stores a value, later
     * calls with a non-negative base return it unchanged, even when the base differs.
     */
    int cachedTopMargin = Integer.MIN_VALUE;
    /**
     * Same caching rule as cachedTopMargin, written by computeMinContentWidth.
     */
    int cachedBottomMargin = Integer.MIN_VALUE;

    /**
     * Caches page-break-inside: avoid in bit 1 so paginate need not read the style again. A null
     * node leaves the bit clear.
     */
    public RenderBox(ElementNode node) {
        super(node);
        if (node != null && node.getStyle().getIdentifier("page-break-inside") == CssKeyword.AVOID) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
    }

    /**
     * Reads bit 1 set by the constructor. paginate returns at once unless this is true.
     */
    public boolean isPageBreakInside() {
        return (flags & 1) > 0;
    }

    /**
     * Gives the parent node only when it is a RenderBox2, otherwise null, so callers must check
     * before using it.
     */
    public RenderBox2 getParentRenderBox2() {
        return (parent instanceof RenderBox2) ? (RenderBox2) parent : null;
    }

    /**
     * Sums the host line's top spacing, the margin offset and, for floated boxes, the float's
     * absolute top, then adds the parent box's absolute top recursively. getParentBox() must be
     * non-null here, since it is dereferenced unconditionally.
     */
    @Override
    public int getAbsoluteTop() {
        Canvas canvas = getPainterTarget();
        FloatBox floatBox = isFloated() ? canvas.getFloatFor(this) : null;
        return (hostLine != null ? (int) hostLine.slot.getSpacingTop() : 0) + (margin != null ? (int) margin.getY() : 0)
                + (floatBox == null ? 0 : floatBox.getAbsoluteTop()) + getParentBox().getAbsoluteTop();
    }

    /**
     * Horizontal counterpart of getAbsoluteTop: adds the host line slot's getSpacingBottom value,
     * margin x, the float's absolute left and the parent's absolute left, with the same non-null
     * parent requirement.
     */
    @Override
    public int getAbsoluteLeft() {
        Canvas canvas = getPainterTarget();
        FloatBox floatBox = isFloated() ? canvas.getFloatFor(this) : null;
        return (hostLine != null ? (int) hostLine.slot.getSpacingBottom() : 0) + (margin != null ? (int) margin.getX() : 0)
                + (floatBox == null ? 0 : floatBox.getAbsoluteLeft()) + getParentBox().getAbsoluteLeft();
    }

    /**
     * Walks up until a box has a set width and is fixed, floated, absolute or a table box. If none
     * matches, the top box of the chain is returned. Example: an auto-width float inside a
     * 300px-wide fixed box resolves to the fixed box.
     */
    public RenderBox findLayoutRoot() {
        if (!getWidthMeasure().isUnset() && (isFixedPosition() || isFloated() || isAbsolutelyPositioned() || isTableBox())) {
            return this;
        }
        return (getParentBox() != null) ? getParentBox().findLayoutRoot() : this;
    }

    /**
     * Dereferences hostLine, so callers need a host line; paginate checks hostLine before calling
     * it.
     */
    public int getRemainingHeight() {
        // Uses the host line's maximum ascent less this box's outer vertical extent. paginate
        // shifts the painter by this amount.
        return hostLine.maxAscent - getOuterResolvedHeight();
    }

    /**
     * Base rendering only settles the available and resolved heights against the current painter
     * target and produces nothing to draw.
     */
    @Override
    public RenderResult render(RenderContext context) throws IOException {
        resolveAvailableHeight(getPainterTarget());
        return RenderResult.EMPTY;
    }

    /**
     * Only boxes marked page-break-inside: avoid take part. Such a box that straddles the bottom
     * of the page window [top, top + height] asks for a cut before itself, unless it is taller
     * than the clip bottom.
     */
    @Override
    public RenderResult paginate(List<Canvas.PageCut> cuts, int top, int height) throws IOException {
        RenderResult result = RenderResult.EMPTY;
        if (!isPageBreakInside()) {
            return result;
        }
        Painter painter = (Painter) getPainterTarget();
        painter.saveState();
        // Moves the painter down by the line's ascent minus the box's outer height, so y below is
        // the box's top inside its line.
        painter.translate(new Position(0.0F, (hostLine == null) ? 0.0F : getRemainingHeight()));
        float y = painter.getCurrentY();
        painter.saveState();
        // Example: top 0 and height 800 with y 750 and outer height 100 give 850 > 800 while 750
        // <= 800. If the clip bottom exceeds 100, the box is pushed to the next page.
        if (y + getOuterResolvedHeight() > top && y <= top + height && y + getOuterResolvedHeight() > top + height && getOuterResolvedHeight() < painter.getClipBottom()) {
            Canvas.PageCut cut = createPageCut(true, getFloatOffset());
            // When the painter cannot apply the cut itself, it is queued for the caller and the
            // result reports one pending cut.
            if (!painter.tryPageCut(cut)) {
                cuts.add(cut);
                result = new RenderResult(1, painter);
            }
        }
        painter.closeLayer();
        return result;
    }

    /**
     * Ignores nothing: the boundary flag and offset pass straight to createPageCut.
     */
    @Override
    public Canvas.PageCut findPageCut(boolean atTop, int offset) {
        return createPageCut(atTop, offset);
    }

    /**
     * The cut argument is not consulted; the offset comes from the painter target's current page.
     */
    public int getPageOffset(Canvas.PageCut cut) throws IOException {
        return getPainterTarget().getCurrentPageOffset();
    }

    /**
     * Convenience form: position 0, no page size, no keep, Measure.NONE and offset 0.
     */
    public Canvas.PageCut createPageCut(boolean before) {
        return createPageCut(before, 0, null, false, Measure.NONE, 0);
    }

    public Canvas.PageCut createPageCut(boolean before, int position) {
        return createPageCut(before, position, null, false, Measure.NONE, 0);
    }

    /**
     * Builds a page cut for this box, or for an ancestor when a before-cut falls inside this box's
     * top margin at the start of its container's first line. Relative boxes always get their own
     * cut as requested.
     */
    public Canvas.PageCut createPageCut(boolean before, int position, PageSize pageSize, boolean keep, Measure measure, int offset) {
        RenderBox container = getParentBox();
        // An auto measure marks the cut noBreak on every path below.
        boolean auto = measure != null && measure.isAuto();
        if (isRelativePositioned()) {
            Canvas.PageCut cut = new Canvas.PageCut(this, before, position);
            cut.keepFlag = keep;
            cut.noBreak = auto;
            cut.offset = offset;
            cut.pageSize = pageSize;
            cut.measure = measure;
            return cut;
        }
        // Only a before-cut at or above this box's top margin, for a non-positioned box sitting in
        // a line of a RenderBox2, is a candidate for bubbling.
        if (before && position <= getTopMarginValue() && container != null && hostLine != null && !isPositioned() && container instanceof RenderBox2) {
            if (container instanceof RenderBox2 && !container.isFixedPosition() && ((RenderBox2) container).startsWithLine(hostLine)) {
                // The cut moves to the container, one unit above the end of its top margin, border
                // and padding. Example: container margin 10, border 2 and padding 3 give position
                // 14. This repeats upward while each container also starts with that line.
                return container.createPageCut(true, container.getOuterMinHeight() - 1, pageSize, keep, measure, offset);
            }
            Canvas.PageCut cut = new Canvas.PageCut(this, true, position);
            cut.keepFlag = keep;
            cut.noBreak = auto;
            cut.offset = offset;
            cut.pageSize = pageSize;
            cut.measure = measure;
            return cut;
        }
        Canvas.PageCut cut = new Canvas.PageCut(this, before, position);
        cut.keepFlag = keep;
        cut.noBreak = auto;
        cut.offset = offset;
        cut.pageSize = pageSize;
        cut.measure = measure;
        return cut;
    }

    /**
     * Base boxes report no float offset, so paginate places its cut at position 0.
     */
    public int getFloatOffset() {
        return 0;
    }

    /**
     * Computed once and cached in bits 16 and 32. A root box answers false. An InlineWrapper
     * parent is looked through to its own parent. A percent-width container gives true only when
     * it needs no float break. A table, fixed or non-absolute-width container gives false. Any
     * other container gives true.
     */
    protected boolean isMarginCollapsible() {
        if ((flags & 16) == 0) {
            RenderBox container = getParentBox();
            if (container == null) {
                flags |= 16;
            } else {
                if (container instanceof InlineWrapper) {
                    container = container.getParentBox();
                }
                if (container.getWidthMeasure().isPercent()) {
                    flags |= 16;
                    if (!container.needsFloatBreak()) {
                        flags |= 32;
                    }
                }
                if ((flags & 16) == 0 && (container.isTableBox() || container.isFixedPosition() || !container.getWidthMeasure().isAbsolute())) {
                    flags |= 16;
                }
            }
            if ((flags & 16) == 0) {
                flags |= 16;
                flags |= 32;
            }
        }
        return (flags & 32) > 0;
    }

    /**
     * A percentage width defers to the parent. An absolute width on a stacking context needs no
     * float break. Every other case, including root, fixed and table boxes, answers true.
     */
    public boolean needsFloatBreak() {
        RenderBox container = getParentBox();
        if (container != null && !isFixedPosition() && !isTableBox()) {
            Measure width = getWidthMeasure();
            if (width.isPercent()) {
                return container.needsFloatBreak();
            }
            if (width.isAbsolute() && isStackingContext()) {
                return false;
            }
            return true;
        }
        return true;
    }

    public int getBaseOffset() {
        return 0;
    }

    /**
     * Answer cached in bits 4 and 8. Text and element-less boxes are never stacking contexts.
     * Others are when they are table boxes, relative, floated non-flex-containers, inline
     * non-flex-children, FLOAT_SPAN elements, or margin-collapsible children of a stacking
     * context.
     */
    protected boolean isStackingContext() {
        if ((flags & 4) > 0) {
            return (flags & 8) > 0;
        }
        if (element != null && element.getTagName() != TagName.TEXT) {
            RenderBox container = getParentBox();
            boolean inline = isInlineContent();
            boolean relative = isRelativePositioned();
            boolean floated = isFloated();
            flags |= 4;
            // Every clause must hold for the plain, non-stacking answer; failing any one sets bit
            // 8.
            if (!isTableBox() && !relative && (!floated || isFlexContainer()) && (!inline || isFlexChild())
                    && (container == null || !container.isStackingContext() || !isMarginCollapsible())
                    && element.getTagName() != TagName.FLOAT_SPAN) {
                return false;
            }
            flags |= 8;
            return true;
        }
        flags |= 4;
        return false;
    }

    /**
     * No-op hooks around layout for subclasses to override.
     */
    public void beforeLayout() {
    }

    public void afterLayout() {
    }

    protected boolean isKeepFlagSet() {
        return (flags & 2) > 0;
    }

    /**
     * Stores the keep flag in bit 2, read back by isKeepFlagSet.
     */
    protected void setKeepFlag(boolean keep) {
        if (keep) {
            flags |= 2;
        } else {
            flags &= ~2;
        }
    }

    public boolean isFloated() {
        return element != null && element.isFloat();
    }

    public boolean isAbsolutelyPositioned() {
        return element != null && element.isAbsolute();
    }

    /**
     * Base boxes have no children or siblings. These defaults end the margin-collapse walks in
     * computeMaxContentWidth and computeMinContentWidth after one step, and the zeroing checks
     * there then never fire.
     */
    protected RenderBox getFirstChild() {
        return null;
    }

    protected RenderBox getNextSibling() {
        return null;
    }

    protected RenderBox findPreviousBox(RenderBox box) {
        return null;
    }

    protected RenderBox findNextBox(RenderBox box) {
        return null;
    }

    protected boolean findChildBox(Node node) {
        return false;
    }

    protected boolean isChildBreak(Node node) {
        return false;
    }

    public int getResolvedHeight() {
        return resolvedHeight;
    }

    /**
     * A flex child also counts as percent-sized when its flex-basis is a percentage, even if its
     * width is not.
     */
    public boolean isPercentSized() {
        if (getWidthMeasure().isPercent()) {
            return true;
        }
        if (isFlexChild() && getCssStyle().getFlexBasis().isPercent()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the integer outerWidth widened to float; layoutContent and the setters keep it in
     * whole pixels.
     */
    public float getOuterWidth() {
        return outerWidth;
    }

    public float getResolvedWidth() throws ForcedTerminationException {
        return resolvedWidth;
    }

    public int getOuterResolvedHeight() {
        // The stored height plus all vertical margins,
        // paddings and extra content extents, resolved against availableHeight.
        return resolvedHeight + getFullExtent(availableHeight);
    }

    public void setResolvedHeight(int value) {
        resolvedHeight = value;
    }

    public void growResolvedHeight(int delta) {
        resolvedHeight += delta;
    }

    /**
     * Stores the given outer height minus the full vertical extent. Example: 100 with borders 2
     * and 2, paddings 5 and 5, and margins 10 and 0 stores 76.
     */
    public void setOuterResolvedHeight(int value) {
        resolvedHeight = value - getFullExtent(availableWidth);
    }

    /**
     * Takes a content width and derives the outer width. Example: 200 with a horizontal extent of
     * 30 gives outerWidth 230.
     */
    public void setOuterWidth(int width) {
        resolvedWidth = width;
        outerWidth = width + getHorizontalExtent(availableWidth);
    }

    /**
     * Inverse of setOuterWidth: 230 outer with extent 30 leaves resolvedWidth 200.
     */
    public void setOuterWidthValue(int width) {
        outerWidth = width;
        resolvedWidth = width - getHorizontalExtent(availableWidth);
    }

    /**
     * Fixed positioning is not included, only float, absolute and relative.
     */
    public boolean isPositioned() {
        return isFloated() || isAbsolutelyPositioned() || isRelativePositioned();
    }

    /**
     * Both style lookups must be null for false; the element must be non-null.
     */
    public boolean hasBackground() {
        if (element.getStyle().getColorOr("background-color", null) == null
                && element.getStyle().getColorOr("background-image", null) == null) {
            return false;
        }
        return true;
    }

    /**
     * Assumes the element is a StyledElement; the cast fails otherwise.
     */
    public boolean isInlineEmpty() {
        return ((StyledElement) element).isEmptyText();
    }

    public boolean hasBorder() {
        return element.hasBorders();
    }

    protected int resolveLeftMargin(float base) {
        // A hint left by updateLeftMarginHint takes precedence over the style measure, so a hint
        // disables percentage resolution against base.
        if (leftMarginHint > -0x8000) {
            return leftMarginHint;
        }
        // Without a hint, the style's left margin is resolved against base, so a percentage margin
        // scales with the base passed in.
        return ((StyledElement) element).getMargins().left.resolve(base, element);
    }

    /**
     * Same hint-first rule as resolveLeftMargin, for the right side.
     */
    protected int resolveRightMargin(float base) {
        if (rightMarginHint > -0x8000) {
            return rightMarginHint;
        }
        return ((StyledElement) element).getMargins().right.resolve(base, element);
    }

    /**
     * Resolves the top margin with collapsing. A negative base marks a nested call: the margin is
     * resolved against availableHeight, with no caching or walking. A top-level call walks down
     * first children while no top border or padding separates them, keeps the largest margin and
     * caches it.
     */
    protected int computeMaxContentWidth(float base) {
        if (element == null) {
            return 0;
        }
        int resolved = ((StyledElement) element).getMargins().top.resolve(base < 0.0F ? availableHeight : base, element);
        // UncollapsedBox, flex containers, flex children and relative boxes skip collapsing and
        // caching and return their own margin.
        if (!(base < 0.0F) && !(this instanceof UncollapsedBox) && !isFlexContainer() && !isFlexChild() && !isRelativePositioned()) {
            if (cachedTopMargin > Integer.MIN_VALUE) {
                return cachedTopMargin;
            }
            RenderBox box = this;
            // follow the first children while nothing separates their top edges from ours
            while (box.getTopBorderWidth(base) == 0 && box.getTopPadding(base) == 0 && !box.isFixedPosition() && (box = box.getFirstChild()) != null) {
                // Each nested child resolves its own margin against its availableHeight. Example:
                // own 10, first child 20 and grandchild 5 give 20.
                resolved = Math.max(resolved, box.computeMaxContentWidth(-1.0F));
            }
            // A preceding anonymous box separates this box from earlier content, so its top margin
            // counts as zero.
            if (getParentBox() != null && getParentBox().findPreviousBox(this) instanceof AnonymousBox) {
                resolved = 0;
            }
            // When the parent already accounts for this child at its edge, the child reports zero
            // so the extent is not counted twice. This applies when the parent is a table or has
            // no top border and padding.
            if (!(this instanceof BreakBox) && parent != null && !parent.isFlexChild() && parent.findChildBox(this)
                    && (parent.isTableBox() || parent.getTopBorderWidth(base) == 0 && parent.getTopPadding(base) == 0)) {
                resolved = 0;
            }
            // The cached value wins on later calls regardless of the base passed.
            cachedTopMargin = resolved;
            return resolved;
        }
        return resolved;
    }

    /**
     * Bottom counterpart of computeMaxContentWidth. It walks next siblings, not children, while no
     * bottom border or padding separates them, and a nested call resolves against availableWidth.
     * Only flex containers and flex children skip the walk and the cache.
     */
    protected int computeMinContentWidth(float base) {
        if (element == null) {
            return 0;
        }
        int resolved = ((StyledElement) element).getMargins().bottom.resolve(base < 0.0F ? availableWidth : base, element);
        if (!(base < 0.0F) && !isFlexContainer() && !isFlexChild()) {
            if (cachedBottomMargin > Integer.MIN_VALUE) {
                return cachedBottomMargin;
            }
            RenderBox box = this;
            // follow the next siblings while nothing separates their bottom edges from ours
            while (box.getBottomBorderWidth(base) == 0 && box.getBottomPadding(base) == 0 && (box = box.getNextSibling()) != null) {
                // Each sibling contributes its own bottom margin. Example: own 8 and next sibling
                // 12 give 12.
                resolved = Math.max(resolved, box.computeMinContentWidth(-1.0F));
            }
            // A following anonymous box zeroes the bottom margin, mirroring the top-margin rule.
            if (getParentBox() != null && getParentBox().findNextBox(this) instanceof AnonymousBox) {
                resolved = 0;
            }
            // When the parent reports this box through isChildBreak and is a table or has no
            // bottom border and padding, the parent carries the margin, so this box reports zero.
            if (!(this instanceof BreakBox) && parent != null && !parent.isFlexChild() && parent.isChildBreak(this)
                    && (parent.isTableBox() || parent.getBottomBorderWidth(base) == 0 && parent.getBottomPadding(base) == 0)) {
                resolved = 0;
            }
            // Stored once; later non-negative calls return it.
            cachedBottomMargin = resolved;
            return resolved;
        }
        return resolved;
    }

    /**
     * These getters resolve horizontal sides against availableWidth and vertical sides against
     * availableHeight. They are only as current as those fields.
     */
    public int getLeftBorderWidthValue() {
        return getLeftBorderWidth(availableWidth);
    }

    public int getRightBorderWidthValue() {
        return getRightBorderWidth(availableWidth);
    }

    public int getTopBorderWidthValue() {
        return getTopBorderWidth(availableHeight);
    }

    public int getBottomBorderWidthValue() {
        return getBottomBorderWidth(availableHeight);
    }

    public int getLeftMarginValue() {
        return resolveLeftMargin(availableWidth);
    }

    public int getRightMarginValue() {
        return resolveRightMargin(availableWidth);
    }

    /**
     * Goes through margin collapsing, so it can differ from the element's own top margin and is
     * cached after the first call.
     */
    public int getTopMarginValue() {
        return computeMaxContentWidth(availableHeight);
    }

    public int getBottomMarginValue() {
        return computeMinContentWidth(availableHeight);
    }

    public int getLeftPaddingValue() {
        return getLeftPadding(availableWidth);
    }

    public int getRightPaddingValue() {
        return getRightPadding(availableWidth);
    }

    public int getTopPaddingValue() {
        return getTopPadding(availableHeight);
    }

    public int getBottomPaddingValue() {
        return getBottomPadding(availableHeight);
    }

    /**
     * Left and right resolvers need a non-null element.
     */
    protected int getLeftBorderWidth(float base) {
        return element.getBorderWidths().left.resolve(base, element);
    }

    protected int getRightBorderWidth(float base) {
        return element.getBorderWidths().right.resolve(base, element);
    }

    /**
     * Top and bottom resolvers return 0 for element-less boxes, because the margin-collapse walks
     * can reach such boxes.
     */
    protected int getTopBorderWidth(float base) {
        if (element == null) {
            return 0;
        }
        return element.getBorderWidths().top.resolve(base, element);
    }

    protected int getBottomBorderWidth(float base) {
        if (element == null) {
            return 0;
        }
        return element.getBorderWidths().bottom.resolve(base, element);
    }

    /**
     * Paddings come from the StyledElement view of the element; horizontal ones need a non-null
     * element.
     */
    protected int getLeftPadding(float base) {
        return ((StyledElement) element).getPaddings().left.resolve(base, element);
    }

    protected int getRightPadding(float base) {
        return ((StyledElement) element).getPaddings().right.resolve(base, element);
    }

    protected int getTopPadding(float base) {
        if (element == null) {
            return 0;
        }
        return ((StyledElement) element).getPaddings().top.resolve(base, element);
    }

    protected int getBottomPadding(float base) {
        if (element == null) {
            return 0;
        }
        return ((StyledElement) element).getPaddings().bottom.resolve(base, element);
    }

    /**
     * The border-spacing values are parsed from the style on every call. resolveAvailableHeight
     * uses the vertical one twice for table boxes.
     */
    protected int getBorderSpacingHorizontal(float base) {
        return ElementMeasures.parse(element.getStyle().getValue("border-spacing-horizontal"), element.getColor2()).resolve(base, element);
    }

    protected int getBorderSpacingVertical(float base) {
        return ElementMeasures.parse(element.getStyle().getValue("border-spacing-vertical"), element.getColor2()).resolve(base, element);
    }

    public int getHorizontalExtent(float base) {
        // Border and padding on both sides plus the two margins, resolved against base.
        return getLeftBorderWidth(base) + getRightBorderWidth(base) + getLeftPadding(base) + getRightPadding(base) + resolveLeftMargin(base) + resolveRightMargin(base);
    }

    protected int getFullExtent(float base) {
        // The vertical counterpart of getHorizontalExtent, including both content extents.
        // getOuterResolvedHeight and setOuterResolvedHeight rely on it.
        return getTopBorderWidth(base) + getBottomBorderWidth(base) + getTopPadding(base) + getBottomPadding(base) + computeMaxContentWidth(base) + computeMinContentWidth(base);
    }

    /**
     * Border and padding only. In layoutContent this is the amount removed from specified sizes
     * under border-box sizing.
     */
    protected int getHorizontalBoxExtent(float base) {
        return getLeftBorderWidth(base) + getRightBorderWidth(base) + getLeftPadding(base) + getRightPadding(base);
    }

    protected int getVerticalBoxExtent(float base) {
        return getTopBorderWidth(base) + getBottomBorderWidth(base) + getTopPadding(base) + getBottomPadding(base);
    }

    /**
     * Sum of the two margins, each following the hint-first rule.
     */
    protected int getHorizontalMargins(float base) {
        return resolveLeftMargin(base) + resolveRightMargin(base);
    }

    protected int getContentLeftInset(float base) {
        int leftMargin = resolveLeftMargin(base);
        // Subtracts 1 when the left margin is negative, so a negative margin pulls the sum one unit
        // further down. Example: -5 plus border 3 plus padding 2 gives -1.
        return leftMargin + getLeftBorderWidth(base) + getLeftPadding(base) - (leftMargin < 0 ? 1 : 0);
    }

    /**
     * Same one-unit rule as getContentLeftInset, applied to the collapsed top margin. Example:
     * margin -4, border 1 and padding 2 give -2.
     */
    protected int getMinHeightContent(float base) {
        int content = computeMaxContentWidth(base);
        return content + getTopBorderWidth(base) + getTopPadding(base) - (content < 0 ? 1 : 0);
    }

    public int getOuterMinHeight() {
        return getMinHeightContent(availableHeight);
    }

    /**
     * Same sum as getVerticalBoxExtent; margins are not included.
     */
    protected int getVerticalExtent(float base) {
        return getTopBorderWidth(base) + getBottomBorderWidth(base) + getTopPadding(base) + getBottomPadding(base);
    }

    /**
     * Used with base 0 by layoutContent and with the available width by computeBackgroundOffsets.
     */
    protected int getBoxExtent(float base) {
        if (hasCollapsedBorders()) {
            // Boxes with collapsed borders count only half of their combined side borders. Example:
            // borders 10 and 10 with paddings 4 and 4 give 18 rather than 28.
            return (getLeftBorderWidth(base) + getRightBorderWidth(base)) / 2 + getLeftPadding(base) + getRightPadding(base);
        }
        return getLeftBorderWidth(base) + getRightBorderWidth(base) + getLeftPadding(base) + getRightPadding(base);
    }

    /**
     * Base defaults: no indexed children, nothing to notify and no box found for a node.
     */
    public Node getChildAt(int index) {
        return null;
    }

    public void onChildAdded(Node node) {
    }

    public RenderBox findBoxFor(Node node) {
        return null;
    }

    /**
     * Delegates upward until an ancestor answers. At the root this would call on a null parent, so
     * some ancestor must override it.
     */
    public RenderBox2 findFloatBox(FloatBox floatBox) {
        return getParentBox().findFloatBox(floatBox);
    }

    /**
     * Flex containers check align-items and justify-items for end or flex-end; other boxes check
     * vertical-align: bottom.
     */
    protected boolean isAlignEnd() {
        if (isFlexContainer()) {
            return element.getStyle().getAlignItems() == CssStyle.ItemPosition.ItemPositionEnd
                    || element.getStyle().getAlignItems() == CssStyle.ItemPosition.ItemPositionFlexEnd
                    || element.getStyle().getJustifyItems() == CssStyle.ItemPosition.ItemPositionEnd
                    || element.getStyle().getJustifyItems() == CssStyle.ItemPosition.ItemPositionFlexEnd;
        }
        return element.getStyle().getKeyword("vertical-align") == CssKeyword.BOTTOM;
    }

    /**
     * Flex containers check align-items and justify-items for center; other boxes accept
     * vertical-align middle or center.
     */
    protected boolean isAlignCenter() {
        if (isFlexContainer()) {
            return element.getStyle().getAlignItems() == CssStyle.ItemPosition.ItemPositionCenter
                    || element.getStyle().getJustifyItems() == CssStyle.ItemPosition.ItemPositionCenter;
        }
        return element.getStyle().getKeyword("vertical-align") == CssKeyword.MIDDLE
                || element.getStyle().getKeyword("vertical-align") == CssKeyword.CENTER;
    }

    /**
     * The unset sentinel or a value above 8191 is replaced outright; otherwise the larger value is
     * kept. Example: 5 then 3 keeps 5, while 9000 then 3 gives 3.
     */
    protected void updateRightMarginHint(int value) {
        rightMarginHint = (rightMarginHint == -0x8000 || rightMarginHint > 8191) ? value : Math.max(rightMarginHint, value);
    }

    /**
     * Same replacement rule as updateRightMarginHint, for the left hint.
     */
    protected void updateLeftMarginHint(int value) {
        leftMarginHint = (leftMarginHint == -0x8000 || leftMarginHint > 8191) ? value : Math.max(leftMarginHint, value);
    }

    /**
     * Minimum width including margins, borders and paddings, measured at the current available
     * width.
     */
    protected int getMinWidthForLayout() throws ForcedTerminationException {
        return measureMinWidth(availableWidth);
    }

    /**
     * Raw style units. These need a non-null element; the getXxxMeasure forms below guard against
     * null.
     */
    public Measure getHeightProperty() {
        return element.getStyle().getUnit("height");
    }

    public Measure getMinHeightProperty() {
        return element.getStyle().getUnit("min-height");
    }

    public Measure getMaxHeightProperty() {
        return element.getStyle().getUnit("max-height");
    }

    /**
     * Base boxes do not collapse borders. This switches getBoxExtent, pickBorderColor and the cell
     * colour logic in paintBorders.
     */
    public boolean hasCollapsedBorders() {
        return false;
    }

    /**
     * Works out the height the box may fill, then the box's own height, which goes into resolvedHeight.
     * The search prefers the nearest ancestor with a known height, skipping ancestors that have no
     * renderer or no height property.
     */
    protected void resolveAvailableHeight(Canvas canvas) {
        // The previous available height is kept as the base for every extent computed below, so
        // extents use the old value even after availableHeight changes.
        float base = availableHeight;
        if (!isFixedPosition() && !(this instanceof ClipBox)) {
            // IMG and INPUT replaced boxes fill down to the clip bottom, and their height is that
            // space less their own extent.
            if (this instanceof ImageRender && (element.getTagName() == TagName.IMG || element.getTagName() == TagName.INPUT)) {
                availableHeight = (int) canvas.getClipBottom();
                resolvedHeight = availableHeight - getFullExtent(base);
            } else if (!(this instanceof RenderItem)) {
                // Ancestor walk. When no ancestor with an element is found, availableHeight keeps
                // its previous value.
                RenderBox box = getParentBox();
                while (box != null && box.element != null) {
                    // Other image renders take the clip bottom at the first ancestor visited.
                    if (this instanceof ImageRender) {
                        availableHeight = (int) canvas.getClipBottom();
                        break;
                    }
                    if (!box.isFixedPosition() && !(this instanceof ClipBox)) {
                        // Ancestors without a renderer are skipped and do not end the search.
                        if (box.element.getRenderer() == null) {
                            box = box.getParentBox();
                            continue;
                        }
                        // A flex child whose parent has no positive height gets 0, and so does a
                        // child of a table cell with no height yet.
                        if (isFlexChild()) {
                            if (box.resolvedHeight <= 0) {
                                availableHeight = 0;
                                break;
                            }
                        } else if (box instanceof RenderItem) {
                            if (box.resolvedHeight <= 0) {
                                availableHeight = 0;
                                break;
                            }
                        } else {
                            // An image ancestor gives its inner height, or its own available
                            // height when its height is not positive.
                            if (box instanceof ImageRender) {
                                availableHeight = box.resolvedHeight > 0 ? box.resolvedHeight - box.getFullExtent(base) : box.availableHeight;
                                break;
                            }
                            // Ancestors with no height property are skipped; the first one with a
                            // set height ends the search.
                            Measure height = box.getHeightProperty();
                            if (height == null || height.isUnset()) {
                                box = box.getParentBox();
                                continue;
                            }
                        }
                        // The first ancestor with a set height gives its stored height less its
                        // vertical borders and paddings.
                        availableHeight = box.resolvedHeight - box.getVerticalBoxExtent(base);
                        break;
                    }
                    // A fixed ancestor makes the space run to the clip bottom less that ancestor's
                    // full extent.
                    availableHeight = (int) canvas.getClipBottom() - box.getFullExtent(base);
                    break;
                }
            } else {
                // A table cell keeps an already positive height. Otherwise its space is its row's
                // height.
                if (resolvedHeight > 0) {
                    return;
                }
                availableHeight = ((RenderItem) this).getRow().getResolvedHeight();
            }
        } else {
            // Fixed and clip boxes measure from the clip bottom. Fixed boxes also set their
            // height, removing the extent a second time. Example: clip 1000 and extent 20 give
            // available 980 and height 960.
            availableHeight = (int) canvas.getClipBottom() - getFullExtent(base);
            if (isFixedPosition()) {
                resolvedHeight = availableHeight - getFullExtent(base);
            }
        }
        // Second phase: the specified height is clamped by max-height and then raised by
        // min-height, so min-height wins. Example: height 200, max 150 and min 50 give 150.
        float heightBase = availableHeight;
        boolean percentRelative = false;
        int height = 0;
        Measure heightProperty = getHeightProperty();
        // Only fixed-length heights seed the value. Otherwise it starts at 0, and min-height alone
        // can raise it.
        if (heightProperty.isDefined() && heightProperty.isFixed()) {
            height = heightProperty.resolve(heightBase, element);
        }
        if (heightProperty.isPercentRelative()) {
            percentRelative = true;
        }
        Measure maxHeight = getMaxHeightProperty();
        // Applied only when height was set, since min(0, limit) stays 0 for a positive limit.
        if (maxHeight.isDefined() && !maxHeight.isAuto()) {
            height = Math.min(height, maxHeight.resolve(heightBase, element));
        }
        if (maxHeight.isPercentRelative()) {
            percentRelative = true;
        }
        Measure minHeight = getMinHeightProperty();
        if (minHeight.isDefined() && !minHeight.isAuto()) {
            height = Math.max(height, minHeight.resolve(heightBase, element));
        }
        if (minHeight.isPercentRelative()) {
            percentRelative = true;
        }
        // A percentage in any of the three properties locks the nearest table cell ancestor's
        // height.
        if (percentRelative) {
            for (Node node = getParentBox(); node != null && node.element != null; node = node.getParentBox()) {
                if (node instanceof RenderItem) {
                    ((RenderItem) node).heightLocked = true;
                    break;
                }
            }
        }
        // A zero result leaves resolvedHeight unchanged.
        if (height > 0) {
            // Table boxes subtract their extent at base 0 and two vertical border spacings.
            // Example: 300 with extent 10 and spacing 2 gives 286.
            if (isTableBox()) {
                resolvedHeight = height - getFullExtent(0.0F) - 2 * getBorderSpacingVertical(heightBase);
            } else if (!percentRelative && !isInlineBlock()) {
                resolvedHeight = height;
            } else {
                // Percentage and inline-block heights are treated as outer heights, so setOuterResolvedHeight
                // removes the extent.
                setOuterResolvedHeight(height);
            }
        }
    }

    /**
     * Resolves width and height from the CSS properties into resolvedWidth, outerWidth and
     * resolvedHeight. A non-empty result carries the width that was needed and did not fit.
     */
    protected RenderResult layoutContent(Canvas canvas, float width, float height) {
        // Extents are measured once here; the box-sizing switch below zeroes the
        // border-and-padding part for content-box sizing.
        int horizontalExtent = getHorizontalExtent(availableWidth);
        int boxExtent = getHorizontalBoxExtent(availableWidth);
        int verticalExtent = getVerticalBoxExtent(availableHeight);
        if (!isBorderBox()) {
            boxExtent = 0;
            verticalExtent = 0;
        }
        // Default content width: whatever is left of the available width, never negative. The
        // min-width test below compares against this value.
        resolvedWidth = Math.max(0, availableWidth - horizontalExtent);
        float maxWidth = -1.0F;
        Measure widthMeasure = getWidthMeasure();
        // Percentage widths of flex children are ignored here, leaving sizing to flex layout.
        if ((!widthMeasure.isPercent() || !isFlexChild()) && !widthMeasure.isUnset()) {
            float specified = widthMeasure.resolveFloat(availableWidth, element);
            // Example: available 500, extent 40 and width 480 need 520. Without overflow the
            // result reports 520 and nothing is stored.
            if (specified + horizontalExtent > availableWidth) {
                if (!canvas.isOverflowAllowed) {
                    return new RenderResult(specified + horizontalExtent);
                }
                // With overflow allowed, the oversized width is kept and grows by borders and
                // paddings at base 0.
                width = specified + getBoxExtent(0.0F);
            } else if (specified > 0.0F) {
                // Under border-box, width 200 with border and padding 30 leaves 170; under
                // content-box nothing is removed.
                width = specified - boxExtent;
            }
            // Relative boxes seed the max-width cap from their own specified width.
            if (isRelativePositioned()) {
                maxWidth = specified - boxExtent;
            }
        }
        // max-width caps the width only when the cap stays positive after the box extent is
        // removed.
        Measure maxWidthMeasure = getMaxWidthProperty();
        if (!maxWidthMeasure.isUnset()) {
            maxWidth = maxWidthMeasure.resolveFloat(availableWidth, element);
            if (maxWidth - boxExtent > 0.0F && width > maxWidth - boxExtent) {
                width = maxWidth - boxExtent;
            }
        }
        float minWidth = -1.0F;
        Measure minWidthMeasure = getMinWidthProperty();
        // min-width larger than the default content width either reports the needed width or, with
        // overflow allowed, widens the box.
        if (!minWidthMeasure.isUnset()) {
            float limit = minWidthMeasure.resolveFloat(availableWidth, element);
            if (limit > 0.0F) {
                if (limit > resolvedWidth) {
                    if (!canvas.isOverflowAllowed) {
                        return new RenderResult(limit + horizontalExtent);
                    }
                    width = limit + getBoxExtent(0.0F);
                }
                // Raises the width to the minimum after box-sizing, so min-width overrides
                // max-width.
                if (width < limit - boxExtent) {
                    width = limit - boxExtent;
                }
                if (maxWidth > 0.0F && limit - boxExtent > maxWidth) {
                    minWidth = limit - boxExtent;
                }
            }
        }
        float relativeHeight = -1.0F;
        // Heights follow the same pattern: the specified height, then capped by max-height, then
        // raised by min-height, with the same box-sizing reduction.
        Measure heightMeasure = getHeightMeasure();
        if (!heightMeasure.isUnset()) {
            float specified = heightMeasure.resolveFloat(availableWidth, element);
            if (specified > 0.0F) {
                height = specified - verticalExtent;
                if (isRelativePositioned()) {
                    relativeHeight = specified - verticalExtent;
                }
            }
        }
        Measure maxHeightMeasure = getMaxHeightMeasure();
        if (!maxHeightMeasure.isUnset()) {
            float limit = maxHeightMeasure.resolveFloat(availableWidth, element);
            if (limit - verticalExtent > 0.0F && height > limit - verticalExtent) {
                height = limit - verticalExtent;
            }
        }
        float minHeight = -1.0F;
        Measure minHeightMeasure = getMinHeightMeasure();
        if (!minHeightMeasure.isUnset()) {
            float limit = minHeightMeasure.resolveFloat(availableWidth, element);
            if (limit - verticalExtent > 0.0F && limit - verticalExtent > height) {
                height = limit - verticalExtent;
            }
        }
        // Box extent at base 0 is removed from the final width, except for InputBox.
        // TextAreaRender removes it a second time.
        resolvedWidth = width - ((this instanceof InputBox) ? 0 : getBoxExtent(0.0F));
        if (this instanceof TextAreaRender) {
            resolvedWidth -= getBoxExtent(0.0F);
        }
        // Negative heights become 0.
        resolvedHeight = Math.max(0, (int) height);
        // After everything, an outer width past the available width is still reported when
        // overflow is not allowed.
        outerWidth = (int) resolvedWidth + getHorizontalExtent(availableWidth);
        if (outerWidth > availableWidth && !canvas.isOverflowAllowed) {
            return new RenderResult(outerWidth);
        }
        return RenderResult.EMPTY;
    }

    /**
     * Always, left and right values of page-break-before all request a cut before the box. Any of
     * them in page-break-after replaces it with a cut after the box. Fixed and element-less boxes
     * add nothing.
     */
    protected RenderResult handlePageBreaks(Canvas canvas) {
        if (element != null && !isFixedPosition()) {
            Canvas.PageCut cut = null;
            CssValue before = element.getStyle().getIdentifier("page-break-before");
            if (before == CssKeyword.PAGE_BREAK_ALWAYS) {
                cut = createPageCut(true);
            } else if (before == CssKeyword.LEFT) {
                cut = createPageCut(true);
            } else if (before == CssKeyword.RIGHT) {
                cut = createPageCut(true);
            }
            CssValue after = element.getStyle().getIdentifier("page-break-after");
            if (after == CssKeyword.PAGE_BREAK_ALWAYS) {
                cut = createPageCut(false);
            } else if (after == CssKeyword.LEFT) {
                cut = createPageCut(false);
            } else if (after == CssKeyword.RIGHT) {
                cut = createPageCut(false);
            }
            if (cut != null) {
                // After-cuts point back at this box; before-cuts leave after null.
                cut.after = cut.before ? null : this;
                canvas.addPageBreak(cut);
            }
            return RenderResult.EMPTY;
        }
        return RenderResult.EMPTY;
    }

    /**
     * Works out the left and right gaps that place a box of the used width inside the available
     * width. It centres for auto margins or centring, pushes right for right alignment, and
     * otherwise gives the remainder to the unset or RTL side.
     */
    protected Offsets computeBackgroundOffsets(Node node, float available, float used) {
        int extent = getBoxExtent(available);
        CssStyle style = (node == null) ? null : node.element.getStyle();
        Measure left = ((StyledElement) element).getMargins().left;
        Measure right = ((StyledElement) element).getMargins().right;
        // Relative, inline and floated boxes keep their resolved margins as they are.
        if (!isRelativePositioned() && !isInlineContent() && !isFloated()) {
            // Alignment applies only when the used width is positive and smaller than the
            // available width.
            if (used > 0.0F && used < available) {
                // Auto margins on both sides centre the box. Example: available 600, used 400 and
                // extent 20 with zero margins give start 90 and right gap 90.
                if (style != null && node != null && !node.isInlineContent() && left.isAuto() && right.isAuto()) {
                    float leftValue = left.resolveFloat(available, element);
                    float rightValue = right.resolveFloat(available, element);
                    int start = (int) (Math.max(0.0F, (available - used - extent - leftValue - rightValue) / 2.0F) + leftValue);
                    return new Offsets(start, (int) (available - used - extent - start + rightValue));
                }
                // Text parents, centred table parents and text-align: center on the box itself
                // also centre.
                if (getParentBox() != null && !isFloated() && (getParentBox().element.getTagName() == TagName.TEXT
                        || getParentBox().isTableBox() && getParentBox().element.getStyle().isTextAlignCenter()
                        || getParentBox().isTableBox() && getParentBox().element.getStyle().getTextAlign() == CssStyle.TextAlign.Center)
                        || element.getStyle().getTextAlign() == CssStyle.TextAlign.Center && !isFloated()) {
                    float leftValue = left.resolveFloat(available, element);
                    float rightValue = right.resolveFloat(available, element);
                    int start = (int) (Math.max(0.0F, (available - used - extent - leftValue - rightValue) / 2.0F) + leftValue);
                    return new Offsets(start, (int) (available - used - extent - start + rightValue));
                }
                // Right alignment: available 600, used 400 and extent 20 give start 180 and right
                // gap 0.
                if (getParentBox() != null && !isFloated() && getParentBox().isTableBox() && getParentBox().element.getStyle().isTextAlignRight()
                        || element.getStyle().getTextAlign() == CssStyle.TextAlign.Right && !isFloated()) {
                    float leftValue = left.resolveFloat(available, element);
                    float rightValue = right.resolveFloat(available, element);
                    int start = (int) (Math.max(0.0F, available - used - extent - leftValue - rightValue) + leftValue);
                    return new Offsets(start, (int) rightValue);
                }
                // An unset right margin absorbs the leftover space after the left margin.
                if (right.isUnset()) {
                    int leftValue = left.resolve(available, element);
                    return new Offsets(leftValue, (int) (available - used - extent - leftValue));
                }
                // An unset left margin, or right-to-left direction, keeps the right margin and
                // gives the leftover to the left.
                boolean rtl = isRtl();
                if (left.isUnset() || rtl) {
                    int rightValue = right.resolve(available, element);
                    return new Offsets((int) (available - used - extent - rightValue), rightValue);
                }
            }
            int leftValue = left.resolve(available, element);
            int rightValue = right.resolve(available, element);
            return new Offsets(leftValue, rightValue);
        }
        int leftValue = left.resolve(available, element);
        int rightValue = right.resolve(available, element);
        return new Offsets(leftValue, rightValue);
    }

    /**
     * Paints the padding-box background colour or image, any link or title anchor, and the button
     * or form-field face. The painter's position is the content top-left, so every rectangle
     * starts at position minus padding.
     */
    protected void paintBackground(Painter painter) {
        // An empty painter draws nothing.
        if (painter.isEmpty()) {
            return;
        }
        Position pos = painter.getPosition();
        // The background covers the content and padding, not the margins. The height is capped at
        // the space left above the clip bottom.
        // A RenderBox2 keeps its content size in contentWidth and height.
        boolean box2 = this instanceof RenderBox2;
        // The width spans content plus both paddings. The height is the smaller of the padding-box
        // height and the space left from the padding top to the clip bottom.
        int width = (int) ((box2 ? contentWidth : resolvedWidth) + getLeftPadding(availableWidth) + getRightPadding(availableWidth));
        int height = (int) Math.min(painter.getClipBottom() - (pos.getY() - getTopPadding(availableHeight)),
                (box2 ? this.height : getResolvedHeight()) + getTopPadding(availableHeight) + getBottomPadding(availableHeight));
        // Break boxes whose bottom lies above y = 2 paint nothing.
        if (this instanceof BreakBox) {
            if (pos.getY() + height < 2.0F) {
                return;
            }
            if (!hasBorder()) {
                // A break box without a border takes its height from the host line and moves up
                // by the line offset and vertical-align shift. Flex children are not moved.
                float offset = ((BreakBox) this).getOffset(painter);
                float shift = hostLine.getLineAscent() - offset + getVerticalAlignShift(painter);
                if (isFlexChild()) {
                    shift = 0.0F;
                }
                height = hostLine.getLineBoxHeight();
                pos = new Position(pos.getX(), pos.getY() - shift);
            } else if (height > 0) {
                height++;
            }
            if (width > 0) {
                width++;
            }
        }
        int shiftX = 0;
        // Text areas leave room for their scroll bar, less one pixel.
        if (this instanceof TextAreaRender) {
            width -= ((TextAreaRender) this).scrollBarWidth - 1;
            shiftX = 0;
        }
        // Fixed boxes extend by the painter's vertical offset. Relative painters replace the
        // height with their relative position plus that offset, less both vertical margins.
        if (isFixedPosition()) {
            height = (int) (height + painter.getVerticalOffsetValue());
            if (painter.isRelative()) {
                height = (int) (painter.getRelativeY() + painter.getVerticalOffsetValue()
                        - computeMaxContentWidth(availableHeight) - computeMinContentWidth(availableHeight));
            }
        }
        boolean paginated = isPaginated(painter);
        // Radii are measured one pixel inside the area. PageWriter output also shrinks the area by
        // one when corners are rounded.
        int[][] radii = computeRadii(width - 1, height - 1);
        if (radii != null && painter instanceof PageWriter) {
            width--;
            height--;
        }
        // When the height was cut at the clip bottom, the bottom corners are squared so the cut
        // edge is not rounded.
        if (radii != null && height == painter.getClipBottom() - (pos.getY() - getTopPadding(availableHeight))) {
            radii[0][2] = 0;
            radii[0][3] = 0;
            if (radii[1] != null) {
                radii[1][2] = 0;
                radii[1][3] = 0;
            }
        }
        // Title anchors are added only when the document enables them and the box is below y = 0.
        if (element != null && element.getDocument().isTitleEnabled()) {
            String title = element.getStyle().getStringOr("title", null);
            if (title != null && pos.getY() > 0.0F) {
                painter.addAnchor(new ClipRect((int) pos.getX(), (int) pos.getY(), width, height), title);
            }
        }
        // A transparent or missing background colour skips the fill. For paginated output the fill
        // is wrapped in a link carrying target and opacity, and the previous colour is restored
        // afterward.
        Color2 background = element.getStyle().getColorOrNull("background-color", (Color2) null);
        if (background != null && background.alpha > 0) {
            if (paginated) {
                painter.beginLink(getLinkTarget(painter), resolvedWidth, height, getOpacity(), null);
            }
            Color2 previousColor = painter.getCurrentColor();
            painter.setColor(background);
            if (radii != null) {
                painter.setStroke(new BasicStroke(1.0F));
                // Radii grow by half the border, because the rounded fill covers the border area
                // too.
                int[][] scaled = scaleRadii(radii, getLeftBorderWidth(availableWidth) / 2.0F, getTopBorderWidth(availableHeight) / 2.0F,
                        getRightBorderWidth(availableWidth) / 2.0F, getBottomBorderWidth(availableHeight) / 2.0F);
                // The rounded fill starts at the outer border edge and covers the border area as
                // well.
                painter.fillRoundRect((int) (pos.getX() - getLeftPadding(availableWidth)) - getLeftBorderWidth(availableWidth) + shiftX,
                        (int) (pos.getY() - getTopPadding(availableHeight)) - getTopBorderWidth(availableHeight),
                        width + getLeftBorderWidth(availableWidth) + getRightBorderWidth(availableWidth),
                        height + getTopBorderWidth(availableHeight) + getBottomBorderWidth(availableHeight), scaled[0], scaled[1]);
            } else {
                painter.fillRectInt((int) (pos.getX() - getLeftPadding(availableWidth)) + shiftX,
                        (int) (pos.getY() - getTopPadding(availableHeight)), width, height);
            }
            painter.setColor(previousColor);
            if (paginated) {
                painter.endLink();
            }
        }
        // For rounded boxes drawPolyLine is issued on the outer border shape before the image, and
        // the painter state is restored after it.
        if (element.getStyle().getIdentifier("background-image") != null) {
            if (paginated) {
                painter.beginLink(getLinkTarget(painter), resolvedWidth, height, getOpacity(), null);
            }
            if (radii != null) {
                painter.flushText();
                painter.setStroke(new BasicStroke(1.0F));
                int[][] scaled = scaleRadii(radii, getLeftBorderWidth(availableWidth) / 2.0F, getTopBorderWidth(availableHeight) / 2.0F,
                        getRightBorderWidth(availableWidth) / 2.0F, getBottomBorderWidth(availableHeight) / 2.0F);
                painter.drawPolyLine((int) (pos.getX() - getLeftPadding(availableWidth)) - getLeftBorderWidth(availableWidth) + shiftX,
                        (int) (pos.getY() - getTopPadding(availableHeight)) - getTopBorderWidth(availableHeight),
                        width + getLeftBorderWidth(availableWidth) + getRightBorderWidth(availableWidth),
                        height + getTopBorderWidth(availableHeight) + getBottomBorderWidth(availableHeight), scaled[0], scaled[1]);
            }
            paintBackgroundImage(painter, width, height);
            if (radii != null) {
                painter.restoreState();
            }
            if (paginated) {
                painter.endLink();
            }
        }
        // Links are added when the painter knows the anchor or the document enables links, except
        // on HR and TABLE.
        CssValue href = element.getStyle().getIdentifier("href");
        if (element != null && href != null && (painter.hasAnchor(href.toString()) || element.getDocument().isLinksEnabled()) && width > 0
                && element.getTagName() != TagName.HR && element.getTagName() != TagName.TABLE) {
            painter.addLink(new ClipRect(pos.getX() - getLeftPadding(availableWidth), pos.getY() - getTopPadding(availableHeight),
                    width, height), href.toString(), painter.getBaseUrl(), "label");
        }
        // Buttons, and inputs with a form action, get a face: the style colour, or a light grey
        // when none is set.
        if (element.getTagName() == TagName.BUTTON || this instanceof InputBox && ((InputBox) this).getFormAction() != null) {
            if (background == null) {
                background = new Color2(217, 217, 217);
            }
            if (background.alpha > 0) {
                if (paginated) {
                    painter.beginLink(getLinkTarget(painter), resolvedWidth, height, getOpacity(), null);
                }
                if (radii != null) {
                    Color2 previousColor = painter.getCurrentColor();
                    painter.setColor(background);
                    painter.setStroke(new BasicStroke(1.0F));
                    int[][] scaled = scaleRadii(radii, getLeftBorderWidth(availableWidth) / 2.0F, getTopBorderWidth(availableHeight) / 2.0F,
                            getRightBorderWidth(availableWidth) / 2.0F, getBottomBorderWidth(availableHeight) / 2.0F);
                    painter.fillRoundRect((int) (pos.getX() - getLeftPadding(availableWidth)) - getLeftBorderWidth(availableWidth) + shiftX,
                            (int) (pos.getY() - getTopPadding(availableHeight)) - getTopBorderWidth(availableHeight),
                            width + getLeftBorderWidth(availableWidth) + getRightBorderWidth(availableWidth),
                            height + getTopBorderWidth(availableHeight) + getBottomBorderWidth(availableHeight), scaled[0], scaled[1]);
                    painter.setColor(previousColor);
                } else {
                    // Square faces get a vertical gradient from a faded copy of the colour, from
                    // three heights above the top down to one height below it, at two fifths of
                    // the width.
                    Color2 faded = new Color2(background);
                    faded.setAlphaValue(32.0F);
                    painter.drawImageRegion(new PatternFill(new GradientPoint(pos.getX() + resolvedWidth * 2.0F / 5.0F, pos.getY() - 3 * getResolvedHeight()),
                            new GradientPoint(pos.getX() + resolvedWidth * 2.0F / 5.0F, pos.getY() + getResolvedHeight()), faded, background),
                            (int) (pos.getX() - getLeftPadding(availableWidth)), (int) (pos.getY() - getTopPadding(availableHeight)), width, height);
                }
                if (paginated) {
                    painter.endLink();
                }
            }
            // On drawable painters the button also becomes a form field whose action list holds
            // the nearest enclosing FORM's action and method.
            if (painter.isDrawable()) {
                List<Painter.FormAction> actions = new ArrayList<>();
                ElementNode form;
                // Walks up parent elements; form stays null when there is no FORM ancestor, and
                // then the action list stays empty.
                for (form = element.getParentElement(); form != null && form.getTagName() != TagName.FORM; form = form.getParentElement()) {
                }
                if (form != null) {
                    CssValue action = form.getStyle().getIdentifier("action");
                    CssKeyword method = form.getStyle().getKeyword("method");
                    // Defaults used when the form lacks an action or method attribute.
                    Painter.FormAction actionEntry = new Painter.FormAction("undefined", null, false);
                    Painter.FormAction methodEntry = new Painter.FormAction("post", null, false);
                    if (action != null) {
                        actionEntry = new Painter.FormAction(action.toString(), null, false);
                    }
                    if (method != null) {
                        methodEntry = new Painter.FormAction(method.toString(), null, false);
                    }
                    actions.add(actionEntry);
                    actions.add(methodEntry);
                }
                CssKeyword readonly = element.getStyle().getKeyword("readonly");
                CssKeyword name = element.getStyle().getKeyword("name");
                CssValue value = element.getStyle().getIdentifier("value");
                CssValue type = element.getStyle().getIdentifier("type");
                ClipRect rect = new ClipRect(pos.getX() - getLeftPadding(availableWidth), pos.getY() - getTopPadding(availableHeight), width, height);
                // A password type switches the field type code; all others use the default code.
                int fieldType = 1;
                if (type == CssKeyword.PASSWORD) {
                    fieldType = 12;
                }
                painter.drawTextBlock(fieldType, rect, (value != null) ? value.toString() : "", (name != null) ? name.toString() : null, false,
                        actions, false, readonly != null, 0, 0, element.getDocument().getTextName(), element.getDocument().getFormName(),
                        getLinkTarget(painter), getOpacity(), null);
            }
        }
    }

    /**
     * Index order is top-left, top-right, bottom-right, bottom-left, with row 0 horizontal and row
     * 1 vertical. The result is null when no horizontal radius is positive.
     */
    protected int[][] computeRadii(int width, int height) {
        boolean rounded = false;
        int[] horizontal = new int[4];
        int[] vertical = new int[4];
        // All radii, vertical ones included, are resolved against the width.
        horizontal[0] = element.getStyle().getUnit("border-top-left-radius").resolve(width, element);
        horizontal[1] = element.getStyle().getUnit("border-top-right-radius").resolve(width, element);
        horizontal[2] = element.getStyle().getUnit("border-bottom-right-radius").resolve(width, element);
        horizontal[3] = element.getStyle().getUnit("border-bottom-left-radius").resolve(width, element);
        if (horizontal[0] > 0 || horizontal[1] > 0 || horizontal[2] > 0 || horizontal[3] > 0) {
            rounded = true;
            // Vertical radii default to the horizontal ones when their second-axis property is
            // absent.
            vertical[0] = element.getStyle().getUnitOr("border-top-left-radius-2", horizontal[0]).resolve(width, element);
            vertical[1] = element.getStyle().getUnitOr("border-top-right-radius-2", horizontal[1]).resolve(width, element);
            vertical[2] = element.getStyle().getUnitOr("border-bottom-right-radius-2", horizontal[2]).resolve(width, element);
            vertical[3] = element.getStyle().getUnitOr("border-bottom-left-radius-2", horizontal[3]).resolve(width, element);
            // A corner with either radius zero becomes square on both axes.
            for (int i = 0; i < 4; ++i) {
                if (horizontal[i] == 0 || vertical[i] == 0) {
                    horizontal[i] = 0;
                    vertical[i] = 0;
                }
            }
        }
        // Radii that overrun a side are scaled down together. Example: width 100 with 80 and 60
        // gives factor 0.714, so 57 and 42. Corners that were circular stay circular.
        if (horizontal[0] + horizontal[1] > width) {
            boolean circular = horizontal[0] == vertical[0] && horizontal[1] == vertical[1];
            float factor = (float) width / Math.max(1, horizontal[0] + horizontal[1]);
            horizontal[0] = (int) (horizontal[0] * factor);
            horizontal[1] = (int) (horizontal[1] * factor);
            if (circular) {
                vertical[0] = horizontal[0];
                vertical[1] = horizontal[1];
            }
        }
        if (horizontal[2] + horizontal[3] > width) {
            boolean circular = horizontal[2] == vertical[2] && horizontal[3] == vertical[3];
            float factor = (float) width / Math.max(1, horizontal[2] + horizontal[3]);
            horizontal[2] = (int) (horizontal[2] * factor);
            horizontal[3] = (int) (horizontal[3] * factor);
            if (circular) {
                vertical[2] = horizontal[2];
                vertical[3] = horizontal[3];
            }
        }
        // Vertical sides use the same scaling against the height, pairing top-left with
        // bottom-left and top-right with bottom-right.
        if (vertical[0] + vertical[3] > height) {
            boolean circular = horizontal[0] == vertical[0] && horizontal[3] == vertical[3];
            float factor = (float) height / Math.max(1, vertical[0] + vertical[3]);
            vertical[0] = (int) (vertical[0] * factor);
            vertical[3] = (int) (vertical[3] * factor);
            if (circular) {
                horizontal[0] = vertical[0];
                horizontal[3] = vertical[3];
            }
        }
        if (vertical[1] + vertical[2] > height) {
            boolean circular = horizontal[1] == vertical[1] && horizontal[2] == vertical[2];
            float factor = (float) height / Math.max(1, vertical[1] + vertical[2]);
            vertical[1] = (int) (vertical[1] * factor);
            vertical[2] = (int) (vertical[2] * factor);
            if (circular) {
                horizontal[1] = vertical[1];
                horizontal[2] = vertical[2];
            }
        }
        return rounded ? new int[][]{horizontal, vertical} : null;
    }

    /**
     * Loads the background image, works out the tile size from background-size, then the offset
     * from background-position. It then draws one stretched image, a writer-repeated image or a
     * grid of tiles.
     */
    private void paintBackgroundImage(Canvas canvas, int areaWidth, int areaHeight) {
        CssValue imageRef = element.getStyle().getIdentifier("background-image");
        if (imageRef == null || imageRef == CssKeyword.NONE) {
            return;
        }
        Position pos = canvas.getPosition();
        boolean defaultRepeat = false;
        RasterImage image;
        // An image fetch stopped by forced termination simply skips the image.
        try {
            image = element.getDocument().getImageCache().getImage(imageRef.toString());
        } catch (ForcedTerminationException e) {
            return;
        }
        // Missing or empty images draw nothing, which also keeps the ratio below from dividing by
        // zero.
        if (image == null || image.getHeight() <= 0 || image.getWidth() <= 0) {
            return;
        }
        CssValue repeat = element.getStyle().getIdentifier("background-repeat");
        int tileWidth = image.getWidth();
        int tileHeight = image.getHeight();
        // Width over height, used to keep proportions when one axis is derived.
        float ratio = (float) tileWidth / tileHeight;
        boolean repeatX = false;
        boolean repeatY = false;
        boolean stretchX = false;
        boolean stretchY = false;
        // NO_REPEAT_X and NO_REPEAT_Y stretch one axis and NO_REPEAT stretches both; anything else
        // repeats both ways.
        if (repeat == CssKeyword.REPEAT_X) {
            repeatX = true;
        } else if (repeat == CssKeyword.REPEAT_Y) {
            repeatY = true;
        } else if (repeat == CssKeyword.NO_REPEAT_X) {
            stretchX = true;
        } else if (repeat == CssKeyword.NO_REPEAT_Y) {
            stretchY = true;
        } else if (repeat == CssKeyword.NO_REPEAT) {
            stretchX = true;
            stretchY = true;
        } else {
            repeatX = true;
            repeatY = true;
            // Any value but an explicit repeat falls to the default repeat.
            defaultRepeat = repeat != CssKeyword.REPEAT;
        }
        // contain and cover take precedence over explicit sizes when either axis names them.
        Object sizeX = element.getStyle().getValue("background-size-x");
        Object sizeY = element.getStyle().getValue("background-size-y");
        // contain fits the whole image: area 200x100 with ratio 4 gives 200x50.
        if (sizeX == CssKeyword.CONTAIN || sizeY == CssKeyword.CONTAIN) {
            float scaledWidth = areaHeight * ratio;
            float scaledHeight = areaWidth / ratio;
            if (scaledWidth <= areaWidth) {
                tileWidth = (int) scaledWidth;
                tileHeight = areaHeight;
            } else {
                tileWidth = areaWidth;
                tileHeight = (int) scaledHeight;
            }
        } else if (sizeX == CssKeyword.COVER || sizeY == CssKeyword.COVER) {
            float scaledWidth = areaHeight * ratio;
            float scaledHeight = areaWidth / ratio;
            if (scaledWidth > areaWidth) {
                tileWidth = (int) scaledWidth;
                tileHeight = areaHeight;
            } else {
                tileWidth = areaWidth;
                tileHeight = (int) scaledHeight;
            }
        } else {
            // An explicit width uses the fixed box's available width or the content width as its
            // base. An auto height then follows the ratio.
            if (sizeX != null && sizeX != CssKeyword.AUTO) {
                Measure size = ElementMeasures.parse(sizeX, element.getColor2());
                if (size != null) {
                    // Percentage sizes resolve against the content width (a RenderBox2 keeps it in
                    // contentWidth and height), or the available width for fixed boxes. An auto
                    // second axis keeps the ratio.
                    tileWidth = size.resolve(isFixedPosition() ? availableWidth : this instanceof RenderBox2 ? contentWidth : resolvedWidth,
                            element);
                    if (sizeY == CssKeyword.AUTO) {
                        tileHeight = (int) (tileWidth / ratio);
                    }
                }
            }
            // An explicit height works the same way, with an auto width derived from the ratio.
            if (sizeY != null && sizeY != CssKeyword.AUTO) {
                Measure size = ElementMeasures.parse(sizeY, element.getColor2());
                if (size != null) {
                    tileHeight = size.resolve(isFixedPosition() ? (float) availableHeight : this instanceof RenderBox2 ? height : resolvedHeight,
                            element);
                    if (sizeX == CssKeyword.AUTO) {
                        tileWidth = (int) (tileHeight * ratio);
                    }
                }
            }
        }
        // A repeated axis whose tile size resolves to 0 or less has no tiles to draw.
        if (repeatX && tileWidth <= 0 || repeatY && tileHeight <= 0) {
            return;
        }
        int offsetX = 0;
        int offsetY = 0;
        // Positions apply except under the default repeat, where the tiles start at 0,0.
        if (!defaultRepeat) {
            // A plain integer position is used as is; the sentinel means a keyword or measure has
            // to be read.
            offsetX = element.getStyle().getIntOr("background-position-x", -0x8000);
            offsetY = element.getStyle().getIntOr("background-position-y", -0x8000);
            if (offsetX == -0x8000) {
                Object position = element.getStyle().getValue("background-position-x");
                if (position == null) {
                    offsetX = 0;
                } else if (position == CssKeyword.LEFT) {
                    offsetX = 0;
                } else if (position == CssKeyword.RIGHT) {
                    // right and center place the tile against the area. Example: area 300 and tile
                    // 100 give 200 and 100.
                    offsetX = areaWidth - tileWidth;
                } else if (position == CssKeyword.CENTER) {
                    offsetX = areaWidth / 2 - tileWidth / 2;
                } else {
                    Measure measure = ElementMeasures.parse(position, element.getColor2());
                    if (measure != null) {
                        offsetX = measure.resolve(areaWidth, element);
                    }
                }
            }
            if (offsetY == -0x8000) {
                Object position = element.getStyle().getValue("background-position-y");
                if (position == null) {
                    offsetY = 0;
                } else if (position == CssKeyword.TOP) {
                    offsetY = 0;
                } else if (position == CssKeyword.BOTTOM) {
                    offsetY = areaHeight - tileHeight;
                } else if (position == CssKeyword.CENTER || position == CssKeyword.MIDDLE) {
                    offsetY = areaHeight / 2 - tileHeight / 2;
                } else {
                    Measure measure = ElementMeasures.parse(position, element.getColor2());
                    if (measure != null) {
                        offsetY = measure.resolve(areaHeight, element);
                    }
                }
            }
        }
        // shift repeated tiles so that the first one starts at or before the box edge
        while (repeatX && offsetX > 0) {
            // Example: offset 30 with tile 50 becomes -20, so the first tile covers the left edge.
            offsetX -= tileWidth;
        }
        while (repeatY && offsetY > 0) {
            offsetY -= tileHeight;
        }
        // A sentinel that survived the lookups counts as 0.
        if (offsetX == -0x8000) {
            offsetX = 0;
        }
        if (offsetY == -0x8000) {
            offsetY = 0;
        }
        // Stretched output draws one image. One stretched axis keeps the ratio on the other: area
        // width 300 and ratio 2 give height 150.
        if (stretchX || stretchY) {
            int drawWidth = areaWidth;
            int drawHeight = areaHeight;
            if (stretchX && stretchY) {
                drawWidth = areaWidth;
                drawHeight = areaHeight;
            } else if (stretchX) {
                drawWidth = areaWidth;
                drawHeight = (int) (areaWidth / ratio);
            } else if (stretchY) {
                drawHeight = areaHeight;
                drawWidth = (int) (areaHeight * ratio);
            }
            Painter painter = (Painter) canvas;
            painter.flushText();
            // The padding-box rectangle is drawn first, and the state is restored after the image.
            painter.drawRect((int) (pos.getX() - getLeftPadding(availableWidth)), (int) (pos.getY() - getTopPadding(availableHeight)), areaWidth + 1, areaHeight + 1);
            if (image != null) {
                painter.drawImageWithLink(image, (int) pos.getX() + offsetX, (int) pos.getY() + offsetY, drawWidth, drawHeight, -1, null,
                        getLinkTarget(canvas), getOpacity(), null, isPaginated(canvas));
            }
            painter.restoreState();
        } else if (canvas instanceof PageWriter && (repeatX || repeatY)) {
            PageWriter writer = (PageWriter) canvas;
            // Limits the area to a single tile height when only x repeats.
            if (!repeatY) {
                areaHeight = tileHeight;
            }
            if (!repeatX) {
                areaWidth = tileWidth;
            }
            writer.drawImageScaled(image, (int) pos.getX() - getLeftPadding(availableWidth), (int) pos.getY() - getTopPadding(availableHeight),
                    areaWidth, areaHeight, offsetX, offsetY, -1);
        } else {
            Painter painter = (Painter) canvas;
            painter.flushText();
            painter.drawRect((int) (pos.getX() - getLeftPadding(availableWidth)), (int) (pos.getY() - getTopPadding(availableHeight)), areaWidth, areaHeight);
            // Two extra tiles per axis cover the negative start offset. Example: area 300 and tile
            // 50 give 8 columns.
            int columns = repeatX ? (areaWidth / tileWidth + 2) : 1;
            int rows = repeatY ? (areaHeight / tileHeight + 2) : 1;
            // Grids above 10000 tiles are skipped entirely.
            boolean tooMany = columns * rows > 10000;
            for (int column = 0; column < columns && !tooMany; ++column) {
                for (int row = 0; row < rows; ++row) {
                    if (image != null) {
                        painter.drawImageWithLink(image, (int) pos.getX() - getLeftPadding(availableWidth) + tileWidth * column + offsetX,
                                (int) pos.getY() - getTopPadding(availableHeight) + tileHeight * row + offsetY, tileWidth, tileHeight, -1, null,
                                getLinkTarget(canvas), getOpacity(), null, isPaginated(painter));
                    }
                }
            }
            painter.restoreState();
        }
    }

    /**
     * Paints the four border sides for the painter's current border pass. It resolves widths,
     * styles and colours, clamps the edges to the clip and page width, and then draws either one
     * uniform outline or each side separately.
     */
    protected void paintBorders(Painter painter) {
        String tableLeftStyle = null;
        String tableRightStyle = null;
        String tableTopStyle = null;
        String tableBottomStyle = null;
        // Cells with collapsed borders read their side styles from the table so a cell side styled
        // none can still show the table's border.
        if (isTableBox()) {
            RenderItem cell = (RenderItem) this;
            if (cell.hasCollapsedBorders()) {
                CssStyle tableStyle = cell.getRow().getContainerBox().getStyle();
                tableLeftStyle = tableStyle.getStringOr("border-left-style", "none");
                tableRightStyle = tableStyle.getStringOr("border-right-style", "none");
                tableTopStyle = tableStyle.getStringOr("border-top-style", "none");
                tableBottomStyle = tableStyle.getStringOr("border-bottom-style", "none");
            }
        }
        // Boxes without borders, empty painters and label boxes stop here, except table boxes,
        // which always continue.
        if ((!hasBorder() || painter.isEmpty() || this instanceof LabelBox) && !isTableBox()) {
            return;
        }
        // Fixed boxes are skipped when the painter's border flag is set.
        if (isFixedPosition() && painter.borderFlag) {
            return;
        }
        // Widths resolve against the available sizes, the same bases the padding lookups below
        // use.
        float baseWidth = availableWidth;
        float baseHeight = availableHeight;
        float left = getLeftBorderWidth(baseWidth);
        float top = getTopBorderWidth(baseHeight);
        float right = getRightBorderWidth(baseWidth);
        float bottom = getBottomBorderWidth(baseHeight);
        String leftStyle = element.getStyle().getStringOr("border-left-style", "none");
        String rightStyle = element.getStyle().getStringOr("border-right-style", "none");
        String topStyle = element.getStyle().getStringOr("border-top-style", "none");
        String bottomStyle = element.getStyle().getStringOr("border-bottom-style", "none");
        // A side with a style keyword but no width draws one pixel wide.
        if (element.getBorderWidths().left.isUnset() && element.getStyle().getKeyword("border-left-style") != null) {
            left = 1.0F;
        }
        if (element.getBorderWidths().top.isUnset() && element.getStyle().getKeyword("border-top-style") != null) {
            top = 1.0F;
        }
        if (element.getBorderWidths().right.isUnset() && element.getStyle().getKeyword("border-right-style") != null) {
            right = 1.0F;
        }
        if (element.getBorderWidths().bottom.isUnset() && element.getStyle().getKeyword("border-bottom-style") != null) {
            bottom = 1.0F;
        }
        // A none style removes the side unless this is a collapsed cell whose table styles that
        // side and the cell collapses on it.
        if ("none".equals(leftStyle) && (tableLeftStyle == null || !isTableBox() || "none".equals(tableLeftStyle) || !((RenderItem) this).hasLeftCollapse())) {
            left = 0.0F;
        }
        if ("none".equals(topStyle) && (tableTopStyle == null || !isTableBox() || "none".equals(tableTopStyle) || !((RenderItem) this).hasTopCollapse())) {
            top = 0.0F;
        }
        if ("none".equals(rightStyle) && (tableRightStyle == null || !isTableBox() || "none".equals(tableRightStyle) || !((RenderItem) this).hasRightCollapse())) {
            right = 0.0F;
        }
        if ("none".equals(bottomStyle) && (tableBottomStyle == null || !isTableBox() || "none".equals(tableBottomStyle) || !((RenderItem) this).hasBottomCollapse())) {
            bottom = 0.0F;
        }
        boolean drawLeft = false;
        boolean drawTop = false;
        boolean drawRight = false;
        boolean drawBottom = false;
        // Pass 0 records every width in the painter and draws only 1-pixel sides. Pass -1 draws
        // every visible side. Any other pass value draws the sides whose width equals it, for
        // example pass 3 draws 3-pixel sides.
        if (painter.borderPass == 0.0F) {
            if (painter.borderWidths == null) {
                painter.borderWidths = new HashSet<>();
            }
            painter.borderWidths.add(top);
            painter.borderWidths.add(bottom);
            painter.borderWidths.add(left);
            painter.borderWidths.add(right);
            drawLeft = left == 1.0F;
            drawTop = top == 1.0F;
            drawRight = right == 1.0F;
            drawBottom = bottom == 1.0F;
        } else if (painter.borderPass == -1.0F) {
            drawLeft = left > 0.0F;
            drawTop = top > 0.0F;
            drawRight = right > 0.0F;
            drawBottom = bottom > 0.0F;
        }
        if (painter.borderPass == left && left > 0.0F) {
            drawLeft = true;
        }
        if (painter.borderPass == right && right > 0.0F) {
            drawRight = true;
        }
        if (painter.borderPass == top && top > 0.0F) {
            drawTop = true;
        }
        if (painter.borderPass == bottom && bottom > 0.0F) {
            drawBottom = true;
        }
        // No side selected for this pass means nothing to draw.
        if (!drawLeft && !drawRight && !drawTop && !drawBottom) {
            return;
        }
        // Four edges per axis: outer border, inner border, inner border on the far side, outer
        // border on the far side.
        int[] xs = new int[4];
        int[] ys = new int[4];
        Position pos = painter.getPosition();
        int x = (int) pos.getX();
        int y = (int) pos.getY();
        // Default light and dark pair, used by inset and outset styles and as the fallbacks for
        // cell colours.
        Color2 light = new Color2(15526360);
        Color2 dark = new Color2(11315353);
        Color2 average = dark;
        // RenderBox2 boxes keep their content size in contentWidth and height.
        int innerWidth = (int) (this instanceof RenderBox2 ? contentWidth : resolvedWidth);
        int innerHeight = this instanceof RenderBox2 ? height : getResolvedHeight();
        // Cell borders use the average of the row's four border colours. Example: red components
        // 200, 100, 200 and 100 average to 150.
        if (isTableBox()) {
            CssStyle rowStyle = ((RenderItem) this).getRow().element.getStyle();
            Color2 leftColor = rowStyle.getColorOr("border-left-color", dark);
            Color2 rightColor = rowStyle.getColorOr("border-right-color", light);
            Color2 topColor = rowStyle.getColorOr("border-top-color", dark);
            Color2 bottomColor = rowStyle.getColorOr("border-bottom-color", light);
            int red = (leftColor.red + rightColor.red + topColor.red + bottomColor.red) / 4;
            int green = (leftColor.green + rightColor.green + topColor.green + bottomColor.green) / 4;
            int blue = (leftColor.blue + rightColor.blue + topColor.blue + bottomColor.blue) / 4;
            average = new Color2(red, green, blue);
            // Cell borders use the average of the row's four colours. This happens unless the row
            // uses the default light and dark pair and the borders are not collapsed.
            if (hasCollapsedBorders() || leftColor != dark || topColor != dark || rightColor != light || bottomColor != light) {
                light = average;
                dark = average;
            }
            // A collapsed cell whose top lies within the top border width of the page top does not
            // draw its top side.
            if (y < top && hasCollapsedBorders()) {
                drawTop = false;
            }
        }
        Color2 previousColor = painter.getCurrentColor();
        // Fixed boxes stretch the same way as in paintBackground, less the full vertical extent on
        // relative painters.
        if (isFixedPosition()) {
            innerHeight = (int) (innerHeight + painter.getVerticalOffsetValue());
            if (painter.isRelative()) {
                innerHeight = (int) (painter.getRelativeY() + painter.getVerticalOffsetValue() - getFullExtent(availableHeight));
            }
        }
        // Inset boxes shift the drawing origin. Collapsed ones move by half their insets; others
        // move inside their borders and narrow by the frame inset on each side.
        if (this instanceof InsetBox) {
            if (hasCollapsedBorders()) {
                int topInset = ((InsetBox) this).getTopInset();
                int bottomInset = ((InsetBox) this).getBottomInset();
                innerHeight -= topInset / 2 + bottomInset / 2;
                innerWidth = (int) (innerWidth + ((left + 1.0F) / 2.0F + (right + 1.0F) / 2.0F));
                y += topInset / 2;
                x = (int) (x + left / 2.0F);
            } else {
                int inset = ((InsetBox) this).getFrame().getInset();
                innerHeight = (int) (innerHeight - (top + bottom));
                innerWidth -= inset * 2;
                y = (int) (y + top);
                x = (int) (x + left);
            }
        }
        // Example: x 100, padding 5, left border 2, inner width 200, right padding 5 and right
        // border 2 give 93, 95, 305 and 307.
        xs[0] = (int) (x - getLeftPadding(baseWidth) - left);
        xs[1] = x - getLeftPadding(baseWidth);
        xs[2] = x + innerWidth + getRightPadding(baseWidth);
        xs[3] = (int) (x + innerWidth + getRightPadding(baseWidth) + right);
        // A right edge that passes the painter's base width by less than 6 pulls the right side
        // back by that amount. Example: base 500 and edge 503 move both right edges left by 3.
        float overflow = xs[3] - painter.getBaseWidth();
        float trim = overflow > 0.0F && overflow < 6.0F ? overflow : 0.0F;
        xs[2] = (int) (xs[2] - trim);
        xs[3] = (int) (xs[3] - trim);
        // Vertical edges follow the same pattern as the horizontal ones.
        ys[0] = (int) (y - getTopPadding(baseHeight) - top);
        ys[1] = y - getTopPadding(baseHeight);
        ys[2] = y + innerHeight + getBottomPadding(baseHeight);
        ys[3] = (int) (y + innerHeight + getBottomPadding(baseHeight) + bottom);
        // A top edge above zero moves down one pixel.
        if (ys[0] < 0) {
            ys[0]++;
            ys[1]++;
        }
        // On unpaginated painters, borders starting at or below the clip bottom, or ending above
        // zero, are skipped.
        if (!painter.isPaginated() && ys[0] >= painter.getClipBottom() - 1.0F) {
            return;
        }
        if (!painter.isPaginated() && ys[2] < 0) {
            return;
        }
        // Corner radii are sized to the padding box.
        int[][] radii = computeRadii(innerWidth + getLeftPadding(baseWidth) + getRightPadding(baseWidth),
                innerHeight + getTopPadding(baseHeight) + getBottomPadding(baseHeight));
        // When the padding box crosses the clip bottom, the bottom border is dropped and both
        // lower edges sit on the clip. When only the border crosses, it keeps its thickness above
        // the clip. Bottom corners are squared in both cases.
        if (!painter.isPaginated() && !isFixedPosition()) {
            if (painter.getClipBottom() > 0.0F && ys[2] > painter.getClipBottom()) {
                ys[3] = (int) painter.getClipBottom();
                ys[2] = ys[3];
                drawBottom = false;
                if (radii != null) {
                    radii[0][2] = 0;
                    radii[0][3] = 0;
                    if (radii[1] != null) {
                        radii[1][2] = 0;
                        radii[1][3] = 0;
                    }
                }
            } else if (painter.getClipBottom() > 0.0F && ys[3] > painter.getClipBottom()) {
                ys[3] = (int) painter.getClipBottom();
                ys[2] = ys[3] - (int) bottom;
                if (radii != null) {
                    radii[0][2] = 0;
                    radii[0][3] = 0;
                    if (radii[1] != null) {
                        radii[1][2] = 0;
                        radii[1][3] = 0;
                    }
                }
            }
        }
        // Colours chain side to side: left starts from the average, right from left, top from
        // right and bottom from top. pickBorderColor adjusts each for inset or outset, and an
        // explicit side colour overrides it.
        Color2 leftBase = pickBorderColor(dark, light, average, "border-left-style", leftStyle);
        Color2 leftColor = getBorderLeftColorOf(leftBase);
        Color2 rightBase = pickBorderColor(dark, light, leftBase, "border-right-style", rightStyle);
        Color2 rightColor = getBorderRightColorOf(rightBase);
        Color2 topBase = pickBorderColor(dark, light, rightBase, "border-top-style", topStyle);
        Color2 topColor = getBorderTopColorOf(topBase);
        Color2 bottomColor = getBorderBottomColorOf(pickBorderColor(dark, light, topBase, "border-bottom-style", bottomStyle));
        // The antialiasing hint, line width, stroke style and colour are restored at the end.
        Object previousHint = painter.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        float previousLineWidth = painter.getLineWidth();
        // Paginated output wraps the border drawing in a link carrying target and opacity.
        boolean paginated = isPaginated(painter);
        if (paginated) {
            painter.beginLink(getLinkTarget(painter), resolvedWidth, innerHeight, getOpacity(), null);
        }
        // Uniform border fast path: all four sides drawn with the same colour, style and width,
        // and not a separate-border or list item box. It draws one rectangle or one rounded
        // outline from the outer corner.
        if (!(this instanceof SeparateBorderBox) && !(this instanceof ListItemBox) && drawLeft && drawTop && drawRight && drawBottom
                && leftColor.equals(rightColor) && leftColor.equals(topColor) && leftColor.equals(bottomColor)
                && leftStyle == rightStyle && leftStyle == topStyle && leftStyle == bottomStyle
                && left == right && left == top && left == bottom) {
            if ("dotted".equals(leftStyle)) {
                painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            if (leftColor != null) {
                painter.setColor(leftColor);
            }
            painter.setStroke(new BasicStroke(left));
            painter.setStrokeStyle("dotted".equals(leftStyle), "dashed".equals(leftStyle));
            int startX = xs[0];
            int startY = ys[0];
            if (radii != null) {
                // Double rounded borders draw two thin outlines: one half a border inside the
                // radii, one half a border plus one outside.
                if (!"double".equals(leftStyle)) {
                    painter.drawPolyOutline(startX, startY, xs[2] - startX, ys[2] - startY, radii[0], radii[1], false);
                } else {
                    painter.setStroke(new BasicStroke(1.0F));
                    int[][] inner = scaleRadii(radii, -left / 2.0F, -top / 2.0F, -right / 2.0F, -bottom / 2.0F);
                    painter.drawPolyOutline(xs[1], ys[1], xs[2] - xs[1], ys[2] - ys[1], inner[0], inner[1], true);
                    int[][] outer = scaleRadii(radii, (left + 1.0F) / 2.0F, (top + 1.0F) / 2.0F, (right + 1.0F) / 2.0F, (bottom + 1.0F) / 2.0F);
                    painter.drawPolyOutline(xs[0], ys[0], xs[3] - xs[0], ys[3] - ys[0], outer[0], outer[1], true);
                }
            } else {
                // Square uniform border drawn as one rectangle from the outer top-left to the far
                // inner corner.
                painter.drawRectangle(startX, startY, xs[2] - startX, ys[2] - startY);
            }
        } else {
            // Per-side path. Square boxes use the side painters; rounded boxes stroke a path along
            // the midline of the border with the side's own width.
            if (drawLeft) {
                if (radii == null) {
                    painter.setStroke(new BasicStroke(1.0F));
                    paintLeftBorder(xs, ys, painter, leftColor, baseWidth);
                } else {
                    if (leftColor != null) {
                        painter.setColor(leftColor);
                    }
                    // The side code passed to drawPath changes when the top or bottom border is
                    // absent.
                    int side = 4;
                    if (top == 0.0F || bottom == 0.0F) {
                        side = 411 - (top == 0.0F ? 1 : 0) - (bottom == 0.0F ? 10 : 0);
                    }
                    // Dotted strokes switch antialiasing on; dotted and dashed strokes set the
                    // painter's stroke style.
                    if (!"double".equals(leftStyle)) {
                        if ("dotted".equals(leftStyle)) {
                            painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        }
                        painter.setStroke(new BasicStroke(left));
                        painter.setStrokeStyle("dotted".equals(leftStyle), "dashed".equals(leftStyle));
                        painter.drawPath(xs[0], ys[0] + (side != 4 && side != 401 ? 0 : 1),
                                xs[3] - xs[0] - (xs[1] - xs[0]) / 2 - (xs[3] - xs[2]) / 2,
                                ys[3] - ys[0] - (ys[1] - ys[0]) / 2 - (ys[3] - ys[2]) / 2, side,
                                (xs[1] - xs[0]) / 2, (ys[1] - ys[0]) / 2, radii[0], radii[1], (int) top, (int) bottom,
                                "double".equals(leftStyle));
                    } else {
                        // Double rounded sides draw an inner and an outer path with radii moved by
                        // half the border each way.
                        painter.setStroke(new BasicStroke(1.0F));
                        int[][] inner = scaleRadii(radii, -left / 2.0F, -top / 2.0F, -right / 2.0F, -bottom / 2.0F);
                        painter.drawPath(xs[1], ys[1], xs[2] - xs[1], ys[2] - ys[1], side, 0, 0, inner[0], inner[1],
                                (int) top, (int) bottom, true);
                        int[][] outer = scaleRadii(radii, (left + 1.0F) / 2.0F, (top + 1.0F) / 2.0F, (right + 1.0F) / 2.0F, (bottom + 1.0F) / 2.0F);
                        painter.drawPath(xs[0], ys[0], xs[3] - xs[0], ys[3] - ys[0], side, 0, 0, outer[0], outer[1],
                                (int) top, (int) bottom, true);
                    }
                }
            }
            // Right side mirrors the left, with its own side code adjusted for missing top or
            // bottom borders.
            if (drawRight) {
                if (radii == null) {
                    painter.setStroke(new BasicStroke(1.0F));
                    paintRightBorder(xs, ys, painter, rightColor, baseWidth);
                } else {
                    if (rightColor != null) {
                        painter.setColor(rightColor);
                    }
                    int side = 2;
                    if (top == 0.0F || bottom == 0.0F) {
                        side = 211 - (bottom == 0.0F ? 1 : 0) - (top == 0.0F ? 10 : 0);
                    }
                    if (!"double".equals(rightStyle)) {
                        if ("dotted".equals(rightStyle)) {
                            painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        }
                        painter.setStroke(new BasicStroke(right));
                        painter.setStrokeStyle("dotted".equals(rightStyle), "dashed".equals(rightStyle));
                        painter.drawPath(xs[0], ys[0], xs[3] - xs[0] - (xs[1] - xs[0]) / 2 - (xs[3] - xs[2]) / 2,
                                ys[3] - ys[0] - (ys[1] - ys[0]) / 2 - (ys[3] - ys[2]) / 2, side,
                                (xs[1] - xs[0]) / 2, (ys[1] - ys[0]) / 2, radii[0], radii[1], (int) top, (int) bottom,
                                "double".equals(rightStyle));
                    } else {
                        painter.setStroke(new BasicStroke(1.0F));
                        int[][] inner = scaleRadii(radii, -left / 2.0F, -top / 2.0F, -right / 2.0F, -bottom / 2.0F);
                        painter.drawPath(xs[1], ys[1], xs[2] - xs[1], ys[2] - ys[1], side, 0, 0, inner[0], inner[1],
                                (int) top, (int) bottom, true);
                        int[][] outer = scaleRadii(radii, (left + 1.0F) / 2.0F, (top + 1.0F) / 2.0F, (right + 1.0F) / 2.0F, (bottom + 1.0F) / 2.0F);
                        painter.drawPath(xs[0], ys[0], xs[3] - xs[0], ys[3] - ys[0], side, 0, 0, outer[0], outer[1],
                                (int) top, (int) bottom, true);
                    }
                }
            }
            // Top side uses a fixed side code and otherwise follows the same single, dotted,
            // dashed and double handling.
            if (drawTop) {
                if (radii == null) {
                    painter.setStroke(new BasicStroke(1.0F));
                    paintTopBorder(xs, ys, painter, topColor, baseHeight);
                } else {
                    if (topColor != null) {
                        painter.setColor(topColor);
                    }
                    if (!"double".equals(topStyle)) {
                        if ("dotted".equals(topStyle)) {
                            painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        }
                        painter.setStroke(new BasicStroke(top));
                        painter.setStrokeStyle("dotted".equals(topStyle), "dashed".equals(topStyle));
                        painter.drawPath(xs[0], ys[0], xs[3] - xs[0] - (xs[1] - xs[0]) / 2 - (xs[3] - xs[2]) / 2,
                                ys[3] - ys[0] - (ys[1] - ys[0]) / 2 - (ys[3] - ys[2]) / 2, 1,
                                (xs[1] - xs[0]) / 2, (ys[1] - ys[0]) / 2, radii[0], radii[1], (int) top, (int) bottom,
                                "double".equals(topStyle));
                    } else {
                        painter.setStroke(new BasicStroke(1.0F));
                        int[][] inner = scaleRadii(radii, -left / 2.0F, -top / 2.0F, -right / 2.0F, -bottom / 2.0F);
                        painter.drawPath(xs[1], ys[1], xs[2] - xs[1], ys[2] - ys[1], 1, 0, 0, inner[0], inner[1],
                                (int) top, (int) bottom, true);
                        int[][] outer = scaleRadii(radii, (left + 1.0F) / 2.0F, (top + 1.0F) / 2.0F, (right + 1.0F) / 2.0F, (bottom + 1.0F) / 2.0F);
                        painter.drawPath(xs[0], ys[0], xs[3] - xs[0], ys[3] - ys[0], 1, 0, 0, outer[0], outer[1],
                                (int) top, (int) bottom, false);
                    }
                }
            }
            // Bottom side mirrors the top with its own side code.
            if (drawBottom) {
                if (radii == null) {
                    painter.setStroke(new BasicStroke(1.0F));
                    paintBottomBorder(xs, ys, painter, bottomColor, baseHeight);
                } else {
                    if (bottomColor != null) {
                        painter.setColor(bottomColor);
                    }
                    if (!"double".equals(bottomStyle)) {
                        if ("dotted".equals(bottomStyle)) {
                            painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        }
                        painter.setStroke(new BasicStroke(bottom));
                        painter.setStrokeStyle("dotted".equals(bottomStyle), "dashed".equals(bottomStyle));
                        painter.drawPath(xs[0], ys[0], xs[3] - xs[0] - (xs[1] - xs[0]) / 2 - (xs[3] - xs[2]) / 2,
                                ys[3] - ys[0] - (ys[1] - ys[0]) / 2 - (ys[3] - ys[2]) / 2, 3,
                                (xs[1] - xs[0]) / 2, (ys[1] - ys[0]) / 2, radii[0], radii[1], (int) top, (int) bottom,
                                "double".equals(bottomStyle));
                    } else {
                        painter.setStroke(new BasicStroke(1.0F));
                        int[][] inner = scaleRadii(radii, -left / 2.0F, -top / 2.0F, -right / 2.0F, -bottom / 2.0F);
                        painter.drawPath(xs[1], ys[1], xs[2] - xs[1], ys[2] - ys[1], 3, 0, 0, inner[0], inner[1],
                                (int) top, (int) bottom, true);
                        int[][] outer = scaleRadii(radii, (left + 1.0F) / 2.0F, (top + 1.0F) / 2.0F, (right + 1.0F) / 2.0F, (bottom + 1.0F) / 2.0F);
                        painter.drawPath(xs[0], ys[0], xs[3] - xs[0], ys[3] - ys[0], 3, 0, 0, outer[0], outer[1],
                                (int) top, (int) bottom, true);
                    }
                }
            }
        }
        // Restores the stroke width and style, the antialiasing hint and the colour saved earlier.
        painter.setStroke(new BasicStroke(previousLineWidth));
        painter.setStrokeStyle(false, false);
        painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousHint);
        painter.setColor(previousColor);
        if (paginated) {
            painter.endLink();
        }
    }

    /**
     * The side's own border colour, or the fallback from the colour chain; subclasses may override
     * these.
     */
    protected Color2 getBorderBottomColorOf(Color2 fallback) {
        return element.getStyle().getColorOr("border-bottom-color", fallback);
    }

    protected Color2 getBorderTopColorOf(Color2 fallback) {
        return element.getStyle().getColorOr("border-top-color", fallback);
    }

    protected Color2 getBorderRightColorOf(Color2 fallback) {
        return element.getStyle().getColorOr("border-right-color", fallback);
    }

    protected Color2 getBorderLeftColorOf(Color2 fallback) {
        return element.getStyle().getColorOr("border-left-color", fallback);
    }

    /**
     * Moves every positive radius by a delta taken from its two adjacent sides; square corners
     * stay square. The sign of leftDelta picks the direction. Shrinking adds the larger delta:
     * radius 10 with -2 and -3 gives 8. Growing adds the smaller, truncated: 10 with 1.5 and 2
     * gives 11.
     */
    protected int[][] scaleRadii(int[][] radii, float leftDelta, float topDelta, float rightDelta, float bottomDelta) {
        int[][] result = new int[2][4];
        if (leftDelta < 0.0F) {
            result[0][0] = radii[0][0] > 0 ? radii[0][0] + (int) Math.max(leftDelta, topDelta) : 0;
            result[0][1] = radii[0][1] > 0 ? radii[0][1] + (int) Math.max(topDelta, rightDelta) : 0;
            result[0][2] = radii[0][2] > 0 ? radii[0][2] + (int) Math.max(rightDelta, bottomDelta) : 0;
            result[0][3] = radii[0][3] > 0 ? radii[0][3] + (int) Math.max(bottomDelta, leftDelta) : 0;
            result[1][0] = radii[1][0] > 0 ? radii[1][0] + (int) Math.max(leftDelta, topDelta) : 0;
            result[1][1] = radii[1][1] > 0 ? radii[1][1] + (int) Math.max(topDelta, rightDelta) : 0;
            result[1][2] = radii[1][2] > 0 ? radii[1][2] + (int) Math.max(rightDelta, bottomDelta) : 0;
            result[1][3] = radii[1][3] > 0 ? radii[1][3] + (int) Math.max(bottomDelta, leftDelta) : 0;
        } else {
            result[0][0] = radii[0][0] > 0 ? radii[0][0] + (int) Math.min(leftDelta, topDelta) : 0;
            result[0][1] = radii[0][1] > 0 ? radii[0][1] + (int) Math.min(topDelta, rightDelta) : 0;
            result[0][2] = radii[0][2] > 0 ? radii[0][2] + (int) Math.min(rightDelta, bottomDelta) : 0;
            result[0][3] = radii[0][3] > 0 ? radii[0][3] + (int) Math.min(bottomDelta, leftDelta) : 0;
            result[1][0] = radii[1][0] > 0 ? radii[1][0] + (int) Math.min(leftDelta, topDelta) : 0;
            result[1][1] = radii[1][1] > 0 ? radii[1][1] + (int) Math.min(topDelta, rightDelta) : 0;
            result[1][2] = radii[1][2] > 0 ? radii[1][2] + (int) Math.min(rightDelta, bottomDelta) : 0;
            result[1][3] = radii[1][3] > 0 ? radii[1][3] + (int) Math.min(bottomDelta, leftDelta) : 0;
        }
        return result;
    }

    /**
     * Collapsed borders keep the current colour. Left and top sides take dark for inset and light
     * for outset; right and bottom do the reverse. Other styles keep the colour passed in.
     */
    protected Color2 pickBorderColor(Color2 dark, Color2 light, Color2 current, String side, String style) {
        if (hasCollapsedBorders()) {
            return current;
        }
        if (side == "border-left-style" || side == "border-top-style") {
            if ("inset".equalsIgnoreCase(style)) {
                current = dark;
            } else if ("outset".equalsIgnoreCase(style)) {
                current = light;
            }
        } else if ("inset".equalsIgnoreCase(style)) {
            current = light;
        } else if ("outset".equalsIgnoreCase(style)) {
            current = dark;
        }
        return current;
    }

    /**
     * Draws one square-cornered left border. Dotted and dashed styles fill small rectangles at
     * offsets from computeBorderSegments along the full height. Solid is a polygon with mitred
     * ends, double is two lines, and a 1-pixel border is a single line.
     */
    protected void paintLeftBorder(int[] xs, int[] ys, Painter painter, Color2 color, float base) {
        int styleCode = getBorderStyleCode(element.getStyle().getStringOr("border-left-style", null));
        if (color != null) {
            painter.setColor(color);
        }
        // Positive codes are dotted and dashed; a thin stroke is set so the filled rectangles are
        // not outlined thickly.
        if (styleCode > 0) {
            int thickness = xs[1] - xs[0];
            int length = ys[3] - ys[0];
            int[] segments = computeBorderSegments(styleCode, thickness, length);
            float previousLineWidth = painter.getLineWidth();
            painter.setStroke(new BasicStroke(0.1F));
            // A two-segment dashed border draws two dashes, each two fifths of the length.
            if (segments.length == 2 && styleCode == 2) {
                int dashLength = 2 * length / 5;
                for (int i = 0; i < segments.length; ++i) {
                    painter.fillRectInt(xs[0], segments[i] + ys[0], thickness, dashLength);
                }
            } else {
                for (int i = 0; i < segments.length; ++i) {
                    // Dots are squares of the border thickness; 2-pixel dots use integer fills,
                    // other sizes antialiased float fills.
                    if (styleCode == 1) {
                        if (thickness == 2) {
                            painter.fillRectInt(xs[0], segments[i] + ys[0], thickness, thickness);
                        } else {
                            Object previousHint = painter.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                            painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            painter.fillRectFloat(xs[0], segments[i] + ys[0], thickness, thickness);
                            painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousHint);
                        }
                    } else {
                        // Each dash runs to the next start less one thickness; the last dash is
                        // two thicknesses long.
                        int dashLength = thickness * 2;
                        if (i + 1 < segments.length) {
                            dashLength = segments[i + 1] - segments[i] - thickness;
                        }
                        painter.fillRectInt(xs[0], segments[i] + ys[0], thickness, dashLength);
                    }
                }
            }
            painter.setStroke(new BasicStroke(previousLineWidth));
        } else {
            // Trapezoid from the outer corners to the inner corners, so adjoining sides meet on a
            // diagonal.
            int[] xPoints = new int[4];
            int[] yPoints = new int[4];
            xPoints[0] = xs[0];
            xPoints[1] = xs[1];
            xPoints[2] = xs[1];
            xPoints[3] = xs[0];
            yPoints[0] = ys[0];
            yPoints[1] = ys[1];
            yPoints[2] = ys[2];
            yPoints[3] = ys[3];
            if (xs[0] + 1 == xs[1]) {
                painter.drawLine(xPoints[0], yPoints[0], xPoints[0], yPoints[2]);
            } else if (styleCode == 0) {
                // Solid style fills the trapezoid.
                painter.drawPolygon(xPoints, yPoints, 4);
            } else {
                // Double style draws the outer and inner edges as two lines.
                painter.drawLine(xPoints[0], yPoints[0], xPoints[0], yPoints[3]);
                painter.drawLine(xPoints[1], yPoints[1], xPoints[1], yPoints[2]);
            }
        }
    }

    /**
     * Mirror of paintLeftBorder for the right side, measured from the inner right edge.
     */
    protected void paintRightBorder(int[] xs, int[] ys, Painter painter, Color2 color, float base) {
        int styleCode = getBorderStyleCode(element.getStyle().getStringOr("border-right-style", null));
        if (color != null) {
            painter.setColor(color);
        }
        if (styleCode > 0) {
            int thickness = xs[3] - xs[2];
            int length = ys[3] - ys[0];
            int[] segments = computeBorderSegments(styleCode, thickness, length);
            float previousLineWidth = painter.getLineWidth();
            painter.setStroke(new BasicStroke(0.1F));
            if (segments.length == 2 && styleCode == 2) {
                int dashLength = 2 * length / 5;
                for (int i = 0; i < segments.length; ++i) {
                    painter.fillRectInt(xs[2], segments[i] + ys[0], thickness, dashLength);
                }
            } else {
                for (int i = 0; i < segments.length; ++i) {
                    if (styleCode == 1) {
                        if (thickness == 2) {
                            painter.fillRectInt(xs[2], segments[i] + ys[0], thickness, thickness);
                        } else {
                            Object previousHint = painter.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                            painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            painter.fillRectFloat(xs[2], segments[i] + ys[0], thickness, thickness);
                            painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousHint);
                        }
                    } else {
                        int dashLength = thickness * 2;
                        if (i + 1 < segments.length) {
                            dashLength = segments[i + 1] - segments[i] - thickness;
                        }
                        painter.fillRectInt(xs[2], segments[i] + ys[0], thickness, dashLength);
                    }
                }
            }
            painter.setStroke(new BasicStroke(previousLineWidth));
        } else {
            int[] xPoints = new int[4];
            int[] yPoints = new int[4];
            xPoints[0] = xs[3];
            xPoints[1] = xs[3];
            xPoints[2] = xs[2];
            xPoints[3] = xs[2];
            yPoints[0] = ys[0];
            yPoints[1] = ys[3];
            yPoints[2] = ys[2];
            yPoints[3] = ys[1];
            if (xs[2] + 1 == xs[3]) {
                painter.drawLine(xPoints[3], yPoints[0], xPoints[3], yPoints[2]);
            } else if (styleCode == 0) {
                painter.drawPolygon(xPoints, yPoints, 4);
            } else {
                painter.drawLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
                painter.drawLine(xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
            }
        }
    }

    /**
     * Mirror of paintLeftBorder along the top, with thickness from the vertical edges and length
     * across the full width.
     */
    protected void paintTopBorder(int[] xs, int[] ys, Painter painter, Color2 color, float base) {
        int styleCode = getBorderStyleCode(element.getStyle().getStringOr("border-top-style", null));
        if (color != null) {
            painter.setColor(color);
        }
        if (styleCode > 0) {
            int thickness = ys[1] - ys[0];
            int length = xs[3] - xs[0];
            int[] segments = computeBorderSegments(styleCode, thickness, length);
            float previousLineWidth = painter.getLineWidth();
            painter.setStroke(new BasicStroke(0.1F));
            if (segments.length == 2 && styleCode == 2) {
                int dashLength = 2 * length / 5;
                for (int i = 0; i < segments.length; ++i) {
                    painter.fillRectInt(segments[i] + xs[0], ys[0], dashLength, thickness);
                }
            } else {
                for (int i = 0; i < segments.length; ++i) {
                    if (styleCode == 1) {
                        if (thickness == 2) {
                            painter.fillRectInt(segments[i] + xs[0], ys[0], thickness, thickness);
                        } else {
                            Object previousHint = painter.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                            painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            painter.fillRectFloat(segments[i] + xs[0], ys[0], thickness, thickness);
                            painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousHint);
                        }
                    } else {
                        int dashLength = thickness * 2;
                        if (i + 1 < segments.length) {
                            dashLength = segments[i + 1] - segments[i] - thickness;
                        }
                        painter.fillRectInt(segments[i] + xs[0], ys[0], dashLength, thickness);
                    }
                }
            }
            painter.setStroke(new BasicStroke(previousLineWidth));
        } else {
            int[] xPoints = new int[4];
            int[] yPoints = new int[4];
            xPoints[0] = xs[0];
            xPoints[1] = xs[3];
            xPoints[2] = xs[2];
            xPoints[3] = xs[1];
            yPoints[0] = ys[0];
            yPoints[1] = ys[0];
            yPoints[2] = ys[1];
            yPoints[3] = ys[1];
            if (ys[0] + 1 == ys[1]) {
                painter.drawLine(xPoints[0], yPoints[0], xPoints[2], yPoints[0]);
            } else if (styleCode == 0) {
                painter.drawPolygon(xPoints, yPoints, 4);
            } else {
                painter.drawLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
                painter.drawLine(xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
            }
        }
    }

    /**
     * Bottom counterpart. Its segments run from the end backward, and inside a TABLE container
     * only every other segment is drawn. 2-pixel dots use integer fills only on PageWriter output.
     */
    protected void paintBottomBorder(int[] xs, int[] ys, Painter painter, Color2 color, float base) {
        int styleCode = getBorderStyleCode(element.getStyle().getStringOr("border-bottom-style", null));
        if (color != null) {
            painter.setColor(color);
        }
        if (styleCode > 0) {
            int thickness = ys[3] - ys[2];
            int length = xs[3] - xs[0];
            int[] segments = computeBorderSegments(styleCode, thickness, length);
            float previousLineWidth = painter.getLineWidth();
            painter.setStroke(new BasicStroke(0.1F));
            if (segments.length == 2 && styleCode == 2) {
                int dashLength = 2 * length / 5;
                for (int i = 0; i < segments.length; ++i) {
                    painter.fillRectInt(segments[i] + xs[0], ys[2], dashLength, thickness);
                }
            } else {
                // inside tables only every other segment is drawn
                boolean alternate = getContainerBox().getTagName() == TagName.TABLE;
                // count runs forward while i runs backward, so the alternation starts with the
                // last segment.
                for (int count = 0, i = segments.length - 1; i >= 0; --i, ++count) {
                    if (!alternate || count % 2 == 0) {
                        if (styleCode == 1) {
                            if (thickness == 2 && painter instanceof PageWriter) {
                                painter.fillRectInt(segments[i] + xs[0], ys[2], thickness, thickness);
                            } else {
                                Object previousHint = painter.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                                painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                                painter.fillRectFloat(segments[i] + xs[0], ys[2], thickness, thickness);
                                painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousHint);
                            }
                        } else {
                            int dashLength = thickness * 2;
                            // Bottom dashes end two thicknesses before the next start, shorter
                            // than on the other sides.
                            if (i + 1 < segments.length) {
                                dashLength = segments[i + 1] - segments[i] - thickness * 2;
                            }
                            painter.fillRectInt(segments[i] + xs[0], ys[2], dashLength, thickness);
                        }
                    }
                }
            }
            painter.setStroke(new BasicStroke(previousLineWidth));
        } else {
            // Trapezoid for solid style, and the two edges for double.
            int[] xPoints = new int[4];
            int[] yPoints = new int[4];
            xPoints[0] = xs[1];
            xPoints[1] = xs[2];
            xPoints[2] = xs[3];
            xPoints[3] = xs[0];
            yPoints[0] = ys[2];
            yPoints[1] = ys[2];
            yPoints[2] = ys[3];
            yPoints[3] = ys[3];
            if (ys[2] + 1 == ys[3]) {
                painter.drawLine(xPoints[3], yPoints[0], xPoints[1], yPoints[0]);
            } else if (styleCode == 0) {
                painter.drawPolygon(xPoints, yPoints, 4);
            } else {
                painter.drawLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
                painter.drawLine(xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
            }
        }
    }

    /**
     * Maps style names case-insensitively: dotted 1, dashed 2, double -1, and anything else, null
     * included, 0.
     */
    protected int getBorderStyleCode(String style) {
        if (style != null) {
            if ("dotted".equalsIgnoreCase(style)) {
                return 1;
            }
            if ("dashed".equalsIgnoreCase(style)) {
                return 2;
            }
            if ("double".equalsIgnoreCase(style)) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * sub moves down by 0.4 of the font size and super by a third of it, with the sign conventions
     * below, and the canvas is translated by that amount. Example: font size 15 gives -6 for sub
     * and 5 for super.
     */
    protected float getVerticalAlignOffset(Canvas canvas) {
        float shift = 0.0F;
        CssKeyword align = element.getStyle().getKeyword("vertical-align");
        if (align == CssKeyword.SUB) {
            shift = -getFontSize() * 2.0F / 5.0F;
            canvas.translate(new Position(0.0F, shift));
        }
        if (align == CssKeyword.SUPER) {
            shift = getFontSize() / 3.0F;
            canvas.translate(new Position(0.0F, shift));
        }
        return shift;
    }

    /**
     * Same shift as getVerticalAlignOffset without moving the canvas.
     */
    protected float getVerticalAlignShift(Canvas canvas) {
        float shift = 0.0F;
        CssKeyword align = element.getStyle().getKeyword("vertical-align");
        if (align == CssKeyword.SUB) {
            shift = -getFontSize() * 2.0F / 5.0F;
        }
        if (align == CssKeyword.SUPER) {
            shift = getFontSize() / 3.0F;
        }
        return shift;
    }

    /**
     * Returns the start offsets of dots or dashes along a side so that the first starts at 0 and
     * the last ends flush with the far end. Zero thickness gives no segments.
     */
    public static int[] computeBorderSegments(int style, int thickness, int length) {
        if (thickness == 0) {
            return new int[0];
        }
        int step;
        // Dotted spacing is 2.5 thicknesses, truncated, and doubled for 1-pixel dots. Dashed
        // spacing is 6 thicknesses.
        if (style == 1) {
            step = thickness * 5 / 2;
            if (thickness == 1) {
                step *= 2;
            }
        } else {
            step = thickness * 6;
        }
        // Dashes count a doubled thickness against the length.
        if (style == 2) {
            thickness *= 2;
        }
        int count = (length - thickness) / step;
        // Short sides get a fixed pattern: three or two dots, or two dashes at 0 and at three
        // fifths of the length.
        if (count < 2) {
            if (style == 1) {
                if (length - thickness * 2 > thickness * 1.85F) {
                    return new int[]{0, (length - thickness) / 2, length - thickness};
                }
                return new int[]{0, length - thickness};
            }
            return new int[]{0, length - 2 * length / 5};
        }
        // Space left over after whole steps, spread between segments.
        int spare = length - step * count - thickness;
        int[] positions = new int[count + 1];
        // Each gap gets an equal share, and the remainder adds one pixel to later gaps.
        int share = spare / count;
        int remainder = spare % count;
        // The remainder starts after a random index, so positions can differ between calls with
        // the same input.
        int remainderStart = (int) (Math.random() * (count - remainder));
        int shift = 0;
        // Example: dotted thickness 2 and length 50 give step 5, count 9 and spare 3, so starts at
        // 0, 5, 10 and so on with up to three one-pixel shifts, ending at 48.
        for (int i = 0; i <= count; i++) {
            if (i == count) {
                positions[i] = length - thickness;
                break;
            }
            positions[i] = i * step + shift;
            if (spare > 0) {
                if (spare < share) {
                    share = spare;
                }
                shift += share;
                spare -= share;
                if (i > remainderStart && remainder > 0) {
                    shift++;
                    remainder--;
                }
            }
        }
        return positions;
    }

    public boolean isRtl() {
        return (element != null) ? element.isRtl() : false;
    }

    /**
     * Strings in a right-to-left script are reordered into visual order before drawing; others
     * pass through unchanged.
     */
    protected String reorderText(String text) {
        if (FontCache.isRtlScript(text)) {
            text = new BidiText(text, true).toVisualString();
        }
        return text;
    }

    /**
     * Builds an affine transform from the transform property, pivoting on the box centre.
     * Translate, skew, scale, matrix and rotate functions apply in order; unknown names and wrong
     * argument counts are ignored. Returns false, leaving the painter untouched, when nothing
     * applies.
     */
    protected boolean applyTransform(Painter painter) {
        CssValue value = element.getStyle().getIdentifier("transform");
        CssTransform[] transforms;
        // A function list keeps only its CssTransform items; an empty result means no transform.
        if (value instanceof CssFunction) {
            CssFunction function = (CssFunction) value;
            transforms = new CssTransform[function.size()];
            int count = 0;
            for (int i = 0; i < transforms.length; ++i) {
                CssValue item = function.get(i);
                if (item instanceof CssTransform) {
                    transforms[count++] = (CssTransform) item;
                }
            }
            if (count == 0) {
                return false;
            }
            if (count != transforms.length) {
                CssTransform[] trimmed = new CssTransform[count];
                System.arraycopy(transforms, 0, trimmed, 0, count);
                transforms = trimmed;
            }
        } else {
            if (!(value instanceof CssTransform)) {
                return false;
            }
            transforms = new CssTransform[]{(CssTransform) value};
        }
        // Lengths and percentages resolve against the available width; skew and rotate values go
        // through toRadians, so they are read as degrees.
        float base = availableWidth;
        float scale = 1.0F;
        AffineTransform transform = new AffineTransform();
        Position pos = painter.getPosition();
        // Example: a 200x100 box at (100, 50) pivots on (200, 100), so rotate spins it in place.
        transform.translate(pos.getX() + resolvedWidth / 2.0F, pos.getY() + getResolvedHeight() / 2);
        boolean applied = false;
        for (CssTransform operation : transforms) {
            if ("translate".equals(operation.name)) {
                if (operation.args.length > 0) {
                    float dx = CssLength.parse(operation.args[0], scale, element.getColor2()).resolveFloat(base, element);
                    float dy = 0.0F;
                    if (operation.args.length > 1) {
                        dy = CssLength.parse(operation.args[1], scale, element.getColor2()).resolveFloat(base, element);
                    }
                    transform.translate(dx, dy);
                    applied = true;
                }
            } else if ("translatex".equals(operation.name)) {
                if (operation.args.length == 1) {
                    transform.translate(CssLength.parse(operation.args[0], scale, element.getColor2()).resolveFloat(base, element), 0.0);
                    applied = true;
                }
            } else if ("translatey".equals(operation.name)) {
                if (operation.args.length == 1) {
                    transform.translate(0.0, CssLength.parse(operation.args[0], scale, element.getColor2()).resolveFloat(base, element));
                    applied = true;
                }
            } else if ("skew".equals(operation.name) || "skewx".equals(operation.name)) {
                if (operation.args.length == 1) {
                    transform.shear((float) Math.tan((float) Math.toRadians(CssLength.parse(operation.args[0], scale, element.getColor2())
                            .resolveFloat(base, element))), 0.0);
                    applied = true;
                }
            } else if ("skewy".equals(operation.name)) {
                if (operation.args.length == 1) {
                    transform.shear(0.0, (float) Math.tan((float) Math.toRadians(CssLength.parse(operation.args[0], scale, element.getColor2())
                            .resolveFloat(base, element))));
                    applied = true;
                }
            } else if ("scale".equals(operation.name)) {
                if (operation.args.length > 0) {
                    float sx = CssLength.parse(operation.args[0], scale, element.getColor2()).resolveFloat(base, element);
                    float sy = sx;
                    if (operation.args.length > 1) {
                        sy = CssLength.parse(operation.args[1], scale, element.getColor2()).resolveFloat(base, element);
                    }
                    transform.scale(sx, sy);
                    applied = true;
                }
            } else if ("scalex".equals(operation.name)) {
                if (operation.args.length == 1) {
                    transform.scale(CssLength.parse(operation.args[0], scale, element.getColor2()).resolveFloat(base, element), 1.0);
                    applied = true;
                }
            } else if ("scaley".equals(operation.name)) {
                if (operation.args.length == 1) {
                    transform.scale(1.0, CssLength.parse(operation.args[0], scale, element.getColor2()).resolveFloat(base, element));
                    applied = true;
                }
            } else if ("matrix".equals(operation.name)) {
                if (operation.args.length == 6) {
                    float[] matrix = {
                            CssLength.parse(operation.args[0], scale, element.getColor2()).resolveFloat(base, element),
                            CssLength.parse(operation.args[1], scale, element.getColor2()).resolveFloat(base, element),
                            CssLength.parse(operation.args[2], scale, element.getColor2()).resolveFloat(base, element),
                            CssLength.parse(operation.args[3], scale, element.getColor2()).resolveFloat(base, element),
                            CssLength.parse(operation.args[4], scale, element.getColor2()).resolveFloat(base, element),
                            CssLength.parse(operation.args[5], scale, element.getColor2()).resolveFloat(base, element)};
                    transform.concatenate(new AffineTransform(matrix));
                    applied = true;
                }
            } else if (("rotate".equals(operation.name) || "rotatez".equals(operation.name)) && operation.args.length == 1) {
                transform.rotate((float) Math.toRadians(CssLength.parse(operation.args[0], scale, element.getColor2()).resolveFloat(base, element)));
                applied = true;
            }
        }
        transform.translate(-(pos.getX() + resolvedWidth / 2.0F), -(pos.getY() + getResolvedHeight() / 2));
        // Pending text is flushed before the transform is concatenated, so earlier text is not
        // transformed.
        if (!applied) {
            return applied;
        }
        painter.flushText();
        painter.concatTransform(transform);
        return applied;
    }

    /**
     * Vertical writing rotates by -270 degrees about the current position, then shifts up by half
     * the width plus half the height. Returns whether the painter was changed.
     */
    protected boolean applyRotation(Painter painter) {
        if (isVerticalText()) {
            AffineTransform transform = new AffineTransform();
            Position pos = painter.getPosition();
            transform.translate(pos.getX(), pos.getY());
            transform.rotate((float) Math.toRadians(-270.0));
            transform.translate(-pos.getX(), -(pos.getY() + resolvedWidth / 2.0F + getResolvedHeight() / 2));
            painter.flushText();
            painter.concatTransform(transform);
            return true;
        }
        return false;
    }

    /**
     * Returns the stored height, as getResolvedHeight does.
     */
    public int getInnerX() {
        return getResolvedHeight();
    }

    /**
     * Pops one painter state, for example after applyTransform or applyRotation changed it.
     */
    protected void restorePainter(Painter painter) {
        painter.restoreState();
    }

    CssStyle getCssStyle() {
        return element.getStyle();
    }

    protected boolean isFlexContainer() {
        return false;
    }

    /**
     * A box is a flex child exactly when its parent box reports being a flex container; base boxes
     * never do.
     */
    protected boolean isFlexChild() {
        return getParentBox() != null && getParentBox().isFlexContainer();
    }

    /**
     * Checks only the parent's flex-wrap, not whether the parent is a flex container.
     */
    protected boolean isNoWrapFlexChild() {
        return getParentBox() != null && getParentBox().getCssStyle().getFlexWrap() == CssStyle.FlexWrap.FlexNoWrap;
    }

    /**
     * Sum of the collapsed top and bottom margins, so it caches both on the first call.
     */
    public float getVerticalMargins() {
        return getTopMarginValue() + getBottomMarginValue();
    }

    /**
     * True when there is no parent, or when this box is the parent's next sibling.
     */
    public boolean isRootBox() {
        return parent == null || this == parent.getNextSibling();
    }

    /**
     * Element-less boxes get Measure.UNDEFINED from these getters.
     */
    public Measure getWidthMeasure() {
        return element != null ? element.getStyle().getUnit("width") : Measure.UNDEFINED;
    }

    public Measure getHeightMeasure() {
        return element != null ? getHeightProperty() : Measure.UNDEFINED;
    }

    public Measure getMaxHeightMeasure() {
        return element != null ? getMaxHeightProperty() : Measure.UNDEFINED;
    }

    public Measure getMinHeightMeasure() {
        return element != null ? getMinHeightProperty() : Measure.UNDEFINED;
    }

    public Length getMaxWidthProperty() {
        return element != null ? element.getStyle().getUnit("max-width") : Measure.UNDEFINED;
    }

    public Length getMinWidthProperty() {
        return element != null ? element.getStyle().getUnit("min-width") : Measure.UNDEFINED;
    }

    public Measure getMaxWidthMeasure() {
        return getMaxWidthProperty();
    }

    public Measure getMinWidthMeasure() {
        return getMinWidthProperty();
    }

    /**
     * Position, box-sizing and visibility checks compare exact lowercase strings from the style.
     */
    public boolean isFixedPosition() {
        return element != null && "fixed".equals(element.getStyle().getStringOr("position", null));
    }

    public boolean isRelativePositioned() {
        return element != null && "relative".equals(element.getStyle().getStringOr("position", null));
    }

    /**
     * Compares the display value's string form with inline-block.
     */
    public boolean isInlineBlock() {
        return element != null && "inline-block".equals(String.valueOf(element.getDisplay()));
    }

    public boolean isBorderBox() {
        return element != null && "border-box".equals(element.getStyle().getStringOr("box-sizing", null));
    }

    public boolean hasFlexParent() {
        return isFlexChild();
    }

    public boolean isVerticalText() {
        return element != null && element.getStyle().isVerticalWriting();
    }

    public float getFontSize() {
        return element.getStyle().getFontSize();
    }

    /**
     * The canvas is not consulted; the target is the element's href, or null.
     */
    public String getLinkTarget(Canvas canvas) {
        CssValue href = element != null ? element.getStyle().getIdentifier("href") : null;
        return href != null ? href.toString() : null;
    }

    /** Opacity as given in the style, or null. */
    public String getOpacity() {
        return element != null ? element.getStyle().getStringOr("opacity", null) : null;
    }

    /** Links and tags are written only to paginated (PDF) output. */
    public boolean isPaginated(Canvas canvas) {
        return canvas instanceof PageWriter;
    }

    /**
     * Content width from computeContentWidth plus the horizontal extent.
     */
    public int measureMinWidth(float base) throws ForcedTerminationException {
        return computeContentWidth(base) + getHorizontalExtent(base);
    }

    public CssStyle getFlexStyle() {
        return element.getStyle();
    }

    @Override
    protected int getMaxExtraWidth(float base) {
        return getHorizontalExtent(base);
    }

    /**
     * Height from getHeight plus the full vertical extent, resolved against availableWidth.
     */
    @Override
    public int getOuterHeight() {
        return getHeight() + getFullExtent(availableWidth);
    }

    /** Outer height used for page splitting. */
    public int getSpan() {
        return getOuterHeight();
    }

    /** Margin, border and padding above the content. */
    public int getTopOffset(float base) {
        return computeMaxContentWidth(base) + getTopBorderWidth(base) + getTopPadding(base);
    }

    /** Margin, border and padding left of the content. */
    public int getLeftOffset(float base) {
        return resolveLeftMargin(base) + getLeftBorderWidth(base) + getLeftPadding(base);
    }

    /**
     * Collapsed bottom margin plus bottom border and padding.
     */
    public int getBottomExtent(float base) {
        return computeMinContentWidth(base) + getBottomBorderWidth(base) + getBottomPadding(base);
    }

    @Override
    protected boolean isFloating() {
        return isFloated() || isAbsolutelyPositioned();
    }

    /**
     * Routes the margin hooks to the collapsing computations, so both cache their result.
     */
    @Override
    protected int getMarginTop(float base) {
        return computeMaxContentWidth(base);
    }

    @Override
    protected int getMarginBottom(float base) {
        return computeMinContentWidth(base);
    }

    /** Width a continuation line needs for the rest of this box. */
    @Override
    public float getSplitWidth(int position, float width) {
        return getOuterWidth();
    }

    /**
     * Both return the left margin, border and padding.
     */
    public int getOuterX(float base) {
        return getLeftOffset(base);
    }

    public int getOffsetX(float base) {
        return getLeftOffset(base);
    }

    /**
     * Resolved against availableWidth.
     */
    public int getBottomBorder() {
        return getBottomBorderWidth(availableWidth);
    }

    /**
     * Read from the element's border attributes, not from the border widths used elsewhere in
     * painting.
     */
    public int getBorderTop(float base) {
        return element.getBorderAttributes().top.resolve(base, element);
    }

    public int getBorderBottom(float base) {
        return element.getBorderAttributes().bottom.resolve(base, element);
    }

    public int getBorderLeft(float base) {
        return element.getBorderAttributes().left.resolve(base, element);
    }

    public int getBorderRight(float base) {
        return element.getBorderAttributes().right.resolve(base, element);
    }

    /** Specified height of the given style times scale, or 0; a cut box with a height sets its own page. */
    public float measureHeight(int scale, CssStyle style) {
        Measure h = style == null ? Measure.UNDEFINED : style.getUnit("height");
        return h.isUnset() ? 0 : h.resolveFloat(availableWidth, element) * scale;
    }

    /**
     * Both report whether this is a table cell render item.
     */
    public boolean isTableCell() {
        return this instanceof RenderItem;
    }

    public boolean isCellBox() {
        return this instanceof RenderItem;
    }

    /**
     * Table boxes, floats and absolutely positioned boxes are break scopes.
     */
    public boolean isBreakScope() {
        return isTableBox() || isFloated() || isAbsolutelyPositioned();
    }

    /** True when this box is the last child of its parent box. */
    public boolean isLastChildBox() {
        return parent != null && parent.findNextBox(this) == null;
    }

    /**
     * Example: width 300 and resolvedWidth 250.7 give 50, because the width is truncated first.
     */
    public int getFloatOffset(int width) {
        return width - (int) resolvedWidth;
    }

    /**
     * Only floats count as flowing here.
     */
    public boolean isFlowing() {
        return isFloated();
    }

    /**
     * Zero for element-less boxes or boxes with no text.
     */
    public int getContentLength() {
        return element != null && element.getText() != null ? element.getText().length() : 0;
    }

    public boolean needsLayout() {
        return true;
    }

    /**
     * Writes resolvedHeight directly, with no extent adjustment.
     */
    public void setBasis(int basis) {
        resolvedHeight = basis;
    }

    /**
     * Ignores the base and returns getHeight.
     */
    public int getBaseHeight(float base) {
        return getHeight();
    }

    public int getBottomValue(float base) {
        return getBottomExtent(base);
    }

    public int getTopEdge(float base) {
        return getTopOffset(base);
    }

    public int getBottomEdge(float base) {
        return getBottomExtent(base);
    }

    public int getBoxHeight() {
        return getOuterHeight();
    }

    public int getLayoutHeight() {
        return getHeight();
    }

    /**
     * Same as isPageBreakInside.
     */
    public boolean avoidsPageBreak() {
        return isPageBreakInside();
    }

    /**
     * True only for visibility: hidden.
     */
    public boolean isHidden() {
        return element != null && "hidden".equals(element.getStyle().getStringOr("visibility", null));
    }

    /**
     * Resolved against availableWidth; unset gives 0.
     */
    public int getMinHeight() {
        return getMinHeightMeasure().isUnset() ? 0 : getMinHeightMeasure().resolve(availableWidth, element);
    }

    public int getTopY() {
        return getTopOffset(availableWidth);
    }

    /**
     * Top border plus top padding, without the margin.
     */
    public int getTopInset(float base) {
        return getTopBorderWidth(base) + getTopPadding(base);
    }

    /** Content height; a replaced box or form field keeps its height in resolvedHeight. */
    @Override
    public int getContentHeight(int base) {
        return Math.max(getContentHeight(), resolvedHeight);
    }

    /** Takes the content size the layout found: width, and the height (kept in resolvedHeight). */
    public RenderResult renderContentArea(Canvas canvas, float width, float height) {
        // contentHeight gets the same truncated height, so getContentHeight(int) sees it.
        resolvedWidth = width;
        resolvedHeight = contentHeight = (int) height;
        outerWidth = (int) width + getHorizontalExtent(availableWidth);
        // The margin offset is the left offset and the top inset, both resolved against
        // availableWidth; the top margin is not included.
        margin = new Position(getOuterX(availableWidth), getTopInset(availableWidth));
        return RenderResult.DONE;
    }

    /**
     * Public entry points for painting the background and the borders.
     */
    public void drawBackground(Painter painter) {
        paintBackground(painter);
    }

    public void drawBorder(Painter painter) {
        paintBorders(painter);
    }
}
