/*
 * Renders an HTML document as a series of page images, either kept in pageImages or written as PNG
 * files into an output directory. render first lays the whole document out once, sizing the image
 * from the first page's size and margins, then re-lays it out until no wider width is required. It
 * then walks the content in page-height steps, recording a PageCut for each page break in the
 * render context. countPages measures those cuts to drop trailing blank pages. Finally, each page
 * is drawn with caption, body, header, footer, side items and watermarks, and then stored. The
 * render context and the shared cut list carry state between all of these stages.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.elements.RootElement;
import com.melvatro.html.doc.render.BlockBox;
import com.melvatro.html.doc.render.LineBox;
import com.melvatro.html.doc.render.Node;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.TextRender;
import com.melvatro.html.doc.render.to.Canvas.PageCut;
import com.melvatro.html.doc.util.Point;
import com.melvatro.util.PageRangeUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

/**
 * Renders a document into page images, kept in memory or written as PNG files.
 */
public class MultiPageRenderer extends DocumentRenderer {

  /**
   * Allocated only by the directory-less constructor or by the second constructor when singlePage
   * is false; selected page images are appended in page order.
   */
  public Vector<BufferedImage> pageImages;

  /**
   * When true, render stops after layout and cut preparation, and no page images are produced.
   */
  boolean singlePage;
  /**
   * Null means images are kept in memory; otherwise each selected page is written here.
   */
  private File outputDir;
  private String fileBaseName;

  /**
   * Only assigned in single-page mode, where it receives the content end offset rather than a
   * number of pages.
   */
  public int pageCount;
  /**
   * Handed unchanged to the RenderContext2 created in render.
   */
  private Map resources;

  /**
   * singlePage stays false here, so this constructor always paginates. pageImages exists only when
   * dir is null.
   */
  public MultiPageRenderer(int first, int maxPages, String pageRange, File dir, String baseName, Map resources, Vector<StatusMessage> messages) {
    this.maxPages = maxPages;
    this.first = first;
    this.pageRange = pageRange;

    outputDir = dir;
    fileBaseName = baseName;

    if (dir == null) {
      pageImages = new Vector<BufferedImage>();
    }
    statusMessages = messages;

    this.resources = resources;
  }

  /**
   * No output directory is set, so any pages produced go to pageImages.
   */
  public MultiPageRenderer(int first, int maxPages, boolean singlePage) {
    this.maxPages = maxPages;
    this.first = first;
    this.singlePage = singlePage;

    if (!singlePage) pageImages = new Vector<BufferedImage>();
  }

  /** Page images have no margins unless some were given: the shared default margins count as zero. */
  @Override
  public PageMargins getPageMargins(int page, int pageCount) {
    PageMargins pm = super.getPageMargins(page, pageCount);
    // The comparison is by reference, so margins equal in value to the default but held in a
    // separate object are kept as given.
    return pm == PageMargins.DEFAULT_PAGE_MARGINS ? new PageMargins(0f, 0f, 0f, 0f) : pm;
  }

