package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.BlockBox;
import com.melvatro.html.doc.render.FloatBox;
import com.melvatro.html.doc.render.FlowBox;
import com.melvatro.html.doc.render.LineBox;
import com.melvatro.html.doc.render.Node;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.TableBox;
import com.melvatro.html.doc.util.Measure;
import com.melvatro.html.doc.util.Offset;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.doc.util.Position;

import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Layout surface: client widths, the offset (translation) stack and the page cuts of the document.
 * A plain canvas is a scratch measuring surface; {@link Painter} adds drawing and page bookkeeping.
 */
public class Canvas {

    /** Table part kind handed to the tagging and RTF hooks. */
    public enum BoxKind { TD, TH, THead, TBody, TFoot }

    /** One page break candidate or decision; positions are absolute layout y values. */
    public static class PageCut {
        public RenderBox box;
        public RenderBox target;
        public ElementNode source;
        public int offset;
        public int level;
        public boolean keepFlag;
        public boolean noBreak;
        public Measure measure;
        public PageSize pageSize;
        public boolean marginless;
        public boolean reset;
        public boolean atPageStart;
        public boolean atLineStart;
        public boolean inlineBreak;
        public boolean before;
        /** Absolute y of the box top plus the position. */
        private int y;
        /** The box of a page-break-after cut (made before the box is laid out): its height is added when read. */
        public RenderBox after;
        private boolean consumed;

        public PageCut(RenderBox box, boolean before, int position) {
            this.box = box;
            this.target = box;
            this.before = before;
            this.source = box == null ? null : box.element;
            // a position is relative to the box top, which is the canvas position while the box breaks
            Canvas c = box == null || box.getParent() == null ? null : box.getRenderContext();
            // Stores an absolute y: the canvas position plus the offset. A box without a parent or
            // canvas counts from 0.
            y = (c == null ? 0 : (int) c.getCurrentY()) + position;
        }

        /** A cut at the end of the box. */
        public PageCut(RenderBox box, boolean before) {
            // The box must not be null, since its height sets the position.
            this(box, before, box.getHeight());
        }

        private int y() {
            // The after box's height is read on every call, so the cut follows that box's latest
            // layout.
            return after == null ? y : y + after.getOuterHeight();
        }

        public int getPosition() {
            return y();
        }

        public int getOffset() {
            return y();
        }

        public int getY() {
            return y();
        }

        public int getSplitY() {
            // The split point lies offset below the cut.
            return y() + offset;
        }

        /** Distance of the cut below the current position of the box's canvas; 0 once used. */
        public int getLimit() {
            // A consumed cut reports 0 until prepare() clears the flag.
            return consumed ? 0 : y();
        }

        /** Resets the per-pass state before the cut is applied from the root at the origin. */
        public void prepare() {
            consumed = false;
            Canvas c = box == null ? null : box.getRenderContext();
            // Clearing the box's offset stack makes positions count from the origin again on this
            // pass.
            if (c != null) c.resetOffsets();
        }

        public void consume() {
            consumed = true;
        }

        /** Puts the cut at a new position, where the content it breaks at has moved. */
        public void moveTo(int position) {
            y = position;
            // The after box is cleared so its height is not added again on top of the new
            // position.
            after = null;
        }

        public void markNewPage() {
            atPageStart = true;
        }

        public boolean containsBox(BlockBox b) {
            return box == b || target == b;
        }

        public boolean isPlacedIn(LineBox line) {
            return box == line;
        }

        public boolean isInside(FlowBox group) {
            return within(group);
        }

        public boolean belongsTo(TableBox table) {
            return within(table);
        }

        private boolean within(Node owner) {
            // The box itself counts as inside, and a cut without a box is inside nothing.
            for (Node n = box; n != null; n = n.getParent()) {
                if (n == owner) return true;
            }
            return false;
        }
    }

    protected MELVATRO config;
    protected DocumentRenderer renderer;
    protected float width;
    protected float height;
    protected boolean inline;

