/*
 * Builds a one-page PDF in memory with a CID font, annotations, a file attachment and a shading
 * pattern, serializes it, then reopens the bytes with the parser and checks the written objects.
 * The helper at walks a key path through nested dictionaries and arrays, resolving each step, so
 * assertions can reach entries held behind indirect references. In each test the fonts and content
 * go onto the page, the CID font's writeTo is called, and then the whole document is written and
 * parsed again.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.render.to.GradientPoint;
import com.melvatro.html.doc.render.to.PatternFill;
import com.melvatro.html.doc.util.ClipRect;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfStream;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

/** Job 10: a page built with an annotation, a file attachment, a shading pattern and a CID font. */
class PdfPageTest {

    /** Follows the keys from o, resolving indirect references; an int key indexes an array. */
    static PdfObject at(PdfDocument d, PdfObject o, Object... path) throws Exception {
        // Each step picks an array element for an Integer key or a dictionary entry for a String
        // key, then resolves it through the xref table; for example "Annots", 0, "Subtype" reads
        // the first annotation's subtype, and a key of the wrong kind fails with a
        // ClassCastException.
        for (Object k : path) {
            o = d.xrefTable.resolveObject(k instanceof Integer ? ((PdfArray) o).get((Integer) k) : ((PdfDictionary) o).get((String) k));
        }
        return o;
    }

    @Test
    void buildsAPageWithItsObjects() throws Exception {
        PdfDocument doc = new PdfDocument("test");
        // 595 by 842 points is the A4 size, with 36-point margins on every side.
        PdfPage page = doc.addPage(new PageSize(595, 842), new PageMargins(36, 36, 36, 36), false, 1f, 0f, 0f, 0f);
        FontHolder font = new FontCache().getFontMetrics(new String[]{"DejaVu Sans"}, 0, 12f, null);
        CidFontBuilder cid = new CidFontBuilder(doc.xrefTable, font, false, false, true);
        doc.xrefTable.addObject(cid);
        page.addFont(cid);
        // The glyph id is written as four hex digits, one two-byte code, which is the form the
        // ToUnicode check below looks for.
        page.write("BT /" + cid.getName() + " 12 Tf 72 700 Td <" + String.format("%04X", font.glyphId('H')) + "> Tj ET\n");
        page.addSquareAnnotation(new ClipRect(10, 10, 50, 50), "note");
        byte[] attached = {1, 2, 3, 'x', 0};
        // The attached bytes include control values and a trailing zero, so the round trip shows
        // they are stored unaltered.
        page.addFileAttachment("a.bin", "comment", new ClipRect(10, 70, 20, 20), attached);
        page.addShadingPattern("Sh1", new PatternFill(new GradientPoint(0, 0), new GradientPoint(30, 40),
                new Color2(255, 0, 0), new Color2(0, 0, 255)), 0, 0, 100, 100);
        cid.writeTo(new HashMap<>());
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        doc.writeTo(o);

        PdfDocument r = new PdfDocument(o.toByteArray(), null, "test");
        r.save(false);
        assertEquals(1, r.getPageCount());
        PdfObject p = r.getPage(0);
        // Annotations are checked by position, so the square one added first must come before the
        // attachment.
        assertEquals("/Square", at(r, p, "Annots", 0, "Subtype").toString());
        assertEquals("/FileAttachment", at(r, p, "Annots", 1, "Subtype").toString());
        // File specification, then its embedded files dictionary, then the embedded stream itself.
        PdfStream file = (PdfStream) at(r, p, "Annots", 1, "FS", "EF", "F");
        assertArrayEquals(attached, file.decodedData.bytes());
        // Shading type 3 is the PDF radial shading.
        assertEquals("3", at(r, p, "Resources", "Pattern", "Sh1", "Shading", "ShadingType").toString());
        PdfDictionary f = (PdfDictionary) at(r, p, "Resources", "Font", cid.getName());
        assertEquals("/Type0", f.get("Subtype").toString());
        PdfObject descendant = at(r, f, "DescendantFonts", 0);
        assertEquals("/CIDFontType2", at(r, descendant, "Subtype").toString());
        // More than 100 bytes shows an actual TrueType program was embedded, not an empty stream.
        assertTrue(((PdfStream) at(r, descendant, "FontDescriptor", "FontFile2")).decodedData.bytes().length > 100);
        assertNotNull(at(r, descendant, "FontDescriptor", "CIDSet"));
        // ToUnicode maps the glyph to U+0048 in four hex digits
        String toUnicode = new String(((PdfStream) at(r, f, "ToUnicode")).decodedData.bytes());
        String gid = String.format("<%04X>", font.glyphId('H'));
        // A bfrange line whose start and end are both this glyph code maps just that one glyph.
        assertTrue(toUnicode.contains(gid + gid + "<0048>"), toUnicode);
    }

