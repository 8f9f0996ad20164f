/*
 * Turns layout calls into an RTF document written to a stream, converting layout pixels to twips
 * with one scale factor fixed in the constructor. Callers make two passes. During pass 1, setFont,
 * registerColorPass and defineList fill the font, color and list tables. beginPass(2) then prints
 * the prolog with those tables, and only from then on do text and raw control words reach the
 * output. Output goes either to the main buffer or, inside tables, to the current RtfBlock; nested
 * blocks wait on blockStack and fold into their parent when closed. Shared flags such as
 * needsSpace, atLineStart and currentFont record whether the last control word is delimited and
 * which formatting is active, so open and close calls must come in matching pairs.
 */
package com.melvatro.rtf;

import com.melvatro.ForcedTerminationException;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.ImageEncoder;
import com.melvatro.cache.img.RasterImage;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.util.BoxSpacing;
import com.melvatro.html.doc.util.ClipRect;
import com.melvatro.util.TextUtils;

import java.awt.Font;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

public class RtfWriter {
    private PageSize pageSize;
    private PageMargins margins;
    /**
     * Printable page width in twips: page width minus the side margins, times 20. It is used only
     * to derive scale.
     */
    private int contentWidthTwips;
    // Twips per layout pixel
    private double scale;
    private int listLevel = -1;
    private int nestingDepth = 0;
    /**
     * Main RTF text written outside any table block; flushBuffer prints it to the stream and
     * starts a fresh builder.
     */
    private StringBuilder buffer = new StringBuilder();
    private Color2 textColor = null;
    private Color2 backgroundColor = null;
    private Font currentFont = null;
    /**
     * Font control words for the active font (index, bold/italic state, size). They are replayed
     * in list definitions, list items and reapplyFont, so those keep the surrounding font.
     */
    private String currentFontCode = "\\f1";
    /**
     * Last \cf colour control set by setForeground, repeated at the start of list items.
     */
    private String currentColorCode = "";
    private String title;
    private String author;
    /**
     * Accumulated \red..\green..\blue..; entries; colorIndex maps each colour's toString() to its
     * 1-based position in this text.
     */
    private String colorTable = "";
    private HashMap colorIndex = new HashMap();
    /**
     * Accumulated {\fN name;} entries; fontIndex maps a font name to its N, counting from 1 in
     * order of first use.
     */
    private String fontTable = "";
    private HashMap fontIndex = new HashMap();
    /**
     * List definitions and their overrides, printed in beginPass(2) only when listTable is
     * non-empty.
     */
    private String listTable = "";
    private String listOverrideTable = "";
    /**
     * Left indent in twips for list levels 0 to 8, growing by 360 per level, matching the \fi-360
     * hanging indent used for each level.
     */
    private static final int[] INDENT_STEPS = {
            720, 1080, 1440, 1800, 2160, 2520, 2880, 3240, 3600
    };
    /**
     * Maps the caller's list key (as a decimal string) to the list id assigned during pass 1.
     * beginListItem reads it in pass 2.
     */
    private HashMap listIdByKey;
    private int listIdCounter = 0;
    /**
     * Block receiving table output, or null outside tables; blockStack holds its enclosing blocks
     * while a nested block is open.
     */
    private RtfBlock currentBlock;
    private Stack blockStack = new Stack();
    /**
     * Cleared by disable(); while false, nearly every writing method returns without output or
     * state changes.
     */
    private boolean enabled = true;
    /**
     * True when the last thing written may be an undelimited control word, so writeText prefixes
     * its text with a space that RTF readers consume as the delimiter.
     */
    private boolean needsSpace = true;
    /**
     * atLineStart means a paragraph or cell has just begun; lineBreakPending means a block just
     * ended. Either one makes writeText strip leading spaces and drop blank text.
     */
    private boolean atLineStart = true;
    private boolean lineBreakPending = false;
    /**
     * Set by keepLeadingSpace() and cleared by each beginParagraph; while set, writeText keeps
     * leading spaces at line start.
     */
    private boolean keepSpaces = false;
    public boolean titlePage;
    /**
     * Makes setMargins take effect once; later calls are ignored.
     */
    private boolean marginsSet = false;
    private int leftInset = 0;
    private int topInset = 0;
    private int rightInset = 0;
    private int bottomInset = 0;
    private boolean rasterImages;
    public boolean rtl;
    private PrintStream out;
    /**
     * Set when justify alignment is chosen, and cleared by endBlock. While set, writeLineBreak
     * ends the paragraph instead of writing \line.
     */
    private boolean justifyParagraph;
    /**
     * Current pass number from beginPass. writeText, appendRaw and appendControl write only when
     * it is 2.
     */
    private int pass;
    private boolean evaluationCopy;
    private FileCache cache;
    /**
     * One BoxSpacing per open paragraph, pushed by beginParagraph and popped by endBlock. Their
     * left and right values are summed into the effective indent.
     */
    private Stack marginStack = new Stack();
    private ClipRect clipRect;

    /**
     * Derives scale from the layout width. Example: a 612-wide page with 72 margins gives
     * (612-72-72)*20 = 9360 twips; with a layout width of 936 px, scale is 10 twips per pixel.
     * Math.max keeps a zero or negative width from dividing by zero.
     */
    public RtfWriter(OutputStream outStream, int width, PageSize size, PageMargins margins, boolean titlePage, boolean evalMode, boolean rasterImages, FileCache cache) {
        this.pageSize = size;
        this.margins = margins;
        this.titlePage = titlePage;
        this.contentWidthTwips = (int) ((size.width - margins.left - margins.right) * 20.0f);
        this.scale = (double) this.contentWidthTwips / Math.max(1, width);
        this.out = new PrintStream(outStream);
        this.evaluationCopy = evalMode;
        this.rasterImages = rasterImages;
        this.cache = cache;
    }

    /**
     * Resets currentFont so the next setFont emits its controls again. Entering pass 2 writes the
     * whole prolog once, so the tables must be complete before this call.
     */
    public void beginPass(int passNumber) {
        this.pass = passNumber;
        this.currentFont = null;
        if (passNumber == 2) {
            // Opens the outer document group, which only close() ends with its final "}". Title
            // and author were escaped when they were set.
            String header = "{\\rtf1\n" + "{\\info" + (this.title != null ? "\n{\\title " + this.title + "}" : "") + (this.author != null ? "\n{\\author " + this.author + "}" : "") + "\n}\n";
            StringBuilder pageSetup = new StringBuilder(header + (this.titlePage ? "\\titlepg" : "") + "\\sbkpage");
            if (this.pageSize.rotated) {
                pageSetup.append("\\landscape");
            }
            // Page and paper sizes are multiplied by 20. Each margin adds the inset scaled to
            // twips, rounded by +0.5: with margin 72, inset 10 and scale 10 this gives 1440+100 =
            // 1540. The default \fs is (16*scale)/10 rounded; scale 10 gives 16.
            pageSetup.append("\\pgwsxn").append((int) (this.pageSize.width * 20.0f)).append("\\pghsxn").append((int) (this.pageSize.height * 20.0f)).append("\\paperw").append((int) (this.pageSize.width * 20.0f)).append("\\paperh").append((int) (this.pageSize.height * 20.0f)).append("\\headery").append((int) (this.margins.top * 20.0f)).append("\\footery").append((int) (this.margins.bottom * 20.0f)).append("\\margl").append((int) ((this.margins.left * 20.0f) + (this.leftInset * this.scale) + 0.5d)).append("\\margr").append((int) ((this.margins.right * 20.0f) + (this.rightInset * this.scale) + 0.5d)).append("\\margt").append((int) ((this.margins.top * 20.0f) + (this.topInset * this.scale) + 0.5d)).append("\\margb").append((int) ((this.margins.bottom * 20.0f) + (this.bottomInset * this.scale) + 0.5d)).append("\\marglsxn").append((int) ((this.margins.left * 20.0f) + (this.leftInset * this.scale) + 0.5d)).append("\\margrsxn").append((int) ((this.margins.right * 20.0f) + (this.rightInset * this.scale) + 0.5d)).append("\\margtsxn").append((int) ((this.margins.top * 20.0f) + (this.topInset * this.scale) + 0.5d)).append("\\margbsxn").append((int) ((this.margins.bottom * 20.0f) + (this.bottomInset * this.scale) + 0.5d)).append("\\widowctrl").append("\\f1").append("\\i0\\b0").append("\\fs").append((int) ((16.0d * this.scale) / 10.0d + 0.5d));
            out.print(pageSetup.toString());
            // Omitted when no font was registered. Font indexes start at 1, so the \f1 default
            // refers to the first font registered.
            if (!"".equals(this.fontTable)) {
                out.print("{\\fonttbl" + this.fontTable + "\n" + "}\n");
            }
            // The leading ';' defines an empty entry 0, which is why registerColor numbers colours
            // from 1.
            if (!"".equals(this.colorTable)) {
                out.print("{\\colortbl;" + this.colorTable + "\n" + "}\n");
            }
            out.print("{\\stylesheet{\\s17\\snext17 Text body;}}\n");
            // The override table is printed only together with a non-empty list table, because
            // beginListItem refers to lists through \ls ids.
            if (!"".equals(this.listTable)) {
                out.print("{\\*\\listtable" + this.listTable + "}\n");
                out.print("{\\listoverridetable" + this.listOverrideTable + "}\n");
            }
            // In evaluation mode a fixed small-print notice with a hyperlink field becomes the
            // document footer.
            if (this.evaluationCopy) {
                out.print("{\\footer\\pard\\plain\\f0\\fs12 document produced by an evaluation copy of melvatro. more info: {\\field{\\*\\fldinst{HYPERLINK \"http://converter.example/\"}}{\\fldrslt{\\ul http://converter.example}}}\\par}");
            }
            // Prints anything already in the main buffer after the prolog.
            flushBuffer();
        }
    }

