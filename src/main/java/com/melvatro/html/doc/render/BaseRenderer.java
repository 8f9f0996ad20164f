package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Size;

/**
 * Base for table renderers; the measuring and rendering steps are supplied by subclasses.
 */
public abstract class BaseRenderer {
    protected static final int LIMIT = 1000000;
    protected TableBox element;
    /**
     * Negative sentinel meaning the minimum width has not been measured.
     */
    protected float cachedMinWidth = -32768.0F;
    protected float cachedMaxWidth;

    public BaseRenderer(TableBox e) {
        element = e;
    }

    /**
     * No-op by default; subclasses may override to drop cached measurements.
     */
    public void reset() {
    }

    public abstract Size measureMinWidth(float availableWidth) throws ForcedTerminationException;

    public int getBorderWidth() {
        return 0;
    }


    public abstract Size measureWidth(float availableWidth, float availableHeight);

    public abstract RenderResult renderBox(Node.RenderContext mode, Canvas canvas) throws ForcedTerminationException;

    public void clear() {
    }

    public void layoutHeight(float height) throws ForcedTerminationException {

    }
}
