/*
 * Sizes and paints an image box for an element whose "src" attribute names an image fetched
 * through the context's image loader. getIntrinsicWidth and layout derive the size from the image
 * and from the element's width, height and min/max styles. The image gives a raster size, or a
 * size from an SVG tag built from its data. layout stores resolvedWidth, resolvedHeight and
 * outerWidth, and sets the paint origin in margin and offsetX. canSkipPaint and paint start from
 * that origin, place the box on its host line and pass over boxes lying above the page. paint
 * draws the image, an optional link and the borders, then resets the image and page index for the
 * next paint.
 */
package com.melvatro.html.doc.render;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssValue;
import com.melvatro.cache.img.RasterImage;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Offsets;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.doc.util.Size;

import java.io.IOException;

public final class ImageRender extends RenderBox implements Sized {
    /**
     * Horizontal position of the image on its line; written by setAlignX and setMargin, read by
     * getMargin, canSkipPaint, paint and the debug string.
     */
    private float offsetX;
    /**
     * Loaded from "src" in the constructor and reloaded by paint when null. The end of paint sets
     * it back to null while the painter is not finished.
     */
    private RasterImage image;
    /**
     * SVG tag built from the image data, cached by getIntrinsicWidth and paint; layout builds its
     * own instance each time instead.
     */
    private CustomTag svgTag;
    /**
     * -1 means no page index taken yet; getPageIndex fills it and paint resets it.
     */
    protected int pageIndex = -1;

    public ImageRender(ElementNode elementNode) throws ForcedTerminationException {
        super(elementNode);
        String src = elementNode.getAttributes().getValue("src", null);
        // A missing src leaves image null; paint reads the attribute again later.
        if (src != null) {
            image = elementNode.getContext().getImageLoader().getImage(src);
        }
    }

    @Override
    public int getOuterWidth(final float containerWidth) {
        // Content width plus the horizontal extent, both resolved against the same container
        // width.
        return getIntrinsicWidth(containerWidth) + getHorizontalExtent(containerWidth);
    }

    @Override
    public int getIntrinsicWidth(final float containerWidth) {
        int width = 0;
        if (image != null) {
            try {
                // The SVG tag is built only on the first call; later calls reuse it.
                if (image.getType() == RasterImage.ImageType.SVG) {
                    if (svgTag == null) {
                        svgTag = image.getOwner().tagHandlers.getTagHandler("svg").getInstance(new String(image.getData()), getDocument().getResources().getBaseUrl());
                    }
                    // The SVG tag is asked for its width given the container width cast to int.
                    width = svgTag.getWidth((int)containerWidth);
                } else {
                    width = image.getWidth();
                }
            } catch (ForcedTerminationException e) {
                // the width stays 0
            }
        }
        // The border total is resolved against the availableWidth field left by the last layout,
        // not against containerWidth.
        int totalMargin = 0;
        if (hasMargins()) {
            totalMargin = getMarginTotal(availableWidth);
        }
        final Length widthLen = getWidthLength();
        // A width that is set, absolute or not, gives the result before margins are subtracted.
        if (!widthLen.isUnset()) {
            width = widthLen.resolvePixels(containerWidth, element);
        }
        Length length = this.getMinWidthLength();
        // min-width only raises the width when it is set and not absolute; an absolute min-width
        // is passed over here.
        if (!length.isUnset() && !length.isAbsolute()) {
            width = Math.max(width, length.resolvePixels(containerWidth, element));
        }
        if (this.isBlockLevel()) {
            length = this.getWidthLength();
            if (!length.isUnset()) {
                width = Math.max(width, length.resolvePixels(containerWidth, element));
            }
        }
        // Example: a 300px raster image with no width styles and left and right borders of 2 each
        // returns 300 - 4 = 296.
        return width - totalMargin;
    }

