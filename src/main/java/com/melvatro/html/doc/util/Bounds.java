package com.melvatro.html.doc.util;

/**
 * A mutable rectangle (x, y, width, height; a height of -1 is open) with the line metrics of the
 * slot a line box is laid out in.
 */
public class Bounds {
    /**
     * Final but mutable. getOrigin and getFloat hand out this same Point, so changes made through
     * them move the bounds.
     */
    private final Point origin;
    private float width;
    private float height;
    /** Line metrics of a slot; nothing in the layout sets them, so they stay 0 unless a caller does. */
    public float minExtra, maxExtra, spacingTop, spacingBottom, extraWidth, fontSize;

    public Bounds() {
        this(0, 0, 0, 0);
    }

    public Bounds(float x, float y, float width, float height) {
        origin = new Point(x, y);
        this.width = width;
        this.height = height;
    }

    /**
     * Copies the values; later changes to origin or size do not affect these bounds.
     */
    public Bounds(Point origin, Size size) {
        this(origin.getX(), origin.getY(), size.getWidth(), size.getHeight());
    }

    public float getX() {
        return origin.x;
    }

    public float getY() {
        return origin.y;
    }

    /**
     * Same as getX.
     */
    public float getLeft() {
        return origin.x;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setX(float x) {
        origin.x = x;
    }

    public void setY(float y) {
        origin.y = y;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void shiftX(float dx) {
        origin.x += dx;
    }

    public void shiftY(float dy) {
        origin.y += dy;
    }

    /**
     * Same effect as shiftX.
     */
    public void moveX(float dx) {
        origin.x += dx;
    }

    /** The live top-left corner: moving it moves these bounds. */
    public Point getOrigin() {
        return origin;
    }

    /** The top-left corner as a drawing offset. */
    public Offset getOffset() {
        // A new object: changing it leaves the bounds unchanged.
        return new Offset(origin.x, origin.y);
    }

    public float getMinExtra() {
        return minExtra;
    }


    public float getMaxExtra() {
        return maxExtra;
    }


    public float getSpacingTop() {
        return spacingTop;
    }

    public float getSpacingBottom() {
        return spacingBottom;
    }


    public float getExtraWidth() {
        return extraWidth;
    }


    public float getFontSize() {
        return fontSize;
    }


    /** Where a floated item of this slot is placed: its top-left corner. */
    public Point getFloat() {
        return origin;
    }

}
