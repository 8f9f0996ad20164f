package com.melvatro.html.doc.render.to;

import com.melvatro.CustomTag;
import com.melvatro.MELVATRO;
import com.melvatro.cache.FileCache;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssName;
import com.melvatro.css.CssTransform;
import com.melvatro.css.CssValue;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.elements.BodyBox;
import com.melvatro.html.doc.elements.CellElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.RootElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.elements.TextAreaElement;
import com.melvatro.html.doc.elements.TextElement;
import com.melvatro.html.doc.render.BlockBox;
import com.melvatro.html.doc.util.Measure;
import com.melvatro.html.doc.util.Unit;
import com.melvatro.html.parser.TagName;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfIndirectRef;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfStream;
import org.junit.jupiter.api.Test;

import java.awt.BasicStroke;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * Builds small element trees by hand, renders them through PdfStreamRenderer, and checks the PDF
 * read back: its pages, objects and content-stream operators.
 */
public class PdfStreamRendererTest {

    public static CssStyle css(Object... nameValue) {
        HashMap<String, Object> map = new HashMap<>();
        // Arguments alternate name and value, so names sit at even indices. An odd count throws
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException. A repeated name keeps its last value, because the map's put replaces
        // the earlier one.
        for (int i = 0; i < nameValue.length; i += 2) map.put((String) nameValue[i], nameValue[i + 1]);
        CssStyle style = new CssStyle();
        style.mergeSpecified(map);
        return style;
    }

    static <T extends ElementNode> T text(T element, String text) {
        element.appendChild(new TextElement(text));
        return element;
    }

    static HtmlDocument document() {
        HtmlDocument doc = new HtmlDocument(new FontCache(), new FileCache());
        // The body's 12 px font size must match the 12f that glyphs() looks glyph ids up with.
        new RootElement(doc).appendChild(new BodyBox(css("font-size", 12)));
        return doc;
    }

    static BodyBox body(HtmlDocument doc) {
        // The body is always the root's first child. Headers and footers appended to the root
        // later come after it.
        return (BodyBox) doc.getRootElement().getChild(0);
    }

    static void paragraphs(BodyBox body, String prefix, int count) {
        for (int i = 0; i < count; i++) text(body.appendChild(new ContainerElement(TagName.P, css())), prefix + i);
    }

    static PdfDocument render(HtmlDocument doc, MELVATRO config) throws Exception {
        return render(doc, config, (String) null);
    }

    static PdfDocument render(HtmlDocument doc, MELVATRO config, String conformance) throws Exception {
        return render(doc, config, new PdfStreamRenderer(-1, "test", conformance, new Vector<>()));
    }

