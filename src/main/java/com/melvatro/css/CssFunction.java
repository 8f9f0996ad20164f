package com.melvatro.css;

/**
 * A list of function values, e.g. "translate(10px) rotate(45deg)".
 */
public class CssFunction extends CssIdentifier {

    private final CssValue[] items;

    public CssFunction(CssValue... items) {
        super(join(items));
        this.items = items;
    }

    private static String join(CssValue[] items) {
        StringBuilder sb = new StringBuilder();
        for (CssValue item : items)
            sb.append(sb.length() > 0 ? " " : "").append(item);
        return sb.toString();
    }

    public int size() {
        return items.length;
    }

    public CssValue get(int index) {
        return items[index];
    }
}
