package com.melvatro.pdf.parser;

import java.io.IOException;

/**
 * A read error that readDocument passes on as it is, e.g. a wrong password.
 */
public class FatalReadException extends IOException {
    /**
     * Carries only a message; no cause is attached.
     */
    public FatalReadException(String message) {
        super(message);
    }
}
