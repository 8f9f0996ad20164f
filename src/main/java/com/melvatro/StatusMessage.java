/*
 * Builds the messages reported to a caller from a numeric code, taking the text from a fixed table
 * and appending an optional argument.
 */
package com.melvatro;

/**
 * A message reported to the caller of a conversion.
 */
public class StatusMessage {

    private static final String[] TEXTS = {"Encryption is not allowed for PDF/A output and is ignored"};

    public final int code;
    public final String text;

    public StatusMessage(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public static StatusMessage getMessage(int code, Object arg) {
        // Codes outside the table fall back to "Message " plus the code, so code 5 with argument
        // "x" gives "Message 5: x".
        String text = code >= 0 && code < TEXTS.length ? TEXTS[code] : "Message " + code;
        return new StatusMessage(code, arg == null ? text : text + ": " + arg);
    }

    @Override
    public String toString() {
        return text;
    }
}
