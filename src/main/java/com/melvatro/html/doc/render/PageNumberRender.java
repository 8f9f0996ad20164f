/*
 * Stands in the box tree for page-number fields. setFields writes field instruction text naming
 * PAGE and NUMPAGES into the element. The box reports zero spacing and vertical-align offset, and
 * its content, splitting, page-break and page-count hooks do nothing. layout brackets the
 * inherited layout with a node push and pop on the canvas. paint draws only once the painter is
 * finished, first filling the viewport with the body background when the element is BODY.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.TagName;
import com.melvatro.html.doc.Color2;

import java.io.IOException;
import java.util.List;

public class PageNumberRender extends ListItemBox implements RenderLayout {
    public String fieldCode;

    public PageNumberRender(final ElementNode elementNode) {
        super(elementNode);
    }

    @Override
    public void setFields(final int page, final int lastPage) {
        String s = "PAGE";
        if (page >= 0) {
            // A non-negative page adds a page-numbering start to the PAGE field. Otherwise a plain
            // PAGE field is written.
            s = "$[<]$[/]pgnstart" + page + " PAGE$[>]";
        }
        // Two texts are set: the page field built above and a field for the total page count.
        element.setText("$[<]$[/]field $[<]$[/]*$[/]fldinst " + s + " $[/]$[/]*MERGEFORMAT$[>]$[>]",
                "$[<]$[/]field $[<]$[/]*$[/]fldinst NUMPAGES $[/]$[/]*MERGEFORMAT$[>]$[>]");
    }

    @Override
    public int getVerticalSpacing() {
        return 0;
    }

    @Override
    public int getBottomSpacing() {
        return 0;
    }

    @Override
    public int verticalAlignOffset(final Canvas canvas) {
        return 0;
    }

    @Override
    public int getBaseBottomSpacing() {
        // Gives access to the inherited bottom spacing that getBottomSpacing hides by returning 0.
        return super.getBottomSpacing();
    }

    @Override
    public RenderResult layout(final Node.RenderContext context) throws IOException {
        final Canvas canvas = this.getRenderContext();
        // Pushes the canvas's current node again so the popNode after super.layout leaves the node
        // stack as it was.
        canvas.setNode(canvas.getNode());
        final RenderResult result = super.layout(context);
        canvas.popNode();
        return result;
    }

    @Override
    public RenderResult paint() throws IOException {
        final Painter painter = (Painter)this.getRenderContext();
        // Before the painter is finished nothing is drawn and the box reports COMPLETE.
        if (painter.isFinished()) {
            if (this.element.getTagName() == TagName.BODY) {
                final Color2 color = this.element.getAttributes().getColor("background-color", null);
                if (color != null) {
                    final Color2 fillColor = painter.getFillColor();
                    painter.setFillColor(color);
                    // The fill covers the viewport converted to unscaled units by dividing by
                    // scale; the previous fill color is restored afterwards.
                    painter.fillRect(0, 0, (int)(painter.viewport.width / painter.scale), (int)(painter.viewport.height / painter.scale));
                    painter.setFillColor(fillColor);
                }
            }
            return super.paint();
        }
        return RenderResult.COMPLETE;
    }

    @Override
    protected void paintContent(final Painter painter) {
    }

    @Override
    public RenderResult splitContent(final List<Canvas.PageCut> list, final int start, final int end) {
        return RenderResult.COMPLETE;
    }

    @Override
    public int getRowSpan(final Canvas.PageCut pageCut) {
        // A row spans one line spacing of the canvas.
        return this.getRenderContext().getLineSpacing();
    }

    @Override
    public void onPageBreak(final int index) {
    }

    @Override
    public int getPageCount() {
        return 0;
    }
}
