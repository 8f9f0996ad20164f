package com.melvatro.css;

/**
 * Element category; IGNORED elements produce no box content.
 */
public enum ElementType {
    NORMAL,
    IGNORED
}