    /**
     * Insets are in layout pixels and are added to the page margins only when beginPass(2) writes
     * them, so they must be set before that call. Only the first call counts.
     */
    public void setMargins(int inLeft, int inTop, int inRight, int inBottom) {
        if (!this.marginsSet) {
            this.leftInset = inLeft;
            this.topInset = inTop;
            this.rightInset = inRight;
            this.bottomInset = inBottom;
            this.marginsSet = true;
        }
    }

    /**
     * Opens a header group that endHeader closes; \headerf applies to the first page, which takes
     * effect when titlePage put \titlepg in the prolog.
     */
    public void beginHeader(boolean firstPage) {
        if (firstPage) {
            appendRaw("\n{\\headerf\\pard");
        } else {
            appendRaw("\n{\\header\\pard");
        }
    }

    public void endHeader() {
        appendRaw("}");
    }

    /**
     * Opens a footer group that endFooter closes. In evaluation mode the notice text comes first,
     * followed by \line so the caller's content starts on a new line.
     */
    public void beginFooter(boolean firstPage) {
        if (firstPage) {
            appendRaw("\n{\\footerf\\pard");
        } else {
            appendRaw("\n{\\footer\\pard");
        }
        if (this.evaluationCopy) {
            appendRaw("\\plain\\f0\\fs12 document produced by an evaluation copy of melvatro. more info: {\\field{\\*\\fldinst{HYPERLINK \"http://converter.example/\"}}{\\fldrslt{\\ul http://converter.example}}}\\line\n");
        }
    }

    public void endFooter() {
        appendRaw("}");
    }

    /**
     * Prints only the main buffer; text still inside an RtfBlock stays there until endNestedBlock
     * copies it into the buffer.
     */
    public void flushBuffer() {
        out.print(buffer.toString());
        out.flush();
        buffer = new StringBuilder();
    }

    /**
     * Writes only in pass 2 while enabled, and ignores null or empty text. Text goes to the
     * current block if there is one, otherwise to the main buffer, and the line-start flags are
     * cleared.
     */
    public void writeText(String text) {
        if (this.pass != 2 || !this.enabled || text == null || text.equals("")) {
            return;
        }
        String escaped = escapeText(text);
        boolean blankish = escaped.trim().equals("");
        // At the start of a line, leading spaces are dropped unless keepSpaces is set. Text that
        // is all spaces is left alone here because the next step drops it.
        if (!blankish && !this.keepSpaces && (this.atLineStart || this.lineBreakPending) && escaped.startsWith(" ")) {
            int i = 0;
            while (true) {
                if (i >= escaped.length()) {
                    break;
                } else if (escaped.charAt(i) != ' ') {
                    escaped = escaped.substring(i);
                    break;
                } else {
                    i++;
                }
            }
        }
        // Example: after "\b" with needsSpace set, "Hello" becomes " Hello", and the reader takes
        // the space as the end of "\b" rather than as text.
        if (this.needsSpace) {
            escaped = " " + escaped;
        }
        // Blank text at the start of a line or just after a block is discarded, and the flags stay
        // set so the next real text is still stripped.
        if (this.atLineStart || this.lineBreakPending) {
            if (blankish) {
                return;
            }
        }
        if (this.currentBlock != null) {
            this.currentBlock.appendText(escaped);
        } else {
            this.buffer.append(escaped);
        }
        this.atLineStart = false;
        this.lineBreakPending = false;
        this.needsSpace = false;
    }

    /**
     * Escapes characters RTF reserves and encodes non-ASCII characters, then expands the
     * page-reference and raw-control placeholder markers.
     */
    private String escapeText(String text) {
        String processed;
        if (text == null || text.length() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Braces and backslash would otherwise open groups or control words, so each gets a
            // backslash prefix.
            if (ch == '{' || ch == '}' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch == 160) {
                sb.append("\\~");
            } else if ((ch > 31 && ch < 128) || ch == '\n') {
                sb.append(ch);
            } else {
                sb.append("\\u" + (short) ch + "?");
            }
        }
        String escaped = sb.toString();
        // "$[pageref X pageref]$" becomes a PAGEREF field for X whose shown result is "PN" until
        // the reader updates fields.
        if (escaped.indexOf("$[pageref ") >= 0) {
            processed = TextUtils.replace(TextUtils.replace(escaped, "$[pageref ", "{\\field{\\*\\fldinst { pageref "), " pageref]$", " }}{\\fldrslt {PN}}}");
        } else {
            processed = escaped;
        }
        // "$[/]", "$[<]" and "$[>]" become a backslash and braces, so callers can pass control
        // words through escaped text. The brace markers are expanded only when "$[/]" is also
        // present.
        if (text.indexOf("$[/]") >= 0) {
            processed = TextUtils.replace(TextUtils.replace(TextUtils.replace(processed, "$[/]", "\\"), "$[<]", "{"), "$[>]", "}");
        }
        return processed;
    }

    /**
     * Appends control text unescaped to the block or main buffer. It sets needsSpace because the
     * text may end with a control word that following text must not run into.
     */
    public void appendRaw(String text) {
        if (this.pass != 2 || !this.enabled) {
            return;
        }
        if (this.currentBlock != null) {
            this.currentBlock.appendText(text);
        } else {
            this.buffer.append(text);
        }
        this.needsSpace = true;
    }

    /**
     * Like appendRaw, but inside a block the text is also recorded as pending, so
     * RtfBlock.appendText can re-emit it after a nested block starts.
     */
    public void appendControl(String text) {
        if (this.pass != 2 || !this.enabled) {
            return;
        }
        if (this.currentBlock != null) {
            this.currentBlock.appendTrackedText(text);
        } else {
            this.buffer.append(text);
        }
        this.needsSpace = true;
    }

    private boolean isAtLineStart() {
        return this.atLineStart;
    }

    /**
     * True only inside a block whose current cell has had no text since the last endCell, which is
     * where beginParagraph writes \sb spacing.
     */
    public boolean isInBlock() {
        if (this.currentBlock != null) {
            return !this.currentBlock.hasText();
        }
        return false;
    }

    /**
     * Removes the last occurrence of suffix and anything after it, provided only whitespace
     * follows. Returns whether anything was removed.
     */
    public boolean removeSuffix(String suffix) {
        if (suffix == null || suffix.equals("")) {
            return false;
        }
        // Inside a block only the body is searched, and flushToBuffer leaves at most its last 10
        // characters there, so earlier text can no longer be trimmed.
        StringBuilder target = this.currentBlock != null ? this.currentBlock.body : this.buffer;
        if (target.length() == 0) {
            return false;
        }
        // Example: body "x\n\\par}\n " with suffix "\n\\par}" matches at index 1, and the trailing
        // "\n " is only whitespace, so the body is cut to "x".
        int lastIndex = target.lastIndexOf(suffix);
        if (lastIndex < 0) {
            return false;
        }
        for (int i = lastIndex + suffix.length(); i < target.length(); i++) {
            if (!Character.isWhitespace(target.charAt(i))) {
                return false;
            }
        }
        if (this.currentBlock != null) {
            this.currentBlock.body.setLength(lastIndex);
            return true;
        }
        this.buffer.setLength(lastIndex);
        return true;
    }

    /**
     * Checks whether the output ends with suffix. For a block, toString also moves committed text
     * out of the body as a side effect.
     */
    public boolean endsWith(String suffix) {
        if (suffix == null || suffix.equals("")) {
            return false;
        }
        if (this.currentBlock != null) {
            if (this.currentBlock.toString().lastIndexOf(suffix) == this.currentBlock.toString().length() - suffix.length()) {
                return true;
            }
            return false;
        }
        return this.buffer.length() >= suffix.length() && suffix.equals(this.buffer.substring(this.buffer.length() - suffix.length()));
    }

    /**
     * Returns true when the output ends with a control word that is not yet delimited: scanning
     * backwards, an unescaped backslash comes before any space or newline. Empty output also
     * returns true.
     */
    public boolean isWordBoundary() {
        String content = this.currentBlock != null ? this.currentBlock.toString() : this.buffer.toString();
        if (content.endsWith(" ")) {
            return false;
        }
        for (int i = content.length() - 1; i >= 0; i--) {
            if (content.charAt(i) == ' ' || content.charAt(i) == '\n') {
                return false;
            }
            // A backslash preceded by another backslash is an escaped literal, so the scan
            // continues past it.
            if (content.charAt(i) == '\\' && (i == 0 || content.charAt(i - 1) != '\\')) {
                return true;
            }
        }
        return true;
    }

