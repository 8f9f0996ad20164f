/*
 * Holds one element's CSS declarations in two name-to-value maps, specified and computed, and
 * answers typed questions about them for layout and painting. Most getters start from the
 * specified map. When a property is missing or set to inherit, they walk to the owner element's
 * parent and ask again, so their results depend on an owner being set through setOwner. Values are
 * stored as loose objects (CssName keywords, Unit lengths, Integers, Colors, String arrays), and
 * each getter converts the kinds it expects, falling back to a caller default or a fixed answer.
 * Logical getters such as inline or block size map onto width and height through the writing mode,
 * and the nested enums name the results of these lookups.
 */
package com.melvatro.html.doc;

import com.melvatro.css.CssIdentifier;
import com.melvatro.css.CssLiteral;
import com.melvatro.css.CssMultiName;
import com.melvatro.css.CssName;
import com.melvatro.css.CssNumber;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.css.CssPropertyTable;
import com.melvatro.html.doc.css.CssSerializer;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Unit;
import com.melvatro.util.Loggable;

import java.awt.Color;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CssStyle extends Loggable implements Comparable<CssStyle> {

    /**
     * Font size in pixels that getFontSize assumes when there is no owner or no parent. A relative
     * font-size with value 1.5 on a root element therefore resolves to 1.5 * 16 = 24.
     */
    public static final int DEFAULT_FONT_SIZE = 16;
    public static final int LIMIT = 250;
    public static boolean verbose = false;

    /**
     * Set in one piece by setComputedValues. Only hasKeywordValue, getComputedString, computedText
     * and compareTo read it; the inheriting getters read the specified map instead.
     */
    HashMap<String, Object> computedValues;
    /**
     * Declared values keyed by property name. The map stays null until something is merged or set,
     * so readers test for null first. After mergeSpecified it may be the very map the caller
     * passed in.
     */
    HashMap<String, Object> specifiedValues;

    /**
     * The element this style belongs to. Its parent's style is where inherited values come from,
     * and many getters return their default when it is null or has no parent.
     */
    private ElementNode owner;
    /**
     * When both compared styles carry a key, compareTo decides on the keys alone and never looks
     * at the maps.
     */
    public String key;

    /**
     * Acts as an equality test more than an ordering: the result is 0 on a match and 1 otherwise.
     * The exception is when both keys are set and have equal length; then String.compareTo orders
     * them. Without keys, both maps must be null or both present on each side, with the same sizes
     * and equal values under every key of this style.
     */
    @Override
    public int compareTo(CssStyle another) {
        if(key != null && another.key != null) {
            if(key.length() != another.key.length())
                return 1;
            else
                return key.compareTo(another.key);
        }

        // A map present on one side and absent on the other counts as a difference. This also lets
        // the size checks below use the other map without a null test.
        if(computedValues == null && another.computedValues != null || computedValues != null && another.computedValues == null)
            return 1;
        if(specifiedValues == null && another.specifiedValues != null || specifiedValues != null && another.specifiedValues == null)
            return 1;

        if(computedValues != null && computedValues.size() != another.computedValues.size())
            return 1;
        if(specifiedValues != null && specifiedValues.size() != another.specifiedValues.size())
            return 1;

        // The sizes already match, so checking this side's keys covers every entry. A key missing
        // on the other side gives null there, equals fails, and the result is 1.
        if(computedValues != null) {
            for (String key : computedValues.keySet()) {
                if(!computedValues.get(key).equals(another.computedValues.get(key)))
                    return 1;
            }
        }
        if(specifiedValues != null) {
            for (String key : specifiedValues.keySet()) {
                if(!specifiedValues.get(key).equals(another.specifiedValues.get(key)))
                    return 1;
            }
        }
        return 0;
    }

    /**
     * Must be called before using getters that reach the owner without checking for null, such as
     * the warning path of getUnit, getLineHeight, getLineHeightValue, isFloated and resolveAlign.
     */
    public void setOwner(ElementNode owner) {
        this.owner = owner;
    }

    /**
     * Builds a style from a shallow clone of the specified map, minus display, float and clear.
     * When clearTableBorder is set, every key containing "border" is removed as well. The copy has
     * no owner, key or computed values, so it inherits nothing until setOwner is called on it.
     */
    public CssStyle copyWithout(boolean clearTableBorder) {
        CssStyle copy = new CssStyle();
        if (specifiedValues != null) {
            copy.specifiedValues = (HashMap<String, Object>) specifiedValues.clone();
            // remove @display css declaration from copy
            copy.specifiedValues.remove("display");
            copy.specifiedValues.remove("float");
            copy.specifiedValues.remove("clear");
            // remove also all border params if requested
            if (clearTableBorder) {
                // Removing through the iterator is required; deleting through the map while
                // looping over its key set would throw ConcurrentModificationException. The
                // substring test removes border-collapse, border-left-width and similar keys
                // alike.
                Iterator i = copy.specifiedValues.keySet().iterator();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    if (key.indexOf("border")>=0)
                        i.remove();
                }
            }
        }
        return copy;
    }

    /**
     * Returns 'true' if styles are equal in sence of compareTo() function.
     *
     */
    public boolean equals(Object another) {
        // Any object that is not a CssStyle, including null, is unequal.
        if(another instanceof CssStyle)
            return 0 == compareTo((CssStyle)another);
        else
            return false;
    }

    /**
     * When this style has no map yet, the caller's map is adopted by reference. Later setSpecified
     * or removeSpecified calls then change the caller's map too. Otherwise the entries are copied
     * in, and an incoming value replaces an existing one with the same name. Null or empty input
     * is ignored.
     */
    public void mergeSpecified(HashMap<String, Object> specified) {
        if (specified == null || specified.isEmpty())
            return;
        if(specifiedValues == null)
            specifiedValues = specified;
        else
            specifiedValues.putAll(specified);
    }

    /**
     * As mergeSpecified, but the first non-empty map is copied, so the caller's map is not changed.
     */
    public void mergeSpecifiedCopy(HashMap<String, Object> specified) {
        if (specified == null || specified.isEmpty())
            return;
        // The copy constructor copies only the map; the value objects themselves are still shared
        // with the caller.
        if(specifiedValues == null)
            specifiedValues = new HashMap<String, Object>(specified);
        else
            specifiedValues.putAll(specified);
    }

    /**
     * A null or empty map leaves the earlier computed values in place rather than clearing them. A
     * non-empty map is stored by reference and replaces the old one as a whole.
     */
    public void setComputedValues(HashMap computed) {
        if (computed == null || computed.isEmpty())
            return;
        computedValues = computed;
    }

    public HashMap getComputedValues() {
        return computedValues;
    }

    /**
     * Consults only the computed map, and only for values of the KeywordMarker class; specified
     * values and inheritance play no part.
     */
    public boolean hasKeywordValue(String name) {
        if(computedValues != null) {
            Object obj = computedValues.get(name);
            if (obj != null && obj instanceof KeywordMarker) {
                return true;
            }
        }
        return false;
    }

    /**
     * The answer comes from the property table's entry for the name. It decides whether a missing
     * value may be taken from the parent.
     */
    private static boolean isInheritable(String name) {
        return CssPropertyTable.get(name).isInherited();
    }

    /**
     * Reads the computed map only and returns the value's toString, or null when there is no map
     * or no entry.
     */
    public String getComputedString(String name) {
        if(computedValues != null) {
            Object obj = computedValues.get(name);
            if (obj != null) {
                return obj.toString();
            }
        }
        return null;
    }

    /**
     * Raw lookup in this element's own declarations, with no inheritance. Most typed getters start
     * from this call.
     */
    public Object getSpecifiedValue(String name) {
        Object obj = null;
        if(specifiedValues != null)
            obj = specifiedValues.get(name);
        return obj;
    }

    /**
     * Creates the map on first use; setting the same name again overwrites the earlier value.
     */
    public void setSpecified(String name, CssName value) {
        if(specifiedValues == null)
            specifiedValues = new HashMap<String, Object>();
        specifiedValues.put(name, value);
    }
    /**
     * Does nothing when no map exists yet.
     */
    public void removeSpecified(String name) {
        if(specifiedValues != null)
            specifiedValues.remove(name);
    }

    /**
     * Serialises the specified values through appendDeclarations, working on a copy so the map
     * itself is untouched. The trailing space is trimmed, so an opaque red colour gives "color:
     * rgb(255,0,0);".
     */
    public String toString() {
        HashMap values =  new HashMap();

        if(specifiedValues != null)
            values.putAll(specifiedValues);

        StringBuilder result = new StringBuilder();

        appendDeclarations(values, result);
        return result.toString().trim();
    }

    /**
     * Same serialisation as toString, applied to the computed map.
     */
    public String computedText() {
        HashMap values =  new HashMap();

        if(computedValues != null)
            values.putAll(computedValues);

        StringBuilder result = new StringBuilder();

        appendDeclarations(values, result);
        return result.toString().trim();
    }

    /**
     * Keys are sorted so the output is stable whatever the HashMap order. Entries holding inherit
     * or unset are left out, file: values are shortened to their last path segment, and String
     * arrays become a comma-separated list of escaped names. Colors become rgb or rgba, and
     * everything else is written as escaped text.
     */
    private void appendDeclarations(HashMap values, StringBuilder result) {
        List<String> keys = new ArrayList<String>(values.keySet());
        Collections.sort(keys);

        for(String aKey : keys) {
            Object val = values.get(aKey);
            if (val != null) {
                // These keywords are compared by identity with the CssName constants, and matching
                // entries are dropped rather than written.
                if (val == CssName.INHERIT || val == CssName.UNSET)
                    continue;

                // For "file:/a/b/img.png", slash is the later of the last '/' and the last '\',
                // and the substring keeps that separator, giving ".../img.png". A separator at
                // index 0, or none at all, leaves the value whole.
                if (val != null && val.toString().startsWith("file:")) {
                    String fileName = val.toString();
                    int slash = Math.max(fileName.lastIndexOf("/"), fileName.lastIndexOf('\\'));
                    if (slash > 0)
                        val = "..." + fileName.substring(slash);
                }

                result.append(aKey).append(": ");
                if (val instanceof String[]) {
                    String[] strings = (String[]) val;
                    for (int i = 0; i < strings.length; i++) {
                        String name = strings[i];
                        result.append(CssSerializer.escape(name));
                        if (i < strings.length - 1)
                            result.append(", ");
                    }
                    result.append("; ");
                } else if (val instanceof Color) {
                    Color col = (Color) val;
                    // Alpha below 255 adds a fourth field holding the raw 0 to 255 alpha. A
                    // half-transparent blue of alpha 128 writes "rgba(0,0,255,128); ".
                    if (col.getAlpha() < 255)
                        result.append("rgba(" + col.getRed() + "," + col.getGreen() + "," + col.getBlue()
                                + "," + col.getAlpha() + "); ");
                    else
                        result.append("rgb(" + col.getRed() + "," + col.getGreen() + "," + col.getBlue() + "); ");
                } else
                    result.append(CssSerializer.escape(val.toString())).append("; ");
            } else
                result.append(aKey).append(": null; ");
        }
    }

    /**
     * The cast is unchecked, so a caller who expects the wrong type gets a ClassCastException at
     * the call site. The value resolves with inheritance through getValueOrDefault and a null
     * default.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String property) {
        return (T) getValueOrDefault(property, null);
    }

    /**
     * A Float default reads the value as a number, and a stored java.awt.Color or keyword colour
     * is returned as a Color2.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String name, T defaultValue) {
        // The Float test comes first, so numeric reads get getFloatOr's conversions. For any other
        // default, a Color, transparent or none result is resolved again by getColorOr, which
        // casts the default to Color2. Callers reading colours therefore pass a Color2 or null
        // default.
        if (defaultValue instanceof Float)
            return (T) Float.valueOf(getFloatOr(name, (Float) defaultValue));
        Object obj = getValueOrDefault(name, defaultValue);
        return (T) (obj instanceof Color || obj == CssName.TRANSPARENT || obj == CssName.NONE ? getColorOr(name, (Color2) defaultValue) : obj);
    }

    /**
     * Same lookup as getValue with no default: the inherited value, or null.
     */
    public Object getProperty(String name) {
        return getValue(name);
    }

    /**
     * Another name for getValue(name).
     */
    public Object findValue(String name) {
        return getValue(name);
    }

    /**
     * Resolution order: unset gives the default, and any other specified value except inherit is
     * returned as it is. A missing border property on an inline element inside an inline parent is
     * taken from that parent. Otherwise the parent's value is used only for explicit inherit or an
     * inheritable property. It is never used for the body's text-align or for a relative
     * font-size; those cases return the default.
     */
    public Object getValueOrDefault(String name, Object defaultValue) {
        Object obj = getSpecifiedValue(name);
        if (obj == CssName.UNSET)
            return defaultValue;
        // The flag tells an explicit inherit apart from a missing value. A missing value skips
        // inheritance for non-inheritable properties, while an explicit inherit forces it even for
        // them.
        boolean explicitInherit = obj != null && obj == CssName.INHERIT;
        if (obj != null && !explicitInherit)
            return obj;

        if(obj == null) {
            // in case of inline-element try to ask parent
            ElementNode savedOwner = owner;
            // Only a missing value reaches here. An inline element inside an inline parent takes
            // whatever border property its parent resolves, recursively up the inline chain, and a
            // null from the parent becomes the default. The owner field is put back afterwards, so
            // this style still points at its own element.
            if(owner != null && owner.getParent() != null && name.startsWith("border") && isInline() && owner.getParent().isInline()) {
                owner = savedOwner;
                obj = owner.getParent().getStyle().getValueOrDefault(name, defaultValue);
                owner = savedOwner;
                if(obj == null) 
                   return defaultValue;
                else 
                    return obj;
            }
            owner = savedOwner;
        }

        // Owner-less styles, roots, and non-inheritable properties without an explicit inherit
        // stop here with the default.
        if (owner == null || owner.getParent() == null || (!explicitInherit && !isInheritable(name)))
            return defaultValue;
        // Stops an element that is its own parent from recursing without end.
        if(owner != null && owner == owner.getParent())
            return defaultValue;
        // The body box does not take text-align from above it, so alignment lookups start fresh at
        // the body.
        if (owner instanceof com.melvatro.html.doc.elements.BodyBox && "text-align".equals(name))
            return defaultValue;
        // The parent's getValue runs this same method, so the walk continues up the tree until it
        // finds a value or reaches the root. The parent is asked with no default, so when nothing
        // up the chain has the value the result is null rather than defaultValue.
        Object res = owner.getParent().getStyle().getValue(name);
        // A relative font-size found on the parent is not passed down as a bare factor. The
        // default is returned instead, and getFontSize computes sizes through the parent chain
        // itself.
        if(res instanceof Unit && name == "font-size" && ((Unit)res).isRelative()) {
            return defaultValue;
        }
        return res; 
    }

    /**
     * A non-identifier value is turned into a name by its text.
     */
    public CssIdentifier getIdentifier(String key) {
        // Inherited values count too. A non-identifier value such as a String "center" is looked
        // up with CssName.forName on its text.
        Object obj = getValue(key);
        if (obj == null)
            return null;
        if (obj instanceof CssIdentifier)
            return (CssIdentifier)obj;
        else
            return CssName.forName(obj.toString());
    }

    /**
     * CssName and String values come back as names. Any other kind, such as a Unit, is logged and
     * reported as CssName.INVALID rather than null, so null still means the property was found
     * nowhere up the chain.
     */
    public CssName getKeyword(String key) {
        Object obj = getValue(key);
        if (obj == null)
            return null;
        if (obj instanceof CssName) {
            return (CssName)obj;
        } else if (obj instanceof String) {
            return CssName.forName((String)obj);
        } else {
            log(256, "ERROR: returned not CSSName for " + key);
            return CssName.INVALID;
        }
    }

    /**
     * Reads this element's declarations only, with no inheritance; a missing value gives the
     * default.
     */
    public String getSpecifiedStringOr(String key, String defaultValue) {
        Object obj = getSpecifiedValue(key);
        if (obj == null || obj == "undefined") 
            return defaultValue;
        return obj.toString();
    }

    public String getString(String key, String defaultValue) {
        return getStringOr(key, defaultValue);
    }

    /**
     * Like getSpecifiedStringOr but through getValue, so inherited values count; getString is a
     * second name for it.
     */
    public String getStringOr(String key, String defaultValue) {
        Object obj = getValue(key);
        if (obj == null || obj == "undefined")
            return defaultValue;
        return obj.toString();
    }

    /**
     * getUnitOr("flex-shrink", 1) gives a fixed unit of 1 when nothing is declared or inherited. A
     * value that getUnit can place, even auto or normal, is kept. A value getUnit cannot convert
     * also comes back as UNDEFINED and so gets the default.
     */
    public Unit getUnitOr(String key, int defaultFixedValue) {
        Unit unit = getUnit(key);
        return unit == Unit.UNDEFINED ? Unit.fixed(defaultFixedValue) : unit;
    }

    /**
     * Normalises a value into a Unit. Integers become fixed units, Units pass through, and the
     * keywords normal, auto and content map to their Unit constants. A missing value gives
     * UNDEFINED, and so does any other kind, after a warning through the owner's document logger;
     * that path needs a non-null owner.
     */
    public Unit getUnit(String key) {
        Object obj = getValue(key);
        if (obj == null)
            return Unit.UNDEFINED;
        if (obj instanceof Integer) {
            return Unit.of(Unit.Type.Fixed, ((Integer) obj).intValue());
        } else if (obj instanceof Unit)
            return (Unit)obj;

        if(obj instanceof CssName) {
            if(CssName.NORMAL == obj)
                return Unit.NORMAL;
            if(CssName.AUTO == obj)
                return Unit.AUTO;
            if(CssName.CONTENT == obj)
                return Unit.CONTENT;
        }

        owner.getDocument().getLogger().log(256, "WARNING: unexpected CSS value " + obj.toString() + " for " + key);
        return Unit.UNDEFINED;
    }

    /**
     * The Unit is returned as it is, typed as a Length.
     */
    public Length getLength(String key) {
        return getUnit(key);
    }

    /**
     * Returns value for key only if it is declared in document,
     * null in other case.
     */
    public Unit getUnitOrNull(String key) {
        // Unlike getUnit, there is no keyword mapping and no inheritance. A declared keyword such
        // as auto is logged as an error and yields null, just like an absent value.
        Object obj = getSpecifiedValue(key);
        if (obj == null)
            return null;
        if (obj instanceof Integer) {
            return Unit.of(Unit.Type.Fixed, ((Integer) obj).intValue());
        } else if (obj instanceof Unit)
            return (Unit)obj;
        else {
            owner.getDocument().getLogger().log(256, "ERROR: returned not CSSName for " + key);
            return null;
        }
    }

    /**
     * Reads declared values only. An absent or non-numeric value gives 0; a Unit is converted with
     * a factor of 1 against the owner.
     */
    public int getSpecifiedInt(String key) {
        Object obj = getSpecifiedValue(key);
        if (obj == null)
            return 0;
        if (obj instanceof Integer)
            return ((Integer) obj).intValue();
        else if (obj instanceof Unit) {
            return ((Unit)obj).toInt(1.0f, this.owner);
        }
        return 0;
    }

    /**
     * The first lookup already inherits where getValueOrDefault allows. The extra branch runs only
     * when that lookup yields null, for example when def is null or nothing up the chain had the
     * value. In that case alwaysInherit forces a walk up the parents even for non-inheritable
     * properties.
     */
    public Color2 getColor(String name, Color2 def, boolean alwaysInherit) {
        Object obj = getValueOrDefault(name, def);
        if (obj == null) {
            if (owner != null && owner.getParent() != null && (isInheritable(name) || alwaysInherit))
                return owner.getParent().getStyle().getColor(name, def, alwaysInherit);
            else
                return def;
        }
        else if (obj instanceof Color2)
            return (Color2)obj;
        else if (obj instanceof Color) {
            Color col = (Color) obj;
            return new Color2(col.getRed(), col.getGreen(), col.getBlue(), col.getAlpha());
        } else if (CssName.TRANSPARENT == obj) {
            // transparent becomes all-zero RGBA, and java.awt.Color values are rewrapped with all
            // four channels kept. none and any unrecognised value fall back to def.
            return new Color2(0, 0, 0, 0);
        } else if (CssName.NONE == obj)
            return def;
        else
            return def;
    }

    public Color2 getColor(String name, Color2 def) {
        return getColor(name, def, false);
    }

    /**
     * Same conversions as getColor, but with no extra walk to the parents beyond what
     * getValueOrDefault already does.
     */
    public Color2 getColorOr(String key, Color2 defaultValue) {
        Object obj = getValueOrDefault(key, defaultValue);
        if (obj == null)
            return defaultValue;
        else if (obj instanceof Color2)
            return (Color2)obj;
        else if (obj instanceof Color) {
            Color col = (Color) obj;
            return new Color2(col.getRed(), col.getGreen(), col.getBlue(), col.getAlpha());
        } else if (CssName.TRANSPARENT == obj) {
            return new Color2(0, 0, 0, 0);
        } else if (CssName.NONE == obj)
            return defaultValue;
        else
            return defaultValue;
    }

    /**
     * Returns null if the value is 'none'
     */
    public Color2 getColorOrNull(String key, Color2 defaultValue) {
        // The declared value comes first. A missing one is taken from the parent only when both
        // this element and its parent are inline, recursively; otherwise the default is returned.
        // The default also covers unrecognised value kinds.
        Object obj = getSpecifiedValue(key);

        if (obj == null) {
            // in case of inline-element try to ask parent
            ElementNode savedOwner = owner;
            if(owner == null || owner.getParent() == null || !isInline() || !owner.getParent().isInline()) {
                owner = savedOwner;
                return defaultValue;
            }
            owner = savedOwner;
            obj = owner.getParent().getStyle().getColorOrNull(key, defaultValue);
            owner = savedOwner;
            if(obj == null)
                 return defaultValue;
        }

        if (obj instanceof Color2)
            return (Color2)obj;
        else if (obj instanceof Color) {
            Color col = (Color) obj;
            return new Color2(col.getRed(), col.getGreen(), col.getBlue(), col.getAlpha());
        } else if (CssName.TRANSPARENT == obj) {
            return new Color2(0, 0, 0, 0);
        } else if (CssName.NONE == obj)
            return null;
        else
            return defaultValue;
    }

    /**
     * A declared String, CssName or CssLiteral becomes a one-element array. A stored String[] is
     * returned as the same array held in the map. Other kinds give null without consulting the
     * parent. Missing or inherit values go to the parent only for inheritable properties or an
     * explicit inherit.
     */
    public String[] getStrings(String name) {
        Object obj = getSpecifiedValue(name);
        // inheritance is ONLY allowed or explicit only
        boolean explicitInherit = obj != null && obj == CssName.INHERIT;
        if (obj != null && !explicitInherit) {
            if (obj instanceof String)
                return new String[] {(String)obj};
            else if (obj instanceof CssName || obj instanceof CssLiteral)
                return new String[] {obj.toString()};
            else if (obj instanceof String[])
                return (String[]) obj;
            else
                return null;
         } 
        if (owner != null && owner.getParent() != null && (isInheritable(name) || explicitInherit))
            return owner.getParent().getStyle().getStrings(name);
        else 
            return null;
    }

    /**
     * getInt and getIntValue both delegate to getIntOr unchanged.
     */
    public int getInt(String key, int defaultValue) {
        return getIntOr(key, defaultValue);
    }

    public int getIntValue(String key, int defaultValue) {
        return getIntOr(key, defaultValue);
    }

    /**
     * Integers are returned directly, so a stored 12 gives 12. Relative and unresolved units give
     * the default, and absolute units are converted with a factor of 1 against the owner. Keywords
     * and other kinds also fall back to the default.
     */
    public int getIntOr(String key, int defaultValue) {
        Object obj = getValue(key);
        if (obj == null || obj == Unit.UNDEFINED)
            return defaultValue;
        if (obj instanceof Integer)
            return ((Integer) obj).intValue();
        else if (obj instanceof Unit) {
            Unit unit = (Unit) obj;
            if (unit.isRelative() || unit.isUnresolved())
                return defaultValue;
            return unit.toInt(1f, owner);
        } else
            return defaultValue;
    }

    /**
     * Accepts Integer, Float, Double and CssNumber directly, and converts absolute Units with
     * toFloat using a factor of 1. Relative units give the default, and getIntOr additionally
     * rejects unresolved units, which this method does not test for.
     */
    public float getFloatOr(String key, float defaultValue) {
        Object obj = getValue(key);
        if (obj == null || obj == Unit.UNDEFINED)
            return defaultValue;
        if (obj instanceof Integer)
            return ((Integer)obj).intValue();
        else if (obj instanceof Float)
            return ((Float)obj).floatValue();
        else if (obj instanceof Double)
            return ((Double)obj).floatValue();
        else if (obj instanceof CssNumber)
            return (float)((CssNumber)obj).getValue();
        else if (obj instanceof Unit) {
            Unit unit = (Unit) obj;
            if (unit.isRelative())
                return defaultValue;
            return unit.toFloat(1f, owner);
        } else
            return defaultValue;
    }


    /**
     * A missing or inherit value is asked of the parent element, stopping with Unset at the body
     * box, at a root, or at a self-parent. middle is read as Center, and unrecognised keywords
     * give Unset.
     */
    public TextAlign getTextAlign() {
        Object obj = getSpecifiedValue("text-align");

        boolean explicitInherit = obj != null && obj == CssName.INHERIT;
        if (obj == null || explicitInherit) {
            if (owner == null || owner.getParent() == null || owner == owner.getParent() || owner instanceof com.melvatro.html.doc.elements.BodyBox)
                return TextAlign.Unset;
            else {
                ElementNode savedOwner = owner;
                TextAlign  res = owner.getParent().getTextAlign();
                owner = savedOwner;
                return res;
            }
        } else if (obj != null) {
            if (CssName.UNSET == obj)
                return TextAlign.Unset;
            else if (CssName.START == obj)
                return TextAlign.Start;
            else if (CssName.END == obj)
                return TextAlign.End;
            else if (CssName.LEFT == obj)
                return TextAlign.Left;
            else if (CssName.RIGHT == obj)
                return TextAlign.Right;
            else if (CssName.CENTER == obj)
                return TextAlign.Center;
            else if (CssName.MIDDLE == obj)
                return TextAlign.Center;
            else if (CssName.JUSTIFY == obj)
                return TextAlign.Justify;
            else if (CssName.MATCH_PARENT == obj)
                return TextAlign.MatchParent;
            else 
                return TextAlign.Unset;
        } else
            return TextAlign.Unset;
    }

    /**
     * nowrap is matched by its text while the other keywords are matched by identity with CssName
     * constants. Anything unrecognised gives Normal, and so does the body or a root with nothing
     * declared. Missing values are otherwise taken from the parent element.
     */
    public WhiteSpace getWhiteSpace() {
        Object obj = getSpecifiedValue("white-space");
        boolean explicitInherit = obj != null && obj == CssName.INHERIT;
        if (obj == null || explicitInherit) {
            if (owner == null || owner.getParent() == null || owner == owner.getParent() || owner instanceof com.melvatro.html.doc.elements.BodyBox)
                return WhiteSpace.Normal;
            else {
                ElementNode savedOwner = owner;
                WhiteSpace  res = owner.getParent().getWhiteSpace();
                owner = savedOwner;
                return res;
            }
        } else if (obj != null) {
            String cssName = obj.toString();
            if (CssName.PRE == obj)
                return WhiteSpace.Pre;
            else if ("nowrap".equals(cssName))
                return WhiteSpace.Nowrap;
            else if (CssName.PRE_WRAP == obj)
                return WhiteSpace.PreWrap;
            else if (CssName.PRE_LINE == obj)
                return WhiteSpace.PreLine;
            else if (CssName.BREAK_SPACES == obj)
                return WhiteSpace.BreakSpaces;
            else 
                return WhiteSpace.Normal;
        } else
            return WhiteSpace.Normal;
    }

    /**
     * A missing float is None at once, because the !explicitInherit test in the condition stops
     * inheritance. Only an explicit inherit asks the parent element.
     */
    public FloatSide getFloat() {
        Object obj = getSpecifiedValue("float");
        boolean explicitInherit = obj != null && obj == CssName.INHERIT;
        if (obj == null || explicitInherit) {
            if (owner == null || owner.getParent() == null || !explicitInherit || (owner != null && owner == owner.getParent()) || owner instanceof com.melvatro.html.doc.elements.BodyBox)
                return FloatSide.None;
            else {
                ElementNode savedOwner = owner;
                FloatSide  res = owner.getParent().getFloat();
                owner = savedOwner;
                return res;
            }
        } else if (obj != null) {
            if (CssName.NONE == obj)
                return FloatSide.None;
            else if (CssName.LEFT == obj)
                return FloatSide.Left;
            else if (CssName.RIGHT == obj)
                return FloatSide.Right;
            else if (CssName.INLINE_START == obj)
                return FloatSide.InlineStart;
            else if (CssName.INLINE_END == obj)
                return FloatSide.InlineEnd;
            else
                return FloatSide.None;
        } else
            return FloatSide.None;
    }

    /**
     * Asks the owner element rather than this style, so an owner is required. Every side except
     * None counts as floated.
     */
    public boolean isFloated() {
        FloatSide floatSide = owner.getFloat();
        if(floatSide == FloatSide.Left || floatSide == FloatSide.Right)
            return true;
        else if(floatSide == FloatSide.InlineStart)
            return true;
        else if(floatSide == FloatSide.InlineEnd)
            return true;
        else
            return false;
    }


    // returns a sums of 1=under, 2=strike, 4=over
    public int getTextDecoration() {
        // The main text-decoration entry and the three per-line entries are combined, each flag
        // added at most once. underline in text-decoration plus line-through in text-decoration-s
        // gives 1 + 2 = 3.
        int decorations = 0;
        Object obj = getSpecifiedValue("text-decoration");
        Object ud = getSpecifiedValue("text-decoration-u");
        Object st = getSpecifiedValue("text-decoration-s");
        Object ov = getSpecifiedValue("text-decoration-o");
        // The value comes from the parent element only when nothing at all is declared here; the
        // split entries may still be inherit. Any declaration here, even one matching no flag,
        // stops inheritance, so text-decoration: none gives 0.
        if(obj == null && (ud == null || ud == CssName.INHERIT) && (st == null || st == CssName.INHERIT) && (ov == null || ov == CssName.INHERIT)) {
            // inherit also here!
            if (owner != null && owner.getParent() != null && owner != owner.getParent() && !(owner instanceof com.melvatro.html.doc.elements.BodyBox)) {
                ElementNode savedOwner = owner;
                int  res = owner.getParent().getTextDecoration();
                owner = savedOwner;
                return res;
            }
            return decorations;
        }
        if(CssName.UNDERLINE == ud || CssName.UNDERLINE == obj)
            decorations = decorations + 1; // underline
        if(CssName.LINE_THROUGH == st || CssName.LINE_THROUGH == obj)
            decorations = decorations + 2; // strike
        if(CssName.OVERLINE == ov || CssName.OVERLINE == obj)
            decorations = decorations + 4; // over
        return decorations;
    }

    /**
     * Reads the declared writing-mode text case-insensitively, with no inheritance. It is separate
     * from getWritingMode, which compares CssName constants.
     */
    public boolean isVerticalWriting() {
        Object wm = getSpecifiedValue("writing-mode");

        String cssValue = null;
        if (wm != null)
            cssValue = wm.toString();

        if("tb-rl".equalsIgnoreCase(cssValue) ||
           "vertical-lr".equalsIgnoreCase(cssValue) ||
           "vertical-rl".equalsIgnoreCase(cssValue))
            return true;
        else
           return false;
    }

    /**
     * Missing or inherit values come from the parent element, stopping with null at the body, a
     * root or a self-parent. The result is the value's text, such as "uppercase".
     */
    public String getTextTransform() {
        Object obj = getSpecifiedValue("text-transform");
        if (obj == null || obj == CssName.INHERIT) {
            if (owner == null || owner.getParent() == null || owner == owner.getParent() || owner instanceof com.melvatro.html.doc.elements.BodyBox)
                return null;
            else {
                ElementNode savedOwner = owner;
                obj = owner.getParent().getTextTransform();
                owner = savedOwner;
            }
        }
        if(obj != null)
            return obj.toString();
        return null;
    }

    /**
     * Same resolution as getTextTransform, applied to word-break.
     */
    public String getWordBreak() {
        Object ret = getSpecifiedValue("word-break");
        if (ret == null || ret == CssName.INHERIT) {
            if (owner == null || owner.getParent() == null || owner == owner.getParent() || owner instanceof com.melvatro.html.doc.elements.BodyBox)
                return null;
            else {
                ElementNode savedOwner = owner;
                ret = owner.getParent().getWordBreak();
                owner = savedOwner;
            }
        }
        if(ret != null)
            return ret.toString();
        return null;
    }

    /**
     * Returns pixels. With no line-height, the owner's font metrics give max ascent plus max
     * descent, or 1.2 times the font size when there are no metrics. normal gives 1.2 times the
     * font size. Percent and relative values multiply the font size, so 1.5 at 16px gives 24.
     * Context-bound units are converted against the owner, and plain values are returned as they
     * are.
     */
    public float getLineHeight() {
        float fontSize = owner.getFontSize();
        float typicalDefault = 1.2f * fontSize;
        Unit height = getUnit("line-height");
        if (height == null || height == Unit.UNDEFINED) {
            if (owner == null)
                return typicalDefault;
            ElementNode savedOwner = owner;
                FontHolder fontHolder = owner.getFontHolder();
            owner = savedOwner;
            if(fontHolder != null && fontHolder.getFontMetrics() != null) {
                return fontHolder.getFontMetrics().getMaxAscent() + fontHolder.getFontMetrics().getMaxDescent();
            }
            return typicalDefault;
        } else if(height == Unit.NORMAL)
            return 1.2f * fontSize; // 'normal'
        else if (height.isPercent()) {
            return height.getValue() * fontSize;
        } else if (height.isRelative()) {
            return height.getValue() * fontSize;
        } else if (height.needsContext()) {
            return height.toFloat(1.0f, owner);
        } else
            return height.getValue();
    }

    /**
     * Returns the Unit rather than pixels. Integers become fixed units, and normal, auto and
     * content become their Unit constants. A missing or inherit value comes from the parent
     * element, with NORMAL at the root; this path needs an owner. Any keyword still left
     * afterwards ends up as NORMAL.
     */
    public Unit getLineHeightValue() {
        Object obj =  getSpecifiedValue("line-height");
        if (obj instanceof Integer) {
            obj = Unit.of(Unit.Type.Fixed, ((Integer) obj).intValue());
        }
        if(obj instanceof CssName) {
            if(CssName.NORMAL == obj)
                obj = Unit.NORMAL;
            if(CssName.AUTO == obj)
                obj = Unit.AUTO;
            if(CssName.CONTENT == obj)
                obj = Unit.CONTENT;
        }
        if (obj == null || obj == CssName.INHERIT || obj == Unit.UNDEFINED) {
            if (owner.getParent() == null || owner == owner.getParent())
                return Unit.NORMAL;
            ElementNode savedOwner = owner;
            obj =  owner.getParent().getLineHeightValue();
            owner = savedOwner;
        }
        if(obj instanceof CssName)
            obj = Unit.NORMAL;
        if(obj == null)
            obj = Unit.UNDEFINED;
        return (Unit)obj;
    }

    /**
     * Resolves the parent's size first, recursively, falling back to DEFAULT_FONT_SIZE at the
     * root. It then applies this element's declared font-size only, or returns the parent's size
     * when nothing is declared. Percent and relative values scale the parent's size, root-relative
     * ones scale the owner's root size, and others convert directly. A relative 0.5 under a 20px
     * parent gives 10.
     */
    public float getFontSize() {
        float parentsFontSize = DEFAULT_FONT_SIZE;
        // extensions using relative units must look on font size of parent
        ElementNode savedOwner = owner;
        // The parent is always resolved first, even when this element declares an absolute size,
        // so each call walks the whole ancestor chain.
        if(owner != null && owner.getParent() != null)
            parentsFontSize =  owner.getParent().getFontSize();
        owner = savedOwner;
        Unit height = getUnitOrNull("font-size");
        if (height == null)
            return parentsFontSize;
        float ret;
        if(height.isPercent() || height.isRelative()) {
            // relative to the parent's font size
            ret = height.getValue() * parentsFontSize;
        } else if(height.isRootRelative()) {
            // relative to the root font size
            ret = height.getValue() * owner.getRootFontSize();
        } else if (height.isRelative()) {
            ret =  height.getValue() * parentsFontSize;
        } else if (height.needsContext()) {
            ret =  height.toFloat(1.0f, owner);
        } else
            ret =  height.getValue();
        return ret;
    }

    /**
     * Maps a border style name to a code, compared case-insensitively with inheritance applied:
     * dotted gives 1, dashed 2, double -1, and anything else or absent 0.
     */
    protected int getBorderStyleCode(String borderStyleName) {
        String style = getStringOr(borderStyleName, null);
        if (style != null) {
            if ("dotted".equalsIgnoreCase(style))
                return 1;
            else if ("dashed".equalsIgnoreCase(style))
                return 2;
            else if ("double".equalsIgnoreCase(style))
                return -1;
            else
                return 0;
        } else
            return 0;
    }


    /**
     * Counts relative, fixed and sticky but not absolute, which isPositionAbsolute reports. Going
     * through getIdentifier lets an identity test against the CssName constants work even for
     * String values.
     */
    public boolean isPositioned() {
    Object pos = getIdentifier("position");
        return pos == CssName.RELATIVE || pos == CssName.FIXED || pos == CssName.STICKY;
    }

    /**
     * When the owner's document has bidi disabled, the answer is false straight away. Only the
     * exact rtl keyword gives true. A missing or inherit value is taken from the parent element,
     * and with no usable parent the answer is false.
     */
    public boolean isDirectionRtl() {
        if (owner != null && !owner.getDocument().isBidiEnabled())
            return false;

        Object dir = getSpecifiedValue("direction");
        if (dir != null && dir != CssName.INHERIT) { // not rtl if 'ltr' or anything different to 'rtl'
            if(CssName.RTL == dir) // 'rtl'
                return true;
            else
                return false;
        } else if (owner != null && owner.getParent() != null && owner != owner.getParent()) { // inherit from parent
            ElementNode savedOwner = owner;
            boolean isRtl =  owner.getParent().isDirectionRtl();
            owner = savedOwner;
            return isRtl;
        } // default value 'ltr'
       return false;
    }

    /**
     * isRtl, isRtlDirection and isRightToLeft all answer the same as isDirectionRtl.
     */
    public boolean isRtl() {
        return isDirectionRtl();
    }

    public boolean isRtlDirection() {
        return isDirectionRtl();
    }

    /** True when position is static (none of relative, fixed, sticky, absolute). */
    public boolean isStatic() {
        return !isPositioned() && !isPositionAbsolute();
    }

    public boolean isPositionAbsolute() {
        Object pos = getIdentifier("position");
        return pos == CssName.ABSOLUTE;
    }
      
    public CssIdentifier getAlign() {
         return getIdentifier("align");
    }
  
    /**
     * text-align is read here through getIdentifier, with the inheritance that getValue applies,
     * rather than the parent-element walk of getTextAlign. Only the exact keyword matches.
     */
    public boolean isTextAlignCenter() {
        return getIdentifier("text-align") == CssName.CENTER;
    }

    public boolean isTextAlignRight() {
        return getIdentifier("text-align") == CssName.RIGHT;
    }

    public boolean isRightToLeft() {
        return isDirectionRtl();
    }

    /**
     * Reads the declared value only, never an inherited one. A multi-word display is reduced to
     * one keyword by substring tests on its text: flex wins over table, which wins over block, and
     * "inline" picks the inline- form. So "inline flex" becomes inline-flex and "block flow"
     * becomes block. A multi-word value with none of those words yields null.
     */
    public CssName getDisplay() {
        Object obj = getSpecifiedValue("display");
        if (obj == null)
            return null;
        CssName cssName = null;
        if(obj instanceof CssName)
            cssName = (CssName)obj;
        else if (obj instanceof String)
            cssName = CssName.forName((String)obj);
        else if (obj instanceof CssMultiName) {
            CssMultiName multiName = (CssMultiName) obj;
            if(multiName.size() > 0) { // should be at least 1
                String namesString = obj.toString();
                boolean stringContainsBlock = namesString.contains("block");
                boolean stringContainsTable = namesString.contains("table");
                boolean stringContainsFlex = namesString.contains("flex");

                if (namesString.contains("inline")) {
                    if(stringContainsFlex)
                        cssName =  CssName.forName("inline-flex");
                    else if(stringContainsTable)
                        cssName =  CssName.forName("inline-table");
                    else if(stringContainsBlock)
                        cssName =  CssName.forName("inline-block");
                } else {
                    if(stringContainsFlex)
                        cssName = CssName.forName("flex");
                    else if(stringContainsTable)
                        cssName =  CssName.forName("table");
                    else if(stringContainsBlock)
                        cssName =  CssName.forName("block");
                }
            }
        }
        return cssName;
    }

    // (this method will return 'true' for list-item too, and when no display is given)
    public boolean isInline() {
        // inline-table is not in the list, so it counts as not inline.
        CssName display = getDisplay();
        if (display == null ||
            display == CssName.INLINE ||
            display == CssName.INLINE_BLOCK ||
            display == CssName.LIST_ITEM ||
            display == CssName.INLINE_FLEX) /*inline-flex*/ {
            return true;
        } else{
            return false;
        }
     } 
     
    /**
     * Only flex-direction is consulted; wrap-reverse does not count as reverse here.
     */
    public boolean isReverseFlow () {
        return getFlexDirection() == FlexDirection.FlowRowReverse || getFlexDirection() == FlexDirection.FlowColumnReverse;
    }

    public Unit getHeight() {
        return getUnit("height");
    }

    public Unit getWidth() {
        return getUnit("width");
    }

    /**
     * The four default hooks return UNDEFINED whatever style is passed in.
     */
    public Unit getDefaultSize(CssStyle style) {
        return Unit.UNDEFINED;
    }
    public Unit getDefaultMin(CssStyle style) {
        return Unit.UNDEFINED;
    }
    public Unit getDefaultMax(CssStyle style) {
        return Unit.UNDEFINED;
    }
    public Unit getDefaultLimit(CssStyle style) {
        return Unit.UNDEFINED;
    }

    /**
     * True when any of the four margins fails isSpecified, so one unspecified side is enough.
     */
    public boolean hasAutoMargin() {
        return !getMarginLeft().isSpecified() || !getMarginRight().isSpecified()
               ||
               !getMarginTop().isSpecified()  || !getMarginBottom().isSpecified();
    }

    public CssIdentifier getBoxSizing() {
        return getIdentifier("box-sizing");
    }

    /**
     * Resolves the box-align property.
     */
    public BoxAlign getBoxAlign() {
        // A missing value, stretch and unrecognised keywords all give BSTRETCH. inherit copies the
        // parent style's answer and needs a parent.
        CssIdentifier alignment = getIdentifier("box-align");
        if (alignment == null || CssName.STRETCH == alignment)
            return BoxAlign.BSTRETCH;
        else if (CssName.START == alignment) // 'start':
            return BoxAlign.BSTART;
        else if (CssName.CENTER == alignment) // 'center':
            return BoxAlign.BCENTER;
        else if (CssName.END == alignment) // 'end':
            return BoxAlign.BEND;
        else if (CssName.BASELINE == alignment) // 'baseline':
            return BoxAlign.BBASELINE;
        else if (CssName.INHERIT == alignment) {// 'inherit':
            // in case of inherit we'll take the value from owner's parent
            ElementNode savedOwner = owner;
            BoxAlign  res =  owner.getParent().getStyle().getBoxAlign();
            owner = savedOwner;
            return res;
        }
        return BoxAlign.BSTRETCH;
    }

    /**
     * Resolves the box-orient property.
      */
    public BoxOrient getBoxOrient() {
        // initial, inline-axis, missing and unrecognised values are all HORIZONTAL; only vertical
        // gives VERTICAL, and inherit copies the parent style's answer.
        CssIdentifier orient = getIdentifier("box-orient");
        if (orient == null || CssName.INITIAL == orient) {
            return BoxOrient.HORIZONTAL;
        } else if (CssName.VERTICAL == orient) // 'vertical':
                return BoxOrient.VERTICAL;
        else if (CssName.INLINE_AXIS == orient)
            return BoxOrient.HORIZONTAL;
        else if (CssName.HORIZONTAL == orient) // 'horizontal':
            return BoxOrient.HORIZONTAL;
        else if (CssName.INHERIT == orient) { // 'inherit':
            // in case of inherit we'll take the value from owner's parent
            ElementNode savedOwner = owner;
            BoxOrient  res = owner.getParent().getStyle().getBoxOrient();
            owner = savedOwner;
            return res;
        }
        return BoxOrient.HORIZONTAL;
    }

    /**
     * Reversed means the right-to-left or bottom-to-top members of getWritingMode's result.
     */
    public boolean isReversedWritingMode() {
        WritingMode writingMode = getWritingMode();
        return writingMode == WritingMode.RightToLeftWritingMode || writingMode == WritingMode.BottomToTopWritingMode;
    }

    public Unit getMaxWidth() {
        return getUnit("max-width");
    }

    public Unit getMaxHeight() {
        return getUnit("max-height");
    }

    public Unit getMinHeight() {
        return getUnit("min-height");
    }

    public Unit getMinWidth() {
        return getUnit("min-width");
    }

    /**
     * The size, margin and offset getters go through getUnit, so inherited values, keywords and
     * missing values arrive already normalised, with UNDEFINED for absence.
     */
    public Unit getMarginTop() {
        return getUnit("margin-top");
    }

    public Unit getMarginLeft() {
        return getUnit("margin-left");
    }

    public Unit getMarginBottom() {
        return getUnit("margin-bottom");
    }

    public Unit getMarginRight() {
        return getUnit("margin-right");
    }

    /**
     * The logical left and right margins read the physical sides directly; neither writing mode
     * nor direction is applied.
     */
    public Unit getMarginLeftLogical() {
        return getUnit("margin-left");
    }

    public Unit getMarginRightLogical() {
        return getUnit("margin-right");
    }

    /**
     * Horizontal writing gives width as the inline size and height otherwise.
     */
    public Unit getInlineSize() {
        return isHorizontal() ? getWidth() : getHeight();
    }

    /**
     * Block size is the other axis: height when horizontal, width otherwise. The min and max
     * variants below swap the same way.
     */
    public Unit getBlockSize() {
        return isHorizontal() ? getHeight() : getWidth();
    }

    public Unit getInlineMin() {
        return isHorizontal() ? getMinWidth() : getMinHeight();
    }

    public Unit getInlineMax() {
        return isHorizontal() ? getMaxWidth() : getMaxHeight();
    }

    public Unit getBlockMin() {
        return isHorizontal() ? getMinHeight() : getMinWidth();
    }

    public Unit getBlockMax() {
        return isHorizontal() ? getMaxHeight() : getMaxWidth();
    }

    /**
     * Only the four CssName direction constants are recognised; anything else, including a missing
     * value, gives top-to-bottom.
     */
    public WritingMode getWritingMode() {
        CssIdentifier value = getIdentifier("writing-mode");
        if (value == CssName.TOP_TO_BOTTOM)
            return WritingMode.TopToBottomWritingMode;
        else if (value == CssName.BOTTOM_TO_TOP)
            return WritingMode.BottomToTopWritingMode;
        else if (value == CssName.LEFT_TO_RIGHT)
             return WritingMode.LeftToRightWritingMode;
        else if (value == CssName.RIGHT_TO_LEFT)
            return WritingMode.RightToLeftWritingMode;
        else
            return WritingMode.TopToBottomWritingMode;
    }
     
    // <content-position> values for justify-content:
    public ContentPosition getJustifyContent() {
        // stretch and the space-* keywords map to the distribution members. Baseline forms are not
        // recognised, and unknown or missing values give ContentPositionNormal.
        CssIdentifier align = getIdentifier("justify-content");
        if (align == CssName.CENTER)
          return ContentPosition.ContentPositionCenter;
        else if (align == CssName.START)
            return ContentPosition.ContentPositionStart;
        else if (align == CssName.END)
            return ContentPosition.ContentPositionEnd;
        else if (align == CssName.LEFT)
            return ContentPosition.ContentPositionLeft;
        else if (align == CssName.RIGHT)
            return ContentPosition.ContentPositionRight;
        else if (align == CssName.FLEX_START)
            return ContentPosition.ContentPositionFlexStart;
        else if (align == CssName.FLEX_END)
            return ContentPosition.ContentPositionFlexEnd;
        else if (align == CssName.STRETCH)
            return ContentPosition.ContentDistributionStretch;
        else if (align == CssName.SPACE_BETWEEN)
            return ContentPosition.ContentDistributionSpaceBetween;
        else if (align == CssName.SPACE_AROUND)
            return ContentPosition.ContentDistributionSpaceAround;
        else if (align == CssName.SPACE_EVENLY)
            return ContentPosition.ContentDistributionSpaceEvenly;
        else
            return ContentPosition.ContentPositionNormal;
    }

    public Unit getFlexBasis() {
        return getUnit("flex-basis");
    }
    /**
     * Missing and unrecognised values fall back to no-wrap, the same answer as an explicit nowrap.
     */
    public FlexWrap getFlexWrap() {
        CssIdentifier flexWrap = getIdentifier("flex-wrap");
        if(flexWrap == CssName.NOWRAP)
            return FlexWrap.FlexNoWrap;
        else if(flexWrap == CssName.WRAP)
            return FlexWrap.FlexWrap;
        else if(flexWrap == CssName.WRAP_REVERSE)
            return FlexWrap.FlexWrapReverse;
        else
        return FlexWrap.FlexNoWrap;
    }

    /**
     * Missing and unrecognised values fall back to row.
     */
    public FlexDirection getFlexDirection() {
        CssIdentifier flexDirection = getIdentifier("flex-direction");
        if(flexDirection == CssName.ROW)
            return FlexDirection.FlowRow;
        else if(flexDirection == CssName.ROW_REVERSE)
            return FlexDirection.FlowRowReverse;
        else if(flexDirection == CssName.COLUMN)
            return FlexDirection.FlowColumn;
        else if(flexDirection == CssName.COLUMN_REVERSE)
            return FlexDirection.FlowColumnReverse;
        else
            return FlexDirection.FlowRow;
    }

    public boolean isColumn() {
        return isColumnFlex();
    }

    /** A fixed width, or 0 when the width is unset or relative. */
    public float getIntrinsicWidth() {
        // A fixed width of 200 gives 200; percent, relative and unspecified widths give 0.
        Unit width = getWidth();
        return width.isSpecified() && !width.isPercent() && !width.isRelative() ? width.toFloat(1f, owner) : 0f;
    }

    public boolean isColumnFlex() {
        FlexDirection flexDirection = getFlexDirection();
        return flexDirection == FlexDirection.FlowColumn || flexDirection == FlexDirection.FlowColumnReverse;
    }

    public Unit getFlexGrow() {
        return getUnit("flex-grow");
    }
    public Unit getFlexShrink() {
        // Defaults to a fixed 1 when nothing is found, while getFlexGrow stays UNDEFINED in that
        // case.
        return getUnitOr("flex-shrink", 1);
    }
    /**
     * Both axes read the single overflow property. Only hidden is told apart; every other value,
     * including scroll and auto, is treated as visible.
     */
    public Overflow getOverflowX() {
        String overflow = getStringOr("overflow", "visible");
        if("hidden".equals(overflow))
            return Overflow.OHIDDEN;
        else
            return Overflow.OVISIBLE;
    }
    public Overflow getOverflowY() {
        String overflow = getStringOr("overflow", "visible");
        if("hidden".equals(overflow))
            return Overflow.OHIDDEN;
        else
            return Overflow.OVISIBLE;
    }
    /**
     * Counts the LeftToRight and RightToLeft modes as vertical, so the default top-to-bottom mode
     * is horizontal.
     */
    public boolean isVerticalWritingMode(WritingMode writingMode) {
        return writingMode == WritingMode.LeftToRightWritingMode || writingMode == WritingMode.RightToLeftWritingMode;
    }
    public boolean isHorizontalWritingMode(WritingMode writingMode) {
        return !isVerticalWritingMode(writingMode);
    }

    public boolean isHorizontal() {
        return !isVerticalWritingMode(getWritingMode());
    }
    public Unit getLeft() {
        return getUnit("left");
    }
    public Unit getRight() {
        return getUnit("right");
    }
    public Unit getTop() {
        return getUnit("top");
    }
    public Unit getBottom() {
        return getUnit("bottom");
    }

    /**
     * Both opposite offsets must be specified; one side alone does not count.
     */
    public boolean isHorizontallyPositioned() {
        return getLeft().isSpecified()  && getRight().isSpecified();
    }
    public boolean isVerticallyPositioned() {
        return getTop().isSpecified() && getBottom().isSpecified();
    }
    public boolean hasHorizontalMargin() {
        return getMarginLeft().isSpecified() || getMarginRight().isSpecified();
    }

    /**
     * horizontal selects which axis to test, and the other-axis variant swaps the choice.
     */
    public boolean isPositionedInAxis(boolean horizontal) {
        return horizontal ? isHorizontallyPositioned() : isVerticallyPositioned();
    }
    public boolean isPositionedInOtherAxis(boolean horizontal) {
        return horizontal ? isVerticallyPositioned() : isHorizontallyPositioned();
    }

    /**
     * An align-self of auto takes the parent's align-items and needs a parent.
     */
    public ItemPosition resolveAlign(CssStyle child, ItemPosition normalValueBehaviour) {
        // normal, in either place, is replaced by normalValueBehaviour. Under a parent with
        // align-items normal and a stretch behaviour, align-self auto resolves to
        // ItemPositionStretch.
        if(getAlignSelf() == defaultItemPosition())
            return owner.getParent().getStyle().resolveAlignItems(normalValueBehaviour);

        return resolveAlignValue(getAlignSelf(), normalValueBehaviour);
    }

    private ItemPosition resolveAlignValue(ItemPosition value, ItemPosition normalValueBehaviour) {
        // 'normal' is replaced by the given behaviour
        if(value == ItemPosition.ItemPositionNormal)
            value = normalValueBehaviour;
        return value;
    }

    private ItemPosition resolveAlignItems(ItemPosition normalValueBehaviour) {
        return resolveAlignValue(getAlignItems(), normalValueBehaviour);
    }

    /**
     * Lower-cases the text before parsing and defaults to auto. The other item getters default to
     * normal, and this difference is what lets resolveAlign tell auto from normal.
     */
    public ItemPosition getAlignSelf() {
        String value = getStringOr("align-self", "auto").toLowerCase();
        return parseItemPosition(value);
    }

    public ItemPosition getAlignItems() {
        String value = getStringOr("align-items", "normal").toLowerCase();
        return parseItemPosition(value);
    }

    /** justify-content read as an item position, for the flex line distribution. */
    public ItemPosition getJustifyContentItem() {
        return parseItemPosition(getStringOr("justify-content", "normal").toLowerCase());
    }

    public ItemPosition getJustifyItems() {
        String value = getStringOr("justify-items", "normal").toLowerCase();
        return parseItemPosition(value);
    }

    public ItemPosition getAlignContent() {
        String value = getStringOr("align-content", "normal").toLowerCase();
        return parseItemPosition(value);
    }

    /**
     * A missing flex-basis makes the item flexible; otherwise a given width, or else a given
     * min-width, reports whether that unit is a percent.
     */
    public boolean isFlexibleSized() {
        Unit basis = getFlexBasis();
        if (!basis.isSpecified())
            return true;
        // With flex-basis 0 and width 50% the result is true; with a fixed width of 200 it is
        // false.
        Unit width = getUnit("width");
        if(width.isSpecified())
            return width.isPercent();
        Unit minWidth = getUnit("min-width");
        if(minWidth.isSpecified())
            return minWidth.isPercent();
        return false;
    }



    /**
     * Expects lower-case text. Both "baseline" and "first baseline" give ItemPositionBaseline, and
     * unknown text falls back to ItemPositionAuto, so an unrecognised align-items value acts like
     * auto.
     */
    private ItemPosition parseItemPosition(String value) {
        if ("auto".equals(value))
            return ItemPosition.ItemPositionAuto;
        else if ("normal".equals(value))
            return ItemPosition.ItemPositionNormal;
        else if ("stretch".equals(value))
            return ItemPosition.ItemPositionStretch;
        else if ("first baseline".equals(value))
            return ItemPosition.ItemPositionBaseline;
        else if ("last baseline".equals(value))
            return ItemPosition.ItemPositionLastBaseline;
        else if ("center".equals(value))
            return ItemPosition.ItemPositionCenter;
        else if ("start".equals(value))
            return ItemPosition.ItemPositionStart;
        else if ("end".equals(value))
            return ItemPosition.ItemPositionEnd;
        else if ("self-start".equals(value))
            return ItemPosition.ItemPositionSelfStart;
        else if ("self-end".equals(value))
            return ItemPosition.ItemPositionSelfEnd;
        else if ("flex-start".equals(value))
            return ItemPosition.ItemPositionFlexStart;
        else if ("flex-end".equals(value))
            return ItemPosition.ItemPositionFlexEnd;
        else if ("left".equals(value))
            return ItemPosition.ItemPositionLeft;
        else if ("right".equals(value))
            return ItemPosition.ItemPositionRight;
        else if ("space-around".equals(value))
            return ItemPosition.ItemPositionSpaceAround;
        else if ("space-between".equals(value))
            return ItemPosition.ItemPositionSpaceBetween;
        else if ("space-evenly".equals(value))
            return ItemPosition.ItemPositionSpaceEvenly;
        else if ("baseline".equals(value))
            return ItemPosition.ItemPositionBaseline;
        else
            return ItemPosition.ItemPositionAuto;
    }

    /**
     * The align-self value that makes resolveAlign defer to the parent's align-items.
     */
    private ItemPosition defaultItemPosition() {
        return ItemPosition.ItemPositionAuto;
    }

    /** Background colour, or null when there is none or it is fully transparent. */
    public Color2 getBackground() {
        // Compares Color2's alpha field, so transparent, stored as all-zero RGBA, also yields
        // null.
        Color2 color = getColorOr("background-color", null);
        return color == null || color.alpha == 0 ? null : color;
    }

    // The render code reaches the style through views (style, positioning, metrics); all are this style.
    public CssStyle getCssStyle() {
        return this;
    }

    public CssStyle getPositioning() {
        return this;
    }

    public CssStyle getMetrics() {
        return this;
    }

    /** The element's name attribute, or an empty string. */
    public String getName() {
        return getStringOr("name", "");
    }

    /** Width of text in the owner's font, each space counted as spaceWidth. */
    public float measure(String text, float spaceWidth) {
        // Without an owner, a font or font metrics, non-space characters count as 0, so "a b" with
        // spaceWidth 4 measures 4.
        FontHolder font = owner == null ? null : owner.getFontHolder();
        FontMetrics metrics = font == null ? null : font.getFontMetrics();
        float width = 0;
        for (int i = 0; i < text.length(); i++)
            width += text.charAt(i) == ' ' ? spaceWidth : metrics == null ? 0 : metrics.charWidth(text.charAt(i));
        return width;
    }

    /**
     * A class with no members; hasKeywordValue tests computed values against it by class.
     */
    public static class KeywordMarker {
    }
  
    /**
     * Result type of getJustifyContent.
     */
    public enum ContentPosition {
        ContentPositionNormal,
        ContentPositionBaseline,
        ContentPositionLastBaseline,
        ContentPositionCenter,
        ContentPositionStart,
        ContentPositionEnd,
        ContentPositionFlexStart,
        ContentPositionFlexEnd,
        ContentPositionLeft,
        ContentPositionRight,
        ContentDistributionDefault,
        ContentDistributionSpaceBetween,
        ContentDistributionSpaceAround,
        ContentDistributionSpaceEvenly,
        ContentDistributionStretch
    }

    public enum GridSide {
        ColumnStartSide,
        ColumnEndSide,
        RowStartSide,
        RowEndSide
    }

    public enum GridPlacement {
        AutoPosition,
        ExplicitPosition,
        SpanPosition,
        NamedGridAreaPosition
    }

    public enum GridTrackType {
        LengthType,
        FlexType
    }

    public enum TrackSizing {
        LengthTrackSizing,
        MinMaxTrackSizing,
        FitContentTrackSizing
    }

    /**
     * Result type of getBoxAlign, with BSTRETCH as the fallback.
     */
    public enum BoxAlign {
        BSTRETCH,
        BSTART,
        BCENTER,
        BEND,
        BBASELINE
    }

    /**
     * getOverflowX and getOverflowY only ever produce OVISIBLE and OHIDDEN.
     */
    public enum Overflow {
        OVISIBLE,
        OHIDDEN,
        OSCROLL,
        OAUTO,
        OOVERLAY,
        OPAGEDX,
        OPAGEDY
    }

    /**
     * Result type of getBoxOrient.
     */
    public enum BoxOrient {
        HORIZONTAL,
        VERTICAL
    }

    public enum ItemSize {
        MainOrPreferredSize,
        MinSize,
        MaxSize
    }

    /**
     * Produced by getFlexDirection. The Reverse members drive isReverseFlow, and the Column
     * members drive isColumnFlex.
     */
    public enum FlexDirection {
        FlowRow,
        FlowRowReverse,
        FlowColumn,
        FlowColumnReverse
    };

    /**
     * Produced by getFlexWrap, with FlexNoWrap as the fallback.
     */
    public enum FlexWrap {
        FlexNoWrap,
        FlexWrap,
        FlexWrapReverse
    };

    /**
     * Parsed by parseItemPosition from the align-self, align-items, justify-items, align-content
     * and justify-content text.
     */
    public enum ItemPosition {
        ItemPositionAuto,
        ItemPositionNormal,
        ItemPositionStretch,
        ItemPositionBaseline,
        ItemPositionLastBaseline,
        ItemPositionCenter,
        ItemPositionStart,
        ItemPositionEnd,
        ItemPositionSelfStart,
        ItemPositionSelfEnd,
        ItemPositionFlexStart,
        ItemPositionFlexEnd,
        ItemPositionLeft,
        ItemPositionRight,
        ItemPositionSpaceBetween,
        ItemPositionSpaceAround,
        ItemPositionSpaceEvenly
    }

    public enum LinePosition {
        PositionOnContainingLine,
        PositionOfInteriorLineBoxes
    }

    public enum LineOrientation {
        HorizontalLine,
        VerticalLine
    }

    public enum SideType {
        NilSide, // Used to specify cases without a side
        TopSide,
        RightSide,
        BottomSide,
        LeftSide
    }

    public enum LogicalSide {
        BeforeSide,
        EndSide,
        AfterSide,
        StartSide
    }

    public enum OverflowAlignment {
        OverflowAlignmentDefault,
        OverflowAlignmentUnsafe,
        OverflowAlignmentSafe
    }

    public enum MarkMode {
        MarkOnlyThis,
        MarkContainingBlockChain
    }

    /**
     * Produced by getWritingMode. Only LeftToRight and RightToLeft count as vertical in
     * isVerticalWritingMode.
     */
    public enum WritingMode {
        TopToBottomWritingMode,
        BottomToTopWritingMode,
        LeftToRightWritingMode,
        RightToLeftWritingMode
    }

    public enum Direction {
        LTR, // 'ltr'
        RTL // 'rtl'
    }

    public enum RowReverseFlip {
        FlipForRowReverse,
        NoFlipForRowReverse
    }

    public enum Flexibility {
    //flex-grow
        PositiveFlexibility,
    //flex-shrink
        NegativeFlexibility
    }

    public enum InfinityPolicy {
        AllowInfinity,
        ForbidInfinity
    }

    public enum TrackAxis {
        ForColumns,
        ForRows
    }

    public enum IntrinsicPhase {
        ResolveIntrinsicMinimums,
        ResolveContentBasedMinimums,
        ResolveMaxContentMinimums,
        ResolveIntrinsicMaximums,
        ResolveMaxContentMaximums,
        MaximizeTracks
    }

    public enum GridAxis {
        GridAxisStart,
        GridAxisEnd,
        GridAxisCenter
    }

    public enum DefiniteState {
        UntranslatedDefinite,
        TranslatedDefinite,
        Indefinite
    }

    public enum SizingMode {
        TrackSizing,
        IntrinsicSizeComputation
    }

    // Variation of the track sizing algorithm being used
    public enum SizingIteration {
        ColumnSizingFirstIteration,
        RowSizingFirstIteration,
        ColumnSizingSecondIteration,
        RowSizingSecondIteration
    }

    /**
     * Produced by getFloat; isFloated treats every member except None as floating.
     */
    public enum FloatSide {
        None,
        Left,
        Right,
        InlineStart,
        InlineEnd
    }

    /**
     * Unset is also the answer for unknown keywords and for the body or a root with nothing
     * declared.
     */
    public enum TextAlign {
        Unset,
        Start,
        End,
        Left,
        Right,
        Center,
        Justify,
        MatchParent
    }

    /**
     * Normal is also the fallback for unknown keywords and for the body or a root with nothing
     * declared.
     */
    public enum WhiteSpace {
        Normal, // 'normal'
        Nowrap, // 'nowrap'
        Pre, // 'pre'
        PreWrap, // 'pre-wrap'
        PreLine, // 'pre-line',
        BreakSpaces // 'break-spaces'
    }
}
