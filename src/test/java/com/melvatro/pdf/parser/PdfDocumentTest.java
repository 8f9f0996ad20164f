/*
 * Builds small PDFs in memory and checks what PdfDocument reads from them and writes back. file()
 * makes files with a classic cross-reference table. xrefStreamFile() keeps objects in a compressed
 * object stream indexed by a predicted xref stream, and updatedXrefStreamFile() adds an
 * incremental update on top of it. Every document is opened through open(), which also calls
 * save(false), and many tests round-trip through written() and a second open(). Damaged variants
 * come from rewriting the startxref offset or inserting text, so the same assertions run through
 * both the normal path and the recovery path.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.PdfString;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 4-9: read, write back, merge, overlay/stamp, remove a page, encrypt; PDFs made here. */
class PdfDocumentTest {

    /**
     * Used both as the metadata stream body, whose /Length is taken from its length, and as the
     * exact value getMetadata() must return.
     */
    static final String XMP = "<x:xmpmeta xmlns:x='adobe:ns:meta/'>meta</x:xmpmeta>";

    /** A classic-xref file: one page, a two-level outline, info, XMP metadata and an /ID. */
    static String classic() {
        // file() numbers these objects 1 to 9 in argument order, so the catalog is object 1 and
        // the info dictionary is object 8, where file()'s fixed trailer points; the /ID array
        // reaches the trailer through trailerExtra.
        return file("1.4", " /ID [<00112233445566778899aabbccddeeff> <00112233445566778899aabbccddeeff>]",
                "<< /Type /Catalog /Pages 2 0 R /Outlines 5 0 R /Metadata 9 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << >> >>",
                "<< /Length 44 >>\nstream\nBT /F1 24 Tf 100 700 Td (Hello World) Tj ET\nendstream",
                "<< /Type /Outlines /First 6 0 R /Last 6 0 R /Count 1 >>",
                "<< /Title (Chapter 1) /Parent 5 0 R /First 7 0 R /Last 7 0 R /Count 1 /Dest [3 0 R /Fit] >>",
                "<< /Title (Section 1.1) /Parent 6 0 R /Dest [3 0 R /Fit] >>",
                "<< /Title (Classic) /Author (Me) >>",
                "<< /Type /Metadata /Subtype /XML /Length " + XMP.length() + " >>\nstream\n" + XMP + "\nendstream");
    }

