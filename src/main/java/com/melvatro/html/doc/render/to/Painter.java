/*
 * Defines an abstract drawing surface on top of Canvas. Subclasses supply the drawing primitives,
 * and this class routes many higher-level calls onto them: rounded rectangles, images, SVG tags,
 * links, anchors, bookmarks and deferred borders. Calls it has no use for become empty hooks. It
 * also keeps the page state a render shares: the current page index and its top in layout
 * coordinates, recorded page cuts and a pending cut, and stacks for graphics states, opacity and
 * border groups. startPage enters a page and resets offsets and opacity. syncPages and
 * finishBreaks return to the start of the document between passes. What setExtent changes depends
 * on breaksChanged and clipHeight, so its calls must come in the right order relative to
 * startPage, setPageContentHeight and syncPages.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedImage;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.img.RasterImage;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.render.FloatBox;
import com.melvatro.html.doc.render.ImageRender;
import com.melvatro.html.doc.render.LineBox;
import com.melvatro.html.doc.render.Node;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.RenderBox2;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.ClipRect;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.doc.util.Position;
import com.melvatro.html.doc.util.TagNode;
import com.melvatro.rtf.RtfCell;
import com.melvatro.util.Options;
import com.melvatro.util.Output;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

/**
 * Drawing surface with page bookkeeping. {@link PageWriter} draws into a PDF, {@link RenderContext2}
 * into a page image. Hooks that only a tagged-PDF or RTF canvas uses do nothing here.
 */
public abstract class Painter extends Canvas {

    /** A form entry handed to {@link #drawTextBlock}. */
    public static class FormAction {
        public String value;
        public Object target;
        public boolean selected;

        public FormAction(String value, Object target, boolean selected) {
            this.value = value;
            this.target = target;
            this.selected = selected;
        }
    }

    /** An option of a select field. */
    public static class OptionItem {
        public String text;
        public String value;
        public boolean selected;

        public OptionItem(String text, String value, boolean selected) {
            this.text = text;
            this.value = value;
            this.selected = selected;
        }
    }

    // ---- shared state
    public boolean rotated;
    public boolean active;
    public PageSize pageSize;
    public PageMargins pageMargins;
    public float contentHeight;
    public float pageScale = 1f;
    public float zoomFactor = 1f;
    public float pageNumber;
    public Vector<StatusMessage> messages;
    public Options settings;
    public Map<String, String> properties;
    public String author, title, keywords, subject;
    public Color2 currentColor = new Color2(0, 0, 0);
    public float lineWidth = 1f;
    /**
     * Graphics-state stack. prepareState empties it without restoring anything, and
     * restoreGraphicsState unwinds it through restoreState.
     */
    public Stack<SavedState> states = new Stack<SavedState>();
    public PageSize viewport;
    public float scale = 1f;
    /**
     * Layout position of the current page's top edge, set by startPage. getRelativeY, getPageTop
     * and getVerticalOffsetValue read it back.
     */
    public float pageTop;
    public URL baseUrl;

