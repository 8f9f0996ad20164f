package com.melvatro.css;

/**
 * Several keywords in one value, e.g. "display: inline flex".
 */
public class CssMultiName extends CssValue {

    private final CssName[] names;

    public CssMultiName(CssName... names) {
        // Text is the names joined by single spaces, e.g. "inline flex"; no names give "".
        super(join(names));
        this.names = names;
    }

    public int size() {
        return names.length;
    }
}
