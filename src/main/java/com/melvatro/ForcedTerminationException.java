package com.melvatro;

import java.io.IOException;

/**
 * Thrown when a running conversion was asked to stop.
 */
public class ForcedTerminationException extends IOException {

    /**
     * Because it is an IOException, code that passes I/O errors through passes the stop request
     * through as well.
     */
    public ForcedTerminationException(String message) {
        super(message);
    }
}