  @Override
  public RenderResult render(HtmlDocument doc, MELVATRO melvatro, int viewportWidth, OutputStream data) throws IOException {
    RootElement html = doc.getRootElement();

    // The first page's size and margins fix the image size used for the initial whole-document
    // layout.
    PageSize pageSize = pageSize(1, 1);
    PageMargins pm = pageMargins(1, 1);

    if (pm == PageMargins.DEFAULT_PAGE_MARGINS)
      pm = new PageMargins(0f, 0f, 0f, 0f);

    float contentWidth = pageSize.width - pm.left - pm.right;
    float contentHeight = pageSize.height - pm.top - pm.bottom;

    float scale;
    int imageWidth, imageHeight;

    // Termination checkpoint; the same call recurs between each long step below.
    melvatro.testTermination();

    // firstly, render whole document to determine exact dimension;
    // a non-positive viewport width means the page content width is used
    if (viewportWidth <= 0) {
      scale = 1;
      // With no viewport width, the content width is scaled by the factor 1.35 and rounded: a
      // content width of 500 gives (int)(675 + 0.5) = 675.
      imageWidth = (int) (contentWidth * 1.35f + 0.5f);
      imageHeight = (int) (contentHeight * 1.35f + 0.5f);
    } else {
      // The scale maps the content width onto the viewport. For a 600 by 800 page with no margins
      // and viewport 1000, scale = 1000 / 810 ≈ 1.235, and imageHeight = 800/600 × 1000 + 0.5 →
      // 1333.
      scale = viewportWidth / (contentWidth * 1.35f);
      imageHeight = (int) (pageSize.height / pageSize.width * (viewportWidth / 1.35f) * 1.35f + 0.5f);
      imageWidth = viewportWidth;
    }

    // The context is created with the initial image size and receives every option below before
    // the root layout runs.
    RenderContext2 ctx = new RenderContext2(melvatro, this, imageWidth, imageHeight, first, resources, singlePage, statusMessages);

    doc.setRenderContext(ctx);
    ctx.setFirstPageNumber(firstPageNumber);
    ctx.setPageOptions(pageOptions);
    ctx.setStyleOptions(styleOptions);
    ctx.setFirstPageNumber(firstPageNumber);
    ctx.setProgressMonitor(progressMonitor);
    ctx.setRenderOptions(renderOptions);
    ctx.setOutlineEnabled(doc.hasOutline());
    ctx.paginated = !singlePage;
    ctx.setRenderSettings(doc.getRenderSettings());

    // Builds and lays out the root render box for the whole document; later passes reuse it.
    rootBox = (RenderBox) layoutRoot(html, false, null, null, new RenderBoxBuilder(), ctx, doc);

    melvatro.testTermination();

    if (progressMonitor != null) progressMonitor.report(15, null);

    int renderHeight = rootBox.getHeight();
    // The ratio passed in converts image pixels back through both scale and the factor 1.35.
    int pageHeight = computePageHeight(1, 1, null, 0, renderHeight, 1.0f / (scale * 1.35f), false, false, ctx);
    ctx.setPageHeight(pageHeight);

    // Each non-DONE result reports a required width. The layout is reset and repeated at that
    // width until a pass finishes with DONE.
    for (RenderResult res = rootBox.layout(Node.RenderContext.PreferredWidth); RenderResult.DONE != res; res = rootBox.layout(Node.RenderContext.PreferredWidth)) {
      melvatro.testTermination();
      if (progressMonitor != null) progressMonitor.report(20, null);

      rootBox.resetLayout();
      int requiredWidth = (int) res.requiredWidth;
      ctx.widthChanged = true;
      ctx.setWidth(requiredWidth);
    }

    ctx.setLayoutDone(true);

    if (progressMonitor != null) progressMonitor.report(25, null);

    // Cuts already recorded during layout are prepared and applied in list order, and
    // lastCutOffset tracks the most recent one.
    for (PageCut o : ctx.pageCuts) {
      ctx.resetState();
      melvatro.testTermination();
      o.prepare();
      applyCut(ctx.pageCuts, o);
      ctx.lastCutOffset = o.getOffset();
    }

    // The field now refers to the same list object as ctx.pageCuts, so later additions and
    // removals through either name affect both.
    pageCuts = ctx.pageCuts;

    // The content end is the larger of the root's resolved outer height and its content extent.
    int contentEndOffset = Math.max(rootBox.getOuterResolvedHeight(), rootBox.getContentExtent());

    if (singlePage) {
      pageCount = contentEndOffset;
      return RenderResult.DONE;
    }
    preparePages();

    int pageNumber = 0;
    int contentStartOffset = 0;
    int pageContentHeight = 0;

    while (contentStartOffset <= contentEndOffset) {
      melvatro.testTermination();

      pageNumber++;
      // If a cut for this page is already known, its offset is used. Otherwise a full content
      // height from the current start is assumed, or the content end when it comes first.
      int contentIntendedSize = contentStartOffset + computeMaxBreak(contentStartOffset, pageNumber, ctx.pageContentHeight);

      // Zero is passed as the page count while cuts are being found; only the page number varies.
      pageSize = pageSize(pageNumber, 0);
      pm = pageMargins(pageNumber, 0);

      ctx.pageSize = pageSize;
      ctx.pageMargins = pm;

      contentWidth = pageSize.width - pm.left - pm.right;

      // Width only, without rounding: content width 500 at scale 1 gives (int)675.0 = 675.
      imageWidth = (int) (contentWidth * scale * 1.35f);

      ctx.setWidth(imageWidth);

      BlockBox header = (BlockBox) getHeader(pageNumber, totalPages, contentIntendedSize, renderHeight);
      BlockBox footer = (BlockBox) getFooter(pageNumber, totalPages, contentIntendedSize, renderHeight);
      BlockBox sidebar = (BlockBox) getPeelBox();

      int pageHeaderHeight = headerHeight(header);
      int pageFooterHeight = footerHeight(footer);
      int sideItemsHeight = peelsHeight(ctx, sidebar, getPeels(pageNumber, ctx, sidebar, contentIntendedSize - contentStartOffset, pageHeaderHeight, pageFooterHeight));

      // This is the height left for body content once the header, footer and side items are taken off.
      int pageActualPageHeight = ctx.pageContentHeight - pageHeaderHeight - pageFooterHeight - sideItemsHeight;

      ctx.setWidth(imageWidth);

      // fittedHeight is how much body content fits from contentStartOffset. pageContentHeight
      // keeps the adjusted value for the final-cut test after the loop.
      int fittedHeight = fitContentHeight(contentStartOffset, pageNumber, pageActualPageHeight);
      pageContentHeight = adjustContentHeight(ctx, pageNumber, 0, contentStartOffset, renderHeight, fittedHeight);

      // A page that is not filled advances the start by the fitted height without recording a cut.
      if (fittedHeight < pageActualPageHeight) {
        contentStartOffset += fittedHeight;
        continue;
      }
      // The cut window for findCuts is stored in the context before the search runs.
      ctx.cutStart = contentStartOffset;
      ctx.cutHeight = fittedHeight;
      ctx.resetState();

      List<PageCut> cuts = new ArrayList<PageCut>();
      // DONE means no break was found inside the window; otherwise the candidate cuts are sorted
      // and the first one is used.
      RenderResult breakResult = rootBox.findCuts(cuts, contentStartOffset, fittedHeight);
      if (RenderResult.DONE != breakResult) {
        Collections.sort(cuts, ctx.cutComparator);
        PageCut cut = cuts.get(0);
        ctx.pageCuts.add(cut);

        ctx.resetState();

        melvatro.testTermination();
        cut.prepare();
        applyCut(ctx.pageCuts, cut);
        ctx.lastCutOffset = cut.getOffset();

        if (cut.getOffset() == contentStartOffset) {//to avoid infinite fault page creation
          ctx.pageCuts.remove(ctx.pageCuts.size() - 1);
          cut = new PageCut(rootBox, true, contentStartOffset + fittedHeight);
          ctx.pageCuts.add(cut);

          applyCut(ctx.pageCuts, cut);
          ctx.lastCutOffset = cut.getOffset();
        } else
          fittedHeight = cut.getOffset() - contentStartOffset;
      } else if (contentEndOffset > contentStartOffset + fittedHeight) {
        // No break was found, yet content remains past the window, so a cut is forced exactly at
        // the window end.
        PageCut cut = new PageCut(rootBox, true, contentStartOffset + fittedHeight);
        ctx.pageCuts.add(cut);

        applyCut(ctx.pageCuts, cut);
        ctx.lastCutOffset = cut.getOffset();
      } else
        break;

      contentStartOffset += fittedHeight;
      // the cuts applied so far may have moved content down
      contentEndOffset = Math.max(rootBox.getOuterResolvedHeight(), rootBox.getContentExtent());
    }
    // pages follow the cuts in position order: a cut found on a page comes before recorded cuts below it
    Collections.sort(ctx.pageCuts, ctx.cutComparator);
    Collections.reverse(ctx.pageCuts);

    ctx.resetState();
    // The final cut is built with the false flag after the context is reset. It is compared with
    // the end of the last paginated page before being set as the final cut.
    PageCut cut = new PageCut(rootBox, false);
    // erase the last cut when it falls exactly on the content end
    if (pageCuts != null && pageCuts.size() > 0 && cut.getOffset() == contentStartOffset + pageContentHeight) pageCuts.remove(pageCuts.size() - 1);

    ctx.setFinalCut(cut);

    ctx.setLayoutDone(true);

    ctx.finishPagination();

    if (progressMonitor != null) progressMonitor.report(30, null);

    PageRangeUtil.getLastPage(pageRange);

    int pageHeight1 = 0;
    int contentExtent = Math.max(rootBox.getOuterResolvedHeight(), rootBox.getContentExtent());

    if (pageHeight == 0) pageHeight1 = contentExtent;

    // The outline is built into a fresh destinations map, then laid out in the Special context and
    // committed, with state reset before and after.
    if (doc.hasOutline()) {
      melvatro.testTermination();
      ctx.resetState();
      Map destinations = new HashMap();
      ctx.setDestinations(destinations);
      doc.getOutline().build(ctx, destinations);
      ctx.setWidth(outlineBox.getWidth());
      outlineBox.layout(Node.RenderContext.Special);
      ctx.commit();
      ctx.resetState();
      if (progressMonitor != null) progressMonitor.report(35, null);
    }

    // Deferred boxes are laid out only after pagination and the outline are complete.
    if (deferredBoxes != null) {
      for (RenderBox box : deferredBoxes)
        ((BlockBox) box).layout(Node.RenderContext.PreferredWidth);
    }

    // remove existing "*.png" files with the same base name
    if (outputDir != null) {
      // Matching is by prefix, so a base name of doc clears doc.png and doc_2.png, as written
      // below, and also any other .png whose name starts with doc.
      for (File f : outputDir.listFiles()) {
        if (f.getName().startsWith(fileBaseName)
            && f.getName().endsWith(".png")
            && !f.isDirectory())
          f.delete();
      }
    }

    // Page-reference text is filled in now that the cuts are known. Text without a destination
    // gets the last page number: with firstPageNumber 1 and 5 cuts, that is 5.
    if (ctx.pageReferenceLines != null) {
      Map destinations = new HashMap();

      if (ctx.needsDestinations()) rootBox.collectDestinations(destinations);

      for (LineBox lb  : ctx.pageReferenceLines) {
        for (TextRender tr : lb.getTextChildren()) {
          String destination = tr.getOfValue();
          if (destination == null) {
            tr.renderNumber(ctx, firstPageNumber + ctx.pageCuts.size() - 1);
            continue;
          }

          // A negative page means the destination was not found, and that text is left unchanged.
          int pageTo = findDestinationPage(ctx, destinations, destination);
          if (pageTo < 0) continue;
          tr.renderNumber(ctx, toPageNumber(ctx, pageTo));
        }
        // Offsets are recomputed after the numbers are written into the line's text children.
        lb.updateOffsets();
      }
    }
    int lastPageToPrint = PageRangeUtil.getLastPage(pageRange);

    int promisedPageCount = Integer.MAX_VALUE; // no limit unless trailing blank pages are dropped
    // Unless the document property is "true", the page count is trimmed to the last non-blank page
    // found by countPages.
    if (!"true".equalsIgnoreCase(doc.getProperty("melvatro.keep.trailing.blank.pages"))) {
      promisedPageCount = countPages(doc, melvatro, scale, ctx, renderHeight, ctx.pageCuts.size());
    }
    // With 6 cuts whose last two pages are blank, countPages returns 4, so totalPages is 4.
    totalPages = Math.min(ctx.pageCuts.size(), promisedPageCount);
    if (pageBoxes != null) {
      // the last page box may extend the page count
      RenderBox lastBox = pageBoxes.get(pageBoxes.size() - 1);
      totalPages = Math.max(totalPages, lastBox.getLastPage());
    }
    // pageIndex is 0-based and deviceIdx is the 1-based page number. pageTop is the content offset
    // where the current page starts.
    for (int pageIndex = 0, pageTop = 0, deviceIdx = 1; pageIndex < totalPages; pageIndex ++, deviceIdx++) {
      melvatro.testTermination();

      // When pages outnumber cuts, which is possible after page boxes raise totalPages, the page
      // spans one full content height from pageTop.
      if (ctx.pageCuts.size() < pageIndex + 1)
        contentEndOffset = pageTop + ctx.pageContentHeight;
      else {
        PageCut o = ctx.pageCuts.get(pageIndex);
        contentEndOffset = o.getOffset();
      }

      pageSize = pageSize(deviceIdx, totalPages);
      pm = pageMargins(deviceIdx, totalPages);

      ctx.pageSize = pageSize;
      ctx.pageMargins = pm;

      BlockBox pageCaption = (BlockBox) getPageCaption(deviceIdx, totalPages, contentEndOffset, renderHeight);
      BlockBox header = (BlockBox) getHeader(deviceIdx, totalPages, contentEndOffset, renderHeight);
      BlockBox footer = (BlockBox) getFooter(deviceIdx, totalPages, contentEndOffset, renderHeight);
      BlockBox sidebar = (BlockBox) getPeelBox();

      List sideItems;
      int viewHeight = contentEndOffset - pageTop;
      int pageHeaderHeight = headerHeight(header);
      int pageFooterHeight = footerHeight(footer);
      sideItems = getPeels(deviceIdx, ctx, sidebar, viewHeight, pageHeaderHeight, pageFooterHeight);
      int sideItemsHeight = peelsHeight(ctx, sidebar, sideItems);
      // EXACT height calculation, including half pixels.
      imageHeight = (int) ((pageSize.height - pm.top - pm.bottom) * scale * 1.35f + 0.5f) - pageHeaderHeight - pageFooterHeight - sideItemsHeight;

      // width for the final rendering
      imageWidth = (int) ((pageSize.width - pm.left - pm.right) * scale * 1.35f);

      // The context width is set to this page's content width before the page starts.
      ctx.setWidth(imageWidth);

      // set up the page in the render context
      ctx.startPage(pageIndex + 1, null, this, scale, pageTop, Math.min(imageHeight, viewHeight),
          (header == null ? 0 : header.getHeight()),
          (footer == null ? 0 : footer.getHeight()),
          sideItemsHeight);


      // render page caption
      float savedPageHeight = ctx.getPageHeight();
      // The full page height is in effect only while the caption is drawn, and is restored right
      // after.
      ctx.setPageHeight(pageSize.height * scale * 1.35f);
      float pageActualHeight = (pageSize.height - pm.top - pm.bottom) * scale * 1.35f;
      if (pageCaption != null) {
        ctx.setOrigin(new Point(0.0f, pageTop));
        // The caption is laid out across the whole page width, not just the content width,
        // starting at this page's content offset.
        ctx.setWidth(pageSize.width * scale * 1.35f);
        ctx.setViewHeight(pageActualHeight);

        pageCaption.setPageNumbers(firstPageNumber + deviceIdx - 1, firstPageNumber  + totalPages - 1);
        pageCaption.layout(Node.RenderContext.Special);
        pageCaption.render();

        ctx.composePage();
        ctx.commit();
        ctx.restore();

      }
      ctx.setPageHeight(savedPageHeight);
      // render content
      rootBox.render();

      // Header and footer are placed within the page's height after margins, not the cut-based
      // view height.
      ctx.setViewHeight(pageActualHeight);

      // render HEADER
      if (header != null) {
        ctx.setOrigin(new Point(0.0f, pageTop));
        header.setPageNumbers(firstPageNumber + deviceIdx - 1, firstPageNumber  + totalPages - 1);
        header.layout(Node.RenderContext.Special);
        header.render();

        ctx.restore();
      }

      // render FOOTER
      float bottomOffset = 0;
      if (footer != null) {
        // The footer's bottom meets the bottom of the area: with pageActualHeight 1080 and a
        // footer of 40, its origin is pageTop + 1040.
        bottomOffset = footer.getHeight();
        ctx.setOrigin(new Point(0.0f, pageTop + pageActualHeight - bottomOffset));
        footer.setPageNumbers(firstPageNumber + deviceIdx - 1, firstPageNumber + totalPages - 1);
        footer.layout(Node.RenderContext.Special);
        footer.render();

        ctx.restore();
      }
      // render side items in reverse order -- from bottom to top
      if (sideItems != null && !sideItems.isEmpty()) {
        // Side items stack upward from the footer. The last list entry sits lowest, and sidebar is
        // placed above all of them, but only when the list is not empty.
        for(int j = sideItems.size() - 1; j >= 0; j--) {
          BlockBox sideItem = (BlockBox) sideItems.get(j);
          // Starting from the footer height, with a 40 footer and items of 30 then 20, the last
          // item sits at 1080 − 60 = 1020 and the first at 1080 − 90 = 990.
          bottomOffset += sideItem.getHeight();
          ctx.setOrigin(new Point(rootBox.origin.getX(), pageTop + pageActualHeight - bottomOffset));
          sideItem.render();
          ctx.restore();
        }
        if (sidebar != null) {
          bottomOffset += sidebar == null ? 0 : sidebar.getHeight();
          ctx.setOrigin(new Point(rootBox.origin.getX(), pageTop + pageActualHeight - bottomOffset));
          sidebar.render();
          ctx.restore();
        }
      }
      // compose data page

      ctx.composePage();

      // render watermarks
      List listOfWM = getWatermarks(deviceIdx, totalPages, contentEndOffset, renderHeight);
      boolean wmPresented = false;
      for(Iterator wms = listOfWM.iterator(); wms.hasNext();){
        RenderBox wmDoBox = (RenderBox)wms.next();
        // Watermarks whose first child carries melvatro-pdfa-watermark are not drawn here.
        if (wmDoBox.getElement().getChildCount() == 0
            || wmDoBox.getElement().getChild(0).getAttributes().getAttribute("melvatro-pdfa-watermark") == null) {
          // Position, angle, scale and opacity come from the watermark element's attributes;
          // missing ones default to 0, 0, 0, 1 and 1.
          int left = wmDoBox.getElement().getAttributes().getInt("left", 0);
          int top = wmDoBox.getElement().getAttributes().getInt("top", 0);
          float angle = wmDoBox.getElement().getAttributes().getFloat("angle", 0.0f);
          float watermarkScale = wmDoBox.getElement().getAttributes().getFloat("scale", 1.0f);
          float opacity = wmDoBox.getElement().getAttributes().getFloat("opacity", 1.0f);

          String media = wmDoBox.getElement().getAttributes().getString("media", "").toLowerCase();

          // Calculation of the absolute point with taking of the scale value into account:
          ctx.setWidth(pageSize.width * scale * 1.35f);
          ctx.setViewHeight(pageActualHeight);
          Point pageTopLeftMargin = ctx.getTopLeftMargin();

          // The origin is moved back by the top-left margin and down by this page's content offset,
          // so left and top count from the page corner, not the content area.
          ctx.setOrigin(new Point(-pageTopLeftMargin.getX(), pageTop - pageTopLeftMargin.getY()));
          // Offsets and scale are multiplied by scale and the factor 1.35. The media attribute
          // enables print or screen when it contains either word anywhere.
          ctx.setWatermarkTransform(left * scale * 1.35f, top * scale * 1.35f, pageSize, watermarkScale * scale * 1.35f, opacity, watermarkScale * scale * 1.35f, angle, media.indexOf("print")>=0, media.indexOf("screen")>=0);
          ((BlockBox) wmDoBox).layout(Node.RenderContext.PreferredWidth);
          ((BlockBox) wmDoBox).render();
          ctx.restore();
          // The transform is cleared after each watermark so it does not carry into the next one
          // or into later pages.
          ctx.resetTransform();
          ctx.composePage();
          ctx.commit();
        }
        // This is checked for every watermark, including those skipped above. It is true when the
        // text contains DEMO or EVALUATION together with MELVATRO.
        wmPresented = wmPresented ||
          ((wmDoBox.getElement().getText().contains("DEMO") |
          wmDoBox.getElement().getText().contains("EVALUATION")) && wmDoBox.getElement().getText().contains("MELVATRO"));
      }

      // An error line is printed for each page lacking such a watermark when the document has no
      // license or an evaluation license.
      if (!wmPresented && (doc.getLicense() == null || doc.getLicense().evaluation)) {
        System.err.println("ERROR: Corrupted MELVATRO library in use!");
      }

      // The next page starts where this page's content ended.
      pageTop = contentEndOffset;

      // Graphics are disposed before the image is stored or written.
      if (ctx.graphics != null)
        ctx.graphics.dispose();

      melvatro.testTermination();

      // Every page up to the last one to print is rendered, but only pages selected by the range
      // are kept.
      if (PageRangeUtil.isPageSelected(deviceIdx, totalPages, pageRange)) {
        // store page image
        if (outputDir == null) {
          // store in memory for future use
          pageImages.add(ctx.image);
        } else {
          // The image is encoded with the first PNG writer ImageIO offers into memory, and the
          // bytes are then written to the file.
          ImageWriter iw = ImageIO.getImageWritersBySuffix("png").next();
          ImageWriteParam iwp = iw.getDefaultWriteParam();
          ByteArrayOutputStream bo = new ByteArrayOutputStream();
          iw.setOutput(ImageIO.createImageOutputStream(bo));
          iw.write(null, new IIOImage(ctx.image, null, null), iwp);
          iw.dispose();

          // Page index 0 is written as base.png, and index 2 as base_2.png.
          FileOutputStream fo = new FileOutputStream(new File(outputDir, fileBaseName + (pageIndex > 0 ? "_" + pageIndex : "") + ".png"));
          fo.write(bo.toByteArray());
          fo.flush();
          fo.close();
        }
      }

      if (progressMonitor != null) progressMonitor.report(40, "" + (pageIndex + 1));

      // Rendering stops once the page number reaches the value returned by
      // PageRangeUtil.getLastPage for the range.
      if (pageIndex + 1 >= lastPageToPrint) {
        break;
      }
    }
    pageCuts.remove(pageCuts.size() - 1);

    if (progressMonitor != null) progressMonitor.report(50, null);

    return RenderResult.DONE;
  }

