/*
 * Block container box that passes layout, painting and minimum-width measurement to its base
 * class. It differs only in how it filters children: a child counts as visible only if it has an
 * element whose display is not none.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.RenderResult;

import java.io.IOException;

public final class ContainerRender extends RenderBox2{

    public ContainerRender(ElementNode element) {
        super(element);
    }

    @Override
    public Node getVisibleChild(Node child){
        // Anonymous children with no element are hidden as well as display:none ones, and both
        // give null.
        if (child != null && child.element != null && child.element.getDisplay() != CssKeyword.NONE) {
            return super.getVisibleChild(child);
        }
        return null;

    }

    @Override
    public RenderResult renderContent(Node.RenderContext context) throws IOException {
        return super.renderContent(context);
    }

    @Override
    public RenderResult renderText() throws IOException {
        return super.renderText();
    }

    @Override
    public int getMinWidth(float containerWidth) throws ForcedTerminationException {
        return super.getMinWidth(containerWidth);
    }

}
