package com.melvatro.html.doc.render.to;

import com.melvatro.PageSize;

/** Placement of a floating element drawn on every page. */
public class Watermark {

    public int x;
    public int y;
    public PageSize pageSize;
    public float scale;
    public float opacity;
    public float factor;
    public float angle;
    public boolean print;
    public boolean screen;
    /** Box whose drawing is replayed on each page. */
    public Object box;
}
