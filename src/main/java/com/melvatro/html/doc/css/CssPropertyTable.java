/*
 * Answers whether a CSS property is inherited by checking its name against a fixed set. It hands
 * out one of two shared Entry objects, so every name, even an unknown one, gets an entry and
 * callers need no null check.
 */
package com.melvatro.html.doc.css;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Descriptors of CSS properties. Every name has an entry; unknown names are not inherited.
 */
public final class CssPropertyTable {

    /**
     * Names must match exactly in lowercase; "Color" is not found and so reads as not inherited.
     */
    private static final Set<String> INHERITED = new HashSet<>(Arrays.asList(
            "color", "font", "font-family", "font-size", "font-style", "font-variant", "font-weight",
            "line-height", "text-align", "text-indent", "white-space", "direction", "visibility",
            "list-style", "list-style-type", "list-style-position", "list-style-image", "word-break",
            "text-transform", "letter-spacing", "word-spacing", "caption-side", "border-collapse",
            "border-spacing", "border-spacing-horizontal", "border-spacing-vertical", "quotes", "cursor"));

    /**
     * Entries are shared and immutable, so get never allocates.
     */
    private static final Entry INHERITED_ENTRY = new Entry(true);
    private static final Entry PLAIN_ENTRY = new Entry(false);

    private CssPropertyTable() {
    }

    public static Entry get(String name) {
        return INHERITED.contains(name) ? INHERITED_ENTRY : PLAIN_ENTRY;
    }

    public static final class Entry {
        private final boolean inherited;

        Entry(boolean inherited) {
            this.inherited = inherited;
        }

        public boolean isInherited() {
            return inherited;
        }
    }
}
