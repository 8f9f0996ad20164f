package com.melvatro.css;

/**
 * A quoted string value (or an attribute value); toString gives the text without quotes.
 */
public class CssLiteral extends CssValue {

    /**
     * The text is kept as given; this never equals a CssName of the same text, because equals also
     * compares the class.
     */
    public CssLiteral(String text) {
        super(text);
    }
}
