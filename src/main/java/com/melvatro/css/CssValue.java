package com.melvatro.css;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Root of all CSS values; equal by class and text. Keyword constants are the interned CssName
 * instances, so they can be compared with ==.
 */
public abstract class CssValue implements StyleValue, AttributeValue {

    public static final CssName NONE = CssName.forName("none");
    public static final CssName LEFT = CssName.forName("left");
    public static final CssName RIGHT = CssName.forName("right");
    public static final CssName BOTH = CssName.forName("both");
    public static final CssName INSIDE = CssName.forName("inside");
    public static final CssName COLLAPSE = CssName.forName("collapse");
    public static final CssName HIDDEN = CssName.forName("hidden");
    public static final CssName TABLE_HEADER_GROUP = CssName.forName("table-header-group");
    public static final CssName TABLE_FOOTER_GROUP = CssName.forName("table-footer-group");
    public static final CssName OFF = CssName.forName("off");
    public static final CssName FIXED = CssName.forName("fixed");

    protected final String text;

    protected CssValue(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }

    /**
     * CssLiteral("none") never equals CssName NONE: the class must match as well as the text.
     */
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && text.equals(((CssValue) o).text);
    }

    public int hashCode() {
        // Hashing by text alone agrees with equals, which also requires equal text.
        return text.hashCode();
    }

    /** The values' texts, separated by spaces. */
    protected static String join(CssValue[] values) {
        StringBuilder sb = new StringBuilder();
        for (CssValue value : values)
            sb.append(sb.length() > 0 ? " " : "").append(value);
        return sb.toString();
    }

    // Holder initialised on first use, so constants created while CssValue itself initialises find it.
    static final class Names {
        static final ConcurrentHashMap<String, CssName> TABLE = new ConcurrentHashMap<>();
    }
}
