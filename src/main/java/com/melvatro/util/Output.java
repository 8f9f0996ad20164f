package com.melvatro.util;

/**
 * Output related types.
 */
public class Output {

    /** Output settings of a document. */
    public static class Settings {
    }
}
