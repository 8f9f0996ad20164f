/*
 * Represents a CSS keyword by its text and keeps one instance per text in the table held by
 * CssValue.Names, so keyword tests can use ==. Each constant is created through forName while the
 * class initialises, and any later forName call with the same text, whether from this class,
 * CssKeyword or CssValue, gets that same object back. Fields here hide the same-named CssKeyword
 * fields, but both sides intern the same text, so they are one instance.
 */
package com.melvatro.css;

/**
 * A CSS keyword. forName interns, so the same text always gives the same instance and keywords
 * compare with ==.
 */
public class CssName extends CssIdentifier implements CssKeyword {

    public static final CssName ABSOLUTE = forName("absolute");
    public static final CssName AUTO = forName("auto");
    public static final CssName BASELINE = forName("baseline");
    public static final CssName BREAK_SPACES = forName("break-spaces");
    public static final CssName CENTER = forName("center");
    public static final CssName COLUMN = forName("column");
    public static final CssName COLUMN_REVERSE = forName("column-reverse");
    public static final CssName CONTENT = forName("content");
    public static final CssName END = forName("end");
    public static final CssName FIXED = forName("fixed");
    public static final CssName FLEX_END = forName("flex-end");
    public static final CssName FLEX_START = forName("flex-start");
    public static final CssName HORIZONTAL = forName("horizontal");
    public static final CssName INHERIT = forName("inherit");
    public static final CssName INITIAL = forName("initial");
    public static final CssName INLINE = forName("inline");
    public static final CssName INLINE_AXIS = forName("inline-axis");
    public static final CssName INLINE_BLOCK = forName("inline-block");
    public static final CssName INLINE_END = forName("inline-end");
    public static final CssName INLINE_FLEX = forName("inline-flex");
    public static final CssName INLINE_START = forName("inline-start");
    public static final CssName JUSTIFY = forName("justify");
    public static final CssName LEFT = forName("left");
    public static final CssName LINE_THROUGH = forName("line-through");
    public static final CssName LIST_ITEM = forName("list-item");
    public static final CssName MATCH_PARENT = forName("match-parent");
    public static final CssName MIDDLE = forName("middle");
    public static final CssName NONE = forName("none");
    public static final CssName NORMAL = forName("normal");
    public static final CssName NOWRAP = forName("nowrap");
    public static final CssName OVERLINE = forName("overline");
    public static final CssName PRE = forName("pre");
    public static final CssName PRE_LINE = forName("pre-line");
    public static final CssName PRE_WRAP = forName("pre-wrap");
    public static final CssName RELATIVE = forName("relative");
    public static final CssName RIGHT = forName("right");
    public static final CssName RTL = forName("rtl");
    public static final CssName ROW = forName("row");
    public static final CssName ROW_REVERSE = forName("row-reverse");
    public static final CssName SPACE_AROUND = forName("space-around");
    public static final CssName SPACE_BETWEEN = forName("space-between");
    public static final CssName SPACE_EVENLY = forName("space-evenly");
    public static final CssName START = forName("start");
    public static final CssName STICKY = forName("sticky");
    public static final CssName STRETCH = forName("stretch");
    public static final CssName TRANSPARENT = forName("transparent");
    public static final CssName UNDERLINE = forName("underline");
    public static final CssName UNSET = forName("unset");
    public static final CssName VERTICAL = forName("vertical");
    public static final CssName WRAP = forName("wrap");
    public static final CssName WRAP_REVERSE = forName("wrap-reverse");
    public static final CssName TOP_TO_BOTTOM = forName("horizontal-tb");
    public static final CssName BOTTOM_TO_TOP = forName("horizontal-bt");
    public static final CssName LEFT_TO_RIGHT = forName("vertical-lr");
    public static final CssName RIGHT_TO_LEFT = forName("vertical-rl");
    /** Sentinel for "not a name"; never returned by forName. */
    public static final CssName INVALID = new CssName("");

    /**
     * Private, so forName and the INVALID sentinel are the only ways to make an instance; a second
     * object for an interned text would break == comparisons.
     */
    private CssName(String text) {
        super(text);
    }

    /**
     * ConcurrentHashMap.computeIfAbsent runs the constructor at most once per text, and does so
     * atomically, so threads racing on a new keyword still receive one shared instance. The text
     * is used exactly as given, with no case folding: forName("Auto") and forName("auto") give two
     * different objects. forName("") creates and interns a fresh instance rather than returning
     * INVALID, because INVALID is never put in the table.
     */
    public static CssName forName(String name) {
        return Names.TABLE.computeIfAbsent(name, CssName::new);
    }
}
