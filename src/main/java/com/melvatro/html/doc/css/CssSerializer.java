package com.melvatro.html.doc.css;

/**
 * Writes one value text so it can stand inside a "name: value;" declaration.
 */
public final class CssSerializer {

    private CssSerializer() {
    }

    public static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Backslash-escapes characters that would end the declaration, a string or a block.
            if (c == ';' || c == '"' || c == '\\' || c == '{' || c == '}')
                sb.append('\\').append(c);
            else if (c == '\n' || c == '\r')
                sb.append(c == '\n' ? "\\a " : "\\d ");
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