    // Emits a tiny embedded picture stretched to the requested size
    public void writeImagePlaceholder(int height, int width, CssStyle.TextAlign align) {
        // Converts pixel size to twips with rounding: 20 px at scale 10 gives 200.
        int hTwips = (int) ((height * this.scale) + 0.5d);
        int wTwips = (int) ((width * this.scale) + 0.5d);
        String alignCode = "";
        if (align == CssStyle.TextAlign.Left) {
            alignCode = "\\ql";
        } else if (align == CssStyle.TextAlign.Right) {
            alignCode = "\\qr";
        } else if (align == CssStyle.TextAlign.Center) {
            alignCode = "\\qc";
        }
        // Inside a table the paragraph that follows must name its nesting level, or it would fall
        // outside the table.
        String inTable = "";
        if (this.currentBlock != null) {
            inTable = "\\intbl\\itap" + this.currentBlock.getNestDepth();
        }
        // Writes the same tiny fixed picture twice, as a \shppict JPEG blip and a \nonshppict
        // metafile fallback for readers without shape pictures. Its 26x26 native size is stretched
        // to the goal size in twips. The closing \pard resets paragraph properties, and the block
        // markers keep the next paragraph in its cell.
        String image = "{{\\line" + alignCode + "{\\*\\shppict{\\pict{\\*\\picprop\\shplid1026}\\picw26\\pich26\\picwgoal" + wTwips
                + "\\pichgoal" + hTwips
                + "\\jpegblip\nffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064c000000001ffdb00840001010101\n01010101010101010101010101010101010101010101010101010101010101010101010101010102020202020202020202020303030303030303030301010101\n01010102010102020201020203030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303ffc000\n11080001000103011100021101031101ffc4004a00010000000000000000000000000000000b0101000000000000000000000000000000001001000000000000\n00000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9}}{\\nonshppict\n{\\pict\\picw26\\pich26\\picwgoal"
                + wTwips + "\\pichgoal" + hTwips
                + "\\wmetafile8\\blipupi-96\n0100090000036602000000000a02000000000a02000026060f000a04574d46430100000000000100c51c0000000001000000e803000000000000e80300000100\n00006c000000000000000000000000000000000000000000000000000000130000001300000020454d4600000100e80300000c00000001000000000000000000\n00000000000040060000b004000040010000f000000000000000000000000000000000e2040080a90300460000002c00000020000000454d462b014001001c00\n0000100000000210c0db0100000060000000600000004600000000020000f4010000454d462b224004000c000000000000001e4009000c000000000000002440\n01000c000000000000003040020010000000040000000000803f214007000c0000000000000008400005580100004c0100000210c0db01000000000000000000\n0000000000000000000001000000ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064\nc000000001ffdb008400010101010101010101010101010101010101010101010101010101010101010101010101010101010101010202020202020202020202\n03030303030303030303010101010101010201010202020102020303030303030303030303030303030303030303030303030303030303030303030303030303\n0303030303030303030303ffc00011080001000103011100021101031101ffc4004a00010000000000000000000000000000000b010100000000000000000000\n000000000000100100000000000000000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9000840\n010824000000180000000210c0db01000000030000000000000000000000000000001b40004034000000280000000100000002000000000000bf000000bf0000\n803f0000803f030000000000000001000000000001002100000008000000620000000c00000001000000150000000c00000004000000150000000c0000000400\n00005100000084000000000000000000000000000000000000000000000000000000000000000000000001000000010000005000000030000000800000000400\n0000000000002000cc0001000000010000002800000001000000010000000100010000000000000000000000000000000000020000000000000000000000ffff\nff0000f8ce0e4c0000006400000000000000000000000000000000000000000000000000000001000000010000002900aa0000000000000000000000803f0000\n0000000000000000803f0000000000000000000000000000000000000000000000000000000000000000220000000c000000ffffffff460000001c0000001000\n0000454d462b024000000c000000000000000e000000140000000000000010000000140000000400000003010800050000000b0200000000050000000c020100\n0100030000001e000400000007010400040000000701040027000000410b2000cc00010001000000000001000100000000002800000001000000010000000100\n010000000000000000000000000000000000020000000000000000000000ffffff0000f8ce0e0c00000040092900aa0000000000000001000100000000000400\n00002701ffff030000000000}}\\par\\pard}}\\pard"
                + inTable + "\\line";
        // Alignment is written before the picture so that it applies to the picture's paragraph.
        setAlignment(align);
        appendRaw(image);
    }

    /**
     * Prints remaining buffered text, then the brace that closes the group opened by beginPass(2).
     * The underlying stream is closed, so no further writes can follow.
     */
    public void close() {
        flushBuffer();
        out.print("}\n");
        out.flush();
        out.close();
    }

    /**
     * Escaped now and used by beginPass(2), so title and author must be set before pass 2 starts.
     */
    public void setTitle(String title) {
        this.title = escapeText(title);
    }

    public void setAuthor(String author) {
        this.author = escapeText(author);
    }

    /**
     * Bookmark start and end must use the same name to enclose a range; escapeText is applied to
     * each name the same way.
     */
    public void beginBookmark(String bookmarkName) {
        appendRaw("{\\*\\bkmkstart " + escapeText(bookmarkName) + "}");
    }

    public void endBookmark(String bookmarkName) {
        appendRaw("{\\*\\bkmkend " + escapeText(bookmarkName) + "}");
    }

    /**
     * Each set bit among the low three opens one group: bit 1 underline, bit 2 strike-through, bit
     * 4 a plain group. endStyle must receive the same value.
     */
    public void beginStyle(int style) {
        if ((style & 1) > 0) {
            appendRaw("{\\ul1");
        }
        if ((style & 2) > 0) {
            appendRaw("{\\strike");
        }
        if ((style & 4) > 0) {
            appendRaw("{");
        }
    }

    public void endStyle(int style) {
        int groups = Integer.bitCount(style & 7);
        if (groups > 0) {
            appendRaw("\\plain\\ulnone}");
        }
        for (int i = 1; i < groups; i++) {
            appendRaw("}");
        }
    }

    /**
     * Opens three groups (field, result, inner result) that endLink closes; the href is escaped
     * like text.
     */
    public void beginLink(String href, boolean shouldUnderline) {
        if (shouldUnderline) {
            appendRaw("{\\field{\\*\\fldinst{HYPERLINK \"" + escapeText(href) + "\"}}{\\fldrslt{\\ul\n");
        } else {
            appendRaw("{\\field{\\*\\fldinst{HYPERLINK \"" + escapeText(href) + "\"}}{\\fldrslt{\n");
        }
        // The line break already ends the last control word, so the link text needs no space.
        this.needsSpace = false;
    }

    /**
     * The three braces close the link groups, and the trailing space keeps following text apart.
     * Closing groups restores earlier formatting, so currentFont is cleared to force setFont to
     * emit its controls again.
     */
    public void endLink(boolean shouldUnderline) {
        if (shouldUnderline) {
            appendRaw("\\ul0}}} ");
        } else {
            appendRaw("}}} ");
        }
        this.currentFont = null;
    }

    /**
     * Appends a nine-level list definition and its override entry under a list id. n is the key
     * beginListItem later passes as listIndex.
     */
    public void defineList(boolean isOrdered, int type, int n) {
        if (!this.enabled) {
            return;
        }
        String levelNumberFormatPrefix = "\\levelnfc";
        String numFormat = null;
        // Maps the caller's list type to a \levelnfc number format; other types leave it null, so
        // the defaults below apply.
        switch (type) {
            case 0:
                numFormat = levelNumberFormatPrefix + "255";
                break;
            case 1:
                numFormat = levelNumberFormatPrefix + "4";
                break;
            case 2:
                numFormat = levelNumberFormatPrefix + "3";
                break;
            case 3:
                numFormat = levelNumberFormatPrefix + "2";
                break;
            case 4:
                numFormat = levelNumberFormatPrefix + "1";
                break;
            case 5:
                numFormat = levelNumberFormatPrefix + "23";
                break;
            case 6:
                numFormat = levelNumberFormatPrefix + "18";
                break;
            default:
                break;
        }
        int listId = 0;
        // Ids are assigned only in pass 1; in later passes listId stays 0 and listIdByKey is not
        // updated. Only text added before beginPass(2) reaches the printed list table.
        if (this.pass == 1) {
            this.listIdCounter++;
            listId = this.listIdCounter;
            if (this.listIdByKey == null) {
                this.listIdByKey = new HashMap();
            }
            this.listIdByKey.put(n + "", new Integer(listId));
        }
        // Bullet lists cycle three bullet characters across the nine levels, each level indented
        // by the next INDENT_STEPS value.
        if (!isOrdered) {
            String symbolFormat = numFormat;
            if (symbolFormat == null) {
                symbolFormat = "\\levelnfc23";
            }
            this.listTable += "{\\list\\listtemplateid" + listId + "{\\listlevel" + symbolFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + this.currentFontCode + "\\dbch\\fi-360\\li" + INDENT_STEPS[0] + "}\n" + "{\\listlevel" + symbolFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + this.currentFontCode + "\\dbch\\fi-360\\li" + INDENT_STEPS[1] + "}\n" + "{\\listlevel" + symbolFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + this.currentFontCode + "\\dbch\\fi-360\\li" + INDENT_STEPS[2] + "}\n" + "{\\listlevel" + symbolFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + this.currentFontCode + "\\dbch\\fi-360\\li" + INDENT_STEPS[3] + "}\n" + "{\\listlevel" + symbolFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + this.currentFontCode + "\\dbch\\fi-360\\li" + INDENT_STEPS[4] + "}\n" + "{\\listlevel" + symbolFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + this.currentFontCode + "\\dbch\\fi-360\\li" + INDENT_STEPS[5] + "}\n" + "{\\listlevel" + symbolFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + this.currentFontCode + "\\dbch\\fi-360\\li" + INDENT_STEPS[6] + "}\n" + "{\\listlevel" + symbolFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + this.currentFontCode + "\\dbch\\fi-360\\li" + INDENT_STEPS[7] + "}\n" + "{\\listlevel" + symbolFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + this.currentFontCode + "\\dbch\\fi-360\\li" + INDENT_STEPS[8] + "}" + "\\listid" + listId + "}\n";
            this.listOverrideTable += "{\\listoverride\\listid" + listId + "\\listoverridecount0\\ls" + listId + "}\n";
        }
        // Numbered lists use a level text of length 2: the number of the current level followed by
        // a period, with \levelnumbers marking position 1 as the number.
        if (isOrdered) {
            String levelFormat = numFormat;
            if (levelFormat == null) {
                levelFormat = "\\levelnfc0";
            }
            this.listTable += "{\\list\\listtemplateid" + listId + "{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'02\\'00.;}{\\levelnumbers\\'01;}" + this.currentFontCode + "\\fi-360\\li" + INDENT_STEPS[0] + "}\n" + "{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'02\\'01.;}{\\levelnumbers\\'01;}" + this.currentFontCode + "\\fi-360\\li" + INDENT_STEPS[1] + "}\n" + "{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'02\\'02.;}{\\levelnumbers\\'01;}" + this.currentFontCode + "\\fi-360\\li" + INDENT_STEPS[2] + "}\n" + "{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'02\\'03.;}{\\levelnumbers\\'01;}" + this.currentFontCode + "\\fi-360\\li" + INDENT_STEPS[3] + "}\n" + "{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'02\\'04.;}{\\levelnumbers\\'01;}" + this.currentFontCode + "\\fi-360\\li" + INDENT_STEPS[4] + "}\n" + "{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'02\\'05.;}{\\levelnumbers\\'01;}" + this.currentFontCode + "\\fi-360\\li" + INDENT_STEPS[5] + "}\n" + "{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'02\\'06.;}{\\levelnumbers\\'01;}" + this.currentFontCode + "\\fi-360\\li" + INDENT_STEPS[6] + "}\n" + "{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'02\\'07.;}{\\levelnumbers\\'01;}" + this.currentFontCode + "\\fi-360\\li" + INDENT_STEPS[7] + "}\n" + "{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.currentFontCode + "\\leveltext \\'02\\'08.;}{\\levelnumbers\\'01;}" + this.currentFontCode + "\\fi-360\\li" + INDENT_STEPS[8] + "}" + "\\listid" + listId + "}\n";
            this.listOverrideTable += "{\\listoverride\\listid" + listId + "\\listoverridecount0\\ls" + listId + "}\n";
        }
    }

