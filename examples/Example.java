import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.FileCache;
import com.melvatro.css.CssName;
import com.melvatro.css.CssValue;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.elements.BodyBox;
import com.melvatro.html.doc.elements.CellElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.OptionElement;
import com.melvatro.html.doc.elements.RootElement;
import com.melvatro.html.doc.elements.SelectElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.elements.TextAreaElement;
import com.melvatro.html.doc.elements.TextElement;
import com.melvatro.html.doc.render.to.PdfStreamRenderer;
import com.melvatro.html.parser.TagName;
import com.melvatro.pdf.builder.CidFontBuilder;
import com.melvatro.pdf.builder.PdfPage;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.rtf.RtfCell;
import com.melvatro.rtf.RtfWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import javax.imageio.ImageIO;

/**
 * The README's example: runs each part of the library and writes its output into the folder given
 * as the first argument (default "out").
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The folder comes from the first argument, or "out" relative to the working folder.
        // mkdirs also creates missing parents and leaves an existing folder as it is.
        File out = new File(args.length > 0 ? args[0] : "out");
        out.mkdirs();
        buildPdf(out);
        writeRtf(out);
        renderPdf(out);
        // This runs last because renderImages lists every page*.png in the folder, and none of the
        // earlier outputs match that pattern.
        renderImages(out);
    }

    /** Builds a one-page PDF with PdfDocument/PdfPage and an embedded TrueType font, then reads it back. */
    static void buildPdf(File out) throws Exception {
        PdfDocument doc = new PdfDocument("Example");
        doc.setInfo("Title", "Built page by page");
        // The page is A4 in points, 595 x 842, with 36 pt margins on every side.
        PdfPage page = doc.addPage(new PageSize(595, 842), new PageMargins(36, 36, 36, 36), false, 1f, 0f, 0f, 0f);
        // DejaVu Sans from /usr/share/fonts, embedded as a CID font subset
        FontHolder font = new FontCache().getFontMetrics(new String[]{"DejaVu Sans"}, 0, 24f, null);
        CidFontBuilder cidFont = new CidFontBuilder(doc.xrefTable, font, false, false, false);
        doc.xrefTable.addObject(cidFont);
        page.addFont(cidFont);
        StringBuilder glyphs = new StringBuilder();
        "Hello, PDF! Grüße".codePoints().forEach(cp -> glyphs.append(String.format("%04X", font.glyphId(cp))));
        // PDF text space has its origin at the bottom left, so y 760 lies 82 pt below the top of
        // an 842 pt page. Tf sets the font at 24 pt.
        page.write("BT /" + cidFont.getName() + " 24 Tf 72 760 Td <" + glyphs + "> Tj ET\n");
        cidFont.writeTo(new HashMap<>());
        File file = new File(out, "example.pdf");
        try (FileOutputStream fo = new FileOutputStream(file)) {
            doc.writeTo(fo);
        }

        // Reads the written file back and prints its page count, version and two info entries.
        PdfDocument read = new PdfDocument(Files.readAllBytes(file.toPath()), null, "Example");
        read.save(false);
        System.out.println(file + ": " + read.getPageCount() + " page(s), PDF " + read.getVersion()
                + ", title \"" + read.getInfo("Title") + "\", producer \"" + read.getInfo("Producer") + "\"");
    }

    /** Writes a short RTF document through RtfWriter. */
    static void writeRtf(File out) throws Exception {
        // Lengths are layout pixels: 800 of them span the text width of an A4 page (595 x 842 pt).
        RtfWriter rtf = new RtfWriter(new FileOutputStream(new File(out, "example.rtf")), 800,
                new PageSize(595, 842), PageMargins.DEFAULT_PAGE_MARGINS, false, true, false, new FileCache());
        rtf.setTitle("Melvatro example");
        rtf.setAuthor("Melvatro");
        // Pass 1 collects the fonts, colours and lists; pass 2 writes the same calls as text.
        for (int pass = 1; pass <= 2; pass++) {
            rtf.beginPass(pass);
            rtf.beginParagraph(false, 0, 0, 0, 12, 32f, null, false);
            rtf.setFont(new Font("SansSerif", Font.BOLD, 24));
            rtf.writeText("Melvatro RTF example");
            rtf.endBlock();

            rtf.beginParagraph(false, 0, 0, 0, 12, 22f, null, false);
            rtf.setFont(new Font("Serif", Font.PLAIN, 16));
            rtf.setForeground(new Color2(0, 0, 160));
            rtf.writeText("A paragraph in a serif font, written in dark blue.");
            rtf.endBlock();
            // Switches back to black so the list and table that follow are not written in blue.
            rtf.setForeground(new Color2(0, 0, 0));

            rtf.defineList(false, 5, 1);
            for (String item : new String[] {"First bullet", "Second bullet"}) {
                rtf.beginListItem(0, false, "", 1, false);
                rtf.writeText(item);
                rtf.endParagraph(null, false);
            }

            // A table of one row: cellX is each cell's right edge.
            rtf.beginNestedBlock(null, false, 0, 0, 0, 0, 0);
            RtfCell[] row = {new RtfCell(), new RtfCell()};
            // With 800 layout px across the text width, edges at 400 and 800 give two equal
            // halves.
            row[0].cellX = 400;
            row[1].cellX = 800;
            for (RtfCell cell : row) {
                cell.rowHeight = Short.MAX_VALUE;
                cell.borderWidths.top = cell.borderWidths.bottom = cell.borderWidths.left = cell.borderWidths.right = 1;
            }
            rtf.writeTableRows(row, null, false, false, false);
            for (String text : new String[] {"Left cell", "Right cell"}) {
                rtf.endTableCell(false, 22f, false);
                rtf.writeText(text);
                rtf.endTableCell(true, 22f, false);
            }
            rtf.writeLineEnd();
            rtf.endNestedBlock();

            rtf.beginParagraph(false, 0, 12, 0, 0, 22f, null, false);
            rtf.writeText("More at ");
            rtf.beginLink("https://example.com/", true);
            rtf.writeText("example.com");
            rtf.endLink(true);
            rtf.endBlock();
        }
        rtf.close();
    }

    /** Renders a document tree to PDF through PdfStreamRenderer, then reads it back. */
    static void renderPdf(File out) throws Exception {
        File pdf = new File(out, "example-html.pdf");
        HtmlDocument doc = buildDocument();
        // -1: the layout width follows the printable width of the A4 page
        PdfStreamRenderer renderer = new PdfStreamRenderer(-1, pdf.getName(), null, null);
        // a header and a footer on every page: elements of the tree, taken out of the flow
        renderer.setHeader(text(doc.getRootElement().appendChild(new ContainerElement(TagName.DIV, css("font-size", 10))), "Melvatro example - header"));
        renderer.setFooter(text(doc.getRootElement().appendChild(new ContainerElement(TagName.DIV, css("font-size", 10))), "Footer on every page"));
        try (OutputStream os = new FileOutputStream(pdf)) {
            renderer.render(doc, new MELVATRO(), 0, os);
        }
        PdfDocument read = new PdfDocument(Files.readAllBytes(pdf.toPath()), null, "example");
        read.save(false);
        System.out.println(pdf + ": " + read.getPageCount() + " pages");
    }

    /** A style from name/value pairs; attributes (src, colspan, ...) go into the style too. */
    static CssStyle css(Object... nameValue) {
        HashMap<String, Object> map = new HashMap<>();
        // Names must be Strings. An odd count throws on the last name, and a repeated name keeps
        // its last value.
        for (int i = 0; i < nameValue.length; i += 2) map.put((String) nameValue[i], nameValue[i + 1]);
        CssStyle style = new CssStyle();
        style.mergeSpecified(map);
        return style;
    }

    /**
     * Returns the same element with its own type, so calls can be nested as arguments.
     */
    static <T extends ElementNode> T text(T element, String text) {
        element.appendChild(new TextElement(text));
        return element;
    }

    /** The document tree the PDF and the image parts render (built as a caller does; there is no HTML parser). */
    static HtmlDocument buildDocument() throws Exception {
        HtmlDocument doc = new HtmlDocument(new FontCache(), new FileCache());
        doc.setMeta("author", "Example Author");
        doc.setMeta("keywords", "example, layout");
        RootElement root = new RootElement(doc);
        BodyBox body = root.appendChild(new BodyBox(css("font-size", 12, "margin-left", 10, "margin-right", 10)));

        body.appendChild(text(new ContainerElement(TagName.H1, css("font-size", 24, "font-weight", "bold")), "Melvatro example"));
        ContainerElement p = body.appendChild(new ContainerElement(TagName.P, css()));
        text(p, "A paragraph with ");
        text(p.appendChild(new Element(TagName.SPAN, css("font-weight", "bold"))), "bold text");
        text(p, " and a ");
        text(p.appendChild(new Element(TagName.A, css("href", "https://example.org/", "color", "blue"))), "link");
        text(p, ", and a file attached to the PDF ");
        // a file attachment: field "attachment", the file from src, an icon by type (tag, graph, paperclip, pushpin)
        p.appendChild(new Element(TagName.SPAN, css("field", "attachment", "type", "paperclip", "name", "notes.txt",
                "description", "Notes", "src", "data:text/plain;base64," + Base64.getEncoder().encodeToString("Attached notes".getBytes()))));
        text(p, ".");

        // list markers are drawn inside the items' first line
        ContainerElement ul = body.appendChild(new ContainerElement(TagName.UL, css("list-style-type", "disc", "list-style-position", CssValue.INSIDE)));
        for (String s : new String[]{"first bullet", "second bullet"}) text(ul.appendChild(new ContainerElement(TagName.LI, css())), s);
        ContainerElement ol = body.appendChild(new ContainerElement(TagName.OL, css("list-style-type", "decimal", "list-style-position", CssValue.INSIDE)));
        for (String s : new String[]{"step one", "step two", "step three"}) text(ol.appendChild(new ContainerElement(TagName.LI, css())), s);

        TableElement table = body.appendChild(new TableElement(TagName.TABLE, css("border-collapse", "collapse")));
        // a header row group: on a page break it is repeated above the rows that avoid breaks inside
        ElementNode thead = table.appendChild(new ContainerElement(TagName.DIV, css("display", CssValue.TABLE_HEADER_GROUP)));
        ContainerElement head = thead.appendChild(new ContainerElement(TagName.TR, css()));
        for (String s : new String[]{"Name", "Value", "Note"}) text(head.appendChild(new CellElement(TagName.TH, cell())), s);
        ContainerElement row = table.appendChild(new ContainerElement(TagName.TR, css("page-break-inside", CssName.forName("avoid"))));
        // colspan 2 plus one more cell fills the three columns of the header row.
        text(row.appendChild(new CellElement(TagName.TD, cell("colspan", 2))), "a cell spanning two columns");
        text(row.appendChild(new CellElement(TagName.TD, cell())), "last");

        body.appendChild(new Element(TagName.IMG, css("src", pngDataUrl())));
        // an SVG image (a data: URL or an .svg file), measured and drawn through Apache Batik
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='90' height='40'><rect width='90' height='40' rx='8' fill='teal'/>"
                + "<circle cx='45' cy='20' r='14' fill='gold'/></svg>";
        body.appendChild(new Element(TagName.IMG, css("src", "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes()))));

        SelectElement select = body.appendChild(new SelectElement(TagName.SELECT, css("name", "colour")));
        for (String s : new String[]{"red", "green", "blue"})
            text(select.appendChild(new OptionElement(s.equals("green") ? css("selected", "selected") : css())), s);
        text(body.appendChild(new TextAreaElement(TagName.TEXTAREA, css("name", "notes", "rows", 3, "cols", 30))), "Some notes");

        ContainerElement pages = body.appendChild(new ContainerElement(TagName.P, css()));
        text(pages, "This document has ");
        text(pages.appendChild(new Element(TagName.SPAN, css("field", "page-count", "margin-left", 4, "margin-right", 4))), "?");
        text(pages, " pages.");

        // Eighty paragraphs make the text run onto further pages, so the header, the footer and
        // the repeated header row take effect.
        for (int i = 1; i <= 80; i++)
            text(body.appendChild(new ContainerElement(TagName.P, css())), "Paragraph " + i + ": filler text that makes the document run over more than one page.");

        // a watermark: a floating element, drawn once and placed on every page
        text(body.appendChild(new ContainerElement(TagName.FLOATING, css("left", 100, "top", 300, "angle", 45f, "opacity", 0.3f, "font-size", 48))), "DRAFT");
        return doc;
    }

    /**
     * The border pairs are merged after the caller's pairs.
     */
    static CssStyle cell(Object... more) {
        CssStyle style = css(more);
        HashMap<String, Object> border = new HashMap<>();
        for (String side : new String[]{"top", "right", "bottom", "left"}) {
            border.put("border-" + side + "-style", CssName.forName("solid"));
            border.put("border-" + side + "-width", 1);
        }
        style.mergeSpecified(border);
        return style;
    }

    /** A small PNG as a data: URL. */
    static String pngDataUrl() throws Exception {
        BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 60, 40);
        g.setColor(Color.BLUE);
        // The oval leaves 10 px at the sides and 5 px at the top and bottom, since 10 + 40 = 50 of
        // 60 and 5 + 30 = 35 of 40.
        g.fillOval(10, 5, 40, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** Renders the same document tree to PNG pages through MultiPageRenderer. */
    static void renderImages(File out) throws Exception {
        // pages 800 px wide as out/page.png, out/page_1.png, ...; with a null folder they stay in pageImages
        var renderer = new com.melvatro.html.doc.render.to.MultiPageRenderer(1, 100, null, out, "page",
                new java.util.HashMap<>(), new java.util.Vector<>());
        // This builds a fresh tree, because the tree renderPdf used has the header and footer divs
        // appended to its root.
        renderer.render(buildDocument(), new com.melvatro.MELVATRO(), 800, null);
        // Any file in the folder named page*.png is listed, including ones left from earlier runs.
        for (File png : out.listFiles((dir, name) -> name.startsWith("page") && name.endsWith(".png"))) {
            java.awt.image.BufferedImage page = javax.imageio.ImageIO.read(png);
            System.out.println(png + ": " + page.getWidth() + " x " + page.getHeight());
        }
    }
}
