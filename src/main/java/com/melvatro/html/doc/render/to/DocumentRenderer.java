package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.css.CssName;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.elements.CommentNode;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.LineBreak;
import com.melvatro.html.doc.elements.RootElement;
import com.melvatro.html.doc.elements.SelectElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.elements.TextAreaElement;
import com.melvatro.html.doc.elements.TextElement;
import com.melvatro.html.doc.render.AttachmentRender;
import com.melvatro.html.doc.render.BlockBox;
import com.melvatro.html.doc.render.CaptionRender;
import com.melvatro.html.doc.render.FloatBox;
import com.melvatro.html.doc.render.FlowBox;
import com.melvatro.html.doc.render.HeadingRenderer;
import com.melvatro.html.doc.render.ImageRender;
import com.melvatro.html.doc.render.LineBox;
import com.melvatro.html.doc.render.ListItemBox;
import com.melvatro.html.doc.render.Marker;
import com.melvatro.html.doc.render.Node;
import com.melvatro.html.doc.render.PageNumberRender;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.RenderBox2;
import com.melvatro.html.doc.render.RenderItem;
import com.melvatro.html.doc.render.SelectRender;
import com.melvatro.html.doc.render.TableBox;
import com.melvatro.html.doc.render.TextAreaRender;
import com.melvatro.html.doc.render.TextRender;
import com.melvatro.html.parser.TagName;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Base of the page renderers: page set-up, the box tree of a document, decorations, page
 * geometry and reference lookup. No decorations are configured unless a subclass fills the lists.
 */
public abstract class DocumentRenderer {

    /** A4 in points. */
    protected PageSize size = new PageSize(595f, 842f);
    protected PageMargins margins = PageMargins.DEFAULT_PAGE_MARGINS;

    protected RenderBox rootBox;
    protected List<Canvas.PageCut> pageCuts;
    /** Layout width in px; negative means derived from the printable page width. */
    protected int layoutWidth = -1;
    protected String documentName;
    protected Vector<StatusMessage> messages, statusMessages;
    protected ProgressListener progress, progressMonitor;
    protected String author;
    protected int pageMode = -1;
    protected Color2 pageColor;
    protected int startPage = 1, firstPageNumber = 1;
    protected int pageCount, totalPages;
    protected List<RenderBox> trailingPages, pageBoxes, floatingElements, deferredBoxes;
    protected BlockBox repeatedContentRenderer, outlineBox;
    protected int maxPages, first;
    protected String pageRange;
    protected Object pageOptions, styleOptions, renderOptions;
    protected RenderBox header, footer, background, sidebar;
    protected ElementNode headerElement, footerElement;
    protected List<RenderBox> watermarks = new Vector<RenderBox>();

    public abstract RenderResult render(HtmlDocument document, MELVATRO config, int width, OutputStream out)
            throws IOException;

    // ---- page set-up

    public PageSize getPageSize(int page, int pageCount) {
        return size;
    }

    public PageSize pageSize(int page, int pageCount) {
        return getPageSize(page, pageCount);
    }

    public PageMargins getPageMargins(int page, int pageCount) {
        return margins;
    }

    public PageMargins pageMargins(int page, int pageCount) {
        return getPageMargins(page, pageCount);
    }

    public PageMargins getMargins(int page, int pageCount) {
        return getPageMargins(page, pageCount);
    }

    /**
     * The element drawn at the top (header) or bottom (footer) of every page. It stays in the
     * document tree, for its fonts and inherited style, but leaves the flow.
     */
    public void setHeader(ElementNode e) {
        headerElement = e;
    }

    public void setFooter(ElementNode e) {
        footerElement = e;
    }

    // ---- the box tree

    /**
     * Builds the render-box tree of the element tree (one box per element; inline elements
     * without a box of their own hand their children to the enclosing box) and returns the root box.
     */
    public Node layoutRoot(RootElement root, boolean inline, RenderBox parent, LineBox line, RenderBoxBuilder builder,
                           Painter canvas, HtmlDocument doc) throws IOException {
        // The root box is appended to the given parent, if any, before its children are added.
        Node box = builder.createBox(root);
        if (parent != null) parent.appendChild(box);
        root.renderer = box;
        for (ElementNode child : root.getChildren()) addBoxes(child, box, builder);
        // Header and footer are built after the flow; addBoxes skips their elements, so they never
        // appear in it.
        header = decoration(headerElement, builder);
        footer = decoration(footerElement, builder);
        return box;
    }

