package com.melvatro.html.doc.render;

/**
 * Table-only query kept out of Node, where lines declare the same name with a float result.
 */
public interface TableModel {
    /**
     * Returns an int, so it cannot share one declaration with the float-returning line method.
     */
    int getMaxChildWidth();
}
