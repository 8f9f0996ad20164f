package com.melvatro.cache.img;

import java.io.ByteArrayOutputStream;

/**
 * Encodes ARGB pixels as a Windows Metafile (no placeable header, as RTF's \wmetafile8 expects)
 * holding one META_STRETCHDIB record with a 24-bit DIB; translucent pixels are blended onto white.
 */
public class ImageEncoder {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void encode(int[] argb, int width, int height) {
        // DIB rows are padded to a multiple of 4 bytes; width 5 needs 15 bytes, stored as 16.
        int rowSize = (width * 3 + 3) & ~3;
        int imageSize = rowSize * height;
        // 28 bytes of record fields plus a 40-byte BITMAPINFOHEADER plus the pixels, counted in
        // 16-bit words. rowSize is a multiple of 4, so the total is even.
        int dibWords = (28 + 40 + imageSize) / 2;
        out.reset();
        // META_HEADER: memory metafile, 9-word header, version 3, total size, no objects, max record
        word(1); word(9); word(0x0300); dword(9 + 5 + 5 + dibWords + 3); word(0); dword(dibWords); word(0);
        dword(5); word(0x020B); word(0); word(0);          // META_SETWINDOWORG (y, x)
        dword(5); word(0x020C); word(height); word(width); // META_SETWINDOWEXT (h, w)
        dword(dibWords); word(0x0F43); dword(0x00CC0020); word(0); // META_STRETCHDIB, SRCCOPY, DIB_RGB_COLORS
        word(height); word(width); word(0); word(0);       // source h, w, y, x
        word(height); word(width); word(0); word(0);       // destination h, w, y, x
        dword(40); dword(width); dword(height); word(1); word(24); dword(0); dword(imageSize);
        dword(0); dword(0); dword(0); dword(0);
        // Rows go bottom-up, as a positive DIB height requires.
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                int a = p >>> 24;
                // Each pixel is written in DIB byte order: blue, green, red.
                out.write(blend(p & 255, a));
                out.write(blend((p >> 8) & 255, a));
                out.write(blend((p >> 16) & 255, a));
            }
            for (int i = width * 3; i < rowSize; i++)
                out.write(0);
        }
        dword(3); word(0); // META_EOF
    }

    public byte[] getBytes() {
        return out.toByteArray();
    }

    private static int blend(int c, int a) {
        // Blends onto white: a = 0 gives 255 and a = 255 gives c. For example, c = 0 with a = 128
        // gives 127.
        return (c * a + 255 * (255 - a)) / 255;
    }

    /**
     * Little-endian, as metafile records are.
     */
    private void word(int v) {
        out.write(v & 255);
        out.write((v >> 8) & 255);
    }

    private void dword(int v) {
        word(v);
        word(v >>> 16);
    }
}
