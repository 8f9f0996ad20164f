package com.melvatro.pdf.parser;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.jupiter.api.Assertions.*;

class PdfCryptoTest {

    static byte[] resource(String name) throws IOException {
        try (InputStream in = PdfCryptoTest.class.getResourceAsStream(name)) {
            // A missing resource gives a null stream, which fails here with a
            // NullPointerException.
            return in.readAllBytes();
        }
    }

    @Test
    void derivesTheKeysOfTheStandardHandler() throws IOException {
        // files encrypted by qpdf (user "user", owner "owner"): RC4 128-bit R3 and 40-bit R2
        for (String f : new String[]{"rc4-128.pdf", "rc4-40.pdf"}) {
            byte[] b = resource(f);
            // The user and the owner password both open the file and give the same content.
            for (String password : new String[]{"user", "owner"}) {
                PdfDocument d = PdfDocumentTest.open(b, password);
                assertEquals("qpdf", d.getInfo("Title"), f + " " + password);
                assertTrue(d.getPageText(0).contains("(Hello qpdf) Tj"));
            }
            // Passwords are compared case-sensitively, so "User" is rejected.
            assertThrows(FatalReadException.class, () -> PdfDocumentTest.open(b, "User"));
        }
        assertEquals(-2056, PdfDocumentTest.open(resource("rc4-128.pdf"), "user").getPermissions());
        // "empty": encrypted, opened without a password
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        PdfDocumentTest.open(PdfDocumentTest.bytes(PdfDocumentTest.classic()), null).writeEncrypted(o, "empty", 4);
        PdfDocument e = PdfDocumentTest.open(o.toByteArray(), null);
        assertEquals(4, e.getPermissions());
        assertEquals("Classic", e.getInfo("Title"));
        // an encrypted file written again under another password: its objects are read with their own key
        o = new ByteArrayOutputStream();
        // The source is decrypted with its own key and written again under the new password.
        PdfDocumentTest.open(resource("rc4-128.pdf"), "user").writeEncrypted(o, "new", -4);
        PdfDocument r = PdfDocumentTest.open(o.toByteArray(), "new");
        assertTrue(r.getPageText(0).contains("(Hello qpdf) Tj"));
    }
}
