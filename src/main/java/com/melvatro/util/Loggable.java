package com.melvatro.util;

/**
 * Base of objects that report problems; messages go to standard error.
 */
public class Loggable {

    /**
     * The level is not read, so every message is printed.
     */
    public void log(int level, String msg) {
        System.err.println(msg);
    }
}
