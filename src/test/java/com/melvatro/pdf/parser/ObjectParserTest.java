/*
 * Checks that ObjectParser reads PDF strings, names, numbers, arrays, dictionaries and indirect
 * references from raw syntax, and that the written forms of parsed and newly built objects parse
 * back to the same text. parse turns the text into ISO-8859-1 bytes and reads a single object,
 * with an XRefTable over an empty buffer, so references stay as PdfIndirectRef values.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfIndirectRef;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.stream.PdfStreamReader;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

public class ObjectParserTest {

    public static PdfObject parse(String s) throws ParseException {
        // ISO-8859-1 maps each char below 256 to one byte, so escapes and # codes reach the parser
        // byte for byte.
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        return new ObjectParser(new PdfInputAdapter(new PdfStreamReader(b)), true,
                new XRefTable(new PdfStreamReader(new byte[0]), null)).nextObject();
    }

    @Test
    void parsesAndWritesObjects() throws ParseException {
        PdfDictionary d = (PdfDictionary) parse("<< /Str (a(b)c\\n\\101\\\\\\)x\\\nz) /Hex <48 65 6C6C6F7> /Nm /A#20B#2f"
                + " /I -12 /P +5 /R 3.25 /S .5 /U 4. % comment\n"
                + " /Arr [1 2 0 R 3 4 true null [/x]] /D << /X << /Y 7 0 R >> >> /E () >>");
        // strings: balanced parentheses, escapes, octal, line continuation; hex with an odd last digit
        assertEquals("a(b)c\nA\\)xz", ((PdfString) d.get("Str")).getValue());
        // Spaces inside hex strings are skipped, and the odd final digit 7 is read as 70, the
        // letter p.
        assertEquals("Hellop", ((PdfString) d.get("Hex")).getValue());
        assertEquals("", ((PdfString) d.get("E")).getValue());
        // #20 decodes to a space and #2f to a slash, while toString keeps the escaped form.
        assertEquals("A B/", ((PdfName) d.get("Nm")).getValue());
        assertEquals("/A#20B#2f", d.get("Nm").toString());
        // numbers: integers (type 7) and reals (type 8)
        assertEquals("-12 5", d.get("I") + " " + d.get("P"));
        assertEquals(7, d.get("P").getType());
        // ".5" reads as 0.5, and "4." is printed as 4 yet still parsed as a real.
        assertEquals("3.25 0.5 4", d.get("R") + " " + d.get("S") + " " + d.get("U"));
        assertEquals(8, d.get("U").getType());
        // an indirect reference between numbers, nested arrays and dictionaries
        PdfArray arr = (PdfArray) d.get("Arr");
        // Seven elements because "2 0 R" collapses into one reference: 1, the reference, 3, 4,
        // true, null and the inner array.
        assertEquals(7, arr.size());
        assertEquals(2, ((PdfIndirectRef) arr.get(1)).reference.objectNumber);
        assertEquals("[1 2 0 R 3 4 true null [/x]]", arr.toString());
        PdfDictionary y = (PdfDictionary) ((PdfDictionary) d.get("D")).get("X");
        assertEquals("7 0 R", y.get("Y").toString());
        // what is written parses back to the same objects
        assertEquals(d.toString(), parse(d.toString()).toString());
        // written forms: escaped or hex strings, UTF-16 text, plain reals
        assertEquals("(a\\(b\\)\\\\)", new PdfString("a(b)\\").toString());
        // Bytes that are not printable text are written as lowercase hex.
        assertEquals("<0a01>", new PdfString(new byte[]{10, 1}).toString());
        assertEquals("Snow \u2603", ((PdfString) parse(new PdfString("Snow \u2603").toString())).getValue());
        // Reals are printed without exponents, so 1e-7 becomes 0 while 1e-5 stays 0.00001.
        assertEquals("0 0.00001 -2.5", new PdfReal(1e-7f) + " " + new PdfReal(1e-5f) + " " + new PdfReal(-2.5f));
    }
}
