/*
 * Turns logical-order text into a visual-order string with java.text.Bidi. The rtl flag picks the
 * default paragraph direction, which applies when the text has no strong characters.
 */
package com.melvatro.html.doc.bidi;

import java.text.Bidi;

/**
 * Reorders logical text into visual order with the Unicode bidi algorithm; characters of
 * right-to-left runs are reversed and paired brackets mirrored.
 */
public class BidiText {

    private final String text;
    private final boolean rtl;

    public BidiText(String text, boolean rtl) {
        this.text = text;
        this.rtl = rtl;
    }

    public String toVisualString() {
        Bidi bidi = new Bidi(text, rtl ? Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT : Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        // Wholly left-to-right text needs no reordering and is returned as given.
        if (bidi.isLeftToRight())
            return text;
        int count = bidi.getRunCount();
        byte[] levels = new byte[count];
        String[] runs = new String[count];
        for (int i = 0; i < count; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            String run = text.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
            // Odd levels are right-to-left, so their characters are reversed and their brackets
            // swapped: "(ab" becomes "ba)".
            if ((levels[i] & 1) != 0) {
                StringBuilder sb = new StringBuilder(run.length());
                for (int k = run.length() - 1; k >= 0; k--)
                    sb.append(mirror(run.charAt(k)));
                run = sb.toString();
            }
            runs[i] = run;
        }
        // Reorders the run strings by their levels. Characters inside each run keep the order set
        // above.
        Bidi.reorderVisually(levels, 0, runs, 0, count);
        return String.join("", runs);
    }

    private static char mirror(char c) {
        int i = "()[]{}<>".indexOf(c);
        return i < 0 ? c : ")(][}{><".charAt(i);
    }
}
