/*
 * Column group holding its column boxes in a list; only ContainerRenderer children are accepted,
 * others are refused with a null result. The span count sums each column's span, and the width
 * spec comes from the element's style, or auto for the implicit group.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.util.Length;

import java.util.ArrayList;
import java.util.List;

/**
 * A column group of a table: a COLGROUP, or the implicit group collecting loose columns.
 */
public class TableRow extends RenderBox {
    public List<ContainerRenderer> columns = new ArrayList<ContainerRenderer>();
    /** Span given to the default column of a group without columns. */
    public int defaultSpan = 1;

    public TableRow() {
        super(null);
    }

    public TableRow(ElementNode e) {
        super(e);
        // A span below 1, such as span=0, is raised to 1.
        defaultSpan = Math.max(1, e.getAttributes().getInt("span", 1));
    }

    /**
     * A group with no columns counts 0; defaultSpan is not added here.
     */
    public int getSpanCount() {
        int n = 0;
        for (ContainerRenderer c : columns) {
            n += c.getColumnSpan();
        }
        return n;
    }

    public Length getWidthSpec() {
        return element == null ? Length.of(Length.Unit.Auto, 0) : element.getStyle().getLength("width");
    }

    @Override
    public Node appendChild(Node node) {
        if (!(node instanceof ContainerRenderer)) {
            return null;
        }
        columns.add((ContainerRenderer) node);
        node.setParent(this);
        return node;
    }

    /**
     * One line: tag, colgroup for the implicit group, and the summed span.
     */
    @Override
    public StringBuilder toDebugString(int flags, int level) {
        StringBuilder sb = new StringBuilder(indent(level));
        sb.append("<").append(element == null ? "colgroup" : (Object) element.getTagName()).append("> span=")
                .append(getSpanCount()).append("\n");
        return sb;
    }
}
