package com.melvatro.html.doc.elements;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssName;
import com.melvatro.css.CssValue;
import com.melvatro.css.ElementType;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.render.Node;
import com.melvatro.html.doc.util.LengthSpec;
import com.melvatro.html.doc.util.Unit;
import com.melvatro.html.parser.TagName;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the document tree built by the caller: its tag, style (whose owner it is; it also
 * holds the attributes), children and parent. Most answers come from the style.
 */
public abstract class ElementNode {
    protected final TagName tagName;
    protected final CssStyle style;
    protected final Attributes attributes;
    /**
     * Filled by appendChild; getChildren and getChildElements return this live list.
     */
    protected final List<ElementNode> children = new ArrayList<>();
    protected ElementNode parent;
    /** Set by the root; other nodes reach the document through their parent. */
    protected HtmlDocument document;
    /** Text of a leaf (null for elements, whose text is their children's). */
    protected String text;
    /** The render node made for this element, if the layout records it. */
    public Node renderer;

    protected ElementNode(TagName tagName, CssStyle style) {
        this.tagName = tagName;
        // A null style is replaced by an empty one, so style is never null.
        this.style = style != null ? style : new CssStyle();
        this.style.setOwner(this);
        // Attributes read the same style, so attribute and CSS values share one store.
        this.attributes = new Attributes(this.style);
    }

    /** Adds a child at the end and returns it. */
    public <T extends ElementNode> T appendChild(T child) {
        // The child is not removed from any earlier parent's list; appending it again adds a
        // second entry.
        child.parent = this;
        children.add(child);
        return child;
    }

    // ---- tree

    public ElementNode getParent() {
        return parent;
    }

    public ElementNode getParentElement() {
        return parent;
    }

    public ElementNode getNextSibling() {
        if (parent == null)
            return null;
        // Linear in the number of siblings.
        int i = parent.children.indexOf(this);
        return i + 1 < parent.children.size() ? parent.children.get(i + 1) : null;
    }

    public int getChildCount() {
        return children.size();
    }

    public ElementNode getChild(int i) {
        return children.get(i);
    }

    public List<ElementNode> getChildren() {
        return children;
    }

    public List<ElementNode> getChildElements() {
        return children;
    }

    /** The child list of the parent (the row of a cell). */
    public ChildList getChildList() {
        // Null when the parent is not a ChildList or there is no parent.
        return parent instanceof ChildList ? (ChildList) parent : null;
    }

    public boolean containsChild(ElementNode child) {
        return children.contains(child);
    }

    public int indexOf(ElementNode child) {
        return children.indexOf(child);
    }

    public boolean isLastChild(ElementNode child) {
        // Compared by identity; false for an element without children.
        return !children.isEmpty() && children.get(children.size() - 1) == child;
    }

    /** The child that is, or contains, the given node. */
    public ElementNode findChildContaining(ElementNode node) {
        // Walks up from node; gives null when this is not a strict ancestor, including when node
        // is this.
        for (ElementNode n = node; n != null; n = n.parent)
            if (n.parent == this)
                return n;
        return null;
    }

    /** The depth in the tree: 0 for the root element. */
    public int getLevel() {
        // Counts ancestors: a child of the root is level 1.
        int level = 0;
        for (ElementNode p = parent; p != null; p = p.parent)
            level++;
        return level;
    }

    public Node getRenderer() {
        return renderer;
    }

    // ---- identity and text

    public TagName getTagName() {
        return tagName;
    }

    public TagName getTag() {
        return tagName;
    }

    /**
     * NORMAL unless a subclass overrides it; CommentNode answers IGNORED.
     */
    public ElementType getType() {
        return ElementType.NORMAL;
    }

    public String getElementId() {
        // Null when the element has no id.
        return attributes.getValue("id", null);
    }

    /** The text of a leaf, or the text of all descendants. */
    public String getText() {
        // Any non-null text, even "", is returned without looking at the children.
        if (text != null)
            return text;
        StringBuilder sb = new StringBuilder();
        // Joined without separators: children "a" and "b" give "ab".
        for (ElementNode c : children)
            sb.append(c.getText());
        return sb.toString();
    }