    /**
     * Opens a list paragraph whose label is written in \listtext, then leaves three groups open
     * for the item text; endParagraph's "}}" plus its final "}" or "\par}" close them.
     */
    public void beginListItem(int level, boolean ordered, String label, int listIndex, boolean rtl) {
        if (!this.enabled) {
            return;
        }
        // Levels are clamped to 0 to 8, the range INDENT_STEPS covers, so deeper nesting reuses
        // the last indent.
        if (level < 0) {
            level = 0;
        }
        if (level > 8) {
            level = 8;
        }
        // Uses the id defined for listIndex in pass 1; an unknown key falls back to list 1.
        int styleId = 1;
        if (this.listIdByKey != null) {
            Integer found = (Integer) this.listIdByKey.get(listIndex + "");
            if (found != null) {
                styleId = found.intValue();
            }
        }
        String inTablePrefix = "";
        if (this.currentBlock != null) {
            inTablePrefix = "\\intbl\\itap" + this.currentBlock.getNestDepth();
        }
        String direction = rtl ? "\\rtlpar\\rtlch" : "\\ltrpar\\ltrch";
        // Ordered items show the caller's label escaped as text; unordered items show a fixed
        // bullet. Both repeat currentFontCode and the direction controls so the item text keeps
        // the font and direction.
        if (ordered) {
            appendRaw("{\\pard\n" + inTablePrefix + "\\plain" + direction + " " + this.currentFontCode + "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" + this.currentColorCode + "\\kerning1\\hich\\dbch\\loch{\\listtext\\pard" + direction + inTablePrefix + this.currentFontCode + "\\plain  " + escapeText(label) + "  }\\ilvl" + level + "\\ls" + styleId + " \\li" + INDENT_STEPS[level] + "\\ri0" + "\\lin" + INDENT_STEPS[level] + "\\rin0\\fi-360{" + direction + "\\loch" + this.currentFontCode + " {" + direction);
        } else {
            appendRaw("{\\pard\n" + inTablePrefix + "\\plain" + direction + " " + this.currentFontCode + "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" + this.currentColorCode + "\\kerning1\\hich\\dbch" + this.currentFontCode + "\\loch{\\listtext\\pard" + direction + inTablePrefix + this.currentFontCode + "\\plain \\hich\\dbch\\loch {\\u8226  } }" + "\\ilvl" + level + "\\ls" + styleId + " " + "\\li" + INDENT_STEPS[level] + "\\ri0" + "\\lin" + INDENT_STEPS[level] + "\\rin0\\fi-360{" + direction + "\\loch" + this.currentFontCode + " {" + direction);
        }
        // Marks the item start so leading spaces of its first text are dropped.
        this.atLineStart = true;
    }

    /**
     * Closes a list item opened by beginListItem: "}}" closes the two inner groups, the alignment
     * applies to the paragraph, and the outer group ends with \par, or with a bare "}" inside a
     * table.
     */
    public void endParagraph(CssStyle.TextAlign align, boolean inTable) {
        if (!this.enabled) {
            return;
        }
        // A paragraph mark directly before the close would add an empty line, so "\n\\par}" is
        // replaced by a plain group close.
        if (removeSuffix("\n\\par}")) {
            appendRaw("\n}");
        }
        appendRaw("}}");
        if (align == CssStyle.TextAlign.Left) {
            appendRaw("\\ql");
        } else if (align == CssStyle.TextAlign.Right) {
            appendRaw("\\qr");
        } else if (align == CssStyle.TextAlign.Center) {
            appendRaw("\\qc");
        } else if (align == CssStyle.TextAlign.Justify) {
            appendRaw("\\qj");
        }
        if (inTable) {
            appendRaw("}");
        } else {
            appendRaw("\\par}");
        }
        // Closing groups reverts the formatting, so the next setFont must write its controls
        // again.
        this.currentFont = null;
    }

    /**
     * Starts a table block, converting its offsets to twips. The first block becomes the top-level
     * block; later ones are nested in the current block, which is pushed so that endNestedBlock
     * can return to it.
     */
    public void beginNestedBlock(Color2 background, boolean inTable, int ignored, int leftPx, int topPx, int bottomPx, int heightPx) {
        if (!this.enabled) {
            return;
        }
        if (this.currentBlock == null) {
            this.currentBlock = new RtfBlock(null, this, (int) ((leftPx * this.scale) + 0.5d), (int) ((topPx * this.scale) + 0.5d), (int) ((bottomPx * this.scale) + 0.5d), (int) ((heightPx * this.scale) + 0.5d));
        } else {
            this.blockStack.push(this.currentBlock);
            this.currentBlock = this.currentBlock.beginNested(inTable, (int) ((leftPx * this.scale) + 0.5d), (int) ((topPx * this.scale) + 0.5d), (int) ((bottomPx * this.scale) + 0.5d), (int) ((heightPx * this.scale) + 0.5d));
        }
        // Opens the block's paragraph group immediately; closeParagraph closes it when
        // endNestedBlock runs.
        this.currentBlock.openParagraph(background, inTable);
        this.needsSpace = true;
    }

    /**
     * Writes a table row definition into the current block. Outside a block nothing happens.
     */
    public void writeTableRows(RtfCell[] cells, Color2 background, boolean keepWithNext, boolean keepTogether, boolean headerRow) {
        if (!this.enabled) {
            return;
        }
        if (this.currentBlock != null) {
            this.needsSpace = true;
            // Cell geometry is converted from pixels to twips in place, so an array must be passed
            // only once. Example: cellX 300 at scale 10 becomes 3000.
            for (int i = 0; i < cells.length; i++) {
                cells[i].cellX = (int) ((this.scale * cells[i].cellX) + 0.5d);
                cells[i].rowHeight = (int) ((this.scale * cells[i].rowHeight) + 0.5d);
                cells[i].padding.left = (int) ((this.scale * cells[i].padding.left) + 0.5d);
                cells[i].padding.right = (int) ((this.scale * cells[i].padding.right) + 0.5d);
                cells[i].padding.top = (int) ((this.scale * cells[i].padding.top) + 0.5d);
                cells[i].padding.bottom = (int) ((this.scale * cells[i].padding.bottom) + 0.5d);
                cells[i].borderWidths.left = (int) ((this.scale * cells[i].borderWidths.left) + 0.5d);
                cells[i].borderWidths.right = (int) ((this.scale * cells[i].borderWidths.right) + 0.5d);
                cells[i].borderWidths.top = (int) ((this.scale * cells[i].borderWidths.top) + 0.5d);
                cells[i].borderWidths.bottom = (int) ((this.scale * cells[i].borderWidths.bottom) + 0.5d);
            }
            this.currentBlock.writeRow(cells, background, keepWithNext, keepTogether, headerRow);
        }
    }

    /**
     * Ends the current cell, or starts cell paragraph properties when inNestedTable is false.
     * Either way the next text starts a fresh line that needs a delimiter.
     */
    public void endTableCell(boolean inNestedTable, float lineHeightPx, boolean forRtl) {
        if (!this.enabled) {
            return;
        }
        if (this.currentBlock != null) {
            this.currentBlock.endCell(inNestedTable, lineHeightPx, forRtl);
            this.atLineStart = true;
            this.needsSpace = true;
        }
        this.currentFont = null;
    }

    /**
     * Makes the next writeText treat its text as starting a line: leading spaces stripped, blank
     * text dropped.
     */
    public void setLineBreakPending() {
        this.lineBreakPending = true;
    }

    /**
     * In a justified paragraph a \line break would stretch the broken line, so a new paragraph is
     * used instead.
     */
    public void writeLineBreak() {
        if (this.justifyParagraph) {
            appendRaw("\\par\\contextualspace");
        } else {
            appendRaw("\\line");
        }
    }

    public void keepLeadingSpace() {
        this.keepSpaces = true;
    }

