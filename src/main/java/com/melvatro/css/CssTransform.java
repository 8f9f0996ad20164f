package com.melvatro.css;

/**
 * One transform operation: lower-case name and its argument texts, e.g. rotate("45deg").
 */
public class CssTransform extends CssIdentifier {

    public final String name;
    public final String[] args;

    public CssTransform(String name, String... args) {
        // Only the name is lower-cased; args keep their case, e.g. ("ROTATE", "45deg") gives
        // "rotate(45deg)".
        super(name.toLowerCase() + "(" + String.join(", ", args) + ")");
        this.name = name.toLowerCase();
        this.args = args;
    }
}
