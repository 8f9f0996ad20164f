package com.melvatro.html.doc.elements;

import com.melvatro.css.AttributeValue;
import com.melvatro.css.CssLiteral;
import com.melvatro.css.CssNumber;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.util.Measure;
import com.melvatro.html.doc.util.Unit;

/**
 * Typed reading of an element's attributes. The element keeps its attributes (src, href, id,
 * rowspan, ...) with its CSS values in its CssStyle, so a caller sets both the same way
 * (CssStyle.mergeSpecified / setSpecified) and inherited values such as color resolve as usual.
 */
public class Attributes {
    private final CssStyle style;

    public Attributes(CssStyle style) {
        this.style = style;
    }

    public Object get(String name) {
        return style.getValue(name);
    }

    public String getValue(String name, String def) {
        Object v = get(name);
        return v != null ? v.toString() : def;
    }

    public String getString(String name, String def) {
        return getValue(name, def);
    }

    public int getInt(String name, int def) {
        // Rounds half up: 2.5 gives 3, -2.5 gives -2.
        return Math.round(getFloat(name, def));
    }

    /** A number, a fixed length, or a numeric text (a trailing unit such as px is ignored). */
    public float getFloat(String name, float def) {
        Object v = get(name);
        if (v instanceof Number)
            return ((Number) v).floatValue();
        if (v instanceof CssNumber)
            return (float) ((CssNumber) v).getValue();
        if (v instanceof Measure)
            return ((Measure) v).isResolvable() ? ((Measure) v).getValue() : def;
        if (v == null)
            return def;
        try {
            // Strips a trailing unit or percent sign: "12px" gives 12, "50%" gives 50; other text
            // gives def.
            return Float.parseFloat(v.toString().trim().replaceAll("[a-zA-Z%]+$", ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A stored colour, a colour name or a #rgb/#rrggbb text. */
    public Color2 getColor(String name, Color2 def) {
        Object v = get(name);
        // Only text values are parsed here; stored colours and all other values are resolved by
        // the style.
        if (!(v instanceof String) && !(v instanceof CssLiteral))
            return style.getColorOr(name, def);
        String s = v.toString().trim();
        if (s.startsWith("#")) {
            // The three-digit form doubles each digit: #f80 becomes #ff8800.
            if (s.length() == 4)
                s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
            try {
                // Read as 0xRRGGBB; a bare "#" or a non-hex digit gives def.
                return new Color2(Integer.parseInt(s.substring(1), 16));
            } catch (NumberFormatException e) {
                return def;
            }
        }
        // Names cover the basic CSS colour list of Color2.byName only.
        Color2 c = Color2.byName(s);
        return c != null ? c : def;
    }

    public Color2 getColorProperty(String name, Color2 def) {
        return getColor(name, def);
    }

    /** The value as a CSS value; plain text becomes a literal. */
    public CssValue getCssValue(String name) {
        Object v = get(name);
        // A null value stays null, so callers must check for absence.
        if (v == null || v instanceof CssValue)
            return (CssValue) v;
        return new CssLiteral(v.toString());
    }

    public AttributeValue getAttribute(String name) {
        Object v = get(name);
        // Attribute values are returned as they are; anything else goes through getCssValue.
        return v instanceof AttributeValue ? (AttributeValue) v : getCssValue(name);
    }

    /** The value as a length (Unit.UNDEFINED when absent or not a length). */
    public Measure getProperty(String name) {
        return ElementMeasures.parse(get(name), null);
    }

    /** Parses "12", "12px", "50%", "1.5em", "10pt" and the like; other text gives Unit.UNDEFINED. */
    static Unit parseLength(String s) {
        s = s.trim().toLowerCase();
        int i = s.length();
        // Same split as CssLength.parse: "10pt" gives "10" and "pt".
        while (i > 0 && !Character.isDigit(s.charAt(i - 1)) && s.charAt(i - 1) != '.')
            i--;
        String unit = s.substring(i);
        try {
            // Text with no leading number, such as "auto", throws here and gives UNDEFINED.
            float n = Float.parseFloat(s.substring(0, i));
            // A bare number counts as pixels.
            if (unit.isEmpty() || unit.equals("px"))
                return Unit.fixed(n);
            if (unit.equals("%"))
                return Unit.of(Measure.Type.Percent, n);
            for (Measure.Type t : Measure.Type.values())
                if (t.name().equalsIgnoreCase(unit) && t.ordinal() < Measure.Type.Auto.ordinal())
                    return Unit.of(t, n);
        } catch (NumberFormatException e) {
            // not a length
        }
        return Unit.UNDEFINED;
    }
}
