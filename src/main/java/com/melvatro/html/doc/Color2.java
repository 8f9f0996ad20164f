/*
 * Holds a colour as four public int components and builds it from separate components, a packed
 * 0xRRGGBB int, a java.awt.Color, another Color2 or one of seventeen CSS names looked up in two
 * parallel tables. Only setAlphaValue clamps; the constructors store what they are given. equals
 * and hashCode use the same four fields, so equal colours hash alike.
 */
package com.melvatro.html.doc;

import java.awt.Color;

/**
 * RGBA colour with 0-255 components; alpha 255 is opaque. Equal by value.
 */
public class Color2 {

    /**
     * NAMES[i] pairs with VALUES[i], so both arrays must keep the same length and order.
     */
    private static final String[] NAMES = {"black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia",
            "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua", "orange"};
    private static final int[] VALUES = {0x000000, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000, 0x800080, 0xFF00FF,
            0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080, 0x0000FF, 0x008080, 0x00FFFF, 0xFFA500};

    public int red;
    public int green;
    public int blue;
    public int alpha;

    public Color2(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public Color2(int red, int green, int blue) {
        this(red, green, blue, 255);
    }

    /** Opaque colour from 0xRRGGBB. */
    public Color2(int rgb) {
        // Unpacks the low 24 bits: 0x123456 gives red 0x12, green 0x34 and blue 0x56. Any higher
        // bits are masked off.
        this((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255);
    }

    public Color2(Color color) {
        this(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    }

    public Color2(Color2 color) {
        this(color.red, color.green, color.blue, color.alpha);
    }

    public static Color2 fromRgb(int rgb) {
        return new Color2(rgb);
    }

    /** A basic CSS colour name (case-insensitive), or null when unknown. */
    public static Color2 byName(String name) {
        // A null name matches nothing, because equalsIgnoreCase(null) is false, so it gives null.
        for (int i = 0; i < NAMES.length; i++)
            if (NAMES[i].equalsIgnoreCase(name))
                return new Color2(VALUES[i]);
        return null;
    }

    public void setAlphaValue(float alpha) {
        // Rounds before clamping, so 254.6 gives 255 and -3 gives 0.
        this.alpha = Math.max(0, Math.min(255, Math.round(alpha)));
    }

    public String toString() {
        return "rgba(" + red + "," + green + "," + blue + "," + alpha + ")";
    }

    public boolean equals(Object o) {
        if (!(o instanceof Color2))
            return false;
        Color2 c = (Color2) o;
        return c.red == red && c.green == green && c.blue == blue && c.alpha == alpha;
    }

    public int hashCode() {
        return ((alpha * 256 + red) * 256 + green) * 256 + blue;
    }
}