    // ---- page control
    public boolean widthChanged;
    /** Order of break candidates; the first is preferred (highest position, then cut before a box). */
    public Comparator<PageCut> cutOrder = new Comparator<PageCut>() {
        // Sorts by position, highest first; on equal positions a cut with before set comes first.
        // For example, positions 300 and 500 give 500 - 300 = 200 > 0, so 500 sorts ahead. Two
        // cuts at 400 where only b has before set give Boolean.compare(true, false) = 1, so b
        // sorts ahead.
        public int compare(PageCut a, PageCut b) {
            return a.getPosition() != b.getPosition() ? b.getPosition() - a.getPosition()
                    : Boolean.compare(b.before, a.before);
        }
    };
    /**
     * Starts as the same comparator object as cutOrder. Assigning either field later leaves the
     * other one as it was.
     */
    public Comparator<PageCut> cutComparator = cutOrder;
    public int lastCutPosition, lastCutOffset;
    /**
     * The cut the current page ends at. Null means none is pending: getCutY then reports
     * Integer.MAX_VALUE and isOutside reports true. startNewPage, closeLayer and syncPages set it
     * back to null.
     */
    public PageCut pendingCut;
    /**
     * markBreak sets lastBreakTop to the cursor, and getBreakPosition returns lastBreakTop +
     * lastBreakHeight. Nothing in this class sets lastBreakHeight.
     */
    public int lastBreakTop, lastBreakHeight, cutStart, cutHeight;
    /**
     * While true, setExtent sets the height even when no page clip height is set. finishBreaks
     * clears it.
     */
    protected boolean breaksChanged;
    protected PageCut lastCut;
    protected boolean layoutDone;
    protected boolean marginless;
    protected float pixelScale = 1f;
    protected float horizontalMargins;
    protected String pageName;
    protected String pageLabel;
    protected int startPage = 1;
    protected int pageMode = -1;
    protected ProgressListener progressListener;
    protected Color2 pageColor;
    protected boolean repeatedContent;
    protected Output.Settings outputOptions;
    protected Object license;
    protected boolean bookmarks;
    protected boolean tagging;
    protected Map repeatedContentMap;
    protected boolean tagPainting;
    protected boolean noBreak;
    protected boolean pinned;
    /**
     * This class only zeroes and lowers this value. isFixedLayer reports true only while it is
     * above zero.
     */
    protected int floatingDepth;
    protected float floatingAreaHeight;
    protected Object contentBox;
    /**
     * Current alpha. setOpacity pushes the previous value onto opacities so that restoreOpacity
     * can return to it.
     */
    protected float opacity = 1f;
    protected Stack<Float> opacities = new Stack<Float>();
    /**
     * Row groups whose borders wait until their rows are painted. The stack order means nested
     * groups are finished innermost first.
     */
    protected Stack<RenderBox> borderGroups = new Stack<RenderBox>();
    /**
     * Null means fills follow currentColor, as getFillColor shows.
     */
    protected Color2 fillColor;
    protected String linkTarget;
    /**
     * Bit set changed through setDecoration and clearDecoration and read by getLinkFlags.
     */
    protected int decoration;
    /**
     * Stays null until the first registerAbsolute call creates it.
     */
    protected Map<RenderBox, RenderBox> absolutes;

    // ---- border pass state
    public boolean borderFlag;
    public float borderPass;
    public HashSet<Float> borderWidths = new HashSet<Float>();
    public int floatHeight;
    public int floatObject;

    public Painter(MELVATRO parent, DocumentRenderer doc, float width, float height, int x, int y,
                   Vector<StatusMessage> messages) {
        // Width and height go to Canvas together with a false flag. The message vector is kept by
        // reference, so messages added through this painter reach the caller's vector.
        super(parent, doc, width, height, false);
        this.messages = messages;
    }

    // ---- drawing primitives
    public abstract void drawRect(int x, int y, int w, int h);
    public abstract void drawRectangle(int x, int y, int w, int h);
    public abstract void drawStrokedRect(int x, int y, int w, int h);
    public abstract void fillRectInt(int x, int y, int w, int h);
    public abstract void fillRectFloat(float x, float y, float w, float h);
    public abstract void drawLine(float x1, float y1, float x2, float y2);
    public abstract void drawPolygon(int[] x, int[] y, int count);
    public abstract void drawPolyOutline(int x, int y, int w, int h, int[] xs, int[] ys, boolean closePath);
    public abstract void fillPolyOutline(int x, int y, int w, int h, int[] xs, int[] ys);
    public abstract void drawPolyLine(int x, int y, int w, int h, int[] xs, int[] ys);
    public abstract void drawPath(int x, int y, int w, int h, int side, int scrollY, int valueType,
                                  int[] xs, int[] ys, int offsetX, int offsetY, boolean closePath);
    public abstract void fillShape(Shape shape);
    public abstract void drawShape(Shape shape);
    public abstract void clearClip();
    public abstract void setStroke(BasicStroke stroke);
    public abstract void setStrokeStyle(boolean dotted, boolean dashed);
    public abstract Object getRenderingHint(RenderingHints.Key key);
    public abstract void setRenderingHint(RenderingHints.Key key, Object value);
    public abstract void setFont(FontHolder font);
    public abstract void drawString(String s, int x, int y);
    public abstract void drawStringAt(String s, float x, float y);
    public abstract void drawImageWithLink(RasterImage image, int x, int y, int w, int h, int valign, String link,
                                           String name, String txt, String id, boolean asVector);
    public abstract void drawImageScaled(RasterImage image, int x, int y, int w, int h, int offsetX, int offsetY, int mode);
    public abstract void drawImageRegion(PatternFill fill, int x, int y, int w, int h);
    public abstract void concatTransform(AffineTransform transform);
    public abstract AffineTransform getTransform();
    public abstract void resetTransform();
    public abstract void saveState();
    public abstract void restoreState();
    public abstract void setAlpha(float alpha);
    public abstract void applyColor(Color2 color);
    public abstract Color2 getTextColor();
    public abstract void setTextColor(Color2 color);
    public abstract void flushText();
    public abstract boolean isDrawable();
    public abstract void beginLink(String link, float w, float h, String type, String style);
    public abstract void endLink();
    public abstract boolean hasAnchor(String name);