    /**
     * Opens a paragraph group with spacing, indent and line height in twips. Each call must be
     * paired with endBlock, which closes the group and pops the margin entry.
     */
    public void beginParagraph(boolean inList, int leftPx, int topPx, int rightPx, int bottomPx, float lineHeightPx, Color2 background, boolean forRtl) {
        if (!this.enabled) {
            return;
        }
        // Negative spacing is treated as zero.
        int left = Math.max(leftPx, 0);
        int right = Math.max(rightPx, 0);
        int top = Math.max(topPx, 0);
        int bottom = Math.max(bottomPx, 0);
        BoxSpacing boxSpacing = new BoxSpacing(left, top, right, bottom);
        // Example: an enclosing paragraph with left 20 and this one with left 10 give \li300 at
        // scale 10.
        this.marginStack.push(boxSpacing);
        // Indents accumulate over all enclosing paragraphs
        int effectiveLeft = 0;
        int effectiveRight = 0;
        for (BoxSpacing spacing : (Stack<BoxSpacing>) this.marginStack) {
            effectiveLeft = (int) (effectiveLeft + spacing.left);
            effectiveRight = (int) (effectiveRight + spacing.right);
        }
        this.keepSpaces = false;
        boolean inBlock = isInBlock();
        // In a list, in an empty cell or at line start no paragraph break is written first. Space
        // before is added only in an empty cell or at line start.
        if (inList || inBlock || isAtLineStart()) {
            if (bottom > 0) {
                appendRaw("\\sa" + ((int) ((bottom * this.scale) + 0.5d)));
            }
            if (inBlock || isAtLineStart()) {
                if (top > 0) {
                    appendRaw("\\sb" + ((int) ((top * this.scale) + 0.5d)));
                }
            }
            if (effectiveLeft >= 0) {
                appendRaw("\\li" + ((int) ((effectiveLeft * this.scale) + 0.5d)));
            }
            if (effectiveRight >= 0) {
                appendRaw("\\ri" + ((int) ((effectiveRight * this.scale) + 0.5d)));
            }
            // \sl with \slmult0 sets the line spacing in twips: a line height of 18.5 px at scale
            // 10 gives \sl185, truncated rather than rounded.
            appendRaw("\\sl" + ((int) (this.scale * lineHeightPx)) + "\\slmult0");
            appendRaw("{");
        } else {
            // Mid-line, an empty paragraph group ends the running paragraph, so the new spacing
            // starts on a new line.
            if (!this.atLineStart && !this.lineBreakPending) {
                appendRaw("{\\par}");
            }
            if (bottom > 0) {
                appendRaw("\\sa" + ((int) ((bottom * this.scale) + 0.5d)));
            }
            if (top > 0) {
                appendRaw("\\sb" + ((int) ((top * this.scale) + 0.5d)));
            }
            if (effectiveLeft >= 0) {
                appendRaw("\\li" + ((int) ((effectiveLeft * this.scale) + 0.5d)));
            }
            if (effectiveRight >= 0) {
                appendRaw("\\ri" + ((int) ((effectiveRight * this.scale) + 0.5d)));
            }
            appendRaw("\\sl" + ((int) (this.scale * lineHeightPx)) + "\\slmult0");
            appendRaw("{");
        }
        // Only opaque backgrounds get paragraph shading; translucent ones write nothing.
        if (background != null && background.alpha == 255) {
            int colorIndex = registerColor(background);
            appendControl("\\cbpat" + colorIndex);
            this.needsSpace = true;
        }
        appendRaw("\\widctlpar\\dbch\\loch");
        if (this.currentBlock != null) {
            appendRaw("\\intbl\\itap" + this.currentBlock.getNestDepth());
        }
        // Either the document-wide rtl flag or this paragraph's flag turns on right-to-left.
        if (this.rtl || forRtl) {
            appendRaw("\\rtlpar\\rtlch");
        }
        this.atLineStart = true;
        this.lineBreakPending = false;
    }

    /**
     * Returns the 1-based colour table index, adding a table entry on first use. Example: the
     * first colour registered gets 1, the second distinct one 2, and a repeat returns its stored
     * index.
     */
    private int registerColor(Color2 color) {
        int colorIndex = 0;
        Integer found = (Integer) this.colorIndex.get(color.toString());
        if (found == null) {
            colorIndex = this.colorIndex.size() + 1;
            this.colorIndex.put(color.toString(), new Integer(colorIndex));
            this.colorTable += "\\red" + color.red + "\\green" + color.green + "\\blue" + color.blue + ";";
        } else {
            colorIndex = found.intValue();
        }
        return colorIndex;
    }

    public void beginSection(boolean recurring) {
        if (!this.enabled) {
            return;
        }
    }

    public void endSection() {
        if (!this.enabled) {
            return;
        }
    }

    /**
     * Closes the group opened by beginParagraph and pops its margin entry; each endBlock must
     * match one beginParagraph, or pop fails on an empty stack.
     */
    public void endBlock() {
        if (!this.enabled) {
            return;
        }
        this.marginStack.pop();
        this.justifyParagraph = false;
        // A trailing paragraph mark is replaced so that closing with "\n\\par}" does not yield two
        // paragraph marks.
        if (removeSuffix("\n\\par}")) {
            appendRaw("\n}");
        }
        appendRaw("\n\\par}");
        // Moves committed block text out of the editable body, so later suffix trimming sees only
        // the recent tail.
        if (this.currentBlock != null) {
            this.currentBlock.flushToBuffer();
        }
        this.needsSpace = true;
        this.atLineStart = false;
        this.lineBreakPending = true;
        this.currentFont = null;
    }

    /**
     * Closes one group that the caller opened with raw text; formatting reverts, so currentFont is
     * cleared.
     */
    public void endGroup() {
        if (!this.enabled) {
            return;
        }
        appendRaw("}");
        this.needsSpace = true;
        this.currentFont = null;
    }

    /**
     * With continueLine, ends the current paragraph in place. Otherwise it writes a separate empty
     * paragraph, carrying the table nesting markers when inside a block.
     */
    public void writeParagraphEnd(boolean continueLine) {
        if (!this.enabled) {
            return;
        }
        if (continueLine) {
            appendRaw("\\par");
        } else {
            appendRaw("\n{\\pard" + (this.currentBlock != null ? "\\intbl\\itap" + this.currentBlock.getNestDepth() : "") + "\\par}\n");
        }
        this.needsSpace = true;
        this.currentFont = null;
    }

    /**
     * Ends the current table cell unless inBlock is true. The first replacement only strips
     * whitespace after a final "\\par}"; the second collapses two trailing line breaks before a
     * group close into a plain close.
     */
    public void endTable(boolean inBlock) {
        if (!this.enabled || inBlock) {
            return;
        }
        if (removeSuffix("\\par}")) {
            appendRaw("\\par}");
        }
        if (removeSuffix("\\line\\line\n}")) {
            appendRaw("}");
        }
        if (this.currentBlock != null) {
            this.currentBlock.finishCell();
        }
        this.needsSpace = true;
        this.currentFont = null;
    }

    /**
     * Inside a block this ends the row: a \row for the outer table, or nested-table row properties
     * for deeper blocks.
     */
    public void writeLineEnd() {
        if (!this.enabled) {
            return;
        }
        this.needsSpace = true;
        if (this.currentBlock != null) {
            this.currentBlock.endRow();
        }
    }

    /**
     * Closes the current block's paragraph. A nested block folds into its parent and the parent
     * becomes current again. The top-level block's text goes into the main buffer in pass 2 and is
     * then discarded.
     */
    public void endNestedBlock() {
        if (!this.enabled) {
            return;
        }
        this.needsSpace = true;
        if (this.currentBlock != null) {
            this.currentBlock.closeParagraph();
            if (this.blockStack.size() > 0) {
                this.currentBlock = (RtfBlock) this.blockStack.pop();
            } else {
                // The added "}" closes the outer group that openParagraph left open for depth 0,
                // since closeParagraph closes only one of the two.
                if (this.pass == 2) {
                    this.buffer.append(this.currentBlock.toString() + "}\n");
                }
                this.currentBlock = null;
            }
        }
        this.atLineStart = false;
        this.lineBreakPending = true;
        this.currentFont = null;
    }

    /**
     * Writes the paragraph alignment control; a null or unhandled value writes nothing.
     */
    public void setAlignment(CssStyle.TextAlign align) {
        if (!this.enabled || align == null) {
            return;
        }
        if (align == CssStyle.TextAlign.Left) {
            appendControl("\\ql");
        } else if (align == CssStyle.TextAlign.Right) {
            appendControl("\\qr");
        } else if (align == CssStyle.TextAlign.Center) {
            appendControl("\\qc");
        } else if (align == CssStyle.TextAlign.Justify) {
            appendControl("\\qj");
            this.justifyParagraph = true;
        }
    }

    /**
     * Writes a vertical alignment control for "center" or "middle", "top" and "bottom"; other
     * strings write nothing.
     */
    public void setVerticalAlignment(String valign) {
        if (!this.enabled || valign == null) {
            return;
        }
        if (valign.equals("center") || valign.equals("middle")) {
            appendControl("\\tsvertalc");
        } else if (valign.equals("top")) {
            appendControl("\\tsvertalt");
        } else if (valign.equals("bottom")) {
            appendControl("\\tsvertalb");
        }
    }

    /**
     * disable() and enable() gate the writing methods; each method checks the flag itself, so
     * calls made while disabled are dropped, not queued.
     */
    public void enable() {
        this.enabled = true;
    }

    public void disable() {
        this.enabled = false;
    }

    public void reset() {
    }

    /**
     * Forces a page break. The newline after \page delimits the control word.
     */
    public void newPage() {
        if (!this.enabled) {
            return;
        }
        this.needsSpace = false;
        appendRaw("\\page\n");
    }

    public int getListLevel() {
        return this.listLevel;
    }

    public int getNestingDepth() {
        return this.nestingDepth;
    }

    public boolean supportsClipping() {
        return false;
    }

