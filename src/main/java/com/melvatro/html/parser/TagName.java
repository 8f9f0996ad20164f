package com.melvatro.html.parser;

/**
 * Element tags, compared by identity; toString gives the constant name (e.g. "TH"). Besides the
 * HTML tags there are internal kinds such as TEXT, FLOATING, NOTE_ANCHOR and inline (an anonymous
 * inline box).
 */
public enum TagName {
    HTML, BODY, P, BR, HR, IMG, DIV, SPAN, A, FORM, INPUT, BUTTON, SELECT, OPTION, OPTGROUP, TEXTAREA,
    H1, H2, H3, H4, H5, H6, UL, OL, LI, DL, TABLE, CAPTION, TR, TH, TD,
    TEXT, HEADING, FLOATING, FLOAT_SPAN, FOOTNOTE, NOTE, NOTE_ANCHOR, NO_GROUP_BORDER, OFFSET_PARENT,
    /**
     * A lowercase constant: its toString is "inline", unlike the other tag names.
     */
    INLINE_TABLE, PUBLIC, TOC, inline
}
