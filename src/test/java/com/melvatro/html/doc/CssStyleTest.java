/*
 * Unit tests of CssStyle and the values it reads: specified values merged from name-value maps,
 * font sizes and lengths resolved against parent elements, inheritance below the body, text
 * serialisation, equality and ordering, colour lookups, keyword interning and flex alignment.
 * Several tests build a small tree of RootElement, BodyBox and ContainerElement, because relative
 * values only resolve once a style's element sits in a tree. The style helper is the shared way to
 * build a CssStyle from alternating names and values.
 */
package com.melvatro.html.doc;

import com.melvatro.cache.FileCache;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssMultiName;
import com.melvatro.css.CssName;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.elements.BodyBox;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.RootElement;
import com.melvatro.html.doc.util.Measure;
import com.melvatro.html.doc.util.Unit;
import com.melvatro.html.parser.TagName;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CssStyleTest {

    /**
     * Arguments alternate property name then value; an odd count fails with an index out of
     * bounds, and a repeated name keeps its last value.
     */
    private static CssStyle style(Object... nameValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2)
            map.put((String) nameValues[i], nameValues[i + 1]);
        CssStyle style = new CssStyle();
        style.mergeSpecified(map);
        return style;
    }

    @Test
    void computesInheritsAndSerialisesValues() {
        // The root needs a document with font and file caches; its own font size is the 16 checked
        // below.
        RootElement root = new RootElement(new HtmlDocument(new FontCache(), new FileCache()));
        CssStyle bodyStyle = style("font-size", Unit.fixed(20), "color", new Color(255, 0, 0, 128),
                "text-align", CssName.CENTER, "white-space", CssName.PRE, "line-height", Unit.fixed(24),
                "direction", CssName.RTL, "margin-left", Unit.fixed(10), "border-top-width", Unit.fixed(1));
        BodyBox body = root.appendChild(new BodyBox(bodyStyle));
        CssStyle pStyle = style("font-size", Unit.of(Measure.Type.Em, 1.5f), "display", CssName.forName("block"),
                "float", CssName.LEFT, "margin-top", Unit.of(Measure.Type.Percent, 10));
        ContainerElement p = body.appendChild(new ContainerElement(TagName.P, pStyle));

        // Own values, relative ones against the parent's.
        assertEquals(30f, pStyle.getFontSize());
        // The p's 1.5em is taken from this 20, giving 1.5 × 20 = 30, while the root keeps 16.
        assertEquals(20f, bodyStyle.getFontSize());
        assertEquals(16f, root.getStyle().getFontSize());
        assertSame(CssName.forName("block"), pStyle.getDisplay());
        assertFalse(pStyle.isInline());
        // The body sets no display and counts as inline.
        assertTrue(bodyStyle.isInline());
        assertEquals(CssStyle.FloatSide.Left, pStyle.getFloat());
        assertTrue(pStyle.isFloated());
        // 10% of the 200 passed in resolves to 20.
        assertEquals(20, pStyle.getMarginTop().resolve(200, p));
        // Inherited properties come from the parent, the others do not.
        assertEquals(CssStyle.TextAlign.Center, pStyle.getTextAlign());
        assertEquals(CssStyle.WhiteSpace.Pre, pStyle.getWhiteSpace());
        assertEquals(new Color2(255, 0, 0, 128), pStyle.getColorOr("color", null));
        assertEquals(24f, pStyle.getLineHeight());
        assertTrue(pStyle.isDirectionRtl());
        // margin-left is not inherited, so p reads UNDEFINED rather than the body's 10.
        assertSame(Unit.UNDEFINED, pStyle.getUnit("margin-left"));
        assertEquals(CssStyle.FloatSide.None, bodyStyle.getFloat());
        // No background is set anywhere, so the null default comes back.
        assertNull(pStyle.getColor("background-color", null));
        // Above the body nothing is inherited.
        assertEquals(CssStyle.TextAlign.Unset, root.getStyle().getTextAlign());
        assertSame(Unit.NORMAL, root.getStyle().getLineHeightValue());

        // Properties print sorted by name, and lengths print as floats in their specified unit,
        // hence 1.5em and 10.0%.
        assertEquals("display: block; float: left; font-size: 1.5em; margin-top: 10.0%;", pStyle.toString());
        // A colour with alpha prints as rgba.
        assertTrue(bodyStyle.toString().startsWith("border-top-width: 1.0px; color: rgba(255,0,0,128); direction: rtl;"));
        HashMap<String, Object> computed = new HashMap<>();
        computed.put("font-size", "30px");
        computed.put("color", new Color(0, 0, 255));
        computed.put("display", new CssStyle.KeywordMarker());
        // computedText lists the computed map sorted by name: color, then display, then font-size.
        pStyle.setComputedValues(computed);
        assertTrue(pStyle.computedText().startsWith("color: rgb(0,0,255); display: "));
        assertTrue(pStyle.computedText().endsWith("font-size: 30px;"));
        assertEquals("30px", pStyle.getComputedString("font-size"));
        // A KeywordMarker value is what hasKeywordValue detects; a plain string is not.
        assertTrue(pStyle.hasKeywordValue("display"));
        assertFalse(pStyle.hasKeywordValue("font-size"));

        // With true, border-top-width is left out of the copy while the original still holds it,
        // as checked below.
        CssStyle copy = bodyStyle.copyWithout(true);
        assertEquals("color: rgba(255,0,0,128); direction: rtl; font-size: 20.0px; line-height: 24.0px; "
                + "margin-left: 10.0px; text-align: center; white-space: pre;", copy.toString());
        // With false, display and float are left out.
        assertEquals("font-size: 1.5em; margin-top: 10.0%;", pStyle.copyWithout(false).toString());
        assertNotNull(bodyStyle.getSpecifiedValue("border-top-width"));

        CssStyle same = style("font-size", Unit.of(Measure.Type.Em, 1.5f), "display", CssName.forName("block"),
                "float", CssName.LEFT, "margin-top", Unit.of(Measure.Type.Percent, 10));
        // A copy of the map, so the two styles hold equal but separate computed values.
        same.setComputedValues(new HashMap<>(computed));
        // same matches pStyle in both specified and computed values.
        assertEquals(pStyle, same);
        assertEquals(0, pStyle.compareTo(same));
        same.setSpecified("float", CssName.forName("right"));
        assertNotEquals(pStyle, same);
        // Changing float from left to right makes the styles unequal and orders pStyle after same.
        assertEquals(1, pStyle.compareTo(same));
        // The copy has different properties, so it is not equal either.
        assertNotEquals(pStyle, copy);
    }

    @Test
    void lengthUnitsAndPercentages() {
        // 12pt is 12 × 96 / 72 = 16 px; the in, cm, mm and pc lines all check against 96 px per
        // inch.
        assertEquals(16f, Unit.of(Measure.Type.Pt, 12).getValue(), 1e-4);
        assertEquals(96f, Unit.of(Measure.Type.In, 1).getValue(), 1e-4);
        assertEquals(96f, Unit.of(Measure.Type.Cm, 2.54f).getValue(), 1e-3);
        assertEquals(96f, Unit.of(Measure.Type.Mm, 25.4f).getValue(), 1e-3);
        assertEquals(16f, Unit.of(Measure.Type.Pc, 1).getValue(), 1e-4);
        Unit ex = Unit.of(Measure.Type.Ex, 2);
        assertTrue(ex.isRelative());
        // Resolved with no element and a base of 0, 2ex still gives 16.
        assertEquals(16, ex.resolve(0, null));
        Unit half = Unit.of(Measure.Type.Percent, 50);
        // A percentage is stored as a fraction: 50 becomes 0.5, and 0.5 × 200 gives 100.
        assertEquals(0.5f, half.getValue());
        assertEquals(100, half.resolve(200, null));
        assertTrue(half.isUnresolved());
        assertFalse(Unit.fixed(5).isUnresolved());
        // Auto ignores the number and returns the shared AUTO instance.
        assertSame(Unit.AUTO, Unit.of(Measure.Type.Auto, 7));
        assertTrue(Unit.AUTO.isUnresolved());

        // Font-relative units take the element's font size, rem the root's.
        RootElement root = new RootElement(new HtmlDocument(new FontCache(), new FileCache()));
        ContainerElement div = root.appendChild(new ContainerElement(TagName.P, style("font-size", Unit.fixed(10))));
        // 2em is 2 × the element's 10 = 20; 2rem is 2 × the root's 16 = 32.
        assertEquals(20, Unit.of(Measure.Type.Em, 2).resolve(0, div));
        assertEquals(32, Unit.of(Measure.Type.Rem, 2).resolve(0, div));
        // Percent font sizes scale the parent's, an integer is px, a percent cannot be an int.
        CssStyle percent = style("font-size", Unit.of(Measure.Type.Percent, 150), "width", 40, "height", half);
        div.appendChild(new ContainerElement(TagName.P, percent));
        // 150% of the parent's 10 is 15.
        assertEquals(15f, percent.getFontSize());
        assertEquals(Unit.fixed(40), percent.getUnit("width"));
        assertEquals(-1, percent.getIntOr("height", -1));
        // margin-top is unset, so the default 3 comes back as a fixed unit.
        assertEquals(Unit.fixed(3), percent.getUnitOr("margin-top", 3));
    }

    @Test
    void colourValues() {
        Color2 white = Color2.byName("White");
        assertEquals(new Color2(255, 255, 255, 255), white);
        assertNull(Color2.byName("no-such-colour"));
        // 0x123456 splits into red 0x12, green 0x34 and blue 0x56, with alpha defaulting to opaque
        // 255.
        Color2 rgb = Color2.fromRgb(0x123456);
        assertEquals(0x12, rgb.red);
        assertEquals(0x34, rgb.green);
        assertEquals(0x56, rgb.blue);
        assertEquals(255, rgb.alpha);
        // A java.awt.Color converts with all four channels, and equal colours hash alike.
        assertEquals(new Color2(1, 2, 3, 4), new Color2(new Color(1, 2, 3, 4)));
        assertEquals(new Color2(1, 2, 3, 4).hashCode(), new Color2(1, 2, 3, 4).hashCode());
        assertNotEquals(new Color2(1, 2, 3, 4), new Color2(1, 2, 3, 5));
        // Alpha is clamped to 255.
        rgb.setAlphaValue(300);
        assertEquals(255, rgb.alpha);

        Color2 def = new Color2(9, 9, 9);
        CssStyle style = style("color", CssName.TRANSPARENT, "border-color", CssName.NONE,
                "background-color", new Color(10, 20, 30));
        // transparent gives all-zero channels rather than the default.
        assertEquals(new Color2(0, 0, 0, 0), style.getColorOr("color", def));
        // none gives the default here, but null from getColorOrNull.
        assertSame(def, style.getColorOr("border-color", def));
        assertNull(style.getColorOrNull("border-color", def));
        assertEquals(new Color2(10, 20, 30), style.getValue("background-color", (Color2) null));
        // An unset property also gives the default.
        assertSame(def, style.getColorOr("outline-color", def));
    }

    @Test
    void keywordsAreIdentical() {
        assertSame(CssName.CENTER, CssName.forName("center"));
        // forName returns one shared instance per name, even for a new String object.
        assertSame(CssName.CENTER, CssName.forName(new String("center")));
        assertSame(CssKeyword.CENTER, CssName.CENTER);
        assertNotSame(CssName.INVALID, CssName.forName(""));
        // Lookup is case sensitive, so "Center" is a different keyword, and the empty name is not
        // INVALID.
        assertNotSame(CssName.CENTER, CssName.forName("Center"));

        CssStyle style = style("text-align", CssName.MIDDLE, "white-space", "nowrap", "position", "relative",
                "display", new CssMultiName(CssName.INLINE, CssName.forName("flex")));
        // middle counts as centre, and plain strings are accepted for white-space and position.
        assertEquals(CssStyle.TextAlign.Center, style.getTextAlign());
        assertEquals(CssStyle.WhiteSpace.Nowrap, style.getWhiteSpace());
        assertSame(CssName.RELATIVE, style.getKeyword("position"));
        assertTrue(style.isPositioned());
        // The two-keyword display inline flex becomes INLINE_FLEX, which counts as inline.
        assertSame(CssName.INLINE_FLEX, style.getDisplay());
        assertTrue(style.isInline());
    }

    @Test
    void flexItemsOwnAlignSelfWins() {
        RootElement root = new RootElement(new HtmlDocument(new FontCache(), new FileCache()));
        // The container's align-items flex-start is what children without align-self fall back to.
        BodyBox flex = root.appendChild(new BodyBox(style("display", CssName.forName("flex"), "align-items", "flex-start")));
        CssStyle centred = style("align-self", "center");
        CssStyle auto = style();
        flex.appendChild(new ContainerElement(TagName.DIV, centred));
        flex.appendChild(new ContainerElement(TagName.DIV, auto));
        // The child's own align-self center overrides the parent, and the stretch default is not
        // used.
        assertEquals(CssStyle.ItemPosition.ItemPositionCenter, centred.resolveAlign(null, CssStyle.ItemPosition.ItemPositionStretch));
        // With no align-self the parent's flex-start wins over the stretch default.
        assertEquals(CssStyle.ItemPosition.ItemPositionFlexStart, auto.resolveAlign(null, CssStyle.ItemPosition.ItemPositionStretch));
    }

    @Test
    void mergeSpecifiedCopyLeavesTheCallersMap() {
        HashMap<String, Object> shared = new HashMap<>();
        shared.put("color", new Color(255, 0, 0));
        CssStyle style = new CssStyle();
        // The style merges a copy, so the later merge adds float to the style only.
        style.mergeSpecifiedCopy(shared);
        HashMap<String, Object> more = new HashMap<>();
        more.put("float", CssName.LEFT);
        style.mergeSpecifiedCopy(more);
        // The caller's map still holds only color, while the style has the float.
        assertEquals(1, shared.size());
        assertEquals(CssStyle.FloatSide.Left, style.getFloat());
    }
}