    @Override
    public RenderResult layout(Node.RenderContext context) throws ForcedTerminationException {
        final Canvas c = getRenderContext();
        availableWidth = (int)c.getCanvasWidth();
        // The height and beginLayout are refreshed only outside the AlignPercentual pass; the
        // available width is always taken from the canvas.
        if (context != Node.RenderContext.AlignPercentual) {
            availableHeight = (int)c.getCanvasHeight();
            beginLayout(c);
        }
        int horizontalExtent = getHorizontalExtent(availableWidth);
        final int verticalExtent = getVerticalExtent(availableWidth);
        int imageWidth;
        int imageHeight;
        if (this.image == null) {
            imageWidth = 0;
            imageHeight = 0;
        } else if (this.image.getType() == RasterImage.ImageType.SVG) {
            // Unlike getIntrinsicWidth, this builds a fresh SVG tag on each layout and leaves
            // svgTag untouched; both sizes are asked with the available width less an extent.
            final CustomTag customTag = this.image.getOwner().tagHandlers.getTagHandler("svg").getInstance(new String(this.image.getData()), this.getDocument().getResources().getBaseUrl());
            imageWidth = customTag.getWidth(availableWidth - horizontalExtent);
            imageHeight = customTag.getHeight(availableWidth - verticalExtent);
        } else {
            imageWidth = this.image.getWidth();
            imageHeight = this.image.getHeight();
        }
        // Height over width, e.g. a 200x100 image gives 0.5; a zero-width image falls back to 1 so
        // no division by zero happens here.
        final float aspectRatio = (imageWidth > 0) ? (imageHeight / (float)imageWidth) : 1.0f;
        float width = imageWidth;
        float height = imageHeight;
        // These stay true until a positive width, min-width, height, max-height or min-height
        // style clears them; max-width never does. The pair picks one of the four sizing branches
        // below.
        boolean autoHeight = true;
        boolean autoWidth = true;
        int marginTotal = this.getMarginTotal(availableWidth);
        int borderTotal = this.getBorderTotal(availableHeight);
        // With any border, horizontalExtent switches to borders plus paddings from getInnerExtent;
        // otherwise both totals are zeroed.
        if (this.hasMargins()) {
            horizontalExtent = this.getInnerExtent(availableWidth);
        } else {
            marginTotal = 0;
            borderTotal = 0;
        }
        // The larger of the natural image width and the room left beside the extent; width and
        // min-width styles are checked against this bound.
        resolvedWidth = Math.max(imageWidth, availableWidth - horizontalExtent);
        float widthLimit = -1.0f;
        Length length = this.getWidthLength();
        if (!length.isUnset()) {
            widthLimit = length.resolve(availableWidth, element);
            // A width that doesn't fit ends layout with a RenderResult carrying the needed width
            // unless splitAllowed is set, in which case the width plus the extent is taken.
            if (widthLimit + horizontalExtent > resolvedWidth) {
                if (!c.splitAllowed) {
                    return new RenderResult(widthLimit + horizontalExtent);
                }
                width = widthLimit + horizontalExtent;
            } else if (widthLimit > 0.0f) {
                // A width that fits loses the side borders; e.g. width 150 with borders of 2 and 2
                // gives 146.
                width = widthLimit - marginTotal;
            }
            if (widthLimit > 0.0f) {
                autoWidth = false;
            }
            if (this.isBlockLevel()) {
                widthLimit -= marginTotal;
            }
        }
        length = this.getMaxWidthLength();
        if (!length.isUnset()) {
            widthLimit = length.resolve(availableWidth, element);
            // Clamps only when the current width is larger; e.g. width 400 with max-width 300 and
            // no borders gives 300.
            if (widthLimit > 0.0f && width > widthLimit) {
                width = widthLimit - marginTotal;
            }
        }
        float minWidth = -1.0f;
        if (!(length = this.getMinWidthLength()).isUnset()) {
            minWidth = length.resolve(availableWidth, element);
            if (minWidth > 0.0f) {
                // Same handling as the width style: too wide returns the needed width without
                // splitAllowed, otherwise the width plus the extent is taken.
                if (minWidth > resolvedWidth) {
                    if (!c.splitAllowed) {
                        return new RenderResult(minWidth + horizontalExtent);
                    }
                    width = minWidth + horizontalExtent;
                }
                // A narrower width is raised to min-width less the side borders.
                if (width < minWidth) {
                    width = minWidth - marginTotal;
                }
                autoWidth = false;
            }
        }
        if (width != imageWidth) {
            // Keeps the proportions when the width changed: width 120 on a 200x100 image gives
            // height 60, unless a height style below replaces it.
            height = aspectRatio * width;
        }
        float heightLimit = -1.0f;
        if (!(length = this.getHeightLength()).isUnset()) {
            heightLimit = length.resolve(availableWidth, element);
            if (heightLimit > 0.0f) {
                // Only a positive height counts; it replaces the derived height, less the top and
                // bottom borders.
                height = heightLimit - borderTotal;
                autoHeight = false;
                if (this.isBlockLevel()) {
                    heightLimit -= borderTotal;
                }
            }
        }
        length = this.getMaxHeightLength();
        if (!length.isUnset()) {
            heightLimit = length.resolve(availableWidth, element);
            // max-height, less the borders, only lowers a taller height and then fixes it.
            if (heightLimit - borderTotal > 0.0f && height > heightLimit - borderTotal) {
                height = heightLimit - borderTotal;
                autoHeight = false;
            }
        }
        float minHeight = -1.0f;
        if (!(length = this.getMinHeightLength()).isUnset()) {
            heightLimit = (minHeight = length.resolve(availableWidth, element));
            if (heightLimit - borderTotal > 0.0f) {
                // min-height, less the borders, raises a shorter height; any positive value fixes
                // the height.
                if (heightLimit - borderTotal > height) {
                    height = heightLimit - borderTotal;
                }
                autoHeight = false;
            }
        }
        // resolvedHeight holds the resulting content height here. With both sizes automatic, a box
        // narrower than the chosen width scales the height to the available width.
        if (autoHeight && autoWidth) {
            if (resolvedWidth < width) {
                resolvedHeight = (int)(aspectRatio * resolvedWidth);
            } else {
                // Example: a 200x100 image with no styles and 600 available: 600 is not below 200,
                // so the box takes 200x100.
                resolvedWidth = width;
                resolvedHeight = (int)height;
            }
        } else if (autoHeight && !autoWidth) {
            // Width fixed by style: the height follows from the aspect ratio, e.g. width 120 on a
            // 200x100 image gives 60, whatever height was derived above.
            resolvedWidth = width;
            resolvedHeight = (int)(aspectRatio * width);
        } else if (!autoHeight && autoWidth) {
            // Height fixed by style: the width follows, e.g. height 50 on a 200x100 image gives
            // 100.
            resolvedWidth = height / aspectRatio;
            resolvedHeight = (int)height;
        } else {
            // Both fixed: each style is taken as is, so the proportions of the image are not kept.
            resolvedWidth = width;
            resolvedHeight = (int)height;
        }
        outerWidth = (int)resolvedWidth + horizontalExtent;
        // The align and left offsets are zeroed before computeBackgroundOffsets runs against the
        // parent box and content width; its left and right results become the new values.
        this.setAlignX(0);
        this.setLeftOffset(0);
        final Offsets layoutBox = computeBackgroundOffsets(getParentBox(), availableWidth, getContentWidth());
        this.setAlignX(layoutBox.left);
        this.setLeftOffset(layoutBox.right);
        // margin holds the paint origin: x from getOuterX, y from the left border width.
        // canSkipPaint and paint start from it, and getAbsoluteLeft adds its x.
        margin = new Point(getOuterX(availableWidth), getLeftBorderWidth(availableWidth));
        // A box wider than the canvas ends layout only when splitting isn't allowed. This return,
        // like the earlier ones, comes before endLayout.
        if (outerWidth > availableWidth && !c.splitAllowed) {
            return new RenderResult(outerWidth);
        }
        endLayout(c);
        return RenderResult.COMPLETE;
    }