    public Color2 getTextColor() {
        return this.textColor;
    }

    /**
     * Opaque colours only; applies a character background through the colour table.
     */
    public void setBackground(Color2 color) {
        if (!this.enabled || color == null || color.alpha != 255) {
            return;
        }
        int colorIndex = registerColor(color);
        appendControl("\\cb" + colorIndex);
        this.needsSpace = true;
    }

    /**
     * Opaque colours only; also remembers the \cf control, so list items started later keep this
     * text colour.
     */
    public void setForeground(Color2 color) {
        if (!this.enabled || color == null || color.alpha != 255) {
            return;
        }
        int colorIndex = registerColor(color);
        appendControl("\\cf" + colorIndex);
        this.currentColorCode = "\\cf" + colorIndex;
        this.needsSpace = true;
        this.textColor = color;
    }

    /**
     * Opaque colours only; sets the border colour for borders written after it.
     */
    public void setBorderColor(Color2 color) {
        if (!this.enabled || color == null || color.alpha != 255) {
            return;
        }
        int colorIndex = registerColor(color);
        appendControl("\\brdrcf" + colorIndex);
        this.needsSpace = true;
    }

    /**
     * Sets character shading. A null colour while a background is active writes white and clears
     * the stored background. A translucent colour writes nothing but is stored as white.
     */
    public void setCellBackground(Color2 color) {
        if (!this.enabled) {
            return;
        }
        boolean resetBackground = false;
        if (color == null && this.backgroundColor != null) {
            color = Color2.byName("white");
            resetBackground = true;
        }
        if (color == null) {
            return;
        }
        if (color.alpha != 255) {
            color = Color2.byName("white");
        } else {
            int colorIndex = registerColor(color);
            appendControl("\\chcbpat" + colorIndex);
            this.needsSpace = true;
        }
        if (resetBackground) {
            this.backgroundColor = null;
        } else {
            this.backgroundColor = color;
        }
    }

    /**
     * Registers an opaque colour during pass 1 only, so table rows and blocks can look up its
     * index in pass 2 without adding table entries.
     */
    public void registerColorPass(Color2 color) {
        if (this.pass != 1 || !this.enabled || color == null || color.alpha != 255) {
            return;
        }
        int nextIndex = 0;
        Integer found = (Integer) this.colorIndex.get(color.toString());
        if (found == null) {
            nextIndex = this.colorIndex.size() + 1;
            this.colorIndex.put(color.toString(), new Integer(nextIndex));
            this.colorTable += "\\red" + color.red + "\\green" + color.green + "\\blue" + color.blue + ";";
        }
    }

    /**
     * Writes the remembered font controls again, for example after a group close has reverted
     * them.
     */
    public void reapplyFont() {
        if (!this.enabled) {
            return;
        }
        if (this.currentFontCode != null) {
            appendControl(this.currentFontCode);
        }
    }

    /**
     * Font indexes start at 1 and match the font table entries. Generic "serif" and "sansserif"
     * families are mapped to concrete names.
     */
    public void setFontFromWrapper(FontHolder fontWrapper) {
        if (!this.enabled) {
            return;
        }
        Font font = fontWrapper.getFont();
        // Uses the family name, so every style of one family shares a single font table entry.
        String fontName = font.getFamily(Locale.ENGLISH);
        if (fontName.equalsIgnoreCase("serif")) {
            fontName = "Times New Roman";
        } else if (fontName.equalsIgnoreCase("sansserif")) {
            fontName = "Arial";
        }
        // Fonts first seen after beginPass(2) still get an index, but only text added before then
        // reaches the printed font table.
        int fontIdx = 0;
        Integer found = (Integer) this.fontIndex.get(fontName);
        if (found == null) {
            fontIdx = this.fontIndex.size() + 1;
            this.fontIndex.put(fontName, new Integer(fontIdx));
            this.fontTable += "{\\f" + fontIdx + " " + fontName + ";}";
        } else {
            fontIdx = found.intValue();
        }
        // Controls are written only when the font differs from the active one; list items and
        // reapplyFont use currentFontCode to restore it.
        if (this.currentFont == null || !this.currentFont.equals(font)) {
            appendControl("\\f" + fontIdx);
            this.currentFontCode = "\\f" + fontIdx;
            switch (fontWrapper.style) {
                case 0:
                    appendControl("\\i0\\b0");
                    this.currentFontCode += "\\i0\\b0";
                    break;
                case 1:
                    appendControl("\\b\\i0");
                    this.currentFontCode += "\\i0\\b";
                    break;
                case 2:
                    appendControl("\\i\\b0");
                    this.currentFontCode += "\\i\\b0";
                    break;
                case 3:
                    appendControl("\\b\\i");
                    this.currentFontCode += "\\i\\b";
                    break;
                default:
                    break;
            }
            // \fs takes half-points: size 16 at scale 10 gives 160/20 = 8, doubled to \fs16.
            // Dividing before doubling keeps the value even.
            appendControl("\\fs" + (((int) ((font.getSize() * this.scale) / 20.0d)) * 2));
            this.currentFontCode += "\\fs" + (((int) ((font.getSize() * this.scale) / 20.0d)) * 2);
        }
        this.currentFont = font;
        this.needsSpace = true;
    }

    public void setFont(Font font) {
        if (!this.enabled || font == null) {
            return;
        }
        // Uses the face name, unlike setFontFromWrapper, which uses the family, so styled faces
        // can get separate table entries; logical families still map to concrete names.
        String fontName = font.getFontName(Locale.ENGLISH);
        if (font.getFamily(Locale.ENGLISH).equalsIgnoreCase("serif")) {
            fontName = "Times New Roman";
        } else if (font.getFamily(Locale.ENGLISH).equalsIgnoreCase("sansserif")) {
            fontName = "Arial";
        }
        if (font != null) {
            int fontIdx = 0;
            Integer found = (Integer) this.fontIndex.get(fontName);
            if (found == null) {
                fontIdx = this.fontIndex.size() + 1;
                this.fontIndex.put(fontName, new Integer(fontIdx));
                this.fontTable += "{\\f" + fontIdx + " " + fontName + ";}";
            } else {
                fontIdx = found.intValue();
            }
            if (this.currentFont == null || !this.currentFont.equals(font)) {
                appendControl("\\f" + fontIdx);
                this.currentFontCode = "\\f" + fontIdx;
                // Cases follow java.awt.Font style values: PLAIN 0, BOLD 1, ITALIC 2, BOLD|ITALIC
                // 3.
                switch (font.getStyle()) {
                    case 0:
                        appendControl("\\i0\\b0");
                        this.currentFontCode += "\\i0\\b0";
                        break;
                    case 1:
                        appendControl("\\b\\i0");
                        this.currentFontCode += "\\b\\i0";
                        break;
                    case 2:
                        appendControl("\\i\\b0");
                        this.currentFontCode += "\\i\\b0";
                        break;
                    case 3:
                        appendControl("\\b\\i");
                        this.currentFontCode += "\\b\\i";
                        break;
                    default:
                        break;
                }
                // Same half-point conversion as setFontFromWrapper: size 12 at scale 10 gives
                // \fs12.
                appendControl("\\fs" + (((int) ((font.getSize() * this.scale) / 20.0d)) * 2));
                this.currentFontCode += "\\fs" + (((int) ((font.getSize() * this.scale) / 20.0d)) * 2);
            }
            this.currentFont = font;
            this.needsSpace = true;
        }
    }

    /**
     * Stores the clip rectangle and logs it. No RTF is written, and supportsClipping reports
     * false.
     */
    public void setClip(int x, int y, int width, int height) {
        if (!this.enabled) {
            return;
        }
        this.cache.log((short) 256, "set clip " + x + " " + y + " " + width + " " + height);
        this.clipRect = new ClipRect(x, y, width, height);
    }

    public ClipRect getClip() {
        return this.clipRect;
    }

    /**
     * Writes already encoded image bytes as a hex picture. Returns false outside pass 2, while
     * disabled, or for image types without a blip mapping.
     */
    public boolean writeEmbeddedImage(byte[] encodedData, int x, int y, int width, int height, RasterImage.ImageType imageType) {
        String blipType;
        this.cache.log((short) 256, "embed PNG/JPG image " + width + " " + height);
        if (this.pass != 2 || !this.enabled) {
            return false;
        }
        // GIF and both PNG variants are written as PNG blips; JPEG as a JPEG blip.
        switch (imageType) {
            case GIF:
                blipType = "png";
                break;
            case JPEG:
                blipType = "jpeg";
                break;
            case PNG:
            case PNGE:
                blipType = "png";
                break;
            default:
                return false;
        }
        // Integer.toHexString sign-extends negative bytes, so the last two digits are kept: -1
        // gives "ffffffff", then "ff". Single digits are padded: 10 gives "0a". A newline follows
        // every 64 bytes.
        StringBuilder hex = new StringBuilder();
        for (int b = 0; b < encodedData.length; b++) {
            String hb = Integer.toHexString(encodedData[b]);
            if (hb.length() == 1) {
                hb = "0" + hb;
            }
            if (hb.length() > 2) {
                hb = hb.substring(hb.length() - 2);
            }
            hex.append(hb);
            if (b % 64 == 63) {
                hex.append('\n');
            }
        }
        // \picw and \pich carry the given width and height; the goal sizes are the same values
        // scaled to twips, which sets the displayed size.
        appendRaw("\n{\\*\\shppict{\\pict\\" + blipType + "blip\\picw" + width + "\\picwgoal" + ((int) ((width * this.scale) + 0.5d)) + "\\pich" + height + "\\pichgoal" + ((int) ((height * this.scale) + 0.5d)) + "\n");
        appendRaw(hex.toString());
        appendRaw("}}\n");
        // Flushes immediately, so large hex data does not stay in the buffer.
        flushBuffer();
        this.needsSpace = false;
        return true;
    }