    /** Shared page set-up: the page's slice of the layout starts at {@code top}. */
    public void startPage(int page, PageSize forcePageSize, DocumentRenderer doc, float scale, int top,
                          int height, float topBreak, float bottomBreak, float extraBottomBreak) {
        // page is 1-based, so page 1 gives pageIndex 0.
        pageIndex = page - 1;
        pageTop = top;
        // A positive clipHeight also switches setExtent from setting the width to setting the
        // height.
        clipHeight = height;
        this.scale = scale;
        viewport = forcePageSize;
        // Offsets are reset before y is set, so offsets left over from the previous page do not
        // add to the new one.
        resetOffsets();
        // y becomes the negative of the page's start in the layout: a top of 1600 gives y = -1600.
        y = -top;
        save();
        // The opacity value and its stack start fresh on each page, whatever setOpacity calls the
        // previous page left unbalanced. setAlpha is not called here.
        opacity = 1f;
        opacities.clear();
    }

    /** Measuring variant of {@link #startPage}: nothing is drawn. */
    public void openPage(int page, PageSize forcePageSize, DocumentRenderer doc, float scale, int top,
                         int height, float topBreak, float bottomBreak, float extraBottomBreak) {
        // Here it runs exactly the set-up of startPage; only an override can make measuring differ
        // from drawing.
        startPage(page, forcePageSize, doc, scale, top, height, topBreak, bottomBreak, extraBottomBreak);
    }

    // ---- PDF-only hooks
    public void paintTag(TagNode node, CustomTag tag, float width, float height) {}
    /**
     * Default no-ops. Hooks that return a value report false or null, so by default there are no
     * internal anchors, no stream compression, no document mode and no link in progress.
     */
    public void closePage() {}
    public void beginStream() {}
    public void setStrokeWidth(float w) {}
    public void setFillWidth(float w) {}
    public void reset() {}
    public void setTextName(String name) {}
    public void addTextLine(float y, String line) {}
    public void addMetadata(String type, String content) {}
    public void addImageBox(ClipRect pos, CachedImage im, String link, String anchor) throws ForcedTerminationException {}
    public void drawText(int count, String text, String css, Node node) {}
    public void addAnchor(ClipRect pos, String name) {}
    public void addLink(ClipRect pos, String name, URL base, String target) {}
    public void drawTextBlock(int blockAlign, ClipRect pos, String text, String position, boolean interspace,
                              List<FormAction> children, boolean wordWrap, boolean breakWord, int breakAlign,
                              int justifyMode, String font, String face, String maxWidth, String color, String style) {}
    public void addInternalAnchor(String name) {}
    public void registerAnchor(String name) {}
    public boolean hasInternalAnchor(String name) { return false; }
    public boolean isStreamCompression() { return false; }
    public boolean isDocumentMode() { return false; }
    public void addDestination(String name, boolean flag, String id) {}
    public void applyRenderFlags(boolean a, boolean b) {}
    public String drawTextRotated(float x, float y, PageSize size, float scale, float height, float min, float angle, boolean indent, boolean rise) { return null; }
    public void drawHtmlBlock(Color2 c, boolean b, float x, float y, int i, int j, int k, int l, String s, String t, String u) {}
    public void drawTextBox(BoxKind kind, String type, float x, float y, String o, String t) {}
    public void drawRtfBlock(RtfCell[] cells, Color2 c, boolean a, boolean b, boolean d, String s, float w, float x, String t, String l) {}
    public void drawRtfText(BoxKind kind, boolean a, float w, String t, float x, float y, String o, String k) {}
    public void setTextEncoding(boolean b) {}
    public void closeTextBlock() {}
    public void beginDocument() {}
    public void endDocument() {}
    public void drawCell(boolean a, int b, int c, int d, int e, float f, Color2 g, String h, float i, float j, String k, String l) {}
    public void resetBuilder() {}
    public void drawTextCell(boolean a, String t, float w, float x, String o, String k) {}
    public void beginForm() {}
    public boolean drawLinkedText(String text, float x, float y, String align, String spacing) { return false; }
    /**
     * The flag is only stored here and read back through isNoBreak.
     */
    public void setNoBreak(boolean flag) { noBreak = flag; }
    public boolean isInLink() { return false; }
    public void setTitle(String s) { title = s; }
    public void drawFormField(boolean a, int w, int h, String s, float x, float y, String l, String al) {}
    public void drawFormText(int w, boolean h, String d, int o, String ob, float x, float y, String t, String f) {}
    public void drawBorder(CssStyle.TextAlign style, boolean outside) {}
    public void closeDocumentPart() {}
    public void drawTextIndexed(String text, float size, float w, int frames, String t, String s) {}
    public void setPageMode(int mode) { pageMode = mode; }
    public void drawTextBoxed(String p, boolean c, String s, float size, float x, int t, String tag, String ctx) {}
    public void setTextVisible(boolean visible, int flags) {}
    public boolean isTagPainting() { return tagPainting; }

