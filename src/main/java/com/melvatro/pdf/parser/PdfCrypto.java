package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfString;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Standard security handler, RC4 with 40-bit (V1/R2) or 128-bit (V2/R3) keys.
 */
public class PdfCrypto {
    /**
     * Fixed 32 bytes: pad appends their start after a short password, and userValue encrypts or
     * hashes them.
     */
    private static final byte[] PAD = {
            (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
            (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
            (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
            (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A};

    /** Passed along with writes; carries nothing. */
    public static class Context {
    }

    /**
     * RC4: the key schedule fills s, then the keystream is XORed into a new array, leaving data
     * unchanged. The same call encrypts and decrypts. An empty key fails on the modulo.
     */
    public static byte[] rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 255;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 255;
            j = (j + s[i]) & 255;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 255]);
        }
        return out;
    }

    /**
     * Every Java platform must provide MD5, so the checked exception is rethrown unchecked.
     */
    static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] pad(byte[] pw) {
        // The result is always 32 bytes. A 5-byte password gets the first 27 PAD bytes after it. A
        // 40-byte one is cut to 32 and gets none.
        byte[] b = Arrays.copyOf(pw, 32);
        System.arraycopy(PAD, 0, b, Math.min(pw.length, 32), 32 - Math.min(pw.length, 32));
        return b;
    }

    /** Key of the file for the given user password (algorithm 2). */
    static byte[] fileKey(byte[] userPw, byte[] o, int p, byte[] id, int r, int len) {
        // This hashes the padded password, /O, /P and the id. For R3 the first len bytes are
        // hashed 50 more times. len 5 gives a 40-bit key and 16 the full digest.
        MessageDigest md = md5();
        md.update(pad(userPw));
        md.update(o);
        // /P is taken low byte first, so -4 gives FC FF FF FF.
        md.update(new byte[]{(byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)});
        if (id != null) {
            md.update(id);
        }
        byte[] h = md.digest();
        for (int i = 0; r >= 3 && i < 50; i++) {
            h = md.digest(Arrays.copyOf(h, len));
        }
        return Arrays.copyOf(h, len);
    }

    /** RC4 key derived from the owner password (algorithm 3, steps a-d). */
    static byte[] ownerKey(byte[] ownerPw, int r, int len) {
        // Unlike fileKey, the later rounds hash the full 16-byte digest, not the first len bytes.
        MessageDigest md = md5();
        byte[] h = md.digest(pad(ownerPw));
        for (int i = 0; r >= 3 && i < 50; i++) {
            h = md.digest(h);
        }
        return Arrays.copyOf(h, len);
    }

    /** RC4 over data, repeated with the key XOR 1..19 for R3 (reverse order when decrypting). */
    static byte[] rounds(byte[] key, byte[] data, int r, boolean reverse) {
        // R2 makes a single pass with the key as given.
        if (r < 3) {
            return rc4(key, data);
        }
        for (int n = 0; n < 20; n++) {
            // Encryption runs 0..19 and decryption 19..0, so reverse undoes a forward call with
            // the same key. Round 0 uses the key itself.
            int i = reverse ? 19 - n : n;
            byte[] k = key.clone();
            for (int j = 0; j < k.length; j++) {
                // i is at most 19, so only the low five bits of each key byte change.
                k[j] ^= i;
            }
            data = rc4(k, data);
        }
        return data;
    }

    /** /U value for a file key (algorithms 4 and 5); for R3 only the first 16 bytes count. */
    static byte[] userValue(byte[] key, byte[] id, int r) {
        if (r < 3) {
            // For R2, /U is PAD encrypted with the file key, all 32 bytes.
            return rc4(key, PAD);
        }
        MessageDigest md = md5();
        md.update(PAD);
        if (id != null) {
            md.update(id);
        }
        // For R3, MD5 of PAD and id goes through 20 rounds and is zero-filled from 16 to 32 bytes.
        // matches compares only the first 16.
        return Arrays.copyOf(rounds(key, md.digest(), r, false), 32);
    }

    /**
     * Object keys for reading and writing: the reading constructor checks the password, the writing
     * one fills the encryption dictionary (writing is then set).
     */
    public static class Decryptor {
        public boolean writing;
        /** The encryption dictionary filled for writing; it is written unencrypted. */
        public PdfDictionary dictionary;
        private final byte[] key;

        public Decryptor(PdfDictionary encrypt, byte[] firstId, String password) throws FatalReadException {
            // Missing entries default to V 0, R 2 and P -1, which has every bit set.
            int v = encrypt.getInt("V", 0), r = encrypt.getInt("R", 2), p = encrypt.getInt("P", -1);
            // The name is compared in its text form, slash included. Only V 0 to 2 pass.
            if (v > 2 || !"/Standard".equals(String.valueOf(encrypt.get("Filter")))) {
                throw new FatalReadException("unsupported encryption: V " + v);
            }
            // V1 always uses 5 bytes. Otherwise /Length is in bits: 40 when missing gives 5 bytes,
            // 128 gives 16.
            int len = v == 1 ? 5 : encrypt.getInt("Length", 40) / 8;
            byte[] o = ((PdfString) encrypt.get("O")).getBytes();
            byte[] u = ((PdfString) encrypt.get("U")).getBytes();
            // No password means the empty one. Characters outside ISO-8859-1 become '?'.
            byte[] pw = password == null ? new byte[0] : password.getBytes(StandardCharsets.ISO_8859_1);
            byte[] k = fileKey(pw, o, p, firstId, r, len);
            if (!matches(k, u, firstId, r)) {
                // try it as the owner password: it decrypts /O to the user password
                k = fileKey(rounds(ownerKey(pw, r, len), o, r, true), o, p, firstId, r, len);
                if (!matches(k, u, firstId, r)) {
                    throw new FatalReadException("wrong password");
                }
            }
            key = k;
        }

        public Decryptor(PdfDictionary dict, byte[] id, String password, int permissions, int mode, int keyLength) {
            // Mode 1 writes R2 and any other mode R3. keyLength is in bits.
            int r = mode == 1 ? 2 : 3, len = keyLength / 8;
            byte[] user = password == null ? new byte[0] : password.getBytes(StandardCharsets.ISO_8859_1);
            // the owner password comes from the document id, so the given password opens the file as its user
            byte[] owner = PdfUtil.toHex(id).getBytes(StandardCharsets.ISO_8859_1);
            // /O is the padded user password encrypted with the owner-password key. The reading
            // constructor undoes this with reverse rounds.
            byte[] o = rounds(ownerKey(owner, r, len), pad(user), r, false);
            // This must come after o, because fileKey hashes /O into the key.
            key = fileKey(user, o, permissions, id, r, len);
            dict.put("Filter", new PdfName("Standard"));
            dict.put("V", new PdfNumber(mode));
            dict.put("R", new PdfNumber(r));
            dict.put("Length", new PdfNumber(keyLength));
            dict.put("O", new PdfString(o));
            dict.put("U", new PdfString(userValue(key, id, r)));
            dict.put("P", new PdfNumber(permissions));
            // not reachable from the catalog, so it is marked here to get an output number
            dict.reference.used = true;
            dictionary = dict;
            writing = true;
        }

        private static boolean matches(byte[] key, byte[] u, byte[] id, int r) {
            // R2 compares all 32 bytes of /U and R3 only the first 16. A shorter /U never matches.
            int n = r < 3 ? 32 : 16;
            return u.length >= n && Arrays.equals(Arrays.copyOf(userValue(key, id, r), n), Arrays.copyOf(u, n));
        }

        /** Key of one object: MD5 of file key, number and generation, at most 16 bytes. */
        public byte[] getKey(int objectNumber, int generation) {
            MessageDigest md = md5();
            md.update(key);
            // Uses the low three bytes of the number and the low two of the generation, low byte
            // first.
            md.update(new byte[]{(byte) objectNumber, (byte) (objectNumber >> 8), (byte) (objectNumber >> 16),
                    (byte) generation, (byte) (generation >> 8)});
            // Key length plus 5, capped at 16: a 5-byte file key gives 10 bytes, a 16-byte one
            // gives 16.
            return Arrays.copyOf(md.digest(), Math.min(key.length + 5, 16));
        }
    }
}
