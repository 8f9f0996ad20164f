package com.melvatro.css;

/**
 * A list of function values, e.g. "translate(10px) rotate(45deg)".
 */
public class CssFunction extends CssIdentifier {

    private final CssValue[] items;

    public CssFunction(CssValue... items) {
        // The text passed up is join(items); the array is kept for indexed access.
        super(join(items));
        this.items = items;
    }

    public int size() {
        return items.length;
    }

    /**
     * An index outside 0 to size() - 1 throws ArrayIndexOutOfBoundsException.
     */
    public CssValue get(int index) {
        return items[index];
    }
}