    // ---- shared state used by PageWriter
    public void setRotated(boolean rotated) { this.rotated = rotated; }
    public void prepareState() { states.clear(); }
    /**
     * Takes the larger of the renderer's page counts and never reports less than 1. For example,
     * counts of 3 and 5 give 5, counts of 0 and 0 give 1, and no renderer gives 1.
     */
    public int getPageCount() { return renderer == null ? 1 : Math.max(1, Math.max(renderer.pageCount, renderer.totalPages)); }
    public Options getOptions() { return settings; }
    public void setTagPainting(boolean b) { tagPainting = b; }
    public void setActive(boolean b) { active = b; }
    public boolean isNoBreak() { return noBreak; }
    public int getLinkFlags() { return decoration; }

    // ---- page control used by the renderers
    public void setScale(float scale) { this.scale = scale; pixelScale = scale; }
    public float getPixelScale() { return pixelScale; }
    public void setPixelScale(float s) { pixelScale = s; }
    public void setPageName(String s) { pageName = s; }
    public void setPageNumber(int n) { pageNumber = n; }
    public void setPageLabel(String s) { pageLabel = s; }
    public void setAuthor(String s) { author = s; }
    public void setSubject(String s) { subject = s; }
    public void setKeywords(String s) { keywords = s; }
    public void setStartPage(int n) { startPage = n; }
    public void setProgressListener(ProgressListener l) { progressListener = l; }
    public void setPageColor(Color2 c) { pageColor = c; }
    public void setRepeatedContent(boolean b) { repeatedContent = b; }
    /**
     * Stores into the same flag as setRepeatedContent.
     */
    public void setOutlineEnabled(boolean b) { setRepeatedContent(b); }
    public void setRenderSettings(Output.Settings s) { outputOptions = s; }
    public void setLicense(Object license) { this.license = license; }
    public void setBookmarks(boolean b) { bookmarks = b; }
    public void setTagging(boolean b) { tagging = b; }
    public void setViewHeight(float h) { pageHeight = h; }
    public float getViewHeight() { return pageHeight; }
    public void setPageHeight(float h) { setViewHeight(h); }
    /** The layout width while the document is laid out; the page height while it is broken into pages or a page is drawn. */
    public void setExtent(int e) { if (breaksChanged || clipHeight > 0) height = e; else setWidth((float) e); }
    public void setWidth(float w) { width = w; }
    public void setScaledExtent(float h) { height = h; }
    public void setHorizontalMargins(float m) { horizontalMargins = m; }
    /** The height the header and footer are drawn within (the printable height). */
    public void setPageContentHeight(float h) { clipHeight = h; }
    public boolean hasNamedReferences() { return namedReferences; }
    /**
     * Reports the same flag as hasNamedReferences.
     */
    public boolean needsDestinations() { return hasNamedReferences(); }
    public void setRepeatedContentMap(Map map) { repeatedContentMap = map; }
    /**
     * Stores into the same field as setRepeatedContentMap.
     */
    public void setDestinations(Map map) { setRepeatedContentMap(map); }
    public void setBreaksChanged(boolean b) { breaksChanged = b; }
    /** Back to the start of the document: offsets and per-pass state are reset. */
    public void syncPages() { resetOffsets(); pendingCut = null; finished = false; clipHeight = 0; }
    public void resetState() { syncPages(); }
    /**
     * Each call appends, so a cut passed twice appears twice in pageCuts. isEmpty turns false
     * after the first call.
     */
    public void setLastCut(PageCut cut) { lastCut = cut; pageCuts.add(cut); }
    public void setFinalCut(PageCut cut) { setLastCut(cut); }
    /**
     * breaksChanged is cleared before syncPages, so after this call setExtent sets the width.
     */
    public void finishBreaks() { breaksChanged = false; syncPages(); }
    public void finishPagination() { finishBreaks(); }
    public void setLayoutDone(boolean b) { layoutDone = b; }
    public void setMarginless() { marginless = true; }
    public void clearMarginless() { marginless = false; }
    public void beginBackground() { saveState(); }
    public void beginPageContent() { saveState(); }
    public void setContentBox(Object box) { contentBox = box; }
    public void resetTranslation() { restore(); }
    public void setOrigin(Position p) { translate(p); }
    /**
     * The loop ends only if each restoreState call removes an entry from states.
     */
    public void restoreGraphicsState() { while (!states.isEmpty()) restoreState(); }
    /**
     * This only saves state here, so each call must be matched by endTransparencyGroup to keep the
     * state stack balanced.
     */
    public void beginTransparencyGroup(Object bounds, float w, float h, Object mask, String name) { saveState(); }
    public void endTransparencyGroup() { restoreState(); }
    /**
     * Depth starts at zero and endFloatingElement lowers it. Nothing in this class raises it, so
     * isFixedLayer stays false unless a subclass changes floatingDepth.
     */
    public void beginFloatingElements() { floatingDepth = 0; }
    public void endFloatingElement() { floatingDepth--; }
    public void setFloatingAreaHeight(float h) { floatingAreaHeight = h; }

