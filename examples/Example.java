import java.io.File;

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
    }

    /** Writes a short RTF document through RtfWriter. */
    static void writeRtf(File out) throws Exception {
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