    /** Layout and paint entries of the box tree. */
    @Override
    public RenderResult render(Node.RenderContext mode) throws IOException {
        return layout(mode);
    }

    @Override
    public boolean canSkipPaint() throws IOException {
        // Each setPosition below is matched by a restore on every return path: one after the
        // first, two after the second.
        final Painter painter = (Painter)getRenderContext();
        painter.setPosition(margin);
        // Returns true while the remaining page height less the box height still reaches the
        // canvas, meaning this box lies wholly above this page, on an earlier one. A box that
        // starts there and crosses onto this page is painted, clipped, as other boxes are.
        if (!painter.isFinished() && painter.getRemainingHeight() - getVerticalSpacing() >= painter.getCanvasHeight()) {
            painter.restore();
            return true;
        }
        // y is the host line's max ascent less verticalAlignOffset, or 0 when the image is not on
        // a line.
        painter.setPosition(new Point(offsetX, (hostLine != null) ? (hostLine.maxAscent - verticalAlignOffset(painter)) : 0.0f));
        // The box ends at or above the top edge, so none of it shows.
        if (painter.getPosition().getY() + getVerticalSpacing() <= 0.0f) {
            painter.restore();
            painter.restore();
            return true;
        }
        final Color2 color = element.getAttributes().getColor("background-color", null);
        // A visible background, a background image, a border or an image (loaded, or to be
        // reloaded from "src" by paint()) all need painting. Only an empty box is skippable.
        if (color != null && color.alpha > 0) {
            painter.restore();
            painter.restore();
            return false;
        }
        if (element.getAttributes().getCssValue("background-image") != null) {
            painter.restore();
            painter.restore();
            return false;
        }
        if (this.hasBorder()) {
            painter.restore();
            painter.restore();
            return false;
        }
        if (image != null || element.getAttributes().getValue("src", null) != null) {
            painter.restore();
            painter.restore();
            return false;
        }
        painter.restore();
        painter.restore();
        return true;
    }