    // ---- called by the render boxes
    public float getAbsoluteY() { return getCurrentY(); }
    public float getBaseY() { return pageTop; }
    /**
     * Adds before truncating: a current y of 12.7 with pageTop 800 gives 812.
     */
    public int getRelativeY() { return (int) (getCurrentY() + pageTop); }
    public int getVerticalOffsetValue() { return (int) pageTop; }
    public boolean isRelative() { return false; }
    public int getPageTop() { return (int) pageTop; }
    /**
     * The canvas height minus the current y. For example, 1000 and 640 give 360.
     */
    public float getRemainingHeight() { return getCanvasHeight() - getCurrentY(); }
    public float getCurrentHeight() { return getCurrentY(); }
    public int getUsedHeight() { return getCursor(); }
    public int getCutY() { return pendingCut == null ? Integer.MAX_VALUE : pendingCut.getY(); }
    /**
     * With a pending cut at 1200 and the cursor at 900 the result is 300. With no pending cut it
     * is Integer.MAX_VALUE minus the cursor.
     */
    public int getCutRemaining() { return getCutY() - getCursor(); }
    public boolean isOutside() { return pendingCut == null; }
    public Point getOrigin() { return getPosition(); }
    public int getBaseline() { return (int) baseline; }
    public int getBreakPosition() { return lastBreakTop + lastBreakHeight; }
    public void markBreak() { lastBreakTop = getCursor(); }
    public int getLineIndex() { return linkId; }
    public float getFloatTop() { return getCurrentY(); }
    public void endFloat() { floatHeight = 0; }
    public void endFloats() { floatHeight = 0; floatObject = 0; }
    /**
     * The current y is truncated before the test, so 0.9 still counts as the start of the page,
     * while 1.0 does not.
     */
    public boolean isAtPageStart() { return (int) getCurrentY() <= 0; }
    public boolean isFirstOnPage() { return isAtPageStart(); }
    public boolean isFixedLayer() { return floatingDepth > 0; }
    public boolean isFooterPinned() { return pinned; }
    public void setPinned(boolean b) { pinned = b; }
    public boolean isContinuous() { return !isPaginated(); }
    public boolean isPaginated() { return true; }
    /**
     * True until setLastCut records the first cut.
     */
    public boolean isEmpty() { return pageCuts.isEmpty(); }
    public boolean isRtfMode() { return false; }
    public boolean isNativeRender() { return false; }
    public boolean isShowingBrackets() { return false; }
    public boolean needsLink() { return isInLink(); }
    public boolean isBookmarksEnabled() { return bookmarks; }
    /** Base of relative link targets (none by default). */
    public URL getBaseUrl() { return baseUrl; }

    /**
     * tryPageCut and isCutAllowed both rest on containsCut and always give opposite answers for
     * the same cut.
     */
    public boolean tryPageCut(PageCut cut) { return containsCut(cut); }
    public boolean isCutAllowed(PageCut cut) { return !containsCut(cut); }
    public void startNewPage() { pendingCut = null; }
    public void closeLayer() { pendingCut = null; }

    /**
     * The map is created lazily. Registering the same box again replaces its earlier partner.
     */
    public void registerAbsolute(RenderBox box, RenderBox abs) {
        if (absolutes == null) absolutes = new HashMap<RenderBox, RenderBox>();
        absolutes.put(box, abs);
    }
    public FloatBox findChildBox(ImageRender image) { return getFloatFor(image); }