    /**
     * With rasterImages or asMetafile set, pixels are re-encoded by ImageEncoder and written as a
     * \wmetafile8 picture. Otherwise the image's own encoded bytes go through writeEmbeddedImage.
     */
    public boolean drawImage(RasterImage image, int x, int y, int width, int height, boolean asMetafile) throws ForcedTerminationException {
        if (this.pass != 2 || !this.enabled) {
            return false;
        }
        if (this.rasterImages || asMetafile) {
            int w = image.getWidth();
            int h = image.getHeight();
            this.cache.log((short) 256, "draw image " + w + " " + h);
            ImageEncoder encoder = new ImageEncoder();
            encoder.encode(image.getPixels(), w, h);
            byte[] encodedData = encoder.getBytes();
            StringBuilder hex = new StringBuilder();
            for (int b = 0; b < encodedData.length; b++) {
                String hb = Integer.toHexString(encodedData[b]);
                if (hb.length() == 1) {
                    hb = "0" + hb;
                }
                if (hb.length() > 2) {
                    hb = hb.substring(hb.length() - 2);
                }
                hex.append(hb);
                if (b % 64 == 63) {
                    hex.append('\n');
                }
            }
            // Native size is the image's pixel size, while the goal size uses the requested width
            // and height, so the picture is scaled to the layout box.
            appendRaw("\n{{\\pict\\wmetafile8\\picw" + w + "\\picwgoal" + ((int) ((width * this.scale) + 0.5d)) + "\\pich" + h + "\\pichgoal" + ((int) ((height * this.scale) + 0.5d)) + "\n");
            appendRaw(hex.toString());
            appendRaw("}}\n");
            flushBuffer();
            this.needsSpace = false;
            return true;
        }
        return writeEmbeddedImage(image.getEncodedBytes(), x, y, width, height, image.getType());
    }

    /**
     * Writes text through writeText; a trailing newline also gets \line, because the raw newline
     * alone shows nothing in RTF.
     */
    public void drawString(String text, int x, int y) {
        if (!this.enabled || text == null || "".equals(text)) {
            return;
        }
        this.cache.log((short) 256, "draw string [" + text + "] " + y);
        writeText(text);
        if (text.charAt(text.length() - 1) == '\n') {
            appendRaw("\\line");
        }
    }

    /**
     * Writes the given slice of the array as text; positions are ignored.
     */
    public void drawChars(char[] chars, int offset, int length, int x, int y) {
        if (!this.enabled) {
            return;
        }
        writeText(new String(chars, offset, length));
    }

    public Color2 getBackgroundColor() {
        return this.backgroundColor;
    }

    public boolean isSupported(int x, int y) {
        return true;
    }

    public int getOffset() {
        return 0;
    }

    public void startNewPage(int x, int y, String url, String code, boolean color, String fontName, String align) {
        newPage();
    }

    public void onPageStart(int pageIndex) {
    }

    /**
     * Collects the RTF for one table level. depth 0 writes ordinary table rows; deeper blocks
     * write nested-table markup and hand their text to the parent when closed. Text is split
     * between flushed, committed text, and body, a short editable tail.
     */
    public static class RtfBlock {
        private StringBuilder body = new StringBuilder();
        private StringBuilder flushed = new StringBuilder();
        private RtfBlock parent;
        private int depth = 0;
        private RtfWriter owner;
        private String rowProps = "";
        /**
         * Set on a parent when a nested block begins; cleared by the next appendText, or by
         * finishCell writing an empty cell.
         */
        private boolean cellPending = false;
        private boolean textWritten = false;
        /**
         * Controls recorded by appendTrackedText, re-emitted by the first appendText after a
         * nested block starts; cleared by finishCell.
         */
        private String pendingText;
        /**
         * Opaque background from openParagraph, used for cells that have no background of their
         * own and no row background.
         */
        private Color2 cellColor;
        private boolean keepNext;
        private boolean keepTogether;
        private int indentTwips = 0;
        private int spaceBefore = 0;
        private int rowGap = 0;

        public String getRowProps() {
            return this.rowProps;
        }

        public boolean hasText() {
            return this.textWritten;
        }

        /**
         * Value for \itap: the top block is 1, its child 2, a grandchild 3.
         */
        public int getNestDepth() {
            return this.depth + 1;
        }

        /**
         * depth counts ancestors by walking the parent chain: a block with no parent has 0, a
         * child of a top block has 1.
         */
        public RtfBlock(RtfBlock parent, RtfWriter writer, int indent, int spaceBefore, int ignored, int rowGap) {
            this.parent = parent;
            this.indentTwips = indent;
            this.spaceBefore = spaceBefore;
            this.rowGap = rowGap;
            this.owner = writer;
            if (parent != null) {
                this.depth++;
                RtfBlock ancestor = parent;
                while ((ancestor = ancestor.getParent()) != null) {
                    this.depth++;
                }
            }
        }

        /**
         * Remembers an opaque background and registers it (this has effect only in pass 1). A top
         * block opens two groups and nested blocks one. A paragraph mark precedes the content
         * unless inside a table with no space before.
         */
        public void openParagraph(Color2 background, boolean inTable) {
            if (background != null && background.alpha == 255) {
                this.cellColor = background;
                this.owner.registerColorPass(background);
            }
            if (this.depth == 0) {
                if (!inTable || this.spaceBefore > 0) {
                    if (this.spaceBefore > 0) {
                        this.body.append("\\line");
                    }
                    this.body.append("{{\n\\par\n");
                    return;
                }
                this.body.append("{{\n");
                return;
            }
            if (!inTable || this.spaceBefore > 0) {
                this.body.append("{\n\\par\n");
            } else {
                this.body.append("{\n");
            }
        }

        /**
         * A top block writes \pard and closes one group; endNestedBlock closes the other. A nested
         * block closes its group, appends the parent's pending row properties, and passes its
         * whole text to the parent.
         */
        public void closeParagraph() {
            if (this.depth == 0) {
                this.body.append("\\pard}\n");
                if (this.rowGap > 0) {
                    this.body.append("\\line");
                    return;
                }
                return;
            }
            this.body.append("}").append(this.parent.getRowProps());
            if (this.rowGap > 0) {
                this.body.append("\\line");
            }
            this.parent.appendText(toString());
        }

