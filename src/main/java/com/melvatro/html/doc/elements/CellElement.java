package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssName;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.parser.TagName;

/**
 * A table cell (TD or TH).
 */
public class CellElement extends BoxElement {
    private CssName display;

    public CellElement(TagName tagName, CssStyle style) {
        super(tagName, style);
    }

    /** A cell the layout adds to a row (e.g. a placeholder for a missing cell). */
    public CellElement(ChildList row, CssStyle style, TagName tagName, CssKeyword display, HtmlDocument context) {
        super(tagName, style);
        // The row is set as parent directly, without appendChild, so the row's child list does not
        // contain this cell.
        this.parent = (ElementNode) row;
        this.document = context;
        // display must be a CssName; any other keyword type throws ClassCastException.
        this.display = (CssName) display;
    }

    @Override
    public CssName getDisplay() {
        // A null display falls back to the style's.
        return display != null ? display : super.getDisplay();
    }
}
