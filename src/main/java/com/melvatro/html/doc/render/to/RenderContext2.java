package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.img.RasterImage;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.util.ClipRect;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.doc.util.Position;
import com.melvatro.pdf.builder.PdfBuilder;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Vector;

/**
 * Image canvas: each page is drawn with a Graphics2D into a BufferedImage. Layout px are image px;
 * the page image spans the whole sheet, the content starts at the top-left margin.
 */
public class RenderContext2 extends Painter {

    public BufferedImage image;
    public Graphics2D graphics;
    public boolean paginated = true;
    /** Content height of a page in px. */
    public int pageContentHeight;

    private final int firstPage;
    private final Map resources;
    private final boolean singlePage;
    private int firstPageNumber = 1;
    private Object pageOptions, styleOptions, renderOptions;
    private ProgressListener progressMonitor;
    private boolean measuring;
    /**
     * Content origin: the margin shifted down by topBreak. commit, resetTransform and getTransform
     * all measure from it.
     */
    private AffineTransform base = new AffineTransform();
    /** The page set-up without the header's space: the top-left corner of the printable area. */
    private AffineTransform frame = new AffineTransform();
    private Shape pageClip;
    private Color2 textColor = new Color2(0, 0, 0);
    private float alpha = 1f;

    public RenderContext2(MELVATRO config, DocumentRenderer doc, int width, int height, int firstPage, Map resources,
                          boolean singlePage, Vector<StatusMessage> messages) {
        super(config, doc, width, height, 0, 0, messages);
        this.firstPage = firstPage;
        this.resources = resources;
        this.singlePage = singlePage;
        pageContentHeight = height;
        // A 1x1 scratch image keeps graphics non-null before the first page, so font, stroke and
        // transform calls work while measuring.
        graphics = scratch();
    }

    private static Graphics2D scratch() {
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
    }

    public void setFirstPageNumber(int n) { firstPageNumber = n; }
    public void setPageOptions(Object o) { pageOptions = o; }
    public void setStyleOptions(Object o) { styleOptions = o; }
    public void setRenderOptions(Object o) { renderOptions = o; }
    public void setProgressMonitor(ProgressListener l) { progressMonitor = l; }
    public void setMeasuring(boolean b) { measuring = b; }

    private float factor() {
        // Image px per page-size unit at this scale. For example, a page 595 wide at scale 1 gives
        // 595 * 1.35 = 803.25, rounded to an image 803 px wide.
        return scale * 1.35f;
    }

    public Point getTopLeftMargin() {
        PageMargins m = pageMargins != null ? pageMargins : PageMargins.DEFAULT_PAGE_MARGINS;
        return new Point(m.left * factor(), m.top * factor());
    }

