package com.melvatro.html.doc.render;

import com.melvatro.MELVATRO;
import com.melvatro.cache.FileCache;
import com.melvatro.css.CssName;
import com.melvatro.css.CssTransform;
import com.melvatro.css.CssValue;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.elements.BodyBox;
import com.melvatro.html.doc.elements.CellElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.RootElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.elements.TextElement;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.MultiPageRenderer;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.PdfStreamRenderer;
import com.melvatro.html.doc.render.to.PdfStreamRendererTest;
import com.melvatro.html.doc.util.Measure;
import com.melvatro.html.doc.util.Unit;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.PdfStreamRenderer;
import com.melvatro.html.doc.render.to.PdfStreamRendererTest;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.parser.TagName;
import com.melvatro.pdf.parser.PdfDocument;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RenderRulesTest {

    /**
     * Styles are built the same way as in PdfStreamRendererTest.
     */
    static CssStyle css(Object... nameValue) {
        return PdfStreamRendererTest.css(nameValue);
    }

    static TextElement text(ElementNode element, String text) {
        return element.appendChild(new TextElement(text));
    }

    static BodyBox body(HtmlDocument doc) {
        // Each call makes a new root with a 12px body under it.
        return new RootElement(doc).appendChild(new BodyBox(css("font-size", 12)));
    }

    /** Lays the tree out and draws it, so the boxes hold their final layout. */
    static void render(HtmlDocument doc) throws Exception {
        // The output bytes are discarded; only the layout left in the boxes is checked.
        new PdfStreamRenderer(-1, "test", null, null).render(doc, new MELVATRO(), 0, new ByteArrayOutputStream());
    }

    @Test
    void lineBreaking() throws Exception {
        HtmlDocument doc = new HtmlDocument(new FontCache(), new FileCache());
        BodyBox body = body(doc);
        ElementNode pre = body.appendChild(new ContainerElement(TagName.P, css("white-space", CssName.forName("pre"))));
        TextElement lines = text(pre, "ab\ncd");
        TextElement words = text(body.appendChild(new ContainerElement(TagName.P, css())), "ab cd");
        // Widths are rounded up to match the widths the line nodes report.
        float ab = (float) Math.ceil(words.getFont().stringWidth("ab", false));
        float abc = (float) Math.ceil(words.getFont().stringWidth("abc", false));
        TextElement letters = text(body.appendChild(new ContainerElement(TagName.P,
                css("word-break", CssName.forName("break-all"), "width", (int) abc + 1))), "abcd");
        render(doc);
        // breakLine measures text through the canvas that render left behind.
        Canvas canvas = doc.getCanvas();
        // The pre paragraph's first line serves as the line for every breakLine call below.
        LineBox line = ((RenderBox2) pre.renderer).lines.get(0);

        // a newline ends the node even when all fits: "ab\ncd" covers 0..2 and resumes at 3
        TextNode node = ((FloatBox) lines.renderer).breakLine(line, 0, 1000, true, canvas);
        assertEquals(0, node.startIndex);
        assertEquals(2, node.endIndex);
        assertEquals(3, node.depth);
        // a trailing space is consumed but not drawn: "ab " draws 2 characters and resumes after 3
        node = ((FloatBox) words.renderer).breakLine(line, 0, abc, true, canvas);
        assertEquals(2, node.endIndex);
        assertEquals(3, node.depth);
        assertEquals(ab, node.getWidth());
        // break-all stops before the character that overflows: "abcd" keeps "abc"
        node = ((FloatBox) letters.renderer).breakLine(line, 0, abc + 1, true, canvas);
        assertEquals(3, node.endIndex);
        assertEquals(abc, node.getWidth());
        // in a box that narrow, the rest goes on a second line
        assertEquals(2, ((RenderBox2) letters.getParent().renderer).lines.size());
    }

    @Test
    void tableColumnWidthsWithSpannedCell() throws Exception {
        HtmlDocument doc = new HtmlDocument(new FontCache(), new FileCache());
        TableElement table = body(doc).appendChild(new TableElement(TagName.TABLE, css()));
        ElementNode row = table.appendChild(new ContainerElement(TagName.TR, css()));
        for (String s : new String[]{"a", "b", "c"}) text(row.appendChild(new CellElement(TagName.TD, css())), s);
        row = table.appendChild(new ContainerElement(TagName.TR, css()));
        CellElement wide = row.appendChild(new CellElement(TagName.TD, css("colspan", 2)));
        TextElement spanned = text(wide, "a cell spanning two columns");
        text(row.appendChild(new CellElement(TagName.TD, css())), "d");
        render(doc);
        TableBox box = (TableBox) table.renderer;
        // There is one more boundary than there are columns.
        int[] columns = box.columnBoundaries;
        assertEquals(4, columns.length, "three columns");
        assertEquals(2, ((RenderItem) wide.renderer).getColSpan());
        // the spanned text fits the first two columns, which share its width
        int textWidth = (int) spanned.getFont().stringWidth("a cell spanning two columns", false);
        // The two spanned columns together are at least as wide as the text.
        assertTrue(columns[2] - columns[0] >= textWidth);
        assertTrue(columns[1] - columns[0] > textWidth / 3 && columns[2] - columns[1] > textWidth / 3);
        // the last column only needs its own widest cell
        assertTrue(columns[3] - columns[2] < textWidth / 3);
    }

    @Test
    void listNumbering() throws Exception {
        HtmlDocument doc = new HtmlDocument(new FontCache(), new FileCache());
        BodyBox body = body(doc);
        ElementNode roman = body.appendChild(new ContainerElement(TagName.OL,
                css("start", 3, "list-style-type", "lower-roman", "list-style-position", CssValue.INSIDE)));
        ElementNode alpha = body.appendChild(new ContainerElement(TagName.OL,
                css("list-style-type", "upper-alpha", "list-style-position", CssValue.INSIDE)));
        ElementNode[] items = new ElementNode[6];
        // The third item sets value 10, so numbering goes on from there: x, then xi.
        for (int i = 0; i < 4; i++) items[i] = roman.appendChild(new ContainerElement(TagName.LI, i == 2 ? css("value", 10) : css()));
        for (int i = 4; i < 6; i++) items[i] = alpha.appendChild(new ContainerElement(TagName.LI, css()));
        for (ElementNode item : items) text(item, "item");
        render(doc);
        // The roman list starts at 3, and the alpha list starts at A.
        String[] expected = {"iii.", "iv.", "x.", "xi.", "A.", "B."};
        for (int i = 0; i < items.length; i++) assertEquals(expected[i], ((ListItemBox) items[i].renderer).markerText);
        // 1994 is M CM XC IV, using subtractive pairs for 900, 90 and 4.
        assertEquals("MCMXCIV", new Numerals.RomanNumber(1994).toString());
    }

    @Test
    void borderSegmentsAndRadii() throws Exception {
        // dotted: pitch 2.5 thicknesses, doubled for 1-unit dots, last dot at length - thickness
        assertArrayEquals(new int[]{0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100}, RenderBox.computeBorderSegments(1, 4, 104));
        // With thickness 1 on length 21, dots step by 4 and the last is at 20.
        assertArrayEquals(new int[]{0, 4, 8, 12, 16, 20}, RenderBox.computeBorderSegments(1, 1, 21));
        // fewer than two steps: three dots where they fit, else two; dashed sides get two dashes
        assertArrayEquals(new int[]{0, 8, 16}, RenderBox.computeBorderSegments(1, 4, 20));
        assertArrayEquals(new int[]{0, 10}, RenderBox.computeBorderSegments(1, 4, 14));
        assertArrayEquals(new int[]{0, 12}, RenderBox.computeBorderSegments(2, 2, 20));
        // dashed: the spare length is spread over the gaps
        assertArrayEquals(new int[]{0, 7, 14, 21, 28}, RenderBox.computeBorderSegments(2, 1, 30));
        // A zero thickness gives no segments.
        assertEquals(0, RenderBox.computeBorderSegments(1, 0, 50).length);

        HtmlDocument doc = new HtmlDocument(new FontCache(), new FileCache());
        BodyBox body = body(doc);
        RenderBox square = new RenderBox2(body.appendChild(new Element(TagName.DIV, css())));
        // With no radius set, the result is null.
        assertNull(square.computeRadii(100, 100));
        // 60 and 60 on width 100 become 50 and 50, and circular corners stay circular
        RenderBox round = new RenderBox2(body.appendChild(new Element(TagName.DIV,
                css("border-top-left-radius", 60, "border-top-right-radius", 60))));
        int[][] radii = round.computeRadii(100, 200);
        // 120 on a width of 100 scales both radii by 100/120 to 50. The vertical radii follow,
        // though a height of 200 would fit 60.
        assertArrayEquals(new int[]{50, 50, 0, 0}, radii[0]);
        assertArrayEquals(new int[]{50, 50, 0, 0}, radii[1]);
        // an elliptic corner is scaled on each axis against its own side
        RenderBox elliptic = new RenderBox2(body.appendChild(new Element(TagName.DIV,
                css("border-top-left-radius", 30, "border-top-left-radius-2", 80, "border-bottom-left-radius", 20))));
        // The vertical 80 and 20 sum to 100 on a side 50 high and are halved to 40 and 10. The
        // horizontal 30 and 20 fit the width of 100 and stay as they are.
        radii = elliptic.computeRadii(100, 50);
        // Index 3 holds the bottom-left corner.
        assertArrayEquals(new int[]{30, 0, 0, 20}, radii[0]);
        assertEquals(40, radii[1][0]);
        assertEquals(10, radii[1][3]);

        // a block's 4-wide border is drawn around its content with the stroke inside the outer edge,
        // and its text (no display given) does not take the border again
        doc = new HtmlDocument(new FontCache(), new FileCache());
        HashMap<String, Object> border = new HashMap<>();
        for (String side : new String[]{"top", "right", "bottom", "left"}) {
            border.put("border-" + side + "-style", CssName.forName("solid"));
            border.put("border-" + side + "-width", 4);
        }
        CssStyle boxed = css();
        boxed.mergeSpecified(border);
        text(body(doc).appendChild(new ContainerElement(TagName.DIV, boxed)), "x");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PdfStreamRenderer(-1, "test", null, null).render(doc, new MELVATRO(), 0, out);
        PdfDocument pdf = new PdfDocument(out.toByteArray(), null, "test");
        pdf.save(false);
        // The rectangle starts at 2, half the 4-wide stroke inside the edge. Its width of 702 is
        // 706 less the stroke.
        assertTrue(pdf.getPageText(0).contains("4 w\n[] 0 d\n2 2 702 16 re S"));
        // Text starts at x 4, just inside the left border.
        assertTrue(pdf.getPageText(0).contains("1 0 0 -1 4 14 Tm"));
    }

    @Test
    void floatBesideParagraph() throws Exception {
        for (String side : new String[]{"left", "right"}) {
            // Each side gets a fresh document, so the two runs share no layout.
            HtmlDocument doc = new HtmlDocument(new FontCache(), new FileCache());
            ElementNode div = body(doc).appendChild(new ContainerElement(TagName.DIV, css()));
            text(div.appendChild(new ContainerElement(TagName.DIV, css("float", CssName.forName(side), "width", 100,
                    "height", 60, "background-color", new java.awt.Color(200, 200, 255)))), "float");
            // Enough text to fill many lines beside the float.
            ElementNode p = text(div.appendChild(new ContainerElement(TagName.P, css())), "beside ".repeat(80)).getParent();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new PdfStreamRenderer(-1, "test", null, null).render(doc, new MELVATRO(), 0, out);
            RenderBox2 box = (RenderBox2) div.renderer;
            // the paragraph is laid out in the width left beside the float, on the float's other side
            assertEquals(box.contentWidth - 100, p.renderer.contentWidth, side);
            assertEquals(side.equals("left") ? 100 : 0, box.lines.get(0).bounds.getX(), side);
            // the float's background covers its whole 100 by 60 box
            PdfDocument pdf = new PdfDocument(out.toByteArray(), null, "test");
            pdf.save(false);
            assertTrue(pdf.getPageText(0).contains(" 100 60 re f"), side);
        }
    }

    @Test
    void lineBreakAfterHyphenAndRtlLineFit() throws Exception {
        HtmlDocument doc = new HtmlDocument(new FontCache(), new FileCache());
        BodyBox body = body(doc);
        TextElement hyphened = text(body.appendChild(new ContainerElement(TagName.P, css())), "well-known");
        ElementNode rtl = body.appendChild(new ContainerElement(TagName.P, css("direction", CssName.RTL)));
        text(rtl, "right to left");
        render(doc);
        // a break after the hyphen keeps "well-" at its own width, not with the next letter's
        float well = (float) Math.ceil(hyphened.getFont().stringWidth("well-", false));
        float wellKnown = (float) Math.ceil(hyphened.getFont().stringWidth("well-known", false));
        // One pixel short of the whole word, so the line must break at the hyphen.
        TextNode node = ((FloatBox) hyphened.renderer).breakLine(((RenderBox2) hyphened.getParent().renderer).lines.get(0),
                0, wellKnown - 1, true, doc.getCanvas());
        assertEquals(5, node.endIndex);
        assertEquals(well, node.getWidth());
        // a right-to-left line with no box before it can be checked for fit
        assertTrue(((RenderBox2) rtl.renderer).lines.get(0).canFitAll());
    }

    @Test
    void floatWidthWithPercentPadding() throws Exception {
        // a 100 wide float with a 10% left padding is 10% of the 706 wide container (71) wider
        HtmlDocument doc = new HtmlDocument(new FontCache(), new FileCache());
        ElementNode div = body(doc).appendChild(new ContainerElement(TagName.DIV, css()));
        text(div.appendChild(new ContainerElement(TagName.DIV,
                css("float", CssName.forName("left"), "width", 100, "padding-left", Unit.of(Measure.Type.Percent, 10)))), "float");
        ElementNode p = text(div.appendChild(new ContainerElement(TagName.P, css())), "beside").getParent();
        render(doc);
        RenderBox2 box = (RenderBox2) div.renderer;
        assertEquals(box.contentWidth - 171, p.renderer.contentWidth);
        // The first line starts at the float's right edge.
        assertEquals(171, box.lines.get(0).bounds.getX());
    }

    @Test
    void fixedWidthBlockWithMinWidthInPaddedBlock() throws Exception {
        // a 100 wide block whose min-width is 50 needs 100, so the padded block around it fits the
        // 706 wide page and the layout ends
        HtmlDocument doc = new HtmlDocument(new FontCache(), new FileCache());
        BodyBox body = body(doc);
        ElementNode padded = body.appendChild(new ContainerElement(TagName.DIV, css("padding-left", 10, "padding-right", 10)));
        text(padded.appendChild(new ContainerElement(TagName.DIV, css("width", 100, "min-width", 50))), "a");
        // The timeout keeps a layout that never settles from hanging the run.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> render(doc));
        assertEquals(706, body.renderer.contentWidth);
        // 686 is 706 less the two paddings of 10.
        assertEquals(686, padded.renderer.contentWidth);
    }

    @Test
    void invisibleCheckEndsTheTransformItBegan() throws Exception {
        // checking whether a moved block with a background draws anything (after rendering it to
        // page images) leaves the painter's transform as it was
        HtmlDocument doc = new HtmlDocument(new FontCache(), new FileCache());
        ElementNode div = text(body(doc).appendChild(new ContainerElement(TagName.DIV,
                css("transform", new CssTransform("translate", "30px", "0"), "background-color", Color.RED))), "moved").getParent();
        new MultiPageRenderer(1, 100, null, null, "page", new HashMap<>(), new Vector<>()).render(doc, new MELVATRO(), 400, null);
        // After rendering to page images, the document's canvas is a Painter.
        Painter painter = (Painter) doc.getCanvas();
        AffineTransform before = painter.getTransform();
        // The red background counts as drawing something.
        assertFalse(((RenderBox2) div.renderer).isInvisible());
        assertEquals(before, painter.getTransform());
    }

    @Test
    void tablePaintBlankCheckAndRelayout() throws Exception {
        HtmlDocument doc = new HtmlDocument(new FontCache(), new FileCache());
        TableElement table = body(doc).appendChild(new TableElement(TagName.TABLE, css()));
        text(table.appendChild(new ContainerElement(TagName.CAPTION, css())), "Cap");
        for (int i = 0; i < 150; i++) text(table.appendChild(new ContainerElement(TagName.TR, css())).appendChild(new CellElement(TagName.TD, css())), "Row" + i);
        render(doc);
        TableBox box = (TableBox) table.renderer;
        Painter painter = (Painter) doc.getCanvas();
        // drawn 100 px below a page's top, the rows cross the page bottom: paint passes on the
        // row's request for a new page
        painter.translate(new Point(0, 100 - painter.getCurrentY()));
        assertEquals(1, box.paint().kind);
        // the blank check leaves the painter's offsets as it found them
        float y = painter.getCurrentY();
        painter.translate(new Point(0, 50));
        box.isBlank();
        painter.restore();
        assertEquals(y, painter.getCurrentY());
        // laid out again, the table counts its caption once
        int height = box.getHeight();
        box.render(Node.RenderContext.Special);
        assertEquals(height, box.getHeight());
    }
}
