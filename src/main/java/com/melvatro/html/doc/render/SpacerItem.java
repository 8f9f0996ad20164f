/*
 * Inline spacer a line carries for its list item's marker: layout finishes at once, its height is
 * fixed when built, and it takes width only as an inside marker. Painting uses the item's marker
 * image, else its marker text, else a list-style-type shape.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Point;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * Inline box reserving room on a line for an inside list marker; it draws the bullet or marker image.
 * An outside marker's spacer takes no room and draws the marker, number label included, left of the line.
 */
public class SpacerItem extends RenderBox {
    private final float width;
    private final ListItemBox item;
    boolean outside;

    public SpacerItem(LineBox line, float width, int height) {
        super(null);
        setParent(line);
        hostLine = line;
        this.width = width;
        this.height = height;
        // item and elementStyle stay null when the line's parent is not a list item.
        item = line.getParent() instanceof ListItemBox ? (ListItemBox) line.getParent() : null;
        // the line paints only children with a style
        elementStyle = item != null ? item.getElement().getStyle() : null;
    }

    @Override
    public RenderResult render(RenderContext mode) {
        return RenderResult.DONE;
    }

    @Override
    public RenderResult paint() throws IOException {
        Painter painter = (Painter) item.getCanvas();
        Point p = painter.getCurrentPoint();
        // Outside markers shift left by the spacer width: pen x 40, origin 0, width 20 draws at x
        // 20.
        float x = p.getX() + getOriginX() - (outside ? width : 0), baseline = p.getY() + hostLine.maxAscent;
        if (item.markerImage != null) {
            // Image width leaves a quarter of the height free: width 20, height 16 gives 16.
            int w = (int) (width - height / 4f);
            painter.drawImage(item.markerImage, (int) x, (int) (baseline - height * 0.8f), w, height, null, null, null, null, null, null);
            return RenderResult.DONE;
        }
        painter.setColor(item.getElement().getColor2());
        if (item.markerText != null) {
            painter.setFont(item.getElement().getFont());
            painter.drawStringAt(item.markerText, x, baseline);
            return RenderResult.DONE;
        }
        String type = elementStyle.getStringOr("list-style-type", "disc");
        // Bullet diameter is a third of the height, centred 0.35 em above the baseline after one
        // diameter of space; height 15 gives d = 5.
        float d = height / 3f, top = baseline - item.getElement().getFontSize() * 0.35f - d / 2;
        // circle is stroked, square filled, none skipped, any other type filled as a dot.
        if ("circle".equals(type)) painter.drawShape(new Ellipse2D.Float(x + d, top, d, d));
        else if ("square".equals(type)) painter.fillShape(new Rectangle2D.Float(x + d, top, d, d));
        else if (!"none".equals(type)) painter.fillShape(new Ellipse2D.Float(x + d, top, d, d));
        return RenderResult.DONE;
    }

    @Override
    public float getOuterWidth() {
        // Outside markers take no line room; getWidth reports the same.
        return outside ? 0 : width;
    }

    @Override
    public float getWidth() {
        return getOuterWidth();
    }

    @Override
    public int getOuterResolvedHeight() {
        return height;
    }

    @Override
    public int computeHeight(Canvas canvas) {
        return height;
    }
}
