/*
 * Parses a TrueType file held whole in memory: the constructor reads the table directory, then
 * head, maxp, hhea, hmtx, post, name and cmap into the public fields. gid and width1000 answer
 * per-glyph questions, FontHolder records drawn glyphs in used, and subset rebuilds a standalone
 * font from those glyph ids with a recomputed directory and checksums.
 */
package com.melvatro.fonts;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * A TrueType font file: the tables the layout and the PDF embedding need, and a subsetter that
 * keeps glyph ids unchanged.
 */
public class FontProgram {

    public static class Head {
        public int unitsPerEm, llx, lly, urx, ury, macStyle, indexToLocFormat;
    }

    public static class Metrics {
        public int ascent, descent, capHeight;
    }

    public final Head head = new Head();
    public final Metrics metrics = new Metrics();
    public double italicAngle;
    public boolean cff, fixedPitch, symbolic;
    public int numGlyphs;
    final File file;
    String postScriptName = "Font";
    int[] advances;
    /** code point to glyph id */
    final HashMap<Integer, Integer> cmap = new HashMap<>();
    /** glyphs drawn so far, keyed by glyph id */
    final HashMap<Integer, Glyph> used = new HashMap<>();
    private final byte[] data;
    private final ByteBuffer buf;
    private final TreeMap<String, int[]> tables = new TreeMap<>();
    private Font awtFont;

    public FontProgram(File file) throws IOException {
        this.file = file;
        data = Files.readAllBytes(file.toPath());
        buf = ByteBuffer.wrap(data);
        // The table count sits at byte 4, and its 16-byte records start at 12, each with the tag
        // first, the offset at +8 and the length at +12.
        for (int i = 0, n = u16(4); i < n; i++)
            tables.put(new String(data, 12 + 16 * i, 4, StandardCharsets.ISO_8859_1),
                    new int[]{buf.getInt(20 + 16 * i), buf.getInt(24 + 16 * i)});
        cff = tables.containsKey("CFF ");
        int h = off("head");
        head.unitsPerEm = u16(h + 18);
        head.llx = s16(h + 36);
        head.lly = s16(h + 38);
        head.urx = s16(h + 40);
        head.ury = s16(h + 42);
        head.macStyle = u16(h + 44);
        head.indexToLocFormat = s16(h + 50);
        numGlyphs = u16(off("maxp") + 4);
        int hh = off("hhea"), hm = off("hmtx"), numHMetrics = u16(hh + 34);
        metrics.ascent = s16(hh + 4);
        metrics.descent = s16(hh + 6);
        metrics.capHeight = metrics.ascent;
        advances = new int[numGlyphs];
        for (int g = 0; g < numGlyphs; g++)
            advances[g] = u16(hm + 4 * Math.min(g, numHMetrics - 1));
        if (tables.containsKey("post")) {
            italicAngle = buf.getInt(off("post") + 4) / 65536.0;
            fixedPitch = buf.getInt(off("post") + 12) != 0;
        }
        readName();
        readCmap();
        // readCmap must run first, since gid reads the cmap it fills.
        int capGlyph = gid('H');
        if (tables.containsKey("OS/2") && u16(off("OS/2")) >= 2)
            metrics.capHeight = s16(off("OS/2") + 88);
        else if (!cff && capGlyph != 0 && loca(capGlyph + 1) > loca(capGlyph))
            metrics.capHeight = s16(off("glyf") + loca(capGlyph) + 8); // top of 'H'
    }

    private void readName() {
        // Name records are 12 bytes long, starting at t+6; the first record with name ID 6 on
        // platform 1 or 3 wins, and otherwise postScriptName stays "Font".
        int t = off("name"), count = u16(t + 2), strings = t + u16(t + 4);
        for (int i = 0; i < count; i++) {
            int r = t + 6 + 12 * i, platform = u16(r);
            if (u16(r + 6) == 6 && (platform == 1 || platform == 3)) {
                postScriptName = new String(data, strings + u16(r + 10), u16(r + 8),
                        platform == 3 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1).trim();
                return;
            }
        }
    }

