/*
 * Parses a value text into a number and a unit. Absolute lengths become scaled pixels and angles
 * become degrees at parse time. %, em, rem and ex are kept as they are and resolved later against
 * a base or an element's font sizes.
 */
package com.melvatro.html.doc.css;

import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.ElementNode;

import java.util.Locale;

/**
 * One length, percentage, angle (in degrees) or plain number parsed from a value text.
 */
public final class CssLength {

    private final float value;
    private final String unit;

    private CssLength(float value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Absolute lengths are converted to pixels and multiplied by scale; angles become degrees.
     */
    public static CssLength parse(String text, float scale, Color2 color) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        int end = t.length();
        // Strips trailing non-digit characters as the unit: "12.5px" splits into 12.5 and "px".
        // Text without digits, such as "auto", gives the value 0.
        while (end > 0 && !Character.isDigit(t.charAt(end - 1)) && t.charAt(end - 1) != '.')
            end--;
        float v = end == 0 ? 0f : Float.parseFloat(t.substring(0, end));
        String unit = t.substring(end);
        switch (unit) {
            case "%": case "em": case "rem": case "ex":
                return new CssLength(v, unit);
            // Absolute units break out to the scale step: 12pt at scale 2 becomes 16 px, then 32.
            // px and unknown units are only scaled.
            case "pt": v = v * 4f / 3f; break;
            case "pc": v = v * 16f; break;
            case "in": v = v * 96f; break;
            case "cm": v = v * 96f / 2.54f; break;
            case "mm": v = v * 96f / 25.4f; break;
            case "rad": return new CssLength((float) Math.toDegrees(v), "");
            case "grad": return new CssLength(v * 0.9f, "");
            case "turn": return new CssLength(v * 360f, "");
            case "deg": case "": return new CssLength(v, "");
            default: break;
        }
        return new CssLength(v * scale, "");
    }

    public float resolveFloat(float base, ElementNode element) {
        switch (unit) {
            // 50% of a base of 200 is 100. ex is taken as half the font size.
            case "%": return value * base / 100f;
            case "em": return value * element.getFontSize();
            case "ex": return value * element.getFontSize() / 2f;
            case "rem": return value * element.getRootFontSize();
            default: return value;
        }
    }
}
