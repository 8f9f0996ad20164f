/*
 * Renders a heading box. Before the base layout, a layout pass sets the canvas link target from
 * the element's trimmed href. Before the base paint, painting registers an anchor at a computed
 * heading level. render delegates to renderWithMode and paint delegates to renderBlock, so both
 * entry points go through these steps.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.TagName;

import java.io.IOException;

public final class HeadingRenderer extends RenderBox2 implements Layoutable {

    public HeadingRenderer(ElementNode e) {
        super(e);
    }

    /** Layout and paint entries of the box tree. */
    @Override
    public RenderResult render(Node.RenderContext mode) throws IOException {
        return renderWithMode(mode);
    }

    @Override
    public RenderResult paint() throws IOException {
        return renderBlock();
    }

    @Override
    public RenderResult renderWithMode(Node.RenderContext mode) throws IOException {
        Painter canvas = (Painter) getCanvas();
        String href = element.getStyle().getString("href", "").trim();
        canvas.setLinkTarget(href);
        return super.render(mode);
    }

    @Override
    public RenderResult renderBlock() throws IOException {
        Painter canvas = (Painter) getCanvas();
        int suggestedHeaderLevel = element.getStyle().getInt("level", 0);
        int headerLevel;
        // A level outside 1..6 is derived from the following HEADING siblings. Each one without a
        // level adds 1, and one with a level adds that level and ends the scan. The sum is capped
        // at 6, and non-heading siblings are skipped. Example: two siblings without a level and
        // then one of level 2 give 1+1+1+2 = 5.
        if (suggestedHeaderLevel < 1 || suggestedHeaderLevel > 6) {
            headerLevel = 1;
            ElementNode sibling = element;
            while ((sibling = sibling.getNextSibling()) != null) {
                if (sibling.getTagName() != TagName.HEADING) {
                    continue;
                }

                int nextLevel = sibling.getStyle().getInt("level", 0);
                if (nextLevel <= 0) {
                    ++headerLevel;
                } else {
                    headerLevel += nextLevel;
                }

                if (headerLevel > 6) {
                    headerLevel = 6;
                    break;
                }

                if (nextLevel > 0) {
                    break;
                }
            }
        } else {
            headerLevel = suggestedHeaderLevel;
        }

        canvas.addAnchor(headerLevel, element.getStyle().getString("name", ""), element.getStyle().getString("href", "").trim(), this);
        return super.paint();
    }
}
