/*
 * Builds a watermark annotation whose appearance is a form XObject. The constructor fills the
 * annotation dictionary through putEntry and prepares the form content stream with its BBox, Rect
 * and ProcSet resources. put is redirected to the form stream, so page-style code that sets
 * entries changes the appearance rather than the annotation. Calling finish registers the stream
 * and links it as the normal appearance, and writeTo writes nothing before that. A background
 * object can be linked to a foreground one; after that, every write and appendText on the
 * background is repeated on the foreground, which can also take over the background's Resources
 * and Group.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageSize;
import com.melvatro.pdf.parser.ParseException;
import com.melvatro.pdf.parser.PdfCrypto;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfOutputStream;
import com.melvatro.pdf.parser.XRefTable;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfIndirectRef;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNullObject;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfContentStream;
import com.melvatro.pdf.parser.obj.ReferencedObject;
import com.melvatro.util.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class PdfBuilderObject extends PdfPage {

    public PdfNullObject appearance;
    private PdfNullObject unusedResources;
    public PdfArray annotationArray;
    private float offsetX;
    private float offsetY;
    private float rotation;
    private float scale;

    private PdfBuilderObject background;
    private PdfBuilderObject foreground;
    public boolean finished;
    public boolean retained;

    public PdfBuilderObject(XRefTable xrefTable, PageSize size, float pdfScale, boolean inBackground, float offsetX,
                            float offsetY, float rotation, float scale, boolean isPrintable, boolean isVisible, PdfDocument context) {
        super(xrefTable);

        // Annotation flag bits: 4 is Print and 32 is NoView, so a printable but hidden watermark
        // gets 36, and a visible but non-printable one gets 0.
        int flags = (isPrintable ? 4 : 0) | (isVisible ? 0 : 32);
        this.pageWidth = size.width;
        this.pageHeight = size.height;
        this.scale = scale;
        this.inBackground = inBackground;
        this.baseScale = pdfScale;
        this.context = context;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.rotation = rotation;

        putEntry("Type", new PdfName("Annot"));
        putEntry("Subtype", new PdfName("Watermark"));
        putEntry("F", new PdfNumber(flags));
        appearance = new PdfNullObject(xrefTable);
        putEntry("AP", appearance);
        contentStream = new PdfContentStream(xrefTable);
        contentStream.putEntry("Subtype", new PdfName("Form"));
        float bboxWidth = pageWidth;
        float bboxHeight = pageHeight;
        // In the background case, width and height trade places, and the matrix [0 -1 1 0 0
        // pageWidth] maps a point (x, y) to (y, pageWidth - x), a quarter turn; for example, (0,
        // 0) lands at (0, pageWidth).
        if (inBackground) {
            bboxWidth = pageHeight;
            bboxHeight = pageWidth;
            final StringBuilder swapXY = new StringBuilder();
            swapXY.append("0 -1 1 0 ").append(0).append(" ").append(pageWidth).append(" cm\n");
            this.write(swapXY.toString());
        }
        PdfArray bbox = new PdfArray(xrefTable);
        bbox.add(new PdfReal(0.0F));
        bbox.add(new PdfReal(0.0F));
        bbox.add(new PdfReal(bboxWidth));
        bbox.add(new PdfReal(bboxHeight));
        contentStream.put("BBox", bbox);


        // Rect matches the BBox, so the form is shown at its own size from the page origin.
        PdfArray rect = new PdfArray(xrefTable);
        rect.add(new PdfReal(0.0F));
        rect.add(new PdfReal(0.0F));
        rect.add(new PdfReal(bboxWidth));
        rect.add(new PdfReal(bboxHeight));
        putEntry("Rect", rect);


        PdfNullObject resources = getResources();
        procSets = new PdfArray(xrefTable);
        resources.putEntry("ProcSet", procSets);
        procSets.add(new PdfName("PDF"));
        procSets.add(new PdfName("Text"));
        procSets.add(new PdfName("ImageB"));
        procSets.add(new PdfName("ImageC"));
        procSets.add(new PdfName("ImageI"));
    }

    /**
     * Wraps an existing dictionary: the entries map is shared, not copied, so changes made through
     * either object show in both, and appearance stays null.
     */
    public PdfBuilderObject(PdfNullObject obj) {
        super(obj.xrefTable);
        this.entries = obj.entries;
    }

    /**
     * Copies the entry map into a new HashMap but shares the appearance dictionary, the content
     * stream and the context, so drawing on the copy changes the same form. Offsets, rotation and
     * scale start at zero, and the copy has no links.
     */
    public PdfBuilderObject(PdfBuilderObject pdfPage) {
        super(pdfPage.xrefTable);
        this.entries = new HashMap<>(pdfPage.entries);
        this.appearance = pdfPage.appearance;
        this.contentStream = pdfPage.contentStream;
        this.context = pdfPage.context;
    }

    /**
     * Registers the form only now, after drawing, and makes it the N (normal) appearance; writeTo
     * does nothing until this has run.
     */
    public void finish() {
        this.finished = true;
        xrefTable.addObject(contentStream);
        appearance.putEntry("N", new PdfIndirectRef(contentStream.objectNumber, xrefTable));
    }

    /**
     * Links both ways, so write and appendText on the background are then mirrored into this
     * object.
     */
    public void linkTo(PdfBuilderObject background) {
        this.background = background;
        background.foreground = this;
    }

    /**
     * Entries set through put go onto the form stream, while the annotation's own entries are set
     * with putEntry.
     */
    @Override
    public void put(String key, PdfObject value) {
        contentStream.put(key, value);
    }

    /**
     * No clipping is written for the form.
     */
    @Override
    public final void writeClipRect() {

    }

    /**
     * Ignores rotatedPage and writes only this object's own transform.
     */
    @Override
    public void writeBaseTransform(boolean rotatedPage, boolean subtractMargins) {
        writeTransform(subtractMargins);
    }


    /**
     * The first cm scales by baseScale*scale, flips the y axis and moves the origin to (offsetX,
     * pageHeight - offsetY), so y grows downward; the second cm rotates by rotation degrees about
     * that origin. For a rotation of 90, sin is 1 and cos is near 0, giving about 0 1 -1 0 0 0 cm.
     * subtractMargins is not used.
     */
    @Override
    public final void writeTransform(boolean subtractMargins) {
        double sin = Math.sin(Math.toRadians(rotation));
        double cos = Math.cos(Math.toRadians(rotation));

        StringBuilder sb = new StringBuilder();
        sb.append(TextUtils.formatNumber(baseScale * scale)).append(" 0 0 ").append(TextUtils.formatNumber(-baseScale * scale)).append(" ").
                append(TextUtils.formatNumber(offsetX)).append(" ").append(TextUtils.formatNumber(pageHeight - offsetY)).
                append(" cm\n");

        sb.append(TextUtils.formatNumber(cos)).append(" ").append(TextUtils.formatNumber(sin)).append(" ").
                append(TextUtils.formatNumber(-sin)).append(" ").append(TextUtils.formatNumber(cos)).append(" ").
                append(0).append(" ").append(0).append(" cm\n");
        // line join and line cap style
        sb.append("0 j\n2 J\n");

        // Written through write, so a linked foreground receives the same transform.
        write(sb.toString());
    }



    /**
     * Annotations are not nested inside this object, so the call does nothing.
     */
    @Override
    public void addAnnotation(final PdfBuilderObject pdfPage) {
    }


    @Override
    float toPdfY(float y) {
        // Subtracts the top margin and, unless noHeader is set, headerHeight from pageHeight
        // before subtracting y: with pageHeight 800, a top margin of 20, no header and y 100, the
        // result is 680.
        return pageHeight - (margins != null ? margins.top : 0) - (noHeader ? 0 : headerHeight) - y;
    }

    @Override
    float toPdfX(float x) {
        return (margins != null ? margins.left : 0) + x;
    }

    /**
     * Returns the raw form content decoded byte by byte as ISO-8859-1, operators included, not
     * just the text; Java always supports that charset.
     */
    @Override
    public String extractText() throws ParseException {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(new String(contentStream.content, "ISO8859_1"));
        } catch (UnsupportedEncodingException e) {
        }
        return sb.toString();
    }


    /**
     * Looks up Resources on the form stream. It creates and stores an empty dictionary when the
     * entry is absent, resolves the entry through the xref table for type code 2, and uses the
     * entry itself for type code 10. Otherwise it returns null, as it also does when resolving
     * fails.
     */
    @Override
    PdfNullObject getResources() {
        PdfNullObject resources = null;
        final ReferencedObject resourcesEntry = contentStream.get("Resources");
        if (resourcesEntry == null) {
            resources = new PdfNullObject(xrefTable);
            contentStream.put("Resources", resources);
        } else if (resourcesEntry.getType() == 2) {
            try {
                resources = (PdfNullObject) xrefTable.resolveObject(resourcesEntry);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (resourcesEntry.getType() == 10)
            resources = (PdfNullObject) resourcesEntry;
        return resources;
    }

    @Override
    public PdfArray getAnnotations() {
        // Created lazily and cached, so repeated calls return the same array.
        if (annotationArray == null)
            annotationArray = new PdfArray(xrefTable);
        return annotationArray;
    }

    @Override
    public void appendText(String text) {
        super.appendText(text);
        // Forwarded to the linked foreground, which forwards again if it has a foreground of its
        // own, so every object in a chain receives the text.
        if(foreground != null)
            foreground.appendText(text);
    }

    @Override
    public void write(String txt) {
        super.write(txt);
        if(foreground != null)
            foreground.write(txt);
    }

    /**
     * Empty, so nothing is emitted where a page would begin.
     */
    @Override
    public void begin() {

    }

    @Override
    public void setHeaderHeight(float headerHeight) {
        // Ignores the argument and stores 0, so toPdfY is not shifted by a header height set
        // through this call.
        this.headerHeight = 0;
    }

    @Override
    public void setFooterHeight(float footerHeight) {
        // Ignores the argument and stores 0.
        this.footerHeight = 0;
    }


    /**
     * Does nothing without a linked background; otherwise it copies the background's Resources and
     * Group entries onto this form through put, sharing the same objects, and a missing entry
     * gives put a null value.
     */
    public void inheritResources() {
        if(background != null) {
            put("Resources", background.contentStream.get("Resources"));
            put("Group", background.contentStream.get("Group"));
        }
    }

    @Override
    public void writeTo(PdfOutputStream writer, PdfDocument document, HashMap refs, PdfCrypto.Context encryptor) throws IOException  {
        // Skips output until finish has registered the stream and set the appearance.
        if(!finished)
            return;
        super.writeTo(writer, document, refs, encryptor);
    }

}
