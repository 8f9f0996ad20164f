/*
 * Text run that carries its own string. Painting is handed to TextNode, except that an empty
 * string on an empty painter is skipped. The run reports an ascent and line height of 1 unless
 * setFixedLine switches the line height to the line box size.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;

import java.io.IOException;

public class TextNodeRender extends TextNode {
    public String text;
    private boolean fixedLine;

    public TextNodeRender(ElementNode element, RenderBox parent, LineBox container, String text, float parentLeft) {
        super(element, parent, container, parentLeft);
        this.text = text;
    }

    @Override
    public RenderResult renderText() throws IOException {
        Painter out = (Painter) getCanvas();
        // Both tests must hold; the run is skipped and reported DONE without calling base
        // painting.
        if (out.isEmpty() && "".equals(text)){
            out.skipText();
            return RenderResult.DONE;
        }
        
        return super.renderText();
    }

    /** The run's own text (e.g. a list marker), not a range of the element's text. */
    @Override
    public String getText(Canvas c) {
        return text;
    }

    @Override
    public int getAscent(Canvas out) {
        return 1;
    }

    @Override
    public int getLineHeight() {
        // Nothing here clears fixedLine, so once setFixedLine is called every later call reads the
        // line box size.
        if (fixedLine){
            return getFixedLineHeight();
        }
        return 1;
    }

    public int getFixedLineHeight(){
        // The size is truncated toward zero, so 14.8 gives 14.
        return (int) getLineBox().getSize();
    }

    public void setFixedLine() {
        fixedLine = true;
    }

    @Override
    public String toString() {
        return text;
    }
}
