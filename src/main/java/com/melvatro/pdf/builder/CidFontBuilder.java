/*
 * Builds a Type0 composite font for PDF output from a loaded font program. The constructor fills
 * the top-level dictionary, and writeTo then creates and registers the embedded font stream, a
 * font descriptor, one CIDFontType2 descendant, a ToUnicode CMap and, if requested, a CIDSet,
 * linking them by indirect references. Each of these helpers reads the same glyph map, whose Glyph
 * values carry cid, width, unicode and text. Each helper first drops null values, which removes
 * those entries from the shared map itself, and then sorts the glyphs by cid. With Identity-H
 * encoding and an Identity CIDToGIDMap, a two-byte code in the content stream is used directly as
 * the CID and as the glyph index.
 */
package com.melvatro.pdf.builder;

import com.melvatro.fonts.CMapCodes;
import com.melvatro.fonts.FontHolder;
import com.melvatro.fonts.Glyph;
import com.melvatro.pdf.parser.XRefTable;
import com.melvatro.pdf.parser.obj.ObjectReference;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfIndirectRef;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNullObject;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class CidFontBuilder extends FontBuilder {


    private static final String IDENTITY_ENCODING = "Identity";
    private static final String ADOBE_REGISTRY = "Adobe";
    private boolean useVertical;
    private boolean allGlyphs;
    private boolean includeCidSet;
    /**
     * Masks for bits within a CIDSet byte, most significant bit first: CID 0 is bit 0x80 of byte
     * 0, and CID 9 is bit 0x40 of byte 1.
     */
    private static final byte[] BIT_MASKS = new byte[]{(byte) 0x80, (byte) 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};

    public CidFontBuilder(XRefTable xrefTable, FontHolder font, boolean useVertical, boolean allGlyphs, boolean includeCidSet) {
        super(xrefTable, font);
        // Loads the font program on demand, because the font name here and the metrics used later
        // are read from it.
        if(font.fontProgram == null)
            font.ensureLoaded();
        put("Subtype", new PdfName("Type0"));
        final String fontName = font.fontProgram.getFontName(useVertical);
        put("BaseFont", new PdfName(fontName));
        // Identity-H means horizontal writing with two-byte codes equal to CIDs; the vertical flag
        // only changes which font name is chosen, not this encoding.
        put("Encoding", new PdfName(IDENTITY_ENCODING + "-H"));
        this.useVertical = useVertical;
        this.allGlyphs = allGlyphs;
        this.includeCidSet = includeCidSet;
    }


    @Override
    public void writeTo(HashMap<ObjectReference, PdfIndirectRef> refs) throws IOException {
        // Skips the whole build when the written flag is already set, so the referenced objects
        // are not created twice.
        if (written)
            return;

        // One map feeds the subset, the widths, the ToUnicode CMap and the CIDSet, so all four
        // describe the same glyphs.
        HashMap<Integer, Glyph> glyphMap = fontHolder.getGlyphMap(allGlyphs);

        PdfStream fontDef = new PdfStream(xrefTable);

        // The descriptor built next refers to this stream by its object number, so the stream is
        // registered first.
        xrefTable.addObject(fontDef);
        fontDef.setData(fontHolder.fontProgram.subset(glyphMap)) ;

        PdfNullObject fd = createFontDescriptor(xrefTable, new PdfIndirectRef(fontDef.objectNumber, xrefTable));
        xrefTable.addObject(fd);

        // A null descendant means the map holds no glyphs, in which case DescendantFonts is left
        // out of the dictionary.
        PdfNullObject descendantFont = createDescendantFonts(xrefTable, new PdfIndirectRef(fd.objectNumber, xrefTable), glyphMap);
        if(descendantFont != null) {
            xrefTable.addObject(descendantFont);
            PdfArray descendantFonts = new PdfArray(xrefTable);

            descendantFonts.add(new PdfIndirectRef(descendantFont.objectNumber, xrefTable));
            put("DescendantFonts", descendantFonts);
        }

        PdfStream toUnicode = createToUnicode(xrefTable, glyphMap);
        if(toUnicode != null) {
            xrefTable.addObject(toUnicode);
            put("ToUnicode", new PdfIndirectRef(toUnicode.objectNumber, xrefTable));
        }

        // The CIDSet goes into the font descriptor, not into the Type0 dictionary; createCidSet
        // returns an empty stream rather than null when there are no glyphs.
        if(includeCidSet) {
            PdfStream cidSet = createCidSet(xrefTable, glyphMap);
            if(cidSet != null) {
                xrefTable.addObject(cidSet);
                fd.put("CIDSet", new PdfIndirectRef(cidSet.objectNumber, xrefTable));
            }

        }
        super.writeTo(refs);
    }

    /**
     * Scales font units to the 1000-unit glyph space by multiplying by 1000 before dividing by
     * unitsPerEm; for example, an ascent of 1854 with 2048 units per em gives 1854*1000/2048,
     * about 905.
     */
    public PdfNullObject createFontDescriptor(XRefTable xrefTable, PdfIndirectRef fontFile) throws IOException {
        PdfNullObject fontDescriptor = new PdfNullObject(xrefTable);
        fontDescriptor.put("Type", new PdfName("FontDescriptor"));
        fontDescriptor.put("Ascent",
                new PdfNumber(
                        fontHolder.fontProgram.metrics.ascent * 1000 /
                                fontHolder.fontProgram.head.unitsPerEm
                )
        );
        fontDescriptor.put("CapHeight",
                new PdfNumber(
                        fontHolder.fontProgram.metrics.capHeight * 1000 /
                                fontHolder.fontProgram.head.unitsPerEm
                )
        );
        fontDescriptor.put("Descent",
                new PdfNumber(
                        fontHolder.fontProgram.metrics.descent * 1000 /
                                fontHolder.fontProgram.head.unitsPerEm
                )
        );
        fontDescriptor.put("FontName", new PdfName(fontHolder.fontProgram.getFontName(useVertical)));
        fontDescriptor.put("ItalicAngle", new PdfReal((float)fontHolder.fontProgram.italicAngle));
        // StemV is a fixed value here, not measured from the font.
        fontDescriptor.put("StemV", new PdfNumber(80));
        PdfArray bbox = new PdfArray(xrefTable);
        bbox.add(new PdfNumber(fontHolder.fontProgram.head.llx * 1000 / fontHolder.fontProgram.head.unitsPerEm));
        bbox.add(new PdfNumber(fontHolder.fontProgram.head.lly * 1000 / fontHolder.fontProgram.head.unitsPerEm));
        bbox.add(new PdfNumber(fontHolder.fontProgram.head.urx * 1000 / fontHolder.fontProgram.head.unitsPerEm));
        bbox.add(new PdfNumber(fontHolder.fontProgram.head.ury * 1000 / fontHolder.fontProgram.head.unitsPerEm));
        fontDescriptor.put("FontBBox", bbox);
        // FontFile3 is used when the program is flagged as CFF and FontFile2 otherwise; a null
        // fontFile leaves both entries out.
        if (fontFile != null) {
            if (fontHolder.fontProgram.cff)
                fontDescriptor.put("FontFile3", fontFile);
            else
                fontDescriptor.put("FontFile2", fontFile);
        }

        // Descriptor flag bits are 0x1 fixed pitch, then exactly one of 0x4 symbolic or 0x20
        // nonsymbolic, 0x40 italic from macStyle bit 1, and 0x40000 force bold from macStyle bit
        // 0. A symbolic, italic, bold font gets 0x4|0x40|0x40000 = 0x40044.
        int flags = 0;
        if (fontHolder.fontProgram.fixedPitch)
            flags |= 0x1;
        flags |= fontHolder.fontProgram.symbolic ? 0x4 : 0x20;
        if ((fontHolder.fontProgram.head.macStyle & 0x2) != 0)
            flags |= 0x40;
        if ((fontHolder.fontProgram.head.macStyle & 0x1) != 0)
            flags |= 0x40000;
        fontDescriptor.put("Flags", new PdfNumber(flags));

        return fontDescriptor;
    }

    public PdfNullObject createDescendantFonts(XRefTable xrefTable, PdfIndirectRef fontDescriptor, HashMap<Integer, Glyph> glyphMap) throws IOException {
        PdfNullObject descendantFont = new PdfNullObject(xrefTable);


        // Removing through the values view deletes the null entries from glyphMap itself, so the
        // caller and later helpers see the pruned map.
        Collection<Glyph> glyphs = glyphMap.values();
        for (Iterator<Glyph> iterator = glyphs.iterator(); iterator.hasNext(); ) {
            Glyph glyph = iterator.next();
            if(glyph == null)
                iterator.remove();
        }
        Glyph[] pdfGlyphs = glyphs.toArray(new Glyph[glyphs.size()]);
        // need sorted by glyphId for W
        Arrays.sort(pdfGlyphs, new Comparator<Glyph>() {
            public int compare(Glyph o1, Glyph o2) {
                return o1.cid - o2.cid;
            }
        });

        // With no glyphs there is no descendant font, and the caller then omits DescendantFonts.
        if (pdfGlyphs.length == 0)
            return null;
        descendantFont.put("Type", new PdfName("Font"));
        descendantFont.put("Subtype", new PdfName("CIDFontType2"));
        descendantFont.put("CIDToGIDMap", new PdfName("Identity"));

        PdfName baseFont = new PdfName(fontHolder.fontProgram.getFontName(useVertical));
        descendantFont.put("BaseFont", baseFont);
        descendantFont.put("FontDescriptor", fontDescriptor);
        descendantFont.put("DW", new PdfNumber(1000)); // The default width for glyphs in the CIDFont shall be 1000 (in units of glyph space)

        // Registry Adobe, Ordering Identity and Supplement 0 match the Identity-H encoding set on
        // the Type0 dictionary.
        PdfNullObject cidSystemInfo = new PdfNullObject(xrefTable);

        cidSystemInfo.put("Ordering", new PdfString(IDENTITY_ENCODING));
        cidSystemInfo.put("Registry", new PdfString(ADOBE_REGISTRY));
        cidSystemInfo.put("Supplement", new PdfNumber(0));
        descendantFont.put("CIDSystemInfo", cidSystemInfo);

        PdfArray widths = new PdfArray(xrefTable);

        // W is built as runs, each being a starting CID followed by an array of consecutive
        // widths; lastCid starts at -10 so that the first listed glyph always opens a run.
        // Example: cids 3, 4, 5, 7 with widths 500, 600, 1000, 500 give [3 [500 600] 7 [500]]. CID
        // 5 is skipped, and since lastCid is not updated for it, a following CID 6 would also
        // start a new run.
        PdfArray range = null;
        int lastCid = -10;
        for (int i = 0; i < pdfGlyphs.length; i++) {
            Glyph glyph = pdfGlyphs[i];
            if (glyph.width != 1000) {      // glyphs with the default width are left out of W
                int cid = glyph.cid;
                if (cid != lastCid + 1) {
                    // need to start a new range
                    widths.add(new PdfNumber(cid));
                    range = new PdfArray(xrefTable);
                    widths.add(range);
                }
                range.add(new PdfNumber(glyph.width));
                lastCid = cid;
            }
        }
        // When every glyph has width 1000, W is omitted and DW covers all of them.
        if (widths.size() > 0)
            descendantFont.put("W", widths);

        return descendantFont;
    }

    /**
     * Emits a ToUnicode CMap with one bfrange line per glyph, mapping that glyph's two-byte CID
     * code to UTF-16BE hex; it returns null when the map holds no glyphs.
     */
    public PdfStream createToUnicode(XRefTable xrefTable, HashMap<Integer, Glyph> glyphMap) throws IOException {
        Collection<Glyph> glyphs = glyphMap.values();
        for (Iterator<Glyph> iterator = glyphs.iterator(); iterator.hasNext(); ) {
            Glyph glyph = iterator.next();
            if(glyph == null)
                iterator.remove();
        }

        Glyph[] pdfGlyphs = glyphs.toArray(new Glyph[glyphs.size()]);
        Arrays.sort(pdfGlyphs, new Comparator<Glyph>() {
            public int compare(Glyph o1, Glyph o2) {
                return o1.cid - o2.cid;
            }
        });
        if( pdfGlyphs.length == 0)
            return null;

        PdfStream cmap = new PdfStream(xrefTable);
        StringBuilder sb = new StringBuilder();
        sb.append("/CIDInit /ProcSet findresource begin\n");
        sb.append("12 dict begin\n");
        sb.append("begincmap\n");
        sb.append("/CIDSystemInfo\n");
        sb.append("<<\n").append("\t/Registry (" + ADOBE_REGISTRY + ")\n").append("\t/Supplement 0\n").append("\t/Ordering (UCS)\n").append(">> def\n");
        sb.append("/CMapType 2 def\n");
        sb.append("/CMapName /" + ADOBE_REGISTRY + "-Identity-UCS def\n");
        // The codes are two bytes each, and a range is checked byte by byte, so it spans them all.
        sb.append("1 begincodespacerange\n").append(CMapCodes.toCode(0) + CMapCodes.toCode(0xFFFF) + "\n").append("endcodespacerange\n");
        // Each bfrange section holds at most 100 entries, and remaining counts the entries left in
        // the open section. For 250 glyphs the section headers read 100, 100 and 50, and every new
        // header except the first closes the previous section.
        int remaining = 0;
        for (int j = 0; j < pdfGlyphs.length; j++) {
            if (remaining == 0) {
                if (j != 0)
                    sb.append("endbfrange\n");
                remaining = Math.min(100, pdfGlyphs.length - j);
                sb.append(remaining).append(" beginbfrange\n");
            }
            remaining--;

            Glyph glyph = pdfGlyphs[j];

            // Each line is a one-code range whose start and end are the same code, so its
            // destination applies to this CID alone.
            String cidH = CMapCodes.toCode(glyph.cid);

            // A nonzero unicode value is used when present; otherwise the glyph's text string is
            // encoded instead.
            if(glyph.unicode != 0) {
                // UTF-16BE: 4 hex digits in the BMP, a surrogate pair above it; 0x41 becomes <0041>.
                String utfCode = CMapCodes.utf16Hex(new String(Character.toChars(glyph.unicode)));
                sb.append(cidH).append(cidH).append(utfCode).append("\n");
            } else {
                sb.append(cidH).append(cidH).append(CMapCodes.utf16Hex(glyph.text)).append("\n");
            }
        }
        // Closes the last section, since the loop closes a section only when it opens the next
        // one.
        sb.append("endbfrange\n");
        sb.append("endcmap\n");
        sb.append("CMapName currentdict /CMap defineresource pop\n");
        sb.append("end end\n");
        cmap.setText(sb.toString());
        return cmap;
    }


    /**
     * Builds the CIDSet stream
     */
    public PdfStream createCidSet(XRefTable xrefTable, HashMap<Integer, Glyph> glyphMap) throws IOException {
        PdfStream cidSet = new PdfStream(xrefTable);

        Collection<Glyph> glyphs = glyphMap.values();
        for (Iterator<Glyph> iterator = glyphs.iterator(); iterator.hasNext(); ) {
            Glyph glyph = iterator.next();
            if(glyph == null)
                iterator.remove();
        }

        Glyph[] pdfGlyphs = glyphs.toArray(new Glyph[glyphs.size()]);
        // need to sort by cid
        Arrays.sort(pdfGlyphs, new Comparator<Glyph>() {
            public int compare(Glyph o1, Glyph o2) {
                return o1.cid - o2.cid;
            }
        });
        // With no glyphs, an empty stream is returned rather than null.
        if (pdfGlyphs.length == 0)
            return cidSet;

        // The array is sorted, so the last entry holds the largest CID and sets the length: a
        // lastCid of 10 gives 10/8+1 = 2 bytes.
        int lastCid = pdfGlyphs[pdfGlyphs.length - 1].cid;
        int byteCount = lastCid / 8 + 1;
        byte[] bits = new byte[byteCount];
        for (int j = 0; j < pdfGlyphs.length; j++) {
            Glyph glyph = pdfGlyphs[j];
            int cid = glyph.cid;
            // CID 10 sets byte 10/8 = 1 with mask BIT_MASKS[10%8] = 0x20; a duplicate CID just
            // sets the same bit again.
            int index = cid / 8;
            bits[index] |= BIT_MASKS[cid % 8];
        }
        cidSet.setData(bits);
        return cidSet;
    }


}