    // colour, opacity, clip
    public void setColor(Color2 c) { if (c != null) { currentColor = c; applyColor(c); } }
    public Color2 getCurrentColor() { return currentColor; }
    public Color2 getColor() { return currentColor; }
    public Color2 getDefaultColor() { return getTextColor(); }
    /**
     * Falls back to currentColor while fillColor is null.
     */
    public Color2 getFillColor() { return fillColor == null ? currentColor : fillColor; }
    /**
     * fillColor is stored even when null. In that case setColor ignores it and fills follow
     * currentColor.
     */
    public void setFillColor(Color2 c) { fillColor = c; setColor(c); }
    public void setForeground(Color2 c) { setColor(c); }
    /**
     * Any object that is not a Color2 is cast to java.awt.Color, so any other type throws a
     * ClassCastException.
     */
    public void setStrokeColor(Object c) { setColor(c instanceof Color2 ? (Color2) c : new Color2((java.awt.Color) c)); }
    public float getLineWidth() { return lineWidth; }
    public void setDash(boolean dotted, boolean dashed) { setStrokeStyle(dotted, dashed); }
    /**
     * For example, setOpacity(0.5) then setOpacity(0.25) leaves opacity 0.25 with 1 and 0.5
     * stacked. Two restoreOpacity calls then give 0.5 and 1.
     */
    public void setOpacity(float o) { opacities.push(opacity); opacity = o; setAlpha(o); }
    /**
     * An empty stack yields 1, so extra restoreOpacity calls leave full opacity instead of
     * throwing.
     */
    public void restoreOpacity() { opacity = opacities.isEmpty() ? 1f : opacities.pop(); setAlpha(opacity); }
    /**
     * Drops all saved opacities, so a restoreOpacity after this call yields 1.
     */
    public void resetOpacity() { opacities.clear(); opacity = 1f; setAlpha(1f); }
    public void beginOpacity(float o) { setOpacity(o); }
    public void endOpacity() { restoreOpacity(); }
    /**
     * saveClip must pair with endClip or restoreClip, because both restore the state saved here.
     */
    public void saveClip() { saveState(); }
    public void setClipRect(int x, int y, int w, int h) { clipRect(x, y, w, h); }
    public void endClip() { restoreState(); }
    public void restoreClip() { restoreState(); }
    public abstract void clipRect(int x, int y, int w, int h);
    /** Ends a drawn field: the pending text is written and the last offset popped. */
    public void flush() { flushText(); restore(); }

    // extra drawing on top of the primitives
    public void fillRect(int x, int y, int w, int h) { fillRectInt(x, y, w, h); }
    public void fillRoundRect(int x, int y, int w, int h, int[] rx, int[] ry) { fillShape(roundRect(x, y, w, h, rx, ry)); }
    public void drawRoundRect(int x, int y, int w, int h, int[] rx, int[] ry, boolean closed) { drawShape(roundRect(x, y, w, h, rx, ry)); }
    public void drawBorderSide(int x, int y, int w, int h, int side, int scrollY, int valueType, int[] xs, int[] ys,
                               int offsetX, int offsetY, boolean closePath) {
        drawPath(x, y, w, h, side, scrollY, valueType, xs, ys, offsetX, offsetY, closePath);
    }
    public void fillPath(GeneralPath path) { fillShape(path); }
    public void drawPath(GeneralPath path) { drawShape(path); }
    /** Draws text at the current offset plus (x, y). */
    public void drawText(String s, int x, int y) { drawString(s, x, y); }
    public void setFont(FontHolder font, boolean measureOnly) { setFont(font); }
    /**
     * Only a RasterImage is drawn; any other object is skipped. It is drawn with valign -1, no
     * link and not as a vector.
     */
    public void drawImage(Object image, int x, int y, int w, Object h, Object a, Object b, Object c, Object d, Object e, Object f) {
        if (image instanceof RasterImage) {
            RasterImage im = (RasterImage) image;
            // A positive numeric h is used as given. Otherwise the height keeps the aspect ratio
            // in integer arithmetic: w 200 with a 400x300 image gives 200 * 300 / 400 = 150. An
            // image width of 0 gives a square of side w instead of a division by zero.
            int hh = h instanceof Number && ((Number) h).intValue() > 0 ? ((Number) h).intValue()
                    : (im.getWidth() == 0 ? w : w * im.getHeight() / im.getWidth());
            drawImageWithLink(im, x, y, w, hh, -1, null, null, null, null, false);
        }
    }
    /** Paints the tag at the bounds' origin, width x height. */
    public void drawSvg(Bounds bounds, CustomTag tag, float width, int height) {
        // The state is saved and restored around the translation, so the offset to the bounds'
        // origin does not stay on the canvas after the tag paints.
        saveState();
        concatTransform(AffineTransform.getTranslateInstance(bounds.getX(), bounds.getY()));
        // The tag paints through a TagGraphics that wraps this painter, so its drawing reaches the
        // same primitives.
        tag.paint("svg", null, width, height, null, null, new TagGraphics(this, null, width, height));
        restoreState();
    }
    /** A row group's border waits on a stack until its rows are painted; popBorder draws it over them. */
    public void drawBorder(BoxKind kind, Object radius, int top, int height, Object padding, Object group) { borderGroups.push((RenderBox) group); }
    /**
     * Throws EmptyStackException when called without a matching drawBorder.
     */
    public void popBorder() { borderGroups.pop().drawBorder(this); }