    /**
     * Writes a header, then each argument as object i+1 with generation 0, and one xref subsection
     * from object 0 whose first entry is the free head. The trailer always names object 1 as /Root
     * and object 8 as /Info, so the catalog must come first and object 8 must exist for the info
     * to be found. For nine objects the subsection line is "0 10" and /Size is 10.
     */
    static String file(String version, String trailerExtra, String... objs) {
        StringBuilder sb = new StringBuilder("%PDF-" + version + "\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            // Each 20-byte entry records the builder length before the object is appended; that
            // char count equals the byte offset because the text is ASCII and bytes() maps one
            // char to one byte.
            xref.append(String.format("%010d 00000 n \n", sb.length()));
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        // The startxref value is the offset of the xref keyword, taken before the table is
        // appended.
        int start = sb.length();
        return sb.append(xref).append("trailer\n<< /Size ").append(objs.length + 1)
                .append(" /Root 1 0 R /Info 8 0 R").append(trailerExtra).append(" >>\nstartxref\n").append(start)
                .append("\n%%EOF\n").toString();
    }

    /**
     * Produces zlib-wrapped data, the form FlateDecode reads: one deflate call after finish()
     * fills a buffer of the input length plus 64, and the returned count trims the copy.
     */
    static byte[] deflate(byte[] b) {
        Deflater d = new Deflater();
        d.setInput(b);
        d.finish();
        byte[] o = new byte[b.length + 64];
        return java.util.Arrays.copyOf(o, d.deflate(o));
    }

    /** Catalog, pages, page and info in a Flate object stream, found through a predicted xref stream. */
    static byte[] xrefStreamFile() throws IOException {
        // Layout: object 6 is the object stream holding objects 1, 2, 3 and 5, object 4 a Flate
        // content stream, object 8 its length, and object 7 the xref stream that startxref names;
        // there is no classic xref table or trailer.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("%PDF-1.5\n".getBytes());
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R >>", "<< /Title (ObjStm Title) >>"};
        int[] nums = {1, 2, 3, 5};
        StringBuilder head = new StringBuilder(), body = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Each header pair is an object number and the body length before that object, so
            // offsets count from the first byte after the header, which is why /First is
            // head.length().
            head.append(nums[i]).append(' ').append(body.length()).append(' ');
            body.append(objs[i]).append(' ');
        }
        byte[] objStm = deflate((head.toString() + body).getBytes());
        int off6 = out.size();
        out.write(("6 0 obj\n<< /Type /ObjStm /N 4 /First " + head.length() + " /Filter /FlateDecode /Length "
                + objStm.length + " >>\nstream\n").getBytes());
        out.write(objStm);
        out.write("\nendstream\nendobj\n".getBytes());
        byte[] content = deflate("BT /F1 24 Tf 100 700 Td (Compressed Text) Tj ET".getBytes());
        int off4 = out.size();
        // The stream length is an indirect reference to object 8, written only after this stream
        // ends, so reading the page text depends on resolving a forward reference.
        out.write("4 0 obj\n<< /Filter /FlateDecode /Length 8 0 R >>\nstream\n".getBytes());
        out.write(content);
        out.write("\nendstream\nendobj\n".getBytes());
        int off8 = out.size();
        out.write(("8 0 obj\n" + content.length + "\nendobj\n").getBytes());
        int off7 = out.size();
        // rows type, offset (2 bytes), index with the PNG Up predictor
        int[][] rows = {{0, 0, 255}, {2, 6, 0}, {2, 6, 1}, {2, 6, 2}, {1, off4, 0}, {2, 6, 3}, {1, off6, 0},
                {1, off7, 0}, {1, off8, 0}};
        // Rows are indexed by object number 0 to 8, matching /Size 9. Type 1 rows give file
        // offsets for objects 4, 6, 7 and 8. Type 2 rows name object stream 6 and the index inside
        // it: 0 to 2 for objects 1 to 3, and 3 for object 5.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] prev = new byte[4];
        for (int[] r : rows) {
            // The offset is split into a high and a low byte for the two-byte middle field of /W
            // [1 2 1], so offsets here have to stay below 65536.
            byte[] cur = {(byte) r[0], (byte) (r[1] >> 8), (byte) r[1], (byte) r[2]};
            // Tag byte 2 selects the PNG Up filter for the row, which /Predictor 12 with /Columns
            // 4 tells the reader to undo.
            raw.write(2);
            for (int i = 0; i < 4; i++) {
                // Each byte is the difference from the byte above, and write() keeps only its low
                // eight bits, so negatives wrap: the row for object 1, {2, 0, 6, 0}, minus the
                // free row {0, 0, 0, 255} is written as 2, 0, 6, 1. prev starts as zeros, so the
                // first row goes out unchanged.
                raw.write(cur[i] - prev[i]);
            }
            prev = cur;
        }
        byte[] xs = deflate(raw.toByteArray());
        // The xref stream dictionary doubles as the trailer, supplying /Root, /Info (object 5,
        // which lives in the object stream) and /ID.
        out.write(("7 0 obj\n<< /Type /XRef /Size 9 /W [1 2 1] /Root 1 0 R /Info 5 0 R /ID [<0102> <0102>]"
                + " /Filter /FlateDecode /DecodeParms << /Predictor 12 /Columns 4 >> /Length " + xs.length
                + " >>\nstream\n").getBytes());
        out.write(xs);
        out.write(("\nendstream\nendobj\nstartxref\n" + off7 + "\n%%EOF\n").getBytes());
        return out.toByteArray();
    }

