package com.melvatro.util;

import java.util.Properties;

/**
 * Conversion options given to the page writer.
 */
public class Options {

    /**
     * Named option strings, empty until a caller sets them.
     */
    public Properties properties = new Properties();
}
