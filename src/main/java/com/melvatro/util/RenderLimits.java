package com.melvatro.util;

/**
 * Page limits for rendered output.
 */
public class RenderLimits {

    /** Maximum number of pages to render for the named document; no limit is set. */
    public static int maxPages(String documentName) {
        // Every document may render all of its pages.
        return Integer.MAX_VALUE;
    }
}