    /**
     * ISO-8859-1 turns each char into exactly one byte, which keeps the char offsets computed in
     * file() and in the tests valid as byte offsets.
     */
    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Every document a test inspects is opened here, and save(false) is called on it before any
     * assertion runs.
     */
    static PdfDocument open(byte[] b, String password) throws IOException {
        PdfDocument d = new PdfDocument(b, password, "test");
        d.save(false);
        return d;
    }

    /**
     * Serialises the document with writeTo so a test can reopen the output.
     */
    static byte[] written(PdfDocument d) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        d.writeTo(o);
        return o.toByteArray();
    }

    @Test
    void readsClassicAndXrefStreamFiles() throws IOException {
        PdfDocument d = open(bytes(classic()), null);
        assertEquals("1.4", d.getVersion());
        assertEquals(1, d.getPageCount());
        assertEquals("Classic", d.getInfo("Title"));
        assertEquals("/Catalog", String.valueOf(d.getCatalog().get("Type")));
        assertEquals(XMP, d.getMetadata());
        // One title per line, each nesting level indented by two spaces.
        assertEquals("Chapter 1\n  Section 1.1\n", d.getOutlineText());
        // Hex-encoded, the document ID matches the string classic() writes for both /ID entries.
        assertEquals("00112233445566778899aabbccddeeff", PdfUtil.toHex(d.getDocumentId()));
        assertTrue(d.getPageText(0).contains("(Hello World) Tj"));
        // An unencrypted file reports -1, all permission bits set.
        assertEquals(-1, d.getPermissions());

        PdfDocument x = open(xrefStreamFile(), null);
        assertEquals("1.5", x.getVersion());
        assertEquals(1, x.getPageCount());
        assertEquals("ObjStm Title", x.getInfo("Title"));
        assertTrue(x.getPageText(0).contains("(Compressed Text) Tj"));
        // The catalog built by xrefStreamFile() has no /Metadata, so the getter returns null.
        assertNull(x.getMetadata());
    }

    @Test
    void recoversFromADamagedXref() throws IOException {
        // startxref pointing nowhere: the objects are indexed by a scan of the file
        PdfDocument d = open(bytes(classic().replaceAll("startxref\n\\d+", "startxref\n12")), null);
        assertEquals(1, d.getPageCount());
        assertEquals("Classic", d.getInfo("Title"));
        assertEquals("Chapter 1\n  Section 1.1\n", d.getOutlineText());
        // xref offsets shifted by a line added after the header
        d = open(bytes(classic().replaceFirst("\n", "\n%added line\n")), null);
        assertTrue(d.getPageText(0).contains("(Hello World) Tj"));
        // only an xref stream: the trailer comes from its dictionary, objects from the object stream
        String x = new String(xrefStreamFile(), StandardCharsets.ISO_8859_1);
        // Offset 5 lands inside the "%PDF-1.5" header line, not on any object.
        d = open(bytes(x.replaceAll("startxref\n\\d+", "startxref\n5")), null);
        assertEquals(1, d.getPageCount());
        assertEquals("ObjStm Title", d.getInfo("Title"));
    }

    @Test
    void writesBackWhatItRead() throws IOException {
        // Opened, written and reopened: outline, info and content all have to survive the writer.
        PdfDocument r = open(written(open(bytes(classic()), null)), null);
        assertEquals(1, r.getPageCount());
        assertEquals("Classic", r.getInfo("Title"));
        assertEquals("Chapter 1\n  Section 1.1\n", r.getOutlineText());
        assertTrue(r.getPageText(0).contains("(Hello World) Tj"));
        // The written info dictionary carries a /Producer that the source file did not have.
        assertTrue(r.getInfo("Producer").startsWith("MELVATRO"));

        PdfDocument x = open(written(open(xrefStreamFile(), null)), null);
        assertEquals("ObjStm Title", x.getInfo("Title"));
        assertTrue(x.getPageText(0).contains("(Compressed Text) Tj"));
    }

    @Test
    void mergesTwoDocuments() throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The merged output keeps the page order of the inputs, and the first file's outline comes
        // through; the second file has none.
        PdfDocument.merge(new ByteArrayInputStream(bytes(classic())), new ByteArrayInputStream(xrefStreamFile()), o, "t");
        PdfDocument m = open(o.toByteArray(), null);
        assertEquals(2, m.getPageCount());
        assertTrue(m.getPageText(0).contains("Hello World"));
        assertTrue(m.getPageText(1).contains("Compressed Text"));
        assertEquals("Chapter 1\n  Section 1.1\n", m.getOutlineText());
    }

    @Test
    void overlaysAndStampsPages() throws IOException {
        PdfDocument base = open(bytes(classic()), null);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The overlay's text must follow the base text, so it is drawn on top, wrapped between two
        // graphics states whose names carry a numeric prefix, as the regex below requires.
        base.writeWithOverlay(o, open(xrefStreamFile(), null), new boolean[]{true}, 128, false, null, -1);
        String text = open(o.toByteArray(), null).getPageText(0);
        assertTrue(text.indexOf("Hello World") < text.indexOf("Compressed Text"), text);
        assertTrue(text.matches("(?s).*/\\d+-Overlay-Set gs.*Compressed Text.*-Overlay-Reset gs.*"), text);

        // an overlay whose page content cannot be read leaves the page as it is
        o = new ByteArrayOutputStream();
        // Renaming the content stream's header to "obk" makes the overlay page's content
        // unreadable while the rest of that file still opens.
        open(bytes(classic()), null).writeWithOverlay(o, open(bytes(classic().replace("4 0 obj", "4 0 obk")), null),
                new boolean[]{true}, 255, false, null, -1);
        assertTrue(open(o.toByteArray(), null).getPageText(0).contains("Hello World"));

        PdfDocument st = open(bytes(classic()), null);
        // Scaling by 1.5 puts a matching cm operator first in the page content and scales the
        // MediaBox: 612 × 1.5 = 918 and 792 × 1.5 = 1188.
        st.stampPages(1.5, java.awt.Color.RED, false);
        PdfDocument s = open(written(st), null);
        assertTrue(s.getPageText(0).startsWith("1.5 0 0 1.5 0 0 cm"), s.getPageText(0));
        assertEquals("[0 0 918 1188]", String.valueOf(s.getPage(0).get("MediaBox")));
    }

    @Test
    void removesAPage() throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        PdfDocument.merge(new ByteArrayInputStream(bytes(classic())), new ByteArrayInputStream(xrefStreamFile()), o, "t");
        PdfDocument m = open(o.toByteArray(), null);
        // Pages are numbered from 1 here: removing page 1 of the merged file drops the classic
        // page and leaves the one with compressed text.
        assertEquals(1, m.removePage(1));
        PdfDocument r = open(written(m), null);
        assertEquals(1, r.getPageCount());
        assertTrue(r.getPageText(0).contains("Compressed Text"));
    }

    @Test
    void writesEncryptedAndOpensWithThePassword() throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The permission value -3904 has to come back unchanged from getPermissions() after the
        // file is reopened with the password.
        open(bytes(classic()), null).writeEncrypted(o, "secret", -3904);
        byte[] enc = o.toByteArray();
        PdfDocument e = open(enc, "secret");
        assertEquals("Classic", e.getInfo("Title"));
        assertEquals(-3904, e.getPermissions());
        // the password is the user's: as an owner password it would decrypt /O to itself
        byte[] secret = "secret".getBytes(StandardCharsets.ISO_8859_1);
        byte[] ownerValue = ((PdfString) e.getEncryptDictionary().get("O")).getBytes();
        assertFalse(Arrays.equals(PdfCrypto.pad(secret), PdfCrypto.rounds(PdfCrypto.ownerKey(secret, 3, 16), ownerValue, 3, true)));
        assertTrue(e.getPageText(0).contains("(Hello World) Tj"));
        // A wrong password ends opening with FatalReadException.
        assertThrows(FatalReadException.class, () -> open(enc, "wrong"));
    }

    /**
     * xrefStreamFile() with an update whose xref stream puts object 5 in a new object stream; that
     * entry has the given type, 2 or an invalid one.
     */
    static byte[] updatedXrefStreamFile(int typeOf5) throws IOException {
        // The update is appended after the base bytes, so base offsets stay valid and /Prev chains
        // back to the original xref stream.
        byte[] base = xrefStreamFile();
        String x = new String(base, StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(base);
        int off9 = out.size();
        // Object stream 9 is unfiltered: its header "5 0 " is four chars, hence /First 4, and
        // object 5 sits at offset 0 after it.
        String objs = "5 0 << /Title (New Title) >>";
        out.write(("9 0 obj\n<< /Type /ObjStm /N 1 /First 4 /Length " + objs.length() + " >>\nstream\n" + objs
                + "\nendstream\nendobj\n").getBytes());
        int off10 = out.size();
        // /Index [5 1 9 2] declares two subsections, one entry for object 5 and two for objects 9
        // and 10; three rows of /W [1 2 1] make the 12 bytes of /Length. /Prev is the base file's
        // startxref value, pulled out by the regex.
        out.write(("10 0 obj\n<< /Type /XRef /Size 11 /Index [5 1 9 2] /W [1 2 1] /Root 1 0 R /Info 5 0 R /ID [<0102> <0102>]"
                + " /Prev " + x.replaceAll("(?s).*startxref\n(\\d+).*", "$1") + " /Length 12 >>\nstream\n").getBytes());
        // Rows without predictor: object 5 with the given type in stream 9 at index 0, then type 1
        // offsets for objects 9 and 10, each as two bytes.
        out.write(new byte[]{(byte) typeOf5, 0, 9, 0, 1, (byte) (off9 >> 8), (byte) off9, 0, 1, (byte) (off10 >> 8), (byte) off10, 0});
        out.write(("\nendstream\nendobj\nstartxref\n" + off10 + "\n%%EOF\n").getBytes());
        return out.toByteArray();
    }

    @Test
    void readsTheNewestVersionOfAnUpdatedObject() throws IOException {
        // a classic update redefines the info dictionary; the older section lists it too
        String c = classic();
        // The update starts at c.length(), which becomes object 8's new offset; the new section
        // has subsections for object 0 and object 8 only, and xref is the offset just past the
        // appended object.
        String update = "8 0 obj\n<< /Title (Updated) >>\nendobj\n";
        int xref = c.length() + update.length();
        String updated = c + update + "xref\n0 1\n0000000000 65535 f \n8 1\n" + String.format("%010d 00000 n \n", c.length())
                + "trailer\n<< /Size 10 /Root 1 0 R /Info 8 0 R /Prev " + c.replaceAll("(?s).*startxref\n(\\d+).*", "$1")
                + " >>\nstartxref\n" + xref + "\n%%EOF\n";
        assertEquals("Updated", open(bytes(updated), null).getInfo("Title"));
        // the same with xref streams, read in order and in recovery
        String x = new String(updatedXrefStreamFile(2), StandardCharsets.ISO_8859_1);
        assertEquals("New Title", open(bytes(x), null).getInfo("Title"));
        // The $ anchor breaks only the newest startxref, and recovery is still expected to take
        // the newer definition of object 5.
        PdfDocument d = open(bytes(x.replaceAll("startxref\n\\d+\n%%EOF\n$", "startxref\n5\n%%EOF\n")), null);
        assertEquals("New Title", d.getInfo("Title"));
        assertTrue(d.getPageText(0).contains("(Compressed Text) Tj"));
        // a damaged newest xref stream: recovery reads the older one
        assertEquals("ObjStm Title", open(updatedXrefStreamFile(7), null).getInfo("Title"));
        // a last object cut off before its endobj
        d = open(bytes(c.replaceAll("startxref\n\\d+", "startxref\n12") + "9 0 obj\n<< /Title (Cut"), null);
        assertEquals("Classic", d.getInfo("Title"));
        // nothing to recover: the error is passed on
        assertThrows(IOException.class, () -> open(bytes("%PDF-1.4\nnot a PDF file\n%%EOF\n"), null));
    }

    @Test
    void removesAPageKeepingTheOtherBookmarks() throws Exception {
        // the page kept has its annotations in an indirect array, holding a direct annotation
        String two = file("1.4", "", "<< /Type /Catalog /Pages 2 0 R /Outlines 5 0 R >>",
                "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Annots 9 0 R >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>",
                "<< /Type /Outlines /First 6 0 R /Last 7 0 R /Count 2 >>",
                "<< /Title (One) /Parent 5 0 R /Next 7 0 R /A << /S /GoTo /D [3 0 R /Fit] >> >>",
                "<< /Title (Two) /Parent 5 0 R /Prev 6 0 R /A << /S /GoTo /D [4 0 R /Fit] >> >>",
                "<< /Title (Two pages) >>", "[<< /Subtype /Square /Rect [0 0 9 9] >>]");
        // Objects in order: catalog, page tree, two pages, outline root, bookmarks One and Two
        // reaching their pages through GoTo actions, the info at object 8, and object 9 as the
        // first page's /Annots array.
        PdfDocument d = open(bytes(two), null);
        // Removing page 2, the page without annotations, leaves one page, and both bookmarks are
        // still listed after writing.
        assertEquals(1, d.removePage(2));
        PdfDocument r = open(written(d), null);
        assertEquals(1, r.getPageCount());
        assertEquals("One\nTwo\n", r.getOutlineText());
        // resolveObject follows the kept page's /Annots reference, showing that the array and its
        // direct annotation were written.
        assertTrue(String.valueOf(r.xrefTable.resolveObject(r.getPage(0).get("Annots"))).contains("/Square"));
        // the only bookmark pointed at the removed page: the outline is left empty
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        PdfDocument.merge(new ByteArrayInputStream(bytes(classic())), new ByteArrayInputStream(xrefStreamFile()), o, "t");
        PdfDocument m = open(o.toByteArray(), null);
        m.removePage(1);
        assertEquals("", open(written(m), null).getOutlineText());
    }

    @Test
    void overlaysAPageWithoutContentAndIndirectResources() throws IOException {
        // the page's entry blanked out, the offsets kept
        String blank = classic().replace("/Contents 4 0 R", "               ");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        open(bytes(blank), null).writeWithOverlay(o, open(xrefStreamFile(), null), new boolean[]{true}, 255, false, null, -1);
        // With no /Contents on the base page, the overlay's text still appears in the output page.
        assertTrue(open(o.toByteArray(), null).getPageText(0).contains("(Compressed Text) Tj"));
        // the font dictionaries of both pages are indirect objects
        String fonts = file("1.4", "", "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font 5 0 R >> >>",
                "<< /Length 44 >>\nstream\nBT /F1 24 Tf 100 700 Td (Hello World) Tj ET\nendstream",
                "<< /F1 6 0 R >>", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "null", "<< /Title (Fonts) >>");
        // The "null" seventh object keeps the info dictionary at object 8, where file()'s trailer
        // points.
        o = new ByteArrayOutputStream();
        open(bytes(fonts), null).writeWithOverlay(o, open(bytes(fonts.replace("Hello World", "Overlay Txt")), null),
                new boolean[]{true}, 128, false, null, -1);
        String text = open(o.toByteArray(), null).getPageText(0);
        // Both pages name their font F1; the regex expects the overlay's reference with a numeric
        // prefix, which keeps the two font resources apart on the combined page.
        assertTrue(text.matches("(?s).*Hello World.*/\\d+-F1 24 Tf.*Overlay Txt.*"), text);
    }
}