    /** The box of a header or footer, laid out at the page width so its height is known. */
    private RenderBox decoration(ElementNode e, RenderBoxBuilder builder) throws IOException {
        if (e == null) return null;
        FloatingBox box = new FloatingBox(e);
        for (ElementNode child : e.getChildren()) addBoxes(child, box.content, builder);
        // Laying the decoration out here makes its height known before the page heights are
        // computed.
        box.layout(Node.RenderContext.PreferredWidth);
        return box;
    }

    private void addBoxes(ElementNode e, Node parent, RenderBoxBuilder builder) throws IOException {
        // Header and footer elements get their boxes from decoration(), not from the flow.
        if (e == headerElement || e == footerElement) return;
        if (e.getTagName() == TagName.FLOATING) {
            // a floating element (watermark) leaves the flow and is drawn on every page
            FloatingBox floating = new FloatingBox(e);
            for (ElementNode child : e.getChildren()) addBoxes(child, floating.content, builder);
            if (floatingElements == null) floatingElements = new Vector<RenderBox>();
            floatingElements.add(floating);
            // The same floating box is kept as a floating element and as a watermark, and the
            // watermark list is returned for every page.
            watermarks.add(floating);
            return;
        }
        Node box = builder.createBox(e);
        if (box == null) {
            // An element without a box hands its children to the enclosing box. A comment's
            // children are dropped.
            if (!(e instanceof CommentNode)) for (ElementNode child : e.getChildren()) addBoxes(child, parent, builder);
            return;
        }
        // The element is linked to its box before the box is appended.
        e.renderer = box;
        parent.appendChild(box);
        // Only container boxes take child boxes. Text areas and page-number fields are excluded,
        // so their element children get no boxes.
        if (box instanceof RenderBox2 && !(box instanceof TextAreaRender) && !(box instanceof PageNumberRender)
                || box instanceof TableBox || box instanceof FlowBox || box instanceof BlockBox) {
            for (ElementNode child : e.getChildren()) addBoxes(child, box, builder);
        }
    }

    /**
     * A floating element, header or footer: its content is laid out at the page width and drawn
     * (for a floating element in a PDF, once, into its watermark annotation).
     */
    static class FloatingBox extends BlockBox {
        final RenderBox2 content;

        FloatingBox(ElementNode e) {
            super(e);
            content = new RenderBox2(e);
        }

        @Override
        public RenderResult render(Node.RenderContext mode) throws IOException {
            Canvas canvas = content.getCanvas();
            // The content is laid out at the full canvas width, and that width is popped again
            // after the render.
            canvas.pushWidth(canvas.getCanvasWidth());
            RenderResult r = content.render(mode);
            canvas.popWidth();
            return r;
        }

        @Override
        public int getHeight() {
            return content.getHeight();
        }

        @Override
        public RenderResult render() throws IOException {
            return content.render();
        }
    }

    /** The box class for an element, chosen from its kind, tag and display. */
    static Node createNode(ElementNode e) throws IOException {
        if (e instanceof CommentNode) return null;
        if (e instanceof TextElement) return new FloatBox(e, false);
        if (e instanceof LineBreak || e.getTagName() == TagName.BR) return new Marker(e);
        if (e instanceof SelectElement) return new SelectRender(e);
        if (e instanceof TextAreaElement) return new TextAreaRender((TextAreaElement) e);
        // A field attribute takes precedence over the tag and display. Any field value other than
        // the two named ones becomes a text render.
        String field = e.getAttributes().getValue("field", null);
        if ("rtf-page".equals(field)) return new PageNumberRender(e);
        if ("attachment".equals(field)) return new AttachmentRender(e);
        if (field != null) return new TextRender(e);
        // String.valueOf turns a null display into "null", so the string tests below cannot throw.
        String display = String.valueOf(e.getDisplay());
        TagName tag = e.getTagName();
        if (e instanceof TableElement || tag == TagName.TABLE) return new TableBox(e);
        // This matches displays such as table-row-group, table-header-group and
        // table-footer-group.
        if (display.startsWith("table-") && display.endsWith("-group")) return new FlowBox(e);
        if (tag == TagName.TR || "table-row".equals(display)) return new BlockBox(e);
        if (tag == TagName.TD || tag == TagName.TH || "table-cell".equals(display)) return new RenderItem(e);
        if (tag == TagName.CAPTION) return new CaptionRender(e);
        if (tag == TagName.IMG) return new ImageRender(e);
        if (tag == TagName.LI) return new ListItemBox(e);
        // H1 to H6 are blocks that bookmark at their own level (RenderBox2.paint)
        if (tag == TagName.HEADING) return new HeadingRenderer(e);
        CssName d = e.getDisplay();
        // Inline elements, and span, a or inline tags without a display, get no box, so their
        // children join the enclosing box.
        if (d == CssName.INLINE || d == null && (tag == TagName.SPAN || tag == TagName.A || tag == TagName.inline)) return null;
        return new RenderBox2(e);
    }