    /** Reads the best Unicode subtable: format 12 over format 4, a (3,0) symbol table last. */
    private void readCmap() {
        int t = off("cmap"), best = -1, bestScore = -1;
        for (int i = 0, n = u16(t + 2); i < n; i++) {
            int r = t + 4 + 8 * i, platform = u16(r), encoding = u16(r + 2), sub = t + buf.getInt(r + 4);
            int format = u16(sub), score = -1;
            // Format 12 Unicode tables score 3, format 4 Unicode tables score 2, and a (3,0)
            // symbol table scores 0, so it is chosen only when nothing else fits; other formats
            // keep -1 and are never read.
            if (format == 12 && (platform == 0 || platform == 3 && encoding == 10))
                score = 3;
            else if (format == 4 && (platform == 0 || platform == 3))
                score = encoding == 0 && platform == 3 ? 0 : 2;
            if (score > bestScore) {
                best = sub;
                bestScore = score;
            }
        }
        symbolic = bestScore == 0;
        if (bestScore == 3) {
            // Each 12-byte group holds the start code, end code and start glyph: a group
            // 0x41..0x5A starting at glyph 36 maps 'C' (0x43) to 38.
            for (int i = 0, n = buf.getInt(best + 12); i < n; i++) {
                int g = best + 16 + 12 * i, start = buf.getInt(g), gid = buf.getInt(g + 8);
                for (int c = start; c <= buf.getInt(g + 4); c++)
                    cmap.put(c, gid + c - start);
            }
        } else if (bestScore >= 0) {
            // Format 4 stores endCode at +14 and a 2-byte pad, followed by startCode, idDelta and
            // idRangeOffset arrays of segX2 bytes each, so s steps through the segments two bytes
            // at a time.
            int segX2 = u16(best + 6), ends = best + 14, starts = ends + segX2 + 2;
            for (int s = 0; s < segX2; s += 2) {
                int start = u16(starts + s), end = u16(ends + s), delta = u16(starts + segX2 + s);
                int ro = starts + 2 * segX2 + s, rangeOffset = u16(ro);
                for (int c = start; c <= end && c != 0xFFFF; c++) {
                    int g = rangeOffset == 0 ? c : u16(ro + rangeOffset + 2 * (c - start));
                    if (rangeOffset != 0 && g == 0)
                        continue;
                    // Delta arithmetic wraps at 65536: delta 0xFFE3 with c = 0x41 gives 0x10024 &
                    // 0xFFFF = 0x24, which is glyph 36.
                    g = (g + delta) & 0xFFFF;
                    cmap.put(c, g);
                    // symbol fonts map their characters at U+F0xx
                    if (symbolic && c >= 0xF000 && c <= 0xF0FF)
                        cmap.putIfAbsent(c & 0xFF, g);
                }
            }
        }
    }

    public String getFontName(boolean vertical) {
        // Subset tag: six letters derived from the name, the same for every subset of this font.
        char[] tag = new char[6];
        for (int i = 0, h = postScriptName.hashCode() & 0x7FFFFFFF; i < 6; i++, h /= 26)
            tag[i] = (char) ('A' + h % 26);
        return new String(tag) + "+" + postScriptName + (vertical ? "-V" : "");
    }

    /** Glyph id of a code point, 0 (.notdef) if the font has none. */
    int gid(int codePoint) {
        Integer g = cmap.get(codePoint);
        return g == null ? 0 : g;
    }

    /** Advance of a glyph in 1000-unit glyph space. */
    int width1000(int gid) {
        // Rounds to the nearest unit: an advance of 1229 at 2048 units per em gives 600.
        return Math.round(advances[gid] * 1000f / head.unitsPerEm);
    }

    Font awtFont() {
        if (awtFont == null) {
            try {
                awtFont = Font.createFont(Font.TRUETYPE_FONT, file);
            } catch (FontFormatException | IOException e) {
                throw new IllegalStateException(file + ": " + e.getMessage(), e);
            }
        }
        return awtFont;
    }

