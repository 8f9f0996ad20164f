package com.melvatro.html.doc;

import com.melvatro.html.doc.render.to.Canvas;

import java.util.Map;

/**
 * Content repeated on every page (running headers and footers), supplied by the caller and
 * prepared once on the output surface before the pages are drawn.
 */
public interface RepeatedContent {
    /** Prepares the content on the surface; processed records what was already prepared. */
    void prepare(Canvas surface, Map processed);

    /**
     * Another name for prepare; it forwards the same surface and map unchanged.
     */
    default void build(Canvas surface, Map processed) {
        prepare(surface, processed);
    }
}
