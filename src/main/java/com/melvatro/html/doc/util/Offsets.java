package com.melvatro.html.doc.util;

/**
 * Two integer offsets: the first is read as left, the second as top.
 */
public class Offsets {
    public int left;
    public int top;

    public Offsets(int left, int top) {
        this.left = left;
        this.top = top;
    }
}