    /**
     * A TrueType file holding only the outlines of the given glyphs and of their composite parts;
     * the other glyph ids stay, with empty outlines.
     */
    public byte[] subset(HashMap<Integer, Glyph> glyphs) throws IOException {
        HashSet<Integer> keep = new HashSet<>(glyphs.keySet());
        ArrayDeque<Integer> todo = new ArrayDeque<>(keep);
        int glyf = off("glyf");
        while (!todo.isEmpty()) {
            int g = todo.pop();
            // A non-empty glyph whose numberOfContours is negative is a composite; its component
            // records begin after the 10-byte header.
            if (loca(g + 1) > loca(g) && s16(glyf + loca(g)) < 0) {
                int q = glyf + loca(g) + 10, flags;
                do {
                    flags = u16(q);
                    if (keep.add(u16(q + 2)))
                        todo.push(u16(q + 2));
                    // Record size: 4 bytes for flags and glyph index, then arguments of 4 or 2
                    // bytes by bit 0, then a transform of 2, 4 or 8 bytes by bits 0x08, 0x40 or
                    // 0x80; bit 0x20 says another component follows.
                    q += 4 + ((flags & 1) != 0 ? 4 : 2)
                            + ((flags & 8) != 0 ? 2 : (flags & 0x40) != 0 ? 4 : (flags & 0x80) != 0 ? 8 : 0);
                } while ((flags & 0x20) != 0);
            }
        }
        ByteArrayOutputStream glyfOut = new ByteArrayOutputStream();
        // Long-format loca with numGlyphs + 1 entries; a dropped glyph's entry equals the next
        // one, which gives it zero length, so glyph ids keep their meaning.
        ByteBuffer loca = ByteBuffer.allocate(4 * (numGlyphs + 1));
        for (int g = 0; g < numGlyphs; g++) {
            loca.putInt(glyfOut.size());
            if (keep.contains(g)) {
                glyfOut.write(data, glyf + loca(g), loca(g + 1) - loca(g));
                while (glyfOut.size() % 4 != 0)
                    glyfOut.write(0);
            }
        }
        loca.putInt(glyfOut.size());

        TreeMap<String, byte[]> out = new TreeMap<>();
        for (String tag : new String[]{"head", "hhea", "hmtx", "maxp", "cvt ", "fpgm", "prep", "name", "OS/2", "post"}) {
            int[] t = tables.get(tag);
            if (t != null)
                out.put(tag, java.util.Arrays.copyOfRange(data, t[0], t[0] + (tag.equals("post") ? 32 : t[1])));
        }
        out.put("loca", loca.array());
        out.put("glyf", glyfOut.toByteArray());
        ByteBuffer headTable = ByteBuffer.wrap(out.get("head"));
        // checkSumAdjustment is zeroed before any checksum is taken and is patched at the end;
        // indexToLocFormat becomes 1 to match the long loca written above.
        headTable.putInt(8, 0);
        headTable.putShort(50, (short) 1);
        if (out.containsKey("post"))
            ByteBuffer.wrap(out.get("post")).putInt(0, 0x00030000); // version 3: no glyph names

        // The binary-search fields come from the largest power of two not above n: for 12 tables,
        // log = 3, searchRange = 128 and rangeShift = 192 - 128 = 64.
        int n = out.size(), log = 31 - Integer.numberOfLeadingZeros(n), size = 12 + 16 * n;
        for (byte[] t : out.values())
            size += (t.length + 3) & ~3;
        ByteBuffer file = ByteBuffer.allocate(size);
        file.putInt(0x00010000).putShort((short) n).putShort((short) (16 << log))
                .putShort((short) log).putShort((short) (16 * n - (16 << log)));
        // TreeMap iteration gives ascending tag order for the directory; table data starts after
        // the 12-byte header and the n 16-byte records.
        int pos = 12 + 16 * n, headPos = 0;
        for (Map.Entry<String, byte[]> e : out.entrySet()) {
            byte[] t = e.getValue();
            if (e.getKey().equals("head"))
                headPos = pos;
            file.put(e.getKey().getBytes(StandardCharsets.ISO_8859_1)).putInt(checksum(t))
                    .putInt(pos).putInt(t.length);
            file.put(pos, t);
            pos += (t.length + 3) & ~3;
        }
        // The TrueType rule sets checkSumAdjustment to 0xB1B0AFBA minus the sum of the whole file,
        // computed while that field is zero.
        file.putInt(headPos + 8, 0xB1B0AFBA - checksum(file.array()));
        return file.array();
    }

    private static int checksum(byte[] d) {
        int sum = 0;
        for (int i = 0; i < d.length; i++)
            sum += (d[i] & 0xFF) << (24 - 8 * (i & 3));
        return sum;
    }

    private int loca(int g) {
        int l = off("loca");
        return head.indexToLocFormat == 0 ? 2 * u16(l + 2 * g) : buf.getInt(l + 4 * g);
    }

    private int off(String tag) {
        return tables.get(tag)[0];
    }

    private int u16(int p) {
        return buf.getShort(p) & 0xFFFF;
    }

    private int s16(int p) {
        return buf.getShort(p);
    }
}
