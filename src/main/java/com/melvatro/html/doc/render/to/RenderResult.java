package com.melvatro.html.doc.render.to;

/**
 * Result of a layout, paint or break step. The constants are compared by identity.
 */
public class RenderResult {

    /** Nothing further to do; COMPLETE, NONE and EMPTY are the same object. */
    public static final RenderResult DONE = new RenderResult(0f);
    public static final RenderResult COMPLETE = DONE;
    public static final RenderResult NONE = DONE;
    public static final RenderResult EMPTY = DONE;
    /** The group lies wholly below this page. */
    public static final RenderResult VOID = new RenderResult(0f);
    /**
     * Same field values as DONE and VOID; only == tells the three apart.
     */
    public static final RenderResult CANCELLED = new RenderResult(0f);

    /** Width the content needs; the new layout width. */
    public float requiredWidth;
    /**
     * Set only by the two-argument constructor.
     */
    public boolean split;
    /** Split position in the text. */
    public int position;
    /** 1 = a page cut was requested at the canvas position. */
    public int kind;
    /** Vertical canvas position when the result was made. */
    public float y;

    public RenderResult(float requiredWidth) {
        this.requiredWidth = requiredWidth;
    }

    public RenderResult(float requiredWidth, boolean split) {
        this.requiredWidth = requiredWidth;
        this.split = split;
    }

    public RenderResult(int kind, Canvas canvas) {
        this(kind, canvas, 0);
    }

    public RenderResult(Canvas canvas) {
        // Kind 1: a page cut at the canvas position.
        this(1, canvas, 0);
    }

    public RenderResult(int kind, Canvas canvas, int position) {
        this.kind = kind;
        this.position = position;
        // Read once, when the result is made; later moves of the canvas do not change it. A null
        // canvas leaves y at 0.
        if (canvas != null) y = canvas.getPosition().getY();
    }
}
