package com.melvatro.rtf;

import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.util.BoxSpacing;

/**
 * One table cell for RtfWriter.writeTableRows. Lengths are layout pixels until the writer scales
 * them to twips.
 */
public class RtfCell {
    /** Right edge of the cell. */
    public int cellX;
    /** Row height; 32767 or more means no fixed height. */
    public int rowHeight;
    /**
     * Per-side lengths in layout pixels, scaled to twips by the writer like cellX.
     */
    public BoxSpacing padding = new BoxSpacing();
    public BoxSpacing margin = new BoxSpacing();
    public BoxSpacing borderWidths = new BoxSpacing();
    /** May be null; a null side gets no border colour. */
    public CellBorder borderColors;
    /** Row alignment, read from the first cell of a row. */
    public CssStyle.TextAlign align;
    public CssStyle.TextAlign cellAlign;
    /** "top", "bottom", anything else is centred. */
    public String verticalAlign;
    /** Continuation of a horizontal span: not written. */
    public boolean hidden;
    /** First cell of a vertical merge. */
    public boolean spanStart;
    /** Continued cell of a vertical merge. */
    public boolean merged;
    public Color2 background;

    public static class CellBorder {
        public Color2 top;
        public Color2 left;
        public Color2 bottom;
        public Color2 right;
    }
}
