/*
 * Drives RtfWriter through write(), which replays the same calls over two passes and returns the
 * output as ASCII text. Results are checked both as raw substrings and through RtfText, a small
 * reader that verifies group balance and recovers control words and visible text. One test covers
 * a header, footer, formatting, a list, a merged table, a link and an image. The others cover
 * escaping and the closing of underline and strike groups.
 */
package com.melvatro.rtf;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.RasterImage;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RtfWriterTest {

    @Test
    void writesADocumentThatReadsBack() throws Exception {
        // A two-by-one pixel PNG gives drawImage real image bytes to embed.
        BufferedImage pixels = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(pixels, "png", png);
        FileCache cache = new FileCache();
        RasterImage image = new RasterImage(cache, png.toByteArray());

        String rtf = write(w -> {
            w.beginHeader(false);
            w.writeText("Page header");
            w.endHeader();
            w.beginFooter(false);
            w.writeText("Page footer");
            w.endFooter();

            w.beginParagraph(false, 0, 0, 0, 10, 20f, null, false);
            w.setFont(new Font("Serif", Font.PLAIN, 16));
            w.setForeground(new Color2(255, 0, 0));
            w.setAlignment(CssStyle.TextAlign.Center);
            w.beginBookmark("intro");
            w.writeText("First paragraph.");
            w.endBookmark("intro");
            w.endBlock();

            w.defineList(true, -1, 1);
            w.setFont(new Font("SansSerif", Font.BOLD, 16));
            w.beginListItem(0, true, "1.", 1, false);
            w.writeText("Item one");
            w.endParagraph(null, false);

            // Two rows; the first column is one cell merged over both.
            w.beginNestedBlock(null, false, 0, 0, 0, 0, 0);
            String[][] texts = {{"A", "B"}, {null, "C"}};
            for (int row = 0; row < 2; row++) {
                RtfCell[] cells = {new RtfCell(), new RtfCell()};
                cells[0].cellX = 400;
                cells[1].cellX = 800;
                cells[0].rowHeight = cells[1].rowHeight = Short.MAX_VALUE;
                // The first row's first cell starts a vertical span and the second row's first
                // cell joins it, which is why that row's text is null and the clvmgf and clvmrg
                // words are expected below.
                cells[0].spanStart = row == 0;
                cells[0].merged = row == 1;
                w.writeTableRows(cells, null, false, false, false);
                for (String text : texts[row]) {
                    w.endTableCell(false, 20f, false);
                    w.writeText(text);
                    w.endTableCell(true, 20f, false);
                }
                w.writeLineEnd();
            }
            w.endNestedBlock();

            w.beginParagraph(false, 0, 0, 0, 0, 20f, null, false);
            w.beginLink("https://example.com/a", true);
            w.writeText("the link");
            w.endLink(true);
            try {
                w.drawImage(image, 0, 0, 40, 20, false);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            w.endBlock();
        });

        RtfText read = new RtfText(rtf);
        assertTrue(rtf.startsWith("{\\rtf1\n{\\info\n{\\title Report}\n{\\author Tester}\n}"), rtf);
        // Serif and SansSerif appear as Times New Roman and Arial in the font table, numbered from
        // 1.
        assertTrue(rtf.contains("{\\fonttbl{\\f1 Times New Roman;}{\\f2 Arial;}"), rtf);
        // The red foreground becomes the first color entry after the leading empty one, hence cf1
        // in the paragraph check.
        assertTrue(rtf.contains("{\\colortbl;\\red255\\green0\\blue0;"), rtf);
        // A paragraph's font is set for Latin text (after \loch), and a list item's text group has no \pard,
        // which would drop the item's list and indent.
        assertTrue(rtf.contains("\\widctlpar\\dbch\\loch\\f1\\i0\\b0\\fs20\\cf1\\qc"), rtf);
        assertTrue(rtf.contains("\\ls1 \\li720\\ri0\\lin720\\rin0\\fi-360{\\ltrpar\\ltrch\\loch\\f2\\b\\i0\\fs20 {\\ltrpar\\ltrch Item one"));
        assertTrue(rtf.contains("{\\*\\bkmkstart intro}"));
        assertTrue(rtf.contains("HYPERLINK \"https://example.com/a\""));
        // The picture keeps its 40 by 20 pixel size, while the goal sizes scale through the
        // layout: 800 pixels span 595 − 72 = 523 points, so 40 pixels are 26.15 points, 523 twips,
        // and 20 pixels are 261.5 twips, rounded to 262. The hex data begins with the PNG
        // signature.
        assertTrue(rtf.contains("\\pngblip\\picw40\\picwgoal523\\pich20\\pichgoal262\n89504e47"), rtf);
        // RtfText records every control word, even inside skipped groups, so these checks only
        // need each word to occur somewhere.
        for (String word : new String[] {"header", "footer", "par", "qc", "cf", "ls", "listtext", "trowd", "clvmgf",
                "clvmrg", "cellx", "cell", "row", "field", "fldrslt", "ul", "bkmkend"})
            assertTrue(read.words.contains(word), word);
        // Nothing holds a licence, so the writer is an evaluation copy: the document's footer and each footer say so.
        assertEquals(EVALUATION + " Page header " + EVALUATION + " Page footer First paragraph. 1. Item one A B C the link",
                read.text.toString().replaceAll("\\s+", " ").trim());
    }

    @Test
    void escapesTextForRtf() {
        String rtf = write(w -> {
            w.beginParagraph(false, 0, 0, 0, 0, 20f, null, false);
            w.writeText("{a}\\b\u00a0\u00e9\u20ac\uac00 p.$[pageref intro pageref]$");
            w.endBlock();
        });
        // The unicode control word takes a signed 16-bit number: U+AC00 (44032) is written as -21504.
        assertTrue(rtf.contains("\\{a\\}\\\\b\\~\\u233?\\u8364?\\u-21504? p.{\\field{\\*\\fldinst { pageref intro }}{\\fldrslt {PN}}}"), rtf);
        assertTrue(rtf.contains("{\\title Report}"));
        // Read back, the escapes turn into the original characters, the tilde into a no-break
        // space and the negative unicode value into U+AC00.
        assertTrue(new RtfText(rtf).text.toString().contains("{a}\\b\u00a0\u00e9\u20ac\uac00 p."));
    }

    private static final String EVALUATION = "document produced by an evaluation copy of melvatro. more info: http://converter.example";

    /** Runs both passes of a writer over the same calls (800 layout pixels on A4, 36pt margins). */
    private static String write(Consumer<RtfWriter> body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RtfWriter w = new RtfWriter(out, 800, new PageSize(595, 842), new PageMargins(36, 36, 36, 36), false, true, false, new FileCache());
        w.setTitle("Report");
        w.setAuthor("Tester");
        for (int pass = 1; pass <= 2; pass++) {
            w.beginPass(pass);
            body.accept(w);
        }
        w.close();
        return out.toString(StandardCharsets.US_ASCII);
    }

    /** A small RTF reader: fails on unbalanced groups, collects control words and the visible text. */
    static final class RtfText {
        final Set<String> words = new HashSet<>();
        /**
         * Visible text: plain characters, decoded escapes, a newline per par, line, cell, row or
         * tab word, and a space for each group closed outside a skip.
         */
        final StringBuilder text = new StringBuilder();

        RtfText(String rtf) {
            int depth = 0;
            // Depth at which a skipped destination began, or MAX_VALUE when nothing is skipped;
            // text is kept only while depth is below it.
            int skipFrom = Integer.MAX_VALUE;
            for (int i = 0; i < rtf.length(); i++) {
                char c = rtf.charAt(i);
                if (c == '{') {
                    depth++;
                } else if (c == '}') {
                    // Closing the group that began the skip ends skipping: for {\fonttbl{\f1 ...}}
                    // the inner close leaves depth 1, still skipped, and the outer one leaves 0.
                    if (--depth < skipFrom)
                        skipFrom = Integer.MAX_VALUE;
                    if (depth < skipFrom)
                        text.append(' ');
                    // A negative depth means a closing brace had no matching opening one.
                    assertTrue(depth >= 0, "group closed twice at " + i);
                } else if (c == '\\' && Character.isLetter(rtf.charAt(i + 1))) {
                    // A control word is letters, then an optional signed number; a following space
                    // is consumed as its delimiter, otherwise i steps back so the loop's increment
                    // lands on the next character.
                    int start = ++i;
                    while (Character.isLetter(rtf.charAt(i)))
                        i++;
                    String word = rtf.substring(start, i);
                    int numStart = i;
                    while (rtf.charAt(i) == '-' || Character.isDigit(rtf.charAt(i)))
                        i++;
                    String num = rtf.substring(numStart, i);
                    if (rtf.charAt(i) != ' ')
                        i--;
                    words.add(word);
                    // These groups hide their content; skipFrom keeps the outermost one. For the
                    // unicode word the number is cast to char, so -21504 wraps to 44032, U+AC00,
                    // and the fallback character after it is consumed.
                    if (word.matches("fonttbl|colortbl|stylesheet|info|listtable|listoverridetable|pict|fldinst"))
                        skipFrom = Math.min(skipFrom, depth);
                    else if (depth < skipFrom && word.equals("u"))
                        text.append((char) Integer.parseInt(num)).append(rtf.charAt(++i) == '?' ? "" : "?");
                    else if (depth < skipFrom && word.matches("par|line|cell|row|tab"))
                        text.append('\n');
                } else if (c == '\\') {
                    // Control symbols: an asterisk marks an ignorable destination, skipped like
                    // those above; an apostrophe is followed by two hex digits that are passed
                    // over; any other symbol, such as a brace or backslash, stands for itself,
                    // with the tilde read as a no-break space.
                    char next = rtf.charAt(++i);
                    if (next == '*')
                        skipFrom = Math.min(skipFrom, depth);
                    else if (next == '\'')
                        i += 2;
                    else if (depth < skipFrom)
                        text.append(next == '~' ? '\u00a0' : next);
                } else if (depth < skipFrom && c != '\n' && c != '\r') {
                    // Line breaks in the source are formatting, not text.
                    text.append(c);
                }
            }
            assertEquals(0, depth, "unbalanced groups");
        }
    }

    @Test
    void underlineAndStrikeCloseTheirGroups() {
        // underline and strike open a group each; the text after them is outside both
        String rtf = write(w -> {
            w.beginParagraph(false, 0, 0, 0, 0, 20f, null, false);
            // Style 3 opens both underline and strike, as the expected output shows, and endStyle
            // closes both groups before the following text.
            w.beginStyle(3);
            w.writeText("Both");
            w.endStyle(3);
            w.writeText(" after");
            w.endBlock();
        });
        assertTrue(rtf.contains("{\\ul1{\\strike Both\\plain\\ulnone}} "), rtf);
        // Built only for its balance assertions.
        new RtfText(rtf);
    }
}
