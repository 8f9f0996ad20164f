/*
 * Keeps the cross-reference index of a PDF, a map from object number to an entry saying where the
 * object lives, and resolves indirect references through it into parsed, cached objects. For an
 * existing file, section offsets are queued with addXrefOffset and loadXref walks them through
 * readAllXrefs. That method reads classic tables via readTrailer and readXrefEntries and XRef
 * streams via readXrefStreamTrailer, following XRefStm and Prev links; on failure rebuildXref
 * scans the raw bytes instead. An Encrypt entry then sets up the decryptor that loadObjectByNumber
 * applies per object. For a document being built, objects get temporary numbers counting down from
 * Integer.MAX_VALUE and a trailer with ID, Info and Root is made at once.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.builder.PdfBuilderObject;
import com.melvatro.pdf.parser.obj.ObjectReference;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfIndirectRef;
import com.melvatro.pdf.parser.obj.PdfKeyword;
import com.melvatro.pdf.parser.obj.PdfNullObject;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.ReferencedObject;
import com.melvatro.pdf.parser.stream.PdfStreamReader;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class XRefTable {
    private PdfStreamReader streamReader;
    private PdfDictionary firstTrailer;
    public PdfDictionary trailer;
    /**
     * Parsed or registered objects keyed by object number alone, so a cached object is returned
     * for any generation asked of it; loadObjectByNumber and addObject fill it,
     * clearTransientObjects drops builder objects from it.
     */
    private HashMap<Integer, ReferencedObject> objectCache;
    /**
     * In-use entries keyed by object number. Table and stream readers keep the first entry stored
     * for a number, while rebuildXref overwrites, so there an obj header later in the file wins.
     */
    private HashMap<Integer, XrefEntry> xrefEntries;
    private String fileId;
    public PdfCrypto.Decryptor decryptor;
    /** The file's own decryptor: objects are read with it while decryptor may be a writing one. */
    public PdfCrypto.Decryptor fallbackDecryptor;
    /**
     * Offsets of objects that rebuildXref found to look like XRef streams, in file order.
     */
    private Vector candidateOffsets;
    /**
     * Section offsets already visited or queued; readAllXrefs looks up an XRefStm or Prev offset
     * here and queues it only if absent.
     */
    private HashMap seenXrefOffsets;
    /**
     * Decremented before each use by addObject, so the first temporary number handed out is
     * Integer.MAX_VALUE - 1, the next Integer.MAX_VALUE - 2, and so on.
     */
    public int nextTempObjectNumber = Integer.MAX_VALUE;
    private XrefSubsectionState subsectionState;
    private XrefStreamState xrefStreamState;
    /**
     * Queue of section offsets for readAllXrefs, which appends XRefStm and Prev offsets to it
     * while iterating over it, so the walk goes on until no new offset turns up.
     */
    private Vector pendingXrefOffsets;
    private PdfDocument document;
    /**
     * One ObjectReference per number and generation pair, keyed as "number:generation";
     * getReference hands back the stored instance on repeat calls.
     */
    public HashMap referenceCache = new HashMap();

    /**
     * Sets up a table for a new document: catalog and info get temporary numbers from addObject
     * and are linked from the trailer as generation 0 references. The ID array holds the same
     * generated string twice, so its two identifiers are equal.
     */
    public XRefTable(PdfDocument doc, PdfDictionary catalog, PdfDictionary info) {
        super();
        objectCache = new HashMap();
        xrefEntries = new HashMap();
        document = doc;
        int rootNumber = addObject(catalog);
        int infoNumber = addObject(info);
        trailer = new PdfNullObject(this);
        PdfString idString = new PdfString(generateId());
        PdfArray idArray = new PdfArray(this);
        idArray.add(idString);
        idArray.add(idString);
        trailer.put("ID", idArray);
        trailer.put("Info", new PdfIndirectRef(getReference(infoNumber, 0), this));
        trailer.put("Root", new PdfIndirectRef(getReference(rootNumber, 0), this));
    }

    /**
     * Sets up a table for reading an existing file; nothing is read until offsets are queued and
     * loadXref runs, and decryptor stays null until then. fileId is only passed on to the
     * decryptor.
     */
    public XRefTable(PdfStreamReader streamReader, String fileId) {
        super();
        this.streamReader = streamReader;
        xrefEntries = new HashMap();
        seenXrefOffsets = new HashMap();
        candidateOffsets = new Vector();
        pendingXrefOffsets = new Vector();
        objectCache = new HashMap();
        this.fileId = fileId;
    }

    /**
     * For (12, 0) the key is "12:0"; the first call creates the reference with this table and
     * caches it, later calls return that same object.
     */
    public ObjectReference getReference(int objectNumber, int generation) {
        String key = objectNumber + ":" + generation;
        ObjectReference ref = (ObjectReference)referenceCache.get(key);
        if (ref == null) {
            ref = new ObjectReference(objectNumber, generation, this);
            referenceCache.put(key, ref);
        }

        return ref;
    }

    /**
     * Only queues the offset; loadXref or readAllXrefs does the reading.
     */
    public void addXrefOffset(PdfNumber offset) {
        pendingXrefOffsets.add(offset);
    }

    /**
     * Reads the index in two modes: normal mode walks the queued sections, fallback mode rebuilds
     * from a byte scan. A failure or a missing trailer in normal mode retries once in fallback
     * mode; in fallback mode an exception propagates, while a missing trailer only logs and leaves
     * trailer and decryptor unchanged. retry is stored in reparseCount and passed as is to the
     * retry.
     */
    public void loadXref(int retry, boolean fallback) throws Exception {
        reparseCount = retry;

        PdfDictionary trailer;
        try {
            if (!fallback) {
                trailer = readAllXrefs(false);
            } else {
                PdfUtil.info("Re-indexing all PDF objects");
                trailer = rebuildXref();
            }
        } catch (Exception e) {
            if (!fallback) {
                PdfUtil.warn("Attempt to re-parse in recovery mode");
                loadXref(retry, true);
                return;
            }

            throw e;
        }

        if (trailer == null) {
            if (!fallback) {
                PdfUtil.warn("Attempt to re-parse PDF in recovery mode");
                loadXref(retry, true);
                return;
            }

            PdfUtil.warn("Cannot read document XREF");
            return;
        }

        trailer.setXRefTable(this);
        this.trailer = trailer;
        PdfDictionary encryptionDict = null;
        // On a first load fallbackDecryptor is still unset here, so the encryption dictionary
        // itself is parsed without decryption.
        PdfIndirectRef encryptRef = (PdfIndirectRef)this.trailer.get("Encrypt");
        if (encryptRef != null) {
            encryptionDict = (PdfDictionary)resolveObject(encryptRef);
        }

        if (encryptionDict != null) {
            PdfObject idObject = trailer.get("ID");
            // The decryptor is built only when ID is an array; its first string is the identifier
            // used, or null for an empty array. Both fields get the same instance.
            if (idObject != null && idObject.getType() == 9) {
                PdfArray idArray = (PdfArray)idObject;
                byte[] idBytes = idArray.size() > 0 ? ((PdfString)idArray.get(0)).getBytes() : null;
                this.decryptor = fallbackDecryptor = new PdfCrypto.Decryptor(encryptionDict, idBytes, fileId);
            }
        }

    }

    /**
     * Called with parser just past the xref keyword. The subsection state is made once, capturing
     * the reader position and the parser's read-ahead tokens, then readXrefEntries consumes
     * entries up to the trailer keyword and the dictionary after it is returned. The state is
     * cleared on success so the next table starts fresh.
     */
    public PdfDictionary readTrailer(ObjectParser parser) throws ParseException {
        if (subsectionState == null) {
            subsectionState = new XrefSubsectionState(0, parser.input.reader.position, parser.buffer, parser.secondToken);
        }

        PdfObject trailerObject = readXrefEntries(parser);
        if (trailerObject != PdfKeyword.of("trailer")) {
            throw new ParseException("invalid XRef table: could not find trailer dictionary");
        }

        trailerObject = parser.nextObject();
        subsectionState = null;
        if (trailerObject.getType() != 10) {
            throw new ParseException("invalid XRef table: could not parse trailer dictionary");
        }

        return (PdfDictionary)trailerObject;
    }

    /**
     * Restores the reader position together with the parser's two read-ahead slots, since the
     * parser may already hold tokens read past the position; parsing then resumes exactly at the
     * saved entry.
     */
    public PdfObject readXrefEntries(ObjectParser parser) throws ParseException {
        PdfStreamReader reader = parser.input.reader;
        reader.position = subsectionState.offsetMark;
        parser.buffer = subsectionState.savedBuffer;
        parser.secondToken = subsectionState.savedSecondToken;

        while (true) {
            // No pending header means the next tokens are either a subsection header "start count"
            // or the trailer keyword that ends the table.
            if (subsectionState.headerStart == null || subsectionState.headerCount == null) {
                PdfObject headerStart;
                if ((headerStart = parser.nextObject()) == PdfKeyword.of("trailer")) {
                    // Before the table is accepted, object 0 must not have been recorded as in
                    // use.
                    XrefEntry zeroEntry = xrefEntries.get(new Integer(0));
                    if (zeroEntry != null && !zeroEntry.free) {
                        throw new ParseException("invalid XRef table: unexpected first object");
                    }

                    return headerStart;
                }

                subsectionState.headerStart = headerStart;
                subsectionState.headerCount = parser.nextObject();
            }

            PdfObject headerStart = subsectionState.headerStart;
            PdfObject headerCount = subsectionState.headerCount;
            if (headerStart.getType() != 7 || headerCount.getType() != 7) {
                throw new ParseException("invalid XRef table: wrong types in subsection header");
            }

            // Each entry is three tokens: offset, generation and an f or n keyword. Position and
            // tokens are saved before each entry, so the resume point is always an entry boundary.
            // Object numbers count up from the header start: a header "10 3" gives objects 10, 11
            // and 12.
            for (int i = subsectionState.entryIndex; i < ((PdfNumber)headerCount).value; i++) {
                subsectionState.offsetMark = reader.position;
                subsectionState.entryIndex = i;
                subsectionState.savedBuffer = parser.buffer;
                subsectionState.savedSecondToken = parser.secondToken;
                PdfObject offsetObject = parser.nextObject();
                PdfObject generationObject = parser.nextObject();
                PdfObject typeObject = parser.nextObject();
                XrefEntry entry = new XrefEntry();
                if (typeObject == PdfKeyword.of("f")) {
                    entry.free = true;
                } else if (typeObject == PdfKeyword.of("n")) {
                    entry.uncompressed = true;
                }

                // Any keyword other than f or n leaves both flags false and fails here.
                if (offsetObject.getType() != 7 || generationObject.getType() != 7 || !entry.free && !entry.uncompressed) {
                    throw new ParseException("invalid entry in XRef subsection: " + headerStart + ", " + headerCount);
                }

                entry.offset = ((PdfNumber)offsetObject).value;
                entry.generation = ((PdfNumber)generationObject).value;
                entry.objectNumber = i + ((PdfNumber)headerStart).value;
                // sections are read newest first, so an entry already present is kept
                if (!entry.free && entry.offset != 0) {
                    // Free entries and entries with offset 0 are not stored; getUsedEntry applies
                    // the same filter when reading back.
                    xrefEntries.putIfAbsent(new Integer(entry.objectNumber), entry);
                }
            }

            // The subsection is done, so the next pass of the loop reads a new header with the
            // entry index back at 0.
            subsectionState.entryIndex = 0;
            subsectionState.offsetMark = reader.position;
            subsectionState.savedBuffer = parser.buffer;
            subsectionState.savedSecondToken = parser.secondToken;
            subsectionState.headerStart = null;
            subsectionState.headerCount = null;
        }
    }

    /**
     * Starts from streamReader's current position in the decoded XRef stream data. Without an
     * Index entry the stream covers objects 0 to Size - 1, written as the single pair [0 Size].
     * Once all entries are read, the stream's dictionary serves as the trailer.
     */
    public PdfDictionary readXrefStreamTrailer(PdfStreamReader streamReader) throws ParseException {
        if (xrefStreamState == null) {
            PdfDictionary streamDict = streamReader.streamDict;
            PdfArray widthArray = (PdfArray)streamDict.get("W");
            PdfArray indexArray = (PdfArray)streamDict.get("Index");
            if (indexArray == null) {
                indexArray = new PdfArray(this);
                indexArray.add(new PdfNumber(0));
                indexArray.add((PdfNumber)streamDict.get("Size"));
            }

            xrefStreamState = new XrefStreamState(indexArray, widthArray, 0, streamReader.position);
        }

        readXrefStreamEntries(streamReader);
        xrefStreamState = null;
        return streamReader.streamDict;
    }

    /**
     * Entries are fixed-width big-endian fields whose byte widths come from W. With W [1 2 1] the
     * bytes 01 00 1A 00 give type 1, offset 0x001A = 26 and generation 0. Index is read as
     * start/count pairs, removed two at a time once their entries are done, so a trailing unpaired
     * number is left unread.
     */
    public void readXrefStreamEntries(PdfStreamReader streamReader) throws ParseException {
        XrefStreamState state = xrefStreamState;
        streamReader.position = state.streamOffset;
        PdfArray widthArray = state.widthArray;
        PdfNumber typeWidth = (PdfNumber)widthArray.get(0);
        PdfNumber offsetWidth = (PdfNumber)widthArray.get(1);
        PdfNumber generationWidth = (PdfNumber)widthArray.get(2);
        PdfArray indexArray = state.indexArray;

        while (indexArray.size() > 1) {
            PdfNumber subsectionStart = (PdfNumber)indexArray.get(0);
            PdfNumber subsectionCount = (PdfNumber)indexArray.get(1);
            if (subsectionStart.getType() != 7 || subsectionCount.getType() != 7) {
                throw new ParseException("invalid XRef range fields: " + subsectionStart + ", " + subsectionCount);
            }

            if (typeWidth.getType() != 7 || offsetWidth.getType() != 7 || generationWidth.getType() != 7) {
                throw new ParseException("invalid XRef entry fields length: " + subsectionStart + ", " + subsectionCount);
            }

            for (int i = state.subsectionIndex; i < subsectionCount.value; i++) {
                // Progress is recorded before each entry, so a call with the same state restarts
                // at this entry.
                state.subsectionIndex = i;
                state.streamOffset = streamReader.position;
                int type = 0;
                int offset = 0;
                int generation = 0;
                int j;
                for (j = 0; j < typeWidth.value; j++) {
                    type = type << 8 | streamReader.readByte();
                }

                // a missing type field means an uncompressed entry
                if (typeWidth.value == 0) {
                    type = 1;
                }

                for (j = 0; j < offsetWidth.value; j++) {
                    offset = offset << 8 | streamReader.readByte();
                }

                for (j = 0; j < generationWidth.value; j++) {
                    generation = generation << 8 | streamReader.readByte();
                }

                XrefEntry entry = new XrefEntry();
                entry.offset = offset;
                entry.generation = generation;
                // Type 0 is free, 1 is an object at a byte offset, and 2 is an object inside an
                // object stream, where offset holds the stream's object number and generation its
                // index there, as loadObjectByNumber reads them.
                switch (type) {
                    case 0:
                        entry.free = true;
                        break;
                    case 1:
                        entry.uncompressed = true;
                        break;
                    case 2:
                        break;
                    default:
                        throw new ParseException("invalid XRef entry type: " + type);
                }

                entry.objectNumber = i + subsectionStart.value;
                // sections are read newest first, so an entry already present is kept
                if (!entry.free && entry.offset != 0) {
                    xrefEntries.putIfAbsent(new Integer(entry.objectNumber), entry);
                }
            }

            state.subsectionIndex = 0;
            state.streamOffset = streamReader.position;
            indexArray.remove(0);
            indexArray.remove(0);
        }

    }

    /**
     * Collects bytes from start up to the first CR, LF or '%', one char per byte; for "12 0 obj %
     * note" it returns "12 0 obj ". A terminator at start gives an empty string, and start must
     * lie inside data.
     */
    private String readLine(byte[] data, int start) {
        String line = "";

        for(byte b = data[start]; b != '\r' && b != '\n' && b != '%'; b = data[start]) {
            ++start;
            if (start >= data.length) {
                break;
            }

            line = line + (char)b;
        }

        return line;
    }

    /**
     * Returns how far from start the first full match of pattern begins, or data.length - start if
     * there is none; callers add the result to start. For data "ab endobj" and pattern "endobj"
     * from 0 the result is 3.
     */
    private int scanToPattern(byte[] data, int start, byte[] pattern) {
        int patternLength = pattern.length;
        int len = data.length;
        int skipped = 0;

        for(int p = start; p < len; ++skipped) {
            int pp;
            for(pp = 0; pp < patternLength && p + pp < len && data[p + pp] == pattern[pp]; ++pp) {
            }

            if (pp >= patternLength) {
                break;
            }

            ++p;
        }

        return skipped;
    }

    /**
     * Recovers the index without using any xref offset: each line reading "N G obj" becomes an
     * uncompressed entry at its own position, xref tables are noted only for their trailer
     * keyword, and objects holding /XRef are kept as candidate XRef streams. The candidates are
     * then read like normal sections, and the trailer is taken from the noted trailer keywords or
     * else from firstTrailer.
     */
    private PdfDictionary rebuildXref() throws Exception {
        byte[] trailerKeyword = new byte[]{'t', 'r', 'a', 'i', 'l', 'e', 'r'};
        byte[] startxref = new byte[]{'s', 't', 'a', 'r', 't', 'x', 'r', 'e', 'f'};
        byte[] endobj = new byte[]{'e', 'n', 'd', 'o', 'b', 'j'};
        byte[] pdfref = new byte[]{'/', 'X', 'R', 'e', 'f'};
        streamReader.position = 0;
        byte[] data = streamReader.getData();
        int i = streamReader.startOffset;
        int len = data.length;
        Vector trailers = new Vector();

        // Scanning starts at streamReader.startOffset and skips whitespace and % comments byte by
        // byte; other text is examined a line at a time.
        while(i < len) {
            byte b = data[i];
            if (b == ' ' || b == '\t' || b == '\r' || b == '\n') {
                ++i;
            } else if (b == '%') {
                do {
                    if (++i >= len) {
                        break;
                    }

                    b = data[i];
                } while(b != '\r' && b != '\n');
            } else {
                String line = this.readLine(data, i);
                int idx;
                // A classic table is not parsed; only the position of the following trailer
                // keyword is kept, and scanning jumps ahead to startxref so its entry lines are
                // not scanned as object lines.
                if ("xref".equals(line)) {
                    idx = i + this.scanToPattern(data, i, trailerKeyword);
                    trailers.add(new Integer(idx));
                    i = idx + this.scanToPattern(data, idx, startxref);
                } else {
                    StringTokenizer st = new StringTokenizer(line, " ");
                    // A line that is not three space-separated tokens is skipped along with one
                    // terminator byte.
                    if (st.countTokens() != 3) {
                        i += line.length() + 1;
                    } else {
                        String number = st.nextToken();
                        String generation = st.nextToken();
                        String obj = st.nextToken();

                        try {
                            int objectNumber = Integer.parseInt(number);
                            if ("obj".equals(obj)) {
                                XrefEntry entry = new XrefEntry();
                                // put, not putIfAbsent: a later definition of the same number
                                // further in the file replaces an earlier one.
                                entry.offset = i;
                                entry.objectNumber = objectNumber;
                                entry.generation = Integer.parseInt(generation);
                                entry.uncompressed = true;
                                xrefEntries.put(new Integer(objectNumber), entry);
                            }

                            // The object's bytes run to the end of the next endobj plus one byte:
                            // for "5 0 obj<<>>endobj\n" the match is at 11 and 18 bytes are taken,
                            // up to the newline. Without an endobj the rest of the data is taken.
                            int endobjIdx = this.scanToPattern(data, i, endobj);
                            int objectLength = Math.min(endobjIdx + 7, len - i);
                            byte[] objectBytes = new byte[objectLength];
                            System.arraycopy(data, i, objectBytes, 0, objectLength);
                            int pdfrefIndex = this.scanToPattern(objectBytes, 0, pdfref);
                            // "/XRef" not followed by a letter marks an XRef stream object
                            if (pdfrefIndex < objectLength && objectBytes[pdfrefIndex + 5] < '@') {
                                candidateOffsets.add(new PdfNumber(i));
                                seenXrefOffsets.put(new PdfNumber(i), Boolean.TRUE);
                            }

                            i += objectLength;
                        } catch (NumberFormatException e) {
                            i += line.length() + 1;
                        }
                    }
                }
            }
        }

        len = candidateOffsets.size();
        // the newest stream, the last in the file, is read first, as its entries are kept; each
        // pass starts from its own stream, so one that fails is not read again and stops no other
        for(i = len - 1; i >= 0; --i) {
            // Scanned obj entries already hold their numbers and stream entries go in with
            // putIfAbsent, so these passes add only numbers the scan did not see, such as objects
            // stored inside object streams.
            pendingXrefOffsets.clear();
            pendingXrefOffsets.add(candidateOffsets.get(i));
            readAllXrefs(true);
        }

        PdfDictionary trailer = null;
        int size = trailers.size();

        // Trailer keywords are tried in file order; the first dictionary with an ID wins,
        // otherwise the last one that parsed.
        for(int idx = 0; idx < size; ++idx) {
            streamReader.position = (Integer)trailers.get(idx);
            ObjectParser parser = new ObjectParser(new PdfInputAdapter(streamReader), true, this);
            PdfObject trailerObject;
            if ((trailerObject = parser.nextObject()) == PdfKeyword.of("trailer")) {
                trailerObject = parser.nextObject();
                if (trailerObject.getType() == 10) {
                    trailer = (PdfDictionary)trailerObject;
                    if (trailer.containsKey("ID")) {
                        break;
                    }
                }
            }
        }

        if (trailer == null) {
            // a file with XRef streams only has its trailer entries in the stream dictionary
            trailer = firstTrailer;
        }
        if (trailer != null) {
            return trailer;
        } else {
            throw new ParseException("invalid PDF structure");
        }
    }

    /**
     * Processes pendingXrefOffsets in order. An offset starting with the xref keyword is a classic
     * table; one starting with a number is taken as "N G obj" followed by an XRef stream; anything
     * else is passed over with no trailer. The result is firstTrailer, the first trailer this
     * table ever read, not the last in the chain. On error, fallback mode returns null; otherwise
     * the cause is logged and a new generic Exception is thrown.
     */
    public PdfDictionary readAllXrefs(boolean fallback) throws Exception {
        try {
            for(int idx = 0; idx < pendingXrefOffsets.size(); ++idx) {
                PdfNumber offset = (PdfNumber)pendingXrefOffsets.get(idx);
                seenXrefOffsets.put(offset, Boolean.TRUE);
                streamReader.position = offset.value;
                ObjectParser parser = new ObjectParser(new PdfInputAdapter(streamReader), true, this);
                PdfObject object = parser.nextObject();
                PdfDictionary trailer = null;
                PdfObject prevObjectOffset;
                if (object == PdfKeyword.of("xref")) {
                    trailer = this.readTrailer(parser);
                    if (firstTrailer == null) {
                        firstTrailer = trailer;
                    }

                    // A table names its companion XRef stream in XRefStm. It is queued before
                    // Prev, so under putIfAbsent the table's own entries win over the stream's,
                    // and both win over the older Prev section.
                    prevObjectOffset = trailer.get("XRefStm");
                    if (prevObjectOffset != null && prevObjectOffset.getType() == 7) {
                        PdfNumber streamOffset = (PdfNumber)prevObjectOffset;
                        if (!seenXrefOffsets.containsKey(streamOffset)) {
                            seenXrefOffsets.put(streamOffset, Boolean.TRUE);
                            pendingXrefOffsets.add(streamOffset);
                        }
                    }
                } else if (object.getType() == 7) {
                    if (parser.nextObject().getType() != 7 || parser.nextObject() != PdfKeyword.of("obj") || (object = parser.nextObject()).getType() != 11) {
                        throw new ParseException("corrupted XRef stream");
                    }

                    trailer = this.readXrefStreamTrailer(((PdfStream)object).reader);
                    if (firstTrailer == null) {
                        firstTrailer = trailer;
                    }

                    if (trailer == null) {
                        throw new ParseException("failed to read XRef stream");
                    }
                }

                if (trailer != null) {
                    prevObjectOffset = trailer.get("Prev");
                    PdfNumber prevOffset = null;
                    // Prev may be a number or an indirect reference; for a reference its object
                    // number is used as the offset.
                    if (prevObjectOffset != null && prevObjectOffset.getType() == 7) {
                        prevOffset = (PdfNumber)prevObjectOffset;
                    } else if (prevObjectOffset != null && prevObjectOffset.getType() == 2) {
                        prevOffset = new PdfNumber(((PdfIndirectRef)prevObjectOffset).reference.objectNumber);
                    }

                    if (prevOffset != null && !seenXrefOffsets.containsKey(prevOffset)) {
                        seenXrefOffsets.put(prevOffset, Boolean.TRUE);
                        pendingXrefOffsets.add(prevOffset);
                    }
                }
            }

            return firstTrailer;
        } catch (Exception e) {
            PdfUtil.warn("(error while reading XRef): " + e);
            // the section that failed is not resumed on the next one read
            subsectionState = null;
            xrefStreamState = null;
            if (!fallback) {
                throw new Exception("xref parsing failed");
            } else {
                return null;
            }
        }
    }

    /**
     * Counts stored entries, which leave out free ones; this is not the highest object number.
     */
    public int getObjectCount() {
        return xrefEntries.size();
    }

    /**
     * Returns null for a number with no stored entry; the generation comes from the entry.
     */
    public PdfIndirectRef getIndirectRef(int objectNumber) {
        XrefEntry entry = xrefEntries.get(new Integer(objectNumber));
        return entry == null ? null : new PdfIndirectRef(getReference(entry.objectNumber, entry.generation), this);
    }

    /**
     * Returns the entry only when it is in use and has a nonzero offset, else null.
     */
    private XrefEntry getUsedEntry(int objectNumber) {
        XrefEntry entry = xrefEntries.get(new Integer(objectNumber));
        return entry == null ? null : (!entry.free && entry.offset != 0 ? entry : null);
    }

    /**
     * Direct objects and null come back as they are; only indirect references are loaded.
     */
    public PdfObject resolveObject(PdfObject obj) throws ParseException {
        if (obj == null) {
            return null;
        } else {
            return obj.getType() != 2 ? obj : this.loadIndirectObject((PdfIndirectRef)obj);
        }
    }

    public int reparseCount;

    /**
     * A reference made by another table is resolved there, so objects owned by another table load
     * through that table's reader and cache.
     */
    public PdfObject loadObject(ObjectReference ref, boolean skipDecryption) throws ParseException {
        return ref.owner != this ? ref.owner.loadObjectByNumber(ref.objectNumber, ref.generation, skipDecryption) : this.loadObjectByNumber(ref.objectNumber, ref.generation, skipDecryption);
    }

    public PdfObject loadIndirectObject(PdfIndirectRef ref) throws ParseException {
        return this.loadObject(ref.reference, false);
    }

    private PdfObject loadEntry(XrefEntry entry) throws ParseException {
        return this.loadObjectByNumber(entry.objectNumber, entry.generation, false);
    }

    /**
     * Looks in objectCache first, then at the stored entry. An uncompressed entry is parsed at its
     * byte offset after its "N G obj" header is checked, and is decrypted with fallbackDecryptor
     * unless skipDecryption is set; a compressed entry is fetched from its object stream. A number
     * with no used entry yields null.
     */
    public PdfObject loadObjectByNumber(int objectNumber, int generation, boolean skipDecryption) throws ParseException {
        Integer objectKey = new Integer(objectNumber);
        PdfObject obj = objectCache.get(objectKey);
        ReferencedObject refObj;
        // The cache is keyed by number only, so a hit has its reference reset to the requested
        // generation before it is returned.
        if (obj instanceof ReferencedObject) {
            refObj = (ReferencedObject)obj;
            if (refObj != null) {
                if (refObj instanceof ReferencedObject) {
                    refObj.reference = getReference(objectNumber, generation);
                }

                return refObj;
            }
        } else if (obj instanceof PdfObject) {
            return new PdfNullObject(this);
        }

        XrefEntry entry = this.getUsedEntry(objectNumber);
        if (entry == null) {
            objectCache.remove(objectKey);
            return null;
        } else {
            PdfObject keyword;
            if (entry.uncompressed) {
                // Only uncompressed entries are checked against the requested generation, because
                // compressed ones hold a stream index in that field.
                if (entry.generation != generation) {
                    throw new ParseException("inconsistent generation in XRef (" + objectNumber + " " + entry.generation + ")");
                }

                PdfStreamReader slice = streamReader.slice(entry.offset, -1, null);
                ObjectParser parser = new ObjectParser(new PdfInputAdapter(slice), true, this);
                PdfObject numberObject = parser.nextObject();
                PdfObject generationObject = parser.nextObject();
                keyword = parser.nextObject();
                if (numberObject.getType() != 7 || ((PdfNumber)numberObject).value != objectNumber || generationObject.getType() != 7 || ((PdfNumber)generationObject).value != generation || keyword.getType() != 13) {
                    throw new ParseException("corrupted XRef entry (" + objectNumber + " " + entry.generation + ")");
                }

                if (keyword != PdfKeyword.of("obj")) {
                    // keyword glued to a number, e.g. "obj12"
                    if (((PdfKeyword) keyword).text.indexOf("obj") == 0) {
                        // For "7 0 obj12" the keyword text is "obj12" and the number 12 is
                        // returned without caching; any other keyword fails below.
                        try {
                            return new PdfNumber(Integer.parseInt(((PdfKeyword) keyword).text.substring(3), 10));
                        } catch (NumberFormatException e) {
                        }
                    }

                    throw new ParseException("bad XRef entry (" + objectNumber + " " + entry.generation + ")");
                }

                PdfObject objectVal;
                if (fallbackDecryptor == null || skipDecryption) {
                    objectVal = parser.nextObject();
                } else {
                    try {
                        // Each object is decrypted with a key for its own number and generation.
                        // If that throws, the object is parsed again in full with skipDecryption
                        // set, giving its undecrypted value.
                        objectVal = parser.nextDecrypted(fallbackDecryptor.getKey(objectNumber, generation));
                    } catch (Exception e) {
                        e.printStackTrace();
                        objectVal = this.loadObjectByNumber(objectNumber, generation, true);
                    }
                }

                if (objectVal instanceof ReferencedObject) {
                    ((ReferencedObject) objectVal).reference = getReference(objectNumber, generation);
                    ((ReferencedObject) objectVal).owner = this;
                }

                objectCache.put(objectKey,(ReferencedObject) objectVal);
                return objectVal;
            } else {
                // The offset field is the object stream's number, loaded at generation 0, and
                // generation is the index inside it: offset 40 and generation 2 select the third
                // object of stream 40.
                int streamNumber = entry.offset;
                PdfStream objectStream = (PdfStream)this.loadIndirectObject(new PdfIndirectRef(getReference(streamNumber, 0), this));
                if (objectStream.getType() != 11) {
                    throw new ParseException("bad ObjStm stream");
                } else {
                    ReferencedObject first = objectStream.get("First");
                    ReferencedObject count = objectStream.get("N");
                    if (first.getType() == 7 && count.getType() == 7 && ((PdfNumber)count).value >= 0) {
                        int n = ((PdfNumber)count).value;
                        ObjectParser parser = new ObjectParser(new PdfInputAdapter(objectStream.reader), false, this);
                        parser.inObjectStream = true;
                        Vector objects = new Vector();
                        Vector numbers = new Vector();

                        int i;
                        // The header holds N pairs of object number and offset. Numbers are kept,
                        // while offsets are only type-checked, as the objects are then parsed one
                        // after another in order.
                        for(i = 0; i < n; ++i) {
                            PdfObject offset = parser.nextObject();
                            if (offset.getType() != 7) {
                                throw new ParseException("invalid object number in the ObjStm stream: " + offset);
                            }

                            numbers.add(offset);
                            offset = parser.nextObject();
                            if (offset.getType() != 7) {
                                throw new ParseException("invalid object offset in the ObjStm stream: " + offset);
                            }
                        }

                        // Every object of the stream is parsed, and each one whose entry points at
                        // this stream with a matching index is cached, so later lookups of its
                        // neighbours need no second decode.
                        for(i = 0; i < n; ++i) {
                            objects.add((ReferencedObject) parser.nextObject());
                            PdfNumber number = (PdfNumber)numbers.get(i);
                            XrefEntry xrefEntry = xrefEntries.get(new Integer(number.value));
                            if (xrefEntry != null && xrefEntry.offset == streamNumber && xrefEntry.generation == i) {
                                objectCache.put(new Integer(number.value),(ReferencedObject) objects.get(i));
                            }
                        }

                        if (entry.generation < 0 || entry.generation >= objects.size()) {
                            throw new ParseException("bad XRef entry for compressed object");
                        }

                        ReferencedObject result = (ReferencedObject)objects.get(entry.generation);
                        if (result == null) {
                            throw new ParseException("bad XRef entry for compressed object");
                        } else {
                            if (result instanceof ReferencedObject) {
                                result.reference = getReference(objectNumber, generation);
                                result.owner = this;
                            }

                            return result;
                        }
                    } else {
                        throw new ParseException("invalid first and n parameters for ObjStm stream");
                    }
                }
            }
        }
    }

    /**
     * Registers an object built in memory: it gets the next temporary number, generation 0, a
     * reference marked temporary and a place in objectCache; an owner already set is kept. Null
     * returns -1 and registers nothing.
     */
    public int addObject(ReferencedObject obj) {
        if (obj == null) {
            return -1;
        } else {
            obj.reference = getReference(--nextTempObjectNumber, 0);
            obj.reference.temporary = true;
            obj.objectNumber = nextTempObjectNumber;
            if (obj.owner == null) {
                obj.owner = this;
            }
            objectCache.put(new Integer(nextTempObjectNumber), obj);
            return obj.reference.objectNumber;
        }
    }

    /**
     * Makes a hex MD5 digest for use as a document identifier. The seed is the
     * melvatro.document.id system property when set and non-empty, else free memory and the
     * current time joined by fixed text. Returns null if MD5 is unavailable.
     */
    public static String generateId() {
        String seed = null;

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return null;
        }

        try {
            seed = System.getProperty("melvatro.document.id");
        } catch (Throwable e) {
        }

        if (seed == null || seed.length() == 0) {
            long time = System.currentTimeMillis();
            long freemem = Runtime.getRuntime().freeMemory();
            seed = freemem + "320202" + time;
        }

        return PdfUtil.toHex(md.digest(seed.getBytes()));
    }

    public void clearTransientObjects() {
        // finish() registers new objects, so the keys are iterated over a copy
        Iterator it = new java.util.ArrayList(objectCache.keySet()).iterator();

        // Each builder object is finished; one not marked retained is first dropped from
        // objectCache.
        while(it.hasNext()) {
            Integer key = (Integer)it.next();
            ReferencedObject ro = objectCache.get(key);
            if (ro instanceof PdfBuilderObject) {
                if (!((PdfBuilderObject)ro).retained) {
                    objectCache.remove(key);
                }

                ((PdfBuilderObject)ro).finish();
            }
        }

    }

    /**
     * Lists entries sorted by object number as "number generation offset", then n for uncompressed
     * or c otherwise, plus f when free, e.g. "5 0 120 n". On c lines the offset is an object
     * stream number.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("xref\n");

        Map.Entry e;
        XrefEntry entry;
        for(Iterator it = (new TreeMap(xrefEntries)).entrySet().iterator(); it.hasNext(); sb.append(entry.uncompressed ? " n" : " c").append(entry.free ? " f" : "").append('\n')) {
            e = (Map.Entry)it.next();
            entry = (XrefEntry)e.getValue();
            sb.append(entry.objectNumber).append(' ').append(entry.generation).append(' ').append(entry.offset);
        }

        sb.append("\n");
        return sb.toString();
    }

    /**
     * Prints the entry count, then loads every non-free entry, which fills objectCache, and for
     * each stream prints whether its data was decoded and, if it was, the stream itself.
     */
    public void dumpXref() throws Exception {
        System.out.println("xref");
        System.out.println("size: " + xrefEntries.size());

        for(Iterator it = (new TreeMap(xrefEntries)).entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            XrefEntry entry = (XrefEntry)e.getValue();
            StringBuilder sb = new StringBuilder();
            sb.append(entry.objectNumber).append(' ').append(entry.generation).append(' ').append(entry.offset)
                    .append(entry.uncompressed ? " n" : " c").append(entry.free ? " f" : "");
            if (!entry.free) {
                PdfObject obj = this.loadEntry(entry);
                if (obj.getType() == 11) {
                    System.out.println("STREAM decoded: " + ((PdfStream)obj).reader.decoded);
                    if (((PdfStream)obj).reader.decoded) {
                        System.out.println(obj.toString());
                    }
                }
            }
        }

    }

    /**
     * Resume point inside a classic xref table. entryIndex and offsetMark locate the next entry of
     * the current subsection, and savedBuffer and savedSecondToken hold the parser's read-ahead at
     * that position. headerStart and headerCount are the current subsection header, null when the
     * next tokens begin a new one.
     */
    public class XrefSubsectionState {
        public int entryIndex;
        public int offsetMark;
        public PdfObject savedBuffer;
        public PdfObject savedSecondToken;
        public PdfObject headerStart;
        public PdfObject headerCount;

        public XrefSubsectionState(int entryIndex, int streamOffset, PdfObject buffer, PdfObject secondToken) {
            super();
            this.entryIndex = entryIndex;
            this.offsetMark = streamOffset;
            this.savedBuffer = buffer;
            this.savedSecondToken = secondToken;
        }
    }

    /**
     * Resume point inside an XRef stream: the Index pairs still to read, the W widths, the entry
     * index within the first remaining pair, and the byte position of that entry.
     */
    public class XrefStreamState {
        public PdfArray indexArray;
        public PdfArray widthArray;
        public int subsectionIndex;
        public int streamOffset;

        public XrefStreamState(PdfArray indexArray, PdfArray widthArray, int subsectionIndex, int streamOffset) {
            super();
            this.indexArray = indexArray;
            this.widthArray = widthArray;
            this.subsectionIndex = subsectionIndex;
            this.streamOffset = streamOffset;
        }
    }

    /**
     * One index entry. For an uncompressed entry offset is a byte position in the file; for a
     * compressed one, with both flags false, offset is the object stream's number and generation
     * is the object's index in it.
     */
    public class XrefEntry {
        public int offset;
        public int objectNumber;
        public int generation;
        public boolean free;
        public boolean uncompressed;
        public PdfObject cachedValue;
        public PdfObject cachedAux;

        public XrefEntry() {
            super();
        }

        @Override
        public String toString() {
            return this.objectNumber + ":" + this.generation + " " + (this.free ? "free, " : "") + (this.uncompressed ? "uncomp, " : "") + this.offset;
        }
    }
}
