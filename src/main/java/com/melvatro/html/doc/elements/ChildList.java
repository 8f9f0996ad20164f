package com.melvatro.html.doc.elements;

/**
 * An element whose children are read by index (a table row).
 */
public interface ChildList {
    int size();

    /**
     * index runs from 0 to size() - 1.
     */
    ElementNode get(int index);
}
