/*
 * Gathers keyword values as shared constants; each field goes through CssName.forName, so it is
 * the very instance every other forName call with the same text returns, and CssKeyword.AUTO ==
 * CssName.AUTO holds.
 */
package com.melvatro.css;

/**
 * Keyword constants; every one is the interned CssName of its text.
 */
public interface CssKeyword {
    CssName AUTO = CssName.forName("auto");
    CssName AVOID = CssName.forName("avoid");
    CssName BLANK_DISPLAY = CssName.forName("-melvatro-blank");
    CssName BOTTOM = CssName.forName("bottom");
    CssName CENTER = CssName.forName("center");
    CssName CONTAIN = CssName.forName("contain");
    CssName COVER = CssName.forName("cover");
    /**
     * HEADER_COPY_OFF and CssValue.OFF share the text "off" and therefore one instance, so either
     * one compares true with == against a parsed "off" keyword.
     */
    CssName HEADER_COPY_OFF = CssName.forName("off");
    CssName LEFT = CssName.forName("left");
    CssName MIDDLE = CssName.forName("middle");
    CssName NONE = CssName.forName("none");
    CssName NO_REPEAT = CssName.forName("no-repeat");
    CssName NO_REPEAT_X = CssName.forName("no-repeat-x");
    CssName NO_REPEAT_Y = CssName.forName("no-repeat-y");
    CssName PAGE_BREAK_ALWAYS = CssName.forName("always");
    CssName PASSWORD = CssName.forName("password");
    CssName PLACEHOLDER_CELL = CssName.forName("-melvatro-placeholder-cell");
    CssName REPEAT = CssName.forName("repeat");
    CssName REPEAT_X = CssName.forName("repeat-x");
    CssName REPEAT_Y = CssName.forName("repeat-y");
    CssName RIGHT = CssName.forName("right");
    CssName SUB = CssName.forName("sub");
    CssName SUPER = CssName.forName("super");
    CssName TOP = CssName.forName("top");
}
