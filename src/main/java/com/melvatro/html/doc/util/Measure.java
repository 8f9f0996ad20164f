package com.melvatro.html.doc.util;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.ElementNode;

/**
 * A CSS length: a kind and a number, resolved against a base (the containing width or height)
 * and an element (for font-relative units). Holds the state and logic of the whole family
 * (LengthSpec, Length, Unit, Sizing). Absolute units are converted to px when created; a percent
 * is kept as a fraction (50% gives getValue() 0.5).
 */
public class Measure {
    /**
     * Order matters: isResolvable treats every type before Auto as a number and the rest as
     * keywords.
     */
    public enum Type { Fixed, Percent, Em, Ex, Rem, Pt, Pc, In, Cm, Mm, Vw, Vh, Auto, Content, Normal, None, Unbounded, Undefined }

    // Sentinels: compared by identity, declared once.
    public static final Unit AUTO = new Unit(Type.Auto, 0);
    public static final Unit CONTENT = new Unit(Type.Content, 0);
    public static final Unit NONE = new Unit(Type.None, 0);
    public static final Unit UNBOUNDED = new Unit(Type.Unbounded, 0);
    public static final Unit NORMAL = new Unit(Type.Normal, 0);
    public static final Unit UNDEFINED = new Unit(Type.Undefined, 0);
    /** The "no width given" length (read as Length.DEFAULT). */
    public static final Unit DEFAULT = AUTO;

    protected final Type type;
    protected final float value;

    /** Takes the number as written in CSS (50 for 50%, 12 for 12pt) and normalises it. */
    protected Measure(Type type, float value) {
        switch (type) {
            // 50% is stored as 0.5.
            case Percent: value /= 100f; break;
            // One ex is taken as half an em: 2ex becomes 1em.
            case Ex: type = Type.Em; value /= 2f; break;
            // At 96 px per inch, 12pt becomes 16px.
            case Pt: type = Type.Fixed; value = value * 96f / 72f; break;
            // One pica is 16px.
            case Pc: type = Type.Fixed; value *= 16f; break;
            case In: type = Type.Fixed; value *= 96f; break;
            // 2.54cm becomes 96px.
            case Cm: type = Type.Fixed; value = value * 96f / 2.54f; break;
            case Mm: type = Type.Fixed; value = value * 96f / 25.4f; break;
            // Em, Rem, Vw, Vh and keyword types keep their type and number.
            default:
        }
        this.type = type;
        this.value = value;
    }

    /** A measure of the given type; keyword types give their sentinel. */
    public static Measure create(Type type, float value) {
        // Goes through Unit.of, so keyword types share one instance and their value is ignored.
        return Unit.of(type, value);
    }

    /** A fixed length in px. */
    public static Measure fromValue(float px) {
        return new Unit(Type.Fixed, px);
    }

    public Type getType() {
        return type;
    }

    /** The stored number: px for fixed lengths, a fraction for percent, a factor for em/rem. */
    public float getValue() {
        return value;
    }

    public int getValue(float base, ElementNode element) {
        return resolve(base, element);
    }

    public int resolve(float base, ElementNode element) {
        // Rounds half up: 2.5 gives 3, -2.5 gives -2.
        return Math.round(resolveFloat(base, element));
    }

    /** Pixels of this length; percent is taken of base, em of the element's font size. */
    public float resolveFloat(float base, ElementNode element) {
        switch (type) {
            case Fixed: return value;
            case Percent: return value * base;
            // Without an element, em and rem fall back to CssStyle.DEFAULT_FONT_SIZE.
            case Em: return value * (element != null ? element.getFontSize() : CssStyle.DEFAULT_FONT_SIZE);
            case Rem: return value * (element != null ? element.getRootFontSize() : CssStyle.DEFAULT_FONT_SIZE);
            // Viewport units are hundredths: 50vw of an 800px viewport is 400; without an element
            // they are 0.
            case Vw: return element != null ? value * element.getDocument().getViewportWidth() / 100f : 0;
            case Vh: return element != null ? value * element.getDocument().getViewportHeight() / 100f : 0;
            // Math.round saturates, so resolve turns this into Integer.MAX_VALUE.
            case Unbounded: return Integer.MAX_VALUE;
            // Auto, Content, Normal, None and Undefined resolve to 0.
            default: return 0;
        }
    }

    public float toFloat(float scale, ElementNode owner) {
        // Base 1 leaves a percent as its fraction: 50% at scale 200 gives 100.
        return scale * resolveFloat(1f, owner);
    }

    public int toInt(float scale, ElementNode owner) {
        return Math.round(toFloat(scale, owner));
    }

    /** A percentage scales its base: the factor applied to base. */
    public float getScale(float base, ElementNode element) {
        return resolveFloat(base, element);
    }

    public boolean isScaled() {
        // A zero percentage does not count as scaled.
        return type == Type.Percent && value != 0;
    }

    public boolean isAuto() {
        return type == Type.Auto;
    }

    public boolean isPercent() {
        return type == Type.Percent;
    }

    public boolean isUndefined() {
        return type == Type.Undefined;
    }

    /** Undefined or auto: no length was given. */
    public boolean isUnset() {
        return type == Type.Undefined || type == Type.Auto;
    }

    public boolean isDefined() {
        return type != Type.Undefined;
    }

    public boolean isSpecified() {
        return type != Type.Undefined;
    }

    public boolean isNone() {
        return type == Type.None;
    }

    /** A length that does not depend on the containing block. */
    public boolean isFixed() {
        return type == Type.Fixed || type == Type.Em || type == Type.Rem || type == Type.Vw || type == Type.Vh;
    }

    public boolean isAbsolute() {
        return type == Type.Fixed;
    }

    public boolean isPercentRelative() {
        return type == Type.Percent;
    }

    /** Relative to the font size (em); rem is root-relative. */
    public boolean isRelative() {
        return type == Type.Em;
    }

    public boolean isRootRelative() {
        return type == Type.Rem;
    }

    public boolean isRelativeUnit() {
        return type == Type.Em || type == Type.Rem;
    }

    /** Needs the document (viewport units). */
    public boolean needsContext() {
        return type == Type.Vw || type == Type.Vh;
    }

    /** A keyword or percentage: no number of pixels without a base. */
    public boolean isUnresolved() {
        // Percent is resolvable by type order but still needs a base, so it counts here.
        return !isResolvable() || type == Type.Percent;
    }

    public boolean isResolvable() {
        // Depends on the enum order: Fixed through Vh lie before Auto.
        return type.ordinal() < Type.Auto.ordinal();
    }

    public boolean isZero() {
        // Keywords are never zero, even though they resolve to 0 pixels.
        return isResolvable() && value == 0;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the normalised kind and number, so 12pt equals 16px.
        return o instanceof Measure && ((Measure) o).type == type && ((Measure) o).value == value;
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + Float.hashCode(value);
    }

    @Override
    public String toString() {
        switch (type) {
            case Fixed: return value + "px";
            // Percent prints in percent units again: 0.5 gives 50.0%.
            case Percent: return value * 100 + "%";
            case Em: return value + "em";
            case Rem: return value + "rem";
            case Vw: return value + "vw";
            case Vh: return value + "vh";
            // Keywords print their lowercased name, such as auto.
            default: return type.name().toLowerCase();
        }
    }
}
