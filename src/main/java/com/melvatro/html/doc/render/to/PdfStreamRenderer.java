/*
 * Renders a laid-out HTML document as a paginated PDF through a PageWriter. render sets up the
 * writer from this renderer's settings and the document's meta tags. It lays out the root box
 * until its preferred width settles, then splits the content height into page slices. The slices
 * are stored as PageCut entries in the writer's pageCuts list, which the inherited pageCuts field
 * also points to. Using those cuts, it prepares repeated table content, floating watermarks and
 * page-number references, trims trailing blank pages with findLastContentPage, and draws each
 * page's background, content slice, header, footer, side items and watermarks before writing the
 * file. The setters must be called before render, because render reads these fields while it runs.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.elements.RootElement;
import com.melvatro.html.doc.render.LineBox;
import com.melvatro.html.doc.render.Node;
import com.melvatro.html.doc.render.BlockBox;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.TextRender;
import com.melvatro.html.doc.util.Point;
import com.melvatro.util.RenderLimits;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Renderer that keeps per-run PDF settings and turns a document into one PDF on each render call.
 */
public class PdfStreamRenderer extends DocumentRenderer {

    /**
     * Passed to the page writer; when a page number is set but no name is, render uses the name
     * "empty" instead.
     */
    private String pageName;
    private int pageNumber;
    /**
     * Records that setPageNumber was called, so a page number of zero still counts as set.
     */
    private boolean pageNumberSet;
    /**
     * Conformance level handed to the PageWriter; the values "pdfa" and "pdfua" also decide
     * whether marked conformance watermarks are drawn.
     */
    private String conformance;
    /**
     * Added to the last page number in page ranges and page-count references; for example,
     * startPage 1, 5 cuts and offset 2 give 1 + 5 - 1 + 2 = 7.
     */
    private int pageOffset;
    /**
     * Extra metadata entries, each added to the writer by key just before the PDF is written; null
     * adds none.
     */
    private Map<String, String> properties;
    /**
     * Given to the writer once, when the first page starts.
     */
    private String pageLabel;

    /**
     * docWidth becomes the layout width; a negative value makes render derive the width from the
     * printable width of the first page.
     */
    public PdfStreamRenderer(int docWidth, String pathName, String conformance, Vector<StatusMessage> messages) {
        layoutWidth = docWidth;
        documentName = pathName;
        this.conformance = conformance;
        this.messages = messages;
    }

    /**
     * Creates a renderer with its own empty message list and with no document name or conformance
     * set.
     */
    public PdfStreamRenderer(int docWidth, int i) {
        layoutWidth = docWidth;
        messages = new Vector<StatusMessage>();
    }

