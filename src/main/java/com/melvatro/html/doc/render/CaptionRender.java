/*
 * Render box for a table caption element. It writes a one-line debug tag and reads the element's
 * caption-side style to tell whether the caption goes below the table.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.ElementNode;

public final class CaptionRender extends RenderBox2{

    public CaptionRender(ElementNode element) {
        super(element);
    }

    @Override
    public StringBuilder toDebugString(int flags, int level) {
        StringBuilder base = toDebugString(level);
        // A box with no element prints as "<anonymous>" after the indentation from the level
        // overload.
        StringBuilder sb = new StringBuilder(base).append("<").append(element==null?"anonymous":element.getTagName());

        sb.append(">\n");
        return sb;
    }

    public boolean isCaptionBottom() {
        CssKeyword keyword = element.getStyle().getKeyword("caption-side") ;
        // Only an explicit bottom counts; any other or missing value is treated as top.
        return keyword==CssKeyword.BOTTOM;
    }
}
