package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfCrypto;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Any PDF value or token. Type codes: 1 boolean, 2 reference, 4 string, 5 name, 7 integer, 8 real,
 * 9 array, 10 dictionary, 11 stream, 13 keyword, 14 content stream.
 */
public abstract class PdfObject {

    public abstract int getType();

    /** Writes the value in PDF syntax; subclasses may add work before the body is written. */
    public void writeObject(PdfOutputStream os, PdfDocument doc, HashMap refs, PdfCrypto.Context c) throws IOException {
        // The base version only writes the value.
        write(os);
    }

    protected void write(PdfOutputStream os) throws IOException {
        // Scalars write their toString; containers override this.
        os.print(toString());
    }

    /** PDF syntax of a container value, written without encryption. */
    protected String render() {
        // The fresh stream has a null key, so stream data is never encrypted here. An in-memory
        // stream does not throw.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            write(new PdfOutputStream(b));
        } catch (IOException e) {
        }
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