    /** Opens a page image for the slice of the layout from {@code top}, {@code height} px high. */
    @Override
    public void startPage(int page, PageSize forcePageSize, DocumentRenderer doc, float scale, int top,
                          int height, float topBreak, float bottomBreak, float extraBottomBreak) {
        super.startPage(page, forcePageSize, doc, scale, top, height, topBreak, bottomBreak, extraBottomBreak);
        // A real page is drawn, so the drawing calls stop skipping.
        measuring = false;
        // A forced size wins, then the canvas's own size, then the document's size for this page.
        PageSize s = forcePageSize != null ? forcePageSize : pageSize != null ? pageSize : doc.getPageSize(page, getPageCount());
        float f = factor();
        // BufferedImage rejects a zero size, so a degenerate page still gets a 1x1 image. The +
        // 0.5 rounds to the nearest pixel.
        image = new BufferedImage(Math.max(1, (int) (s.width * f + 0.5f)), Math.max(1, (int) (s.height * f + 0.5f)),
                BufferedImage.TYPE_INT_RGB);
        graphics = image.createGraphics();
        // TYPE_INT_RGB has no alpha, so the page colour, or white, is the background.
        graphics.setColor(pageColor != null ? awt(pageColor) : Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        Point m = getTopLeftMargin();
        graphics.translate(m.getX(), m.getY());
        // Saved before the header shift. setOrigin uses it to place header, footer and watermarks
        // from the top of the printable area.
        frame = graphics.getTransform();
        graphics.translate(0, topBreak);
        base = graphics.getTransform();
        // The clip is in content coordinates, after the topBreak shift.
        pageClip = new Rectangle2D.Float(0, 0, width, height);
        graphics.setClip(pageClip);
        // A state saved on an earlier page would restore that page's transform and clip onto this
        // image.
        states.clear();
        // Opacity and text colour are reset so nothing carries over from the previous page.
        alpha = 1f;
        setColor(textColor);
    }

    /** Measuring page: nothing is drawn. */
    @Override
    public void openPage(int page, PageSize forcePageSize, DocumentRenderer doc, float scale, int top,
                         int height, float topBreak, float bottomBreak, float extraBottomBreak) {
        super.startPage(page, forcePageSize, doc, scale, top, height, topBreak, bottomBreak, extraBottomBreak);
        // New scratch graphics, so no clip or transform from a drawn page reaches the measuring
        // pass.
        graphics = scratch();
        base = new AffineTransform();
        frame = base;
        pageClip = null;
        measuring = true;
    }

    /** Everything drawn so far is on the image; later layers (watermarks) are not clipped to the content. */
    public void composePage() {
        // With pageClip null, a later clearClip also leaves the drawing unclipped.
        pageClip = null;
        graphics.setClip(null);
    }

    /**
     * Caption, header, footer, side items and watermarks are placed from the top of the printable
     * area, not below the header like the content, and are neither clipped nor cut to the content
     * slice: their lines show down to the view height. They are placed at the page's own level, where
     * only the page's start offset is saved; a box of the content (an attachment) moves from where it
     * is drawn.
     */
    @Override
    public void setOrigin(Position p) {
        if (offsets.size() <= 1) {
            graphics.setTransform(frame);
            composePage();
            clipHeight = 0;
        }
        super.setOrigin(p);
    }

    /** Ends a layer: transform and opacity go back to the page set-up. */
    public void commit() {
        // Returns to base, not frame: later content is drawn below the header again.
        graphics.setTransform(base);
        setAlpha(1f);
    }

    public void setWatermarkTransform(float x, float y, PageSize size, float scale, float opacity, float factor,
                                      float angle, boolean print, boolean screen) {
        graphics.setClip(null);
        AffineTransform t = AffineTransform.getTranslateInstance(x, y);
        t.rotate(Math.toRadians(angle));
        // The factor is relative to factor(): 1.35 at scale 1 gives a 1:1 scale. A factor of 0 or
        // less leaves the size unchanged.
        if (factor > 0) t.scale(factor / factor(), factor / factor());
        concatTransform(t);
        setAlpha(opacity);
    }

    @Override
    public boolean isPaginated() { return paginated; }

    @Override
    public boolean isDrawable() { return !measuring; }

    private static Color awt(Color2 c) {
        // Channels are masked and alpha clamped to 0..255, because java.awt.Color throws on
        // out-of-range values.
        return new Color(c.red & 255, c.green & 255, c.blue & 255, Math.max(0, Math.min(255, c.alpha)));
    }

    // ---- drawing primitives
    /** As in a PDF, the rectangle clips what follows until restoreState. */
    public void drawRect(int x, int y, int w, int h) { saveState(); clipRect(x, y, w, h); }
    /** A border rectangle: the stroke lies inside the box, as in the PDF output. */
    public void drawRectangle(int x, int y, int w, int h) { drawShape(new Rectangle2D.Float(x + lineWidth / 2, y + lineWidth / 2, w, h)); }
    public void drawStrokedRect(int x, int y, int w, int h) { if (!measuring) graphics.drawRect(x, y, w, h); }
    public void fillRectInt(int x, int y, int w, int h) { if (!measuring) graphics.fillRect(x, y, w, h); }
    public void fillRectFloat(float x, float y, float w, float h) { fillShape(new Rectangle2D.Float(x, y, w, h)); }
    public void drawLine(float x1, float y1, float x2, float y2) { drawShape(new Line2D.Float(x1, y1, x2, y2)); }
    public void drawPolygon(int[] x, int[] y, int count) { fillShape(new Polygon(x, y, count)); }
    public void drawPolyOutline(int x, int y, int w, int h, int[] xs, int[] ys, boolean closePath) {
        drawShape(PdfBuilder.roundedPath(x, y, w, h, 5, xs, ys, -1, -1, lineWidth));
    }
    public void fillPolyOutline(int x, int y, int w, int h, int[] xs, int[] ys) { fillShape(path(xs, ys, true)); }
    /** As in a PDF, the rounded box with corner radii xs and ys clips what follows until restoreState. */
    public void drawPolyLine(int x, int y, int w, int h, int[] xs, int[] ys) {
        saveState();
        // Intersects with the current clip; restoreState brings back the wider one.
        graphics.clip(PdfBuilder.roundedPath(x, y, w, h, 5, xs, ys, 0, 0, lineWidth));
    }

    /** A rounded border side, or the whole outline, with corner radii xs and ys, as in the PDF output. */
    public void drawPath(int x, int y, int w, int h, int side, int scrollY, int valueType, int[] xs, int[] ys,
                         int offsetX, int offsetY, boolean closePath) {
        drawShape(PdfBuilder.roundedPath(x, y, w, h, side, xs, ys, scrollY, valueType, lineWidth));
    }

    private static Path2D path(int[] xs, int[] ys, boolean close) {
        Path2D.Float p = new Path2D.Float();
        // Extra entries in the longer array are ignored.
        int n = Math.min(xs.length, ys.length);
        for (int i = 0; i < n; i++) {
            if (i == 0) p.moveTo(xs[i], ys[i]);
            else p.lineTo(xs[i], ys[i]);
        }
        if (close) p.closePath();
        return p;
    }

    /**
     * A null shape draws nothing, and no shape is drawn while measuring.
     */
    public void fillShape(Shape s) { if (!measuring && s != null) graphics.fill(s); }
    public void drawShape(Shape s) { if (!measuring && s != null) graphics.draw(s); }
    public void clearClip() { graphics.setClip(pageClip); }
    public void clipRect(int x, int y, int w, int h) { graphics.clipRect(x, y, w, h); }

    public void setStroke(BasicStroke stroke) {
        // lineWidth is kept so the inset in drawRectangle, the rounded paths and the dash lengths
        // follow the stroke.
        lineWidth = stroke.getLineWidth();
        graphics.setStroke(stroke);
    }

    public void setStrokeStyle(boolean dotted, boolean dashed) {
        // Dash lengths use at least 1 px, so a thin stroke still shows gaps: at width 0.5, dotted
        // is 1 on, 1 off and dashed is 3 on, 3 off. This replaces the cap and join set by
        // setStroke.
        float w = Math.max(lineWidth, 1f);
        float[] dash = dotted ? new float[]{w, w} : dashed ? new float[]{3 * w, 3 * w} : null;
        graphics.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f));
    }

    public Object getRenderingHint(RenderingHints.Key key) { return graphics.getRenderingHint(key); }
    public void setRenderingHint(RenderingHints.Key key, Object value) { graphics.setRenderingHint(key, value); }

    public void setFont(FontHolder font) {
        if (font != null && font.getFont() != null) graphics.setFont(font.getFont());
    }

    public void drawString(String s, int x, int y) { drawStringAt(s, x, y); }
    /**
     * A null string draws nothing, and no string is drawn while measuring.
     */
    public void drawStringAt(String s, float x, float y) { if (!measuring && s != null) graphics.drawString(s, x, y); }

    private static BufferedImage toImage(RasterImage image) {
        int[] px = image.getPixels();
        // With no pixels or an empty size this returns null, and callers then draw nothing.
        if (px == null || image.getWidth() <= 0 || image.getHeight() <= 0) return null;
        // ARGB keeps transparency. The pixels are read row by row, with the image width as the
        // scan width.
        BufferedImage bi = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        bi.setRGB(0, 0, image.getWidth(), image.getHeight(), px, 0, image.getWidth());
        return bi;
    }

    public void drawImageWithLink(RasterImage image, int x, int y, int w, int h, int valign, String link,
                                  String name, String txt, String id, boolean asVector) {
        BufferedImage bi = measuring || image == null ? null : toImage(image);
        if (bi != null) graphics.drawImage(bi, x, y, w, h, null);
    }

    /** Tiles the image over the rectangle, starting at the offset. */
    public void drawImageScaled(RasterImage image, int x, int y, int w, int h, int offsetX, int offsetY, int mode) {
        BufferedImage bi = measuring || image == null ? null : toImage(image);
        if (bi == null) return;
        // The clip is restored afterwards so the tiling does not narrow later drawing.
        Shape clip = graphics.getClip();
        graphics.clipRect(x, y, w, h);
        // The first tile starts at or left of x. With width 100 and offsetX 30, tiles start at x -
        // 70, then x + 30. With offsetX -30 they start at x - 130.
        for (int tx = x + offsetX % bi.getWidth() - bi.getWidth(); tx < x + w; tx += bi.getWidth())
            for (int ty = y + offsetY % bi.getHeight() - bi.getHeight(); ty < y + h; ty += bi.getHeight())
                graphics.drawImage(bi, tx, ty, null);
        graphics.setClip(clip);
    }

    /** A radial gradient from the start point, reaching the end colour at the end point. */
    public void drawImageRegion(PatternFill fill, int x, int y, int w, int h) {
        if (measuring) return;
        // RadialGradientPaint rejects a radius of 0 or less, so equal points fill with the solid
        // start colour.
        float r = fill.startPoint.distanceTo(fill.endPoint);
        // setColor also replaces the paint, so restoring the old paint undoes both branches.
        java.awt.Paint old = graphics.getPaint();
        if (r > 0) {
            graphics.setPaint(new RadialGradientPaint(fill.startPoint.x, fill.startPoint.y, r, new float[]{0f, 1f},
                    new Color[]{awt(fill.startColor), awt(fill.endColor)}, MultipleGradientPaint.CycleMethod.NO_CYCLE));
        } else {
            graphics.setColor(awt(fill.startColor));
        }
        // The gradient points are in the same coordinates as the rectangle, not relative to it.
        graphics.fillRect(x, y, w, h);
        graphics.setPaint(old);
    }

    public void concatTransform(AffineTransform t) { graphics.transform(t); }

    /**
     * Returns inverse(base) * current, which is the identity right after resetTransform. If base
     * cannot be inverted, the absolute transform is returned.
     */
    public AffineTransform getTransform() {
        AffineTransform t = new AffineTransform(base);
        try {
            t.invert();
        } catch (java.awt.geom.NoninvertibleTransformException e) {
            return graphics.getTransform();
        }
        t.concatenate(graphics.getTransform());
        return t;
    }

    public void resetTransform() { graphics.setTransform(base); }

    public void saveState() {
        // Colour, opacity and stroke go into one Object[] in this order, and restoreState reads
        // them back in the same order. Font and paint are not saved.
        states.push(new SavedState(graphics.getClip(), graphics.getTransform(), new Object[]{currentColor, alpha, graphics.getStroke()}));
    }

    public void restoreState() {
        // An unbalanced restore does nothing.
        if (states.isEmpty()) return;
        SavedState s = states.pop();
        graphics.setTransform(s.transform);
        graphics.setClip((Shape) s.clip);
        Object[] c = (Object[]) s.colour;
        applyColor((Color2) c[0]);
        setAlpha((Float) c[1]);
        graphics.setStroke((java.awt.Stroke) c[2]);
    }

    public void setAlpha(float a) {
        // AlphaComposite throws outside 0..1, so a negative value becomes fully opaque and
        // anything above 1 is capped. For example, -0.2 and 1.5 both give 1.
        alpha = a < 0f ? 1f : Math.min(1f, a);
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    }

    public void applyColor(Color2 c) {
        // The Color2 is kept so that saveState can store it.
        currentColor = c;
        graphics.setColor(awt(c));
    }

    /** A text area is drawn as the PDF draws it: a framed box with its text. */
    @Override
    public boolean isControl() { return true; }

    @Override
    public void drawTextField(int kind, ClipRect r, String text, String name, boolean b, Object a, boolean c, boolean editable,
                              int i, Object align, String font, int size, Color2 color, int flags, Object direction) {
        if (measuring) return;
        if (color != null) applyColor(color);
        graphics.setFont(new Font(font, Font.PLAIN, size));
        graphics.draw(new Rectangle2D.Float(r.x, r.y, r.width, r.height));
        // The baseline is roughly centred and inset 2 px: a height of 20 with size 10 gives r.y +
        // 13.5. text must not be null here; Graphics2D.drawString throws on null.
        graphics.drawString(text, r.x + 2, r.y + (r.height + size * 0.7f) / 2);
    }

    public Color2 getTextColor() { return textColor; }
    /**
     * Takes effect when the next page is started.
     */
    public void setTextColor(Color2 c) { textColor = c; }
    /** Text is drawn at once; nothing is buffered. */
    public void flushText() {}
    public void beginLink(String link, float w, float h, String type, String style) {}
    public void endLink() {}
    public boolean hasAnchor(String name) { return false; }
}
