package com.melvatro.html.doc.elements;

import com.melvatro.css.ElementType;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.parser.TagName;

/**
 * A comment: kept in the tree, gives no content.
 */
public class CommentNode extends ElementNode {
    public CommentNode() {
        super(TagName.TEXT, new CssStyle());
        // Empty text, so an ancestor's getText gains nothing from the comment.
        this.text = "";
    }

    @Override
    public ElementType getType() {
        return ElementType.IGNORED;
    }
}
