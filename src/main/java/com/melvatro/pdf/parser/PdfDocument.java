/*
 * Represents one PDF document and writes it back out with a cross-reference section and trailer.
 * The document is either parsed from bytes through an XRefTable or started empty with a catalog,
 * an info dictionary and a pages builder. A parsed document must go through readDocument (version,
 * startxref offset, xref load, then the catalog, info and encrypt lookups) before its pages,
 * outlines or metadata are queried. The page list is built lazily by getPageCount and shared by
 * getPage, updatePages, removePage and the writers. Writing can install a decryptor and merge or
 * overlay a second document, then numbers every used object and writes them in number order while
 * collecting their offsets for the xref table.
 */
package com.melvatro.pdf.parser;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.pdf.builder.PdfPage;
import com.melvatro.pdf.parser.obj.ObjectReference;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfContentStream;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfIndirectRef;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNullObject;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.ReferencedObject;
import com.melvatro.pdf.parser.stream.PdfStreamReader;
import com.melvatro.util.DocumentBase;
import com.melvatro.util.TextUtils;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A parsed instance has reader set and newDocument false. An instance from the producer-only
 * constructor has no reader, sets newDocument, and grows through addPage. The merge, overlay,
 * removal and stamp methods change the object graph in place, so they take effect only in a write
 * that comes after them.
 */
public class PdfDocument extends DocumentBase {

    /**
     * Placed verbatim before the Tj operator in the stamp that stampPages builds when clip is set;
     * it already carries the parentheses of a literal string operand.
     */
    private static final String evaluationNotice =
            "(melvatro evaluation copy. visit http://vendor.example)";

    /**
     * Defaults to "1.5". readVersion overwrites it with the characters read after the header
     * marker, and getVersion puts it in the "%PDF-" header of every write.
     */
    public String pdfVersion = "1.5";

    /**
     * Comes from trailer /Root in readDocument, or is built by the producer-only constructor; its
     * reference becomes /Root in the written trailer.
     */
    public PdfDictionary catalog;
    /**
     * info is written as /Info in the trailer and edited by setInfo and the date setters; encrypt
     * caches trailer /Encrypt and is what getPermissions reads.
     */
    private PdfDictionary info, encrypt;

    /**
     * Holds the object references, their numbers and usage flags, the trailer and the decryptor
     * that both writers install and clear.
     */
    public XRefTable xrefTable;

    public boolean strictParsing;

    /**
     * When either flag is set, createColorSpace adds calibrated DefaultRGB and DefaultGray spaces,
     * and writeWithOverlay does not set up encryption even when a password is given.
     */
    public boolean calibrateRgb;

    public boolean calibrateGray;

    /**
     * True only for the producer-only constructor; readDocument returns at once for it, and both
     * writers stamp a fresh creation date on it.
     */
    protected boolean newDocument = false;

    /**
     * Null until getPageCount first runs; afterwards it holds the page dictionaries in page order
     * and is edited in place by removePage.
     */
    private List pageList;

    /**
     * Filled on the first successful getMetadata call and returned as is by later calls.
     */
    public String metadataCache;

    /**
     * Stores the compress flag of the most recent addPage call.
     */
    protected boolean compress;

    /**
     * When non-null, findStartXref takes the first "endobj" instead of the trailing startxref
     * keyword, and getFirstPageOffset delegates to it.
     */
    private Linearization linearization;

    /**
     * Source bytes of a parsed document; readVersion, findStartXref and findToken all move its
     * position, so their order matters.
     */
    private PdfStreamReader reader;

    /**
     * Given to every constructor; writeWithOverlay appends it to the /Producer entry.
     */
    private String producer;

    /**
     * Set once readDocument finishes, so further calls through save, mergeDocument or merge do not
     * parse the source a second time.
     */
    private boolean written;

    /**
     * Zero-based index given to the next page that addPage creates.
     */
    protected int pageIndex;

    protected String language = "en";

    /**
     * The page most recently created by addPage; finishPage, setScale, applyPageFlags and
     * closePage act on it.
     */
    protected PdfPage currentPage;

    /**
     * The content stream that addPage attached to currentPage.
     */
    protected PdfContentStream pageContent;

    /**
     * The resource objects of each entry are added to the set built by collectPageReferences.
     */
    protected HashMap<String, com.melvatro.pdf.builder.PdfBuilderObject> builderObjects;

    public boolean mergeBookmarks;

    /**
     * Keys recorded by markSeen in insertion order; each lookup scans the list, so its cost grows
     * with the number of keys.
     */
    private ArrayList seenNames = new ArrayList(200000);

    /**
     * Wraps the bytes in a PdfStreamReader and delegates; catalog and info stay unset until
     * readDocument is called.
     */
    public PdfDocument(byte[] src, String password, String producer) throws IOException {
        this(new PdfStreamReader(src), password, producer);
    }

    public PdfDocument(PdfStreamReader reader, String password, String producer) throws IOException {

        // A reader with no data is rejected before any XRefTable is created.
        if (reader.length <= 0) {
            throw new IOException("stream must have data");
        }
        this.producer = producer;
        this.reader  = reader;

        // The password is passed to the XRefTable together with the reader.
        xrefTable = new XRefTable(reader, password);
    }

    /**
     * Builds a new document. It has a catalog with /Type, /PageLayout and /Lang, an empty info
     * dictionary, and a PagesBuilder that is registered in the new table and referenced from
     * /Pages.
     */
    public PdfDocument(String producer) {
        newDocument = true;
        info = new PdfNullObject(xrefTable);
        catalog = new PdfNullObject(xrefTable);
        catalog.put("Type", new PdfName("Catalog"));
        catalog.put("PageLayout", new PdfName("SinglePage"));
        catalog.put("Lang", new PdfString(language));
        this.producer = producer;
        // The table receives this document together with the catalog and info dictionaries.
        xrefTable = new XRefTable(this, catalog, info);
        com.melvatro.pdf.builder.PagesBuilder pages =
                new com.melvatro.pdf.builder.PagesBuilder(xrefTable);
        xrefTable.addObject(pages);
        // The /Pages reference is built from the builder's assigned number with generation 0;
        // addPage resolves this same reference back to the PagesBuilder.
        catalog.put("Pages", new PdfIndirectRef(
                xrefTable.getReference(pages.reference.number, 0), xrefTable
        ));
    }

    public String getLanguage() {
        return language;
    }

    /**
     * A null or unchanged value is ignored; otherwise both the field and the catalog /Lang entry
     * are updated, so calling it with "en" on a new document changes nothing.
     */
    public void setLanguage(String s) {
        if (s != null && !language.equals(s)) {
            language = s;
            catalog.put("Lang", new PdfString(s));
        }
    }

    /**
     * Adds a page to a document built with the producer-only constructor. /Pages must resolve to a
     * PagesBuilder; the new page and a fresh content stream are both registered in the xref table,
     * and the page becomes currentPage. Throws ParseException when the catalog has no /Pages or it
     * resolves to null.
     */
    public PdfPage addPage(
            PageSize pageSize,
            PageMargins pageMargins,
            boolean compress,
            float scaleX,
            float scaleY,
            float pageFactorX,
            float pageFactorY) throws ParseException {
        // Kept in the field as well as being passed to the page.
        this.compress = compress;

        PdfIndirectRef pagesAccessor = (PdfIndirectRef) catalog.get("Pages");
        if (pagesAccessor != null) {
            // The cast requires the resolved /Pages object to be the PagesBuilder created by the
            // constructor.
            com.melvatro.pdf.builder.PagesBuilder pages = (com.melvatro.pdf.builder.PagesBuilder) xrefTable.resolveObject(pagesAccessor);
            if (pages == null) {
                throw new ParseException("Missing /Pages object");
            }
            // pageIndex++ passes the current value and then increments it, so the first page gets
            // index 0, the second 1, and so on.
            PdfPage page = new PdfPage(
                    xrefTable,
                    pageSize,
                    pageMargins,
                    compress,
                    scaleX,
                    scaleY,
                    pageFactorX,
                    pageFactorY,
                    pageIndex++,
                    this);
            // The page is registered in the table before it is added as a child of the pages
            // builder.
            xrefTable.addObject(page);
            pages.addChild(page);
            currentPage = page;

            // Each page gets its own content stream, registered in the table so it receives an
            // object number; pageContent then reads it back from the page.
            PdfContentStream content = new PdfContentStream(xrefTable);
            xrefTable.addObject(content);
            currentPage.setContentStream(content);
            pageContent = currentPage.contentStream;
        } else {
            throw new ParseException("Missing /Pages object reference");
        }
        return currentPage;
    }

    /**
     * Flushes, ends the content and closes the current page, in that order. Unlike the other page
     * helpers it has no null check, so addPage must have been called first.
     */
    public void finishPage() {
        currentPage.flush();

        currentPage.endContent();

        currentPage.close(false);
    }

    /**
     * Does nothing when no page has been added yet.
     */
    public void setScale(float v) {
        if (currentPage != null) {
            currentPage.setScale(v);
        }
    }

    /**
     * Returns without effect when there is no current page; otherwise the flags go straight to it.
     */
    public void applyPageFlags(boolean cleanMargins, boolean clip) {
        if (currentPage == null) {
            return;
        }
        currentPage.applyPageFlags(cleanMargins, clip);
    }

    /**
     * Returns without effect when there is no current page.
     */
    public void closePage() {
        if (currentPage == null) {
            return;
        }
        currentPage.closePage();
    }

    /**
     * Parses this document from offset 0, then the other one starting at this document's reparse
     * count, in the same order merge uses. Nothing is written or combined here.
     */
    public void mergeDocument(PdfDocument doc, boolean byOne) throws Exception {
        readDocument(0, false);
        doc.readDocument(getReparseCount(), false);
    }

    /**
     * Only parses the document through readDocument from offset 0; it writes nothing.
     */
    public void save(boolean rawParse) throws IOException {
        readDocument(0, rawParse);
    }

    /**
     * Parses the source once: the header version, the startxref offset, then the xref table from
     * the given offset, and finally the catalog, info and encrypt dictionaries. Returns at once
     * for a new document or one already read.
     */
    public void readDocument(int offset, boolean rawParse) throws IOException {
        if (written || newDocument) {
            return;
        }
        readVersion();
        // findStartXref yields 0 when no offset is found, and that value is still registered.
        int xrefStart = findStartXref();
        addXrefOffset(xrefStart);
        // A FatalReadException is rethrown unchanged; any other exception becomes a ParseException
        // carrying the original message.
        try {
            xrefTable.loadXref(offset, rawParse);
        } catch (FatalReadException e) {
            throw e;
        } catch (Exception e) {
            throw new ParseException("Cannot read the PDF document: " + e.getMessage());
        }

        catalog = getCatalog();
        info = getInfoDictionary();
        // Both dictionaries are added to the table so that they take part in object numbering and
        // writing.
        xrefTable.addObject(catalog);
        xrefTable.addObject(info);
        encrypt = getEncryptDictionary();
        // Reached only if every step succeeded; after an exception the flag stays false, so a
        // later call parses again.
        written = true;
    }