    private static Shape roundRect(int x, int y, int w, int h, int[] rx, int[] ry) {
        // Without radii the shape is a plain rectangle.
        if (rx == null || ry == null || rx.length == 0) return new Rectangle2D.Float(x, y, w, h);
        // Only the first radius pair is used. It is doubled because RoundRectangle2D takes the
        // arc's full width and height: a radius of 4 gives an arc of 8.
        return new RoundRectangle2D.Float(x, y, w, h, 2 * rx[0], 2 * ry[0]);
    }

    // links, anchors, bookmarks
    public void addAnchor(String name) { registerAnchor(name); }
    public void addAnchor(float y, String name) { setAnchor(y, name); }
    /** A named destination at height y of the current page. */
    public void setAnchor(float y, String name) {
        // The anchor is a zero-size rectangle at height y. The ClipRect overload of addAnchor does
        // nothing here, so by default only the registerAnchor call takes effect.
        addAnchor(new ClipRect(0, y, 0, 0), name);
        registerAnchor(name);
    }
    /**
     * Only the name is registered; level, href and box play no part here.
     */
    public void addAnchor(int level, String name, String href, RenderBox box) { registerAnchor(name); }
    /**
     * The bookmark's title becomes the name that is registered.
     */
    public void addBookmark(int level, String title, String href, RenderBox2 box) { addAnchor(level, title, href, box); }
    public void markBookmarkTarget(String name) { registerAnchor(name); }
    public void addDestination(float y, String name) { setAnchor(y, name); }
    /**
     * Registers href as an internal anchor. Level, title and line play no part here.
     */
    public void addLink(int level, String title, String href, LineBox line) { addInternalAnchor(href); }
    public void addLink(String href, boolean internal, String title, float w, float h, int a, int b, Object c) {
        // Opens a link with null type and style. The caller must close it with endLink.
        beginLink(href, w, h, null, null);
    }
    public void drawLink(String href, boolean internal, String title, float w, float h, int a, int b, Object c) {
        // Goes through addLink, so a subclass overriding addLink changes what drawLink does too.
        addLink(href, internal, title, w, h, a, b, c);
    }
    public void drawNote(Object note, float w, float h, int id, int fontHeight, Object tag) {}
    public void endNote(int id) {}
    public void beginLink(String href, boolean internal, String title, float w, float h, int line, int flags, Object o) {
        beginLink(href, w, h, null, null);
    }
    public void endLink(boolean internal, int line) { endLink(); }
    public void setLinkTarget(String target) { linkTarget = target; }
    public boolean isVisible() { return true; }
    public void setDestinationName(String name) { registerAnchor(name); }
    public void endDestination(String name) {}
    /**
     * Bits accumulate: setting 1 then 4 gives 5, and clearDecoration(1) then leaves 4.
     */
    public void setDecoration(int d) { decoration |= d; }
    public void clearDecoration(int d) { decoration &= ~d; }
    /**
     * beginAlignment must pair with endAlignment, because each saves or restores one offset.
     */
    public void beginAlignment() { save(); }
    public void endAlignment() { restore(); }
    public void setAlignment(Object alignment, boolean b) {}
    public void setAlign(Object origin, boolean b) {}
    public void drawAttachment(ClipRect r, CachedItem item, String name, String desc) {}
    /** Ends an attachment: drops the two origins its drawing set. */
    public void finishAttachment() { restore(); restore(); }
    public boolean isClipped() { return false; }
    public boolean isControl() { return false; }
    public void skipText() {}

