/*
 * Inline box that draws a single string on a line, initially a placeholder that renderNumber can
 * replace with a number. Its width is the largest of the style width, the min-width and the font
 * width of the string, plus padding. renderContent records the direction and available width and
 * sizes the content area. renderText paints the background, the text in the style colour, the
 * decorations and the border, shifted for absolute positioning and sub or super alignment. The
 * line box supplies the baseline through setContainer and the x shift through setLeftOffset.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point;

import java.io.IOException;

public final class TextRender extends RenderBox implements Measurable{

    /**
     * X shift within the line, applied to the text, background and border but not to the margin.
     */
    private float leftOffset;
    private String text = "???";
    /**
     * Captured from the canvas at layout and used whenever the string is measured.
     */
    private boolean rtl;

    public TextRender(ElementNode element) {super(element);}

    /** Layout and paint entries of the box tree. */
    @Override
    public RenderResult render(Node.RenderContext mode) throws IOException {
        return renderContent(mode);
    }

    @Override
    public RenderResult paint() throws IOException {
        return renderText();
    }

    @Override
    public int getOuterWidth(float containerWidth){
        // The padding is already inside getMinWidth, and the horizontal extent is added on top.
        return getMinWidth(containerWidth)+getHorizontalExtent(containerWidth);
    }

    @Override
    public int getMinWidth(float containerWidth) {
        int w=0;
        Length width = getWidthLength();
        // An auto or empty width contributes 0, so the text width decides.
        if (!width.isAuto() && !width.isEmpty()) {
            w = width.getValue(containerWidth,element);
        }
        // min-width can only raise w. For example, width 50, min-width 80, text 63.7 → 63 and
        // padding 4 + 4 gives max(80, 63) + 8 = 88.
        if (hasMinWidth()) {
            Length minWidth = getMinWidthLength();
            if (!minWidth.isAuto()) {
                w=Math.max(w,minWidth.getValue(containerWidth,element));
            }
        }
        // Width is the largest of the width, the min-width and the measured text, plus extra
        // width.
        return Math.max(w,(int)element.getFont().getStringWidth(text,rtl))+getExtraWidth(containerWidth);
    }

    @Override
    public RenderResult renderContent(Node.RenderContext context) {
        Canvas out = getCanvas();
        // Direction and available width are stored for getMinWidth and for resolving offsets in
        // renderText.
        rtl = out.isRtl();
        availableWidth = (int)out.getCurrentWidth();
        // Width is measured against resolvedWidth, not availableWidth; height is one element size.
        RenderResult status = renderContentArea(out,getMinWidth(resolvedWidth),element.getSize());

        margin=new Point(getOuterX(availableWidth),getTopInset(availableWidth));

        finishRender(out);

        return status;
    }

    @Override
    public RenderResult renderText(){
        Painter out = (Painter) getCanvas();

        boolean isTranslated = false;
        boolean verticalAlign = false;

        // Absolute offsets apply only when the parent is not inline, and both resolve against the
        // available width.
        if (isAbsolutelyPositioned() && !element.getParent().isInline()) {
            isTranslated = true;
            int left = element.getStyle().getUnit("left").getValue(availableWidth, element);
            int top = element.getStyle().getUnit("top").getValue(availableWidth, element);

            out.translate(new Point(left, top));

        }
        CssKeyword verticalAlignment = element.getStyle().getKeyword("vertical-align");
        if(verticalAlignment == CssKeyword.SUB){
            // Shifts down by two fifths of the font height for sub and up by a third for super (y
            // grows downwards); each shift pushes a state popped at the end.
            float position=getFontHeight() * 2f / 5f;
            out.translate(new Point(0f, position));
            verticalAlign = true;
        }

        if(verticalAlignment == CssKeyword.SUPER){
            // With a font height of 15, sub moves down 6 and super moves up 5.
            float position=getFontHeight() / 3f;
            out.translate(new Point(0f, -position));
            verticalAlign = true;
        }

        // y is 0 here because the vertical placement comes from the baseline shift below.
        margin=new Point(getOuterX(availableWidth),0);
        out.translate(margin);

        // Exits early when the unclipped box straddles the canvas's current y. For example, height
        // 20, currentY 100 and top 90: 20 < 100 and 110 > 100. The pushed states are undone and a
        // new result is returned in place of DONE.
        if (!out.isClipped() && getTotalHeight() < out.getCurrentY() && out.getTranslation().getY()+getTotalHeight() > out.getCurrentY()){
            RenderResult status =new RenderResult(1,out,0);
            out.restore();
            if (isTranslated){
                out.restore();
            }
            if (verticalAlign){
                out.restore();
            }
            return status;            
        }

        // Lines the box's ascent up with the line's baseline.
        out.translate(new Point(0, container.getBaseline()-getAscent(out)));

        Point offset = new Point(leftOffset, 0);

        // The background is drawn only when the parent has no link, inside its own pushed offset.
        if (element != null && element.getParent() != null && element.getParent().getLink() == null) {
            out.translate(offset);
            drawBackground(out);
            out.restore();
        }
        // Any style colour applies to the text and decorations and is swapped back after them.
        Color2 textColor = element.getStyle().getColorOr("color",null);
        Color2 currentColor = null;
        if (textColor!=null){
            currentColor = out.getColor();
            out.setColor(textColor);
        }
        out.setFont(element.getFont());

        // Translates by the ascent so the string and decorations are placed from the baseline y.
        out.translate(new Point(0,getAscent(out)));
        Point position = out.getTranslation();

        int xpos = (int) (position.getX() + leftOffset);
        int ypos = (int)(position.getY());

        out.drawString(text, xpos, ypos);

        // Last pixel column of the box, for example 10 + 5 + 40 − 1 = 54.
        int lineEnd = (int) (position.getX() + leftOffset + getWidth() - 1.0f);
        //text decoration
        int flags = getTextDecoration();
        // Bit 1 draws 2 px below the baseline, bit 2 one third of the font height above it, and
        // bit 4 five sixths above plus 1. With height 18 that is y + 2, y − 6 and y − 16.
        if ((flags & 1) > 0) {
            int yposLine = (int)(position.getY() + 2);
            out.drawLine((int)(position.getX()+leftOffset),yposLine,lineEnd,yposLine);
        }
        if ((flags & 2) > 0) {
            int yposLine = (int)(position.getY() - getFontHeight() / 3f);
            out.drawLine((int)(position.getX()+leftOffset),yposLine,lineEnd,yposLine);
        }
        if ((flags & 4) > 0) {
            int yposLine = (int)(position.getY() - getFontHeight() * 5f / 6f - 1f);
            out.drawLine((int)(position.getX()+leftOffset),yposLine,lineEnd,yposLine);
        }

        if (currentColor!=null) {
            out.setColor(currentColor);
        }
        // Pops the ascent shift; leftOffset is then applied for the border alone.
        out.restore();

        out.translate(offset);

        drawBorder(out);
        // Pops leftOffset, then the baseline, then the margin, and afterwards the optional
        // absolute and vertical-align shifts.
        out.restore();
        out.restore();
        out.restore();
        if (isTranslated){
            out.restore();
        }
        if (verticalAlign){
            out.restore();
        }
        
        return RenderResult.DONE;
    }

    @Override
    public float getLeftOffset() {
        return leftOffset;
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
        return outerWidth;
    }

    @Override
    public int getVisibleChildCount(){
        // A text box has no child boxes, and getVisibleChild also returns null.
        return 0;
    }    

    @Override
    public StringBuilder toDebugString(int level, int offset) {
        StringBuilder base = toDebugString(offset);
        StringBuilder sb = new StringBuilder(base).append("<").append(element==null?"anonymous":element.getTagName());
        // Above level 4 the position and size come before the text, as in the textarea debug
        // output.
        if (level>4) {
            sb.append("> ").
                    append(margin.getX() + leftOffset).append(", ").
                    append(margin.getY() + (container == null ? 0f : container.maxAscent - getAscent(null))).
                    append(" <-").append((int) resolvedWidth).append("x").append(contentHeight).
                    append("-> ");
        }else{
            sb.append("> ");
        }
        int fontHeight=(int)element.getFont().getHeight(true);

        sb.append(text).
                append('\n');
        return sb;
    }

    @Override
    public void setLeftOffset(float offset){
        leftOffset=offset;
    }

    @Override
    public void setContainer(LineBox box){
        container=box;
    }

    @Override
    public Node getVisibleChild(Node child) {return null;}

    public String getOfValue(){
        // Keyword text of "of", or null when the style sets none.
        CssKeyword of=element.getStyle().getKeyword("of");
        if (of != null){
            return of.toString();
        }
        return null;
    }

    /** Width from the style. */
    public Length getWidthLength() {
        return element.getStyle().getLength("width");
    }

    /** Minimal width from the style. */
    public Length getMinWidthLength() {
        return element.getStyle().getLength("min-width");
    }

    public boolean hasMinWidth() {
        // True for any defined min-width, including auto, which getMinWidth then ignores.
        return getMinWidthLength().isDefined();
    }

    /** Horizontal padding, which the content area includes. */
    public int getExtraWidth(float containerWidth) {
        return getLeftPadding(containerWidth) + getRightPadding(containerWidth);
    }

    public void renderNumber(Canvas out, int number) {
        // The number is written in decimal, so 12 gives "12". The content area is resized as in
        // renderContent, without the margin and finish steps.
        this.text = "" + number;

        renderContentArea(out,getMinWidth(resolvedWidth),element.getSize());
    }
}