    // ---- decorations (none unless configured)

    public RenderBox getHeader(int page, int pageCount, int contentBottom, int pageHeight) {
        return header;
    }

    public RenderBox getFooter(int page, int pageCount, int contentBottom, int pageHeight) {
        return footer;
    }

    public RenderBox getBackground(int page, int pageCount, int contentBottom, int pageHeight) {
        return background;
    }

    public RenderBox getPageCaption(int page, int pageCount, int contentBottom, int pageHeight) {
        return getBackground(page, pageCount, contentBottom, pageHeight);
    }

    public List<RenderBox> getWatermarks(int page, int pageCount, int contentBottom, int pageHeight) {
        return watermarks;
    }

    public RenderBox getSidebar() {
        return sidebar;
    }

    public RenderBox getPeelBox() {
        return getSidebar();
    }

    /** Side items stacked above the footer on this page (only the sidebar, when there is one). */
    public List getSideItems(int page, Painter canvas, RenderBox sidebar, int height, int headerHeight, int footerHeight) {
        return null;
    }

    public List getPeels(int page, Painter canvas, RenderBox sidebar, int height, int headerHeight, int footerHeight) {
        return getSideItems(page, canvas, sidebar, height, headerHeight, footerHeight);
    }

    /** Total height of the side items stacked above the footer. */
    public int measureSideHeight(Painter canvas, RenderBox sidebar, List items) {
        int h = 0;
        if (items != null) {
            for (Object o : items) h += ((RenderBox) o).getHeight();
            // The sidebar's height counts only when there is at least one side item.
            if (sidebar != null && !items.isEmpty()) h += sidebar.getHeight();
        }
        return h;
    }

    public int peelsHeight(Painter canvas, RenderBox sidebar, List items) {
        return measureSideHeight(canvas, sidebar, items);
    }

    public int headerHeight(RenderBox header) {
        return header == null ? 0 : header.getHeight();
    }

    public int footerHeight(RenderBox footer) {
        return footer == null ? 0 : footer.getHeight();
    }

    // ---- page geometry

    /** Printable height of the page in layout px, header and footer not deducted. */
    public int measurePageHeight(int page, int pageCount, PageSize size, int top, int pageHeightPx, float scale,
                                 boolean marginless, Painter canvas) {
        PageSize s = size != null ? size : getPageSize(page, pageCount);
        // A marginless page uses the whole sheet height.
        PageMargins m = marginless ? new PageMargins(0, 0, 0, 0) : getPageMargins(page, pageCount);
        // Points are converted to layout px. For example, a height of 842 with margins of 36 and
        // 36 at scale 0.75 gives (842 - 72) / 0.75 = 1026.
        return (int) ((s.height - m.top - m.bottom) / scale);
    }

    /** Printable height of the page in layout px with the header and footer heights deducted. */
    public int layoutPage(int page, int pageCount, PageSize size, int top, int pageHeightPx, float scale,
                          boolean marginless, boolean paginate, Painter canvas) {
        int h = measurePageHeight(page, pageCount, size, top, pageHeightPx, scale, marginless, canvas);
        // A marginless page keeps the header and footer heights in its content height.
        if (marginless) return h;
        return h - headerHeight(getHeader(page, pageCount, top, pageHeightPx))
                - footerHeight(getFooter(page, pageCount, top, pageHeightPx));
    }

    public int computePageHeight(int page, int pageCount, PageSize size, int top, int pageHeightPx, float scale,
                                 boolean marginless, boolean paginate, Painter canvas) {
        return layoutPage(page, pageCount, size, top, pageHeightPx, scale, marginless, paginate, canvas);
    }

    /** Height of the header and footer repeated on each page; no extra height without them. */
    public int measureExtraHeight(Painter canvas, int page, int height) {
        // The page count passed is always 1.
        return headerHeight(getHeader(page, 1, 0, height)) + footerHeight(getFooter(page, 1, 0, height));
    }

    // ---- breaking

