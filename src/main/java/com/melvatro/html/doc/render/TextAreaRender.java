/*
 * Lays out and paints a textarea control as a box placed on a line. renderContent sets its width
 * from the cols style times the width of "W", plus the scrollbar and the horizontal extent. It
 * then lays out the children in layout-only mode inside that width and sizes the content area as
 * rows times the element size. renderText either emits a text field through drawTextField when the
 * painter is in control mode, or paints a scrollbar strip with up and down arrows before handing
 * over to base painting. The line box supplies the container and the x offset used while painting.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.TextAreaElement;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.doc.util.ClipRect;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.io.IOException;

public final class TextAreaRender extends RenderBox2 implements Measurable{

    /**
     * Scrollbar width in pixels, where -1 means not computed yet. getMinWidth fills it lazily,
     * renderContent recomputes it on every layout, and getScrollBarWidth reports the unset value
     * as 0.
     */
    public int scrollBarWidth = -1;
    /** Horizontal offset of the box on its line. */
    public float xOffset;
    /**
     * Fallback strip and arrow colours, used when the style gives no scrollbar-highlight-color or
     * scrollbar-arrow-color.
     */
    private static final java.awt.Color whiteSmoke = new java.awt.Color(0xF5F5F5);
    private static final java.awt.Color dimGray = new java.awt.Color(0x696969);

    public TextAreaRender(ElementNode element) {
        super(element);
    }

    /** Layout and paint entries of the box tree. */
    @Override
    public RenderResult render(Node.RenderContext mode) throws IOException {
        // Goes to this class's renderContent, which in turn calls super.render for the children
        // inside the textarea width.
        return renderContent(mode);
    }

    @Override
    public RenderResult paint() throws IOException {
        // Painting goes to renderText, whose non-control path ends in super.paint.
        return renderText();
    }

    @Override
    public int getScrollBarWidth() {
        return (scrollBarWidth >= 0) ? scrollBarWidth : 0;
    }

    @Override
    public int getOuterWidth(float containerWidth) throws ForcedTerminationException {
        // The minimum width already includes the scrollbar, so only the horizontal extent is added
        // here.
        return getMinWidth(containerWidth)+getHorizontalExtent(containerWidth);
    }

    @Override
    public int getMinWidth(float containerWidth) throws ForcedTerminationException {
        int w=super.getMinWidth(containerWidth);
        if (scrollBarWidth < 0 ){
            // The cast requires the element to be a TextAreaElement; any other element throws
            // ClassCastException.
            TextAreaElement area = (TextAreaElement) element;

            // Rule: 0 when the scrollbar style is none, otherwise the element size truncated to
            // int, so size 16.5 gives 16.
            scrollBarWidth = area.getStyle().getIdentifier("scrollbar") == CssKeyword.NONE?0:(int)area.getSize();
        }
        return  w+scrollBarWidth;
    }

    @Override
    public RenderResult renderContent(Node.RenderContext context) throws IOException {
        Canvas out = getCanvas();
        TextAreaElement area = (TextAreaElement) element;

        // Same rule as getMinWidth, applied on each layout and overwriting any cached value.
        scrollBarWidth = area.getStyle().getIdentifier("scrollbar") == CssKeyword.NONE?0:(int)area.getSize();

        // Only the "W" width is truncated. For example, 20 cols with W = 9.6 px gives 20 × 9 =
        // 180; adding scrollbar 16 and extent 6 gives 202.
        float width = area.getStyle().getIntOr("cols", 20) * (int)element.getFont().getStringWidth("W",out.isRtl()) + scrollBarWidth+getHorizontalExtent(availableWidth);
        resolvedWidth = width;
        boolean wasLayoutOnly = out.layoutOnly;
        // Children are measured in layout-only mode inside the pushed width. The previous flag and
        // width are restored in reverse order afterwards, so the surrounding layout sees no
        // change.
        out.layoutOnly = true;
        out.pushWidth(width);

        RenderResult status =super.render(context);
        out.popWidth();
        out.layoutOnly = wasLayoutOnly;
        // Any status other than DONE is passed up unchanged and the content area is left unsized.
        if (status != RenderResult.DONE) {
            return status;
        }
        // Height is rows (default 2) times the element size, for example 2 × 16 = 32.
        float h = area.getStyle().getIntOr("rows", 2) * element.getSize();

        return renderContentArea(out, width, h);
    }

    @Override
    public RenderResult renderText()throws IOException{
        Painter out = (Painter) getCanvas();
        out.setAlign(getContainer().getOrigin(), false);

        boolean isTranslated = false;
        // "rtl" when either the box or its element is right-to-left, otherwise null.
        String direction =  isRtl() || element.isRtl()?"rtl":null;

        // In control mode the box becomes a field through drawTextField, and the scrollbar
        // painting below is not reached.
        if (out.isControl()) {
            CssKeyword readonly = element.getStyle().getKeyword("readonly");
            CssKeyword name = element.getStyle().getKeyword("name");

            // Each translate here is matched by a restore at the end: two always, plus one for the
            // absolute offset.
            out.translate(new Point(xOffset, getRemainingHeight()));
            if (isAbsolutelyPositioned()) {
                isTranslated = true;

                // Both left and top resolve against availableWidth.
                int left = element.getStyle().getUnit("left").getValue(availableWidth, element);
                int top = element.getStyle().getUnit("top").getValue(availableWidth, element);

                out.translate(new Point(left, top));

            }

            out.translate(margin);

            drawBackground(out);

            drawBorder(out);

            // The rectangle covers content plus padding, moved in by 1.5 on the top-left and
            // shrunk by 2.5. For example, with width 200 and padding 2 on each side, x = tx − 0.5
            // and the width is 201.5.
            Point translation = out.getTranslation();
            float w = resolvedWidth;
            ClipRect rectangle = new ClipRect(
                    translation.getX() - getLeftPadding(w) + 1.5f,
                    translation.getY() - getTopPadding(w) + 1.5f,
                    resolvedWidth + getLeftPadding(w) + getRightPadding(w) - 2.5f,
                                                 contentHeight + getTopPadding(w) + getBottomPadding(w) - 2.5f);
            // 0 by default, 1 for centered text, 2 for right-aligned or RTL text. Center wins over
            // RTL because it is tested first.
            int align = 0;

            if (element.getTextAlign() == CssStyle.TextAlign.Center) {
                align = 1;
            } else if (element.getTextAlign() == CssStyle.TextAlign.Right || element.isRtl()) {
                align = 2;
            }
            // readonly matters only as present or absent, and name is passed as the keyword text
            // or null.
            out.drawTextField(7, rectangle, element.getText(), name != null ? name.toString() : null, false, null, false, readonly != null, 0, align, element.getFontStyle().getName(), element.getFontStyle().getSize(),
                    getTextColor(out), getFlags(), direction);
            out.restore();
            out.restore();

            if (isTranslated) {
                out.restore();
            }

            return RenderResult.DONE;
        }

        // The strip is painted only for a positive width, so an uncomputed -1 or 0 skips it. Base
        // painting follows in both cases.
        if (scrollBarWidth > 0) {
            out.translate(margin);
            // applyBorderClip returns true in every case, so the clip is always restored below.
            boolean clipped = applyBorderClip(out);
            // Lowers the box so its ascent meets the line's maximum ascent; with no container the
            // shift is 0.
            out.translate(new Point(xOffset, container == null ? 0f : container.maxAscent - getAscent(out)));

            Point translation = out.getTranslation();
            TextAreaElement area = (TextAreaElement) element;

            Color2 textAreaColor = element.getStyle().getColorOr("color",null);
            Color2 currentColor = out.getColor();
            // Any style colour replaces the painter colour until currentColor is put back at the
            // end.
            if (textAreaColor!=null){
                out.setColor(textAreaColor);
            }

            float w=resolvedWidth;
            int startX =(int)translation.getX();
            int startY = (int)translation.getY();
            int size = (int)area.getSize();

            // heightScroll is a quarter of the size but at least 2; widthScroll is what remains
            // after two heightScrolls, rounded down to an even number. Size 16 gives 4 and 8, and
            // size 17 gives 4 and 9 → 8.
            int heightScroll = Math.max(2, size / 4);
            int widthScroll = (size - heightScroll * 2) >> 1 << 1;
            // 0 for an RTL element, otherwise width − widthScroll − heightScroll − 1 + right
            // padding. For example, 200 − 8 − 4 − 1 + 2 = 189.
            int arrow = element.isRtl()?0:(int)this.resolvedWidth - widthScroll - heightScroll - 1+getRightPadding(w);
            // With heightScroll 4 and widthScroll 8 this is 2 + 2 = 4, the apex y of the up arrow.
            int arrowY = heightScroll / 2 + widthScroll / 4;

            //scrollbar background
            Color2 bgColor = element.getStyle().getColorOr("scrollbar-highlight-color",new Color2(whiteSmoke));
            Color2 arrowColor = element.getStyle().getColorOr("scrollbar-arrow-color",new Color2(dimGray));

            out.setColor(bgColor);
            // In RTL the strip starts at the left padding; otherwise at width − size + right
            // padding, for example 200 − 16 + 2 = 186. It covers the full padded height.
            int bgPosition = element.getStyle().isRtlDirection() ? -getLeftPadding(w) : (int) this.resolvedWidth - (int) area.getSize() + getRightPadding(w);
            out.fillRect(startX + bgPosition,
                    startY - getTopPadding(w),
                                scrollBarWidth, (int) (contentHeight + getTopPadding(w) + getBottomPadding(w)));

            // Antialiasing is forced on for the arrows only, and the saved hint is put back after
            // them.
            Object hintSaver = out.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            out.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);


            out.setColor(arrowColor);
            out.setStrokeColor(arrowColor);
            out.setStroke(new BasicStroke(widthScroll / 12.f));

            //scroll-up arrow
            int[] ytop = {arrowY + widthScroll / 2, arrowY, arrowY + widthScroll / 2};
            // The up arrow is an open chevron whose ends lie half an arrow width below the apex.
            // With arrow 189 and widthScroll 8 the points are x 189, 193, 197 and y 8, 4, 8.
            int[] xtop = {arrow, arrow + widthScroll / 2, arrow + widthScroll};

            // Stroke width scales with the arrow, for example 8 / 12 ≈ 0.67.
            float strokeWidth = widthScroll / 12.f;
            out.setStroke(new BasicStroke(strokeWidth));

            GeneralPath upPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD, xtop.length);
            // The points are offset by the translated start, so the arrows sit in the strip.
            upPath.moveTo(startX + xtop[0], startY + ytop[0]);
            for (int index = 1; index < xtop.length; index++) {
                upPath.lineTo(startX + xtop[index], startY + ytop[index]);
            }

            out.drawPath(upPath);

            //scroll-down arrow
            int arrowStartY = (int) contentHeight - heightScroll / 2 - widthScroll * 3 / 4 - 1;
            // Reuses the x points with the chevron flipped near the bottom. For example, 32 − 2 −
            // 6 − 1 = 23, with the apex at 27.
            int[] ybottom = {arrowStartY, arrowStartY + widthScroll / 2, arrowStartY};

            GeneralPath downPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD, xtop.length);
            downPath.moveTo(startX + xtop[0], startY + ybottom[0]);
            for (int index = 1; index < xtop.length; index++) {
                downPath.lineTo(startX + xtop[index], startY + ybottom[index]);
            }

            out.drawPath(downPath);

            out.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hintSaver);

            // The stroke is reset to 1 px and the colour restored before the state is unwound.
            out.setStroke(new BasicStroke(1f));

            out.setColor(currentColor);

            // Pops the line shift, then the clip, then the margin, in reverse order of setup.
            out.restore();
            if (clipped) {
                restoreBorderClip(out);
            }
            out.restore();
        }

        super.paint();
        return RenderResult.DONE;
    }

    /** Clips the painted scrollbar to the box inside the border; true when a clip was set. */
    public boolean applyBorderClip(Painter out) {
        // Uses the padded content area in painter coordinates, truncated to ints, and saves the
        // previous clip for restoreBorderClip.
        Point p = out.getTranslation();
        float w = resolvedWidth;
        out.saveClip();
        out.setClipRect((int) p.getX() - getLeftPadding(w), (int) p.getY() - getTopPadding(w),
                (int) resolvedWidth + getLeftPadding(w) + getRightPadding(w),
                (int) contentHeight + getTopPadding(w) + getBottomPadding(w));
        return true;
    }

    public void restoreBorderClip(Painter out) {
        out.restoreClip();
    }

    /** Text colour of the field, black when the style gives none. */
    public Color2 getTextColor(Canvas out) {
        return element.getStyle().getColorOr("color", new Color2(0));
    }

    /** Field flags: a textarea is a multi-line text field (PDF field flag bit 13). */
    public int getFlags() {
        return 4096;
    }

    @Override
    public int getAscent(Canvas out) {
        // The baseline falls one line height below the top inset.
        return getTopInset(resolvedWidth) + getLineHeight();
    }

    @Override
    public float getWidth() {
        return resolvedWidth;
    }

    @Override
    public float getOuterWidth() {
        // Returns the stored base-class value, unlike getOuterWidth(float), which recomputes it
        // from the minimum width.
        return outerWidth;
    }

    @Override
    public StringBuilder toDebugString(int level, int offset) {
        StringBuilder base = toDebugString(offset);
        StringBuilder sb = new StringBuilder(base).append("<").append(element==null?"anonymous":element.getTagName());
        // Above level 4 the position and size are appended, for example "> 10.0, 4.0 <-202x32->";
        // getAscent takes a null canvas.
        if (level>4) {
            sb.append("> ").
                    append(margin.getX() + xOffset).append(", ").
                    append(margin.getY() + (container == null ? 0f : container.maxAscent - getAscent(null))).
                    append(" <-").append((int) resolvedWidth).append("x").append(contentHeight).
                    append("->\n");
        }else{
            sb.append(">\n");
        }

        return sb;
    }

    @Override
    public void setLeftOffset(float x) {

        // Set by the line box and used as the x shift when painting.
        this.xOffset=x;
    }

    @Override
    public void setContainer(LineBox box) {
        container=box;
    }
}
