package com.melvatro.css;

/**
 * Several keywords in one value, e.g. "display: inline flex".
 */
public class CssMultiName extends CssValue {

    private final CssName[] names;

    public CssMultiName(CssName... names) {
        super(join(names));
        this.names = names;
    }

    private static String join(CssName[] names) {
        StringBuilder sb = new StringBuilder();
        for (CssName name : names)
            sb.append(sb.length() > 0 ? " " : "").append(name);
        return sb.toString();
    }

    public int size() {
        return names.length;
    }
}
