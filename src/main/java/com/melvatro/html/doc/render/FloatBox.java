/*
 * Handles one run of an element's text: it measures the text for min-content width, breaks it into
 * line-sized TextNode pieces, and paints a piece together with its link, named destination,
 * decoration, colors and alignment. breakLine takes a start offset and an available width, and
 * returns a TextNode covering the characters that fit plus the offset where the next piece
 * resumes. The white-space style decides whether leading spaces are skipped and whether wrapping
 * happens at all. The word-break and overflow-wrap styles decide whether a word may split in the
 * middle. render sets painter state before drawing and undoes it in reverse order afterwards.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.AttributeValue;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle.WhiteSpace;
import com.melvatro.html.doc.elements.BreakRules;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.TextElement;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.render.to.TextCanvas;

import java.awt.font.FontRenderContext;
import java.io.IOException;
import java.util.StringTokenizer;

public class FloatBox extends Node
{
    /**
     * Line height cached by getLineHeight; -1 means nothing cached yet, while 0 counts as a cached
     * value.
     */
    protected int cachedLineHeight = -1;
    public FloatBox(ElementNode e, boolean forLineBreak)
    {
        super(e);
    }

    @Override
    public String toString()
    {
        return "["+element.getText()+"]";
    }

    @Override
    public int computeMinContentWidth(float aParentWidth) {
        // The min-content width of a text run is its widest piece that cannot be broken, measured
        // from the start of the text.
        return maxWordWidth(0,aParentWidth);
    }

    public boolean isBlank()
    {
        // Expects non-null text; text made only of whitespace counts as blank.
        return "".equals(element.getText().trim());
    }

    /**
     * get the smallest number of pixels to display complete words.
     * @return number of pixels.
     **/
    @Override
    public int maxWordWidth(int start,float aParentWidth)
    {
        String text = element.getText();
        if (text == null || text.length() == 0 || start >= text.length())
        {
            return 0; // nothing, done
        }
        if (start > 0)
        {
            text = text.substring(start);
        }
        final FontHolder f = element.getFontHolder();
        float rv = 0;
        WhiteSpace ws = element.getWhiteSpace();

        // The non-short-circuit | evaluates both lookups; either property set to break-word allows
        // a break inside a word.
        final boolean wrapWords = "break-word".equals(element.getStyle().getStringOr("overflow-wrap", null))
                | "break-word".equals(element.getStyle().getStringOr("word-wrap", null));
        final String wordBreak = ((TextElement) element).getWordBreak();
        final boolean breakAll = "break-all".equals(wordBreak); // break without regarding words
        final boolean keepAll = "keep-all".equals(wordBreak); // never break a word

        // Pre and nowrap never wrap, so the whole remaining text is a single unbreakable piece.
        if (ws == WhiteSpace.Pre || ws == WhiteSpace.Nowrap)
        {
            rv = f.measure(text, getContainer().getFontSize());
        }
        else if (keepAll || !(wrapWords || breakAll))
        {
            // Normal wrapping takes the widest whitespace-separated token; for "a wide word" this
            // is the widest of a, wide and word.
            StringTokenizer tk = new StringTokenizer(text);
            while(tk.hasMoreTokens())
            {
                String word = tk.nextToken();
                rv = Math.max(rv, f.measure(word, getContainer().getFontSize()));
            }
        }
        else
        {
            // Any word may split here, so the minimum is the width of one character, measured as
            // "w".
            rv = f.measure("w", getContainer().getFontSize());
        }
        return (int)Math.ceil(rv);
    }

    /**
     * Skips leading spaces and measures the following run up to the next space. Only the space
     * character ends the run, so tabs and newlines stay in it. A negative or out-of-range start
     * gives 0.
     */
    public int firstWordWidth(int start, boolean getCaps)
    {
        String t = element.getText();
        if (start < 0 || t == null || t.length()==0 || start >= t.length())
        {
            return 0;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < t.length(); i++)
        {
            char ch = t.charAt(i);
            if (ch == ' ')
            {
                if (sb.length() > 0)
                    break;
            }
            else
            {
                sb.append(ch);
            }
        }
        return (int)Math.ceil(element.getFontHolder().stringWidth(sb.toString(), getCaps));
    }

    @Override
    public RenderResult layout(RenderContext frame)
    {
        // layout does no work; sizing goes through breakLine and maxWordWidth.
        return RenderResult.DONE;
    }

    private float measureText(String s, boolean caps) {
        return element.getFontHolder().stringWidth(s, caps);
    }

    /**
     * break the text, starting at the given offset, at natural word boundaries
     * and place as many words as possible on the current line.
     * @param oldLine the line box the text is placed on
     * @param start offset in the text of the element where to start.
     * @param width is the width available.
     * @param toBreak whether spaces at the start of a line are skipped
     * @param canvas is the canvas to operate on
     * @return a text node holding the part of the text that fits.
     ***/
    public TextNode breakLine(LineBox oldLine, int start, float width, boolean toBreak,
                                                 Canvas canvas)
    {
        // The canvas's kerning flag is passed as the second stringWidth argument in every
        // measurement below.
        final boolean kerningEnabled = canvas.isKerningEnabled();

        boolean wrapWords = "break-word".equals(element.getStyle().getStringOr("overflow-wrap", null))
                | "break-word".equals(element.getStyle().getStringOr("word-wrap", null));
        final String wordBreak = ((TextElement) element).getWordBreak();
        final boolean breakAll = "break-all".equals(wordBreak); // break without regarding words

        boolean wrap = true;
        WhiteSpace ws = element.getWhiteSpace();
        // Pre keeps leading spaces and never wraps. Nowrap never wraps but still skips leading
        // spaces. Pre-wrap and pre-line wrap but keep leading spaces.
        if (ws == WhiteSpace.Pre)
        {
            toBreak = false;
            wrap = false;
        }
        else if (ws == WhiteSpace.Nowrap)
        {
            wrap = false;
        }
        else if (ws == WhiteSpace.PreWrap)
        {
            toBreak = false;
        }
        else if (ws == WhiteSpace.PreLine)
        {
            toBreak = false;
        }
        // okString, okWidth and okLength track the longest prefix known to fit. okLength counts
        // characters consumed from start, which can include skipped spaces or a newline.
        String okString = null;
        float okWidth = 0;
        int okLength = 0;
        final String fullString = element.getText();
        final char[] chrs = fullString.toCharArray();
        if (toBreak)
        {
            while(start < chrs.length && chrs[start] == ' ')
                start++;
        }
        // Nothing is left after skipping spaces, so an empty node is placed at the text end and
        // flagged as reaching the last character.
        if (start >= chrs.length)
        {
            return new TextNode(element, getContainer(), oldLine, chrs.length, chrs.length, chrs.length, okWidth, true, false);
        }
        String aLine = fullString.substring(start);
        float lineWidth = (float) Math.ceil(measureText(aLine, kerningEnabled));
        // Shortcut when the rest fits and holds no soft hyphen. For example, a fitting rest
        // "ab\ncd" yields "ab" ending at start+2, resumes at start+3 past the newline, and is
        // flagged as ending at a line feed.
        if (lineWidth <= width && aLine.indexOf('\u00AD') < 0)
        {
            int idx = aLine.indexOf('\n');
            if (idx >= 0)
            {
                return new TextNode(element, getContainer(), oldLine, start, start + idx, start + idx + 1,
                        (float) Math.ceil(measureText(aLine.substring(0, idx), kerningEnabled)), false, true);
            }
            return new TextNode(element, getContainer(), oldLine, start, chrs.length, chrs.length, lineWidth, true,
                    false);
        }
        final StringBuilder sb;
        int offset = 0;
        // long text: pre-fill the line with as many whole words as fit
        if (aLine.length() > 256 && wrap && aLine.indexOf('\n') < 0 && aLine.indexOf('\u00AD') < 0)
        {
            // Words are summed with one space each until the next word would reach the width.
            // candidateLength keeps the start of the last word that fit, so the pre-fill stops
            // before that word and its preceding space. For example, if "aa bb cc dd" fits through
            // cc, offset becomes 5 and the pre-fill is "aa bb".
            final float spaceWidth = measureText(" ", kerningEnabled);
            final String[] split = aLine.split(" ");
            int candidateLength = 0;
            int candidateWidth = 0;
            for (String str : split)
            {
                okWidth = (float) Math.ceil(measureText(str, kerningEnabled));
                if (candidateWidth + okWidth + spaceWidth >= width)
                    break;
                candidateLength = offset;
                offset = offset + str.length() + 1;
                candidateWidth = (int) (candidateWidth + (okWidth + spaceWidth));
            }
            offset = candidateLength;
            if (offset > 0)
                offset--;
            aLine = fullString.substring(start, start + offset);
            sb = new StringBuilder(aLine);
        }
        else
        {
            sb = new StringBuilder();
        }
        // isValid becomes true once a character outside the break cases is appended, or at once if
        // there is a pre-fill; until then a space is not a break point.
        boolean isValid = (offset > 0);
        boolean maxCharReached = false;
        boolean foundLf = false;
        // lastCh is the character just before the resume point, used for the break-rule test
        // between neighbours.
        char lastCh = offset == 0 ? 0 : chrs[start + offset - 1];
        for (int i = start + offset; i < chrs.length; i++)
        {
            final char ch = chrs[i];
            // Spaces after the first word, newlines and soft hyphens are break points: the
            // buffered text is measured, and if it already overflows, the loop stops at the last
            // fit.
            if ((ch == ' ' && isValid) || ch == '\n' || ch == '\u00AD')
            {
                aLine = sb.toString();
                lineWidth = (float) Math.ceil(measureText(aLine, kerningEnabled));
                if (lineWidth > width && wrap)
                {
                    if (okString == null)
                    {
                        // force at least one word onto the
                        okString = aLine;
                        // line
                        okWidth = lineWidth;
                        // increment past the space
                        i++;
                        // skip over additional spaces
                        while(toBreak && i < chrs.length && chrs[i] == ' ')
                            i++;
                        okLength = i - start;
                    }
                    break;
                }
                if (ch == '\n')
                {
                    // increment past newline
                    i++;
                    while(toBreak && i < chrs.length && chrs[i] == ' ')
                    {
                        i++;
                    }
                    // A newline ends the piece even when more would fit, and the node records that
                    // it ended at a line feed.
                    okString = aLine;
                    okWidth = lineWidth;
                    okLength = i - start;
                    foundLf = true;
                    break;
                }
                else
                {
                    // The text before the break fits, so it becomes the fallback. A space is then
                    // appended to the buffer but a soft hyphen is not, and okLength moves past the
                    // break character.
                    okString = aLine;
                    if (ch != '\u00AD')
                    {
                        sb.append(ch);
                    }
                    aLine = sb.toString();
                    lineWidth = (float) Math.ceil(measureText(aLine, kerningEnabled));
                    okWidth = lineWidth;
                    okLength = i - start + 1;
                    if (i == chrs.length - 1)
                    {
                        maxCharReached = true;
                    }
                }
            }
            else if (i == chrs.length - 1)
            {
                // we are at EOL
                sb.append(ch);
                aLine = sb.toString();
                lineWidth = (float) Math.ceil(measureText(aLine, kerningEnabled));
                // The whole text is taken if it fits, if nothing fitted before, or when wrapping
                // is off.
                if (lineWidth <= width || okString == null || !wrap)
                {
                    okString = aLine;
                    okWidth = lineWidth;
                    okLength = i - start + 1;
                    maxCharReached = true;
                }
                // With break-all, or with break-word when no break point has fitted yet, an
                // overflowing last character is dropped so the piece ends one character earlier.
                if (i > start && (breakAll || (wrapWords && okString == null)) && lineWidth > width && wrap)
                {
                    String t = aLine.substring(0, aLine.length() - 1);
                    okWidth = (float) Math.ceil(measureText(t, kerningEnabled));
                    okLength = i - start;
                    break;
                }
            }
            else if (BreakRules.canBreakBetween(lastCh, ch))
            {
                // Where BreakRules allows a break between the two characters, the buffer is
                // checked as at a space. A fitting buffer becomes the fallback before the current
                // character is added, so okLength stops before that character.
                aLine = sb.toString();
                lineWidth = (float) Math.ceil(measureText(aLine, kerningEnabled));
                if (lineWidth > width && wrap)
                {
                    if (okString == null)
                    {
                        // force at least one character onto the
                        okString = aLine;
                        // line
                        okWidth = lineWidth;
                        // increment past the space
                        i++;
                        // skip over additional spaces
                        while(toBreak && i < chrs.length && chrs[i] == ' ')
                            i++;
                        okLength = i - start;
                    }
                    break;
                }
                okString = aLine;
                okWidth = lineWidth;
                sb.append(ch);
                aLine = sb.toString();
                lineWidth = (float) Math.ceil(measureText(aLine, kerningEnabled));
                okLength = i - start;
            }
            else
            {
                sb.append(ch);
                isValid = true;
                // Splitting inside a word measures after each character and breaks before the one
                // that overflows; i > start keeps at least one character. For example, with width
                // 30 and letters 8 wide, the fourth letter reaches 32, so three letters of width
                // 24 are kept.
                if (i > start && (breakAll || (wrapWords && okString == null)))
                {
                    aLine = sb.toString();
                    lineWidth = (float) Math.ceil(measureText(aLine, kerningEnabled));
                    if (lineWidth > width && wrap)
                    {
                        String t = aLine.substring(0, aLine.length() - 1);
                        okWidth = (float) Math.ceil(measureText(t, kerningEnabled));
                        okLength = i - start;
                        break;
                    }
                }
            }
            lastCh = ch;
        }

        // Skipping spaces can push okLength past the text, so it is clamped to the remaining
        // length.
        if (start + okLength > chrs.length)
        {
            okLength = chrs.length - start;
        }
        // end is the resume offset and still includes any trailing space or newline.
        final int end = start + okLength;
        // Unless the text ran to its end, one trailing whitespace character is dropped from the
        // shown part and the width is measured again, while end still resumes after that
        // character.
        if (!maxCharReached && start + okLength - 1 >= 0 && Character.isWhitespace(chrs[start + okLength - 1]))
        {
            okWidth = (float) Math
                    .ceil(measureText(fullString.substring(start, start + okLength - 1), kerningEnabled));
            okLength--;
        }
        return new TextNode(element, getContainer(), oldLine, start, start + okLength, end, okWidth, maxCharReached,
                foundLf);
    }

    @Override
    public StringBuilder describe(int level,int indent)
    {
        // Text content appears in the debug output only from level 5 upward; lower levels
        // contribute an empty builder.
        if(level < 5)
            return new StringBuilder();
        StringBuilder bf = indent(indent);
        return new StringBuilder(bf).append("\"").append(element.getText()).append("\"\n");
    }

    @Override
    public RenderResult render() throws IOException
    {
        final Painter tr = (Painter) getRenderContext();
        // When the painter is not visible, the superclass render handles the node instead.
        if(tr.isVisible())
        {
            String txt = element.getText();
            final WhiteSpace ws = getContainer().element.getWhiteSpace();
            // Right-to-left text swaps each bracket for its mirror before drawing, so "(a)"
            // becomes ")a(".
            if (element.isRtl())
            {
                final char[] chrs = txt.toCharArray();
                for (int i = 0; i < chrs.length; i++)
                {
                    switch (chrs[i])
                    {
                        case '(':
                            chrs[i] = ')';
                            break;
                        case ')':
                            chrs[i] = '(';
                            break;
                        case '[':
                            chrs[i] = ']';
                            break;
                        case ']':
                            chrs[i] = '[';
                            break;
                        case '{':
                            chrs[i] = '}';
                            break;
                        case '}':
                            chrs[i] = '{';
                            break;
                    }
                }
                txt = new String(chrs);
            }

            String dest = null;
            boolean isLink = false;
            AttributeValue href = element.getStyle().getValue("href");
            if (href != null)
            {
                isLink = true;
                // The link destination is the string form of the href value.
                dest = "" + href;
            }
            String anchorName = null;
            // melvatro-destination-name takes precedence over melvatro-anchor-name. The destination set
            // here is closed by endDestination after drawing.
            href = element.getStyle().getValue("melvatro-destination-name");
            if (href != null) // A NAMED link
            {
                anchorName = "" + href;
                tr.setDestinationName(anchorName);
            }
            else
            {
                href = element.getStyle().getValue("melvatro-anchor-name");
                if (href != null) // A NAMED link
                {
                    anchorName = "" + href;
                    tr.setDestinationName(anchorName);
                }
            }
            Color2 fontColor = null;
            Color2 savedColor = tr.getCurrentColor();
            boolean linkStarted = false;
            // A link and the text color begin only when the text has a character that is neither
            // whitespace nor a no-break space, so a run of only blanks opens no link.
            if (hasVisibleText(txt))
            {
                if (isLink)
                {
                    tr.beginLink(dest, true, "", 0.0F, 0.0F, getLineHeight(tr), getStyleFlags(), null);
                    linkStarted = true;
                }
                fontColor = element.getStyle().getColorOr("color", null);
                tr.setForeground(fontColor);
            }

            int decor = getTextDecoration();
            if (linkStarted)
            {
                // clear the lowest decoration bit while a link is active
                decor = decor & 0xe;
            }
            if (decor > 0)
            {
                tr.setDecoration(decor);
            }

            // The background color is set even when it is null, and is restored below only when
            // both it and the saved current color are non-null.
            Color2 bgColor = element.getStyle().getColor("background-color", null, true);
            tr.setColor(bgColor);

            // Alignment state is saved only when the container's alignment differs from the
            // element's own box, and the same test below restores it, keeping the begin and end
            // calls paired.
            if (getBox().getAlignment() != element.getBox().getAlignment())
            {
                tr.beginAlignment(); // store state
            }
            tr.setAlignment(getBox().getAlignment(), false);

            tr.setFont(element.getFontHolder());
            // For pre and pre-wrap text with newlines, each line is drawn separately. A line
            // followed by a newline gets a trailing space, and empty lines draw nothing; for
            // example, "ab\ncd" draws "ab " then "cd". A TextCanvas gets the text whole.
            if ((ws == WhiteSpace.Pre || ws == WhiteSpace.PreWrap) && txt.indexOf('\n') >= 0
                    && !(tr instanceof TextCanvas))
            {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < txt.length(); i++)
                {
                    char ch = txt.charAt(i);
                    if (ch == '\n')
                    {
                        if (sb.length() > 0)
                        {
                            sb.append(" ");
                            tr.drawText(sb.toString(), 0, 0);
                        }
                        sb = new StringBuilder();
                    }
                    else
                    {
                        sb.append(ch);
                    }
                }
                if (sb.length() > 0)
                {
                    tr.drawText(sb.toString(), 0, 0);
                }
            }
            else
            {
                tr.drawText(txt, 0, 0);
            }

            if (getBox().getAlignment() != element.getBox().getAlignment())
            {
                tr.endAlignment(); // restore state
            }

            // Cleanup runs in reverse order of setup: decoration, then link, then destination,
            // then color.
            if (decor > 0)
            {
                tr.clearDecoration(decor);
            }

            if (linkStarted)
            {
                tr.endLink(true, getLineHeight(tr));
            }
            if (anchorName != null)
            {
                tr.endDestination(anchorName);
            }
            // restore colors
            if (bgColor != null && savedColor != null)
                tr.setColor(savedColor);
            return RenderResult.DONE;
        }
        else
        {
            return super.render();
        }
    }

    private boolean hasVisibleText(String s)
    {
        // Returns true only when some character is neither whitespace nor U+00A0. trim does not
        // remove U+00A0, and isWhitespace does not match it, so it is checked explicitly.
        if (s == null)
        {
            return false;
        }
        s = s.trim();
        if (s.length() == 0)
        {
            return false;
        }

        // Check if only SPACE
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c != '\u00A0' && !Character.isWhitespace(c))
            {
                return true;
            }

        }
        return false;
    }

    /**
     * determine the line height to use. The value is cached until the frame
     * is marked dirty.
     * 
     * @param frame the frame of the parent element
     * @return the line height, -1 if the frame is finished.
     */
    public int getLineHeight(Canvas frame)
    {
        if (frame.isFinished())
            return -1;
        if (cachedLineHeight < 0 || frame.isDirty())
            cachedLineHeight = frame.getLineHeight();
        return cachedLineHeight;
    }


    /** Element of the box this text run is laid out in. */
    public ElementNode getBox()
    {
        RenderBox container = getContainer();
        // Uses the container's element when there is one, and otherwise falls back to the
        // element's own box.
        return container != null && container.element != null ? container.element : element.getBox();
    }

    /** Width of the text from position to its end. */
    public float getRemainderWidth(int position, FontRenderContext frc)
    {
        String text = element.getText();
        // A position past the end is clamped to the text length, which gives width 0; a negative
        // position throws from substring.
        return (float) Math.ceil(element.getFontHolder().measureWidth(text.substring(Math.min(position, text.length())), frc));
    }
}