    @Override
    public RenderResult paint() throws ForcedTerminationException {
        final Painter painter = (Painter) this.getRenderContext();
        painter.setPosition(this.margin);
        // Same test and offsets as canSkipPaint, so both agree on what is passed over; only the
        // first position needs restoring here.
        if (!painter.isFinished() && painter.getRemainingHeight() - getVerticalSpacing() >= painter.getCanvasHeight()) {
            painter.restore();
            return RenderResult.COMPLETE;
        }
        painter.setPosition(new Point(this.offsetX, (this.hostLine != null) ? (this.hostLine.maxAscent - this.verticalAlignOffset(painter)) : 0.0f));
        // A clip pushed here is popped on both exits below, each checking clipped.
        final boolean clipped = this.pushClip(painter);
        final Point position = painter.getPosition();
        if (position.getY() + this.getVerticalSpacing() <= 0.0f) {
            if (clipped) {
                this.popClip(painter);
            }
            painter.restore();
            painter.restore();
            return RenderResult.COMPLETE;
        }
        final float opacity = this.element.getAttributes().getFloat("opacity", 1.0f);
        // Opacity below 1 is set before any drawing and ended after the borders.
        if (opacity < 1.0f) {
            painter.setOpacity(opacity);
        }
        this.paintContent(painter);
        // image is null after a failed load or after an earlier paint cleared it; loading from src
        // here lets each pass draw it.
        if (this.image == null) {
            final String value = this.element.getAttributes().getValue("src", null);
            if (value != null) {
                this.image = this.element.getContext().getImageLoader().getImage(value);
            }
        }
        if (this.image != null) {
            boolean linked = false;
            // alt wins over title; with neither, altText is null.
            final String altText = this.element.getAttributes().getValue("alt", this.element.getAttributes().getValue("title", null));
            if (this.isLink(painter)) {
                final CssValue href = this.element.getAttributes().getCssValue("href");
                if (href != null) {
                    // The link title comes from the title attribute, falling back to the alt text.
                    // The link spans the outer width and bottom spacing, and linked ensures
                    // endLink follows the drawing.
                    String linkTitle = this.getLinkTitle(painter);
                    if (linkTitle == null) {
                        linkTitle = altText;
                    }
                    painter.addLink(href.toString(), true, linkTitle, (int) this.getOuterWidth(), this.getBottomSpacing(), -1, this.getDebugIndex(), null);
                    linked = true;
                }
            }
            if (this.image.getType() == RasterImage.ImageType.SVG) {
                if (this.svgTag == null) {
                    this.svgTag = this.image.getOwner().tagHandlers.getTagHandler("svg").getInstance(new String(this.image.getData()), this.getDocument().getResources().getBaseUrl());
                }
                // The SVG is drawn into a square of availableWidth on each side at the current
                // position, with the content width and vertical spacing as its size.
                painter.drawSvg(new Bounds(position, new Size(this.availableWidth, this.availableWidth)), this.svgTag, this.getContentWidth(), this.getVerticalSpacing());
            } else {
                String rtfConvert = null;
                // data-rtf-convert is read only in RTF mode; otherwise rtfConvert stays null.
                if (painter.isRtfMode()) {
                    final CssValue convertValue = this.element.getAttributes().getCssValue("data-rtf-convert");
                    if (convertValue != null) {
                        rtfConvert = convertValue.toString();
                    }
                }
                // The page index comes from getPageIndex, cached until the reset at the end of
                // paint.
                painter.drawImage(this.image, (int)position.getX(), (int)position.getY(), (int)this.getContentWidth(), this.getVerticalSpacing(), this.getPageIndex(painter), this.getLinkTitle(painter), altText, this.getDebugIndex(), rtfConvert, this.isLink(painter));
            }
            if (linked) {
                painter.endLink(false, -1);
            }
        }
        painter.pageTop = -1.0f;
        this.paintBorders(painter);
        if (opacity < 1.0f) {
            painter.endOpacity();
        }
        if (clipped) {
            this.popClip(painter);
        }
        painter.restore();
        painter.restore();
        // Until the painter is finished, the image reference is dropped after drawing, so the next
        // paint reloads it from src.
        if (!painter.isFinished()) {
            this.image = null;
        }
        // Resetting this lets the next paint take a new page index in getPageIndex().
        this.pageIndex = -1;
        return RenderResult.COMPLETE;
    }