    /** Replaces the text by a field code; the alternative is for output that cannot show fields. */
    public void setText(String field, String alternative) {
        // field is used when non-null; alternative only when field is null.
        text = field != null ? field : alternative;
    }

    public String getLink() {
        return attributes.getValue("href", null);
    }

    // ---- style

    public CssStyle getStyle() {
        return style;
    }

    public CssStyle getCellStyle() {
        return style;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public Attributes getProperties() {
        return attributes;
    }

    public CssName getDisplay() {
        return style.getDisplay();
    }

    public CssValue getClear() {
        return style.getKeyword("clear");
    }

    public CssStyle.TextAlign getTextAlign() {
        return style.getTextAlign();
    }

    /** The text alignment, or def when none is given. */
    public CssStyle.TextAlign getAlign(CssStyle.TextAlign def) {
        // Only an explicitly given text-align counts; otherwise def is returned.
        return style.getValue("text-align") != null ? style.getTextAlign() : def;
    }

    public CssStyle.TextAlign resolveAlign(CssStyle.TextAlign def) {
        return getAlign(def);
    }

    /** Used to tell whether a text run keeps the alignment of its block. */
    public CssStyle.TextAlign getAlignment() {
        return getTextAlign();
    }

    /** The element giving this node its box: the parent of a text leaf, else itself. */
    public ElementNode getBox() {
        // A text leaf without a parent is its own box.
        return this instanceof TextElement && parent != null ? parent : this;
    }

    public CssStyle.WhiteSpace getWhiteSpace() {
        return style.getWhiteSpace();
    }

    public CssStyle.FloatSide getFloat() {
        return style.getFloat();
    }

    public int getTextDecoration() {
        return style.getTextDecoration();
    }

    public String getTextTransform() {
        return style.getTextTransform();
    }

    public String getWordBreak() {
        return style.getWordBreak();
    }

    public Unit getLineHeightValue() {
        return style.getLineHeightValue();
    }

    public boolean isDirectionRtl() {
        return style.isDirectionRtl();
    }

    public boolean isRtl() {
        return isDirectionRtl();
    }

    /** Without a display (there is no default style sheet) only text runs, spans, links and anonymous
     *  inline boxes are inline, as DocumentRenderer.createNode lays them out. */
    public boolean isInline() {
        // An explicit display always wins over the tag-based default below.
        if (style.getDisplay() != null) return style.isInline();
        return tagName == TagName.TEXT || tagName == TagName.SPAN || tagName == TagName.A || tagName == TagName.inline;
    }

    public LengthSpec getWidthAttribute() {
        return style.getWidth();
    }

    public ElementMeasures getBorderWidths() {
        // Absent sides stay UNDEFINED here, unlike getBorderAttributes.
        return ElementMeasures.of(style, "border-", "-width", null);
    }

    /** The border widths, auto where none is given. */
    public ElementMeasures getBorderAttributes() {
        return ElementMeasures.of(style, "border-", "-width", Unit.AUTO);
    }

    public ElementMeasures getDefinedSides() {
        return getBorderWidths();
    }

    public boolean hasBorders() {
        for (String side : ElementMeasures.SIDES) {
            CssName s = style.getKeyword("border-" + side + "-style");
            // A side counts when its style is set and is neither none nor hidden; widths are not
            // checked.
            if (s != null && s != CssName.NONE && s != CssValue.HIDDEN)
                return true;
        }
        return false;
    }

    /** The text colour (black when none is given). */
    public Color2 getColor2() {
        // new Color2(0) is opaque black.
        return style.getColorOr("color", new Color2(0));
    }

    /** Elements are built complete by the caller, so their formatting is always ready. */
    public ElementNode getFormatting() {
        return this;
    }

    public boolean isReady() {
        return true;
    }

    // ---- flags

    public boolean isFloat() {
        return style.isFloated();
    }

    public boolean isFloated() {
        return isFloat();
    }

    public boolean isAbsolute() {
        return style.isPositionAbsolute();
    }

    public boolean isAbsolutePosition() {
        return isAbsolute();
    }

    // ---- fonts and metrics

    public float getFontSize() {
        return style.getFontSize();
    }

    public float getRootFontSize() {
        ElementNode root = this;
        // For a detached subtree the topmost node is the subtree root, not the document root.
        while (root.parent != null)
            root = root.parent;
        return root.getFontSize();
    }

    /** The font size the text of this node is set against: the parent's. */
    public float getBaseFontSize() {
        // A node without a parent uses its own size.
        return parent != null ? parent.getFontSize() : getFontSize();
    }

    /** java.awt.Font style bits of font-weight and font-style. */
    protected int fontStyleBits() {
        String weight = style.getStringOr("font-weight", "normal");
        String italic = style.getStringOr("font-style", "normal");
        // bold, bolder and 600 to 900 count as bold; the text is compared as written, so "BOLD" is
        // not bold.
        boolean bold = weight.equals("bold") || weight.equals("bolder") || weight.matches("[6-9]00");
        return (bold ? Font.BOLD : 0) | (italic.equals("italic") || italic.equals("oblique") ? Font.ITALIC : 0);
    }

    /** The font for this element's family, weight, style and size; null when the run was stopped. */
    public FontHolder getFont() {
        String[] families = style.getStrings("font-family");
        try {
            // A document must be reachable or this throws; without a family sans-serif is asked
            // for, and text is null for elements.
            return getDocument().getFontCache().getFontMetrics(families != null ? families : new String[]{"sans-serif"},
                    fontStyleBits(), getFontSize(), text);
        } catch (ForcedTerminationException e) {
            return null;
        }
    }

    public FontHolder getFontHolder() {
        return getFont();
    }

    /** Name and size of the font (for form fields). */
    public Font getFontStyle() {
        String[] families = style.getStrings("font-family");
        // Only the first family is used; the size is rounded to an int, 10.5 becomes 11.
        return new Font(families != null && families.length > 0 ? families[0] : "SansSerif", fontStyleBits(), Math.round(getFontSize()));
    }

    public int getFontHeight() {
        FontHolder font = getFont();
        if (font != null && font.getFontMetrics() != null)
            return font.getFontMetrics().getHeight();
        // Fallback of 1.2 times the font size: 10 gives 12.
        return Math.round(getFontSize() * 1.2f);
    }

    /** The element size used by form controls: its font size. */
    public int getSize() {
        return Math.round(getFontSize());
    }

    public int getRowHeight() {
        return getFontHeight();
    }

    public int getLineHeight() {
        // Rounded half up to whole units.
        return Math.round(style.getLineHeight());
    }

    public float getIndent() {
        return style.getUnit("text-indent").resolveFloat(0, this);
    }

    // ---- document

    public HtmlDocument getDocument() {
        // Walks up to the first node that has a document; a detached tree with none gives null.
        return document != null || parent == null ? document : parent.getDocument();
    }

    public HtmlDocument getContext() {
        return getDocument();
    }

    public HtmlDocument getLayoutContext() {
        return getDocument();
    }

    /** The element as the context of its own drawing: font name and size, ascent, page height. */
    public ElementNode getRenderContext() {
        return this;
    }

    public String getFontName() {
        return getFontStyle().getName();
    }

    /** The ascent of this element's font scaled to the given size. */
    public float getAscent(float size) {
        FontHolder font = getFont();
        if (font == null || font.getFontMetrics() == null)
            return 0.8f * size;
        // Scales the font's ascent from its own size: ascent 12 at size 15, asked for 20, gives
        // 16.
        return font.getFontMetrics().getAscent() * size / getFontSize();
    }

    public float getPageHeight() {
        // Throws NullPointerException when no document is reachable; without a canvas it gives 0.
        return getDocument().getViewportHeight();
    }

    public HtmlDocument getDocumentContext() {
        return getDocument();
    }
}
