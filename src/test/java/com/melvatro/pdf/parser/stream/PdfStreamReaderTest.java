/*
 * Checks that PdfStreamReader decodes stream data as its dictionary directs: PNG and TIFF
 * predictors after Flate, a two-filter chain with an array of parameters, and an unsupported
 * filter that leaves the data marked undecoded.
 */
package com.melvatro.pdf.parser.stream;

import com.melvatro.pdf.parser.ObjectParserTest;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class PdfStreamReaderTest {

    /**
     * Parses the dictionary text, slices the whole buffer with it and requires the decoded flag
     * before returning the bytes.
     */
    static byte[] decode(byte[] data, String dict) throws Exception {
        PdfStreamReader r = new PdfStreamReader(data).slice(0, -1, (PdfDictionary) ObjectParserTest.parse(dict));
        assertTrue(r.decoded);
        return r.getData();
    }

    @Test
    void decodesFiltersAndPredictors() throws Exception {
        // PNG rows of two bytes: None, Sub, Up, Average, Paeth
        byte[] png = {0, 10, 20, 1, 15, 10, 2, 15, 10, 3, 25, 13, 4, 20, (byte) 241};
        // Undone row by row: Sub gives 15, 15+10=25; Up 30, 35; Average 25+30/2=40,
        // 13+(40+35)/2=50; Paeth takes the byte above, 40, giving 60, then the left byte, 60, so
        // 241+60 wraps to 45.
        byte[] expected = {10, 20, 15, 25, 30, 35, 40, 50, 60, 45};
        assertArrayEquals(expected, decode(PdfStreamReader.deflate(png),
                "<< /Filter /FlateDecode /DecodeParms << /Predictor 15 /Columns 2 >> >>"));
        // TIFF predictor 2, rows of three samples
        assertArrayEquals(new byte[]{5, 8, 10, 1, 2, 3}, decode(PdfStreamReader.deflate(new byte[]{5, 3, 2, 1, 1, 1}),
                "<< /Filter /Fl /DecodeParms << /Predictor 2 /Columns 3 >> >>"));
        // a filter chain: ASCIIHex, then Flate (with per-filter parameters)
        ByteArrayOutputStream hex = new ByteArrayOutputStream();
        for (byte b : PdfStreamReader.deflate("chained".getBytes())) {
            hex.write(String.format("%02X ", b & 0xff).getBytes());
        }
        hex.write('>');
        assertEquals("chained", new String(decode(hex.toByteArray(),
                "<< /Filter [/ASCIIHexDecode /FlateDecode] /DecodeParms [null null] >>")));
        // an unsupported filter leaves the data undecoded
        assertFalse(new PdfStreamReader(new byte[]{1}).slice(0, -1,
                (PdfDictionary) ObjectParserTest.parse("<< /Filter /LZWDecode >>")).decoded);
    }
}