    /** Works out the height the image may fill before it is sized. */
    private void beginLayout(Canvas c) {
        resolveAvailableHeight(c);
    }

    private void endLayout(Canvas c) {
        finishRender(c);
    }

    private int getMarginTotal(float base) {
        // Left plus right border width; used by hasMargins, getIntrinsicWidth and layout.
        return getLeftBorderWidth(base) + getRightBorderWidth(base);
    }

    private int getBorderTotal(float base) {
        // Top plus bottom border, subtracted from heights in layout.
        return getBorderTop(base) + getBorderBottom(base);
    }

    private boolean hasMargins() {
        // True when either border total is nonzero.
        return getMarginTotal(availableWidth) != 0 || getBorderTotal(availableHeight) != 0;
    }

    /** Horizontal borders and paddings. */
    private int getInnerExtent(float base) {
        return getBorderLeft(base) + getBorderRight(base) + getLeftPadding(base) + getRightPadding(base);
    }

    private Length getWidthLength() {
        return element.getStyle().getLength("width");
    }

    private Length getMinWidthLength() {
        return element.getStyle().getLength("min-width");
    }

    private Length getMaxWidthLength() {
        return element.getStyle().getLength("max-width");
    }

    private Length getHeightLength() {
        return element.getStyle().getLength("height");
    }

    private Length getMinHeightLength() {
        return element.getStyle().getLength("min-height");
    }

    private Length getMaxHeightLength() {
        return element.getStyle().getLength("max-height");
    }

    private boolean isBlockLevel() {
        // Only display:block counts; a missing display reads as inline, and any other value is not
        // block-level.
        return "block".equals(element.getStyle().getStringOr("display", "inline"));
    }

    /** Horizontal position of the image on its line. */
    private void setAlignX(int x) {
        offsetX = x;
    }

    /** Clips to the image box when its overflow is hidden; true when a clip was set. */
    private boolean pushClip(Painter painter) {
        // The clip rect is the content width by the vertical spacing at the current painter
        // position; saveClip here pairs with restoreClip in popClip.
        if (!"hidden".equals(element.getStyle().getStringOr("overflow", "visible"))) {
            return false;
        }
        Point p = painter.getPosition();
        painter.saveClip();
        painter.setClipRect((int) p.getX(), (int) p.getY(), (int) getContentWidth(), getVerticalSpacing());
        return true;
    }

    private void popClip(Painter painter) {
        painter.restoreClip();
    }

    private boolean isLink(Canvas canvas) {
        // An href attribute of any value makes the image a link.
        return element.getAttributes().getCssValue("href") != null;
    }

    private String getLinkTitle(Canvas canvas) {
        // Only the title attribute; paint falls back to the alt text when this is null.
        return element.getAttributes().getValue("title", null);
    }

    /** Identifies the image in the link and image records of the painter. */
    private int getDebugIndex() {
        return System.identityHashCode(this);
    }

    @Override
    public float getMargin() {
        // Returns the horizontal line offset, the same field setAlignX and setMargin write.
        return offsetX;
    }

