package com.melvatro.html.doc.elements;

/**
 * Line-break opportunities between characters.
 */
public class BreakRules {
    /**
     * A line may break after a space or hyphen, and on either side of an ideographic (CJK)
     * character, except before closing punctuation.
     */
    public static boolean canBreakBetween(char previous, char next) {
        // Checked first: never break before whitespace or closing punctuation, even after a space
        // or beside CJK text.
        if (Character.isWhitespace(next) || isClosing(next))
            return false;
        // && binds tighter than ||: a slash allows a break only before a letter, while spaces and
        // hyphens always do.
        if (Character.isWhitespace(previous) || previous == '-' || previous == '\u2010' || previous == '/' && Character.isLetter(next))
            return true;
        return isIdeographic(previous) || isIdeographic(next);
    }

    private static boolean isClosing(char c) {
        int t = Character.getType(c);
        return t == Character.END_PUNCTUATION || t == Character.FINAL_QUOTE_PUNCTUATION || ",.;:!?".indexOf(c) >= 0;
    }

    private static boolean isIdeographic(char c) {
        Character.UnicodeScript s = Character.UnicodeScript.of(c);
        // Character.isIdeographic excludes kana, so Hiragana and Katakana are added by script.
        return Character.isIdeographic(c) || s == Character.UnicodeScript.HIRAGANA || s == Character.UnicodeScript.KATAKANA;
    }
}
