package com.melvatro.pdf.builder;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.CachedImage;
import com.melvatro.cache.img.RasterImage;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.render.Node;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.PageWriter;
import com.melvatro.html.doc.render.to.PatternFill;
import com.melvatro.html.doc.util.ClipRect;
import com.melvatro.pdf.parser.ParseException;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.obj.ObjectReference;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfIndirectRef;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNullObject;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.rtf.RtfCell;
import com.melvatro.util.Options;
import com.melvatro.util.TextUtils;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * PDF back end of the PageWriter: writes drawing operators into the current page in layout units
 * (the page's base transform maps them, y growing downward), embeds fonts as CID fonts and images
 * as image XObjects, and keeps links and named destinations.
 */
public class PdfBuilder extends PdfDocument {

    /**
     * Index is the setPageMode argument: 0 is UseNone, 5 UseAttachments.
     */
    private static final String[] PAGE_MODES = {"UseNone", "UseOutlines", "UseThumbs", "FullScreen", "UseOC",
            "UseAttachments"};

    public PageWriter converter;
    private final boolean pdfA;
    private String producerName;
    private final HashMap<FontHolder, CidFontBuilder> fontBuilders = new HashMap<>();
    /**
     * Identity keys: one image object is embedded once; equal but distinct images are embedded
     * separately.
     */
    private final IdentityHashMap<RasterImage, ImageXObject> images = new IdentityHashMap<>();
    /**
     * Sorted, so the /Dests name tree lists its keys in order, as a name tree needs.
     */
    private final TreeMap<String, PdfArray> dests = new TreeMap<>();
    /** Outline entries in document order: level and item (title and destination set). */
    private final List<Object[]> outline = new java.util.ArrayList<>();
    private FontHolder font;
    /**
     * True between BT and ET; any other operator first ends the text object.
     */
    private boolean inText;
    /**
     * Whether the page's base transform is open, so closePage closes it only once.
     */
    private boolean baseOpen;
    /**
     * Number of q saves above the base transform; resetTransform pops back to zero.
     */
    private int depth;
    private int patternCount;
    private float lineWidth = 1f;
    /**
     * Last colour written as "r g b"; null makes the next setColor write again.
     */
    private String color;
    /**
     * Non-null between beginLink and endLink; text drawn meanwhile gets link areas to it.
     */
    private String linkTarget;
    private PdfPage pageBeforeWatermark;
    /**
     * Tagged PDF: the structure tree root, its one Document element, the open elements (null for an
     * artifact) and each page's MCID owners.
     */
    private PdfNullObject structRoot, structDocument;
    private final ArrayList<PdfNullObject> openElements = new ArrayList<>();
    private final TreeMap<Integer, PdfArray> parentTree = new TreeMap<>();
    /**
     * True while a BDC or BMC run is open and still needs its EMC.
     */
    private boolean marked;

    public PdfBuilder(String producer, String conformance, FontCache fontCache, PageWriter converter) {
        super(producer);
        this.converter = converter;
        // Only the exact string "pdfa" turns on PDF/A.
        this.pdfA = "pdfa".equals(conformance);
        // A converter without settings gets default Options.
        if (converter != null && converter.settings == null) {
            converter.settings = new Options();
        }
    }

    // ---- document

    public void setOptions(Options options) {
        converter.settings = options;
    }

    public void startPage(PageSize size, PageMargins margins, boolean rotated, float scale, float topBreak,
                          float bottomBreak, float extraBottomBreak) throws ParseException {
        // Ends the previous page's text, saves and base transform before the next page is added.
        closePage();
        addPage(size, margins, rotated, scale, topBreak, bottomBreak, extraBottomBreak);
        // Nothing is written on the new page yet, so the cached colour is dropped.
        resetState();
        applyPageFlags(false, rotated);
    }

    /**
     * Opens the page's base transform (layout units, y down; clipped to the margins unless
     * painting the background), replacing the one opened before.
     */
    @Override
    public void applyPageFlags(boolean paintBackground, boolean turn) {
        if (currentPage == null) return;
        // Closes the base transform opened before, so only one is open at a time.
        closePage();
        currentPage.applyPageFlags(paintBackground, turn);
        baseOpen = true;
    }

    @Override
    public void closePage() {
        // Order matters: saved states pop first, then text ends, then the base transform closes; a
        // second call only repeats harmless steps.
        resetTransform();
        flushText();
        if (baseOpen) super.closePage();
        baseOpen = false;
    }

    /** What is drawn until endWatermark goes into the watermark's form stream. */
    public void beginWatermark(PdfBuilderObject mark) {
        closePage();
        // The mark must be registered before its number can name it.
        xrefTable.addObject(mark);
        if (builderObjects == null) builderObjects = new HashMap<>();
        builderObjects.put("W" + mark.objectNumber, mark);
        // Saved so endWatermark returns drawing to this page.
        pageBeforeWatermark = currentPage;
        currentPage = mark;
        applyPageFlags(false, false);
    }

    public void endWatermark() {
        closePage();
        // Drawing returns to the page that was current at beginWatermark.
        currentPage = pageBeforeWatermark;
    }

    /** The watermark annotation goes into the current page's /Annots and is written with it. */
    public void placeWatermark(PdfBuilderObject mark) {
        currentPage.addAnnotation(mark);
        mark.retained = true;
    }

    public String getCreator() {
        return getProducerString();
    }

    public void setProducer(String producer) {
        producerName = producer;
    }

    @Override
    public String getProducerString() {
        return producerName != null ? producerName : super.getProducerString();
    }

    public void setProperties(Map<?, ?> properties) {
        if (properties == null) return;
        // Keys become strings; a null value passes null to setInfo.
        for (Map.Entry<?, ?> e : properties.entrySet()) {
            setInfo(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
        }
    }

    public void addMetadata(String key, String value) {
        setInfo(key, value);
    }

    public void setTitle(String title) {
        setInfo("Title", title);
    }

    public void setPageMode(int mode) {
        // Out-of-range modes are ignored.
        if (mode >= 0 && mode < PAGE_MODES.length) catalog.put("PageMode", new PdfName(PAGE_MODES[mode]));
    }

    /** Ends the document: embeds the used font subsets, named destinations, then zoom/background/notice. */
    public void complete(double zoom, Color background, boolean clip) throws IOException {
        // The last page is closed before shared objects are written.
        closePage();
        HashMap<ObjectReference, PdfIndirectRef> refs = new HashMap<>();
        // Fonts are written at the end, after all text has recorded its glyphs for subsetting.
        for (CidFontBuilder fb : fontBuilders.values()) {
            fb.writeTo(refs);
        }
        // The name tree is written only when some destination exists.
        if (!dests.isEmpty()) {
            PdfArray names = new PdfArray(xrefTable);
            for (Map.Entry<String, PdfArray> e : dests.entrySet()) {
                names.add(new PdfString(e.getKey()));
                names.add(e.getValue());
            }
            PdfNullObject tree = new PdfNullObject(xrefTable);
            tree.put("Names", names);
            PdfNullObject nameDict = new PdfNullObject(xrefTable);
            nameDict.put("Dests", tree);
            catalog.put("Names", nameDict);
        }
        if (!outline.isEmpty()) writeOutline();
        // Only when beginStructure ran at least once; the TreeMap gives the /Nums keys in
        // ascending order.
        if (structRoot != null) {
            PdfArray nums = new PdfArray(xrefTable);
            for (Map.Entry<Integer, PdfArray> e : parentTree.entrySet()) {
                nums.add(new PdfNumber(e.getKey()));
                nums.add(e.getValue());
            }
            PdfNullObject tree = new PdfNullObject(xrefTable);
            tree.put("Nums", nums);
            structRoot.put("ParentTree", tree);
            catalog.put("StructTreeRoot", ref(structRoot));
            PdfNullObject markInfo = new PdfNullObject(xrefTable);
            markInfo.put("Marked", new PdfBoolean(true));
            catalog.put("MarkInfo", markInfo);
        }
        // Pages are stamped only when something differs from the defaults.
        if (zoom != 1d || background != null || clip) {
            stampPages(zoom, background, clip);
        }
    }

    /** PDF/A output is never encrypted. */
    public void write(OutputStream out, String password, int permissions) throws IOException {
        // PDF/A passes no password and permissions -1.
        writeEncrypted(out, pdfA ? null : password, pdfA ? -1 : permissions);
    }

    public void beginDocument() {
        resetState();
    }

    public void endDocument() {
        flushText();
    }

    public void closeDocumentPart() {
        closePage();
    }

    public void reset() {
        resetState();
    }

    // ---- graphics state

    private void op(String s) {
        // Without a page the operator is dropped; open text always ends first, so drawing
        // operators never land inside BT ... ET.
        if (currentPage == null) return;
        flushText();
        currentPage.write(s);
    }

    private static String fmt(double v) {
        return TextUtils.formatNumber(v);
    }

    private static String re(double x, double y, double w, double h) {
        // The trailing space lets a painting operator follow directly.
        return fmt(x) + " " + fmt(y) + " " + fmt(w) + " " + fmt(h) + " re ";
    }

    public void concatTransform(double[] m) {
        if (currentPage == null) return;
        flushText();
        currentPage.writeMatrix(m);
    }

    /** Drops every transform and clip set since the page's base transform. */
    public void resetTransform() {
        while (depth > 0) restoreState();
    }

    public void saveState() {
        op("q\n");
        depth++;
    }

    public void restoreState() {
        // Extra restores are ignored, so the page's base transform is never popped here.
        if (depth == 0) return;
        op("Q\n");
        depth--;
        // Q brings back the colour in effect before q, so the cached colour no longer holds.
        resetState();
    }

    /** Forgets the cached colour, so the next setColor is written again. */
    public void resetState() {
        color = null;
    }

    public void setLineWidth(float w) {
        lineWidth = w;
        // Dash patterns set later scale with this width.
        op(fmt(w) + " w\n");
    }

    public void setColor(Color2 c) {
        if (c == null) return;
        // Channels 0..255 map to 0..1: 255 becomes 1.
        String rgb = fmt(c.red / 255f) + " " + fmt(c.green / 255f) + " " + fmt(c.blue / 255f);
        // The same colour as last written emits nothing.
        if (rgb.equals(color)) return;
        // Sets fill and stroke colour alike.
        op(rgb + " rg " + rgb + " RG\n");
        color = rgb;
    }

    /** Stroke and fill opacity 0..255 through an ExtGState resource. */
    public void setAlpha(int alpha) {
        if (currentPage == null) return;
        PdfNullObject res = currentPage.getResources();
        PdfNullObject states = (PdfNullObject) res.get("ExtGState");
        if (states == null) {
            states = new PdfNullObject(xrefTable);
            res.set("ExtGState", states);
        }
        // One state per alpha value in the page resources, such as GS128, reused when present.
        String name = "GS" + alpha;
        if (states.get(name) == null) {
            PdfNullObject gs = new PdfNullObject(xrefTable);
            gs.put("Type", new PdfName("ExtGState"));
            // CA sets stroke opacity, ca fill opacity.
            gs.put("CA", new PdfReal(alpha / 255f));
            gs.put("ca", new PdfReal(alpha / 255f));
            states.set(name, gs);
        }
        op("/" + name + " gs\n");
    }

    public void setStrokeStyle(boolean dotted, boolean dashed) {
        // Dotted: dash of one width, gap of two; dashed: dashes and gaps of three widths. Width 2
        // gives dotted [2 4] 0 d.
        op(dotted ? "[" + fmt(lineWidth) + " " + fmt(2 * lineWidth) + "] 0 d\n"
                : dashed ? "[" + fmt(3 * lineWidth) + "] 0 d\n" : "[] 0 d\n");
    }

    /** A shape saves the state and clips to it; null restores the state saved before it. */
    public void setClip(Shape shape) {
        if (shape == null) {
            // restoreState also forgets the cached colour.
            restoreState();
        } else {
            saveState();
            // With clip set, drawShape ends in W n, so nothing is painted.
            drawShape(shape, true, false, null);
        }
    }

    // ---- shapes

    /** Saves the state and clips to the rectangle; the caller's restoreState ends the clip. */
    public void drawRect(int x, int y, int w, int h) {
        saveState();
        // W n clips to the rectangle without painting it.
        op(re(x, y, w, h) + "W n\n");
    }

    public void strokeRect(int x, int y, int w, int h, Color2 c) {
        setColor(c);
        op(re(x, y, w, h) + "S\n");
    }

    /** A border: x, y is the outer corner, so the stroke (centred on the path) moves in by half its width. */
    public void drawRectangle(int x, int y, int w, int h, Color2 c) {
        setColor(c);
        // A 2px line at x 10 strokes at 11, so its outer edge lies on 10; width and height are
        // unchanged.
        op(re(x + lineWidth / 2, y + lineWidth / 2, w, h) + "S\n");
    }

    public void fillRect(int x, int y, int w, int h, Color2 c) {
        setColor(c);
        op(re(x, y, w, h) + "f\n");
    }

    /** A rectangle x, y, w, h when filling, otherwise a line from (x1, y1) to (x2, y2). */
    public void paintRect(float x1, float y1, float x2, float y2, boolean fill, Color2 c) {
        setColor(c);
        op(fill ? re(x1, y1, x2, y2) + "f\n" : fmt(x1) + " " + fmt(y1) + " m " + fmt(x2) + " " + fmt(y2) + " l S\n");
    }

    public void drawShape(Shape shape, boolean clip, boolean fill, Color2 c) {
        setColor(c);
        StringBuilder sb = new StringBuilder();
        double[] p = new double[6];
        // Last end point, needed to turn quadratic segments into cubic ones.
        double lx = 0, ly = 0;
        PathIterator it = shape.getPathIterator(null);
        boolean evenOdd = it.getWindingRule() == PathIterator.WIND_EVEN_ODD;
        for (; !it.isDone(); it.next()) {
            switch (it.currentSegment(p)) {
                case PathIterator.SEG_MOVETO:
                    sb.append(fmt(p[0])).append(' ').append(fmt(p[1])).append(" m\n");
                    lx = p[0];
                    ly = p[1];
                    break;
                case PathIterator.SEG_LINETO:
                    sb.append(fmt(p[0])).append(' ').append(fmt(p[1])).append(" l\n");
                    lx = p[0];
                    ly = p[1];
                    break;
                case PathIterator.SEG_QUADTO:
                    // quadratic to cubic: control points at 2/3 of the way to the quad control point
                    sb.append(fmt(lx + 2 * (p[0] - lx) / 3)).append(' ').append(fmt(ly + 2 * (p[1] - ly) / 3)).append(' ')
                            .append(fmt(p[2] + 2 * (p[0] - p[2]) / 3)).append(' ').append(fmt(p[3] + 2 * (p[1] - p[3]) / 3))
                            .append(' ').append(fmt(p[2])).append(' ').append(fmt(p[3])).append(" c\n");
                    lx = p[2];
                    ly = p[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    for (int i = 0; i < 6; i++) sb.append(fmt(p[i])).append(' ');
                    sb.append("c\n");
                    lx = p[4];
                    ly = p[5];
                    break;
                default:
                    // SEG_CLOSE closes the current subpath.
                    sb.append("h\n");
            }
        }
        // Clip wins over fill; with neither, the path is stroked.
        sb.append(clip ? (evenOdd ? "W* n\n" : "W n\n") : fill ? (evenOdd ? "f*\n" : "f\n") : "S\n");
        op(sb.toString());
    }

    /** stroke: outline (closed when closeOrClip); otherwise clip (closeOrClip) or fill. */
    public void drawPolygon(int[] x, int[] y, int n, boolean stroke, boolean closeOrClip) {
        // With no points, nothing is written.
        if (n < 1) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(x[i]).append(' ').append(y[i]).append(i == 0 ? " m\n" : " l\n");
        // Stroke closes with s or stays open with S; otherwise h W n clips and f fills.
        sb.append(stroke ? (closeOrClip ? "s\n" : "S\n") : (closeOrClip ? "h W n\n" : "f\n"));
        op(sb.toString());
    }

    /**
     * Rounded box x, y, w, h with corner radii rx/ry (top-left, top-right, bottom-right,
     * bottom-left; ry null = rx). side 5 is the whole outline, 1..4 (or 2xx/4xx) the top, right,
     * bottom or left border with half of each adjacent corner; dx, dy shift the box. polyLine
     * clips what follows to the box until restoreState, as drawRect does.
     */
    public void drawPath(int x, int y, int w, int h, int side, int[] rx, int[] ry, int dx, int dy, boolean fill,
                         int top, int bottom, boolean closePath, boolean polyLine) {
        // Saves before clipping, so the caller's restoreState ends the clip.
        if (polyLine) saveState();
        // A null colour keeps the colour already set.
        drawShape(roundedPath(x, y, w, h, side, rx, ry, dx, dy, lineWidth), polyLine, fill, null);
    }

    /** The path drawPath draws with a stroke of the given width; page images draw it too. */
    public static Path2D roundedPath(int x, int y, int w, int h, int side, int[] rx, int[] ry, int dx, int dy,
                                     float lineWidth) {
        // Missing vertical radii reuse the horizontal ones, giving circular corners.
        if (ry == null) ry = rx;
        // dx, dy -1: x, y is the outer corner of a border, so the stroke moves in by half its width
        double bx = x + (dx < 0 ? lineWidth / 2 : dx), by = y + (dy < 0 ? lineWidth / 2 : dy);
        // One box of 2rx by 2ry per corner, clockwise from top-left; angles are set below.
        Arc2D[] c = {
                new Arc2D.Double(bx, by, 2 * rx[0], 2 * ry[0], 0, 0, Arc2D.OPEN),
                new Arc2D.Double(bx + w - 2 * rx[1], by, 2 * rx[1], 2 * ry[1], 0, 0, Arc2D.OPEN),
                new Arc2D.Double(bx + w - 2 * rx[2], by + h - 2 * ry[2], 2 * rx[2], 2 * ry[2], 0, 0, Arc2D.OPEN),
                new Arc2D.Double(bx, by + h - 2 * ry[3], 2 * rx[3], 2 * ry[3], 0, 0, Arc2D.OPEN)};
        Path2D.Double path = new Path2D.Double();
        // Values above 5 use their hundreds digit: 205 gives side 2.
        int s = side > 5 ? side / 100 : side;
        // 5, 0 or a negative side draws the whole outline.
        if (s == 5 || s < 1) {
            for (int i = 0; i < 4; i++) {
                // Corner i turns from 180 - 90i by -90 degrees: top-left 180 to 90, top-right 90
                // to 0, and so on.
                c[i].setAngleStart(180 - 90 * i);
                c[i].setAngleExtent(-90);
                // Arcs after the first connect, so the outline is one subpath.
                path.append(c[i], i > 0);
            }
            path.closePath();
        } else {
            // side 1 joins corners 0 and 1, side 2 corners 1 and 2, and so on
            Arc2D a = c[s - 1], b = c[s % 4];
            // The first corner draws its second half, the next corner its first half.
            a.setAngleStart(180 - 90 * (s - 1) - 45);
            a.setAngleExtent(-45);
            b.setAngleStart(180 - 90 * s);
            b.setAngleExtent(-45);
            path.append(a, false);
            // Connecting the two half corners adds the straight edge between them.
            path.append(b, true);
        }
        return path;
    }

    public void drawBorder(CssStyle.TextAlign style, boolean outside) {
        // a paragraph border mark has no geometry on a PDF page; it only ends the pending text
        flushText();
    }

    // ---- images

    private ImageXObject image(RasterImage img) {
        // Each image object is converted and registered only once.
        return images.computeIfAbsent(img, i -> new ImageXObject(xrefTable, i));
    }

    /** Radial gradient over the rectangle. */
    public void drawElement(PatternFill fill, int x, int y, int w, int h) {
        if (currentPage == null) return;
        // Pattern names count up over the whole document, so they never repeat on a page.
        String name = "P" + ++patternCount;
        currentPage.addShadingPattern(name, fill, x, y, w, h);
        op("/Pattern cs /" + name + " scn " + re(x, y, w, h) + "f\n");
        // The pattern colour space replaces the cached RGB, so the next setColor writes again.
        color = null;
    }

    /** Fills the area x, y, w, h with image tiles starting at offset (offX, offY). */
    public void drawImage(RasterImage img, int x, int y, int w, int h, int offX, int offY, int unused,
                          boolean inLink) {
        if (currentPage == null || img == null) return;
        String name = currentPage.addTilingPattern("P" + ++patternCount, image(img), x, y, offX, offY);
        op("/Pattern cs /" + name + " scn " + re(x, y, w, h) + "f\n");
        color = null;
    }

    /** Places the image in the box x, y, w, h; a link target adds a link area over it. */
    public void drawLinkedImage(RasterImage img, int x, int y, int w, int h, int valign, String link, String name,
                                String id, boolean inLink, String txt, boolean asVector) {
        if (currentPage == null || img == null) return;
        ImageXObject xo = image(img);
        currentPage.addXObject(xo, xo.reference, xo.resourceName);
        // Image space is the unit square: scaling by w and -h and moving to y + h keeps the image
        // upright in y-down space.
        op("q " + w + " 0 0 " + (-h) + " " + x + " " + (y + h) + " cm /" + xo.resourceName + " Do Q\n");
        // A link wins over the name when both are given.
        String target = link != null ? link : name;
        if (target != null) linkArea(x, y, w, h, target, null, currentTransform());
    }

    public void addImageBox(ClipRect pos, CachedImage image, String link, String anchor) {
        if (link != null) addLink(pos, link, null, null, currentTransform(), false);
        if (anchor != null) addAnchor(pos, anchor);
    }

    // ---- text

    public void setFont(FontHolder f) {
        font = f;
        // The font is kept even without a page; text adds it to the page later.
        if (f == null || currentPage == null) return;
        CidFontBuilder fb = fontBuilders.get(f);
        if (fb == null) {
            // One CID font builder per font for the whole document, registered on first use.
            fb = new CidFontBuilder(xrefTable, f, false, false, pdfA);
            xrefTable.addObject(fb);
            fontBuilders.put(f, fb);
        }
        currentPage.addFont(fb);
    }

    /** Glyph ids of the text as a hex string; the glyphs are recorded for subsetting. */
    private static String glyphHex(FontHolder f, String s) {
        StringBuilder sb = new StringBuilder("<");
        // Four hex digits per code point, a two-byte glyph id: glyph 3 gives 0003.
        s.codePoints().forEach(cp -> sb.append(String.format("%04X", f.glyphId(cp))));
        return sb.append('>').toString();
    }

    /** Draws the text with its baseline at (x, y); an active link target adds a link area. */
    private void text(float x, float y, String s) {
        if (font == null || s == null || s.isEmpty() || currentPage == null) return;
        // Adds the font to this page's resources; it may have been set on an earlier page.
        setFont(font);
        float size = font.size;
        String hex = glyphHex(font, s);
        // Consecutive strings share one BT ... ET object.
        if (!inText) {
            currentPage.write("BT\n");
            inText = true;
        }
        // the text matrix flips y back, so glyphs stand upright in the y-down page space
        currentPage.write("/" + fontBuilders.get(font).getName() + " " + fmt(size) + " Tf 1 0 0 -1 " + fmt(x) + " "
                + fmt(y) + " Tm " + hex + " Tj\n");
        if (linkTarget != null) {
            // The link covers from one font size above the baseline, 1.2 sizes high: size 10 at y
            // 100 spans 90 to 102.
            linkArea(x, y - size, font.stringWidth(s, false), size * 1.2f, linkTarget, null, currentTransform());
        }
    }

    public void drawString(int x, int y, String s) {
        text(x, y, s);
    }

    public void drawStringAt(float x, float y, String s) {
        text(x, y, s);
    }

    /** Text at the current origin. */
    public void drawText(int callsCount, String text, String cssCode, Node node) throws ParseException {
        text(0, 0, text);
    }

    public void addTextLine(float y, String line) {
        text(0, y, line);
    }

    /** Ends a pending BT ... ET text object. */
    public void flushText() {
        if (!inText) return;
        inText = false;
        currentPage.write("ET\n");
    }

    public void closeTextBlock() {
        flushText();
    }

    public void setTextName(String name) {
        // Written as a PDF comment; it draws nothing.
        if (name != null) op("% " + name + "\n");
    }

    public void setTextEncoding(boolean identity) {
        flushText();
    }

    /** Text render mode: fill, or invisible (3) for text that is only searchable. */
    public void setTextVisible(boolean visible, int flags) {
        op(visible ? "0 Tr\n" : "3 Tr\n");
    }

    public void setNoBreak(boolean noBreak) {
        flushText();
    }

    /** Form field drawn as its appearance: the value text inside the field box. */
    public void drawTextBlock(int kind, ClipRect pos, String text, String name, boolean interspace, List<?> children,
                              boolean wordWrap, boolean breakWord, int breakAlign, int justify,
                              AffineTransform transform, FontHolder fm, String maxWidth, String style, String color) {
        // The caller's font returns at the end; fm stays in this page's resources.
        FontHolder previous = font;
        setFont(fm);
        // A null colour draws the frame in the colour already set.
        strokeRect((int) pos.x, (int) pos.y, (int) pos.width, (int) pos.height, null);
        float size = fm.size;
        // a textarea (kind 7) runs its lines down from the top; other fields centre their one line
        String[] lines = kind == 7 ? text.split("\n", -1) : new String[]{text};
        // Textarea line i has its baseline at top + 1 + size × (1.2i + 1), so size 10 gives 11,
        // 23, 35; a single line at height 20, size 10 gets 13.5.
        for (int i = 0; i < lines.length; i++)
            text(pos.x + 2, kind == 7 ? pos.y + 1 + size * (1.2f * i + 1) : pos.y + (pos.height + size * 0.7f) / 2, lines[i]);
        font = previous;
    }

    public String drawTextRotated(float x, float y, PageSize size, float scale, float height, float min, float angle,
                                  boolean indent, boolean rise) {
        AffineTransform t = new AffineTransform();
        // a is the sine and b the cosine of the rotation matrix [b a -a b].
        double a = Math.sin(Math.toRadians(angle)), b = Math.cos(Math.toRadians(angle));
        t.translate(x, y);
        t.scale(scale, scale);
        t.concatenate(new AffineTransform(b, a, -a, b, 0, 0));
        t.scale(min, min);
        double[] m = new double[6];
        t.getMatrix(m);
        // Earlier transforms are dropped, then saved, so the caller's restoreState undoes the
        // rotation.
        resetTransform();
        saveState();
        concatTransform(m);
        CidFontBuilder fb = fontBuilders.get(font);
        // Resource name of the current font, or null if none was set.
        return fb != null ? fb.getName() : null;
    }

    public void drawHtmlBlock(Color2 c, boolean rightWing, float x, float y, int a, int b, int w, int h,
                              String orientation, String text, String keywords) {
        setColor(c);
        text(x, y, text);
    }

    public void drawTextBox(Canvas.BoxKind kind, String typeName, float x, float y, String options, String text) {
        text(x, y, text);
    }

    public void drawRtfBlock(RtfCell[] cells, Color2 c, boolean paragraph, boolean simpleText, boolean textMode,
                             String charset, float width, float x, String text, String link) {
        setColor(c);
        text(x, 0, text);
    }

    public void drawRtfText(Canvas.BoxKind kind, boolean textMode, float width, String text, float x, float y,
                            String options, String keywords) {
        text(x, y, text);
    }

    public void drawCell(boolean place, int d, int bottom, int x, int y, float round, Color2 border, String text,
                         float type, float fx, String place1, String padding) {
        setColor(border);
        text(x, y, text);
    }

    public void drawTextCell(boolean rtf, String text, float width, float x, String options, String keywords) {
        text(x, 0, text);
    }

    public void drawTextIndexed(String text, float size, float width, int frames, String tx, String style) {
        text(0, 0, text);
    }

    public void drawTextBoxed(String path, boolean checked, String value, float size, float x, int type, String tag,
                              String context) {
        text(x, size, value);
    }

    public void beginForm() {
        flushText();
    }

    public void drawFormField(boolean indent, int w, int h, String context, float x, float y, String link,
                              String align) {
        op(re(x, y, w, h) + "S\n");
    }

    public void drawFormText(int width, boolean hidden, String text, int options, String obj, float x, float y,
                             String type, String flags) {
        if (!hidden) text(x, y, text);
    }

    public boolean drawLinkedText(String text, int flags, float x, float y, String align, String spacing) {
        text(x, y, text);
        return true;
    }

    // ---- links and destinations

    private AffineTransform currentTransform() {
        return converter != null ? converter.getTransform() : new AffineTransform();
    }

    private PdfArray rect(float x, float y, float w, float h, AffineTransform t) {
        // A rotated area gets the bounding box of its transformed corners.
        Rectangle2D r = t.createTransformedShape(new Rectangle2D.Float(x, y, w, h)).getBounds2D();
        PdfArray a = new PdfArray(xrefTable);
        a.add(new PdfReal(currentPage.toPdfX((float) r.getMinX())));
        // Min x pairs with max y: with y growing down, this is the lower-left corner /Rect lists
        // first.
        a.add(new PdfReal(currentPage.toPdfY((float) r.getMaxY())));
        a.add(new PdfReal(currentPage.toPdfX((float) r.getMaxX())));
        a.add(new PdfReal(currentPage.toPdfY((float) r.getMinY())));
        return a;
    }

    /** Link annotation: "#name" goes to a named destination, anything else is a URI. */
    private void linkArea(float x, float y, float w, float h, String anchor, URL base, AffineTransform t) {
        if (currentPage == null || anchor == null || anchor.isEmpty()) return;
        PdfNullObject annot = new PdfNullObject(xrefTable);
        annot.put("Type", new PdfName("Annot"));
        annot.put("Subtype", new PdfName("Link"));
        annot.put("Rect", rect(x, y, w, h, t));
        PdfArray border = new PdfArray(xrefTable);
        // Border [0 0 0]: the link has no visible frame.
        for (int i = 0; i < 3; i++) border.add(new PdfNumber(0));
        annot.put("Border", border);
        if (anchor.startsWith("#")) {
            // The # is stripped; the rest must match a name given to addAnchor or addDestination.
            annot.put("Dest", new PdfString(anchor.substring(1)));
        } else {
            String uri = anchor;
            try {
                // Relative links resolve against base; a malformed result keeps the link as given.
                if (base != null) uri = new URL(base, anchor).toString();
            } catch (MalformedURLException ignored) { // keeps the link text as it is
            }
            PdfNullObject action = new PdfNullObject(xrefTable);
            action.put("S", new PdfName("URI"));
            action.put("URI", new PdfString(uri));
            annot.put("A", action);
        }
        xrefTable.addObject(annot);
        currentPage.getAnnotations().add(new PdfIndirectRef(annot.reference, xrefTable));
    }

    public void addLink(ClipRect pos, String anchor, URL base, String target, AffineTransform transform,
                        boolean inLink) {
        if (pos != null) linkArea(pos.x, pos.y, pos.width, pos.height, anchor, base, transform);
    }

    /** A file attachment annotation over the area, with the file embedded. */
    public void addFileAttachment(ClipRect pos, byte[] data, String name, String desc, AffineTransform t) {
        Rectangle2D r = t.createTransformedShape(new Rectangle2D.Float(pos.x, pos.y, pos.width, pos.height)).getBounds2D();
        if (currentPage != null) currentPage.addFileAttachment(name, desc,
                new ClipRect((float) r.getX(), (float) r.getY(), (float) r.getWidth(), (float) r.getHeight()), data);
    }

    /** Named destination at the top-left corner of the box. */
    public void addAnchor(ClipRect pos, String name) {
        if (currentPage == null || pos == null || name == null) return;
        PdfArray r = rect(pos.x, pos.y, pos.width, pos.height, currentTransform());
        // XYZ left top zoom: left and top come from the PDF rectangle, and zoom 0 keeps the
        // viewer's zoom.
        PdfArray dest = pageDest("XYZ");
        dest.add(r.get(0));
        dest.add(r.get(3));
        dest.add(new PdfNumber(0));
        // A repeated name replaces the earlier destination.
        dests.put(name, dest);
    }

    /** Named destination showing the whole current page. */
    public void addDestination(String name, String id) {
        if (currentPage == null || name == null) return;
        dests.put(name, pageDest("Fit"));
    }

    /** An outline entry (bookmark) at the given level to the current page. */
    public void addBookmark(int level, String title) {
        if (currentPage == null) return;
        PdfNullObject item = new PdfNullObject(xrefTable);
        xrefTable.addObject(item);
        item.put("Title", new PdfString(title));
        // Bookmarks fit the whole page; the position on the page is not kept.
        item.put("Dest", pageDest("Fit"));
        // Kept in call order; writeOutline builds the tree at the end.
        outline.add(new Object[]{level, item});
    }

    private PdfArray pageDest(String fit) {
        PdfArray dest = new PdfArray(xrefTable);
        dest.add(new PdfIndirectRef(currentPage.reference, xrefTable));
        dest.add(new PdfName(fit));
        return dest;
    }

    /** Links the outline entries into a tree: each entry goes under the last one of a lower level. */
    private void writeOutline() {
        PdfNullObject root = new PdfNullObject(xrefTable);
        xrefTable.addObject(root);
        root.put("Type", new PdfName("Outlines"));
        // open[l] is the last entry at level l; slot 0 holds the root, levels 1 to 6 are used.
        Object[][] open = new Object[8][];
        open[0] = new Object[]{0, root};
        IdentityHashMap<PdfNullObject, PdfNullObject> lastChild = new IdentityHashMap<>();
        IdentityHashMap<PdfNullObject, Integer> count = new IdentityHashMap<>();
        for (Object[] entry : outline) {
            // Levels clamp to 1..6: 0 becomes 1, 9 becomes 6.
            int level = Math.max(1, Math.min(6, (Integer) entry[0]));
            PdfNullObject item = (PdfNullObject) entry[1], parent = root;
            // The parent is the nearest open entry above; levels 1 then 3 put the 3 under the 1.
            for (int l = level - 1; l >= 0; l--) {
                if (open[l] != null) {
                    parent = (PdfNullObject) open[l][1];
                    break;
                }
            }
            item.put("Parent", ref(parent));
            // The parent's previous last child becomes this entry's /Prev.
            PdfNullObject previous = lastChild.put(parent, item);
            if (previous == null) parent.put("First", ref(item));
            else {
                previous.put("Next", ref(item));
                item.put("Prev", ref(previous));
            }
            parent.put("Last", ref(item));
            // Each parent's /Count is the number of entries placed directly under it.
            count.merge(parent, 1, Integer::sum);
            open[level] = entry;
            // A new entry closes deeper levels, so later deeper entries attach to it and not to an
            // older sibling's child.
            for (int l = level + 1; l < open.length; l++) open[l] = null;
        }
        for (Map.Entry<PdfNullObject, Integer> e : count.entrySet()) e.getKey().put("Count", new PdfNumber(e.getValue()));
        catalog.put("Outlines", ref(root));
    }

    private PdfIndirectRef ref(PdfNullObject o) {
        // Refers by object number, so the object must be registered first.
        return new PdfIndirectRef(o.objectNumber, xrefTable);
    }

    /**
     * Opens a structure element of the role under the open one, or an artifact for a null role (or
     * inside an artifact), and starts its marked content. HTML names map to PDF roles; the body,
     * painted once a page, is a part of the document.
     */
    public void beginStructure(String role) {
        if (currentPage == null) return;
        if (structRoot == null) {
            structRoot = new PdfNullObject(xrefTable);
            xrefTable.addObject(structRoot);
            structRoot.put("Type", new PdfName("StructTreeRoot"));
            structRoot.put("K", new PdfArray(xrefTable));
            PdfNullObject roles = new PdfNullObject(xrefTable);
            // HTML names map to standard roles; other roles are written as given.
            String[] map = {"BODY", "Part", "DIV", "Div", "A", "Link", "IMG", "Figure"};
            for (int i = 0; i < map.length; i += 2) roles.put(map[i], new PdfName(map[i + 1]));
            structRoot.put("RoleMap", roles);
            // A single Document element sits at the top of all structure.
            structDocument = structElement("Document", structRoot);
        }
        PdfNullObject parent = openElements.isEmpty() ? structDocument : openElements.get(openElements.size() - 1);
        // A null role, or anything inside an artifact (null parent), opens an artifact entry.
        openElements.add(role != null && parent != null ? structElement(role, parent) : null);
        markContent();
    }

    private PdfNullObject structElement(String role, PdfNullObject parent) {
        PdfNullObject element = new PdfNullObject(xrefTable);
        xrefTable.addObject(element);
        element.put("Type", new PdfName("StructElem"));
        element.put("S", new PdfName(role));
        element.put("P", ref(parent));
        element.put("Pg", new PdfIndirectRef(currentPage.reference, xrefTable));
        element.put("K", new PdfArray(xrefTable));
        ((PdfArray) parent.get("K")).add(ref(element));
        return element;
    }

    /** Closes the element opened last; what follows belongs to its parent again. */
    public void endStructure() {
        if (currentPage == null) return;
        // Each call must match an earlier beginStructure; with nothing open it throws
        // IndexOutOfBoundsException.
        openElements.remove(openElements.size() - 1);
        markContent();
    }

    /**
     * Ends the marked content written before and starts the one of the open element: a new MCID,
     * listed in the element's /K and in the page's parent tree entry, or an artifact.
     */
    private void markContent() {
        // Marked content never nests here: the previous run ends before the next begins.
        if (marked) op("EMC\n");
        marked = !openElements.isEmpty();
        if (!marked) return;
        PdfNullObject element = openElements.get(openElements.size() - 1);
        if (element == null) {
            // Artifact content stays out of the structure tree.
            op("/Artifact BMC\n");
            return;
        }
        // MCIDs count from 0 per page: the owner array's length is the next one, so a page's third
        // run gets 2.
        PdfArray owners = parentTree.get(currentPage.structParent);
        if (owners == null) {
            owners = new PdfArray(xrefTable);
            parentTree.put(currentPage.structParent, owners);
        }
        op(element.get("S") + " <</MCID " + owners.size() + ">> BDC\n");
        ((PdfArray) element.get("K")).add(new PdfNumber(owners.size()));
        // The index in owners equals the MCID, which is how the parent tree finds the element.
        owners.add(ref(element));
    }

    /** Text and images drawn until endLink get link areas to the target. */
    public void beginLink(String link, float width, float height, String type, String style) {
        // Links are not stacked: a new target replaces the current one, and endLink clears it.
        linkTarget = link;
    }

    public void endLink() {
        linkTarget = null;
    }
}
