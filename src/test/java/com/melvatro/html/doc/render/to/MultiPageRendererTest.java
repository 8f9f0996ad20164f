package com.melvatro.html.doc.render.to;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatro.MELVATRO;
import com.melvatro.StatusMessage;
import com.melvatro.cache.FileCache;
import com.melvatro.css.CssName;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.elements.BodyBox;
import com.melvatro.html.doc.elements.CellElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.RootElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.elements.TextAreaElement;
import com.melvatro.html.doc.elements.TextElement;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.util.Measure;
import com.melvatro.html.doc.util.Unit;
import com.melvatro.html.parser.TagName;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Renders documents to page images 400 px wide and checks them by where dark pixels fall, so the
 * asserted rows and columns follow from one 16 px line and a 566 px page.
 */
class MultiPageRendererTest {

    /** Image width asked for; the page is A4 (595 x 842 pt), one text line is 16 px high. */
    static final int WIDTH = 400;

    @BeforeAll
    static void headless() {
        // Set before any image is drawn, so that the AWT toolkit starts without a display and the
        // tests can run on a machine that has no screen.
        System.setProperty("java.awt.headless", "true");
    }

    /** Short one-line paragraphs "Line 0", "Line 1", ... and, when tall > 0, an empty block that high. */
    static HtmlDocument lines(int count, int tall) {
        HtmlDocument doc = new HtmlDocument(new FontCache(), new FileCache());
        BodyBox body = new RootElement(doc).appendChild(new BodyBox(new CssStyle()));
        for (int i = 0; i < count; i++)
            body.appendChild(new ContainerElement(TagName.P, new CssStyle())).appendChild(new TextElement("Line " + i));
        if (tall > 0)
            body.appendChild(new ContainerElement(TagName.DIV, PdfStreamRendererTest.css("height", tall))).appendChild(new ContainerElement(TagName.P, new CssStyle()));
        return doc;
    }

    static List<BufferedImage> render(HtmlDocument doc, String range) throws Exception {
        MultiPageRenderer r = new MultiPageRenderer(1, 100, range, null, "page", new HashMap<>(), new Vector<StatusMessage>());
        assertEquals(RenderResult.DONE, r.render(doc, new MELVATRO(), WIDTH, null));
        return r.pageImages;
    }

    /** Whether some pixel of the area is dark. */
    static boolean ink(BufferedImage im, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((im.getRGB(x, y) & 0xff) < 128) return true;
        return false;
    }

    /** The heights of the runs of inked rows, page by page: one a text line. */
    static List<Integer> bands(List<BufferedImage> pages) {
        List<Integer> bands = new ArrayList<>();
        for (BufferedImage im : pages) {
            int run = 0;
            // The loop runs one row past the bottom so that a run touching the last row is still
            // closed and counted.
            for (int y = 0; y <= im.getHeight(); y++) {
                // The y < height guard keeps that extra pass from reading outside the image.
                if (y < im.getHeight() && ink(im, 0, y, im.getWidth(), y + 1)) run++;
                else if (run > 0) {
                    bands.add(run);
                    run = 0;
                }
            }
        }
        return bands;
    }

