package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.Canvas;

import java.io.IOException;

/** Item placed on a line: a block line's single child, an inline text run or an attachment. */
public interface LayoutItem {

    int getBaselineOffset(Canvas canvas);

    int getFullWidth();

    int getOuterHeight();

    int getOuterResolvedHeight();

    float getWidth();

    void setLine(LineBox line);

    void setOriginX(float x);

    /**
     * setLine and setOwner differ: Node stores the line in line and box, the owner in lineBox.
     */
    void setOwner(LineBox line);

    StringBuilder toDebugString(int flags, int level);

    int renderFragment(Canvas.PageCut cut) throws IOException;
}
