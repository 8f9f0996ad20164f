package com.melvatro.fonts;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One font file at one size and style: measures text for the layout (widths in the layout's unit,
 * CSS px) and records the glyphs drawn so the PDF can embed a subset.
 */
public class FontHolder {
    /**
     * The 1×1 image exists only to obtain a Graphics2D for FontMetrics.
     */
    private static final Graphics2D METRICS = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    /**
     * No transform, antialiased and fractional metrics, so kerned widths are not rounded to whole
     * pixels.
     */
    private static final FontRenderContext FRACTIONAL = new FontRenderContext(null, true, true);

    /** Null until {@link #ensureLoaded()}. */
    public FontProgram fontProgram;
    /** java.awt.Font style bits: 1 bold, 2 italic. */
    public final int style;
    public final float size;
    private final FontCache cache;
    private final File file;
    private Font font, kerningFont;

    FontHolder(FontCache cache, File file, int style, float size) {
        this.cache = cache;
        this.file = file;
        this.style = style;
        this.size = size;
    }

    public void ensureLoaded() {
        if (fontProgram == null) {
            try {
                fontProgram = cache.program(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Glyphs drawn so far keyed by glyph id, or every glyph of the font. */
    public HashMap<Integer, Glyph> getGlyphMap(boolean allGlyphs) {
        if (!allGlyphs)
            return new HashMap<>(fontProgram.used);
        HashMap<Integer, Glyph> all = new HashMap<>();
        for (Map.Entry<Integer, Integer> e : fontProgram.cmap.entrySet()) {
            int cp = e.getKey(), g = e.getValue();
            Glyph old = all.get(g);
            // Supplementary code points are stored with unicode 0, so once one is stored for a
            // glyph, no later code point replaces it.
            if (old == null || old.unicode > cp)
                all.put(g, glyph(g, cp));
        }
        for (int g = 0; g < fontProgram.numGlyphs; g++)
            all.putIfAbsent(g, new Glyph(g, fontProgram.width1000(g), 0, ""));
        return all;
    }

    /** Glyph id for drawing a code point; the glyph is recorded as used. */
    public int glyphId(int codePoint) {
        int g = fontProgram.gid(codePoint);
        // The first code point drawn with a glyph decides its text; a missing character records
        // glyph 0.
        if (!fontProgram.used.containsKey(g))
            fontProgram.used.put(g, glyph(g, codePoint));
        return g;
    }

    private Glyph glyph(int g, int codePoint) {
        // Only BMP code points fit the unicode field; the text keeps the full code point as a
        // surrogate pair.
        return new Glyph(g, fontProgram.width1000(g), codePoint <= 0xFFFF ? codePoint : 0,
                new String(Character.toChars(codePoint)));
    }

    /** Records the glyphs of the text (after {@link #map}) for the embedded subset. */
    public void addUsedText(String text) {
        if (text == null)
            return;
        // Mapped the same way as in measure, so the recorded glyphs match the measured ones.
        if (isMappable(text))
            text = map(text);
        text.codePoints().forEach(this::glyphId);
    }

    public Font getFont() {
        if (font == null)
            // only the style bits the font file lacks are synthesised
            font = fontProgram.awtFont().deriveFont(style & ~fontProgram.head.macStyle & 3, size);
        return font;
    }

    public FontMetrics getFontMetrics() {
        return METRICS.getFontMetrics(getFont());
    }

    /** Width in the layout unit; with kerning the font's kerning pairs are applied (java.awt layout). */
    public float stringWidth(String s, boolean kerning) {
        // Without kerning, widths come from the hmtx advances; the kerned java.awt path can differ
        // slightly from them.
        if (!kerning)
            return measure(s, size);
        if (isMappable(s))
            s = map(s);
        if (kerningFont == null)
            kerningFont = getFont().deriveFont(Map.of(TextAttribute.KERNING, TextAttribute.KERNING_ON));
        char[] c = s.toCharArray();
        // Laid out left to right whatever the text direction.
        return (float) kerningFont.layoutGlyphVector(FRACTIONAL, c, 0, c.length, Font.LAYOUT_LEFT_TO_RIGHT)
                .getLogicalBounds().getWidth();
    }

    /** Sum of the glyph advances at the given font size. */
    public float measure(String s, float fontSize) {
        if (isMappable(s))
            s = map(s);
        // A long sum, so very long strings cannot overflow. Missing characters count with the
        // advance of glyph 0.
        long units = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            units += fontProgram.advances[fontProgram.gid(cp)];
            i += Character.charCount(cp);
        }
        // E.g. 1229 units at unitsPerEm 2048 and size 16 give 9.6.
        return units * fontSize / fontProgram.head.unitsPerEm;
    }

    public float measureString(String s, boolean rtl) {
        return measure(s, size);
    }

    public float getStringWidth(String s, boolean rtl) {
        return measure(s, size);
    }

    public float stringWidth(String s, FontRenderContext frc) {
        return (float) getFont().getStringBounds(isMappable(s) ? map(s) : s, frc).getWidth();
    }

    public float measureWidth(String s, FontRenderContext frc) {
        return stringWidth(s, frc);
    }

    public float getBaseline(FontRenderContext frc) {
        return getFont().getLineMetrics("Xg", frc).getAscent();
    }

    /** Ascent plus descent in the layout unit. */
    public float getHeight(boolean rtl) {
        // hhea descent is negative, so this adds it: (1901 + 483) × 12 / 2048 ≈ 13.97.
        return (fontProgram.metrics.ascent - fontProgram.metrics.descent) * size / fontProgram.head.unitsPerEm;
    }

    /** Whether the text has characters {@link #map} may change (controls and non-ASCII). */
    public static boolean isMappable(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // map returns printable ASCII unchanged, so skipping it here changes no result.
            if (c < 0x20 || c >= 0x7F)
                return true;
        }
        return false;
    }

    /**
     * Drops invisible format characters (soft hyphen, zero-width and direction marks); controls
     * and spaces the font lacks become ' '.
     */
    public String map(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.getType(cp) == Character.FORMAT)
                continue;
            // && binds first: controls always become ' ', and other spaces such as U+00A0 only
            // when the font lacks them.
            if (Character.isISOControl(cp) || Character.isSpaceChar(cp) && fontProgram.gid(cp) == 0)
                sb.append(' ');
            else
                sb.appendCodePoint(cp);
        }
        return sb.toString();
    }
}
