/*
 * Represents one run of an element's text, the index range startIndex to endIndex, laid out on a
 * LineBox, with its width supplied at construction and its height taken from the font. Line layout
 * adjusts the run through the space helpers (counting, trimming, soft-hyphen stripping) and
 * setOffsetX. paintText then draws it by pushing translates on the Painter in a fixed order:
 * absolute position, margin, then baseline. Inside those translates it paints background, link or
 * note, glyphs, decorations and borders, then pops in reverse. During painting resolvedWidth is
 * briefly widened by the justification padding, and linkId is assigned lazily and cleared
 * afterwards.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.AttributeValue;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.parser.TagName;

import java.io.IOException;

public class TextNode extends RenderBox implements LayoutItem {
    // range of the element's text covered by this node
    public int startIndex, endIndex;
    public int depth;
    /**
     * Horizontal shift of the text inside the node; it is added to the glyph, background and
     * decoration x positions.
     */
    public float offsetX;
    public int lineHeight;
    public boolean collapsible, preformatted;
    /**
     * -1 means no link id is assigned yet; getLinkId assigns one, and paintText resets the field
     * once drawing ends.
     */
    protected int linkId = -1;
    /**
     * Cache of the last substring built by getText; the range-changing methods null it.
     */
    private String text;
    /** breakAfter: the run ends at a newline; stretchable: widened by justification. */
    public boolean breakAfter, breakBefore, stretchable = true;
    /**
     * The width given at construction, kept apart from resolvedWidth, which trimming and painting
     * change.
     */
    public float measured;

    /**
     * The line must be non-null because its container supplies availableWidth. Height is the font
     * size rounded half up, so 11.6 gives 12. Preformatted runs also break after themselves.
     */
    public TextNode(ElementNode _element, RenderBox _parent, LineBox _line, int _start, int _end, int _depth, float _width, boolean _collapsible, boolean _pre) {
        super(_element);
        setParent(_parent);
        lineBox = _line;
        startIndex = _start;
        endIndex = _end;
        depth = _depth;
        resolvedWidth = _width;
        availableWidth = _line.getContainer().availableWidth;
        collapsible = _collapsible;
        preformatted = _pre;
        breakAfter = _pre;
        measured = _width;
        resolvedHeight = (int) (_element.getStyle().getFontSize() + .5f);
    }

    /**
     * The range stays 0 to 0 unless it is set later, so such a run counts as blank and yields
     * empty text.
     */
    public TextNode(ElementNode element, RenderBox parent, LineBox line, float width) {
        super(element);
        setParent(parent);
        lineBox = line;
        resolvedWidth = width;
        availableWidth = line.getContainer().availableWidth;
        collapsible = true;
        resolvedHeight = (int) (element.getStyle().getFontSize() + .5f);
    }

    /**
     * The first run of text of an inline element that has no box of its own (SPAN, A) carries
     * that element's id and anchor name.
     */
    @Override
    public CssStyle getAnchorStyle() {
        ElementNode e = element;
        // Climbs only while the run starts at index 0 and the element is the first child of a
        // parent that has no renderer. For example, text that opens a SPAN inside an A reports the
        // A's style if neither has a renderer.
        while (startIndex == 0 && e.getParent() != null && e.getParent().renderer == null && e.getParent().getChild(0) == e) {
            e = e.getParent();
        }
        return e.getStyle();
    }

    public RenderResult renderTo(Node.RenderContext context) {
        return RenderResult.NONE;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public boolean isBlank() throws IOException {
        // An empty range is blank without reading the text; a null text also counts as blank.
        if (startIndex == endIndex)
            return true;
        String s = this.toString();

        if (s == null || s.trim().length() == 0)
            return true;
        else
            return false;
    }

    /**
     * Centres the run's height against 1.2 times the base font size. For example, height 14 and
     * base size 10 give (14 - 12) / 2 = 1, which is added to the font baseline.
     */
    @Override
	public int getBaselineOffset(Canvas c) {
        int ofs;
        if (isFloating()) {
            int underline = (getDecoration() & 1) > 0 ? 1 : 0;
            ofs = (int) element.getFontSize() + underline;
        } else
            ofs = this.getResolvedHeight();
        ofs = (int) ((ofs - element.getBaseFontSize() * 1.2) / 2);
        return (int) element.getFont().getBaseline(c.getFontContext()) + ofs;
    }

    @Override
    public float getWidth() {
        return resolvedWidth;
    }

    @Override
    public float getOuterWidth() {
        // Borders count only when the element has no background, as the overrides below return 0
        // otherwise.
        return resolvedWidth + getLeftBorderWidth(availableWidth) + getRightBorderWidth(availableWidth);
    }

    @Override
    public int getMinWidthFor(float parentWidth) throws ForcedTerminationException {
        return (int) getWidth();
    }

    @Override
    public int getOuterWidth(float parentWidth) throws ForcedTerminationException {
        return (int) getWidth();
    }

    /**
     * Floating runs keep the height stored at construction. Other runs use the font size
     * truncated, plus 1 when the underline bit is set, so 12.7 with underline gives 13.
     */
    @Override
    public int getResolvedHeight() {
        if (isFloating()) return resolvedHeight;
        int underline = (getDecoration() & 1) > 0 ? 1 : 0;
        return (int) element.getFontSize() + underline;
    }

    @Override
    public int getOuterResolvedHeight() {
        return this.getResolvedHeight();
    }

    /**
     * spacePad is the extra width each space gets from justification. _cutOff marks a run whose
     * trailing padding and space should not be covered by decorations.
     */
    public RenderResult paintText(Painter c, float spacePad, boolean _cutOff) {
        String s = getText(c);

        if (s == null || s.trim().length() == 0) {
            return RenderResult.NONE;
        }
        if (getStyle().isRtl()) {
            // reverse the characters for right-to-left output
            int len = s.length();
            char[] d = new char[len];
            for (int i = 0; i < len; i++) {
                d[i] = s.charAt(len - i - 1);
            }
            s = new String(d);
        }

        boolean translatedAbsolute = false;
        // The left and top properties are both resolved against availableWidth, and the translate
        // is popped at the end.
        if (isAbsolutelyPositioned() && !element.getStyle().isPositioned()) {
            translatedAbsolute = true;
            int left = element.getProperties().getProperty("left").resolve(availableWidth, element);
            int top = element.getProperties().getProperty("top").resolve(availableWidth, element);
            c.translate(new Point(left, top));
        }

        // measureLine returns 0 here, so no page-cut translate is pushed or popped.
        float cutOff = measureLine(c);
        // The margin is kept in the field, so the node records its last paint offset.
        margin = new Point(computeOffset(availableWidth), 0);
        c.translate(margin);

        // Text straddling the cut line is not painted. The margin translate, the absolute one and
        // the page-cut one, if any, are undone and a result of 1 is returned.
        if (!c.isOutside() && getOuterResolvedHeight() < c.getCutY() && c.getCurrentPoint().getY() + getOuterResolvedHeight() > c.getCutY()) {
            RenderResult result = new RenderResult(1, c, 0);
            c.pop();
            if (isAbsolutelyPositioned() && !element.getStyle().isPositioned()) {
                c.pop();
            }
            if (cutOff != 0) {
                c.pop();
            }
            return result;
        }
        // Moves the run down so its baseline meets the line's largest ascent; floating runs keep
        // their own position.
        float decreaseOffset = lineBox.getMaxAscent() - getBaselineOffset(c);
        if (isFloating()) {
            decreaseOffset = 0;
        }
        c.translate(new Point(0, decreaseOffset));

        // Total justification padding, for example 3 spaces at 2.5 give 7.5.
        float padWidth = 0;
        if (spacePad > 0) {
            int length = s.length();
            for (int i = 0; i < length; i++) {
                if (s.charAt(i) == ' ') {
                    padWidth += spacePad;
                }
            }
        }

        Point backgroundOffset = new Point(offsetX, 0);

        // The && operands bind first, so floating runs always reach this block. The width is
        // widened only while the background is painted so it covers the justification gaps.
        if (element != null && element.getStyle() != null && element.getStyle().getBackground() == null || isFloating()) {
            c.translate(backgroundOffset);
            resolvedWidth = resolvedWidth + padWidth;
            paintBackground(c);
            resolvedWidth = resolvedWidth - padWidth;
            c.pop();
        }

        // The previous colour is saved only when a colour property exists, and restored below.
        Color2 textColor = element.getProperties().getColorProperty("color", null);
        Color2 currentColor = null;
        if (textColor != null) {
            currentColor = c.getColor();
            c.setColor(textColor);
        }
        c.setFont(element.getFont());

        // Text is drawn only at or below cutOff, when the cut's remaining space is negative, or
        // when the parent is first on its page; otherwise only the background and borders are
        // painted.
        if (c.getCurrentPoint().getY() >= cutOff || c.getCutRemaining() < 0 || getParent().isFirstOnPage()) {
            // The baseline translate is popped right after the decorations.
            c.translate(new Point(0, getBaselineOffset(c)));
            Point p = c.getCurrentPoint();
            int endDecPos = (int) (p.getX() +
                    offsetX + getWidth());

            boolean popLink = false;
            if (hasLink(c)) {
                AttributeValue a = element.getProperties().getAttribute("href");
                // With no href, or for a note anchor, a note is drawn, tagged "note" under a NOTE
                // or FOOTNOTE parent. Otherwise a link is drawn whose text is the title attribute
                // or else the run text.
                if (a == null || element.getTagName() == TagName.NOTE_ANCHOR) {
                    String tag = null;

                    if ((getParent().getTagName() == TagName.NOTE)
                            || (getParent().getTagName() == TagName.FOOTNOTE)) {
                        tag = "note";
                    }
                    c.drawNote(null,
                            (int) getOuterWidth(),
                            getOuterResolvedHeight(),
                            getLinkId(c),
                            getFontHeight(), tag);
                } else {
                    String linkText = getLinkText(c);
                    if (linkText == null)
                        linkText = s;
                    c.drawLink(a.toString(), true,
                            linkText,
                            (int) getOuterWidth(),
                            getOuterResolvedHeight(),
                            getLinkId(c),
                            getFontHeight(),
                            null);
                    // Records which kind was opened so the matching end call is made after
                    // drawing.
                    popLink = true;
                }
            }

            if (spacePad == 0) {
                c.drawString(s, (int) (p.getX() + offsetX), (int) p.getY());
                endDecPos = (int) (p.getX() + offsetX + getWidth());
            } else {
                // Each word is drawn at x, which then advances by the word plus one space plus
                // spacePad. For "ab cd" with pad 2, "cd" starts at offsetX + width("ab ") + 2.
                String str = "";
                float x = offsetX;
                for (int i = 0; i < s.length(); i++) {
                    char ch = s.charAt(i);
                    if (ch == ' ') {
                        c.drawString(str, (int) (p.getX() + x), (int) p.getY());
                        x += element.getFont().measureWidth(str + " ", c.getFontContext()) + spacePad;
                        str = "";
                    } else
                        str += ch;
                }
                c.drawString(str, (int) (p.getX() + x), (int) p.getY());
                x += element.getFont().measureWidth(str, c.getFontContext());
                endDecPos = (int) (p.getX() + x);
            }
            // Makes the end inclusive, so the line stops on the last covered pixel.
            endDecPos = endDecPos - 1;

            // One spacePad and one space width are taken off, so the decoration does not run under
            // the gap at a break.
            if (_cutOff) endDecPos -= (int) spacePad;
            if (_cutOff && s.endsWith(" "))
                endDecPos -= element.getFont().measureWidth(" ", c.getFontContext());

            int dec = getDecoration();
            // The underline sits 2 below the baseline and is skipped when the baseline y is 2 or
            // less.
            if ((dec & 1) > 0 && p.getY() > 2) {
                int yUnderline = (int) (p.getY() + 2);
                c.drawLine((int) (p.getX() + offsetX), yUnderline, endDecPos, yUnderline);
            }

            if ((dec & 2) > 0) {
                // With a font size of 12, the line-through sits 4 above the baseline and the
                // overline 11 above it.
                int yLineThrough = (int) (p.getY() - getFontSize() / 3.0f);
                c.drawLine((int) (p.getX() + offsetX), yLineThrough, endDecPos, yLineThrough);
            }

            if ((dec & 4) > 0) {
                int yOverline = (int) (p.getY() - 5.0f * getFontSize() / 6 - 1);
                c.drawLine((int) (p.getX() + offsetX), yOverline, endDecPos, yOverline);
            }

            c.pop();

            if (this.hasLink(c)) {
                if (popLink)
                    c.endLink(false, getLinkId(c));
                else
                    c.endNote(getLinkId(c));
            }
        }

        if (currentColor != null) {
            c.setColor(currentColor);
        }

        // Borders use the same widened width as the background.
        c.translate(backgroundOffset);
        resolvedWidth = resolvedWidth + padWidth;
        paintBorders(c);
        resolvedWidth = resolvedWidth - padWidth;
        c.pop();
        // The pops mirror the pushes in reverse; a missing pop would shift every later drawing on
        // the canvas.
        c.pop(); // baseline shift
        c.pop(); // margin
        if (translatedAbsolute) {
            c.pop(); //translate from absolute
        }
        if (cutOff != 0) {
            c.pop(); //pop off pageCut
        }
        // Clearing the id makes the next paint request a fresh one from the canvas.
        linkId = -1;

        return RenderResult.NONE;
    }

    public RenderResult render() {
        return paintText((Painter) getCanvas(), 0, false);
    }

    public int getRightPaddingValue() {
        return 0;
    }

    protected int getLeftPadding(float width) {
        return 0;
    }

    protected int getRightPadding(float width) {
        return 0;
    }

    protected int getTopPadding(float width) {
        return 0;
    }

    protected int getBottomPadding(float width) {
        return 0;
    }

    protected int getMaxExtraWidth(float width) {
        return 0;
    }

    public String toString() {
        return getText(null);
    }

    /**
     * endIndex is clamped to the text length, and the result replaces the cached text.
     */
    public String getText(Canvas c) {
        String s = element.getText();
        if (s == null) {
            return null;
        }
        text = (startIndex == endIndex) ? "" : s.substring(startIndex,
                s.length() < endIndex ? s.length() : endIndex);
        return text;
    }

    /**
     * With trailing set, spaces at the end of the range are subtracted. For example, "a b  " has 3
     * spaces, leaving 1.
     */
    public int countSpaces(boolean trailing) {

        if (startIndex == endIndex) {
            return 0;
        }

        String s = element.getText();
        if (s == null) {
            return 0;
        }
        char[] ca = s.toCharArray();
        int spaces = 0;
        // endIndex is clamped to the text length as in getText.
        int end = ca.length < endIndex ? ca.length : endIndex;
        for (int i = startIndex; i < end; i++) {
            if (ca[i] == ' ') spaces++;
        }
        if (trailing) {
            for (int i = end - 1; i >= startIndex && ca[i] == ' '; i--) {
                spaces--;
            }
        }
        return spaces;
    }

    /**
     * Returns false for an empty range, null text or a right-to-left element; otherwise it checks
     * for a final space.
     */
    public boolean endsWithSpace() {
        String s = toString();
        if (s == null || startIndex == endIndex)
            return false;

        if (element.isRtl())
            return false;

        if (element.isRtl() && s.startsWith(" ") && !s.endsWith(" "))
            return true;
        else
            return s.endsWith(" ");
    }

    /**
     * Counts back from the clamped end and stops at the first non-space.
     */
    public int countTrailingSpaces() {
        String s = element.getText();
        if (s == null || startIndex == endIndex)
            return 0;


        int spaces = 0;
        for (int i = (s.length() < endIndex ? s.length() : endIndex) - 1; i >= startIndex; i--) {
            if (s.charAt(i) == ' ')
                spaces++;
            else
                break;
        }
        return spaces;
    }

    public StringBuilder toDebugString(int level, int depth) {
        // Runs are listed only from level 5 up.
        if (level < 5) {
            return new StringBuilder();
        }
        StringBuilder tab = getIndent(depth);
        String s = toString();

        return new StringBuilder(tab).append("\"").append(s).append("\" x=").append(offsetX)
                .append(", w=").append(resolvedWidth).append("\n");
    }

    public Node findChild(Node child) {
        return null;
    }

    public int getExtraBottom() {
        return 0;
    }

    protected int resolveLeftMargin(float parentWidth) {
        return 0;
    }


    protected int resolveRightMargin(float parentWidth) {
        return 0;
    }


    protected int computeMaxContentWidth(float parentWidth) {
        return 0;
    }

    protected int computeMinContentWidth(float parentWidth) {
        return 0;
    }

    /**
     * Elements with a background get no left or right border width and no top or bottom margin.
     */
    protected int getLeftBorderWidth(float parentWidth) {
        if (element.getStyle().getBackground() != null) {
            return 0;
        }
        return super.getLeftBorderWidth(parentWidth);
    }

    protected int getRightBorderWidth(float parentWidth) {
        if (element.getStyle().getBackground() != null) {
            return 0;
        }
        return super.getRightBorderWidth(parentWidth);
    }

    protected int getMarginTop(float parentWidth) {
        if (element.getStyle().getBackground() != null) {
            return 0;
        }
        return super.getMarginTop(parentWidth);
    }

    protected int getMarginBottom(float parentWidth) {
        if (element.getStyle().getBackground() != null) {
            return 0;
        }
        return super.getMarginBottom(parentWidth);
    }


    @Override
    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    @Override
    public void setBox(LineBox lineBox) {
        this.lineBox = lineBox;
    }

    /**
     * Returns -1 while the canvas reports its link as closed; otherwise the id is taken once and
     * reused until paintText clears it.
     */
    public int getLinkId(Canvas r) {
        if (r.isLinkClosed()) return -1;
        if (linkId < 0) linkId = r.nextLinkId();
        return linkId;
    }

    @Override
    public boolean isRtl() {
        return element.isRtl();
    }

    /**
     * Drops a final soft hyphen (U+00AD) from the range and clears the cache; resolvedWidth is
     * unchanged and the result is 0 either way.
     */
    public int stripSoftHyphen() {
        String s = element.getText();
        if (endIndex > 0 && s.charAt(endIndex - 1) == '\u00ad') {
            --endIndex;
            text = null;
            return 0;
        } else
            return 0;
    }

    /** Drops trailing blanks from the range and their width. */
    public void trimTrailingSpace() {
        String s = element.getText();
        int end = endIndex;
        while (end > startIndex && s.charAt(end - 1) == ' ') {
            end--;
        }
        if (end < endIndex) {
            // The width drops by the font width of the removed blanks, which needs a render
            // context with a font context.
            resolvedWidth -= element.getFont().measureWidth(s.substring(end, endIndex), getRenderContext().getFontContext());
            endIndex = end;
            text = null;
        }
    }

    /** Bit 1 underline, 2 line-through, 4 overline. */
    public int getDecoration() {
        return element.getTextDecoration();
    }

    /** Returns the offset of a page-cut translate pushed for this run; none is needed, so 0. */
    public float measureLine(Painter c) {
        return 0;
    }

    /** Margin and border left of the text. */
    public int computeOffset(float base) {
        return resolveLeftMargin(base) + getLeftBorderWidth(base);
    }

    public boolean hasLink(Painter c) {
        // A href attribute or a note-anchor tag both count as a link; paintText picks link or note
        // from the same test.
        return element.getProperties().getAttribute("href") != null || element.getTagName() == TagName.NOTE_ANCHOR;
    }

    public String getLinkText(Painter c) {
        // Null when there is no title, in which case the run's own text is used.
        return element.getProperties().getString("title", null);
    }

    public LineBox getLineBox() {
        return lineBox;
    }
}
