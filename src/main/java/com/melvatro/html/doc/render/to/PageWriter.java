/*
 * Turns the renderer's drawing calls into calls on a PdfBuilder, and then writes the finished PDF
 * to a stream. The builder is created lazily, by startPage, createWatermark or drawTextRotated. A
 * few methods (flushText, saveState, restoreState, concatTransform, setPageScale, setPageMode,
 * reset) check for a missing builder, so they can run before any page exists. Most other drawing
 * methods use the builder directly, so a page must be started first. Alongside the builder the
 * writer keeps its own copy of the current transform with a save stack, a cached stroke style, two
 * anchor-name sets and an inLink flag. write() must come last, because it stamps the document info
 * and completes the builder.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedImage;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.img.RasterImage;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.render.Node;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.util.ClipRect;
import com.melvatro.html.doc.util.TagNode;
import com.melvatro.pdf.builder.PdfBuilder;
import com.melvatro.pdf.builder.PdfBuilderObject;
import com.melvatro.pdf.parser.ParseException;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.rtf.RtfCell;
import com.melvatro.util.Options;
import com.melvatro.util.Output;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class PageWriter extends Painter {

    /**
     * Stays null until openBuilder or drawTextRotated creates it. Callers that reach a method
     * without a null check before a page has started will fail.
     */
    public PdfBuilder pdfBuilder;
    /**
     * Starts as opaque black. setTextColor may store null here even though it never forwards null
     * to the builder.
     */
    private Color2 textColor = new Color2(0, 0, 0);
    private FontCache fontCache;
    /**
     * Names that links point at, stored without a leading '#'. Created on first use, and null
     * counts as empty for the lookups.
     */
    private HashSet<String> internalAnchors;
    /**
     * Names registered as existing anchors, stored exactly as given. Like internalAnchors, it is
     * created lazily.
     */
    private HashSet<String> anchors;
    private String encryptionPassword;

    /**
     * Stays at -1 until setEncryptionMode runs. It is handed to the builder together with the
     * password in write().
     */
    private int encryptionMode = -1;

    private boolean streamCompression;
    private boolean documentMode;
    /**
     * These three fields remember the last stroke style sent, so that setStrokeStyle only calls
     * the builder when the style or the line width actually changes.
     */
    private boolean strokeDashed;
    private boolean strokeDotted;
    private float lastLineWidth;
    private FontHolder currentFont;
    /**
     * Mirrors the transform applied to the builder, so that text blocks, links and attachments get
     * a matching matrix. It is cloned onto the states stack by saveState.
     */
    private AffineTransform transform = new AffineTransform();
    private String conformance;
    /**
     * True only when conformance equals "pdfa" exactly, because equals is case-sensitive. It turns
     * off isDrawable and makes setEncryptionMode add a status message.
     */
    private boolean pdfA;
    /**
     * Set by beginLink and cleared by endLink. It is passed to image and link calls, and it blocks
     * drawLinkedText and setNoBreak while a link is open.
     */
    boolean inLink;

    public void setOutputSettings(Output.Settings outputSettings) {
        this.outputSettings = outputSettings;
    }

    public Output.Settings outputSettings;

    /**
     * The two offsets passed to super are fixed at zero. No builder is created here, so options
     * and the page mode reach it later, in openBuilder.
     */
    public PageWriter(MELVATRO parent, DocumentRenderer doc, String conformance, float width, float height,
                      boolean rotated, FontCache fontCache, Vector<StatusMessage> messages, Options options) {
        super(parent, doc, width, height, 0, 0, messages);
        setRotated(rotated);
        this.fontCache = fontCache;
        this.conformance = conformance;
        pdfA = "pdfa".equals(conformance);
        settings = options;
    }

    public void setEncryptionPassword(String encryptionPassword) {
        this.encryptionPassword = encryptionPassword;
    }

    /**
     * Under PDF/A a status message is queued, but the mode is still stored. A missing password is
     * replaced with a fixed placeholder, so write() never receives a null password once a mode has
     * been set.
     */
    public void setEncryptionMode(int encryption) {
        if (pdfA) {
            messages.add(StatusMessage.getMessage(0, null));
        }
        encryptionMode = encryption;
        if (null == encryptionPassword)
            encryptionPassword = "empty";
    }

    @Override
    public boolean isDrawable() {
        // A PDF/A writer reports itself as not drawable even while it is active.
        return active && !pdfA;
    }

    /**
     * Computes the same page size, margins and content height as startPage, but never creates or
     * touches the builder.
     */
    @Override
    public void openPage(int page, PageSize forcePageSize, DocumentRenderer doc,
                         float scale, int top, int height, float topBreak,
                         float bottomBreak, float extraBottomBreak) {
        // Rotated pages ignore the break offsets. They are zeroed before super sees them, so the
        // content height covers the whole printable area.
        if (rotated) {
            topBreak = bottomBreak = extraBottomBreak = 0f;
        }
        prepareState();
        super.startPage(page, forcePageSize, doc, scale, top, height, topBreak,
                bottomBreak, extraBottomBreak);
        pageNumber = page;
        // A forced page size takes priority over the size the document gives for this page.
        pageSize = forcePageSize != null ? forcePageSize : doc.getPageSize(page, getPageCount());
        pageScale = scale;
        setPageScale(scale);
        pageMargins = doc.getMargins(page, getPageCount());
        if (rotated) {
            pageSize = pageSize.rotate();
            pageMargins = pageMargins.rotate();
            contentHeight = (pageSize.height - pageMargins.top - pageMargins.bottom) / scale;
        } else {
            // Example: height 842, top and bottom margins 36 each, scale 2, top break 10, bottom
            // break 5 and extra 0 give (842 - 72) / 2 - 15 = 370. The breaks are subtracted after
            // the division, so they are in scaled units.
            contentHeight = (pageSize.height - pageMargins.top - pageMargins.bottom) / scale -
                    topBreak - bottomBreak - extraBottomBreak;
        }
    }

    @Override
    public void startPage(int page, PageSize forcePageSize, DocumentRenderer doc,
                          float scale, int top, int height, float topBreak,
                          float bottomBreak, float extraBottomBreak) {
        if (rotated) {
            topBreak = bottomBreak = extraBottomBreak = 0f;
        }
        prepareState();
        super.startPage(page, forcePageSize, doc, scale, top, height, topBreak,
                bottomBreak, extraBottomBreak);
        pageNumber = page;
        // The builder must exist before setPageScale runs, because setPageScale only forwards the
        // scale to an existing builder.
        openBuilder();
        pageSize = forcePageSize != null ? forcePageSize
                : doc.getPageSize(page, getPageCount());
        pageScale = scale;
        setPageScale(scale);
        pageMargins = doc.getMargins(page, getPageCount());
        if (rotated) {
            pageSize = pageSize.rotate();
            pageMargins = pageMargins.rotate();
            contentHeight = (pageSize.height - pageMargins.top - pageMargins.bottom) / scale;
        } else {
            contentHeight = (pageSize.height - pageMargins.top - pageMargins.bottom) / scale -
                    topBreak - bottomBreak - extraBottomBreak;
        }
        // The builder's ParseException is rethrown unchecked, because the overridden signature
        // declares no checked exception. The wrapping compiles only because ParseException is an
        // IOException.
        try {
            pdfBuilder.startPage(pageSize, pageMargins, rotated, scale,
                    topBreak, bottomBreak, extraBottomBreak);
        } catch (ParseException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Builds the PdfBuilder only once. It applies any options and then replays the stored
     * pageMode, so a mode set before the builder existed still takes effect.
     */
    private void openBuilder() {
        if (pdfBuilder == null) {
            pdfBuilder = new PdfBuilder("0.0.1", conformance, fontCache, this);
            if (null != getOptions()) {
                pdfBuilder.setOptions(getOptions());
            }
            setPageMode(pageMode);
        }
    }

    /**
     * A floating element is drawn once, until endFloatingElement, into a watermark annotation
     * placed x, y points from the page corner, turned by angle and scaled by factor. Media "print"
     * alone hides it on screen (/F 36), "screen" alone keeps it out of print (/F 0).
     */
    public PdfBuilderObject createWatermark(int x, int y, PageSize size, float scale, float opacity, float factor,
                                            float angle, boolean print, boolean screen) {
        // A watermark may be the first thing drawn, so the builder is opened here. floatingDepth
        // is raised here, and endFloatingElement later closes the watermark.
        openBuilder();
        floatingDepth++;
        // Example of the two visibility flags: print true and screen false give (true, false).
        // Both false give (true, true), so the mark shows in print and on screen.
        PdfBuilderObject mark = new PdfBuilderObject(pdfBuilder.xrefTable, size, scale, false, x, y, angle, factor,
                print || !screen, screen || !print, pdfBuilder);
        pdfBuilder.beginWatermark(mark);
        // Opacity is set after beginWatermark, so the alpha applies to the watermark's content.
        setAlpha(opacity);
        return mark;
    }

    @Override
    public void endFloatingElement() {
        // The base class finishes its floating state before the builder closes the watermark
        // content.
        super.endFloatingElement();
        pdfBuilder.endWatermark();
    }

    public void placeWatermark(PdfBuilderObject mark, boolean marginless, String text) {
        pdfBuilder.placeWatermark(mark);
    }

    @Override
    public final void concatTransform(AffineTransform transform) {
        // The local copy is updated before the null check, so getTransform stays accurate even
        // when no builder exists yet.
        this.transform.concatenate(transform);
        double[] d = new double[6];
        transform.getMatrix(d);
        final PdfBuilder pdfBuilder = this.pdfBuilder;
        if (pdfBuilder == null) return;
        pdfBuilder.concatTransform(d); // A, B, C, D, E, F
    }

    @Override
    public void paintTag(TagNode node, CustomTag tag, float width, float height) {
        // Tag painting is switched off while the custom tag draws into its own TagGraphics, and
        // switched back on afterwards.
        setTagPainting(false);
        TagGraphics graphics = new TagGraphics(this, fontCache, width, height);
        tag.paint(node.getTagName(), node.getAttributes(), width, height,
                node.getBaseUrl(), node.getContext(), graphics);
        setTagPainting(true);
    }

    @Override
    public void closePage() {
        pdfBuilder.closePage();
    }

    @Override
    public void beginStream() {
        // The first argument of applyPageFlags is true for a stream and for a stroke width, and
        // false for a fill width. All three calls mark the writer active.
        pdfBuilder.applyPageFlags(true, rotated);
        setActive(true);
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        this.lineWidth = strokeWidth;
        pdfBuilder.applyPageFlags(true, false);
        setActive(true);
    }

    @Override
    public void setFillWidth(float fillWidth) {
        this.lineWidth = fillWidth;
        pdfBuilder.applyPageFlags(false, rotated);
        setActive(true);
    }

    @Override
    public void reset() {
        // Puts the builder back to a line width of 1 and black, if a builder exists. The writer is
        // always marked inactive.
        if (null != pdfBuilder) {
            pdfBuilder.resetState();
            pdfBuilder.setLineWidth(1f);
            pdfBuilder.setColor(Color2.fromRgb(0));
        }
        setActive(false);
    }

    public float getZoomFactor() {
        return zoomFactor;
    }

    public void setZoom(float zoom) {
        // Unlike setPageScale, this does not forward the new scale to the builder.
        this.pageScale = this.zoomFactor = zoom;
    }

    public void setPageScale(float newScale) {
        if (null != pdfBuilder) pdfBuilder.setScale(newScale);
        pageScale = newScale;
    }

    public float getPageScale() {
        return pageScale;
    }

    public void write(OutputStream out) throws IOException {

        String creator = pdfBuilder.getCreator();

        try {
            // A system property can replace the builder's default creator. Catching Throwable
            // keeps the default if reading the property fails, for example because of a
            // SecurityException.
            creator = System.getProperty("melvatro.creator.application", creator);
        } catch (Throwable ignored) { // falls back to the default creator
        }
        pdfBuilder.setProperties(properties);
        pdfBuilder.setInfo("Author", author);
        pdfBuilder.setInfo("Title", title);
        pdfBuilder.setInfo("Keywords", keywords);
        pdfBuilder.setInfo("Subject", subject);
        pdfBuilder.setInfo("Creator", creator);
        // The producer entry receives the same value as the Creator entry.
        pdfBuilder.setProducer(creator);
        // The builder is completed even when out is null, so write(null) finishes the document
        // without emitting any bytes.
        pdfBuilder.complete(1d, null, false);
        if (null != out) {
            pdfBuilder.write(out, encryptionPassword, encryptionMode);
        }
    }

    public PdfDocument getPdfWriter() {
        return pdfBuilder;
    }

    @Override
    public Color2 getTextColor() {
        return textColor;
    }

    @Override
    public void setTextColor(Color2 textColor) {
        this.textColor = textColor;
        if (null == textColor) return;
        // A null color is stored but not forwarded. The builder keeps its previous color while
        // getTextColor returns null.
        pdfBuilder.setColor(textColor);
    }

    @Override
    public void drawImageRegion(PatternFill image, int x, int y, int w, int h) {
        pdfBuilder.drawElement(image, x, y, w, h);
    }

    @Override
    public void drawImageScaled(RasterImage image, int x, int y, int w, int h, int offsetX, int offsetY,
                                int mode) {
        pdfBuilder.drawImage(image, x, y, w, h, offsetX, offsetY, mode, inLink);
    }

    @Override
    public void drawRect(int x, int y, int w, int h) {
        pdfBuilder.drawRect(x, y, w, h);
    }

    @Override
    public void fillShape(Shape shape) {
        if (shape != null) {
            pdfBuilder.drawShape(shape, false, true, currentColor);
        }
    }

    @Override
    public void clearClip() {
        pdfBuilder.setClip((Shape) null);
    }

    @Override
    public void applyColor(Color2 color) {
        pdfBuilder.setColor(color);
    }

    @Override
    public void setStroke(BasicStroke stroke) {
        lineWidth = stroke.getLineWidth();
        pdfBuilder.setLineWidth(lineWidth);
        // A dash array selects dashed. If there is none and the last style was dotted or dashed,
        // the style returns to solid. A solid stroke after a solid stroke sends nothing.
        if (null != stroke.getDashArray()) {
            setStrokeStyle(false, true);
        } else if (strokeDotted || strokeDashed) {
            setStrokeStyle(false, false);
        }
    }

    @Override
    public void setStrokeStyle(boolean dotted, boolean dashed) {
        // The line width is part of the comparison, so a new width re-sends the same dotted or
        // dashed style to the builder.
        if (dotted != strokeDotted || dashed != strokeDashed || lineWidth != lastLineWidth) {
            strokeDotted = dotted;
            strokeDashed = dashed;
            lastLineWidth = lineWidth;
            pdfBuilder.setStrokeStyle(dotted, dashed);
        }
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key hintKey) {
        // No rendering hints are kept. Reads return null and writes are ignored.
        return null;
    }

    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
    }

    @Override
    public void setTextName(String name) {
        pdfBuilder.setTextName(name);
    }

    // a negative alpha means opaque; the value is passed on as 0..255
    @Override
    public void setAlpha(float alpha) {
        if (alpha < 0.0f) alpha = 1.f;
        // Example: 0.5 becomes (int)(127.5 + 0.5) = 128, and 1 becomes 255.
        pdfBuilder.setAlpha((int) (alpha * 255f + 0.5f));
    }

    @Override
    public void flushText() {
        if (pdfBuilder == null) return;
        pdfBuilder.flushText();
    }

    /** Ends the drawing of a page part; with no page yet (measuring) there is nothing to flush. */
    public void flushContent() {
        if (pdfBuilder != null) flushText();
    }

    @Override
    public void drawStrokedRect(int x, int y, int w, int h) {
        pdfBuilder.strokeRect(x, y, w, h, currentColor);
    }

    @Override
    public void drawShape(Shape shape) {
        pdfBuilder.drawShape(shape, false, false, currentColor);
    }

    public void clipShape(Shape shape) {
        pdfBuilder.drawShape(shape, true, false, currentColor);
    }

    @Override
    public void clipRect(int x, int y, int w, int h) {
        // Clipping a rectangle goes through the same builder path as clipping any other shape.
        clipShape(new Rectangle(x, y, w, h));
    }

    @Override
    public void drawRectangle(int x, int y, int w, int h) {
        pdfBuilder.drawRectangle(x, y, w, h, currentColor);
    }

    @Override
    public void drawLine(float x1, float y1, float x2, float y2) {
        pdfBuilder.paintRect(x1, y1, x2, y2, false, currentColor);
    }

    @Override
    public void fillRectInt(int x, int y, int w, int h) {
        pdfBuilder.fillRect(x, y, w, h, currentColor);
    }

    /**
     * The two booleans passed to drawPolygon are the only difference between clipPolygon,
     * fillPolygon and drawPolygon.
     */
    public void clipPolygon(int[] x, int[] y, int count) {
        pdfBuilder.drawPolygon(x, y, count, false, true);
    }

    public void fillPolygon(int[] x, int[] y, int count) {
        pdfBuilder.drawPolygon(x, y, count, false, false);
    }

    @Override
    public void drawPolygon(int[] x, int[] y, int count) {
        pdfBuilder.drawPolygon(x, y, count, true, true);
    }

    @Override
    public void drawPolyOutline(int x, int y, int w, int h, int[] xValuesPts,
                                int[] yValuesPts, boolean closePath) {
        // The three outline helpers all use side 5. They differ only in the scroll and value
        // arguments (-1 or 0) and in the fill, close and final flags.
        pdfBuilder.drawPath(x, y, w, h, 5, xValuesPts, yValuesPts, -1, -1, false, 0, 0, closePath, false);
    }

    @Override
    public void fillPolyOutline(int x, int y, int w, int h, int[] xValuesPts, int[] yValuesPts) {
        pdfBuilder.drawPath(x, y, w, h, 5, xValuesPts, yValuesPts, 0, 0, true, 0, 0, false, false);
    }

    @Override
    public void drawPolyLine(int x, int y, int w, int h, int[] xValuesPts, int[] yValuesPts) {
        pdfBuilder.drawPath(x, y, w, h, 5, xValuesPts, yValuesPts, 0, 0, false, 0, 0, false, true);
    }

    @Override
    public void drawPath(int x, int y, int w, int h, int side, int scrollY,
                         int valueType,
                         int[] xValuesPts, int[] yValuesPts,
                         int offsetX, int offsetY, boolean closePath) {
        // scrollY and valueType are moved after the point arrays to match the builder's parameter
        // order.
        pdfBuilder.drawPath(x, y, w, h, side,
                xValuesPts, yValuesPts, scrollY, valueType, false, offsetX, offsetY, closePath, false);
    }

    @Override
    public void fillRectFloat(float x, float y, float w, float h) {
        pdfBuilder.paintRect(x, y, w, h, true, currentColor);
    }

    @Override
    public void setFont(FontHolder font) {
        this.currentFont = font;
        pdfBuilder.setFont(font);
    }

    @Override
    public void drawString(String s, int x, int y) {
        // Text is mapped through the current font only when a font is set and FontHolder reports
        // the string as mappable. Otherwise it is drawn unchanged. drawStringAt follows the same
        // rule.
        if (null != currentFont && FontHolder.isMappable(s)) {
            s = currentFont.map(s);
        }
        pdfBuilder.drawString(x, y, s);
    }

    @Override
    public void drawStringAt(String s, float x, float y) {
        if (null != currentFont && FontHolder.isMappable(s)) {
            s = currentFont.map(s);
        }
        pdfBuilder.drawStringAt(x, y, s);
    }

    @Override
    public void drawImageWithLink(RasterImage image, int x, int y, int w, int h,
                                  int valign, String link, String name, String txt, String id,
                                  boolean asVector) {

        // inLink is added, and txt is passed after it, in the order the builder expects.
        pdfBuilder.drawLinkedImage(image, x, y, w, h, valign, link, name, id, inLink, txt, asVector);
    }

    /** A PDF draws a text area as a field box with its text. */
    @Override
    public boolean isControl() {
        return true;
    }

    @Override
    public void drawTextField(int kind, ClipRect r, String text, String name, boolean b, Object a, boolean c,
                              boolean editable, int i, Object align, String font, int size, Color2 color, int flags,
                              Object direction) {
        try {
            // Metrics are looked up for the requested font and size, and the field's text is
            // recorded as used on that font holder before the block is drawn.
            FontHolder fm = fontCache.getFontMetrics(new String[]{font}, 0, size, text);
            fm.addUsedText(text);
            pdfBuilder.drawTextBlock(kind, r, text, name, false, null, true, false, 0, 0, transform, fm, null, null, null);
        } catch (ForcedTerminationException ignore) {
            // the run was stopped
        }
    }

    @Override
    public boolean isTagPainting() {
        return false;
    }

    @Override
    public void drawText(int callsCount, String text, String cssCode, Node node) {
        try {
            // A ParseException is printed, and rendering carries on without this text.
            pdfBuilder.drawText(callsCount, text, cssCode, node);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addTextLine(float y, String line) {
        pdfBuilder.addTextLine(y, line);
    }

    /**
     * Identity-based, so a given box produces at most one bookmark even if addAnchor runs for it
     * more than once.
     */
    private final java.util.Set<RenderBox> bookmarked = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** A heading: a bookmark on the page where it starts, when bookmarks are asked for. */
    @Override
    public void addAnchor(int level, String name, String href, RenderBox box) {
        super.addAnchor(level, name, href, box);
        // A bookmark is made only when bookmarks are on, a builder exists and the current y lies
        // in [0, clipHeight). The add comes last, so a box first seen at y = -5 is not marked and
        // can still be bookmarked later at y = 40 with clipHeight 700.
        if (bookmarks && pdfBuilder != null && getCurrentY() >= 0 && getCurrentY() < clipHeight && bookmarked.add(box)) {
            pdfBuilder.addBookmark(level, box.getElement().getText().trim());
        }
    }

    @Override
    public void addAnchor(ClipRect position, String name) {
        pdfBuilder.addAnchor(position, name);
    }

    @Override
    public void drawAttachment(ClipRect r, CachedItem item, String name, String desc) {
        // The attachment's raw data is embedded together with a copy of the current transform.
        pdfBuilder.addFileAttachment(r, item.data, name, desc, transform);
    }

    @Override
    public void addLink(ClipRect position, String anchorName, URL baseURL, String target) {
        if (isNoBreak());
        // The target is recorded as an internal anchor, with any '#' stripped, before the link
        // annotation is created.
        addInternalAnchor(anchorName);
        pdfBuilder.addLink(position, anchorName, baseURL, target, transform, inLink);
    }

    @Override
    public void addMetadata(String type, String content) {
        pdfBuilder.addMetadata(type, content);
    }

    @Override
    public void addImageBox(ClipRect pos, CachedImage im, String link, String anchor)
            throws ForcedTerminationException {
        pdfBuilder.addImageBox(pos, im, link, anchor);
    }

    @Override
    public void saveState() {
        if (null == pdfBuilder) {
            return;
        }
        pdfBuilder.saveState();
        // A clone is pushed, so later concatTransform calls do not change the saved copy. Nothing
        // is pushed while no builder exists.
        states.push(new SavedState(null, (AffineTransform) transform.clone(), null));
    }

    @Override
    public void restoreState() {
        if (null == pdfBuilder) {
            return;
        }
        if (!states.isEmpty()) {
            // An empty stack falls back to the identity transform rather than failing.
            transform = states.pop().transform;
        } else {
            transform = new AffineTransform();
        }
        pdfBuilder.restoreState();
    }

    @Override
    public AffineTransform getTransform() {
        // Returns a clone, so callers cannot change the writer's own transform.
        return (AffineTransform) (null == transform ? new AffineTransform() : transform.clone());
    }

    @Override
    public void drawTextBlock(int blockAlign, ClipRect pos, String blockText, String position,
                              boolean interspace, List<FormAction> children, boolean wordWrap,
                              boolean breakWord, int breakAlign, int justifyMode,
                              String font, String face,
                              String maxWidth, String color, String style) {
        // An inactive writer draws no text block. Metrics are always taken at 12 points, and both
        // the face string and the block text are recorded as used.
        if (!active) return;
        try {
            FontHolder fm = fontCache.getFontMetrics(
                    new String[]{font}, 0, 12f, face);
            fm.addUsedText(face);
            fm.addUsedText(blockText);
            pdfBuilder.drawTextBlock(blockAlign, pos, blockText, position, interspace, children,
                    wordWrap, breakWord, breakAlign, justifyMode, transform, fm, maxWidth, style, color);
        } catch (ForcedTerminationException ignore) {
            // ignored
        }
    }

    @Override
    public void addInternalAnchor(String anchorName) {
        // Null and empty names are ignored, and one leading '#' is dropped, so "#top" is stored as
        // "top". hasInternalAnchor does not strip, so lookups there must use the bare name.
        if (anchorName == null || anchorName.length() == 0) return;
        if (internalAnchors == null) {
            internalAnchors = new HashSet<String>();
        }
        if (anchorName.startsWith("#")) {
            anchorName = anchorName.substring(1);
        }
        internalAnchors.add(anchorName);
    }

    @Override
    public boolean hasAnchor(String name) {
        if (anchors == null) return false;
        // hasAnchor strips '#' but registerAnchor does not. After registerAnchor("top"),
        // hasAnchor("#top") is true. After registerAnchor("#top") only, it is false.
        if (name.startsWith("#")) {
            name = name.substring(1);
        }
        return anchors.contains(name);
    }

    @Override
    public void registerAnchor(String name) {
        if (name == null || name.length() == 0) return;
        if (anchors == null) {
            anchors = new HashSet<String>();
        }
        anchors.add(name);
    }

    @Override
    public boolean hasInternalAnchor(String name) {
        if (internalAnchors == null) return false;
        return internalAnchors.contains(name);
    }

    @Override
    public boolean isStreamCompression() {
        return streamCompression;
    }

    @Override
    public boolean isDocumentMode() {
        return documentMode;
    }

    public void setDocumentMode(boolean documentMode) {
        this.documentMode = documentMode;
    }

    public void setStreamCompression(boolean streamCompression) {
        this.streamCompression = streamCompression;
    }

    @Override
    public void addDestination(String name, boolean centerHorizontally, String id) {
        // A centered destination gets an "r" suffix on its name, so "intro" becomes "intror".
        pdfBuilder.addDestination(name + (centerHorizontally ? "r" : ""), id);
    }

    @Override
    public void applyRenderFlags(boolean isPcl, boolean forcePagePartition) {
    }

    @Override
    public String drawTextRotated(float x, float y, PageSize size, float scale,
                                  float height, float min, float angle, boolean indent, boolean rise) {
        if (null == pdfBuilder) {
            pdfBuilder = new PdfBuilder("0.0.1", conformance, fontCache, this);
        }
        // a is the sine and b the cosine, so (b, a, -a, b) is a rotation by angle. At 90 degrees
        // it maps (1, 0) to (0, 1). The local transform is replaced, not concatenated: translate,
        // then scale, then rotate, then scale by min.
        double a = Math.sin(Math.toRadians(angle));
        double b = Math.cos(Math.toRadians(angle));
        transform = new AffineTransform();
        transform.translate(x, y);
        transform.scale(scale, scale);
        transform.concatenate(new AffineTransform(b, a, -a, b, 0, 0));
        transform.scale(min, min);
        return pdfBuilder.drawTextRotated(x, y, size, scale, height, min, angle, indent, rise);
    }

    @Override
    public void resetTransform() {
        // Returns to the identity transform and flushes pending text, so later text starts from an
        // untransformed state.
        transform = new AffineTransform();
        pdfBuilder.resetTransform();
        pdfBuilder.flushText();
    }

    @Override
    public void drawHtmlBlock(Color2 context, boolean rightWing, float leftWingX, float leftWingY, int y, int dx,
                              int dy, int w, String orientation, String tx, String keywords) {
        pdfBuilder.drawHtmlBlock(context, rightWing, leftWingX, leftWingY, y, dx, dy, w, orientation, tx, keywords);
    }

    @Override
    public void drawTextBox(BoxKind boxKind, String typeName, float x, float y, String options, String txt) {
        pdfBuilder.drawTextBox(boxKind, typeName, x, y, options, txt);
    }

    @Override
    public void drawRtfBlock(RtfCell[] cellBoxes, Color2 tableHtmlContext,
                             boolean setIsParagraph, boolean simpleText,
                             boolean inTextMode, String charset, float width, float x, String text, String link) {
        pdfBuilder.drawRtfBlock(cellBoxes, tableHtmlContext, setIsParagraph, simpleText, inTextMode, charset, width, x, text, link);
    }

    @Override
    public void drawRtfText(BoxKind boxKind, boolean inTextMode, float textWidth, String tx,
                            float x, float y, String options, String keywords) {
        pdfBuilder.drawRtfText(boxKind, inTextMode, textWidth, tx, x, y, options, keywords);
    }

    @Override
    public void setTextEncoding(boolean wd) {
        pdfBuilder.setTextEncoding(wd);
    }

    @Override
    public void closeTextBlock() {
        pdfBuilder.closeTextBlock();
    }

    @Override
    public void beginDocument() {
        pdfBuilder.beginDocument();
    }

    @Override
    public void endDocument() {
        pdfBuilder.endDocument();
    }

    @Override
    public void drawCell(boolean place, int d, int bot, int innerX, int innerY, float round,
                         Color2 border, String tx, float type, float x, String place1, String padding) {
        pdfBuilder.drawCell(place, d, bot, innerX, innerY, round, border, tx, type, x, place1, padding);
    }

    @Override
    public void resetBuilder() {
        pdfBuilder.reset();
    }

    @Override
    public void drawTextCell(boolean useRTFDocument, String tx, float width, float x,
                             String options, String keywords) {

        pdfBuilder.drawTextCell(useRTFDocument, tx, width, x, options, keywords);
    }

    @Override
    public void beginForm() {
        pdfBuilder.beginForm();
    }

    @Override
    public void endLink() {
        pdfBuilder.endLink();
        inLink = false;
    }

    @Override
    public boolean drawLinkedText(String text, float x, float y, String align, String spacing) {
        // Returns false without drawing while a link is open.
        if (isInLink()) return false;
        return pdfBuilder.drawLinkedText(text, getLinkFlags(), x, y, align, spacing);
    }

    @Override
    public void setNoBreak(boolean flag) {
        // A no-break request is ignored while a link is open.
        if (isInLink()) return;
        pdfBuilder.setNoBreak(flag);
    }

    @Override
    public boolean isInLink() {
        return inLink;
    }

    @Override
    public void setTitle(String s) {
        pdfBuilder.setTitle(s);
    }

    @Override
    public void drawFormField(boolean indent, int pw, int ph, String formHtmlContext,
                              float tx, float ty, String linkHtmlContext, String align) {

        pdfBuilder.drawFormField(indent, pw, ph, formHtmlContext, tx, ty, linkHtmlContext, align);
    }

    @Override
    public void drawFormText(int width, boolean hidden, String text, int options, String obj,
                             float x, float y, String type, String flags) {

        pdfBuilder.drawFormText(width, hidden, text, options, obj, x, y, type, flags);
    }

    @Override
    public void drawBorder(CssStyle.TextAlign style, boolean outside) {
        pdfBuilder.drawBorder(style, outside);
    }

    @Override
    public void closeDocumentPart() {
        pdfBuilder.closeDocumentPart();
    }

    @Override
    public void drawTextIndexed(String text, float size, float width, int frames, String tx,
                                String style) {
        // A negative frame count draws nothing.
        if (frames >= 0) {
            pdfBuilder.drawTextIndexed(text, size, width, frames, tx, style);
        }
    }

    @Override
    public void setPageMode(int mode) {
        pageMode = mode;
        // The mode is always stored. It reaches the builder only when it is non-negative and a
        // builder exists, and openBuilder replays it later otherwise.
        if (mode >= 0 && pdfBuilder != null) {
            pdfBuilder.setPageMode(mode);
        }
    }

    @Override
    public void drawTextBoxed(String path, boolean checked, String searchValue, float size,
                              float tx, int type, String tag, String context) {

        pdfBuilder.drawTextBoxed(path, checked, searchValue, size, tx, type, tag, context);
    }

    @Override
    public void setTextVisible(boolean visible, int flags) {
        pdfBuilder.setTextVisible(visible, flags);
    }

    @Override
    public void openTag(String role) {
        // openTag and closeTag map to structure begin and end, so they must be called in nested
        // pairs.
        pdfBuilder.beginStructure(role);
    }

    @Override
    public void closeTag() {
        pdfBuilder.endStructure();
    }

    @Override
    public void beginLink(String link, float w, float h, String type, String style) {
        // inLink becomes true only after the builder has begun the link, and endLink clears it
        // after the builder ends it.
        pdfBuilder.beginLink(link, w, h, type, style);
        inLink = true;
    }
}
