package com.melvatro.css;

/**
 * A single-token value: a name, or a function/transform value.
 */
public class CssIdentifier extends CssValue {

    /**
     * Adds nothing to CssValue except the type.
     */
    public CssIdentifier(String text) {
        super(text);
    }
}
