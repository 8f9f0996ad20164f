/*
 * Resolves CSS font-family lists to TrueType files indexed once at class load, and caches per
 * instance the parsed program per file, one holder per file, style and size, and each final
 * answer. getFontMetrics builds candidates from the requested families, then DejaVu Sans, picks
 * the first whose program covers the sample text, and returns a holder whose fontProgram is
 * already set.
 */
package com.melvatro.fonts;

import com.melvatro.ForcedTerminationException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Finds TrueType files under /usr/share/fonts (and ~/.fonts) for CSS family lists and keeps the
 * loaded programs and the sized fonts.
 */
public class FontCache {
    /** Family key (lower case, no spaces) to files by style bits 0..3; indexed from file names. */
    private static final HashMap<String, File[]> INDEX = index();
    private static final String SANS = "dejavusans";
    private final HashMap<File, FontProgram> programs = new HashMap<>();
    private final HashMap<String, FontHolder> holders = new HashMap<>();
    /** Answers of getFontMetrics: the layout asks again for every measurement. */
    private final HashMap<List<Object>, FontHolder> lookups = new HashMap<>();

    /** File names as "FamilyName-Style.ttf", e.g. DejaVuSansMono-BoldOblique.ttf. */
    private static HashMap<String, File[]> index() {
        HashMap<String, File[]> index = new HashMap<>();
        for (String dir : new String[]{"/usr/share/fonts", System.getProperty("user.home") + "/.fonts"}) {
            if (!new File(dir).isDirectory())
                continue;
            try (Stream<Path> files = Files.walk(Paths.get(dir))) {
                // Sorting fixes the visiting order, so when two files fit the same style slot the
                // outcome does not depend on directory listing order.
                files.filter(p -> p.toString().toLowerCase(Locale.ROOT).endsWith(".ttf")).sorted().forEach(p -> {
                    String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                    name = name.substring(0, name.length() - 4);
                    int dash = name.indexOf('-');
                    // Only the first dash splits: "dejavusansmono-boldoblique" gives family
                    // "dejavusansmono" and style "boldoblique", which contains both "bold" and
                    // "oblique", so bits = 1 | 2 = 3.
                    String styleName = dash < 0 ? "" : name.substring(dash + 1);
                    int bits = (styleName.contains("bold") ? 1 : 0)
                            | (styleName.contains("italic") || styleName.contains("oblique") ? 2 : 0);
                    File[] styles = index.computeIfAbsent(dash < 0 ? name : name.substring(0, dash), k -> new File[4]);
                    // "Regular", "Bold", "BoldOblique"… win over other weights such as "ExtraLight"
                    if (styles[bits] == null || styleName.replaceAll("regular|book|roman|bold|italic|oblique", "").isEmpty())
                        styles[bits] = p.toFile();
                });
            } catch (IOException e) {
                // an unreadable directory adds no fonts
            }
        }
        return index;
    }

    private static File find(String family, int style) {
        // Spaces and quotes are stripped and case is folded, so "Times New Roman" becomes
        // "timesnewroman" and maps to "dejavuserif"; names not in the switch are looked up as they
        // stand.
        String key = family.replaceAll("[\\s\"']", "").toLowerCase(Locale.ROOT);
        switch (key) {
            case "serif": case "times": case "timesnewroman": case "georgia":
                key = "dejavuserif"; break;
            case "monospace": case "courier": case "couriernew": case "consolas":
                key = "dejavusansmono"; break;
            case "sans-serif": case "sans": case "sanserif": case "system-ui": case "arial": case "helvetica":
                key = SANS; break;
        }
        File[] styles = INDEX.get(key);
        if (styles == null)
            return null;
        // The fallback order keeps as many requested bits as possible: for bold italic (3) it
        // tries 3, then bold 1, then italic 2, then any slot from regular up.
        for (int bits : new int[]{style & 3, style & 1, style & 2, 0, 1, 2, 3})
            if (styles[bits] != null)
                return styles[bits];
        return null;
    }

    /**
     * One parsed program per file, shared by every holder built on it, so the glyph-usage records
     * for a file collect in one place.
     */
    FontProgram program(File file) throws IOException {
        FontProgram p = programs.get(file);
        if (p == null)
            programs.put(file, p = new FontProgram(file));
        return p;
    }

    /**
     * The first family of the list whose font has glyphs for all of sampleText (null: any);
     * unknown families fall back to DejaVu Sans, and when nothing covers the text the first found
     * font is used.
     */
    public FontHolder getFontMetrics(String[] families, int style, float size, String sampleText)
            throws ForcedTerminationException {
        // The families array is cloned into the key, so a caller that reuses and changes its array
        // cannot alter a stored key; list equality then compares the families, boxed style, boxed
        // size and text element by element.
        List<Object> lookup = Arrays.asList(Arrays.asList(families.clone()), style, size, sampleText);
        FontHolder known = lookups.get(lookup);
        if (known != null)
            return known;
        List<File> candidates = new ArrayList<>();
        for (String family : families)
            if (family != null && find(family, style) != null)
                candidates.add(find(family, style));
        // DejaVu Sans goes after the requested families, so it only wins when none of them exists
        // or covers the sample text.
        if (find(SANS, style) != null)
            candidates.add(find(SANS, style));
        if (candidates.isEmpty() && !INDEX.isEmpty())
            candidates.add(find(INDEX.keySet().iterator().next(), style));
        if (candidates.isEmpty())
            throw new ForcedTerminationException("No TrueType font found under /usr/share/fonts");
        File chosen = candidates.get(0);
        try {
            for (File f : candidates) {
                if (sampleText == null || covers(program(f), sampleText)) {
                    chosen = f;
                    break;
                }
            }
            // The holder key leaves out the sample text, so lookups for different text that settle
            // on the same file, style and size share one holder and its cached java.awt fonts.
            String key = chosen + "|" + style + "|" + size;
            FontHolder holder = holders.get(key);
            if (holder == null)
                holders.put(key, holder = new FontHolder(this, chosen, style & 3, size));
            holder.fontProgram = program(chosen);
            lookups.put(lookup, holder);
            return holder;
        } catch (IOException e) {
            throw new ForcedTerminationException("Cannot read font " + chosen + ": " + e.getMessage());
        }
    }

    private static boolean covers(FontProgram program, String text) {
        // Glyph id 0 is .notdef; whitespace, controls and format characters count as covered
        // because FontHolder.map drops or replaces them.
        return text.codePoints().allMatch(cp -> program.gid(cp) != 0 || Character.isWhitespace(cp)
                || Character.isISOControl(cp) || Character.getType(cp) == Character.FORMAT);
    }

    /** Whether the text has right-to-left characters (Hebrew, Arabic…). */
    public static boolean isRtlScript(String text) {
        // Checks each UTF-16 char on its own and stops at the first right-to-left class; empty
        // text gives false.
        for (int i = 0; i < text.length(); i++) {
            byte d = Character.getDirectionality(text.charAt(i));
            if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                    || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
                    || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE)
                return true;
        }
        return false;
    }
}