    /**
     * Writes this document alone without encryption: a null password and permissions of -1 fail
     * both parts of the encryption test in writeMerged.
     */
    public void writeTo(OutputStream oStream) throws IOException {
        writeMerged(oStream, null, false, null, -1);
    }

    /**
     * Writes this document alone; writeMerged creates an encryption dictionary because a password
     * is set or the permissions are 0 or more.
     */
    public void writeEncrypted(OutputStream outputStream,
                               String password, int permissions) throws IOException {
        writeMerged(outputStream, null, false, password, permissions);
    }

    /**
     * Writes this document with another document's pages laid over selected pages. Overlay pages
     * are prepared first: their resources are renamed with a time-based prefix, their content is
     * rebuilt from extracted text and optionally wrapped in opacity states, and their annotations
     * are cut down to links. They are then attached in turn to every page flagged in
     * pagesToOverlay, before or after its existing content. Both object sets are numbered and
     * written with one shared xref table.
     */
    public void writeWithOverlay(OutputStream out, PdfDocument overlay, boolean[] pagesToOverlay,
                                 int opacity, boolean underContent, String password, int permissions
    ) throws IOException {
        if (overlay == null) {
            throw new IOException("Runtime Error: a document to overlay is missing");
        }

        PdfCrypto.Context context = null;
        // The same bytes serve the decryptor and both halves of the trailer /ID.
        byte[] id = getDocumentId();
        PdfDictionary encryptionDictionary = null;
        boolean use128bitKey = true;
        // Encryption is set up only with a password and when neither calibration flag is set;
        // unlike writeMerged, permissions alone do not turn it on.
        if (password != null && !(calibrateRgb | calibrateGray)) {
            // With use128bitKey true these stay at mode 2 with a 128-bit key.
            int cryptoMode = 2;
            int keyLength = 128;
            if (!use128bitKey) {
                cryptoMode = 1;
                keyLength = 40;
            }
            encryptionDictionary = new PdfNullObject(xrefTable);
            xrefTable.addObject(encryptionDictionary);
            // The decryptor stays on the table while the objects are written and is cleared just
            // before the encryption dictionary itself is written.
            xrefTable.decryptor = new PdfCrypto.Decryptor(
                    encryptionDictionary,
                    id,
                    password,
                    permissions,
                    cryptoMode,
                    keyLength
            );
        }

        if (newDocument) {
            setCreationDate();
        }

        String base = "";
        // Prefix placed before overlay resource names to set them apart from the destination
        // pages' names; if currentTimeMillis returned 1000, it would be "1500-".
        String prefix =
                (System.currentTimeMillis() + 500) + "-";
        boolean mergeNames = true;

        // The /Producer entry is a fixed label followed by the producer passed to the constructor.
        setInfo("Producer", "MELVATRO " + producer);

        PdfOutputStream os = new PdfOutputStream(out);

        // Maps each written object number to its byte offset; the writeTo calls fill it, and it is
        // later printed as the xref section.
        HashMap<Long, Long> xref = new HashMap();
        try {
            // Header: "%PDF-" with the version, then a comment line made of "%" followed by the
            // fixed bytes in bins.
            byte[] buf = ("%PDF-" + getVersion() + "\n%").getBytes("ISO8859_1");
            byte[] bins = {(byte) 0xc7, (byte) 0xe5, (byte) 0xf4, (byte) 0xe5, (byte) 0xf0, (byte) 0xa};
            os.write(buf, 0, buf.length);
            os.write(bins, 0, bins.length);
        } catch (UnsupportedEncodingException e) {
        }

        // Filled by the collectRefs and mergeDuplicateResources calls and handed to
        // assignObjectNumbers.
        HashMap<Long, Long> remap = new HashMap();
        // Resources used by this document's pages and builder objects; each overlay page's
        // mergeDuplicateResources receives this set together with remap.
        HashSet<PdfIndirectRef> allRefs = collectPageReferences();
        if (allRefs.size() > 0) {
            overlay.collectReferences(allRefs, remap);
        }

        try {
            // The overlay's /URI /Base is taken only when this catalog has none; if this catalog
            // has no /URI dictionary at all, the overlay's dictionary object is shared. Any
            // failure is only logged.
            PdfDictionary destCatalog = getCatalog();
            PdfDictionary srcCatalog = overlay.getCatalog();
            PdfDictionary destURI = (PdfDictionary) destCatalog.get("URI");
            PdfDictionary srcURI = (PdfDictionary) srcCatalog.get("URI");
            PdfString destURL = null;
            PdfString srcURL = null;
            if (destURI != null) {
                destURL = (PdfString) destURI.get("Base");
            }
            if (srcURI != null) {
                srcURL = (PdfString) srcURI.get("Base");
                if (destURL == null && srcURL != null) {
                    if (destURI == null) {
                        destCatalog.put("URI", srcURI);
                    } else {
                        destURI.put("Base", srcURL);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PdfUtil.logWarning("Cannot get number of pages of merged document");
        }

        try {
            // The first pass works over the overlay pages and fills the per-page arrays; the
            // second pass attaches them to destination pages.
            int srcCount = overlay.getPageCount();
            if (pageList == null) {
                getPageCount(); //this call will make pageList initialized
            }
            // Parallel arrays with one slot per overlay page, indexed by overlay page number.
            PdfNullObject[] fonts = new PdfNullObject[srcCount];
            PdfNullObject[] xobjects = new PdfNullObject[srcCount];
            PdfNullObject[] gstates = new PdfNullObject[srcCount];
            PdfNullObject[] patterns = new PdfNullObject[srcCount];
            PdfNullObject[] cspaces = new PdfNullObject[srcCount];
            PdfNullObject[] resources = new PdfNullObject[srcCount];
            PdfArray[] annotations = new PdfArray[srcCount];
            String[] contentBuffers = new String[srcCount];
            PdfContentStream[] contents = new PdfContentStream[srcCount];
            PdfIndirectRef[] refs = new PdfIndirectRef[srcCount];
            for (int i = 0; i < srcCount; i++) {
                PdfPage srcPage = overlay.getPage(i);
                if (srcPage == null) {
                    throw new IOException("Runtime Error: overlay data structure is inconsistent");
                }
                // A page without /Resources gets a new empty dictionary, so the later ExtGState
                // and renamed resource entries have a place to go.
                resources[i] = (PdfNullObject) srcPage.getResolved("Resources");
                if (resources[i] != null) {
                    fonts[i] = (PdfNullObject) resources[i].getResolved("Font");
                    xobjects[i] = (PdfNullObject) resources[i].getResolved("XObject");
                    gstates[i] = (PdfNullObject) resources[i].getResolved("ExtGState");
                    patterns[i] = (PdfNullObject) resources[i].getResolved("Pattern");
                    cspaces[i] = (PdfNullObject) resources[i].getResolved("ColorSpace");
                } else {
                    resources[i] = new PdfNullObject(overlay.xrefTable);
                    srcPage.putEntry("Resources", resources[i]);
                }
                annotations[i] = (PdfArray) srcPage.getResolved("Annots");
                // The new overlay content starts from the page's extracted text; every later
                // renaming and wrapping step edits this string.
                contentBuffers[i] = srcPage.extractText();
                String s0 = "";
                String s1 = "";
                // Below 0xff (255) the overlay is wrapped between two graphics states. The first
                // sets stroke and fill alpha CA and ca to opacity/255, and the second resets both
                // to 1.0; for opacity 128 that gives about 0.502.
                if (opacity < 0xff) {
                    // wrap the overlay content into opacity graphics states
                    if (gstates[i] == null) {
                        gstates[i] = new PdfNullObject(overlay.xrefTable);
                        resources[i].putEntry("ExtGState", gstates[i]);
                    }

                    PdfNullObject group = (PdfNullObject) srcPage.getResolved("Group");
                    if (group == null) {
                        group = new PdfNullObject(overlay.xrefTable);
                        group.putEntry("Type", new PdfName("Group"));
                        group.putEntry("CS", new PdfName("DeviceRGB"));
                        srcPage.putEntry("Group", group);
                    }
                    group.putEntry("I", new PdfBoolean(false));
                    group.putEntry("K", new PdfBoolean(false));
                    group.putEntry("S", new PdfName("Transparency"));

                    PdfNullObject state;
                    PdfReal t;
                    PdfIndirectRef state0;
                    state = new PdfNullObject(overlay.xrefTable);
                    t = new PdfReal(opacity / 255f);
                    state.putEntry("CA", t);
                    state.putEntry("ca", t);
                    overlay.xrefTable.addObject(state);
                    state0 = new PdfIndirectRef(state.reference, overlay.xrefTable);
                    // collectRefs registers the new reference in remap, as is done for every
                    // object created here.
                    state0.collectRefs(remap);

                    state = new PdfNullObject(overlay.xrefTable);
                    t = new PdfReal(1.0f);
                    state.putEntry("CA", t);
                    state.putEntry("ca", t);
                    overlay.xrefTable.addObject(state);

                    PdfIndirectRef state1;

                    state1 = new PdfIndirectRef(state.reference, overlay.xrefTable);
                    state1.collectRefs(remap);

                    // The states are stored under bare names but used in the content under
                    // prefixed names. The ExtGState renaming below copies every key with the same
                    // prefix, so with prefix "1500-" the content's "/1500-Overlay-Set gs" finds
                    // its entry.
                    String id0 = "Overlay-Set";
                    String id1 = "Overlay-Reset";
                    gstates[i].putEntry(id0, state0);
                    gstates[i].putEntry(id1, state1);

                    s0 = "/" + prefix + id0;
                    s1 = "/" + prefix + id1;

                    // The content becomes the set line, the extracted content and the reset line,
                    // each ending in a newline.
                    contentBuffers[i] = s0 + " gs\n" + contentBuffers[i] + "\n" + s1 + " gs\n";
                }
                // A new content stream per overlay page replaces the page's /Contents. The same
                // reference in refs is later inserted into each destination page that receives
                // this overlay page.
                contents[i] = new PdfContentStream(overlay.xrefTable, true);
                overlay.xrefTable.addObject(contents[i]);
                refs[i] = new PdfIndirectRef(contents[i].reference, overlay.xrefTable);
                refs[i].collectRefs(remap);
                srcPage.putEntry("Contents", refs[i]);
                // Fonts, XObjects, ExtGStates and patterns are each copied into a fresh dictionary
                // under prefixed keys, with the content text rewritten to match. The fresh
                // dictionary replaces the old one both in the resources and in the array.
                if (fonts[i] != null) {
                    PdfNullObject fontList = new PdfNullObject(overlay.xrefTable);
                    contentBuffers[i] = remapResources(prefix, remap, fonts[i], contentBuffers[i], fontList);
                    resources[i].putEntry("Font", fontList);
                    fonts[i] = fontList;
                }
                if (xobjects[i] != null) {
                    PdfNullObject xobjectList = new PdfNullObject(overlay.xrefTable);
                    contentBuffers[i] = remapResources(prefix, remap, xobjects[i], contentBuffers[i], xobjectList);
                    resources[i].putEntry("XObject", xobjectList);
                    xobjects[i] = xobjectList;
                }
                // This also renames the two opacity states added above.
                if (gstates[i] != null) {
                    PdfNullObject gstateList = new PdfNullObject(overlay.xrefTable);
                    contentBuffers[i] = remapResources(prefix, remap, gstates[i], contentBuffers[i], gstateList);
                    resources[i].putEntry("ExtGState", gstateList);
                    gstates[i] = gstateList;
                }
                // Color spaces are not renamed; their dictionary is merged into the destination as
                // it is.
                if (patterns[i] != null) {
                    PdfNullObject patternList = new PdfNullObject(overlay.xrefTable);
                    contentBuffers[i] = remapResources(prefix,
                            remap, patterns[i], contentBuffers[i], patternList);
                    resources[i].putEntry("Pattern", patternList);
                    patterns[i] = patternList;
                }
                // Entries of type 2 are loaded as indirect references, and one is kept only when
                // its object has type 10 and a /Subtype that prints as "/Link". Entries of any
                // other type are dropped.
                if (annotations[i] != null) {
                    // keep only link annotations of the overlay page
                    PdfArray o = new PdfArray(overlay.xrefTable);
                    for (PdfObject ref : annotations[i].items) {
                        if (ref.getType() == 2) {
                            ReferencedObject ro = (ReferencedObject) overlay.xrefTable.loadIndirectObject((PdfIndirectRef) ref);
                            if (ro.getType() == 10) {
                                ReferencedObject resolved = ((PdfNullObject) ro).get("Subtype");
                                if (resolved != null && "/Link".equals(resolved.toString())) {
                                    o.add(ref);
                                }
                            }
                        }
                    }
                    // The filtered array replaces /Annots, and its references are registered in
                    // remap.
                    o.collectRefs(remap);
                    srcPage.putEntry("Annots", o);
                    annotations[i] = o;
                }
                // The final string is encoded with the platform default charset.
                contents[i].content = contentBuffers[i].getBytes();
            }

            // Flagged destination pages take overlay pages in turn: with three overlay pages and
            // flags on pages 0, 1, 2, 3 and 5, they receive overlay pages 0, 1, 2, 0 and 1.
            // pagesToOverlay needs at least getPageCount entries, and an overlay with no pages
            // makes the modulo throw on the first flagged page, which the catch below turns into a
            // warning.
            int currentDestinationPage = 0;
            for (int i = 0; i < getPageCount(); i++) {
                if (pagesToOverlay[i]) {
                    int currentSrcPage = currentDestinationPage++ % srcCount;
                    PdfPage pg = getPage(i);
                    // A destination page without /Resources gets a new empty dictionary.
                    PdfNullObject destResource = (PdfNullObject) pg.getResolved("Resources");

                    if (destResource == null) {
                        destResource = new PdfNullObject(xrefTable);
                        pg.putEntry("Resources", destResource);
                    }

                    // Each prepared category is merged only when its dictionary is not shared; a
                    // missing destination dictionary is created first.
                    if (fonts[currentSrcPage] != null && !fonts[currentSrcPage].isShared()) {
                        PdfNullObject fontDictionary = (PdfNullObject) destResource.getResolved("Font");
                        if (fontDictionary == null) {
                            fontDictionary = new PdfNullObject(xrefTable);
                            destResource.putEntry("Font", fontDictionary);
                        }
                        fontDictionary.mergeFrom(fonts[currentSrcPage], true);
                    }
                    if (xobjects[currentSrcPage] != null && !xobjects[currentSrcPage].isShared()) {
                        PdfNullObject xobjectDictionary = (PdfNullObject) destResource.getResolved("XObject");
                        if (xobjectDictionary == null) {
                            xobjectDictionary = new PdfNullObject(xrefTable);
                            destResource.putEntry("XObject", xobjectDictionary);
                        }
                        xobjectDictionary.mergeFrom(xobjects[currentSrcPage], true);
                    }
                    if (gstates[currentSrcPage] != null && !gstates[currentSrcPage].isShared()) {

                        PdfNullObject gstateDictionary = (PdfNullObject) destResource.getResolved("ExtGState");
                        if (gstateDictionary == null) {
                            gstateDictionary = new PdfNullObject(xrefTable);
                            destResource.putEntry("ExtGState", gstateDictionary);
                        }
                        gstateDictionary.mergeFrom(gstates[currentSrcPage], true);
                    }
                    if (patterns[currentSrcPage] != null && !patterns[currentSrcPage].isShared()) {

                        PdfNullObject patternDictionary = (PdfNullObject) destResource.getResolved("Pattern");
                        if (patternDictionary == null) {
                            patternDictionary = new PdfNullObject(xrefTable);
                            destResource.putEntry("Pattern", patternDictionary);
                        }
                        patternDictionary.mergeFrom(patterns[currentSrcPage], true);
                    }
                    if (cspaces[currentSrcPage] != null && !cspaces[currentSrcPage].isShared()) {

                        PdfNullObject colorDictionary = (PdfNullObject) destResource.getResolved("ColorSpace");
                        if (colorDictionary == null) {
                            colorDictionary = new PdfNullObject(xrefTable);
                            destResource.putEntry("ColorSpace", colorDictionary);
                        }
                        // Color spaces are merged with false as the second argument, while the
                        // other categories pass true.
                        colorDictionary.mergeFrom(cspaces[currentSrcPage], false);
                    }
                    // The kept link annotations are appended to the page's /Annots, which is
                    // created when missing.
                    if (annotations[currentSrcPage] != null && annotations[currentSrcPage].size() > 0) {
                        PdfArray list = (PdfArray) pg.getResolved("Annots");
                        if (list == null) {
                            list = new PdfArray(xrefTable);
                            pg.putEntry("Annots", list);
                        }
                        list.addAll(annotations[currentSrcPage]);
                    }

                    // With reduced opacity the destination page is also made a transparency group,
                    // with the same entries as the overlay page.
                    if (opacity < 0xff) {
                        PdfNullObject group = (PdfNullObject) pg.getResolved("Group");
                        if (group == null) {
                            group = new PdfNullObject(overlay.xrefTable);
                            group.putEntry("Type", new PdfName("Group"));
                            group.putEntry("CS", new PdfName("DeviceRGB"));
                            pg.putEntry("Group", group);
                        }
                        group.putEntry("I", new PdfBoolean(false));
                        group.putEntry("K", new PdfBoolean(false));
                        group.putEntry("S", new PdfName("Transparency"));
                    }

                    // /Contents is brought into array form so the overlay reference can be
                    // inserted. A reference whose target has type 11 is wrapped in a new array,
                    // and a reference to an array (type 9) is replaced by the resolved array. With
                    // underContent the overlay goes first and is drawn beneath the page content;
                    // otherwise it goes last and is drawn on top.
                    ReferencedObject pageContents = pg.get("Contents");
                    if (pageContents == null) {
                        // a page without content gets the overlay as its only content
                        pageContents = new PdfArray(xrefTable);
                        pg.put("Contents", pageContents);
                    }

                    switch (pageContents.getType()) {
                        case 2:
                            ReferencedObject c = pg.getResolved("Contents");
                            if (c.getType() == 11) {
                                PdfArray array = new PdfArray(c.owner);
                                array.add(pageContents);
                                pg.put("Contents", array);
                                pageContents = array;
                            }
                            if (c.getType() == 9) {
                                pageContents = c;
                            }
                    }
                    if (underContent) {
                        ((PdfArray) pageContents).insert(0, refs[currentSrcPage]);
                    } else {
                        ((PdfArray) pageContents).add(refs[currentSrcPage]);
                    }
                }
            }
        } catch (Exception e) {
            // an unreadable overlay leaves the pages as they are; the document is still written
            PdfUtil.logWarning("Cannot overlay the document: " + e);
        }
        // This document is numbered from 1 with its catalog and info included. The overlay
        // continues from the next free number but passes false, so its catalog, its info and any
        // other /Catalog dictionary stay unnumbered.
        overlay.assignObjectNumbers(assignObjectNumbers(1, remap, true), remap, false);
        // updatePages runs on this document only.
        updatePages();

        // Used objects are written in ascending key order through a TreeMap copy. mergeNames is
        // still true here, so remapLinks returns at once.
        for (Map.Entry<Long, ObjectReference> entrySet : new TreeMap<Long, ObjectReference>(xrefTable.referenceCache).entrySet()) {
            ObjectReference ref = entrySet.getValue();
            if (!ref.used) {
                continue;
            }
            ReferencedObject theObject = (ReferencedObject) xrefTable.loadObject(ref, false);
            remapLinks(base, theObject, mergeNames);
            theObject.writeTo(os, this, xref, context);
        }

        // The overlay's objects go through the same decryptor, and its catalog is marked unused so
        // that only this document's catalog is written.
        overlay.xrefTable.decryptor = xrefTable.decryptor;
        overlay.catalog.reference.used = false;
        for (Map.Entry<Long, ObjectReference> entrySet : new TreeMap<Long, ObjectReference>(overlay.xrefTable.referenceCache).entrySet()) {
            ObjectReference ref = entrySet.getValue();
            if (!ref.used) {
                continue;
            }
            ReferencedObject theObject = (ReferencedObject) overlay.xrefTable.loadObject(ref, false);
            theObject.writeTo(os, overlay, xref, context);
        }

        // The encryption dictionary is written last, after the decryptor has been cleared.
        if (encryptionDictionary != null) {
            xrefTable.decryptor = null;
            encryptionDictionary.writeTo(os, this, xref, null);
        }
        // Offset of the "xref" keyword, which the trailer gives after startxref.
        long xrefOffset = os.getPosition();
        // One subsection starting at object 0, whose count includes the free entry; entry k
        // matches object k only when the written numbers run from 1 without gaps.
        os.write(("xref\n0 " + (xref.size() + 1) + "\n").getBytes());
        os.write("0000000000 65535 f \n".getBytes());

        for (Map.Entry<Long, Long> entrySet : new TreeMap<Long, Long>(xref).entrySet()) {
            Long val = entrySet.getValue();
            // Offsets are left-padded to ten digits: 1234 has length 4, so substring(4) writes six
            // zeros before "1234 00000 n ".
            int len = val.toString().length();
            if (len < 10) {
                os.write("0000000000".substring(len).getBytes());
            }
            os.write((val.toString() + " 00000 n \n").getBytes());
        }
        StringBuilder trailer = new StringBuilder();
        // The trailer names /Info and /Root and gives /Size as the xref entry count. It adds
        // /Encrypt when present and repeats the same id in both halves of /ID, then ends with
        // startxref, the offset and the end marker.
        trailer.append("trailer\n").append("<<\n").append("/Info ").append(info.reference.toString()).append(" R\n").
                append("/Root ").append(catalog.reference.toString()).append(" R\n").
                append("/Size ").append(xref.size() + 1).append("\n");
        if (encryptionDictionary != null) {
            trailer.append("/Encrypt ").append(encryptionDictionary.reference.toString()).append(" R\n");
        }

        trailer.append("/ID [<").append(PdfUtil.toHex(id)).append("><").append(PdfUtil.toHex(id)).append(">]\n");
        trailer.append(">>\n").append("startxref\n").append(xrefOffset).append("\n").
                append("%%EOF\n");
        os.write(trailer.toString().getBytes());
        os.flush();
    }

    /**
     * For each entry of dest, copies the value into resource under prefix plus key. It also
     * rewrites "/key" in the content to "/prefixkey" by plain text replacement over the whole
     * string. With prefix "1500-" and key "F1", "/F1 12 Tf" becomes "/1500-F1 12 Tf". Returns the
     * rewritten content.
     */
    @SuppressWarnings("unchecked")
    private String remapResources(String prefix, HashMap remap, PdfNullObject dest, String content, PdfNullObject resource) throws IOException {
        //map resource ids, also fix source content stream
        for (Object key : dest.entries.keySet()) {
            Object value = dest.entries.get(key);
            resource.putEntry(prefix + key.toString(), (PdfObject) value);
            content = TextUtils.replace(content, "/" + key.toString(), "/" + prefix + key.toString());
        }
        // collectRefs on the new dictionary registers its values in remap.
        resource.collectRefs(remap);
        return content;
    }

    /**
     * A fixed label plus the library version; writeMerged uses it as the default /Producer.
     */
    public String getProducerString() {
        return "MELVATRO v." + MELVATRO.getVersion();
    }

    /**
     * Writes this document, optionally merged with doc; a null doc writes this document alone.
     * When doc is given, its pages join this page tree and /Count becomes the sum of both counts.
     * Outlines and destination name trees are also joined, and doc's objects are written before or
     * after this document's according to append.
     */
    public void writeMerged(OutputStream out, PdfDocument doc, boolean append,
                            String password, int permissions) throws IOException {

        PdfCrypto.Context context = null;
        byte[] id = getDocumentId();
        PdfDictionary encryptionDictionary = null;
        boolean use128bitKey = true;
        // Encryption starts when a password is given or permissions are 0 or more. The password
        // "empty" is turned into null only after this test, so it still turns encryption on.
        if (password != null || permissions >= 0) {
            int cryptoMode = 2;
            int keyLength = 128;
            if (!use128bitKey) {
                cryptoMode = 1;
                keyLength = 40;
            }
            if ("empty".equals(password)) {
                password = null;
            }
            encryptionDictionary = new PdfNullObject(xrefTable);
            xrefTable.addObject(encryptionDictionary);
            xrefTable.decryptor = new PdfCrypto.Decryptor(
                    encryptionDictionary,
                    id,
                    password,
                    permissions,
                    cryptoMode,
                    keyLength
            );
        }

        if (newDocument) {
            setCreationDate();
        }

        String base = "";
        String prefix =
                (System.currentTimeMillis() + 500) + "-";
        boolean mergeNames = true;

        // A producer system property, when readable, overrides the default; any Throwable, such as
        // a SecurityException, keeps the default. The producer field is not used by this writer.
        String producerName = getProducerString();
        try {
            producerName = System.getProperty("melvatro.producer.application", producerName);
        } catch (Throwable ignore) {
        }
        setInfo("Producer", producerName);

        PdfOutputStream os = new PdfOutputStream(out);

        HashMap<Long, Long> xref = new HashMap();
        try {
            byte[] buf = ("%PDF-" + getVersion() + "\n%").getBytes("ISO8859_1");
            byte[] bins = {(byte) 0xc7, (byte) 0xe5, (byte) 0xf4, (byte) 0xe5, (byte) 0xf0, (byte) 0xa};
            os.write(buf, 0, buf.length);
            os.write(bins, 0, bins.length);
        } catch (UnsupportedEncodingException e) {
        }

        HashMap<Long, Long> remap = new HashMap();
        // The page tree, URI base, outlines and names are merged only when a second document is
        // given.
        if (doc != null) {
            HashSet<PdfIndirectRef> allRefs = collectPageReferences();
            if (allRefs.size() > 0) {
                doc.collectReferences(allRefs, remap);
            }

            try {
                PdfDictionary destCatalog = getCatalog();
                PdfDictionary srcCatalog = doc.getCatalog();
                PdfDictionary destPages = null;
                PdfDictionary destURI = (PdfDictionary) destCatalog.get("URI");
                PdfDictionary srcURI = (PdfDictionary) srcCatalog.get("URI");
                PdfString destURL = null;
                PdfString srcURL = null;
                if (destURI != null) {
                    destURL = (PdfString) destURI.get("Base");
                }
                if (srcURI != null) {
                    srcURL = (PdfString) srcURI.get("Base");
                    if (destURL == null && srcURL != null) {
                        if (destURI == null) {
                            destCatalog.put("URI", srcURI);
                        } else {
                            destURI.put("Base", srcURL);
                        }
                    }
                }

                // Both page counts are taken before mergeKids runs; with 3 and 2 pages, /Count
                // becomes 5.
                PdfIndirectRef destPagesAccessor = (PdfIndirectRef) destCatalog.get("Pages");
                if (destPagesAccessor != null) {
                    destPages = (PdfDictionary) xrefTable.resolveObject(destPagesAccessor);
                    if (destPages != null) {
                        PdfArray kids = (PdfArray) destPages.get("Kids");
                        PdfIndirectRef srcPagesAccessor = (PdfIndirectRef) srcCatalog.get("Pages");
                        if (srcPagesAccessor != null) {
                            int count0 = getPageCount();
                            int count1 = doc.getPageCount();
                            kids.mergeKids(
                                    srcPagesAccessor,
                                    destPagesAccessor,
                                    doc,
                                    append
                            );
                            destPages.put("Count", new PdfNumber(count0 + count1));
                        }
                    }
                }
                // Returns false when the destination name trees were merged, which makes
                // remapLinks prefix the merged document's link targets below.
                mergeNames = mergeOutlinesAndNames(doc, append, base, prefix, mergeNames);
            } catch (Exception e) {
                // Any failure in the merge is only logged, and writing goes on with whatever was
                // merged so far.
                e.printStackTrace();
                PdfUtil.logWarning("Cannot get number of pages of merged document");
            }

        }

        // Transient objects are cleared before numbering: finishing a watermark registers its
        // form stream, which must be numbered too.
        xrefTable.clearTransientObjects();

        // This document's objects are numbered from 1; the returned next free number is where
        // doc's numbering starts.
        int count = assignObjectNumbers(1, remap, true);

        if (doc != null) {
            // Unlike the overlay case, doc is numbered with true, so its catalog and info
            // references are collected too.
            doc.assignObjectNumbers(count, remap, true);
            doc.updatePages();
        }

        // The write order depends on "append". When it is false, the merged document's objects are
        // written before this document's objects. When it is true, they are written after. Objects
        // owned by another table are skipped so that shared references are not written twice.
        if (doc != null && !append) {
            // doc's objects go through the same decryptor as this document's.
            doc.xrefTable.decryptor = xrefTable.decryptor;
            for (Map.Entry<Long, ObjectReference> entrySet : new TreeMap<Long, ObjectReference>(doc.xrefTable.referenceCache).entrySet()) {
                ObjectReference ref = entrySet.getValue();
                // References owned by another table are skipped here; only doc's own objects are
                // written in this loop.
                if (!ref.used || ref.owner != doc.xrefTable) {
                    continue;
                }
                ReferencedObject theObject = (ReferencedObject) doc.xrefTable.loadObject(ref, false);
                // Links in doc get the same prefix that its named destinations received in
                // mergeOutlinesAndNames.
                remapLinks(prefix, theObject, mergeNames);
                theObject.writeTo(os, doc, xref, context);

            }
        }

        // Page objects are brought up to date before this document's objects are written.
        updatePages();

        for (Map.Entry<Long, ObjectReference> entrySet : new TreeMap<Long, ObjectReference>(xrefTable.referenceCache).entrySet()) {
            ObjectReference ref = entrySet.getValue();
            if (!ref.used) {
                continue;
            }
            ReferencedObject theObject = (ReferencedObject) xrefTable.loadObject(ref, false);
            // A reference whose object cannot be loaded is written as an empty dictionary under
            // the same reference, so its number still gets an xref entry.
            if (theObject == null) {
                theObject = new PdfNullObject(xrefTable);
                theObject.reference = ref;
            }
            // An empty prefix leaves this document's destination names unchanged.
            remapLinks(base, theObject, mergeNames);
            theObject.writeTo(os, this, xref, context);
        }

        if (doc != null && append) {
            doc.xrefTable.decryptor = xrefTable.decryptor;
            for (Map.Entry<Long, ObjectReference> entrySet : new TreeMap<Long, ObjectReference>(doc.xrefTable.referenceCache).entrySet()) {
                ObjectReference ref = entrySet.getValue();
                if (!ref.used || ref.owner != doc.xrefTable) {
                    continue;
                }
                ReferencedObject theObject = (ReferencedObject) doc.xrefTable.loadObject(ref, false);

                if (theObject == null) {
                    theObject = new PdfNullObject(xrefTable);
                    theObject.reference = ref;
                }
                remapLinks(prefix, theObject, mergeNames);
                theObject.writeTo(os, doc, xref, context);
            }
        }

        // The encryption dictionary is written last, with the decryptor already cleared.
        if (encryptionDictionary != null) {
            xrefTable.decryptor = null;
            encryptionDictionary.writeTo(os, this, xref, null);
        }
        long xrefOffset = os.getPosition();
        os.write(("xref\n0 " + (xref.size() + 1) + "\n").getBytes());
        os.write("0000000000 65535 f \n".getBytes());

        // The TreeMap gives ascending object numbers, and each offset is padded to ten digits as
        // in writeWithOverlay.
        for (Map.Entry<Long, Long> entrySet : new TreeMap<Long, Long>(xref).entrySet()) {
            Long val = entrySet.getValue();
            int len = val.toString().length();
            if (len < 10) {
                os.write("0000000000".substring(len).getBytes());
            }
            os.write((val.toString() + " 00000 n \n").getBytes());
        }
        // The trailer has the same layout as the one written by writeWithOverlay.
        StringBuilder trailer = new StringBuilder();
        trailer.append("trailer\n").append("<<\n").append("/Info ").append(info.reference.toString()).append(" R\n").
                append("/Root ").append(catalog.reference.toString()).append(" R\n").
                append("/Size ").append(xref.size() + 1).append("\n");
        if (encryptionDictionary != null) {
            trailer.append("/Encrypt ").append(encryptionDictionary.reference.toString()).append(" R\n");
        }

        trailer.append("/ID [<").append(PdfUtil.toHex(id)).append("><").append(PdfUtil.toHex(id)).append(">]\n");
        trailer.append(">>\n").append("startxref\n").append(xrefOffset).append("\n").
                append("%%EOF\n");
        os.write(trailer.toString().getBytes());
        os.flush();
    }

    /**
     * Appends the titles of node and its following siblings, one per line, indented two spaces per
     * level. It recurses into each node's /First children before moving on to /Next. For item "A"
     * with child "B", followed by item "C", the result is "A\n  B\nC\n". The walk ends at the
     * first sibling whose /Next does not resolve.
     */
    private String collectOutlineText(String s, int level, PdfDictionary node) throws ParseException {
        String indent = "";
        for (int i = 0; i < level; i ++) {
            indent += "  ";
        }
        while (true) {
            PdfString title = (PdfString) node.get("Title");
            if (title != null) {
                s += indent + title.getValue() + "\n";
            }
            PdfDictionary first = (PdfDictionary) xrefTable.resolveObject(node.get("First"));
            if (first != null) {
                s = collectOutlineText(s, level + 1, first);
            }
            node = (PdfDictionary) xrefTable.resolveObject(node.get("Next"));
            if (node == null) {
                break;
            }
        }
        return s;
    }

    /**
     * Returns an empty string when there is no outline dictionary.
     */
    public String getOutlineText() throws ParseException {
        String s = "";
        PdfDictionary root = getCatalog().resolveDictionary(this, "Outlines");
        // an outline without items has no /First
        if (root != null && root.get("First") != null) {
            PdfIndirectRef outlineReference = (PdfIndirectRef) root.get("First");
            s = collectOutlineText(s, 0, (PdfDictionary) xrefTable.resolveObject(outlineReference));
        }
        return s;
    }

    /**
     * Joins doc's outline into this one and merges the /Dests name trees. A destination without
     * outlines or names simply takes the source's catalog entry. Returns false when both documents
     * had /Dests and their names were merged; otherwise it returns the mergeNames value passed in.
     */
    private boolean mergeOutlinesAndNames(PdfDocument
                                                  doc, boolean append, String base, String prefix, boolean mergeNames) throws ParseException {
        PdfDictionary destCatalog = getCatalog();
        PdfDictionary srcCatalog = doc
                .getCatalog();
        PdfDictionary srcOutline = srcCatalog.resolveDictionary(doc, "Outlines");
        if (srcOutline != null) {
            PdfDictionary dstOutline = destCatalog.resolveDictionary(this, "Outlines");
            if (dstOutline != null) {
                PdfDocument dstDocument = this;
                PdfDocument srcDocument = doc;
                // With "append", the source outline chain is appended after the destination's last
                // item. Otherwise it is inserted before the first item. In both cases the Prev and
                // Next links are set on both sides of the join.
                if (append) {
                    // append the source outline chain after the last destination item
                    PdfIndirectRef dstRef = (PdfIndirectRef) dstOutline.get("Last");
                    PdfDictionary dst = (PdfDictionary) dstDocument.xrefTable.resolveObject(dstRef);
                    PdfIndirectRef srcRef = (PdfIndirectRef) srcOutline.get("First");
                    PdfDictionary src = (PdfDictionary) srcDocument.xrefTable.resolveObject(srcRef);
                    // The two chains are joined both ways: the destination's last item points
                    // forward to the source's first, which points back.
                    dst.put("Next", srcRef);
                    src.put("Prev", dstRef);
                    srcRef = (PdfIndirectRef) srcOutline.get("Last");
                    // relink receives the source's first item, the destination's /Outlines
                    // reference and doc.
                    dstOutline.relink(src, (PdfIndirectRef) destCatalog.get("Outlines"), doc);
                    // The source's last item becomes the destination's last.
                    dstOutline.put("Last", srcRef);
                } else {
                    // put the source outline chain before the first destination item
                    PdfIndirectRef srcRef = (PdfIndirectRef) srcOutline.get("First");
                    PdfDictionary src = (PdfDictionary) srcDocument.xrefTable.resolveObject(srcRef);
                    // Both outlines need /First and /Last; each item is resolved in its own
                    // document's table.
                    srcRef = (PdfIndirectRef) srcOutline.get("Last");
                    PdfDictionary srcLast = (PdfDictionary) srcDocument.xrefTable.resolveObject(srcRef);
                    PdfIndirectRef dstRef = (PdfIndirectRef) dstOutline.get("First");
                    PdfDictionary dst = (PdfDictionary) dstDocument.xrefTable.resolveObject(dstRef);
                    dstOutline.relink(src, (PdfIndirectRef) destCatalog.get("Outlines"), doc);
                    // The source's last item now points forward to the destination's old first
                    // item, which points back to it.
                    srcLast.put("Next", dstRef);
                    dst.put("Prev", srcRef);
                    dstOutline.put("First", srcOutline.get("First"));
                }
                // When both counts exist, the destination count is raised in place: 4 and 3 give
                // 7.
                PdfNumber dstCount = (PdfNumber) dstOutline.get("Count");
                PdfNumber srcCount = (PdfNumber) srcOutline.get("Count");

                if (dstCount != null && srcCount != null) {
                    dstCount.value += srcCount.value;
                }

                // After the join, the source catalog loses /Outlines.
                srcCatalog.remove("Outlines");
            } else {
                // The source's /Outlines reference is adopted as it is.
                destCatalog.put("Outlines", (PdfIndirectRef) srcCatalog.get("Outlines"));
            }
        }
        PdfDictionary srcNames = srcCatalog.resolveDictionary(doc, "Names");
        if (srcNames != null) {
            PdfDictionary destNames = destCatalog.resolveDictionary(this, "Names");
            if (destNames != null) {
                PdfDictionary destDests = destNames.resolveDictionary(this, "Dests");
                PdfDictionary srcDests = srcNames.resolveDictionary(doc, "Dests");
                if (destDests != null && srcDests != null) {
                    PdfArray destKids = (PdfArray) destDests.get("Kids");
                    PdfArray srcKids = (PdfArray) srcDests.get("Kids");
                    PdfArray dstArray = (PdfArray) destDests.get("Names");
                    PdfArray srcArray = (PdfArray) srcDests.get("Names");
                    // flatten kids into name arrays
                    if (destKids != null) {
                        // A Names array is created only when the destination had none, and only
                        // then is /Kids removed; the leaf names are then added into that array.
                        if (dstArray == null) {
                            dstArray = new PdfArray(xrefTable);
                            destDests.put("Names", dstArray);
                            destDests.remove("Kids");
                        }
                        destKids.mergeNames(this, dstArray, base);
                    }
                    if (srcKids != null) {
                        if (srcArray == null) {
                            srcArray = new PdfArray(xrefTable);
                            srcDests.put("Names", srcArray);
                            srcDests.remove("Kids");
                        }
                        // Source names get the prefix and destination names the empty base, so
                        // only the merged document's names change.
                        srcKids.mergeNames(doc, srcArray, prefix);
                    }
                    // Set before the copy; from here on remapLinks is active.
                    mergeNames = false;
                    // Names arrays hold key and value pairs, so the loop steps by two: for six
                    // entries it copies indices 0 and 1, then 2 and 3, then 4 and 5. Each value
                    // must be an indirect reference because of the cast.
                    for (int i = 0; i < srcArray.size(); i+=2) {
                        dstArray.add(srcArray.get(i));
                        dstArray.add((PdfIndirectRef) srcArray.get(i+ 1));
                    }
                }
            } else {
                // The source's /Names entry is shared directly.
                destCatalog.put("Names", srcCatalog.get("Names"));
            }
        }
        return mergeNames;
    }


    /**
     * Gives each used reference with a usage count of 0 or less the next number, with generation
     * 0, and returns the next free number; three such references starting at 1 get 1, 2 and 3, and
     * the call returns 4. With basicObjects, the catalog and info first register their references
     * in remap. Without it, the catalog, the info and any dictionary with /Type /Catalog are left
     * unnumbered.
     */
    private int assignObjectNumbers(int currentNumber, HashMap remap, boolean basicObjects) throws IOException {
        if (basicObjects) {
            catalog.collectRefs(remap);
            info.collectRefs(remap);
        }
        for (ObjectReference reference : (Collection<ObjectReference>) xrefTable.referenceCache.values()) {
            if (!reference.used) {
                continue;
            }
            if (reference.usageCount <= 0) {
                if (!basicObjects) {
                    if (reference == catalog.reference || reference == info.reference) {
                        continue;
                    }
                    PdfObject resolved = xrefTable.loadObject(reference, false);
                    if (resolved.getType() == 10) {
                        ReferencedObject type = ((PdfNullObject) resolved).get("Type");
                        if (type != null && "/Catalog".equals(type.toString())) {
                            continue;
                        }
                    }
                }
                reference.assign(currentNumber++, 0);
            }
        }
        return currentNumber;
    }

    /**
     * Does nothing while mergeNames is true. Otherwise it prefixes a string /Dest and, for a
     * /Link, a string /D inside an /A dictionary: with prefix "1500-", "chap1" becomes
     * "1500-chap1". Values of other types are left alone.
     */
    private void remapLinks(String prefix, ReferencedObject obj, boolean mergeNames) {
        if (mergeNames) {
            return;
        }

        if (obj instanceof PdfDictionary) {
            PdfDictionary dict;
            dict = (PdfDictionary) obj;
            ReferencedObject val = dict.get("Dest");
            if (val instanceof PdfString) {
                dict.put("Dest", new PdfString(prefix + ((PdfString) val).getValue()));
            }
            PdfName p = (PdfName) dict.get("Subtype");
            if (p != null && "Link".equals(p.getValue())) {
                ReferencedObject action = dict.get("A");
                if (action instanceof PdfDictionary) {
                    val = ((PdfDictionary) action).get("D");
                    if (val instanceof PdfString) {
                        PdfString value = new PdfString(prefix + ((PdfString) val).getValue());
                        ((PdfDictionary) action).put("D", value);
                    }
                }
            }
        }
    }

    /**
     * For each page, scales the MediaBox upper-right corner by zoom and inserts a new first
     * content stream. That stream holds a matching cm scale, an optional background fill and an
     * optional text notice. With zoom 1.5, an x2 of 612 becomes 918. Each page needs a four-entry
     * MediaBox and a /Contents entry.
     */
    public void stampPages(double zoom, Color bg, boolean clip) {
        int count = getPageCount();
        for (int i = 0; i < count; i++) {
            PdfDictionary page = getPage(i);
            if (page != null) {
                PdfArray fMediaBox = (PdfArray) page.get("MediaBox");
                // Indices 2 and 3 of the MediaBox hold the upper-right x and y; type 7 values are
                // read as PdfNumber, others as PdfReal.
                ReferencedObject corner = (ReferencedObject) fMediaBox.get(2);
                float x2 = 0;
                if (corner.getType() == 7) {
                    x2 = ((PdfNumber) corner).value;
                } else {
                    x2 = ((PdfReal) corner).value;
                }
                x2 *= zoom;
                // The scaled corner is stored as an integer, so any fraction is dropped.
                fMediaBox.set(2, new PdfNumber((int) x2));
                corner = (ReferencedObject) fMediaBox.get(3);
                float y2;
                if (corner.getType() == 7) {
                    y2 = ((PdfNumber) corner).value;
                } else {
                    y2 = ((PdfReal) corner).value;
                }
                y2 *= zoom;
                fMediaBox.set(3, new PdfNumber((int) y2));
                String clipBuffer = "";
                if (bg != null) {
                    // Color channels are mapped to 0..1, so 255 gives 1 and 128 about 0.502. The
                    // rectangle uses the unscaled size x2/zoom because the cm operator already
                    // scales by zoom, so it fills the enlarged box. The fill color is then reset
                    // to white.
                    clipBuffer = (TextUtils.formatNumber(bg.getRed() / 255.0f) + " " +
                            TextUtils.formatNumber(bg.getGreen() / 255.0f) + " " +
                            TextUtils.formatNumber(bg.getBlue() / 255.0f) + " rg\n");
                    clipBuffer += ("0 0 " + TextUtils.formatNumber(x2 / zoom) + " " + TextUtils.formatNumber(y2 / zoom) + " re f\n");
                    clipBuffer += ("1 1 1 rg\n");
                }
                String stampContent = "";
                // The stamp saves the state, sets gray stroke and fill, shifts by 5, and places
                // the notice at 5/zoom. Its Courier font size is 12/zoom, so after the zoom
                // transform the text is 12 units high; with zoom 2 the operand is 6.0. Q restores
                // the state.
                if (clip) {
                    StringBuilder stamp = new StringBuilder();
                    stamp.append("q\n\t").

                            append("0.7 0.7 0.7 RG\n").
                            append("0.7 0.7 0.7 rg\n").
                            append("1 0 0 1 0 ").append(5).append(" cm\n\t").
                            append("BT\n\t").
                            append(5 / zoom).append(" ").
                            append(5 / zoom).append(" Td\n\t").
                            append("/").append("Courier").append(" ").

                            append(12 / zoom).
                            append(" Tf\n\t").
                            append(evaluationNotice).
                            append("Tj\n\t").
                            append("ET\n").append("Q\n");

                    stampContent = stamp.toString();
                }
                ReferencedObject contents = page.get("Contents");
                // zoom prints through Java's double to string conversion, so 1.5 gives "1.5 0 0
                // 1.5 0 0 cm"; the buffer uses the platform default charset.
                byte[] buffer = (zoom +
                        " 0 0 " + zoom + " 0 0 cm\n" + clipBuffer + stampContent).getBytes();
                PdfNullObject dict = new PdfNullObject(xrefTable);
                // /Length is the byte count of the buffer.
                dict.putEntry("Length", new PdfNumber(buffer.length));
                PdfStream skin = new PdfStream(dict, new PdfStreamReader(buffer));
                // addObject returns the object number used below, with generation 0.
                int n = xrefTable.addObject(skin);

                PdfArray contentArray;
                // An existing array (type 9) is edited in place; any other /Contents value is
                // wrapped in a new array that replaces it.
                if (contents.getType() == 9) {
                    contentArray = (PdfArray) contents;
                } else {
                    contentArray = new PdfArray(xrefTable);
                    contentArray.add(contents);
                    page.put("Contents", contentArray);
                }
                // the scaling stream goes before the existing page content
                contentArray.insert(0, new PdfIndirectRef(
                                xrefTable.getReference(n, 0), xrefTable
                        )
                );
            }
        }
    }

    /**
     * Returns -1 when there is no encrypt dictionary or it has no /P; otherwise returns the /P
     * value.
     */
    public int getPermissions() {
        int permissions = -1;
        if (encrypt != null) {
            PdfNumber o = (PdfNumber) encrypt.get("P");
            if (o != null) {
                permissions = o.value;
            }
        }
        return permissions;
    }

    /**
     * Returns null for a missing key; a present value is cast to PdfString.
     */
    public String getInfo(String key) {
        return info.containsKey(key) ? ((PdfString) info.get(key)).getValue() : null;
    }

    /**
     * A null value is ignored. Setting /Title also replaces any /ViewerPreferences with a new
     * dictionary holding only DisplayDocTitle set to true.
     */
    public void setInfo(String key, String value) {
        if (value != null) {
            info.put(key, new PdfString(value));
            //allow viewer to show document title instead of file name
            if ("Title".equals(key)) {
                PdfNullObject p = new PdfNullObject(xrefTable);
                p.put("DisplayDocTitle", PdfBoolean.TRUE);
                catalog.put("ViewerPreferences", p);
            }
        }
    }

    public String getVersion() {
        return pdfVersion;
    }

    /**
     * Stamps /ModDate with the date formatted by PdfUtil.formatDate(false).
     */
    public void setModificationDate() {
        info.put("ModDate", new PdfString(
                PdfUtil.formatDate(false)
        ));
    }

    /**
     * Called by both writers for new documents; without the property, /CreationDate gets
     * PdfUtil.formatDate(false).
     */
    public void setCreationDate() {
        String s = null;
        // A builder document whose settings define melvatro.document.date uses that string unchanged
        // as /CreationDate.
        if (this instanceof com.melvatro.pdf.builder.PdfBuilder && ((com.melvatro.pdf.builder.PdfBuilder) this).converter.settings.properties != null) {
            s = ((com.melvatro.pdf.builder.PdfBuilder) this).converter.settings.properties.getProperty("melvatro.document.date");
            if (s != null) {
                info.put("CreationDate", new PdfString(s));
                return;
            }
        }
        info.put("CreationDate", new PdfString(
                        PdfUtil.formatDate(false)
                )
        );
    }

    /**
     * Prints the table, then each object numbered 1 through getObjectCount under an "n g obj"
     * heading; numbers without a reference are skipped.
     */
    public void dump() throws Exception {
        System.out.println(xrefTable.toString());
        PdfIndirectRef refAccessor;
        PdfObject resolvedObject;
        for (int i = 1; i <= xrefTable.getObjectCount(); i++) {
            refAccessor = xrefTable.getIndirectRef(i);
            if (refAccessor != null) {
                resolvedObject = xrefTable.loadIndirectObject(refAccessor);
                System.out.println(refAccessor.reference.number + " " + refAccessor.reference.generation + " obj");
                System.out.println(resolvedObject);
                System.out.println();
            }
        }
    }

    /**
     * Reads up to length bytes from the current position, clipped at the limit, into a string of
     * one char per byte, then restores the position. On a hit it advances to the first occurrence
     * of key, or the last when reverse is set. From position 100 with the key found at index 7, it
     * ends at 107. On a miss the position is back where it started.
     */
    private boolean findToken(PdfStreamReader in, String key, int length, boolean reverse) {
        int p0 = in.position, limit = in.limit;
        String s = "";
        if (p0 + length > limit) {
            length = limit - p0;
        }
        for (int i = 0; i < length; i++) {
            s += (char) in.read();
        }

        in.position = p0;
        int pos = reverse ? s.lastIndexOf(key) : s.indexOf(key);
        if (pos == -1) {
            return false;
        }
        in.position += pos;
        return true;
    }

    /**
     * Returns a Linearization only when the reader reports a first page offset above 0 and the
     * parsed data gives the same offset. A mismatch or any exception yields null, the latter with
     * a warning. The result is not stored in the field.
     */
    public Linearization getLinearization() {
        int firstPage = reader.getFirstPageOffset();
        Linearization linearizationInfo = null;
        if (firstPage > 0) {
            try {
                linearizationInfo = new Linearization(reader, xrefTable);
                if (linearizationInfo.readOffset() != firstPage) {
                    linearizationInfo = null;
                }
            } catch (Exception e) {
                PdfUtil.logWarning("The linearization data is not available or unreadable PDF data is found");
                linearizationInfo = null;
            }
        }
        return linearizationInfo;
    }

    /**
     * Returns the byte offset where the xref section starts, or 0 when none is found.
     */
    public int findStartXref() {
        int xrefStart = 0;
        if (linearization != null) {
            reader.mark();
            // After findToken the reader stands on "endobj"; adding its six characters points just
            // past it.
            boolean found = findToken(reader, "endobj", 1024, false);
            if (found) {
                xrefStart = reader.position + 6;
            }
        } else {
            // Windows of 1024 bytes are scanned backwards from the end, each step moving back 1024
            // minus 9, so consecutive windows overlap by the keyword's length and a keyword across
            // a boundary is still found. With a limit of 5000, the windows start at 3985, 2970,
            // 1955, 940 and finally 0.
            int portion = 1024;
            boolean found = false;
            int pos = reader.limit;
            // scan backwards for the last "startxref" keyword
            while (!found && pos > 0) {
                pos -= portion - "startxref".length();
                if (pos < 0) {
                    pos = 0;
                }
                reader.position = pos;
                found = findToken(reader, "startxref", portion, true);
            }
            if (found) {
                // findToken left the reader at the keyword, so skipping its length reaches the
                // whitespace before the number.
                reader.skip("startxref".length());
                int in;
                do {
                    in = reader.read();
                } while (PdfInputAdapter.isWhitespace(in));
                String s = "";
                // Characters from '!' through '9' are collected; if they do not parse as a decimal
                // int, the offset is 0.
                while (in > ' ' && in <= '9') {
                    s += (char) in;
                    in = reader.read();
                }
                try {
                    xrefStart = Integer.parseInt(s, 10);
                } catch (Exception e) {
                    xrefStart = 0;
                }
            }
        }
        return xrefStart;
    }

    /**
     * Returns 0 when no linearization is set.
     */
    public int getFirstPageOffset() throws ParseException {
        int offset = 0;
        if (linearization != null) {
            offset = linearization.getFirstPageOffset();
        }
        return offset;
    }

    /**
     * Looks for "%PDF-" within 1024 bytes of the current position. When found, skipLine is called,
     * up to twelve non-space characters are read, and the first five are dropped, leaving the rest
     * as pdfVersion. Without the marker, the version keeps its old value.
     */
    public void readVersion() {
        reader.mark();
        boolean found = findToken(reader, "%PDF-", 1024, false);
        if (found) {
            reader.skipLine();
            String s = "";
            int in;
            int length = 12;
            // The length test comes after read, so a thirteenth character is consumed but not
            // kept.
            while ((in = reader.read()) > ' ' && s.length() < length) {
                s += (char) in;
            }
            pdfVersion = s.substring(5);
        }
    }

    /**
     * Registers the offset with the table as a PdfNumber.
     */
    public void addXrefOffset(int i) {
        xrefTable.addXrefOffset(new PdfNumber(i));
    }

    /**
     * The value that merge and mergeDocument pass as the offset for reading the second document.
     */
    public int getReparseCount() {
        return xrefTable.reparseCount;
    }

    /**
     * An indirect /Info is resolved, while a missing or direct entry is replaced by a new empty
     * dictionary. If the result is not a dictionary, the cast failure is logged and null is
     * returned.
     */
    public PdfDictionary getInfoDictionary() {
        PdfDictionary o = null;
        PdfObject entry;
        try {
            entry = xrefTable.trailer.get("Info");
            if (entry != null && entry.getType() == 2) {
                try {
                    entry = xrefTable.resolveObject(entry);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                entry = new PdfNullObject(xrefTable);
            }
            o = (PdfDictionary) entry;
        } catch (Exception e) {
            e.printStackTrace();
            PdfUtil.logWarning("The document information dictionary is invalid.");
        }
        return o;
    }


    /**
     * Resolves trailer /Root when it is indirect and accepts a direct dictionary. A missing /Root
     * or a non-dictionary result is logged and gives null, which the callers in this class use
     * without a check.
     */
    public PdfDictionary getCatalog() {
        PdfDictionary o = null;
        PdfObject entry;
        try {
            entry = xrefTable.trailer.get("Root");
            if (entry == null) {
                throw new ParseException("Cannot read root object");
            }
            if (entry.getType() == 2) {
                try {
                    entry = xrefTable.resolveObject(entry);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            o = (PdfDictionary) entry;
        } catch (Exception e) {
            e.printStackTrace();
            PdfUtil.logWarning("The document root is invalid.");
        }
        return o;
    }

    /**
     * Returns the cached text when present; otherwise decodes the /Metadata stream with the
     * platform default charset and caches it. Returns null when there is no /Metadata, it resolves
     * to null, or reading fails.
     */
    public String getMetadata() {
        if (metadataCache != null) {
            return metadataCache;
        }
        try {
            PdfDictionary catalog = getCatalog();
            PdfIndirectRef accessor = (PdfIndirectRef) catalog.get("Metadata");
            if (accessor == null) {
                return null;
            }
            PdfStream stream = (PdfStream) xrefTable.resolveObject(accessor);
            if (stream == null) {
                return null;
            }
            byte[] buffer = stream.data.getBytes();
            metadataCache = new String(buffer);
            return metadataCache;
        } catch (Exception e) {
            e.printStackTrace();
            PdfUtil.logWarning("Cannot get document metadata");
        }
        return null;
    }

    /**
     * Returns the dictionary cached by readDocument when there is one. Otherwise it resolves
     * trailer /Encrypt on each call without caching, and gives null when the entry is absent or
     * unreadable.
     */
    public PdfDictionary getEncryptDictionary() {
        if (encrypt != null) {
            return encrypt;
        }
        try {
            PdfIndirectRef accessor = (PdfIndirectRef) xrefTable.trailer.get("Encrypt");
            if (accessor == null) {
                return null;
            }
            return (PdfDictionary) xrefTable.resolveObject(accessor);

        } catch (Exception e) {
            e.printStackTrace();
            PdfUtil.logWarning("Cannot get document encrypt");
        }
        return null;
    }

    /**
     * Returns null when MD5 is unavailable.
     */
    public byte[] getDocumentId() {

        byte[] id;
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return null;
        }
        ReferencedObject idArray = xrefTable.trailer == null ? null : xrefTable.trailer.get("ID");
        // An existing trailer /ID is reused, taking its first element when it is an array.
        // Otherwise an MD5 digest of a seed is used. The seed is the melvatro.document.id property
        // when it is set and non-empty, or else free memory and the current time, which makes the
        // ID differ between runs.
        if (idArray != null) {
            PdfString id0;
            if (idArray.getType() == 9) {
                // For an array, only element 0 is used.
                id0 = (PdfString) ((PdfArray) idArray).get(0);
            } else {
                id0 = (PdfString) idArray;
            }
            id = id0.getBytes();
        } else {
            String seed = null;
            try {
                seed = System.getProperty("melvatro.document.id");
            } catch (Throwable ignore) {
            }
            if (seed == null || seed.length() == 0) {
                long l = System.currentTimeMillis();
                long m = Runtime.getRuntime().freeMemory();
                seed = (m + "320202" + l);
            }

            // The MD5 digest is 16 bytes long.
            id = md.digest(seed.getBytes());
        }

        return id;
    }

    /**
     * Zero-based; returns null for a negative index.
     */
    public PdfPage getPage(int index) {
        if (index < 0) {
            return null;
        }
        // getPageCount builds a null pageList; an index at or beyond the page count gives null.
        if (index >= getPageCount()) {
            return null;
        }
        return (PdfPage) pageList.get(index);
    }

    /**
     * Returns null when the index is out of range.
     */
    public String getPageText(int index) throws ParseException {
        PdfPage pageDictionary = getPage(index);
        if (pageDictionary == null) {
            return null;
        }
        return pageDictionary.extractText();
    }

    /**
     * Builds pageList once from the /Kids of the root /Pages. A /Page kid is added, and a /Pages
     * kid contributes its getKids() result. The list is created before any lookup, so an early
     * return or an exception leaves it empty or partly filled. Later calls then return its size
     * without rebuilding.
     */
    public int getPageCount() {
        if (pageList == null) {
            pageList = new ArrayList();
            try {
                PdfIndirectRef pagesAccessor = (PdfIndirectRef) getCatalog().get("Pages");
                if (pagesAccessor == null) {
                    return 0;
                }
                PdfDictionary pages = (PdfDictionary) xrefTable.resolveObject(pagesAccessor);
                if (pages == null) {
                    return 0;
                }
                PdfArray fKids = (PdfArray) pages.get("Kids");
                if (fKids == null) {
                    return 0;
                }
                int i = 0;
                PdfIndirectRef kidAccessor;
                PdfDictionary kid;
                while (i < fKids.size()) {
                    kidAccessor = (PdfIndirectRef) fKids.get(i++);
                    kid = (PdfDictionary) xrefTable.resolveObject(kidAccessor);
                    ReferencedObject type = kid.get("Type");
                    if (type != null && "/Page".equals(type.toString())) {
                        pageList.add(kid);
                    }
                    if (type != null && "/Pages".equals(type.toString())) {
                        pageList.addAll(kid.getKids());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                PdfUtil.logWarning("Cannot index PDF document pages");
                return 0;
            }
        }
        return pageList.size();
    }

    /**
     * Calls updateObject on every page, building the list first if needed; every entry must be a
     * PdfPage.
     */
    public void updatePages() {
        if (pageList == null) {
            getPageCount();
        }
        for (int i = 0; i < pageList.size(); i++) {
            PdfPage t = (PdfPage) pageList.get(i);
            t.updateObject();
        }
    }


    /**
     * Reads both streams fully, parses the first, then parses the second starting at the first's
     * reparse count. It writes the second document's objects after the first's, without
     * encryption, and closes out; the input streams are not closed here.
     */
    public static void merge(InputStream in1, InputStream in2, OutputStream out, String producer) throws Exception {
        byte[] buf1 = PdfUtil.readAllBytes(in1);
        byte[] buf2 = PdfUtil.readAllBytes(in2);
        PdfDocument main = new PdfDocument(buf1, null, producer);
        main.save(false);
        PdfDocument extra = new PdfDocument(buf2, null, producer);
        extra.readDocument(main.getReparseCount(), false);
        main.writeMerged(out, extra, true, null, -1);
        out.close();
    }

    /**
     * Returns true when the key was recorded before; otherwise records it and returns false, so
     * "a" followed by "a" again gives false, then true.
     */
    public boolean markSeen(String key) {
        if (seenNames.contains(key)) {
            return true;
        } else {
            seenNames.add(key);
        }
        return false;
    }

    public ReferencedObject findPage(PdfNullObject source, int pageNumber) {
        try {
            PdfArray fKids = (PdfArray) source.get("Kids");
            if (fKids == null) {
                return null;
            }
            int i = 0;
            int nPageNumber = 0;
            PdfIndirectRef kidAccessor;
            PdfDictionary kid;
            while (i < fKids.size()) {
                kidAccessor = (PdfIndirectRef) fKids.get(i++);
                kid = (PdfDictionary) xrefTable.resolveObject(kidAccessor);
                String name = ((PdfName) kid.get("Type")).getValue();
                if ("Page".equals(name)) {
                    nPageNumber++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PdfUtil.logWarning("Cannot get number of pages of merged document");
        }
        return null;
    }

    /**
     * Walks the sibling chain starting at bookmarks, unlinking each item that points at the
     * removed page and recursing into the children of the others. Returns references to the first
     * and last items that remain, or null when the chain ends up empty.
     */
    private PdfIndirectRef.Pair removeDestinations(
            PdfDictionary bookmarks, List destinations, PdfIndirectRef dest) throws ParseException {
        PdfDictionary c = bookmarks;
        PdfDictionary p = null;
        PdfDictionary n = null;
        PdfDictionary last;
        ReferencedObject destEntry;
        while (true) {
            // The next sibling is resolved before anything is unlinked, so the walk can continue
            // after c is removed.
            n = (PdfDictionary) xrefTable.resolveObject(c.get("Next"));
            destEntry = c.get("Dest");
            // A bookmark matches when its /Dest array points at the given page as its first
            // element, or when the /Dest object is one of the removed named destinations. A
            // bookmark without /Dest (one with an action) does not match; its kids are processed.
            if (destEntry != null && (destEntry.getType() == 9 && dest.equals(((PdfArray) destEntry).get(0))
                    || destinations != null && destinations.contains(destEntry))) {
                // unlink this bookmark from its siblings
                p = (PdfDictionary) xrefTable.resolveObject(c.get("Prev"));
                // c is the only item left in its chain, so null tells the caller to drop /First
                // and /Last.
                if (n == null && p == null) {
                    return null;
                }
                // A middle item: its neighbours are linked to each other.
                if (n != null && p != null) {
                    n.put("Prev", c.get("Prev"));
                    p.put("Next", c.get("Next"));
                } else if (n != null && p == null) {
                    // The first item matched: the next one loses /Prev and becomes the new head.
                    n.remove("Prev");
                    bookmarks = n;
                } else if (n == null && p != null) {
                    // The last item matched: the previous one loses /Next and becomes the last
                    // item kept, and the walk ends.
                    p.remove("Next");
                    last = p;
                    break;
                }
            } else {
                //recursively process kids
                PdfDictionary fBookmark = (PdfDictionary) xrefTable.resolveObject(c.get("First"));
                // A child chain that becomes empty removes /First and /Last; otherwise they are
                // set to the chain's new ends.
                if (fBookmark != null) {
                    PdfIndirectRef.Pair pair = removeDestinations(fBookmark, destinations, dest);
                    if (pair == null) {
                        c.remove("First");
                        c.remove("Last");
                    } else {
                        c.put("First", pair.first);
                        c.put("Last", pair.last);
                    }
                }
            }

            last = c;
            c = n;
            if (c == null) {
                break;
            }
        }
        // The pair is built from the numbers of the current head and of the last item kept.
        return new PdfIndirectRef.Pair(
                new PdfIndirectRef(xrefTable.getReference(
                        bookmarks.reference.number,
                        bookmarks.reference.generation
                ), xrefTable), new PdfIndirectRef(xrefTable.getReference(
                last.reference.number,
                last.reference.generation
        ), xrefTable)
        );
    }

    /**
     * Follows /Names, /Dests and /Kids from the catalog, resolving each level when it is indirect
     * (type 2). Returns the names of the removed destinations, or an empty list when any level is
     * missing.
     */
    private ArrayList collectNamedDests(PdfIndirectRef dest) throws ParseException {
        ArrayList references = new ArrayList();
        ReferencedObject entry;
        PdfDictionary catalog = getCatalog();
        entry = catalog.get("Names");
        if (entry == null) {
            return references;
        }
        if (entry.getType() == 2) {
            entry = (ReferencedObject) xrefTable.resolveObject(entry);
        }
        entry = ((PdfDictionary) entry).get("Dests");
        if (entry == null) {
            return references;
        }
        if (entry.getType() == 2) {
            entry = (ReferencedObject) xrefTable.resolveObject(entry);
        }
        entry = ((PdfDictionary) entry).get("Kids");
        if (entry == null) {
            return references;
        }
        if (entry.getType() == 2) {
            entry = (ReferencedObject) xrefTable.resolveObject(entry);
        }
        collectDests(dest, references, (PdfArray) entry);
        return references;
    }

    /**
     * Scans each kid's /Names array from the end in key and value pairs. It removes each pair
     * whose destination /D array starts with dest, records its key, then recurses into nested
     * /Kids. For four entries, the value at 3 and key at 2 are checked, then 1 and 0. Removing
     * index j+1 before j, while going backwards, keeps unvisited indices valid. Arrays must have
     * even length.
     */
    private void collectDests(PdfIndirectRef dest, ArrayList references, PdfArray kids) throws ParseException {
        int i = 0;
        while (i < kids.size()) {
            PdfIndirectRef kidAccessor = (PdfIndirectRef) kids.get(i++);
            PdfDictionary kid = (PdfDictionary) xrefTable.resolveObject(kidAccessor);
            PdfArray fNames = (PdfArray) kid.get("Names");
            if (fNames != null) {
                for (int j = fNames.size() - 1; j >= 0; j--) {
                    // The extra j-- moves from the value to its key; the loop's own j-- then
                    // reaches the previous pair's value.
                    PdfIndirectRef destAccessor = (PdfIndirectRef) fNames.get(j--);
                    PdfString key = (PdfString) fNames.get(j);
                    PdfDictionary destination = (PdfDictionary) xrefTable.resolveObject(destAccessor);
                    if (((PdfIndirectRef) ((PdfArray) destination.get("D")).get(0)).equals(dest)) {
                        references.add(key);
                        fNames.removeAt(j + 1);
                        fNames.removeAt(j);
                    }
                }
            }
            PdfArray fKids = (PdfArray) kid.get("Kids");
            if (fKids != null) {
                collectDests(dest, references, fKids);
            }
        }
    }

    /**
     * Removes the page at a 1-based index and returns the new page count; with one page, or an
     * index of 0 or less or above the count, nothing changes. With 5 pages, removePage(2) removes
     * list entry 1 and returns 4. Bookmarks and named destinations pointing at the page are
     * dropped, ancestor counts are lowered, and link annotations aimed at it are removed.
     */
    public int removePage(int deleteIndex) throws ParseException {
        int totalPages = getPageCount();
        if (totalPages == 1 || deleteIndex <= 0 || deleteIndex > totalPages) {
            return totalPages;
        }

        PdfDictionary rootDictionary = getCatalog();
        PdfDictionary outlinesRoot = rootDictionary.resolveDictionary(this, "Outlines");
        // The page leaves pageList first; the annotation pass and the final count both work on the
        // shortened list.
        PdfPage target = (PdfPage) pageList.get(deleteIndex - 1);
        pageList.remove(deleteIndex - 1);
        PdfIndirectRef pageRef = new PdfIndirectRef(xrefTable.getReference(target.reference.number,
                target.reference.generation
        ), xrefTable
        );
        PdfIndirectRef accessor = (PdfIndirectRef) target.get("Parent");
        PdfDictionary parent = (PdfDictionary) xrefTable.resolveObject(accessor);
        List dests = null;
        int nCount = 0;
        PdfArray fKids = (PdfArray) parent.get("Kids");
        for (int i = 0; i < fKids.size(); i++) {
            PdfIndirectRef kidAccessor = (PdfIndirectRef) fKids.get(i);
            // Only the first matching kid is removed and the loop then stops, so nCount ends as 0
            // or 1. The page object is marked with a /Deleted entry.
            if (kidAccessor.equals(pageRef)) {
                fKids.removeAt(i);
                target.put("Deleted", new PdfString("Aga"));
                nCount ++;
                if (outlinesRoot != null) {
                    // Named destinations are collected only when outlines exist. Without outlines,
                    // dests stays null, and the annotation pass below then only handles indirect
                    // /D values.
                    dests = collectNamedDests(pageRef);
                    PdfIndirectRef rootReference = (PdfIndirectRef) outlinesRoot.get("First");
                    PdfDictionary rootBookmark = (PdfDictionary) xrefTable.resolveObject(rootReference);

                    if (rootBookmark != null) {
                        PdfIndirectRef.Pair rp = removeDestinations(rootBookmark, dests, pageRef);
                        if (rp == null) {
                            outlinesRoot.remove("First");
                            outlinesRoot.remove("Last");
                        } else {
                            outlinesRoot.put("First", rp.first);
                            outlinesRoot.put("Last", rp.last);
                        }
                    }
                }
                break;
            }
        }
        if (nCount > 0) {
            // update the hierarchy going up
            while (true) {
                // Walks /Parent links upwards, lowering /Count by nCount; counts of 10 and 25
                // become 9 and 24. It stops at the first node without /Count or at a /Parent that
                // does not resolve.
                PdfNumber fCount = (PdfNumber) parent.get("Count");
                if (fCount == null) {
                    break;
                }
                parent.put("Count", new PdfNumber(fCount.value - nCount));
                accessor = (PdfIndirectRef) parent.get("Parent");
                parent = (PdfDictionary) xrefTable.resolveObject(accessor);
                if (parent == null) {
                    break;
                }
            }
        }
        //remove related annotations
        for (PdfPage pd : (List<PdfPage>) pageList) {
            PdfArray fAnnots = (PdfArray) pd.getResolved("Annots");
            if (fAnnots == null) {
                continue;
            }
            // Iterating backwards keeps the indices of unvisited entries valid when one is
            // removed.
            for (int i = fAnnots.size() - 1; i >= 0; i --) {
                PdfObject annotationReference = fAnnots.get(i);
                PdfDictionary annotation = (PdfDictionary) xrefTable.resolveObject(annotationReference);
                if (annotation == null) {
                    continue;
                }
                PdfName subtype = (PdfName) annotation.get("Subtype");
                if (subtype == null || !("/Link".equals(subtype.toString()))) {
                    continue;
                }
                PdfDictionary action = (PdfDictionary) annotation.get("A");
                if (action == null) {
                    continue;
                }
                ReferencedObject dest = action.get("D");
                if (dest == null) {
                    continue;
                }
                // An indirect /D is resolved to an array, and the array's first element is
                // compared with the page. Any other /D is removed when it is among the collected
                // destination names.
                if (dest.getType() == 2) {
                    PdfArray destinationArray = (PdfArray) xrefTable.resolveObject(dest);
                    if (destinationArray != null && pageRef.equals((PdfIndirectRef) destinationArray.get(0))) {
                        fAnnots.removeAt(i);
                    }
                } else if (dests != null) {
                    if (dests.contains(dest)) {
                        //destination was removed by named dests clean up
                        fAnnots.removeAt(i);
                    }
                }
            }
        }

        PdfIndirectRef pagesReference = (PdfIndirectRef) rootDictionary.get("Pages");

        if (pagesReference != null) {
            PdfDictionary pages = (PdfDictionary) xrefTable.resolveObject(pagesReference);
            // The root /Count is overwritten with the size of the page list, which no longer holds
            // the removed page.
            nCount = getPageCount();
            pages.put("Count", new PdfNumber(nCount));
            return nCount;
        }

        return getPageCount();
    }

    /**
     * Runs mergeDuplicateResources on every page of this document with the shared reference set
     * and the mapping table.
     */
    private void collectReferences(HashSet allRefs, HashMap mappings) throws ParseException {
        int pageCount = getPageCount();
        for (int i = 0; i < pageCount; i ++) {
            getPage(i).mergeDuplicateResources(
                    allRefs, mappings
            );
        }
    }

    /**
     * Gathers the resource objects of every page and of each builder object; the HashSet drops
     * entries that are equal to one another.
     */
    private HashSet collectPageReferences() {
        ArrayList list = new ArrayList();
        int pageCount = getPageCount();
        for (int i = 0; i < pageCount; i ++) {
            list.addAll(getPage(i).getResourceObjects());
        }
        if (builderObjects != null) {
            for (com.melvatro.pdf.builder.PdfBuilderObject pbo : builderObjects.values()) {
                list.addAll(pbo.getResourceObjects());
            }
        }
        return new HashSet(list);
    }

    /**
     * Always puts a PCSp entry holding [/Pattern /DeviceRGB]. When either calibration flag is set,
     * it also adds DefaultRGB as a CalRGB space with a nine-value matrix, three gamma values of
     * 2.2 and a three-value white point. It adds DefaultGray as a CalGray space that uses the same
     * white point array object.
     */
    public PdfNullObject createColorSpace(XRefTable xRefTable) {
        PdfArray array;
        PdfNullObject dictionary = new PdfNullObject(xRefTable);
        if (calibrateRgb | calibrateGray) {
            PdfArray matrix, whitePoint, gamma;
            whitePoint = new PdfArray(xRefTable);
            whitePoint.add(new PdfReal(0.9505f));
            whitePoint.add(new PdfReal(1.0000f));
            whitePoint.add(new PdfReal(1.089f));

            matrix = new PdfArray(xRefTable);
            matrix.add(new PdfReal(0.4124f));
            matrix.add(new PdfReal(0.2126f));
            matrix.add(new PdfReal(0.0193f));
            matrix.add(new PdfReal(0.3576f));
            matrix.add(new PdfReal(0.7152f));
            matrix.add(new PdfReal(0.1192f));
            matrix.add(new PdfReal(0.1805f));
            matrix.add(new PdfReal(0.0722f));
            matrix.add(new PdfReal(0.9505f));
            gamma = new PdfArray(xRefTable);
            gamma.add(new PdfReal(2.2f));
            gamma.add(new PdfReal(2.2f));
            gamma.add(new PdfReal(2.2f));

            PdfNullObject colorProfile;

            array = new PdfArray(xRefTable);
            dictionary.putEntry("DefaultRGB", array);
            array.add(new PdfName("CalRGB"));
            colorProfile = new PdfNullObject(xRefTable);
            colorProfile.putEntry("Matrix", matrix);
            colorProfile.putEntry("Gamma", gamma);
            colorProfile.putEntry("WhitePoint", whitePoint);
            array.add(colorProfile);

            array = new PdfArray(xRefTable);
            colorProfile = new PdfNullObject(xRefTable);
            colorProfile.putEntry("WhitePoint", whitePoint);
            array.add(new PdfName("CalGray"));
            array.add(colorProfile);
            dictionary.putEntry("DefaultGray", array);
        }

        array = new PdfArray(xRefTable);
        // The PCSp array is put into the dictionary first and filled afterwards.
        dictionary.putEntry("PCSp", array);
        array.add(new PdfName("Pattern"));
        array.add(new PdfName("DeviceRGB"));
        return dictionary;
    }
}