    /** The recorded cut at this position (it carries the next page's geometry), or null. */
    public Canvas.PageCut getPageCut(int position) {
        if (pageCuts != null) {
            for (Canvas.PageCut c : pageCuts) {
                // Only a cut at exactly this position matches, and the first one found is
                // returned.
                if (c.getPosition() == position) return c;
            }
        }
        return null;
    }

    /**
     * Largest slice height from top: the page height, or less where the content ends or a recorded
     * cut comes first.
     */
    public int computeMaxBreak(int top, int page, int pageHeight) {
        if (rootBox == null) return pageHeight;
        int end = Math.max(rootBox.getContentBottom(), rootBox.getFloatBottom());
        // The slice may end at the last content row. For example, with top 1000, content ending at
        // 1200 and a page height of 900, the result is 201.
        int h = Math.min(pageHeight, end - top + 1);
        if (pageCuts != null) {
            for (Canvas.PageCut c : pageCuts) {
                // Only cuts strictly below top shorten the slice. For example, a cut at 1100 with
                // top 1000 gives 100.
                if (c.getPosition() > top) h = Math.min(h, c.getPosition() - top);
            }
        }
        // At least 1 px is returned, so each page moves the top down.
        return Math.max(1, h);
    }

    /** Applies a cut to the root box; the cuts recorded below it move down as far as the content grew. */
    protected void applyCut(List<Canvas.PageCut> cuts, Canvas.PageCut cut) throws IOException {
        // Positions are read before the cut is applied, because moveTo and the after boxes change
        // what getPosition returns.
        int[] positions = new int[cuts.size()];
        for (int i = 0; i < positions.length; i++) positions[i] = cuts.get(i).getPosition();
        int at = cut.getPosition();
        int h = rootBox.getHeight();
        rootBox.applyCut(cut);
        int grown = rootBox.getHeight() - h;
        // When the content stayed the same height or shrank, no cut is moved.
        if (grown <= 0) return;
        for (int i = 0; i < positions.length; i++) {
            // Only other cuts strictly below the applied one move, each by the full growth.
            if (cuts.get(i) != cut && positions[i] > at) cuts.get(i).moveTo(positions[i] + grown);
        }
    }

    public int fitContentHeight(int top, int page, int pageHeight) {
        return computeMaxBreak(top, page, pageHeight);
    }

    /** The break height; side items of the page are already deducted by the caller. */
    public int adjustPageBreak(Painter canvas, int page, int pageCount, int top, int pageHeightPx, int brk) {
        return brk;
    }

    public int adjustContentHeight(Painter canvas, int page, int pageCount, int top, int pageHeightPx, int brk) {
        return adjustPageBreak(canvas, page, pageCount, top, pageHeightPx, brk);
    }

    public void preparePages() {
        // Each recorded cut counts as one page.
        totalPages = pageCuts == null ? 0 : pageCuts.size();
    }

    // ---- references

    /** 0-based page of the named box, or -1 when the name is unknown. */
    public int resolveReference(Painter canvas, Map names, String name) {
        // A leading # is stripped, so both "#top" and "top" look up the same name.
        Object box = names.get(name.startsWith("#") ? name.substring(1) : name);
        if (!(box instanceof Node)) return -1;
        float y = 0;
        // a box sits on a line of its parent, at the line's y below the parent's content top
        for (Node n = (Node) box; n != null; n = n.getParent()) {
            if (n.line != null && n.line.bounds != null) y += n.line.bounds.getY();
            // The lines of the box and all its ancestors add up, but offsets are added only for
            // the ancestors, not for the box itself.
            if (n != box && n.offset != null) y += n.offset.getY();
        }
        for (int i = 0; i < canvas.pageCuts.size(); i++) {
            // The page is the first one whose cut lies below y. A y past the last cut gives the
            // last page, and with no cuts the result is -1.
            if (y < canvas.pageCuts.get(i).getPosition()) return i;
        }
        return canvas.pageCuts.size() - 1;
    }

    public int findDestinationPage(Painter canvas, Map names, String name) {
        return resolveReference(canvas, names, name);
    }

    /** Printed number of the 0-based page. */
    public int resolvePageNumber(Painter canvas, int pageIndex) {
        // With startPage 1, page index 0 prints as 1.
        return startPage + pageIndex;
    }

    public int toPageNumber(Painter canvas, int pageIndex) {
        // Counts from firstPageNumber, not startPage; both start at 1.
        return firstPageNumber + pageIndex;
    }
}