    public List<PageCut> pageCuts = new ArrayList<PageCut>();
    public boolean allowOverflow;
    public boolean isOverflowAllowed;
    public boolean ignoreBreaks;
    public boolean layoutOnly;
    public boolean finalPass;
    public boolean splitAllowed = true;
    public boolean fitWidth;
    public boolean fitPage;
    public List<Float> pageWidths = new ArrayList<Float>();
    public List<LineBox> pageReferenceLines;

    private final Stack<Float> widths = new Stack<Float>();
    protected final Stack<float[]> offsets = new Stack<float[]>();
    private final Stack<Node> nodes = new Stack<Node>();
    /** Current accumulated offset. */
    protected float x, y;
    protected float widthLimit = -1;
    protected float inlinePosition;
    protected boolean namedReferences;
    protected LineBox currentLine;
    protected int shift;
    protected float baseline;
    protected boolean rtl;
    protected boolean dirty;
    protected boolean finished;
    protected float pageHeight;
    /** Height of the page slice being painted; 0 while laying out. */
    protected float clipHeight;
    protected int pageIndex;
    protected int linkId;
    protected Map<String, RenderBox> destinations;
    protected Map<RenderBox, FloatBox> floats;
    /**
     * One context is shared by all canvases: identity transform, antialiased, fractional metrics.
     */
    private static final FontRenderContext FONT_CONTEXT = new FontRenderContext(null, true, true);

    public Canvas(MELVATRO config, DocumentRenderer renderer, float width, float height, boolean inline) {
        this.config = config;
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.pageHeight = height;
        this.inline = inline;
    }

    // ---- widths

    public void pushWidth(float w) {
        widths.push(w);
    }

    public void popWidth() {
        // Popping an empty stack is ignored, so unbalanced pops do not throw.
        if (!widths.isEmpty()) widths.pop();
    }

    public float getClientWidth() {
        float w = widths.isEmpty() ? width : widths.peek();
        // A negative limit means no limit. For example, a width of 500 with a limit of 300 gives
        // 300.
        return widthLimit >= 0 ? Math.min(w, widthLimit) : w;
    }

    public void setWidthLimit(float limit) {
        widthLimit = limit;
    }

    public float getStretchWidth() {
        // A quarter of the largest float leaves room to add several such widths without reaching
        // infinity.
        return inline ? Float.MAX_VALUE / 4 : width;
    }

    public float getBaseWidth() {
        return width;
    }

    public int getAvailableWidth() {
        return (int) getClientWidth();
    }

    public int getAvailableHeight() {
        return getClipBottom();
    }

    public int getCurrentWidth() {
        return (int) getClientWidth();
    }

    public int getCanvasWidth() {
        return (int) width;
    }

    public int getCanvasHeight() {
        return (int) height;
    }

    public boolean isUnbounded() {
        return inline;
    }

    public void invalidate() {
        dirty = true;
    }

    public void setInlinePosition(float position) {
        inlinePosition = position;
    }

    public void setNamedReferences(boolean named) {
        namedReferences = named;
    }

    /** A line holding a page-number field; it is filled in once the pages are known. */
    public void beginLine(LineBox line) {
        currentLine = line;
        if (pageReferenceLines == null) pageReferenceLines = new ArrayList<LineBox>();
        // Each line is listed once, however many passes begin it.
        if (!pageReferenceLines.contains(line)) pageReferenceLines.add(line);
    }

    public void setShift(int shift) {
        this.shift = shift;
    }

    public void endLayout() {
        finished = true;
    }

    public void setOffset(float offset) {
        // This sets x only and pushes nothing, unlike the Position overload.
        x = offset;
    }

    public void setOffset(Position offset) {
        translate(offset);
    }

    public void dispose() {
        widths.clear();
        offsets.clear();
    }

    /** Pops every saved offset. */
    public void restoreAll() {
        while (!offsets.isEmpty()) restore();
    }

    public void restoreBaseline() {
        baseline = 0;
    }

    public void setBaseline(float top) {
        baseline = top;
    }

    public void checkInterrupted() throws ForcedTerminationException {
        if (config != null) config.testTermination();
    }