  /**
   * Measures every page cut of the render context and returns the number
   * of the last page that is not blank.
   *
   * @param doc the document being rendered
   * @param melvatro the converter, checked for forced termination
   * @param scale rendering scale
   * @param ctx render context holding the page cuts
   * @param renderHeight height of the rendered document
   * @param lastPage number of pages after which measuring stops
   * @return the page count
   */
  @SuppressWarnings({"unchecked"})
  public int countPages(HtmlDocument doc, MELVATRO melvatro, float scale, RenderContext2 ctx, int renderHeight, int lastPage) throws ForcedTerminationException, IOException, FileNotFoundException {
    // One blankness flag per measured cut, in cut order.
    List<Boolean> pageBlankness = new ArrayList<Boolean>();
    int pageTop = 0;
    // page size, margins, header and footer are looked up for the first page
    int pageNumber = 1;
    // Each cut ends a page, and the previous cut's offset, or zero for the first page, begins it.
    for(int offset = 0; offset < ctx.pageCuts.size(); offset ++){
      melvatro.testTermination();
      PageCut o = ctx.pageCuts.get(offset);
      int pageBottom = o.getOffset();
      PageSize pageSize = pageSize(pageNumber, totalPages);
      PageMargins pm = pageMargins(pageNumber, totalPages);

      BlockBox header = (BlockBox) getHeader(pageNumber, totalPages, pageBottom, renderHeight);
      BlockBox footer = (BlockBox) getFooter(pageNumber, totalPages, pageBottom, renderHeight);
      BlockBox sidebar = (BlockBox) getPeelBox();
      int viewHeight = pageBottom - pageTop;

      List sideItems = getPeels(pageNumber, ctx, sidebar, viewHeight, headerHeight(header), footerHeight(footer));
      int sideItemsHeight = peelsHeight(ctx, sidebar, sideItems);

      int imageWidth = (int) ((pageSize.width - pm.left - pm.right) * scale * 1.35f);

      ctx.setWidth(imageWidth);

      // The page is opened under number offset + 1 with the same geometry the render loop uses, so
      // blankness is judged in the same view.
      ctx.openPage(offset + 1, null, this, scale, pageTop, viewHeight,
          (header == null ? 0 : header.getHeight()),
          (footer == null ? 0 : footer.getHeight()),
          sideItemsHeight);
      ctx.setPageHeight(pageSize.height * scale * 1.35f);
      float pageActualHeight = (pageSize.height - pm.top - pm.bottom) * scale * 1.35f;
      // A page counts as blank only if the body and every side item and the sidebar are blank.
      boolean pageBlank = rootBox.isBlank();
      // Side items are measured in measuring mode, so nothing is drawn while checking for blankness.
      ctx.setMeasuring(true);
      float peelOffset = 0.0f;
      if(sideItems != null && !sideItems.isEmpty()) {
        for(int j = sideItems.size() - 1; j >= 0; j--) {
          BlockBox sideItem = (BlockBox) sideItems.get(j);
          peelOffset += sideItem.getHeight();
          ctx.setOrigin(new Point(rootBox.origin.getX(), pageTop + pageActualHeight - peelOffset));
          pageBlank &= sideItem.isBlank();
          ctx.restore();
        }
        if (sidebar != null) {
          float peelTop = peelOffset + sidebar.getHeight();
          ctx.setOrigin(new Point(rootBox.origin.getX(), pageTop + pageActualHeight - peelTop));
          pageBlank &= sidebar.isBlank();
          ctx.restore();
        }
      }
      ctx.setMeasuring(false);
      pageBlankness.add(new Boolean(pageBlank));
      pageTop = pageBottom;
      melvatro.testTermination();
      // Measuring stops after lastPage cuts; render passes the full cut count, so every cut is
      // measured.
      if (offset + 1 > lastPage) break;

    }
    ctx.resetState();
    // Scans from the last page back: for flags [false, false, true, true] it returns 2.
    for (int i = pageBlankness.size() - 1; i >= 0; --i) {
      if (!pageBlankness.get(i).booleanValue())
        return i + 1;
    }

    // Reached when every page is blank or there are no cuts, so at least one page is always
    // reported.
    return 1;
  }
}