    // form fields
    public void drawSelect(int kind, ClipRect r, Object a, String name, boolean b, List<OptionItem> items, boolean multiple,
                           boolean readonly, int rows, int i, String font, float size, Object bounds, Color2 c, Object o) {}
    public void drawTextField(int kind, ClipRect r, String text, String name, boolean b, Object a, boolean c, boolean editable,
                              int i, Object align, String font, int size, Color2 color, int flags, Object direction) {}

    // tagging hooks: each opens a structure element of the role it names (null: an artifact) or closes the last one opened
    public void openTag(String role) {}
    /**
     * openBlockTag uses its last string as the role. openCellTag and beginGroupTag use the
     * BoxKind's text. List items, lists, contents and tables use LI, L, TOC and Table. beginTag
     * opens an artifact. openTag and closeTag do nothing here, so this mapping only has an effect
     * through a subclass.
     */
    public void openBlockTag(boolean a, int b, int c, int d, int e, float f, Object g, Object bounds, float w, float h, Object info, String s) { openTag(s); }
    public void openCellTag(BoxKind kind, boolean a, Object b, Object bounds, float w, float h, Object info, Object span) { openTag(kind.toString()); }
    public void openListItemTag(int a, boolean b, Object c, int d, Object bounds, float w, float h, Object info, Object e) { openTag("LI"); }
    public void openListTag(boolean ordered, Object type, int a, Object bounds, float w, float h, Object info, String s) { openTag("L"); }
    /**
     * Every close method below ends in closeTag, so opens and closes must pair for the structure a
     * subclass builds.
     */
    public void closeTag() {}
    public void closeCell(boolean b) { closeTag(); }
    public void closeListItem(Object o, boolean b) { closeTag(); }
    public void closeList() { closeTag(); }
    public void beginTag(String id, float w, Object vh, Object attrs, Object o) { openTag(null); }
    public void endTag() { closeTag(); }
    public void beginTocTag(boolean a, int b, int c, String id, int w, int h, Object attrs, String s) { openTag("TOC"); }
    public void endTocTag() { closeTag(); }
    public void beginTableTag(Object a, boolean b, int w, int h, int c, int d, int e, int f, String id, Object attrs, Object o) { openTag("Table"); }
    public void endTableTag() { closeTag(); }
    public void beginGroupTag(BoxKind kind, String id, int w, int h, Object attrs, Object o) { openTag(kind.toString()); }
    public void endGroupTag() { closeTag(); }
    public void drawBlock(Object a, Object b, boolean c, boolean d, boolean e, int f, int g, int h, int i, Object j) {}
    public void addTableOfContents(int a, boolean b, String c, int d, int e, int f, int g, int h, String i) {}

    // RTF structure hooks
    public void setMargins(int a, int b, int c, int d) {}
    public void setBlock(boolean a, boolean b) {}
    public void beginBlock(boolean a, int b, int c, int d, int e, String id, Color2 bg, Object o, float f, float g, int flags, Object dir) {}
    public void paintBox(BoxKind kind, boolean a, String id, String s, float f, float g, int flags, Object dir) {}
    public void paintBackground(Color2 c, boolean a, float b, float d, float e, float f, float g, float h, Object o, int flags, Object dir) {}
    public void paintCellBorders(RtfCell[] cells, Color2 c, boolean a, boolean b, boolean d, Object o, float f, float g, int flags, Object dir) {}
    public void setBackground(Color2 c) {}
    public void paintListMarker(boolean a, Object type, int id, Object o, float f, float g, int flags, Object dir) {}
    public void paintListNumber(int level, boolean a, String label, int id, Object o, float f, float g, int flags, Object dir) {}
    public void setAlign(CssStyle.TextAlign align) {}
    public void setVerticalAlign(String align) {}
    public void paintLineBreak(CssStyle.TextAlign align, boolean b) {}
    public void advance() {}
    public void endParagraph(boolean b) {}
    public void endBlock(boolean b) {}
    public void endBlock(Object o, boolean b) {}
    public void beginLine() {}
    public void endLine() {}
    public void finishList() {}
    public void finishItem() {}
    public void beginRow(Color2 c, boolean a, int b, float d, float e, float f, float g, float h, Object o, Object bg, Object p) {}
    public void beginRowCells(RtfCell[] cells, Color2 c, boolean a, boolean b, boolean d, Object o, float f, float g, Object bg, Object p) {}
    public void beginCell(BoxKind kind, boolean a, Object style, Object o, int b, int c, Object bg, Object p) {}
    public void setInCell(boolean b) {}
    public void nextCell() {}
    public void setRowWidth(float w) {}
    public void endRow() {}
    public void endTable() {}
}