    public int getClipBottom() {
        // While a slice is being painted its height bounds the content; otherwise the page height
        // does.
        return (int) (clipHeight > 0 ? clipHeight : getPageHeight());
    }

    public int getCurrentPageOffset() {
        return 0;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getLineHeight() {
        return currentLine == null ? 0 : currentLine.getHeight();
    }

    public int getLineSpacing() {
        return 0;
    }

    public FontRenderContext getFontContext() {
        return FONT_CONTEXT;
    }

    public boolean isRtl() {
        return rtl;
    }

    public boolean isRightToLeft() {
        return isRtl();
    }

    public boolean isKerningEnabled() {
        return false;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isDirty() {
        return dirty;
    }

    public FloatBox getFloatFor(RenderBox box) {
        return floats == null ? null : floats.get(box);
    }

    public void setNode(Node node) {
        nodes.push(node);
    }

    public Node getNode() {
        return nodes.isEmpty() ? null : nodes.peek();
    }

    public void popNode() {
        if (!nodes.isEmpty()) nodes.pop();
    }

    public boolean hasDestinations() {
        return destinations != null;
    }

    public void registerDestination(RenderBox box, String name) {
        if (destinations == null) destinations = new HashMap<String, RenderBox>();
        // A later box with the same name replaces the earlier one.
        destinations.put(name, box);
    }

    public boolean isLinkClosed() {
        return true;
    }

    public int nextLinkId() {
        // Link ids start at 1.
        return ++linkId;
    }

    public float getPageHeight() {
        return pageHeight;
    }

    public boolean containsCut(PageCut cut) {
        // Two cuts at the same position count as the same cut, whatever their boxes.
        for (PageCut c : pageCuts) if (c.getPosition() == cut.getPosition()) return true;
        return false;
    }

    /**
     * A forced break (page-break-before/after). A layout pass that repeats it adds it once; when the
     * box was placed again somewhere else, its cut moves there.
     */
    public void addPageBreak(PageCut cut) {
        for (int i = 0; i < pageCuts.size(); i++) {
            PageCut c = pageCuts.get(i);
            // A cut for the same box, side and after box replaces the old one, so a box placed
            // elsewhere moves its break there.
            if (c.box == cut.box && c.before == cut.before && c.after == cut.after) {
                pageCuts.set(i, cut);
                return;
            }
        }
        // A new cut at a position already cut is dropped.
        if (!containsCut(cut)) pageCuts.add(cut);
    }

    // ---- offset stack: translate pushes, restore pops

    public void translate(Position p) {
        // The offset is saved before the shift, so restore() returns to the position before this
        // call.
        save();
        x += p.getX();
        y += p.getY();
    }

    public void applyOffset(Position p) {
        translate(p);
    }

    public void pushOffset(Position p) {
        translate(p);
    }

    /** Pushes the current offset unchanged. */
    public void save() {
        offsets.push(new float[]{x, y});
    }

    public void restore() {
        // Restoring with nothing saved leaves the offset as it is.
        if (!offsets.isEmpty()) {
            float[] o = offsets.pop();
            x = o[0];
            y = o[1];
        }
    }

    public void popOffset() {
        restore();
    }

    public void pop() {
        restore();
    }

    public void restoreOffset() {
        restore();
    }

    /** Pushes an offset; undone by {@link #restore()}. */
    public void setPosition(Position p) {
        translate(p);
    }

    /** Drops all offsets; the position goes back to the origin. */
    public void resetOffsets() {
        offsets.clear();
        // The offset goes back to the origin along with the stack.
        x = y = 0;
    }

    public Point getPosition() {
        return new Point(x, y);
    }

    public Offset getOffset() {
        return new Offset(x, y);
    }

    public float getCurrentY() {
        return y;
    }

    public float getY() {
        return y;
    }

    public float getOffsetX() {
        return x;
    }

    public int getCursor() {
        return (int) y;
    }

    public int getCurrentOffset() {
        return getCursor();
    }

    public Point getCurrentPoint() {
        return getPosition();
    }

    public Point getTranslation() {
        return getPosition();
    }
}
