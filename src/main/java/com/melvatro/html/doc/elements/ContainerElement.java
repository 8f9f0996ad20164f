package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.parser.TagName;

import java.util.List;

/**
 * An element whose children are laid out as its content (body, div, list, table row).
 */
public class ContainerElement extends Element implements ChildList {
    public ContainerElement(TagName tagName, CssStyle style) {
        super(tagName, style);
    }

    @Override
    public int size() {
        return children.size();
    }

    @Override
    public ElementNode get(int index) {
        return children.get(index);
    }

    /** The child elements, added to into when given. */
    @SuppressWarnings("unchecked")
    public List getChildren(List into, Painter painter) {
        if (into == null)
            return children;
        // Children are added after what into already holds; painter is not used.
        into.addAll(children);
        return into;
    }
}