    @Test
    void buildsATurnedPageAWideFontSubsetAndAnAttachmentWithoutARect() throws Exception {
        PdfDocument doc = new PdfDocument("test");
        PdfPage page = doc.addPage(new PageSize(595, 842), new PageMargins(36, 36, 36, 36), false, 1f, 0f, 0f, 0f);
        // After this call the page content opens with the matrix 0 -1 1 0, a quarter-turn
        // rotation, which the next line checks.
        doc.applyPageFlags(false, true);
        assertTrue(page.extractText().contains("0 -1 1 0 "), page.extractText());
        doc.closePage();
        FontHolder font = new FontCache().getFontMetrics(new String[]{"DejaVu Sans"}, 0, 12f, null);
        CidFontBuilder cid = new CidFontBuilder(doc.xrefTable, font, false, false, false);
        doc.xrefTable.addObject(cid);
        page.addFont(cid);
        // glyph ids 0004, 002B, 00BE, 0B84: a range from the lowest to the highest leaves 00BE out (BE > 84)
        int[] gids = {font.glyphId('!'), font.glyphId('H'), font.glyphId('\u00fc'), font.glyphId('\u20ac')};
        page.write("BT /" + cid.getName() + " 12 Tf 72 700 Td <" + String.format("%04X%04X%04X%04X", gids[0], gids[1], gids[2], gids[3]) + "> Tj ET\n");
        byte[] attached = "abc".getBytes();
        // With no comment and no rectangle the attachment is still written, as the first and only
        // annotation.
        page.addFileAttachment("a.txt", null, null, attached);
        cid.writeTo(new HashMap<>());
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        doc.writeTo(o);

        PdfDocument r = new PdfDocument(o.toByteArray(), null, "test");
        r.save(false);
        PdfObject p = r.getPage(0);
        assertArrayEquals(attached, ((PdfStream) at(r, p, "Annots", 0, "FS", "EF", "F")).decodedData.bytes());
        // a reader maps a code only when each of its bytes lies within the codespace range's bytes
        String toUnicode = new String(((PdfStream) at(r, p, "Resources", "Font", cid.getName(), "ToUnicode")).decodedData.bytes());
        // The regex keeps only the two hex bounds of the first codespace range, giving range[0] as
        // the low bound and range[1] as the high bound.
        String[] range = toUnicode.replaceAll("(?s).*begincodespacerange\n<(\\w+)><(\\w+)>.*", "$1 $2").split(" ");
        for (int g : gids) {
            // Shift 0 tests the low byte and shift 8 the high byte; with bounds 0004 and 0B84,
            // glyph 002B passes because 00 lies in 00..0B and 2B in 04..84.
            for (int shift = 0; shift <= 8; shift += 8) {
                int b = g >> shift & 255;
                assertTrue((Integer.parseInt(range[0], 16) >> shift & 255) <= b && b <= (Integer.parseInt(range[1], 16) >> shift & 255), toUnicode);
            }
        }
    }
}