    static int[] pixels(BufferedImage im) {
        return im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth());
    }

    @Test
    void rendersTwoPagesToPngFiles(@TempDir Path dir) throws Exception {
        // A page file from an earlier run; the listing below must not contain it after rendering.
        File stale = dir.resolve("page_7.png").toFile();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", stale);

        // 50 lines of 16 px: 35 fit on the 566 px page, 15 go to the second one
        MultiPageRenderer r = new MultiPageRenderer(1, 100, null, dir.toFile(), "page", new HashMap<>(), new Vector<StatusMessage>());
        assertEquals(RenderResult.DONE, r.render(lines(50, 0), new MELVATRO(), WIDTH, null));

        String[] names = dir.toFile().list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"page.png", "page_1.png"}, names);
        BufferedImage first = ImageIO.read(dir.resolve("page.png").toFile());
        BufferedImage second = ImageIO.read(dir.resolve("page_1.png").toFile());
        for (BufferedImage im : new BufferedImage[]{first, second}) {
            assertEquals(WIDTH, im.getWidth());
            // 842 / 595 * 400 = 566.05, so each page is 566 px high.
            assertEquals(Math.round(842f / 595f * WIDTH), im.getHeight());
            assertTrue(ink(im, 0, 0, 100, 16), "first line at the top left");
            assertFalse(ink(im, 150, 0, WIDTH, im.getHeight()), "short lines leave the right side white");
        }
        // The 35th line covers rows 544 to 560, which still fit within 566.
        assertTrue(ink(first, 0, 34 * 16, 100, 35 * 16), "35th line still on the first page");
        assertTrue(ink(second, 0, 14 * 16, 100, 15 * 16), "last line on the second page");
        // Starts 2 rows below the end of the 15th line (row 240) and must be white down to the
        // page's bottom.
        assertFalse(ink(second, 0, 15 * 16 + 2, WIDTH, second.getHeight()), "nothing below the last line");
    }

    @Test
    void trailingBlankPagesAreDroppedUnlessKept() throws Exception {
        // 3 lines, then an empty 1500 px block: the content runs over three pages, the last two draw nothing
        assertEquals(1, render(lines(3, 1500), null).size());

        HtmlDocument kept = lines(3, 1500);
        kept.setProperty("melvatro.keep.trailing.blank.pages", "true");
        List<BufferedImage> all = render(kept, null);
        assertEquals(3, all.size());
        assertFalse(ink(all.get(1), 0, 0, WIDTH, all.get(1).getHeight()));
        // a page with text at its end is not blank
        assertEquals(2, render(lines(50, 0), null).size());
    }

    @Test
    void pageRangeSelectsPages(@TempDir Path dir) throws Exception {
        // 100 lines at 35 per page fill pages of 35, 35 and 30 lines.
        List<BufferedImage> all = render(lines(100, 0), null);
        assertEquals(3, all.size());

        // Page numbers count from 1. The picked pages come back in document order and match the
        // full render pixel for pixel.
        List<BufferedImage> some = render(lines(100, 0), "1,3");
        assertEquals(2, some.size());
        assertArrayEquals(pixels(all.get(0)), pixels(some.get(0)));
        assertArrayEquals(pixels(all.get(2)), pixels(some.get(1)));
        // An open range runs to the last page, so "2-" yields pages 2 and 3.
        assertEquals(2, render(lines(100, 0), "2-").size());

        // files keep the page's own name
        new MultiPageRenderer(1, 100, "2", dir.toFile(), "img", new HashMap<>(), new Vector<StatusMessage>())
                .render(lines(100, 0), new MELVATRO(), WIDTH, null);
        // The second page is written as img_1.png, the name it gets in a full render, where the
        // first page has no suffix.
        assertArrayEquals(new String[]{"img_1.png"}, dir.toFile().list());
    }

    @Test
    void pageBreakAfterATableFallsBetweenLines() throws Exception {
        // an empty block half a line high, three lines, a one-cell table, then lines up to a second page
        HtmlDocument doc = new HtmlDocument(new FontCache(), new FileCache());
        BodyBox body = new RootElement(doc).appendChild(new BodyBox(new CssStyle()));
        // The 8 px offset puts the 35th line on rows 552 to 568, across the 566 px page end, so
        // the break must move that line rather than cut it.
        body.appendChild(new ContainerElement(TagName.DIV, PdfStreamRendererTest.css("height", 8)));
        for (int i = 0; i < 50; i++) {
            if (i == 3) body.appendChild(new TableElement(TagName.TABLE, new CssStyle())).appendChild(new ContainerElement(TagName.TR, new CssStyle()))
                    .appendChild(new CellElement(TagName.TD, new CssStyle())).appendChild(new TextElement("Cell"));
            body.appendChild(new ContainerElement(TagName.P, new CssStyle())).appendChild(new TextElement("Line " + i));
        }
        List<BufferedImage> pages = render(doc, null);
        assertEquals(2, pages.size());
        // each text line leaves one band of inked rows; a line cut by the break would leave two short ones
        List<Integer> bands = bands(pages);
        // 50 paragraphs plus the table cell's line give 51 bands.
        assertEquals(51, bands.size(), bands.toString());
        // All bands are the same height; a line split at the break would leave two shorter bands.
        assertEquals(1, new HashSet<>(bands).size(), bands.toString());
    }

    @Test
    void drawsTextAreaAndFloatingElementOnEveryPage() throws Exception {
        HtmlDocument doc = lines(0, 0);
        BodyBox body = (BodyBox) doc.getRootElement().getChild(0);
        body.appendChild(new TextAreaElement(TagName.TEXTAREA, PdfStreamRendererTest.css("rows", 2, "cols", 30))).appendChild(new TextElement("Notes"));
        for (int i = 0; i < 50; i++) body.appendChild(new ContainerElement(TagName.P, new CssStyle())).appendChild(new TextElement("Line " + i));
        // placed from the page corner in pt: x 200, y 300 are 134, 202 px here
        body.appendChild(new ContainerElement(TagName.FLOATING, PdfStreamRendererTest.css("left", 200, "top", 300, "font-size", 48))).appendChild(new TextElement("DRAFT"));
        List<BufferedImage> pages = render(doc, null);
        assertEquals(2, pages.size());
        BufferedImage first = pages.get(0);
        // The 30-column frame extends past x 200, where none of the short lines reach.
        assertTrue(ink(first, 200, 0, 300, 40), "the text area's frame reaches right of the short lines");
        assertTrue(ink(first, 4, 4, 40, 20), "its text inside the frame");
        for (BufferedImage im : pages) assertTrue(ink(im, 150, 200, WIDTH, 260), "the floating element on each page");
    }

    @Test
    void headerAndFooterInsideEveryPage() throws Exception {
        String[] aligns = {"left", "center", "right"};
        for (int k = 0; k < 3; k++) {
            HtmlDocument doc = lines(50, 0);
            MultiPageRenderer r = new MultiPageRenderer(1, 100, null, null, "page", new HashMap<>(), new Vector<StatusMessage>());
            for (int j = 0; j < 2; j++) {
                ContainerElement e = doc.getRootElement().appendChild(new ContainerElement(TagName.DIV, PdfStreamRendererTest.css("text-align", CssName.forName(aligns[k]))));
                e.appendChild(new TextElement("Mark"));
                if (j == 0) r.setHeader(e);
                else r.setFooter(e);
            }
            r.render(doc, new MELVATRO(), WIDTH, null);
            assertEquals(2, r.pageImages.size());
            for (BufferedImage im : r.pageImages) {
                int h = im.getHeight();
                for (int third = 0; third < 3; third++) {
                    // the header's line at the top and the footer's at the bottom, in the third of the
                    // width their alignment puts them
                    assertEquals(third == k, ink(im, third * WIDTH / 3, 0, (third + 1) * WIDTH / 3, 16), aligns[k] + " header");
                    assertEquals(third == k, ink(im, third * WIDTH / 3, h - 16, (third + 1) * WIDTH / 3, h), aligns[k] + " footer");
                }
                // the content starts below the header
                assertTrue(ink(im, 0, 16, 100, 32));
            }
        }
    }

    @Test
    void attachmentKeepsLaterContentUnderTheHeader() throws Exception {
        // a paragraph holding a file attachment, then 50 lines, under a header and a footer
        HtmlDocument doc = lines(0, 0);
        BodyBox body = (BodyBox) doc.getRootElement().getChild(0);
        ContainerElement p = body.appendChild(new ContainerElement(TagName.P, new CssStyle()));
        p.appendChild(new TextElement("Attached "));
        p.appendChild(new Element(TagName.SPAN, PdfStreamRendererTest.css("field", "attachment", "name", "a.txt", "src", "data:text/plain;base64,aGVsbG8=")));
        p.appendChild(new TextElement(" here"));
        for (int i = 0; i < 50; i++) body.appendChild(new ContainerElement(TagName.P, new CssStyle())).appendChild(new TextElement("Line " + i));
        MultiPageRenderer r = new MultiPageRenderer(1, 100, null, null, "page", new HashMap<>(), new Vector<StatusMessage>());
        ContainerElement header = doc.getRootElement().appendChild(new ContainerElement(TagName.DIV, new CssStyle()));
        header.appendChild(new TextElement("Mark"));
        r.setHeader(header);
        ContainerElement footer = doc.getRootElement().appendChild(new ContainerElement(TagName.DIV, new CssStyle()));
        footer.appendChild(new TextElement("Mark"));
        r.setFooter(footer);
        r.render(doc, new MELVATRO(), WIDTH, null);
        assertEquals(2, r.pageImages.size());
        // the text after the attachment stays on its line, and the lines after it neither overlap it nor
        // run under the footer or come again on the next page: a band of inked rows for each line
        List<Integer> bands = bands(r.pageImages);
        // Header and footer on each of the 2 pages (2 + 2), the attachment's paragraph and 50
        // lines: 55 bands, all of one height.
        assertEquals(2 + 1 + 50 + 2, bands.size(), bands.toString());
        assertEquals(1, new HashSet<>(bands).size(), bands.toString());
    }

    @Test
    void sideItemHookGetsThePagesHeightWhenItsCutIsKnown() throws Exception {
        // three lines, each after the first on a new page: the hook for a page's side items is given
        // the height of its content where the page is laid out and again where it is drawn
        HtmlDocument doc = lines(1, 0);
        BodyBox body = (BodyBox) doc.getRootElement().getChild(0);
        for (int i = 1; i < 3; i++)
            body.appendChild(new ContainerElement(TagName.P, PdfStreamRendererTest.css("page-break-before", CssName.forName("always")))).appendChild(new TextElement("Line " + i));
        HashMap<Integer, List<Integer>> heights = new HashMap<>();
        MultiPageRenderer r = new MultiPageRenderer(1, 100, null, null, "page", new HashMap<>(), new Vector<StatusMessage>()) {
            @Override
            public List getPeels(int page, Painter canvas, RenderBox sidebar, int height, int headerHeight, int footerHeight) {
                heights.computeIfAbsent(page, k -> new ArrayList<>()).add(height);
                return null;
            }
        };
        r.render(doc, new MELVATRO(), WIDTH, null);
        assertEquals(3, r.pageImages.size());
        for (int page = 1; page <= 2; page++) {
            List<Integer> h = heights.get(page);
            // Both the last and the first height recorded for the page must equal the page's
            // single 16 px line.
            assertEquals(16, h.get(h.size() - 1));
            assertEquals(16, h.get(0), "page " + page + ": " + h);
        }
    }

    @Test
    void backgroundImageSizeAndPosition() throws Exception {
        // a 100 x 40 block at the page's corner with a black 20 x 20 background image
        String png = PdfStreamRendererTest.pngUrl(20, 20);
        Object[][] cases = {
                // a tile sized 0 has nothing to draw, also when shifted right
                {"background-repeat", CssName.forName("repeat-x"), "background-size-x", 0},
                {"background-repeat", CssName.forName("repeat-x"), "background-size-x", 0, "background-position-x", 10},
                // 50% of the block's width: 50 px tiles, the second one starting at x 50
                {"background-repeat", CssName.forName("repeat-x"), "background-size-x", Unit.of(Measure.Type.Percent, 50)},
                // repeat tiles the block from its position on, and before it
                {"background-repeat", CssName.forName("repeat"), "background-position-x", 50},
                // centred in a right-to-left container: one 20 px column at x 40
                {"background-repeat", CssName.forName("repeat-y"), "background-position-x", CssName.forName("center"), "rtl", true}};
        // One row per case, giving for the three sampled columns whether they are inked.
        boolean[][] inked = {{false, false, false}, {false, false, false}, {true, true, true}, {true, true, true}, {false, true, false}};
        for (int k = 0; k < cases.length; k++) {
            HtmlDocument doc = lines(0, 0);
            BodyBox body = (BodyBox) doc.getRootElement().getChild(0);
            HashMap<String, Object> style = new HashMap<>();
            style.put("width", 100);
            style.put("height", 40);
            style.put("background-image", png);
            for (int i = 0; i < cases[k].length; i += 2) style.put((String) cases[k][i], cases[k][i + 1]);
            ContainerElement parent = style.remove("rtl") != null
                    ? body.appendChild(new ContainerElement(TagName.DIV, PdfStreamRendererTest.css("direction", CssName.forName("rtl")))) : body;
            CssStyle css = new CssStyle();
            css.mergeSpecified(style);
            parent.appendChild(new ContainerElement(TagName.DIV, css));
            // A tile that is 0 wide and stepped by its own width would never advance; the timeout
            // ends the test instead of letting it hang.
            BufferedImage page = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> render(doc, null)).get(0);
            // the columns 0-20, 40-60 and 80-100 of the block
            for (int c = 0; c < 3; c++) assertEquals(inked[k][c], ink(page, 40 * c + 2, 2, 40 * c + 18, 38), k + ": column " + c);
        }
    }

    @Test
    void roundedBordersAreDrawn() throws Exception {
        // a 200 x 60 block with 4 wide rounded borders, 15 radii: a solid one alike on all sides, drawn as
        // one outline, and a double one with a red top, drawn side by side; 209 x 68 px here
        Object[][] cases = {{"solid", java.awt.Color.BLACK}, {"double", java.awt.Color.RED}};
        for (Object[] c : cases) {
            HtmlDocument doc = lines(0, 0);
            BodyBox body = (BodyBox) doc.getRootElement().getChild(0);
            HashMap<String, Object> style = new HashMap<>();
            style.put("width", 200);
            style.put("height", 60);
            for (String side : new String[]{"top", "right", "bottom", "left"}) {
                style.put("border-" + side + "-width", 4);
                style.put("border-" + side + "-style", CssName.forName((String) c[0]));
                style.put("border-" + side + "-color", side.equals("top") ? c[1] : java.awt.Color.BLACK);
            }
            for (String corner : new String[]{"top-left", "top-right", "bottom-right", "bottom-left"})
                style.put("border-" + corner + "-radius", 15);
            CssStyle css = new CssStyle();
            css.mergeSpecified(style);
            body.appendChild(new ContainerElement(TagName.DIV, css));
            BufferedImage page = render(doc, null).get(0);
            assertTrue(ink(page, 0, 25, 6, 45), c[0] + ": left side");
            assertTrue(ink(page, 202, 25, 209, 45), c[0] + ": right side");
            assertTrue(ink(page, 60, 0, 140, 6), c[0] + ": top side");
            assertTrue(ink(page, 60, 62, 140, 68), c[0] + ": bottom side");
            // The 3 x 3 corner lies outside the 15 px radius.
            assertFalse(ink(page, 0, 0, 3, 3), c[0] + ": the corner is rounded");
            // This area lies inside the 4 px borders and clear of the corner curves.
            assertFalse(ink(page, 12, 12, 196, 56), c[0] + ": nothing inside");
        }
    }

    @Test
    void roundedBoxClipsItsBackgroundImage() throws Exception {
        // a black background image fills a 200 x 60 block with 15 radii up to its rounded corners, in
        // a page image and in a PDF, which clips the image to the rounded box
        for (int i = 0; i < 2; i++) {
            HtmlDocument doc = lines(0, 0);
            HashMap<String, Object> style = new HashMap<>();
            style.put("width", 200);
            style.put("height", 60);
            style.put("background-image", PdfStreamRendererTest.pngUrl(20, 20));
            for (String corner : new String[]{"top-left", "top-right", "bottom-right", "bottom-left"})
                style.put("border-" + corner + "-radius", 15);
            CssStyle css = new CssStyle();
            css.mergeSpecified(style);
            ((BodyBox) doc.getRootElement().getChild(0)).appendChild(new ContainerElement(TagName.DIV, css));
            if (i == 0) {
                BufferedImage page = render(doc, null).get(0);
                // The middle of the block is covered by the image.
                assertTrue(ink(page, 20, 20, 180, 40));
                assertFalse(ink(page, 0, 0, 3, 3), "the corner is clipped");
            } else {
                String page = PdfStreamRendererTest.render(doc, new MELVATRO()).getPageText(0);
                // In PDF, "h W n" closes the path and makes it the clip without painting it;
                // "/Pattern cs" then selects the colour space in which the image fill is painted.
                assertTrue(page.contains("h\nW n\n/Pattern cs"), page);
            }
        }
    }

    @Test
    void tableRowsAcrossPagesKeepEveryLineAndTheirTopBorder() throws Exception {
        // 60 rows of three lines: a row that the page bottom crosses is split between its lines, and
        // each line is drawn once, a band of inked rows each
        HtmlDocument doc = lines(0, 0);
        TableElement table = ((BodyBox) doc.getRootElement().getChild(0)).appendChild(new TableElement(TagName.TABLE, new CssStyle()));
        for (int r = 0; r < 60; r++) {
            CellElement cell = table.appendChild(new ContainerElement(TagName.TR, new CssStyle())).appendChild(new CellElement(TagName.TD, new CssStyle()));
            for (int i = 0; i < 3; i++) cell.appendChild(new ContainerElement(TagName.P, new CssStyle())).appendChild(new TextElement("R" + r + "L" + i));
        }
        List<Integer> bands = bands(render(doc, null));
        // 60 rows of 3 lines each, every line one band: 180.
        assertEquals(180, bands.size(), bands.toString());
        assertEquals(1, new HashSet<>(bands).size(), bands.toString());

        // one-line rows with a 2 px top border above some padding: the row that the page bottom
        // crosses moves whole with its border, so each page starts with a border and ends with text
        doc = lines(0, 0);
        table = ((BodyBox) doc.getRootElement().getChild(0)).appendChild(new TableElement(TagName.TABLE, new CssStyle()));
        for (int r = 0; r < 60; r++)
            table.appendChild(new ContainerElement(TagName.TR, new CssStyle())).appendChild(new CellElement(TagName.TD, PdfStreamRendererTest.css("border-top-style",
                    CssName.forName("solid"), "border-top-width", 2, "border-top-color", java.awt.Color.BLACK, "padding-top", 3))).appendChild(new TextElement("Row " + r));
        List<BufferedImage> pages = render(doc, null);
        // Each row is about 2 + 3 + 16 px, so 60 rows need 3 pages.
        assertEquals(3, pages.size());
        for (BufferedImage page : pages) {
            bands = bands(List.of(page));
            assertEquals(0, bands.size() % 2, bands.toString());
            // Bands alternate between border and text, starting with a 2 px border and, since the
            // count is even, ending with text.
            for (int i = 0; i < bands.size(); i++) assertEquals(i % 2 == 0, bands.get(i) == 2, bands.toString());
        }
    }
}