        /**
         * Builds cell definitions for one row. Border colours are registered here, but backgrounds
         * are only looked up, so they need registering in pass 1; unregistered ones write
         * \clshdrawnil.
         */
        public void writeRow(RtfCell[] cells, Color2 background, boolean keepWithNext, boolean keepTogether, boolean headerRow) {
            if (cells == null || cells.length == 0) {
                return;
            }
            this.keepNext = keepWithNext;
            this.keepTogether = keepTogether;
            // The row height is the smallest cell height. Example: cells of 400 and 300 twips give
            // \trrh300.
            int height = cells[0].rowHeight;
            for (int i = 1; i < cells.length; i++) {
                height = Math.min(height, cells[i].rowHeight);
            }
            if (background != null && background.alpha == 255) {
                this.owner.registerColorPass(background);
            }
            this.rowProps = "";
            String alignTag = "";
            if (cells[0].align == CssStyle.TextAlign.Left) {
                alignTag = "\\trql";
            } else if (cells[0].align == CssStyle.TextAlign.Right) {
                alignTag = "\\trqr";
            } else if (cells[0].align == CssStyle.TextAlign.Center) {
                alignTag = "\\trqc";
            }
            // For the outer table the whole \trowd definition goes into the body at once, before
            // the cell contents.
            if (this.depth == 0) {
                this.rowProps += "\\trowd" + alignTag + (headerRow ? "\\trhdr" : "");
                if (this.owner.rtl) {
                    this.rowProps += "\\rtlrow";
                }
                // No \trrh is written when the height reaches 32767 pixels at this scale.
                if (height < ((int) (32767.0d * this.owner.scale))) {
                    this.rowProps += "\\trrh" + height;
                }
                if (this.indentTwips > 0) {
                    this.rowProps += "\\tblindtype3\\tblind" + this.indentTwips;
                }
                this.rowProps += "\n";
                for (int i = 0; i < cells.length; i++) {
                    if (!cells[i].hidden) {
                        String valignTag = "\\clvertalc";
                        if (cells[i].verticalAlign != null) {
                            if (cells[i].verticalAlign.equals("top")) {
                                valignTag = "\\clvertalt";
                            } else if (cells[i].verticalAlign.equals("bottom")) {
                                valignTag = "\\clvertalb";
                            }
                        }
                        String mergeTag = cells[i].spanStart ? "\\clvmgf" : cells[i].merged ? "\\clvmrg" : "";
                        // Shading precedence: the cell's own background, then the row background,
                        // then the block's background.
                        int colorIndex = -1;
                        if (cells[i].background != null && cells[i].background.alpha == 255) {
                            Integer found = (Integer) this.owner.colorIndex.get(cells[i].background.toString());
                            if (found != null) {
                                colorIndex = found.intValue();
                            }
                        } else if (background != null && background.alpha == 255) {
                            Integer found = (Integer) this.owner.colorIndex.get(background.toString());
                            if (found != null) {
                                colorIndex = found.intValue();
                            }
                        } else if (this.cellColor != null && this.cellColor.alpha == 255) {
                            Integer found = (Integer) this.owner.colorIndex.get(this.cellColor.toString());
                            if (found != null) {
                                colorIndex = found.intValue();
                            }
                        }
                        this.rowProps += valignTag + mergeTag + "\\clbrdrt" + (cells[i].borderWidths.top == 0.0f ? "\\brdrnil" : "\\brdrs\\brdrw" + ((int) cells[i].borderWidths.top)) + ((cells[i].borderColors != null && cells[i].borderColors.top != null) ? "\\brdrcf" + this.owner.registerColor(cells[i].borderColors.top) : "") + "\\clbrdrb" + (cells[i].borderWidths.bottom == 0.0f ? "\\brdrnil" : "\\brdrs\\brdrw" + ((int) cells[i].borderWidths.bottom)) + ((cells[i].borderColors != null && cells[i].borderColors.bottom != null) ? "\\brdrcf" + this.owner.registerColor(cells[i].borderColors.bottom) : "") + "\\clbrdrl" + (cells[i].borderWidths.left == 0.0f ? "\\brdrnil" : "\\brdrs\\brdrw" + ((int) cells[i].borderWidths.left)) + ((cells[i].borderColors != null && cells[i].borderColors.left != null) ? "\\brdrcf" + this.owner.registerColor(cells[i].borderColors.left) : "") + "\\clbrdrr" + (cells[i].borderWidths.right == 0.0f ? "\\brdrnil" : "\\brdrs\\brdrw" + ((int) cells[i].borderWidths.right)) + ((cells[i].borderColors != null && cells[i].borderColors.right != null) ? "\\brdrcf" + this.owner.registerColor(cells[i].borderColors.right) : "") + "\\clpadl" + ((int) cells[i].padding.left) + "\\clpadr" + ((int) cells[i].padding.right) + "\\clpadt" + ((int) cells[i].padding.top) + "\\clpadb" + ((int) cells[i].padding.bottom) + "\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3" + (colorIndex < 0 ? "\\clshdrawnil" : "\\clcbpat" + colorIndex + "\\clcbpatraw" + colorIndex) + "\\cellx" + Math.min(cells[i].cellX, 31500) + "\n";
                    }
                }
                this.body.append(this.rowProps);
                this.rowProps = "";
                return;
            }
            // Nested rows write only \pard\itap now; rowProps is kept for endRow, which places it
            // inside the \nesttableprops group after the row's cells.
            this.body.append("\\pard\\itap").append((this.depth + 1) + alignTag);
            if (height < ((int) (32767.0d * this.owner.scale))) {
                this.rowProps += "\\trrh" + height;
            }
            if (this.indentTwips > 0) {
                this.rowProps += "\\tblindtype3\\tblind" + this.indentTwips;
            }
            this.rowProps += "\n";
            for (int i = 0; i < cells.length; i++) {
                if (!cells[i].hidden) {
                    String valignTag = "\\clvertalc";
                    if (cells[i].verticalAlign != null) {
                        if (cells[i].verticalAlign.equals("top")) {
                            valignTag = "\\clvertalt";
                        } else if (cells[i].verticalAlign.equals("bottom")) {
                            valignTag = "\\clvertalb";
                        }
                    }
                    int colorIndex = -1;
                    if (cells[i].background != null && cells[i].background.alpha == 255) {
                        Integer found = (Integer) this.owner.colorIndex.get(cells[i].background.toString());
                        if (found != null) {
                            colorIndex = found.intValue();
                        }
                    } else if (background != null && background.alpha == 255) {
                        Integer found = (Integer) this.owner.colorIndex.get(background.toString());
                        if (found != null) {
                            colorIndex = found.intValue();
                        }
                    } else if (this.cellColor != null && this.cellColor.alpha == 255) {
                        Integer found = (Integer) this.owner.colorIndex.get(this.cellColor.toString());
                        if (found != null) {
                            colorIndex = found.intValue();
                        }
                    }
                    String mergeTag = cells[i].spanStart ? "\\clvmgf" : cells[i].merged ? "\\clvmrg" : "";
                    this.rowProps += valignTag + mergeTag + "\\clbrdrt" + (cells[i].borderWidths.top == 0.0f ? "\\brdrnil" : "\\brdrs\\brdrw" + ((int) cells[i].borderWidths.top)) + ((cells[i].borderColors != null && cells[i].borderColors.top != null) ? "\\brdrcf" + this.owner.registerColor(cells[i].borderColors.top) : "") + "\\clbrdrb" + (cells[i].borderWidths.bottom == 0.0f ? "\\brdrnil" : "\\brdrs\\brdrw" + ((int) cells[i].borderWidths.bottom)) + ((cells[i].borderColors != null && cells[i].borderColors.bottom != null) ? "\\brdrcf" + this.owner.registerColor(cells[i].borderColors.bottom) : "") + "\\clbrdrl" + (cells[i].borderWidths.left == 0.0f ? "\\brdrnil" : "\\brdrs\\brdrw" + ((int) cells[i].borderWidths.left)) + ((cells[i].borderColors != null && cells[i].borderColors.left != null) ? "\\brdrcf" + this.owner.registerColor(cells[i].borderColors.left) : "") + "\\clbrdrr" + (cells[i].borderWidths.right == 0.0f ? "\\brdrnil" : "\\brdrs\\brdrw" + ((int) cells[i].borderWidths.right)) + ((cells[i].borderColors != null && cells[i].borderColors.right != null) ? "\\brdrcf" + this.owner.registerColor(cells[i].borderColors.right) : "") + "\\clpadl" + ((int) cells[i].padding.left) + "\\clpadr" + ((int) cells[i].padding.right) + "\\clpadt" + ((int) cells[i].padding.top) + "\\clpadb" + ((int) cells[i].padding.bottom) + "\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3" + (colorIndex < 0 ? "\\clshdrawnil" : "\\clcbpat" + colorIndex + "\\clcbpatraw" + colorIndex) + "\\cellx" + Math.min(cells[i].cellX, 31500) + "\n";
                }
            }
        }

        /**
         * Ends a row: \row for the outer table. Nested rows write the row definition saved by
         * writeRow, then clear it.
         */
        public void endRow() {
            if (this.depth == 0) {
                this.body.append("\\pard\\intbl\\row\n");
                return;
            }
            this.body.append("{{\\*\\nesttableprops\\trowd ");
            if (this.owner.rtl) {
                this.body.append("\\rtlrow");
            } else {
                this.body.append("\\ltrrow");
            }
            this.body.append(this.rowProps).append("\\nestrow}{\\nonesttables\\par}");
            if (this.owner.rtl) {
                this.body.append("\\rtlrow}\n");
            } else {
                this.body.append("\\ltrrow}\n");
            }
            this.rowProps = "";
        }

        /**
         * With inTable it ends the cell: \cell at depth 0, \nestcell deeper. Otherwise it starts
         * cell paragraph properties, including line spacing, keep flags and direction, and resets
         * textWritten so isInBlock is true again.
         */
        public void endCell(boolean inTable, float lineHeightPx, boolean forRtl) {
            if (inTable) {
                if (this.depth == 0) {
                    this.body.append("\\pard\\intbl\\cell\n");
                    return;
                } else {
                    this.body.append("{}");
                    this.body.append("\\nestcell{\\nonesttables\\par}\n");
                    return;
                }
            }
            this.textWritten = false;
            this.body.append("\\sl" + ((int) (this.owner.scale * lineHeightPx)) + "\\slmult0");
            if (this.depth == 0) {
                this.body.append("\\pard\\intbl" + (this.keepNext ? "\\keepn" : "") + (this.keepTogether ? "\\keep" : ""));
            } else {
                this.body.append((this.keepNext ? "\\keepn" : "") + (this.keepTogether ? "\\keep" : ""));
            }
            if (this.owner.rtl || forRtl) {
                this.body.append("\\rtlpar\\rtlch");
            }
        }

        /**
         * Ends the last cell. If a nested block started and no text followed, an empty \cell
         * paragraph is written. Pending controls are then discarded and the body is flushed.
         */
        public void finishCell() {
            if (this.depth == 0) {
                if (this.cellPending) {
                    this.body.append("\\pard\\intbl{\\cell}");
                    this.cellPending = false;
                } else {
                    this.body.append("\\plain\\cell");
                }
            } else {
                this.body.append("\\nestcell{\\nonesttables\\par}");
            }
            this.body.append("\n");
            this.pendingText = null;
            flushToBuffer();
        }

        /**
         * The first text after beginNested repeats the recorded controls before it, so formatting
         * set before the nested block also applies after it.
         */
        public void appendText(String text) {
            this.textWritten = true;
            if (this.cellPending) {
                if (this.pendingText != null) {
                    this.body.append(this.pendingText);
                }
                this.cellPending = false;
            }
            this.body.append(text);
        }

        /**
         * Appends the controls and also records them in pendingText.
         */
        public void appendTrackedText(String text) {
            if (this.pendingText == null) {
                this.pendingText = text;
            } else {
                this.pendingText += text;
            }
            this.body.append(text);
        }

        /**
         * Flags this block so its next appendText re-emits pending controls, and returns a child
         * one level deeper.
         */
        public RtfBlock beginNested(boolean inTable, int indent, int spaceBefore, int ignored, int rowGap) {
            this.cellPending = true;
            return new RtfBlock(this, this.owner, indent, spaceBefore, ignored, rowGap);
        }

        public RtfBlock getParent() {
            return this.parent;
        }

        // Moves all but the last 10 characters out of the editable body
        public void flushToBuffer() {
            String current = this.body.toString();
            // Example: a 25-character body moves its first 15 characters to flushed and keeps 10;
            // a body of 10 or fewer characters stays as it is.
            int keep = Math.max(0, current.length() - 10);
            String tail = current.substring(keep);
            String flushedPart = current.substring(0, current.length() - tail.length());
            this.flushed.append(flushedPart);
            this.body = new StringBuilder();
            this.body.append(tail);
        }

        @Override
        public String toString() {
            flushToBuffer();
            return this.flushed.toString() + this.body.toString();
        }
    }
}
