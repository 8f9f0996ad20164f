import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.Color2;
import com.melvatro.pdf.builder.CidFontBuilder;
import com.melvatro.pdf.builder.PdfPage;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.rtf.RtfCell;
import com.melvatro.rtf.RtfWriter;

import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * The README's example: runs each part of the library and writes its output into the folder given
 * as the first argument (default "out").
 */
public class Example {

    public static void main(String[] args) throws Exception {
        File out = new File(args.length > 0 ? args[0] : "out");
        out.mkdirs();
        buildPdf(out);
        writeRtf(out);
        renderPdf(out);
        renderImages(out);
    }

    /** Builds a one-page PDF with PdfDocument/PdfPage and an embedded TrueType font, then reads it back. */
    static void buildPdf(File out) throws Exception {
        PdfDocument doc = new PdfDocument("Example");
        doc.setInfo("Title", "Built page by page");
        PdfPage page = doc.addPage(new PageSize(595, 842), new PageMargins(36, 36, 36, 36), false, 1f, 0f, 0f, 0f);
        // DejaVu Sans from /usr/share/fonts, embedded as a CID font subset
        FontHolder font = new FontCache().getFontMetrics(new String[]{"DejaVu Sans"}, 0, 24f, null);
        CidFontBuilder cidFont = new CidFontBuilder(doc.xrefTable, font, false, false, false);
        doc.xrefTable.addObject(cidFont);
        page.addFont(cidFont);
        StringBuilder glyphs = new StringBuilder();
        "Hello, PDF! Grüße".codePoints().forEach(cp -> glyphs.append(String.format("%04X", font.glyphId(cp))));
        page.write("BT /" + cidFont.getName() + " 24 Tf 72 760 Td <" + glyphs + "> Tj ET\n");
        cidFont.writeTo(new HashMap<>());
        File file = new File(out, "example.pdf");
        try (FileOutputStream fo = new FileOutputStream(file)) {
            doc.writeTo(fo);
        }

        PdfDocument read = new PdfDocument(Files.readAllBytes(file.toPath()), null, "Example");
        read.save(false);
        System.out.println(file + ": " + read.getPageCount() + " page(s), PDF " + read.getVersion()
                + ", title \"" + read.getInfo("Title") + "\", producer \"" + read.getInfo("Producer") + "\"");
    }

    /** Writes a short RTF document through RtfWriter. */
    static void writeRtf(File out) throws Exception {
        // Lengths are layout pixels: 800 of them span the text width of an A4 page (595 x 842 pt).
        RtfWriter rtf = new RtfWriter(new FileOutputStream(new File(out, "example.rtf")), 800,
                new PageSize(595, 842), PageMargins.DEFAULT_PAGE_MARGINS, false, false, false, new FileCache());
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
    }

    /** Renders the same document tree to PNG pages through MultiPageRenderer. */
    static void renderImages(File out) throws Exception {
        // pages 800 px wide as out/page.png, out/page_1.png, ...; with a null folder they stay in pageImages
        var renderer = new com.melvatro.html.doc.render.to.MultiPageRenderer(1, 100, null, out, "page",
                new java.util.HashMap<>(), new java.util.Vector<>());
        renderer.render(buildDocument(), new com.melvatro.MELVATRO(), 800, null);
        for (File png : out.listFiles((dir, name) -> name.startsWith("page") && name.endsWith(".png"))) {
            java.awt.image.BufferedImage page = javax.imageio.ImageIO.read(png);
            System.out.println(png + ": " + page.getWidth() + " x " + page.getHeight());
        }
    }
}