    /**
     * Read by render; a null name stays null unless a page number was also set.
     */
    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    /**
     * Sets the page number handed to the page writer.
     *
     * @param pageNumber page number
     */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        // Marks the number as explicit, which also makes render fall back to the page name "empty"
        // when none is set.
        pageNumberSet = true;
    }

    /**
     * Sets the page label applied when the first page is written.
     *
     * @param pageLabel the page label to set
     */
    public void setPageLabel(String pageLabel) {
        this.pageLabel = pageLabel;
    }

    /**
     * Runs the whole pipeline in a fixed order: writer setup, layout, page breaking, preparation
     * of repeated content, floating elements and page references, blank-page trimming, then
     * drawing and writing. Each stage reads state that the one before left in the writer (view
     * height, extent, scale, pageCuts), so reordering stages changes the output.
     * config.testTermination is called between stages, so a stop request can end the run before
     * write is reached. When the method returns normally, the result is COMPLETE.
     */
    @Override
    public RenderResult render(final HtmlDocument document, final MELVATRO config, final int htmlWidth, final OutputStream to) throws IOException {

        RootElement rootelement = document.getRootElement();

        // Page 1 of 1 supplies the base size and margins; each page's own size and margins are
        // asked for again when it is drawn.
        final PageSize sizeInPt = getPageSize(1, 1);
        final PageMargins marginsInPt = getPageMargins(1, 1);

        final int requestedWidth = htmlWidth;
        // A positive layout width wins over the HTML width; otherwise the HTML width is the
        // starting guess.
        int pageWidth = (layoutWidth > 0) ? layoutWidth : htmlWidth;
        float pointsPerPixel;

        float baseW = sizeInPt.width - marginsInPt.left - marginsInPt.right;
        if (layoutWidth < 0) {
            // no layout width given: derive it from the printable page width
            pageWidth = (int) ((baseW * 1.35F) + .5F);
            // Stored back in the field, so later renders on this object reuse the derived width.
            layoutWidth = pageWidth;
            // Fixed scale, the reciprocal of the 1.35 factor above: a 540 pt printable width gives
            // 729 px, and 729 px times this scale is 540 pt again.
            pointsPerPixel = 0.7407407F;
        } else {
            // Maps the layout width onto the printable width; for example, 540 pt over 800 px
            // gives 0.675 pt per px.
            pointsPerPixel = baseW / pageWidth;
        }
        // Printable height converted to pixels with the same scale: 792 pt less 36 pt margins top
        // and bottom is 720 pt, which at 0.675 gives 1066 px.
        final int pageHeight = (int) ((sizeInPt.height - marginsInPt.top - marginsInPt.bottom) / pointsPerPixel);

        PageWriter pageWriter = new PageWriter(config, this, conformance,
                pageWidth, pageHeight,
                sizeInPt.rotated, document.getFontProvider(),
                messages, null);

        // Registers the writer on the document so layout code can reach it through the document.
        document.setPageWriter(pageWriter);

        pageWriter.setScale(pointsPerPixel);

        pageWriter.setPageName(pageName);

        // The page number is passed on only when it was set explicitly, and only then does a
        // missing name become "empty".
        if (pageNumberSet) {
            pageWriter.setPageNumber(pageNumber);
            if (pageName == null) {
                pageWriter.setPageName("empty");
            }
        }
        pageWriter.setAuthor(author);
        pageWriter.setPageMode(pageMode);
        pageWriter.setStartPage(startPage);
        pageWriter.setProgressListener(progress);
        pageWriter.setPageColor(pageColor);

        pageWriter.setRepeatedContent(document.hasRepeatedContent());
        pageWriter.setOutputSettings(document.getOutputOptions());
        pageWriter.setLicense(document.getLicense());
        // Bookmarks and tagging are only switched on here; a document that does not use them
        // leaves the writer's setting untouched.
        if (document.useBookmarks()) {
            pageWriter.setBookmarks(true);
        }
        if (document.useTagging()) {
            pageWriter.setTagging(true);
        }

        config.testTermination();

        String metaText = null;
        // A meta author applies only when no author was set on the renderer; metaText is
        // reassigned by each of the following lookups.
        if (author == null && (metaText = document.getMeta("author")) != null)
            pageWriter.setAuthor(metaText);

        // the description becomes the info Title (PageWriter.write), the subject the Subject
        if ((metaText = document.getMeta("description")) != null)
            pageWriter.title = metaText;

        if ((metaText = document.getMeta("subject")) != null)
            pageWriter.setSubject(metaText);

        if ((metaText = document.getMeta("keywords")) != null)
            pageWriter.setKeywords(metaText);

        // Builds the render box tree for the whole document into the inherited rootBox field,
        // which every later stage works on.
        rootBox = (RenderBox) layoutRoot(rootelement, false, null, null, new RenderBoxBuilder(), pageWriter, document);

        if (progress != null) progress.setProgress(15, null);

        final int pageHeightPX = rootBox.getPageHeight();
        // Lays out page 1 without drawing to get the default view height; pageHeightPX comes from
        // the root box rather than from pageHeight above.
        pageWriter.setViewHeight(layoutPage(1, 1, null, 0, pageHeightPX, pointsPerPixel, false, false, pageWriter));
        pageWriter.setHorizontalMargins(marginsInPt.left + marginsInPt.right);

        config.testTermination();

        // repeat the layout until the preferred width is settled
        RenderResult res = rootBox.layout(Node.RenderContext.PreferredWidth);
        // Each incomplete pass reports the width it needs; the tree is reset, the writer's extent
        // is widened to that width, and layout runs again. The loop ends only when a pass returns
        // COMPLETE, and pageWidth keeps the last required width.
        while (RenderResult.COMPLETE != res) {
            if (progress != null) progress.setProgress(20, null);
            rootBox.resetLayout();
            pageWidth = (int) res.requiredWidth;
            pageWriter.widthChanged = true;
            pageWriter.setExtent(pageWidth);
            res = rootBox.layout(Node.RenderContext.PreferredWidth);
        }

        config.testTermination();

        // The settled width is fixed on the root before breaking, so cut positions are measured at
        // the final width.
        rootBox.setWidth(pageWidth);
        if (progress != null) progress.setProgress(25, null);

        // pageNo counts pages found while breaking; lastCut is the pixel offset where the current
        // page starts.
        int pageNo = 0;
        int lastCut = 0;
        // Keeps the last value from adjustPageBreak for the check against the closing cut after
        // breaking.
        int lastBreakExtent = 0;

        Math.max(rootBox.getContentBottom(), rootBox.getFloatBottom());

        // Zero means normal paging; any other value puts the whole document on one page in the
        // else branch.
        if (0 == config.getFitPageVertically()) {
            pageWriter.setBreaksChanged(true);

            // Cuts already recorded in the writer are prepared and applied first, in list order,
            // so the search below starts with them in place.
            for (Canvas.PageCut p : pageWriter.pageCuts) {
                p.prepare();
                applyCut(pageWriter.pageCuts, p);
                pageWriter.pendingCut = null;
                pageWriter.lastCutPosition = p.getPosition();
            }
            pageCuts = pageWriter.pageCuts;
            Math.max(rootBox.getContentBottom(), rootBox.getFloatBottom());

            for (; ; ) {
                config.testTermination();

                // The document end is the greater of the content and float bottoms, taken on each
                // pass; once lastCut is beyond it, no page is left.
                int max = Math.max(rootBox.getContentBottom(), rootBox.getFloatBottom());

                if (lastCut > max) {
                    break;
                }

                pageNo++;

                // A cut recorded at this offset decides the next page's size, marginless mode and
                // scale.
                Canvas.PageCut p = getPageCut(lastCut);
                int ph;

                float boxScale = 1;

                int breakHeight;

                // This branch handles a non-reset cut that carries its own box height, page size
                // or marginless flag.
                if ((p != null && !p.reset
                        && (p.box != null && p.box.measureHeight(1, (p.source == null) ? null : p.source.getStyle()) > 0 || p.pageSize != null || p.marginless))) {

                    ph = measurePageHeight(pageNo, 0, p.pageSize, lastCut, pageHeightPX, pointsPerPixel, p.marginless, pageWriter);

                    if (p.marginless) pageWriter.setMarginless();

                    // boxScale is the cut box height over the page height, used to stretch the
                    // extent to the box. For example, a 1500 px box on a 1000 px page gives 1.5.
                    if (ph > 0 && p.box != null && p.box.measureHeight(1, (p.source == null) ? null : p.source.getStyle()) > 0)
                        boxScale = p.box.measureHeight(1, (p.source == null) ? null : p.source.getStyle()) / ph;

                    pageWriter.setScaledExtent(ph * boxScale);
                    ph = layoutPage(pageNo, 0, p.pageSize, lastCut, pageHeightPX, pointsPerPixel, p.marginless, true, pageWriter);
                    // Clamped to at least one pixel, so lastCut always advances in this branch and
                    // the loop cannot stall on a zero break.
                    breakHeight = Math.max(1, computeMaxBreak(lastCut, pageNo, (int) (ph * boxScale)));
                    lastBreakExtent = adjustPageBreak(pageWriter, pageNo, 0, lastCut, pageHeightPX, breakHeight);

                    // When computeMaxBreak returns less than the scaled page height, the page ends
                    // at that height and the next pass starts there without a candidate search.
                    if (breakHeight < (int) (ph * boxScale)) {
                        lastCut += breakHeight;
                        pageWriter.lastBreakTop = lastCut;
                        pageWriter.lastBreakHeight = breakHeight;
                        continue;
                    } else {
                        pageWriter.lastBreakTop = lastCut;
                        pageWriter.lastBreakHeight = breakHeight;
                    }

                } else {
                    // A reset cut drops the marginless mode carried over from earlier pages and
                    // returns to scale 1.
                    if (p != null && p.reset) {
                        pageWriter.clearMarginless();
                        boxScale = 1f;
                    }
                    ph = measurePageHeight(pageNo, 0, (p != null) ? p.pageSize : null, lastCut, pageHeightPX, pointsPerPixel, false, pageWriter);
                    pageWriter.setExtent((int) (ph * boxScale));
                    ph = layoutPage(pageNo, 0, (p != null) ? p.pageSize : null, lastCut, pageHeightPX, pointsPerPixel, false, true, pageWriter);
                    breakHeight = computeMaxBreak(lastCut, pageNo, (int) (ph * boxScale));
                    // Same early exit as above, but without the one-pixel minimum on the break
                    // height.
                    if (breakHeight < (int) (ph * boxScale)) {
                        lastCut += breakHeight;
                        continue;
                    } else {
                        pageWriter.lastBreakTop = lastCut;
                        pageWriter.lastBreakHeight = breakHeight;
                    }
                }

                pageWriter.syncPages();

                config.testTermination();

                // Collects the PageCut candidates that findBreaks offers inside the slice.
                ArrayList candidates = new ArrayList();

                // Search the slice from lastCut to lastCut plus the scaled page height for a place
                // to break, collecting the candidates.
                res = rootBox.findBreaks(candidates, lastCut, (int) (ph * boxScale));

                // An incomplete result means content crosses the slice end, so the candidates are
                // sorted by the writer's cutOrder and the first one becomes the next cut.
                if (RenderResult.COMPLETE != res) {
                    Collections.sort(candidates, pageWriter.cutOrder);
                    p = (Canvas.PageCut) candidates.get(0);
                    pageWriter.pageCuts.add(p);
                    pageWriter.syncPages();

                    config.testTermination();

                    p.prepare();
                    applyCut(pageWriter.pageCuts, p);
                    pageWriter.lastCutPosition = p.getPosition();

                    // A candidate at the very top of the page would give an empty page, so it is
                    // replaced by a cut at lastCut plus breakHeight and breakHeight stays a full
                    // page; for example, lastCut 0 and breakHeight 1000 give a cut at 1000.
                    if (p.getPosition() == lastCut) {
                        pageWriter.pageCuts.remove(pageWriter.pageCuts.size() - 1);
                        Canvas.PageCut pp = new Canvas.PageCut(rootBox, true, lastCut + breakHeight);
                        pageWriter.pageCuts.add(pp);
                        applyCut(pageWriter.pageCuts, pp);
                        pageWriter.lastCutPosition = pp.getPosition();
                    } else {
                        // Otherwise the page ends at the candidate; for example, lastCut 2000 and
                        // a candidate at 2750 give a 750 px page.
                        breakHeight = p.getPosition() - lastCut;
                    }
                } else {
                    // Everything fit in the slice: a cut at the slice end is still added while
                    // content lies below it, and breaking stops once the slice reaches the bottom.
                    if (max > (lastCut + breakHeight)) {
                        Canvas.PageCut pp = new Canvas.PageCut(rootBox, true, lastCut + breakHeight);
                        pageWriter.pageCuts.add(pp);
                        applyCut(pageWriter.pageCuts, pp);
                        pageWriter.lastCutPosition = pp.getPosition();
                    } else {
                        break;
                    }
                }
                lastCut += breakHeight;
                pageWriter.setBreaksChanged(true);

                Collections.sort(candidates, pageWriter.cutOrder);
            }
            // pages follow the cuts in position order: a cut found on a page comes before recorded cuts below it
            Collections.sort(pageWriter.pageCuts, pageWriter.cutOrder);
            Collections.reverse(pageWriter.pageCuts);

        } else {

            // Fit-to-page mode: the whole rendered height, plus any extra height, must fit on one
            // page. The height is measured from the laid-out tree unless the caller gives one.
            int documentHeight = config.getHeight(requestedWidth);
            // A height of zero or less from the config means none was given, so the laid-out
            // bottom is used.
            if (documentHeight <= 0) documentHeight = Math.max(rootBox.getContentBottom(), rootBox.getFloatBottom());
            final int renderedHeight = documentHeight + measureExtraHeight(pageWriter, 1, documentHeight);
            final int textDocumentHeight = (int) (sizeInPt.height - marginsInPt.top - marginsInPt.bottom);

            // The scale can only shrink: 720 pt of printable height over 1200 px rendered gives
            // 0.6, which replaces 0.675, while a shorter document keeps its width-based scale.
            if (((float) textDocumentHeight / renderedHeight) < pointsPerPixel)
                pointsPerPixel = ((float) textDocumentHeight) / renderedHeight;
            // the one page holds the whole document at that scale
            pageWriter.setViewHeight(layoutPage(1, 1, null, 0, pageHeightPX, pointsPerPixel, false, false, pageWriter));

            // Recorded cuts are cleared so that the whole document stays on one page.
            if (pageWriter.pageCuts != null)
                pageWriter.pageCuts.clear();

            pageCuts = pageWriter.pageCuts;
            pageNo++;
        }

        pageWriter.syncPages();
        // A cut at the bottom of the root box closes the last page.
        Canvas.PageCut p = new Canvas.PageCut(rootBox, false);

        if (pageCuts != null) {
            if (pageCuts.size() > 0) {
                // When the closing cut lies exactly at lastCut plus lastBreakExtent, the last
                // recorded cut is removed so the two do not both end a page at that position.
                if (p.getPosition() == lastCut + lastBreakExtent) {
                    pageCuts.remove(pageCuts.size() - 1);
                }
            }
        }

        pageWriter.setLastCut(p);

        pageWriter.setBreaksChanged(true);

        pageWriter.finishBreaks();

        pageCuts = pageWriter.pageCuts;

        if (progress != null) progress.setProgress(30, null);  // pages are broken

        config.testTermination();

        RenderLimits.maxPages(documentName);

        Math.max(rootBox.getContentBottom(), rootBox.getFloatBottom());

        // Runs after breaking, so the final pageCuts are in place; the processed map is shared
        // with the writer through setRepeatedContentMap.
        if (document.hasRepeatedContent()) {
            pageWriter.syncPages();

            HashMap processed = new HashMap();
            pageWriter.setRepeatedContentMap(processed);

            document.getRepeatedContent().prepare(pageWriter, processed);

            pageWriter.setExtent((int) repeatedContentRenderer.getWidth());
            repeatedContentRenderer.layout(Node.RenderContext.Special);

            pageWriter.restoreGraphicsState();
            pageWriter.syncPages();

            if (progress != null) progress.setProgress(35, null);  // repeated content for tables is prepared
        }

        // Each floating element is laid out and rendered once here into a watermark object that
        // the pages place later.
        if (floatingElements != null) {
            pageWriter.beginFloatingElements();

            float printableHeight = (sizeInPt.height - marginsInPt.top - marginsInPt.bottom) / pointsPerPixel;
            BlockBox pe;
            for (RenderBox item : floatingElements) {

                pe = (BlockBox) item;
                // The range runs from startPage to the last page number; for example, startPage 1,
                // 4 cuts and offset 0 give pages 1 to 4.
                pe.setPageRange(startPage, startPage + pageWriter.pageCuts.size() - 1 + pageOffset);
                pe.layout(Node.RenderContext.PreferredWidth);

                int x = item.getElement().getAttributes().getInt("left", 0);
                int y = item.getElement().getAttributes().getInt("top", 0);
                float angle = item.getElement().getAttributes().getFloat("angle", 0f);
                float scale = item.getElement().getAttributes().getFloat("scale", 1f);
                float opacity = item.getElement().getAttributes().getFloat("opacity", 1f);
                // The media value is lowercased and searched by substring, so "screen, print" sets
                // both flags and an empty value sets neither.
                String media = item.getElement().getAttributes().getString("media", "").toLowerCase();
                boolean isPrintMedia = (media.indexOf("print") >= 0);
                boolean isScreenMedia = (media.indexOf("screen") >= 0);
                pe.watermark = pageWriter.createWatermark(x, y, sizeInPt, pointsPerPixel, opacity, scale, angle, isPrintMedia, isScreenMedia);

                pageWriter.setFloatingAreaHeight(printableHeight);
                pe.render();
                pageWriter.flushContent();
                pageWriter.endFloatingElement();
            }

        }

        // Page-number text is filled in only now, once the cuts are final; names are collected
        // from the tree only when some reference is by name.
        if (pageWriter.pageReferenceLines != null) {
            HashMap names = new HashMap();
            if (pageWriter.hasNamedReferences()) rootBox.collectNames(names);
            for (LineBox lb : pageWriter.pageReferenceLines) {
                for (TextRender tr : lb.getTextChildren()) {
                    String name = tr.getOfValue();
                    // A reference without an "of" value shows the last page number; a named one
                    // shows its target's page, and a negative result from resolveReference skips
                    // that text.
                    if (name == null) {
                        tr.renderNumber(pageWriter, startPage + pageWriter.pageCuts.size() - 1 + pageOffset);
                    } else {
                        int n = resolveReference(pageWriter, names, name);
                        if (n >= 0) {
                            tr.renderNumber(pageWriter, resolvePageNumber(pageWriter, n));
                        }
                    }
                }
                // Line offsets are recomputed after the numbers are rendered into the line's text.
                lb.updateOffsets();
            }
        }

        // pageLimit caps both the number of pages reported to the progress listener and the number
        // drawn below.
        int pageLimit = RenderLimits.maxPages(documentName);
        if (progress != null) progress.setTotalPages(Math.min(pageLimit, pageWriter.pageCuts.size()));

        int lastPage = Integer.MAX_VALUE;

        // Trailing blank pages are trimmed unless the document property equals "true" in any
        // letter case.
        if (!"true".equalsIgnoreCase(document.getProperty("melvatro.keep.trailing.blank.pages")))
            lastPage = findLastContentPage(config, pointsPerPixel, pageWriter, pageHeightPX, 1, 0, pageLimit);

        pageCount = Math.min(pageWriter.pageCuts.size(), lastPage);
        // Trailing page boxes can push pageCount past the number of cuts; those extra pages have
        // no cut of their own.
        if (trailingPages != null) {
            RenderBox lastItem = trailingPages.get(trailingPages.size() - 1);
            pageCount = Math.max(pageCount, lastItem.getLastPage());
        }
        boolean doTransparency = document.useTransparency();

        int currPage = 1;
        int prevBot = 0;

        float sc = 1;

        boolean currMarginLess = false;
        boolean pageNumbersSet = false;

        PageSize currPageSize = null;

        for (int i = 0; i < pageCount; i++) {
            p = i < pageWriter.pageCuts.size() ? pageWriter.pageCuts.get(i) : null;
            // A page without a cut reaches one view height past the previous bottom; for example,
            // prevBot 3000 and a view height of 972 give 3972.
            int currBot = p != null ? p.getPosition() : prevBot + (int) pageWriter.getViewHeight();

            // A page size taken from an earlier cut overrides the configured size until a reset
            // cut clears it.
            final PageSize currPageSizeInPt = (currPageSize != null) ? currPageSize : getPageSize(currPage, pageCount);
            final PageMargins currMarginsInPt = getPageMargins(currPage, pageCount);
            final RenderBox background = getBackground(currPage, pageCount, currBot, pageHeightPX);
            final RenderBox header = getHeader(currPage, pageCount, currBot, pageHeightPX);
            final RenderBox footer = getFooter(currPage, pageCount, currBot, pageHeightPX);
            final RenderBox sidebar = getSidebar();
            final List sideItems = getSideItems(currPage, pageWriter, sidebar, currBot - prevBot, headerHeight(header), footerHeight(footer));
            final int sideItemsHeight = measureSideHeight(pageWriter, sidebar, sideItems);

            final int currPageHeight = measurePageHeight(currPage, pageCount, currPageSizeInPt, prevBot, pageHeightPX, pointsPerPixel, currMarginLess, pageWriter);

            // The extent is stretched by sc, the scale a cut box set for this page; sc is 1 on
            // ordinary pages.
            pageWriter.setScaledExtent(currPageHeight * sc);

            // Dividing by sc shrinks a tall cut box onto the page, for example 0.675 / 1.5 = 0.45;
            // the slice height is currBot minus prevBot, and header, footer and side heights are
            // zero on marginless pages.
            pageWriter.startPage(   // document pages start from "1"
                    i + 1,
                    currPageSizeInPt,
                    this,
                    pointsPerPixel / sc,
                    prevBot,
                    currBot - prevBot,
                    (currMarginLess) ? 0 : ((header == null) ? 0 : header.getHeight() * sc),
                    (currMarginLess) ? 0 : ((footer == null) ? 0 : footer.getHeight() * sc),
                    (currMarginLess) ? 0 : sideItemsHeight
            );

            // The label is set only with the first page, because pageNumbersSet stays true
            // afterwards.
            if (!pageNumbersSet) {
                pageWriter.setPageLabel(pageLabel);
                pageNumbersSet = true;
            }

            pageWriter.setContentBox(rootBox.getContent());

            final float normalViewHeight = pageWriter.getViewHeight();
            // The background covers the whole sheet height in pixels plus one rather than the view
            // height; the normal view height is restored right after it.
            pageWriter.setViewHeight((currPageSizeInPt.height / pointsPerPixel) + 1);

            final float printableHeight = ((currPageSizeInPt.height - currMarginsInPt.top - currMarginsInPt.bottom) / pointsPerPixel);

            //----------------- background -------------
            if (background != null) {
                if (doTransparency)
                    pageWriter.beginTransparencyGroup(
                            null,
                            (currPageSizeInPt.width / pointsPerPixel) + 1,
                            printableHeight,
                            null,
                            "page background"
                    );
                // Moving to prevBot lines the background box up with this page's slice of the
                // document.
                pageWriter.translate(new Point(0, prevBot));
                pageWriter.setScaledExtent((currPageSizeInPt.width / pointsPerPixel) + 1);
                // Background, header and footer get this page's number as the start of their
                // range; for example, startPage 1 on page 3 gives 3.
                pageWriter.beginBackground();
                ((BlockBox) background).setPageRange(startPage + currPage - 1, startPage + pageCount - 1 + pageOffset);
                ((BlockBox) background).layout(Node.RenderContext.Special);
                ((BlockBox) background).render();
                pageWriter.flushContent();
                pageWriter.restoreGraphicsState();
                pageWriter.resetTranslation();
                if (doTransparency)
                    pageWriter.endTransparencyGroup();
            }
            pageWriter.setViewHeight(normalViewHeight);

            pageWriter.beginPageContent();

            if (currMarginLess) {
                pageWriter.translate(new Point((sc * ((sideItemsHeight + (footer == null ? 0 : footer.getHeight())))), 0));
            } else {
                // the content starts below the header and is clipped to its slice of the page
                pageWriter.concatTransform(AffineTransform.getTranslateInstance(0, headerHeight(header)));
                pageWriter.clipShape(new Rectangle(0, 0, (int) (currPageSizeInPt.width / pointsPerPixel), currBot - prevBot));
            }

            config.testTermination();

            // The whole root box is rendered on each page; on pages with margins, the transform
            // and clip set above limit it to this page's slice.
            rootBox.render();

            config.testTermination();

            if (currMarginLess) pageWriter.resetTranslation();

            pageWriter.flushContent();
            pageWriter.restoreGraphicsState();

            // Restores the unscaled extent before the margin boxes are drawn.
            pageWriter.setExtent(currPageHeight);

            final float savedScale = pointsPerPixel;
            final float pixelScale = pageWriter.getPixelScale();

            //-----------------  header, footer and side items ----------------
            pageWriter.setPixelScale(pixelScale);

            pageWriter.setPageContentHeight(printableHeight);

            final float savedViewHeight = pageWriter.getViewHeight();

            if (header != null) {

                if (doTransparency)
                    pageWriter.beginTransparencyGroup(
                            null,
                            currPageSizeInPt.width / pixelScale,
                            header.getHeight(),
                            null,
                            "page header"
                    );
                // The header is drawn at this page's slice offset, outside the content clip, which
                // the restore above has ended.
                pageWriter.translate(new Point(0, prevBot));
                ((BlockBox) header).setPageRange(startPage + currPage - 1, startPage + pageCount - 1 + pageOffset);
                ((BlockBox) header).layout(Node.RenderContext.Special);
                ((BlockBox) header).render();
                pageWriter.resetTranslation();
                if (doTransparency)
                    pageWriter.endTransparencyGroup();
            }

            float bottomOffset = 0;

            if (footer != null) {

                // bottomOffset starts at the footer height, so side items stack above the footer.
                bottomOffset = footer.getHeight();

                if (doTransparency)
                    pageWriter.beginTransparencyGroup(
                            null,
                            currPageSizeInPt.width / pixelScale,
                            bottomOffset,
                            null,
                            "page footer"
                    );

                // The footer sits at the bottom of the printable area: prevBot 0, a printable
                // height of 972 and a 60 px footer place it at 913.
                pageWriter.translate(new Point(0, prevBot + printableHeight - bottomOffset + 1));
                ((BlockBox) footer).setPageRange(startPage + currPage - 1, startPage + pageCount - 1 + pageOffset);
                ((BlockBox) footer).layout(Node.RenderContext.Special);
                ((BlockBox) footer).render();
                pageWriter.resetTranslation();
                if (doTransparency)
                    pageWriter.endTransparencyGroup();
            }

            pageWriter.setViewHeight(savedViewHeight);

            if ((sideItems != null) && !sideItems.isEmpty()) {
                // Side items stack upward from the footer, last item lowest: with a 60 px footer
                // and items of 30 and 20 px, the 20 px item starts 80 px and the 30 px item 110 px
                // above the printable bottom, and the sidebar goes above them all.
                for (int j = sideItems.size() - 1; j >= 0; j--) {
                    BlockBox sideItem = (BlockBox) sideItems.get(j);
                    bottomOffset += sideItem.getHeight();
                    pageWriter.translate(new Point(rootBox.bounds.getLeft(), prevBot + printableHeight - bottomOffset));
                    sideItem.render();
                    pageWriter.resetTranslation();
                }
                if (sidebar != null) {
                    bottomOffset += sidebar.getHeight();
                    pageWriter.translate(new Point(rootBox.bounds.getLeft(), prevBot + printableHeight - bottomOffset));
                    ((BlockBox) sidebar).render();
                    pageWriter.resetTranslation();
                }
            }

            // pointsPerPixel is restored after header and footer drawing changed the pixel scale, so the
            // next page starts from the base scale.
            pointsPerPixel = savedScale;
            pageWriter.setPixelScale(pointsPerPixel);

            pageWriter.restoreGraphicsState();

            boolean demo = false;

            // Watermarks whose first child carries melvatro-pdfa-watermark are drawn only under
            // pdfa or pdfua conformance when the license is missing or does not allow that level;
            // unmarked watermarks are always drawn.
            List<RenderBox> bkgs = getWatermarks(currPage, pageCount, currBot, pageHeightPX);
            for (RenderBox item : bkgs) {
                boolean drawn = false;
                boolean pdfaWatermark = (item.getElement().getChildCount() > 0) &&
                        (item.getElement().getChild(0).getAttributes().get("melvatro-pdfa-watermark") != null);
                String object = item.getElement().getText();
                if ("pdfa".equals(conformance) && (document.getLicense() == null || !document.getLicense().allowsPdfA())
                        && pdfaWatermark) {
                    pageWriter.placeWatermark(((BlockBox) item).watermark, currMarginLess, object);
                    drawn = true;
                }
                if ("pdfua".equals(conformance) && (document.getLicense() == null || !document.getLicense().allowsPdfUa())
                        && pdfaWatermark) {
                    pageWriter.placeWatermark(((BlockBox) item).watermark, currMarginLess, object);
                    drawn = true;
                }
                if (!drawn && !pdfaWatermark) {
                    pageWriter.placeWatermark(((BlockBox) item).watermark, currMarginLess, object);
                }
                // demo becomes true when any watermark text contains DEMO or EVALUATION together
                // with MELVATRO.
                demo |= (object.contains("DEMO") | object.contains("EVALUATION")) && object.contains("MELVATRO");
            }

            // Without such a watermark, and with no license or an evaluation license, a message is
            // printed to standard error for this page.
            if (!demo && (document.getLicense() == null || document.getLicense().evaluation)) {
                System.err.println("ERROR: Corrupted MELVATRO library in use!");
            }

            pageWriter.flushContent();

            // This page's bottom becomes the next page's top.
            prevBot = currBot;

            currPage++;

            if (progress != null) progress.setProgress(40, ("" + (i + 1)) + " of " + pageWriter.pageCuts.size());

            // Stops at the page limit even when more pages were counted.
            if ((i + 1) >= pageLimit) break;

            // The cut that ended this page sets the next page's state: a reset clears marginless
            // mode, page size and sc; otherwise marginless mode and page size carry forward and a
            // cut box height gives a new sc.
            if (p != null) {
                if (p.reset) {
                    pageWriter.clearMarginless();
                    currMarginLess = false;
                    currPageSize = null;
                    sc = 1f;
                } else {
                    if (p.marginless) {
                        currMarginLess = true;
                        pageWriter.setMarginless();
                    }
                    if (p.pageSize != null) {
                        currPageSize = p.pageSize;
                    }
                    if (p.box != null && p.box.measureHeight(1, (p.source == null) ? null : p.source.getStyle()) > 0) {
                        // sc is the box height over this page height; for example, a 1944 px box
                        // on a 972 px page gives 2.
                        int h = measurePageHeight(currPage, pageCount, p.pageSize, prevBot, pageHeightPX, pageWriter.getPixelScale(), currMarginLess, pageWriter);
                        if (h > 0) sc = p.box.measureHeight(1, (p.source == null) ? null : p.source.getStyle()) / h;
                    }
                }
            }
        }

        pageCuts.remove(pageCuts.size() - 1);

        if (properties != null) {
            for (String key : properties.keySet()) {
                pageWriter.addMetadata(key, properties.get(key));
            }
        }

        if (progress != null) progress.setProgress(45, null); // PDF document composed

        // The composed document goes to the stream in this one call.
        pageWriter.write(to);

        if (progress != null) progress.setProgress(50, null);  // rendering done

        return RenderResult.COMPLETE;
    }

    /**
     * Lays out the pages without drawing them and returns the 1-based number of the last page that is not blank.
     */
    public int findLastContentPage(final MELVATRO config, float pointsPerPixel, PageWriter pageWriter, int pageHeightPX,
                                   int currPage, int prevBot, int maxPages)
            throws IOException, ForcedTerminationException {
        // Replays render's page loop with the same rules for marginless mode, page size and sc,
        // but opens pages instead of starting them and tests for blankness instead of rendering;
        // one flag is stored per page.
        ArrayList<Boolean> blankPages = new ArrayList<Boolean>();

        float sc = 1;
        boolean currMarginLess = false;

        PageSize currPageSize = null;
        Canvas.PageCut p;
        // Walks the cuts in order, stopping after maxPages pages.
        for (int i = 0; i < pageWriter.pageCuts.size(); i++) {
            p = pageWriter.pageCuts.get(i);
            int currBot = p.getPosition();

            // Both the page number and the page count passed here are currPage.
            final PageSize currPageSizeInPt = (currPageSize != null) ? currPageSize : getPageSize(currPage, currPage);
            final PageMargins currMarginsInPt = getPageMargins(currPage, currPage);
            final RenderBox header = getHeader(currPage, currPage, currBot, pageHeightPX);
            final RenderBox footer = getFooter(currPage, currPage, currBot, pageHeightPX);
            final RenderBox sidebar = getSidebar();
            final List sideItems = getSideItems(currPage, pageWriter, sidebar, currBot - prevBot, headerHeight(header), footerHeight(footer));
            final int sideItemsHeight = measureSideHeight(pageWriter, sidebar, sideItems);
            final int currPageHeight = measurePageHeight(currPage, currPage, currPageSizeInPt, prevBot, pageHeightPX, pointsPerPixel, currMarginLess, pageWriter);
            pageWriter.setScaledExtent(currPageHeight * sc);
            pageWriter.openPage(   // document pages start from "1"
                    i + 1,
                    currPageSizeInPt,
                    this,
                    pointsPerPixel / sc,
                    prevBot,
                    currBot - prevBot,
                    (currMarginLess) ? 0 : ((header == null) ? 0 : header.getHeight() * sc),
                    (currMarginLess) ? 0 : ((footer == null) ? 0 : footer.getHeight() * sc),
                    (currMarginLess) ? 0 : sideItemsHeight
            );
            float savedViewHeight = pageWriter.getViewHeight();
            pageWriter.setViewHeight((currPageSizeInPt.height - currMarginsInPt.top - currMarginsInPt.bottom) / pointsPerPixel);
            float printableHeight = (currPageSizeInPt.height - currMarginsInPt.top - currMarginsInPt.bottom) / pointsPerPixel;
            pageWriter.setViewHeight(savedViewHeight);

            if (currMarginLess) {
                pageWriter.translate(new Point((sc * ((sideItemsHeight + (footer == null ? 0 : footer.getHeight())))), 0));
            }

            config.testTermination();
            // A page counts as blank only if the root box and, when side items exist, every side
            // item and the sidebar are blank too.
            boolean blank = rootBox.isBlank();

            config.testTermination();

            if (currMarginLess) {
                pageWriter.resetTranslation();
            }

            pageWriter.restoreGraphicsState();

            pageWriter.setExtent(currPageHeight);

            float savedScale = pointsPerPixel;
            pageWriter.setPixelScale(pageWriter.getPixelScale());

            if ((sideItems != null) && !sideItems.isEmpty()) {
                for (int j = sideItems.size() - 1; j >= 0; j--) {
                    BlockBox sideItem = (BlockBox) sideItems.get(j);
                    pageWriter.translate(new Point(rootBox.bounds.getLeft(), prevBot + printableHeight));
                    blank &= sideItem.isBlank();
                    pageWriter.resetTranslation();
                }
                if (sidebar != null) {
                    pageWriter.translate(new Point(rootBox.bounds.getLeft(), prevBot + printableHeight));
                    blank &= ((BlockBox) sidebar).isBlank();
                    pageWriter.resetTranslation();
                }
            }

            pointsPerPixel = savedScale;
            pageWriter.setPixelScale(pointsPerPixel);
            pageWriter.restoreGraphicsState();
            pageWriter.flushContent();
            blankPages.add(new Boolean(blank));
            prevBot = currBot;
            currPage++;

            if ((i + 1) >= maxPages) break;

            if (p != null) {
                if (p.reset) {
                    pageWriter.clearMarginless();
                    currMarginLess = false;
                    currPageSize = null;
                    sc = 1f;
                } else {
                    if (p.marginless) {
                        pageWriter.setMarginless();
                        currMarginLess = true;
                    }
                    if (p.pageSize != null) {
                        currPageSize = p.pageSize;
                    }
                    if (p.box != null) {
                        if (p.box.measureHeight(1, (p.source == null) ? null : p.source.getStyle()) > 0) {
                            int h = measurePageHeight(currPage, pageCount, p.pageSize, prevBot, pageHeightPX, pageWriter.getPixelScale(), currMarginLess, pageWriter);
                            if (h > 0) sc = p.box.measureHeight(1, (p.source == null) ? null : p.source.getStyle()) / h;
                        }
                    }
                }
            }
        }

        pageWriter.syncPages();

        // Searches from the end for the last page with content: blank, content, blank, blank
        // returns 2, and all blank or no cuts returns 1.
        for (int i = blankPages.size() - 1; i >= 0; i--) {
            Boolean b = blankPages.get(i);
            if (!b.booleanValue()) {
                return i + 1;
            }
        }
        return 1;
    }

    public void setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

}
