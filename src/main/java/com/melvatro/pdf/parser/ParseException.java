/*
 * Checked parse failure that is an IOException, so any handler of I/O errors also catches it.
 */
package com.melvatro.pdf.parser;

import java.io.IOException;

public class ParseException extends IOException {
    public ParseException(String message) {
        super(message);
    }
}
