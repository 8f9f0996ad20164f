/*
 * Describes a box that spans a set number of columns and reports its widths, either from its
 * element or, when it has no element, from the constructor's arguments. It has no inner block and
 * no extra height, and it reports itself as not floating, not absolute and not inline.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.util.Length;

public final class ContainerRenderer extends RenderBox {
    private int columnSpan = 1;
    private Length fixedSize;
    public boolean isVisible;

    public ContainerRenderer(BoxElement e) {
        super(e);
        // The span comes from the element's column count and replaces the default of 1.
        columnSpan = e.getColumnCount();
    }

    public ContainerRenderer(int columnSpan) {
        super(null);
        this.columnSpan = columnSpan;
    }

    public ContainerRenderer(int columnSpan, Length fixedSize) {
        super(null);
        this.columnSpan = columnSpan;
        this.fixedSize = fixedSize;
    }

    @Override
    public Node getInnerBlock(Node perspective) {
        return null;
    }

    @Override
    public int getExtraHeight() {
        return 0;
    }

    public int getColumnSpan() {
        return columnSpan;
    }

    public void clearFloat() {
    }

    public boolean isFloating() {
        return false;
    }

    public Length getFixedSize() {
        // Precedence: a fixed size given to the constructor wins, then auto when there is no
        // element, then the element's own fixed width.
        if (fixedSize != null) {
            return fixedSize;
        }
        if (element == null) {
            return Length.of(Length.Unit.Auto, 0);
        }
        return ((BoxElement) element).getFixedWidth();
    }

    @Override
    public Length getWidthProperty() {
        if (element == null) {
            return Length.of(Length.Unit.Auto, 0);
        }
        return ((BoxElement) element).getSpecifiedWidth();
    }

    public boolean isAbsolute() {
        return false;
    }

    public boolean isInline() {
        return false;
    }

    public ContainerRenderer getNext() {
        return null;
    }
}
