package com.melvatro.html.doc.elements;

import com.melvatro.css.AttributeValue;
import com.melvatro.css.CssLiteral;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.util.Measure;
import com.melvatro.html.doc.util.Unit;

import java.util.HashMap;

/**
 * The attributes of an element by name. Values are kept as given (String, number, Color2,
 * java.awt.Color, CssValue, Measure) and converted by the typed getters.
 */
public class Attributes {
    private final HashMap<String, Object> values = new HashMap<>();

    /** Sets (or with null removes) a value; returns this for chaining. */
    public Attributes set(String name, Object value) {
        if (value == null)
            values.remove(name);
        else
            values.put(name, value);
        return this;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getValue(String name, String def) {
        Object v = values.get(name);
        return v != null ? v.toString() : def;
    }

    public String getString(String name, String def) {
        return getValue(name, def);
    }

    public int getInt(String name, int def) {
        return Math.round(getFloat(name, def));
    }

    /** A number, or a numeric text (a trailing unit such as px is ignored). */
    public float getFloat(String name, float def) {
        Object v = values.get(name);
        if (v instanceof Number)
            return ((Number) v).floatValue();
        if (v == null)
            return def;
        String s = v.toString().trim().replaceAll("[a-zA-Z%]+$", "");
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A Color2, java.awt.Color, colour name or #rgb/#rrggbb text. */
    public Color2 getColor(String name, Color2 def) {
        Object v = values.get(name);
        if (v instanceof Color2)
            return (Color2) v;
        if (v instanceof java.awt.Color)
            return new Color2((java.awt.Color) v);
        if (v == null)
            return def;
        String s = v.toString().trim();
        if (s.startsWith("#")) {
            if (s.length() == 4)
                s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
            try {
                return new Color2(Integer.parseInt(s.substring(1), 16));
            } catch (NumberFormatException e) {
                return def;
            }
        }
        Color2 c = Color2.byName(s);
        return c != null ? c : def;
    }

    public Color2 getColorProperty(String name, Color2 def) {
        return getColor(name, def);
    }

    /** The value as a CSS value; plain text becomes a literal. */
    public CssValue getCssValue(String name) {
        Object v = values.get(name);
        if (v == null || v instanceof CssValue)
            return (CssValue) v;
        return new CssLiteral(v.toString());
    }

    public AttributeValue getAttribute(String name) {
        Object v = values.get(name);
        return v instanceof AttributeValue ? (AttributeValue) v : getCssValue(name);
    }

    /** The value as a length (Unit.UNDEFINED when absent or not a length). */
    public Measure getProperty(String name) {
        Object v = values.get(name);
        if (v instanceof Measure)
            return (Measure) v;
        if (v instanceof Number)
            return Unit.fixed(((Number) v).floatValue());
        return v != null ? parseLength(v.toString()) : Unit.UNDEFINED;
    }

    /** Parses "12", "12px", "50%", "1.5em", "10pt" and the like; other text gives Unit.UNDEFINED. */
    static Unit parseLength(String s) {
        s = s.trim().toLowerCase();
        int i = s.length();
        while (i > 0 && !Character.isDigit(s.charAt(i - 1)) && s.charAt(i - 1) != '.')
            i--;
        String unit = s.substring(i);
        try {
            float n = Float.parseFloat(s.substring(0, i));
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