    /** Renders the tree through the renderer and reads the PDF back. */
    static PdfDocument render(HtmlDocument doc, MELVATRO config, PdfStreamRenderer renderer) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        renderer.render(doc, config, 0, out);
        // The rendered bytes are parsed back so that the assertions inspect the objects and page
        // text actually written.
        PdfDocument pdf = new PdfDocument(out.toByteArray(), null, "test");
        pdf.save(false);
        return pdf;
    }

    /** A black PNG of that size as a data: URL. */
    static String pngUrl(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all zero pixels, hence black.
        javax.imageio.ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** The glyph ids a text is written with in the document's 12 px sans-serif font. */
    static String glyphs(HtmlDocument doc, String s) throws Exception {
        // The family and the 12 px size must match what the body lays its text out with. Ids from
        // another font would not match the page content.
        FontHolder font = doc.getFontCache().getFontMetrics(new String[]{"sans-serif"}, 0, 12f, null);
        StringBuilder sb = new StringBuilder("<");
        // Each glyph id is written as four upper-case hex digits, the two-byte code a Type0 font's
        // content strings use. Ids 36 and 69, for example, give "<00240045>". A search for a
        // substring therefore only matches when the page writes that run inside one hex string.
        s.codePoints().forEach(cp -> sb.append(String.format("%04X", font.glyphId(cp))));
        return sb.append('>').toString();
    }

    static PdfObject resolve(PdfDocument pdf, Object o) throws Exception {
        return pdf.xrefTable.resolveObject((PdfObject) o);
    }

    @Test
    void rendersTreeToPdfWithEmbeddedFontAndInfo() throws Exception {
        HtmlDocument doc = document();
        doc.setMeta("author", "Ada");
        doc.setMeta("keywords", "layout, test");
        doc.setMeta("description", "About it");
        doc.setMeta("subject", "Testing");
        doc.bookmarks = true;
        BodyBox body = body(doc);
        text(body.appendChild(new ContainerElement(TagName.H1, css("font-size", 20))), "Title");
        text(body.appendChild(new ContainerElement(TagName.H2, css())), "Sub");
        ContainerElement p = body.appendChild(new ContainerElement(TagName.P, css()));
        text(p, "Alpha ");
        text(p.appendChild(new Element(TagName.SPAN, css("font-weight", "bold"))), "bold");
        p.appendChild(new Element(TagName.SPAN, css("field", "attachment", "type", "paperclip", "name", "a.txt",
                "src", "data:text/plain;base64," + Base64.getEncoder().encodeToString("attached".getBytes()))));
        text(p.appendChild(new Element(TagName.A, css("href", "#end"))), " to the end");
        ContainerElement ol = body.appendChild(new ContainerElement(TagName.OL, css("list-style-position", CssValue.INSIDE)));
        text(ol.appendChild(new ContainerElement(TagName.LI, css())), "first");
        TableElement table = body.appendChild(new TableElement(TagName.TABLE, css()));
        ContainerElement row = table.appendChild(new ContainerElement(TagName.TR, css()));
        text(row.appendChild(new CellElement(TagName.TD, css("colspan", 2))), "Cell");
        ContainerElement pages = body.appendChild(new ContainerElement(TagName.P, css()));
        text(pages.appendChild(new Element(TagName.SPAN, css("field", "pages"))), "?");
        text(body.appendChild(new TextAreaElement(TagName.TEXTAREA, css("name", "notes", "rows", 2))), "one\ntwo");
        paragraphs(body, "Line", 90);
        text(body.appendChild(new ContainerElement(TagName.P, css("id", CssName.forName("end")))), "End");

        PdfDocument pdf = render(doc, new MELVATRO());

        assertEquals(2, pdf.getPageCount());
        assertEquals("Ada", pdf.getInfo("Author"));
        assertEquals("layout, test", pdf.getInfo("Keywords"));
        assertEquals("About it", pdf.getInfo("Title"));
        assertEquals("Testing", pdf.getInfo("Subject"));
        // the attachment: a FileAttachment annotation with the file embedded, 20 x 44 px at 0.7407 pt/px
        PdfDictionary annot = (PdfDictionary) resolve(pdf, ((PdfArray) resolve(pdf, pdf.getPage(0).get("Annots"))).get(0));
        assertEquals("/FileAttachment", annot.get("Subtype").toString());
        PdfDictionary files = (PdfDictionary) resolve(pdf, ((PdfDictionary) resolve(pdf, annot.get("FS"))).get("EF"));
        assertEquals("attached", new String(((PdfStream) resolve(pdf, files.get("F"))).decodedData.bytes()));
        PdfArray rect = (PdfArray) resolve(pdf, annot.get("Rect"));
        // Rect width is x2 - x1: 20 px at 0.7407 pt/px is about 14.81 pt.
        assertEquals(20 * 0.7407, Float.parseFloat(rect.get(2).toString()) - Float.parseFloat(rect.get(0).toString()), 0.01);
        // Rect height is y1 - y3: 44 px is about 32.59 pt.
        assertEquals(44 * 0.7407, Float.parseFloat(rect.get(1).toString()) - Float.parseFloat(rect.get(3).toString()), 0.01);
        String page1 = pdf.getPageText(0), page2 = pdf.getPageText(1);
        assertTrue(page1.contains(glyphs(doc, "Alpha")));
        assertTrue(page1.contains(glyphs(doc, "1.")), "the list number");
        assertTrue(page1.contains(glyphs(doc, "Cell")));
        assertTrue(page1.contains(glyphs(doc, "two") + " Tj"), "a textarea line of its own");
        // The " Tj" suffix requires the digit to be a whole shown string, not part of a longer
        // run.
        assertTrue(page1.contains(glyphs(doc, "2") + " Tj"), "the page-number field shows the page count");
        assertTrue(page2.contains(glyphs(doc, "Line89")));
        assertFalse(page1.contains(glyphs(doc, "Line89")));
        // the internal link's target, an element id, is a named destination on page 2
        PdfArray names = (PdfArray) resolve(pdf, ((PdfDictionary) resolve(pdf, ((PdfDictionary) resolve(pdf,
                pdf.getCatalog().get("Names"))).get("Dests"))).get("Names"));
        PdfArray end = null;
        // The Names array alternates a name string and its destination, hence the step of 2. If
        // "end" is missing, end stays null and the next line throws NullPointerException rather
        // than failing an assertion.
        for (int i = 0; i < names.size(); i += 2)
            if ("end".equals(((PdfString) names.get(i)).getValue())) end = (PdfArray) resolve(pdf, names.get(i + 1));
        // The destination array's first element is the page reference, which must be the very
        // reference of page 2.
        assertSame(pdf.getPage(1).reference, ((PdfIndirectRef) end.get(0)).reference);
        // the heading is a bookmark
        PdfDictionary outlines = (PdfDictionary) resolve(pdf, pdf.getCatalog().get("Outlines"));
        PdfDictionary first = (PdfDictionary) resolve(pdf, outlines.get("First"));
        assertTrue(first.get("Title").toString().contains("Title"), first.get("Title").toString());
        // The H1 is the only top-level outline item, and the H2 is nested under it.
        assertNull(first.get("Next"));
        assertTrue(resolve(pdf, ((PdfDictionary) resolve(pdf, first.get("First"))).get("Title")).toString().contains("Sub"), "H2 under H1");
        // the text font is a Type0 font over an embedded TrueType CID font
        PdfDictionary resources = (PdfDictionary) resolve(pdf, pdf.getPage(0).get("Resources"));
        PdfDictionary fonts = (PdfDictionary) resolve(pdf, resources.get("Font"));
        // Only the first font resource the map yields is checked.
        PdfDictionary font = (PdfDictionary) resolve(pdf, fonts.entries.values().iterator().next());
        assertEquals("/Type0", font.get("Subtype").toString());
        PdfDictionary cid = (PdfDictionary) resolve(pdf, ((PdfArray) resolve(pdf, font.get("DescendantFonts"))).get(0));
        assertEquals("/CIDFontType2", cid.get("Subtype").toString());
        assertNotNull(((PdfDictionary) resolve(pdf, cid.get("FontDescriptor"))).get("FontFile2"));
    }

    @Test
    void pageBreaksAndFitToOnePage() throws Exception {
        // break-before starts a new page; an image at the top of either page is drawn there
        HtmlDocument doc = document();
        String png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
        body(doc).appendChild(new Element(TagName.IMG, css("src", png)));
        paragraphs(body(doc), "Para", 3);
        ContainerElement second = body(doc).appendChild(new ContainerElement(TagName.DIV, css("page-break-before", CssName.forName("always"))));
        second.appendChild(new Element(TagName.IMG, css("src", png)));
        text(second.appendChild(new ContainerElement(TagName.P, css())), "Second");
        PdfDocument pdf = render(doc, new MELVATRO());
        assertEquals(2, pdf.getPageCount());
        assertFalse(pdf.getPageText(0).contains(glyphs(doc, "Second")));
        assertTrue(pdf.getPageText(1).contains(glyphs(doc, "Second")));
        // " Do" is the operator that paints an image XObject, and each page must have one.
        assertTrue(pdf.getPageText(0).contains(" Do") && pdf.getPageText(1).contains(" Do"), "an image on each page");
        // page-break-after breaks below its box
        doc = document();
        paragraphs(body(doc), "Para", 1);
        text(body(doc).appendChild(new ContainerElement(TagName.P, css("page-break-after", CssName.forName("always")))), "First");
        text(body(doc).appendChild(new ContainerElement(TagName.P, css())), "Next");
        pdf = render(doc, new MELVATRO());
        assertTrue(pdf.getPageText(0).contains(glyphs(doc, "First")) && pdf.getPageText(1).contains(glyphs(doc, "Next")));

        // a block that avoids breaks inside moves whole to the next page
        doc = document();
        paragraphs(body(doc), "Para", 80);
        ContainerElement kept = body(doc).appendChild(new ContainerElement(TagName.DIV, css("page-break-inside", CssName.forName("avoid"))));
        for (int i = 0; i < 20; i++) text(kept.appendChild(new ContainerElement(TagName.P, css())), "Kept" + i);
        pdf = render(doc, new MELVATRO());
        assertEquals(2, pdf.getPageCount());
        assertFalse(pdf.getPageText(0).contains(glyphs(doc, "Kept0")));
        assertTrue(pdf.getPageText(1).contains(glyphs(doc, "Kept0")));

        // lines are not cut: a page ends between two lines; a field names the page of its target
        doc = document();
        text(body(doc).appendChild(new Element(TagName.SPAN, css("field", "page", "of", CssName.forName("end")))), "?");
        paragraphs(body(doc), "Para", 200);
        text(body(doc).appendChild(new ContainerElement(TagName.P, css("id", CssName.forName("end")))), "End");
        pdf = render(doc, new MELVATRO());
        assertEquals(3, pdf.getPageCount());
        // 200 paragraphs push the target "end" onto page 3, which the field on page 1 must print.
        assertTrue(pdf.getPageText(0).contains(glyphs(doc, "3") + " Tj"), "the page of the target");
        // and a line is drawn on its own page only, not again beyond the slice of the next one
        for (int i = 0; i < 200; i++) {
            String g = glyphs(doc, "Para" + i);
            // Presence on each of the three pages is added up, so the sum is 1 only when the line
            // is drawn on exactly one page. A line repeated on a second page gives 2, and a lost
            // line gives 0.
            assertEquals(1, (pdf.getPageText(0).contains(g) ? 1 : 0) + (pdf.getPageText(1).contains(g) ? 1 : 0) + (pdf.getPageText(2).contains(g) ? 1 : 0), "Para" + i);
        }

        // table rows break between rows (also below another table); a header row group is repeated
        // above the rows (that avoid breaks inside) continued on the next page
        for (boolean avoid : new boolean[]{false, true}) {
            doc = document();
            text(body(doc).appendChild(new TableElement(TagName.TABLE, css("border-collapse", CssValue.COLLAPSE))).appendChild(new ContainerElement(TagName.TR, css()))
                    .appendChild(new CellElement(TagName.TD, css("border-top-style", CssName.forName("solid"), "border-top-width", 2))), "Before");
            TableElement table = body(doc).appendChild(new TableElement(TagName.TABLE, css()));
            ElementNode head = table.appendChild(new ContainerElement(TagName.DIV, css("display", CssValue.TABLE_HEADER_GROUP)));
            text(head.appendChild(new ContainerElement(TagName.TR, css())).appendChild(new CellElement(TagName.TH, css())), "Head");
            for (int i = 0; i < 120; i++)
                text(table.appendChild(new ContainerElement(TagName.TR, avoid ? css("page-break-inside", CssName.forName("avoid")) : css()))
                        .appendChild(new CellElement(TagName.TD, css())), "Row" + i);
            pdf = render(doc, new MELVATRO());
            assertEquals(2, pdf.getPageCount());
            for (int i = 0; i < 120; i++)
                assertTrue(pdf.getPageText(0).contains(glyphs(doc, "Row" + i)) != pdf.getPageText(1).contains(glyphs(doc, "Row" + i)), "Row" + i);
            assertTrue(pdf.getPageText(0).contains(glyphs(doc, "Head")));
            // The header group is repeated on page 2 only in the run whose rows avoid breaks
            // inside.
            assertEquals(avoid, pdf.getPageText(1).contains(glyphs(doc, "Head")));
        }

        // fit-to-one-page mode: everything on one page, drawn at a smaller scale
        doc = document();
        paragraphs(body(doc), "Para", 200);
        MELVATRO fit = new MELVATRO();
        fit.fitPageVertically = 1;
        // The layout height in px that the fit-to-one-page scale is computed from.
        fit.documentHeight = 2400;
        pdf = render(doc, fit);
        assertEquals(1, pdf.getPageCount());
        String page = pdf.getPageText(0);
        assertTrue(page.contains(glyphs(doc, "Para199")));
        // 770 pt over 2400 px is 0.3208 pt per px. The negative d entry flips the layout's
        // downward y into the PDF's upward y.
        assertTrue(page.contains("0.3208 0 0 -0.3208"), "printable height 770 pt over 2400 px");
    }

    /** The first number the pattern's group matches in the page content. */
    static float number(String page, String regex) {
        Matcher m = Pattern.compile(regex).matcher(page);
        // The assertion message is the regex that found no match. Only the first match is read.
        assertTrue(m.find(), regex);
        return Float.parseFloat(m.group(1));
    }

    /** A table of rows "Row0".. under a header row group; the cells have a top border. */
    static TableElement table(ElementNode parent, int rows, boolean avoid) {
        TableElement table = parent.appendChild(new TableElement(TagName.TABLE, css("border-collapse", CssValue.COLLAPSE)));
        text(table.appendChild(new ContainerElement(TagName.DIV, css("display", CssValue.TABLE_HEADER_GROUP)))
                .appendChild(new ContainerElement(TagName.TR, css())).appendChild(new CellElement(TagName.TH, css())), "Head");
        for (int i = 0; i < rows; i++)
            text(table.appendChild(new ContainerElement(TagName.TR, avoid ? css("page-break-inside", CssName.forName("avoid")) : css()))
                    .appendChild(new CellElement(TagName.TD, css("border-top-style", CssName.forName("solid"), "border-top-width", 1))), "Row" + i);
        return table;
    }

    /** The y of the line a text is written on, on the page. */
    static float y(String page, HtmlDocument doc, String text) throws Exception {
        // The y is the Tm operand just before the text's glyph string. Layout y grows downward, so
        // a larger y means lower on the page.
        return number(page, "(\\S+) Tm " + Pattern.quote(glyphs(doc, text)));
    }

    @Test
    void tablesAcrossPageBreaks() throws Exception {
        // what follows rows moved down by page-break-inside: avoid moves down with them
        HtmlDocument doc = document();
        table(body(doc), 150, true);
        text(body(doc).appendChild(new ContainerElement(TagName.P, css())), "End");
        PdfDocument pdf = render(doc, new MELVATRO());
        String last = pdf.getPageText(pdf.getPageCount() - 1);
        // A larger y means "End" is drawn below the last row.
        assertTrue(y(last, doc, "End") > y(last, doc, "Row149"));

        // a page-break-after on a block after a table breaks below that block
        doc = document();
        table(body(doc), 40, false);
        text(body(doc).appendChild(new ContainerElement(TagName.P, css("page-break-after", CssName.forName("always")))), "Breaker");
        text(body(doc).appendChild(new ContainerElement(TagName.P, css())), "Tail");
        pdf = render(doc, new MELVATRO());
        assertEquals(2, pdf.getPageCount());
        assertTrue(pdf.getPageText(0).contains(glyphs(doc, "Row39")) && pdf.getPageText(0).contains(glyphs(doc, "Breaker")));
        assertFalse(pdf.getPageText(1).contains(glyphs(doc, "Row0")));

        // inline text after a table starts below it, on the table's last page only
        doc = document();
        text(body(doc).appendChild(new ContainerElement(TagName.P, css("page-break-after", CssName.forName("always")))), "Intro");
        table(body(doc), 3, false);
        text(body(doc).appendChild(new Element(TagName.SPAN, css())), "Marker");
        pdf = render(doc, new MELVATRO());
        assertFalse(pdf.getPageText(0).contains(glyphs(doc, "Marker")));
        assertTrue(y(pdf.getPageText(1), doc, "Marker") > y(pdf.getPageText(1), doc, "Row2"));

        // fit-to-one-page mode draws every row of a long table; the height is measured from the tree
        doc = document();
        table(body(doc), 150, true);
        MELVATRO fit = new MELVATRO();
        fit.fitPageVertically = 1;
        pdf = render(doc, fit);
        assertEquals(1, pdf.getPageCount());
        for (int i = 0; i < 150; i++) assertTrue(pdf.getPageText(0).contains(glyphs(doc, "Row" + i)), "Row" + i);
    }

    @Test
    void imageSitsOnTheTextBaseline() throws Exception {
        // a 60 x 40 image in a line of text: its bottom is on the text's baseline, which moves down
        // by the image's height
        HtmlDocument doc = document();
        ContainerElement p = text(body(doc).appendChild(new ContainerElement(TagName.P, css())), "before ");
        p.appendChild(new Element(TagName.IMG, css("src", pngUrl(60, 40))));
        String page = render(doc, new MELVATRO()).getPageText(0);
        // The baseline is the y operand of the first text matrix on the page.
        float baseline = number(page, "1 0 0 -1 [\\d.]+ ([\\d.]+) Tm");
        // An image drawn "60 0 0 -40 x y cm" has its bottom edge at y, so equal values put the
        // bottom on the baseline.
        assertEquals(baseline, number(page, "60 0 0 -40 [\\d.]+ ([\\d.]+) cm"));
        // The 40 px image above the baseline pushes the baseline down by at least its height.
        assertTrue(baseline >= 40);
    }

    /** The structure element and its kids, as "S(kid kid ...)". */
    static String structure(PdfDocument pdf, PdfDictionary element) throws Exception {
        String kids = "";
        // Only indirect references are structure elements and are followed. The MCID integers in K
        // are skipped. An element whose K is not an array throws ClassCastException.
        PdfArray k = (PdfArray) resolve(pdf, element.get("K"));
        for (int i = 0; i < k.size(); i++)
            if (k.get(i) instanceof PdfIndirectRef) kids += " " + structure(pdf, (PdfDictionary) resolve(pdf, k.get(i)));
        // The S name is printed without its leading slash.
        String role = element.get("S").toString().substring(1);
        return kids.isEmpty() ? role : role + "(" + kids.trim() + ")";
    }

    @Test
    void taggedPdfHasTheTreesStructure() throws Exception {
        HtmlDocument doc = document();
        doc.tagging = true;
        text(body(doc).appendChild(new ContainerElement(TagName.H1, css())), "Title");
        paragraphs(body(doc), "Para", 1);
        ContainerElement ul = body(doc).appendChild(new ContainerElement(TagName.UL, css("list-style-type", "square")));
        text(ul.appendChild(new ContainerElement(TagName.LI, css())), "item");
        TableElement table = body(doc).appendChild(new TableElement(TagName.TABLE, css()));
        text(table.appendChild(new ContainerElement(TagName.TR, css())).appendChild(new CellElement(TagName.TH, css())), "Head");
        text(table.appendChild(new ContainerElement(TagName.TR, css())).appendChild(new CellElement(TagName.TD, css())), "Cell");
        PdfDocument pdf = render(doc, new MELVATRO());

        assertEquals("true", ((PdfDictionary) resolve(pdf, pdf.getCatalog().get("MarkInfo"))).get("Marked").toString());
        PdfDictionary root = (PdfDictionary) resolve(pdf, pdf.getCatalog().get("StructTreeRoot"));
        PdfDictionary document = (PdfDictionary) resolve(pdf, ((PdfArray) resolve(pdf, root.get("K"))).get(0));
        assertEquals("Document(BODY(H1 P L(LI) Table(TH TD)))", structure(pdf, document));
        // the heading's text is marked content whose MCID the page's parent tree entry leads back to the H1
        int mcid = (int) number(pdf.getPageText(0), "/H1 <</MCID (\\d+)>> BDC\nBT\n[^\n]*" + glyphs(doc, "Title"));
        PdfArray nums = (PdfArray) resolve(pdf, ((PdfDictionary) resolve(pdf, root.get("ParentTree"))).get("Nums"));
        // Nums alternates key and value. The first key must be the page's StructParents number.
        assertEquals(pdf.getPage(0).get("StructParents").toString(), nums.get(0).toString());
        PdfDictionary h1 = (PdfDictionary) resolve(pdf, ((PdfArray) resolve(pdf, nums.get(1))).get(mcid));
        assertEquals("/H1", h1.get("S").toString());
        // The H1's K must lead back to the same MCID.
        assertEquals(String.valueOf(mcid), ((PdfArray) resolve(pdf, h1.get("K"))).get(0).toString());
    }

    @Test
    void svgImageDrawsAtItsDeclaredSize() throws Exception {
        // a green 120 x 60 SVG at the top of the page: a 120 x 60 image in the PDF, 120 x 60 green px in a page image
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='120' height='60'><rect width='120' height='60' fill='#008000'/></svg>";
        HtmlDocument[] docs = {document(), document()};
        for (HtmlDocument doc : docs) {
            body(doc).appendChild(new Element(TagName.IMG, css("src", "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes()))));
        }
        // Drawn at the page's top left, the 60 px tall image's bottom sits at y 60.
        assertTrue(render(docs[0], new MELVATRO()).getPageText(0).contains("q 120 0 0 -60 0 60 cm /Im"));
        BufferedImage page = MultiPageRendererTest.render(docs[1], null).get(0);
        // The bounds start at opposite extremes so that the first green pixel sets them. With no
        // green pixel, the width comes out negative and the assertions fail.
        int left = page.getWidth(), top = page.getHeight(), right = -1, bottom = -1;
        for (int y = 0; y < page.getHeight(); y++)
            for (int x = 0; x < page.getWidth(); x++)
                if ((page.getRGB(x, y) & 0xffffff) == 0x008000) {
                    left = Math.min(left, x); top = Math.min(top, y); right = Math.max(right, x); bottom = Math.max(bottom, y);
                }
        // The bounds are inclusive, hence the + 1.
        assertEquals(120, right - left + 1);
        assertEquals(60, bottom - top + 1);
    }

    @Test
    void outsideListMarkersStandLeftOfTheFirstLine() throws Exception {
        HtmlDocument doc = document();
        text(body(doc).appendChild(new ContainerElement(TagName.UL, css("margin-left", 40))).appendChild(new ContainerElement(TagName.LI, css())), "apples");
        text(body(doc).appendChild(new ContainerElement(TagName.OL, css("margin-left", 40))).appendChild(new ContainerElement(TagName.LI, css())), "one");
        // the number label ends left of the text, on its baseline; the bullet is drawn in the margin
        String page = render(doc, new MELVATRO()).getPageText(0);
        Matcher label = Pattern.compile("1 0 0 -1 (\\S+) (\\S+) Tm " + Pattern.quote(glyphs(doc, "1."))).matcher(page);
        assertTrue(label.find());
        float x = Float.parseFloat(label.group(1));
        // The label must end left of the text, which starts at the 40 px margin.
        assertTrue(x > 20 && x < 40, "label at " + x);
        // The item's text must start at x 40 on the label's baseline.
        assertTrue(page.contains("1 0 0 -1 40 " + label.group(2) + " Tm " + glyphs(doc, "one")));
        BufferedImage image = MultiPageRendererTest.render(doc, null).get(0);
        assertTrue(MultiPageRendererTest.ink(image, 20, 0, 38, 16) && !MultiPageRendererTest.ink(image, 0, 0, 20, 40));
    }

    @Test
    void anchorOnInlineSpanIsATarget() throws Exception {
        // a page field of a span's anchor name prints its page, and a link to it finds it
        HtmlDocument doc = document();
        text(body(doc).appendChild(new Element(TagName.SPAN, css("field", "page", "of", "target"))), "?");
        text(body(doc).appendChild(new Element(TagName.A, css("href", "#target"))), "go");
        paragraphs(body(doc), "Para", 100);
        text(body(doc).appendChild(new ContainerElement(TagName.P, css())).appendChild(new Element(TagName.SPAN, css("melvatro-anchor-name", "target"))), "Target");
        PdfDocument pdf = render(doc, new MELVATRO());
        assertTrue(pdf.getPageText(0).contains(glyphs(doc, "2") + " Tj"));
        PdfArray names = (PdfArray) resolve(pdf, ((PdfDictionary) resolve(pdf, ((PdfDictionary) resolve(pdf,
                pdf.getCatalog().get("Names"))).get("Dests"))).get("Names"));
        assertEquals("target", ((PdfString) names.get(0)).getValue());
        assertSame(pdf.getPage(1).reference, ((PdfIndirectRef) ((PdfArray) resolve(pdf, names.get(1))).get(0)).reference);
    }

    @Test
    void imageAlignsByTheFontOfItsLine() throws Exception {
        // a 20 x 20 image set top on a line of 40 px text: its top is the ascent of that font
        // above the baseline, not the ascent of a 16 px font
        HtmlDocument doc = document();
        ContainerElement p = text(body(doc).appendChild(new ContainerElement(TagName.P, css("font-size", 40))), "Big ");
        p.appendChild(new Element(TagName.IMG, css("vertical-align", "top", "src", pngUrl(20, 20))));
        String page = render(doc, new MELVATRO()).getPageText(0);
        // The cm y is the image's bottom, so its top is 20 px higher.
        float top = number(page, "20 0 0 -20 [\\d.]+ ([\\d.]+) cm") - 20;
        // A baseline more than 30 px below the image top needs the ascent of the 40 px font. A 16
        // px font's ascent is smaller than that.
        assertTrue(number(page, "1 0 0 -1 [\\d.]+ ([\\d.]+) Tm") - top > 30);
    }

    @Test
    void overflowHiddenClipsTheBlock() throws Exception {
        // a 150 wide block with overflow hidden clips its 400 wide child to its own box
        HtmlDocument doc = document();
        ElementNode clip = body(doc).appendChild(new ContainerElement(TagName.DIV, css("overflow", "hidden", "width", 150)));
        text(clip.appendChild(new ContainerElement(TagName.DIV, css("width", 400, "background-color", java.awt.Color.RED))), "wide");
        String page = render(doc, new MELVATRO()).getPageText(0);
        // The clip path is the block's own box: 150 px wide and one 12 px line tall. "W n" sets
        // the clip without painting anything.
        assertTrue(page.contains("\n0 0 m\n150 0 l\n150 12 l\n0 12 l\n0 0 l\nh\nW n\n"), page);
        // The child's background is still filled 400 wide. Only the clip cuts it to 150.
        assertTrue(page.contains("0 0 400 12 re f"));
    }

    @Test
    void tableAndBodyGroupBordersAreDrawn() throws Exception {
        // a 2 px red border on the table and a 3 px blue one on a row group are drawn around its rows
        HtmlDocument doc = document();
        HashMap<String, Object> group = new HashMap<>(), table = new HashMap<>();
        group.put("display", CssName.forName("table-row-group"));
        for (String side : new String[]{"top", "right", "bottom", "left"}) {
            group.put("border-" + side + "-style", CssName.forName("solid"));
            group.put("border-" + side + "-width", 3);
            group.put("border-" + side + "-color", java.awt.Color.BLUE);
            table.put("border-" + side + "-style", CssName.forName("solid"));
            table.put("border-" + side + "-width", 2);
            table.put("border-" + side + "-color", java.awt.Color.RED);
        }
        CssStyle style = css(), tableStyle = css();
        style.mergeSpecified(group);
        tableStyle.mergeSpecified(table);
        ElementNode tbody = body(doc).appendChild(new TableElement(TagName.TABLE, tableStyle)).appendChild(new ContainerElement(TagName.DIV, style));
        text(tbody.appendChild(new ContainerElement(TagName.TR, css())).appendChild(new CellElement(TagName.TD, css())), "cell");
        String page = render(doc, new MELVATRO()).getPageText(0);
        // "1 0 0 RG" sets a red stroke, "2 w" sets the width, "[] 0 d" makes it solid, and "re S"
        // strokes the rectangle.
        assertTrue(page.matches("(?s).*1 0 0 RG\\n2 w\\n\\[\\] 0 d\\n[\\d. ]+ re S.*"), page);
        // The same check for the row group's 3 px blue border.
        assertTrue(page.matches("(?s).*0 0 1 RG\\n3 w\\n.* re S.*"), page);
    }

    @Test
    void headerAndFooterOnEveryPage() throws Exception {
        // x of the header's and the footer's text (both "Mark") for left, centred and right alignment, in layout px
        float[][] xs = new float[3][2];
        String[] aligns = {"left", "center", "right"};
        for (int k = 0; k < 3; k++) {
            HtmlDocument doc = document();
            paragraphs(body(doc), "Para", 100);
            // Header and footer are appended to the root after the body, so body() still finds
            // child 0.
            ElementNode header = text(doc.getRootElement().appendChild(new ContainerElement(TagName.DIV, css("text-align", CssName.forName(aligns[k])))), "Mark");
            ElementNode footer = text(doc.getRootElement().appendChild(new ContainerElement(TagName.DIV, css("text-align", CssName.forName(aligns[k])))), "Mark");
            PdfStreamRenderer renderer = new PdfStreamRenderer(-1, "test", null, new Vector<>());
            renderer.setHeader(header);
            renderer.setFooter(footer);
            PdfDocument pdf = render(doc, new MELVATRO(), renderer);
            assertEquals(2, pdf.getPageCount());
            // The closing bracket is dropped so the pattern matches every "Para" plus number run.
            String para = glyphs(doc, "Para").replace(">", "");
            for (int i = 0; i < 2; i++) {
                // the header above the content, which moves down by its height, and the footer
                // below the content, inside the printable 770 pt (here 1039 px)
                String page = pdf.getPageText(i);
                // The translation "1 0 0 1 0 shift cm" moves the content down by the header's
                // height. Every content y below is offset by it.
                float shift = number(page, "1 0 0 1 0 (\\S+) cm");
                Matcher hf = Pattern.compile("1 0 0 -1 (\\S+) (\\S+) Tm " + Pattern.quote(glyphs(doc, "Mark"))).matcher(page);
                assertTrue(hf.find());
                xs[k][0] = Float.parseFloat(hf.group(1));
                // The first "Mark" match is the header, and its line must lie above the shifted
                // content.
                assertTrue(Float.parseFloat(hf.group(2)) < shift);
                // The second match is the footer, and there must not be a third.
                assertTrue(hf.find());
                xs[k][1] = Float.parseFloat(hf.group(1));
                float bottom = Float.parseFloat(hf.group(2));
                assertTrue(bottom < 1039);
                assertFalse(hf.find());
                Matcher m = Pattern.compile("(\\S+) Tm " + Pattern.quote(para)).matcher(page);
                while (m.find()) assertTrue(Float.parseFloat(m.group(1)) + shift < bottom);
            }
        }
        // on the 706 px wide printable area (523 pt): right-aligned text ends at its right edge
        // and centred text starts half as far in
        for (int j = 0; j < 2; j++) {
            assertEquals(0, xs[0][j]);
            assertTrue(xs[2][j] > 650 && xs[2][j] < 706, "" + xs[2][j]);
            // A centred start is half the space that right alignment leaves. For example, text 40
            // px wide starts at 666 when right-aligned and at 333 when centred. The tolerance of 1
            // px covers rounding.
            assertEquals(xs[2][j] / 2, xs[1][j], 1);
        }
    }

    @Test
    void tableUnderHeaderAndFooter() throws Exception {
        // each row of a long table is drawn on one page when the renderer has a header and a footer
        HtmlDocument doc = document();
        table(body(doc), 150, true);
        PdfStreamRenderer renderer = new PdfStreamRenderer(-1, "test", null, new Vector<>());
        renderer.setHeader(text(doc.getRootElement().appendChild(new ContainerElement(TagName.DIV, css("font-size", 9))), "Top"));
        renderer.setFooter(text(doc.getRootElement().appendChild(new ContainerElement(TagName.DIV, css("font-size", 9))), "Bottom"));
        PdfDocument pdf = render(doc, new MELVATRO(), renderer);
        for (int i = 0; i < 150; i++) {
            int pages = 0;
            // Counts the pages that show the row, which must be exactly one.
            for (int j = 0; j < pdf.getPageCount(); j++) pages += pdf.getPageText(j).contains(glyphs(doc, "Row" + i)) ? 1 : 0;
            assertEquals(1, pages, "Row" + i);
        }
    }

    @Test
    void watermarksAndPdfaRule() throws Exception {
        for (String conformance : new String[]{null, "pdfa", "pdfua"}) {
            HtmlDocument doc = document();
            paragraphs(body(doc), "Para", 100);
            ElementNode mark = body(doc).appendChild(new ContainerElement(TagName.FLOATING, css("left", 50, "top", 200, "angle", 30f, "media", "print")));
            text(mark, "Draft");
            ElementNode pdfa = body(doc).appendChild(new ContainerElement(TagName.FLOATING, css("top", 400)));
            text(pdfa.appendChild(new Element(TagName.SPAN, css("melvatro-pdfa-watermark", "yes"))), "Conformance");
            PdfDocument pdf = render(doc, new MELVATRO(), conformance);
            for (int i = 0; i < 2; i++) {
                // a floating element is a watermark annotation on every page, drawn in its own form
                String page = "";
                PdfArray annots = (PdfArray) resolve(pdf, pdf.getPage(i).get("Annots"));
                for (int a = 0; a < annots.size(); a++) {
                    PdfDictionary annot = (PdfDictionary) resolve(pdf, annots.get(a));
                    assertEquals("/Watermark", annot.get("Subtype").toString());
                    PdfStream form = (PdfStream) resolve(pdf, ((PdfDictionary) resolve(pdf, annot.get("AP"))).get("N"));
                    String text = new String(form.decodedData.bytes(), "ISO8859_1");
                    // media="print": printed and hidden on screen (4 Print | 32 NoView)
                    if (text.contains(glyphs(doc, "Draft"))) assertEquals("36", annot.get("F").toString());
                    page += text;
                }
                assertTrue(page.contains(glyphs(doc, "Draft")));
                // one marked for PDF/A or PDF/UA only when that mode is asked for and not licensed
                assertEquals(conformance != null, page.contains(glyphs(doc, "Conformance")));
            }
        }
    }

    @Test
    void licenceCheckPrintsItsLineOnEveryPage() throws Exception {
        HtmlDocument doc = document();
        paragraphs(body(doc), "Para", 100);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream saved = System.err;
        // The capturing stream flushes on every println. The real stream is restored in finally,
        // so a render that throws does not leave later output going into the buffer.
        System.setErr(new PrintStream(err, true));
        try {
            assertEquals(2, render(doc, new MELVATRO()).getPageCount());
        } finally {
            System.setErr(saved);
        }
        // The line is printed once per page, so the two-page document gives it twice. Carriage
        // returns are removed so the comparison also holds where println writes CRLF.
        assertEquals("ERROR: Corrupted MELVATRO library in use!\n".repeat(2), err.toString().replace("\r", ""));
    }

    @Test
    void subAndSuperFieldsMoveOffTheBaseline() throws Exception {
        // a sub field ("1") is drawn below the line's baseline, a super field above it
        HtmlDocument doc = document();
        ContainerElement p = text(body(doc).appendChild(new ContainerElement(TagName.P, css())), "x ");
        text(p.appendChild(new Element(TagName.SPAN, css("field", "pages", "vertical-align", "sub"))), "?");
        text(p, " y ");
        text(p.appendChild(new Element(TagName.SPAN, css("field", "pages", "vertical-align", "super"))), "?");
        String page = render(doc, new MELVATRO()).getPageText(0);
        Matcher one = Pattern.compile("(\\S+) Tm " + Pattern.quote(glyphs(doc, "1"))).matcher(page);
        assertTrue(one.find());
        // The sub field is drawn lower than the text "x", so its y is larger.
        assertTrue(Float.parseFloat(one.group(1)) > y(page, doc, "x"), page);
        assertTrue(one.find());
        // The super field is drawn higher than the text "x", so its y is smaller.
        assertTrue(Float.parseFloat(one.group(1)) < y(page, doc, "x"), page);
    }

    @Test
    void translucentRowsLeaveLaterContentOpaque() throws Exception {
        // half-opaque padded rows over a page break: the paragraph after the table is drawn opaque
        HtmlDocument doc = document();
        TableElement table = body(doc).appendChild(new TableElement(TagName.TABLE, css()));
        for (int i = 0; i < 150; i++)
            text(table.appendChild(new ContainerElement(TagName.TR, css("opacity", 0.5f, "padding-bottom", 20)))
                    .appendChild(new CellElement(TagName.TD, css())), "Row" + i);
        text(body(doc).appendChild(new ContainerElement(TagName.P, css())), "End");
        PdfDocument pdf = render(doc, new MELVATRO());
        String last = pdf.getPageText(pdf.getPageCount() - 1);
        String before = last.substring(0, last.indexOf(glyphs(doc, "End")));
        // The last graphics state set before "End" must be the opaque one. Otherwise the paragraph
        // would inherit the rows' half opacity.
        assertTrue(before.lastIndexOf("/GS255 gs") > before.lastIndexOf("/GS128 gs"));
    }

    @Test
    void solidStrokeAfterADashedOneIsSolid() throws Exception {
        // a custom tag painting an SVG image strokes a dashed line, then a solid one
        FileCache cache = new FileCache();
        cache.tagHandlers.put("svg", (source, base) -> new CustomTag() {
            public int getWidth(int availableWidth) { return 20; }
            public int getHeight(int availableWidth) { return 20; }
            public void paint(String tagName, Object attributes, float width, float height, URL baseUrl, Object context, TagGraphics g) {
                // A dash of 3 on and 3 off for the first line only.
                g.writer.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{3f, 3f}, 0f));
                g.writer.drawLine(0, 0, 20, 0);
                g.writer.setStroke(new BasicStroke(1f));
                g.writer.drawLine(0, 10, 20, 10);
            }
        });
        HtmlDocument doc = new HtmlDocument(new FontCache(), cache);
        new RootElement(doc).appendChild(new BodyBox(css())).appendChild(new Element(TagName.IMG,
                css("src", "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString("<svg/>".getBytes()))));
        String page = render(doc, new MELVATRO()).getPageText(0);
        // A one-element dash array "[3]" means equal dashes and gaps of 3. The second line must
        // reset both the width and the dash to solid "[] 0 d" before it strokes.
        assertTrue(page.contains("[3] 0 d\n0 0 0 rg 0 0 0 RG\n0 0 m 20 0 l S\n1 w\n[] 0 d\n0 10 m 20 10 l S"), page);
    }

    @Test
    void pagesOfTrailingItemsPastTheCuts() throws Exception {
        // a trailing page item whose last page is 3 on a one-page document: three pages
        HtmlDocument doc = document();
        paragraphs(body(doc), "Para", 1);
        PdfStreamRenderer renderer = new PdfStreamRenderer(-1, "test", null, new Vector<>());
        // Trailing page items make the renderer emit pages up to each item's last page, even past
        // the document's own single page.
        renderer.trailingPages = new Vector<>();
        renderer.trailingPages.add(new BlockBox(body(doc)) {
            // A fixed last page of 3 stands in for a laid-out item.
            public int getLastPage() { return 3; }
        });
        PdfDocument pdf = render(doc, new MELVATRO(), renderer);
        assertEquals(3, pdf.getPageCount());
        assertTrue(pdf.getPageText(0).contains(glyphs(doc, "Para0")));
    }

    @Test
    void areaAttachmentWithOneFixedSizeTakesTheOtherFromLayout() throws Exception {
        // an area with only its width fixed takes its height from min-height, one with only its
        // height fixed its width from min-width: 100 x 30 and 60 x 30 px at 0.7407 pt/px, on
        // their line inside the content area, whose top is at 842 - 36 = 806 pt
        HtmlDocument doc = document();
        ContainerElement p = text(body(doc).appendChild(new ContainerElement(TagName.P, css())), "areas ");
        String src = "data:text/plain;base64," + Base64.getEncoder().encodeToString("attached".getBytes());
        p.appendChild(new Element(TagName.SPAN, css("field", "attachment", "type", "area", "src", src, "width", 100, "min-height", 30)));
        p.appendChild(new Element(TagName.SPAN, css("field", "attachment", "type", "area", "src", src, "min-width", 60, "height", 30)));
        PdfDocument pdf = render(doc, new MELVATRO());
        PdfArray annots = (PdfArray) resolve(pdf, pdf.getPage(0).get("Annots"));
        float[][] sizes = {{100, 30}, {60, 30}};
        for (int i = 0; i < 2; i++) {
            PdfArray rect = (PdfArray) resolve(pdf, ((PdfDictionary) resolve(pdf, annots.get(i))).get("Rect"));
            float[] r = new float[4];
            for (int k = 0; k < 4; k++) r[k] = Float.parseFloat(rect.get(k).toString());
            // abs() is used so that neither corner order of the Rect is assumed.
            assertEquals(sizes[i][0] * 0.7407, Math.abs(r[2] - r[0]), 0.01);
            assertEquals(sizes[i][1] * 0.7407, Math.abs(r[3] - r[1]), 0.01);
            // The content top is at 842 - 36 = 806 pt. The extra 0.01 allows for float rounding.
            assertTrue(Math.max(r[1], r[3]) <= 806.01, "top at " + Math.max(r[1], r[3]));
        }
    }

    @Test
    void imagesWidenAPercentWidthBlockToTheirOwnWidth() throws Exception {
        // a block 1% wide is never narrower than the image it holds: a PNG 100 px wide by its
        // CSS width, an SVG 120 px wide by its own size; the backgrounds show the blocks' widths
        HtmlDocument doc = document();
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='120' height='60'/>";
        CssStyle[] images = {css("src", pngUrl(10, 10), "width", 100, "height", 20),
                css("src", "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes()))};
        for (CssStyle image : images)
            body(doc).appendChild(new ContainerElement(TagName.DIV, css("width", Unit.of(Measure.Type.Percent, 1),
                    "background-color", java.awt.Color.RED))).appendChild(new Element(TagName.IMG, image));
        String page = render(doc, new MELVATRO()).getPageText(0);
        // The PNG's CSS width and height of 100 x 20 replace its own 10 x 10 size in the block's
        // background.
        assertTrue(page.contains(" 100 20 re f"), page);
        // The SVG block takes the SVG's declared 120 x 60.
        assertTrue(page.contains(" 120 60 re f"), page);
    }

    @Test
    void pageBreakBelowABlockWiderThanThePage() throws Exception {
        // a block wider than the page, in a 200 wide block below some lines, widens the layout; a
        // page break below it still starts page 2
        HtmlDocument doc = document();
        paragraphs(body(doc), "Para", 5);
        // The 1000 px child is wider than both its 200 px parent and the page.
        text(body(doc).appendChild(new ContainerElement(TagName.DIV, css("width", 200))).appendChild(new ContainerElement(TagName.DIV, css("width", 1000))), "Wide");
        text(body(doc).appendChild(new ContainerElement(TagName.P, css("page-break-before", CssName.forName("always")))), "Next");
        PdfDocument pdf = render(doc, new MELVATRO());
        assertEquals(2, pdf.getPageCount());
        assertTrue(pdf.getPageText(1).contains(glyphs(doc, "Next")));
    }

    @Test
    void blockWithHrefIsALink() throws Exception {
        // with links on (the default), a block with an href to a page outside the document is a
        // link over the whole block (706 px, 523 pt), not only over its text
        HtmlDocument doc = document();
        text(body(doc).appendChild(new ContainerElement(TagName.DIV, css("href", "https://example.com/"))), "Go");
        PdfDocument pdf = render(doc, new MELVATRO());
        PdfArray annots = (PdfArray) resolve(pdf, pdf.getPage(0).get("Annots"));
        float widest = 0;
        for (int i = 0; i < annots.size(); i++) {
            PdfDictionary annot = (PdfDictionary) resolve(pdf, annots.get(i));
            assertEquals("https://example.com/", ((PdfString) ((PdfDictionary) resolve(pdf, annot.get("A"))).get("URI")).getValue());
            PdfArray rect = (PdfArray) resolve(pdf, annot.get("Rect"));
            widest = Math.max(widest, Float.parseFloat(rect.get(2).toString()) - Float.parseFloat(rect.get(0).toString()));
        }
        // The block's link spans 706 px, about 522.9 pt. The widest Rect is taken because other
        // link rectangles may be narrower.
        assertEquals(706 * 0.7407, widest, 0.1);
    }

    @Test
    void blockMovedByATransformFirstOnThePage() throws Exception {
        // the check for blank trailing pages meets the moved block before the first page is open
        HtmlDocument doc = document();
        text(body(doc).appendChild(new ContainerElement(TagName.DIV, css("transform", new CssTransform("translate", "30px", "0")))), "Moved");
        assertTrue(render(doc, new MELVATRO()).getPageText(0).contains(glyphs(doc, "Moved")));
    }

    @Test
    void imagesTallerThanAPageGoOnOnTheNextPage() throws Exception {
        // a 1500 px image under a few paragraphs, in a paragraph and in a table cell, is taller
        // than a page: it starts on the first page and goes on, clipped, on the second
        for (int i = 0; i < 2; i++) {
            HtmlDocument doc = document();
            paragraphs(body(doc), "Para", 5);
            ElementNode parent = i == 0 ? body(doc).appendChild(new ContainerElement(TagName.P, css()))
                    : body(doc).appendChild(new TableElement(TagName.TABLE, css()))
                            .appendChild(new ContainerElement(TagName.TR, css())).appendChild(new CellElement(TagName.TD, css()));
            // At 1500 px, the image is taller than the 1039 px printable page.
            parent.appendChild(new Element(TagName.IMG, css("src", pngUrl(20, 1500))));
            PdfDocument pdf = render(doc, new MELVATRO());
            assertEquals(2, pdf.getPageCount());
            assertTrue(pdf.getPageText(0).contains(" Do"), "first page, case " + i);
            assertTrue(pdf.getPageText(1).contains(" Do"), "second page, case " + i);
        }
    }

    /** A table of a caption and rows "Row0".. in the parent. */
    static TableElement captioned(ElementNode parent, CssStyle style, CssStyle captionStyle, String caption, int rows) {
        TableElement table = parent.appendChild(new TableElement(TagName.TABLE, style));
        text(table.appendChild(new ContainerElement(TagName.CAPTION, captionStyle)), caption);
        for (int i = 0; i < rows; i++)
            text(table.appendChild(new ContainerElement(TagName.TR, css())).appendChild(new CellElement(TagName.TD, css())), "Row" + i);
        return table;
    }

    @Test
    void tablesWithCaptions() throws Exception {
        // after a table with a caption, a page break falls below the table and the next paragraph
        // takes the page's width: its 60 words fill three lines
        HtmlDocument doc = document();
        paragraphs(body(doc), "Para", 30);
        ElementNode div = body(doc).appendChild(new ContainerElement(TagName.DIV, css()));
        captioned(div, css(), css(), "Cap", 1);
        text(div.appendChild(new ContainerElement(TagName.P, css("page-break-before", CssName.forName("always")))), "word ".repeat(60) + "Last");
        PdfDocument pdf = render(doc, new MELVATRO());
        assertEquals(2, pdf.getPageCount());
        assertTrue(pdf.getPageText(0).contains(glyphs(doc, "Para29")) && pdf.getPageText(0).contains(glyphs(doc, "Row0")));
        // "Last" ends a run of words in one hex string, so only the closing part of its glyph
        // string is searched. With three lines of 12 px text, its baseline lies below 40 only if
        // the paragraph took the full page width.
        assertTrue(number(pdf.getPageText(1), "(\\S+) Tm <[0-9A-F]*" + glyphs(doc, "Last").substring(1)) < 40);

        // a caption that crosses the page bottom leaves the painter as it found it, so a float
        // drawn after the table stays at the top of the page
        doc = document();
        div = body(doc).appendChild(new ContainerElement(TagName.DIV, css()));
        text(div.appendChild(new ContainerElement(TagName.DIV, css("float", CssName.forName("left"), "width", 100))), "Floater");
        for (int i = 0; i < 70; i++) text(div.appendChild(new ContainerElement(TagName.P, css())), "Para" + i);
        captioned(div, css("width", 300), css(), "Caption words go on. ".repeat(60), 100);
        pdf = render(doc, new MELVATRO());
        // The word sits inside longer runs, so both brackets are dropped before searching.
        String words = glyphs(doc, "words").replace(">", "").substring(1);
        assertTrue(pdf.getPageText(0).contains(words) && pdf.getPageText(1).contains(words));
        assertEquals(10, y(pdf.getPageText(0), doc, "Floater"));

        // a caption-side: bottom caption is drawn below the rows, and its one word, wider than the
        // auto-width table, is drawn whole
        doc = document();
        captioned(body(doc), css(), css("caption-side", CssKeyword.BOTTOM), "CaptionBottomAuto", 2);
        pdf = render(doc, new MELVATRO());
        // A caption-side: bottom caption is drawn below the last row.
        assertTrue(y(pdf.getPageText(0), doc, "CaptionBottomAuto") > y(pdf.getPageText(0), doc, "Row1"));
    }

    @Test
    void tableRowsSplitBetweenTheirLinesKeepEveryLine() throws Exception {
        // 60 rows of three lines: a row that the page bottom crosses is split between its lines, the
        // lines above the cut drawn on the first page and the others on the next, each once
        HtmlDocument doc = document();
        TableElement table = body(doc).appendChild(new TableElement(TagName.TABLE, css()));
        for (int r = 0; r < 60; r++) {
            CellElement cell = table.appendChild(new ContainerElement(TagName.TR, css())).appendChild(new CellElement(TagName.TD, css()));
            for (int i = 0; i < 3; i++) text(cell.appendChild(new ContainerElement(TagName.P, css())), "R" + r + "L" + i);
        }
        PdfDocument pdf = render(doc, new MELVATRO());
        for (int r = 0; r < 60; r++) {
            for (int i = 0; i < 3; i++) {
                int pages = 0;
                for (int j = 0; j < pdf.getPageCount(); j++) pages += pdf.getPageText(j).contains(glyphs(doc, "R" + r + "L" + i)) ? 1 : 0;
                assertEquals(1, pages, "R" + r + "L" + i);
            }
        }
        // the first page's content is clipped to its slice, which ends at the cut below its last
        // line and above the 1039 px of the page, so the split row's frame stops at the cut
        String first = pdf.getPageText(0);
        // The regex reads the y of the clip rectangle's lower corners from the path that closes
        // with "0 0 l", "h" and "W n".
        float slice = number(first, "\\S+ (\\S+) l\\n0 \\S+ l\\n0 0 l\\nh\\nW n");
        assertTrue(slice < 1039 && slice > y(first, doc, "R28L1"), "slice " + slice);
    }

    @Test
    void tableInATableCell() throws Exception {
        // a table in a cell gets the width it needs: its rows are drawn in the cell, right of the
        // first cell, one below the other, and what follows the outer table comes below them
        HtmlDocument doc = document();
        ContainerElement row = body(doc).appendChild(new TableElement(TagName.TABLE, css())).appendChild(new ContainerElement(TagName.TR, css()));
        text(row.appendChild(new CellElement(TagName.TD, css())), "Outer");
        TableElement inner = row.appendChild(new CellElement(TagName.TD, css())).appendChild(new TableElement(TagName.TABLE, css()));
        for (int i = 0; i < 2; i++) {
            ContainerElement r = inner.appendChild(new ContainerElement(TagName.TR, css()));
            text(r.appendChild(new CellElement(TagName.TD, css())), "Left" + i);
            text(r.appendChild(new CellElement(TagName.TD, css())), "Right" + i);
        }
        text(body(doc).appendChild(new ContainerElement(TagName.P, css())), "After");
        String page = render(doc, new MELVATRO()).getPageText(0);
        String x = "(\\S+) \\S+ Tm ";
        assertTrue(number(page, x + Pattern.quote(glyphs(doc, "Outer"))) < number(page, x + Pattern.quote(glyphs(doc, "Left0"))));
        assertTrue(number(page, x + Pattern.quote(glyphs(doc, "Left1"))) < number(page, x + Pattern.quote(glyphs(doc, "Right1"))));
        // Outer and the first inner row share one baseline.
        assertEquals(y(page, doc, "Outer"), y(page, doc, "Right0"));
        // The inner rows stack downward, and the paragraph after the outer table comes below them.
        assertTrue(y(page, doc, "Left0") < y(page, doc, "Left1") && y(page, doc, "Right1") < y(page, doc, "After"));
    }

    @Test
    void tableWhoseWordsPassThePageWidthDrawsEveryCell() throws Exception {
        // eight columns whose words together are wider than the page keep their words' width:
        // each cell's word is drawn once and whole, left to right, with what follows below
        HtmlDocument doc = document();
        TableElement table = body(doc).appendChild(new TableElement(TagName.TABLE, css()));
        for (int r = 0; r < 2; r++) {
            ContainerElement row = table.appendChild(new ContainerElement(TagName.TR, css()));
            for (int c = 0; c < 8; c++) text(row.appendChild(new CellElement(TagName.TD, css())), "Internationalization" + r + c);
        }
        text(body(doc).appendChild(new ContainerElement(TagName.P, css())), "After");
        String page = render(doc, new MELVATRO()).getPageText(0);
        String x = "(\\S+) \\S+ Tm ";
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 8; c++) {
                String word = Pattern.quote(glyphs(doc, "Internationalization" + r + c));
                // With limit -1, split keeps trailing empty strings. Two parts therefore means
                // exactly one occurrence, even when the word ends the page content.
                assertEquals(2, page.split(word, -1).length, "Internationalization" + r + c);
                if (c > 0) {
                    assertTrue(number(page, x + Pattern.quote(glyphs(doc, "Internationalization" + r + (c - 1)))) < number(page, x + word));
                }
            }
        }
        // The second row lies below the first, and the paragraph lies below the table.
        assertTrue(y(page, doc, "Internationalization00") < y(page, doc, "Internationalization10")
                && y(page, doc, "Internationalization17") < y(page, doc, "After"));
    }
}