    @Override
    public int verticalAlignOffset(final Canvas canvas) {
        if (hostLine == null) {
            // Off a line, the whole bottom spacing counts as lying above the baseline.
            return getBottomSpacing();
        }
        final String value = element.getAttributes().getValue("vertical-align", null);
        Node previous = null;
        final float ascent;
        // The ascent comes from the previous child on the line if there is one, else from this
        // element, both at the line parent's font size.
        if (hostLine != null && (previous = hostLine.getPreviousChild(this)) != null) {
            ascent = previous.element.getRenderContext().getAscent(hostLine.getParent().getFontSize());
        } else {
            ascent = this.element.getRenderContext().getAscent(hostLine.getParent().getFontSize());
        }
        if ("middle".equalsIgnoreCase(value) || "absmiddle".equalsIgnoreCase(value)) {
            if (this.getBottomSpacing() > ascent) {
                // Example: bottom spacing 40 and ascent 12 give (40 + 12) / 2 = 26; with bottom
                // spacing 10 it gives 12 / 2 = 6.
                return (int)((this.getBottomSpacing() + ascent) / 2.0f);
            }
            return (int)(ascent / 2.0f);
        }
        else {
            // vertical-align is read from the attributes. bottom, text-bottom and unknown or
            // missing values give the bottom spacing; top and text-top give the ascent.
            if ("bottom".equalsIgnoreCase(value)) {
                return this.getBottomSpacing();
            }
            if ("text-bottom".equalsIgnoreCase(value)) {
                return this.getBottomSpacing();
            }
            if ("top".equalsIgnoreCase(value)) {
                return (int)ascent;
            }
            if ("text-top".equalsIgnoreCase(value)) {
                return (int)ascent;
            }
            return this.getBottomSpacing();
        }
    }

    @Override
    public int getAbsoluteLeft() {
        final Painter painter = (Painter)this.getRenderContext();
        final FloatBox floatBox = isFloated() ? painter.findChildBox(this) : null;
        // Adds the line slot's extra width, the margin x, a float box's left when floated, and the
        // parent box's left; a missing host line or margin adds 0.
        return((this.hostLine != null) ? ((int)this.hostLine.slot.getExtraWidth()) : 0)
                + ((this.margin != null) ? ((int)this.margin.getX()) : 0)
                + ((floatBox == null) ? 0 : floatBox.getAbsoluteLeft())
                + this.getParentBox().getAbsoluteLeft();
    }

    @Override
    public float getContentWidth() {
        // The width set by the last layout.
        return resolvedWidth;
    }

    @Override
    public float getOuterWidth() {
        return outerWidth;
    }

    @Override
    public Node resolveChild(final Node node) {
        // An image box has no children to resolve.
        return null;
    }

    /** The line's ascent takes the part of the image above the baseline. */
    @Override
    public int computeHeight(final Canvas canvas) {
        return verticalAlignOffset(canvas);
    }

    @Override
    public int getBaseline() {
        // Placement on the line goes through verticalAlignOffset instead of a baseline offset.
        return 0;
    }

    @Override
    public StringBuilder toDebugString(final int behavior, final int indent) {
        StringBuilder prefix = super.debugPrefix(indent);
        final StringBuilder sb = new StringBuilder(prefix);
        // prefix now refers to sb itself, so the append in the else branch also writes into sb.
        prefix = sb.append("<").append(element == null ? "anonymous" : element.getTagName());
        if (behavior > 4) {
            // Above level 4 this prints the position and the size as width x resolvedHeight, with
            // resolvedHeight being the laid-out height.
            sb.append("> ").append(margin.getX() + offsetX).append(", ").append(margin.getY()).append(" <-").append((int)resolvedWidth).append("x").append(resolvedHeight).append("->\n");
        } else {
            prefix = prefix.append(">\n");
        }
        return sb;
    }

    @Override
    public void setMargin(float offset) {
        // Same field as setAlignX and getMargin.
        offsetX = offset;
    }

    @Override
    public void setParent(LineBox lineBox) {
        // hostLine drives the vertical position in paint, verticalAlignOffset and getAbsoluteLeft.
        hostLine = lineBox;
    }

    // -1 on an unbounded canvas, otherwise the page index taken on the first call
    public int getPageIndex(final Canvas canvas) {
        if (canvas.isUnbounded()) {
            return -1;
        }
        if (pageIndex < 0) {
            // Taken once, so later calls in the same paint return this index even if the canvas
            // has moved on.
            pageIndex = canvas.getPageIndex();
        }
        return pageIndex;
    }
}
