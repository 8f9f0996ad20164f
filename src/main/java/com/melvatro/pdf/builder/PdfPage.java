/*
 * Builds and edits one PDF page dictionary and writes drawing operators into its current content
 * stream. The full constructor fills in Type, MediaBox, an empty Contents array, StructParents and
 * a Resources dictionary holding Font and ProcSet, and the add methods register fonts, XObjects,
 * patterns and annotations into those resource and annotation dictionaries. Drawing goes through
 * write and appendText, so setContentStream must run first. beginClip and endClip bracket content
 * in a q/Q pair with a margin clip and a y-flipping scale transform, while prependClipAndCtm
 * instead puts a clip and transform in front of text added by appendText. Layout coordinates map
 * to PDF space through toPdfX and toPdfY, and writeObject adds a group, colour space and clip
 * prefix before the dictionary is serialized.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.render.to.GradientPoint;
import com.melvatro.html.doc.render.to.PatternFill;
import com.melvatro.html.doc.util.ClipRect;
import com.melvatro.pdf.parser.ParseException;
import com.melvatro.pdf.parser.PdfCrypto;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfOutputStream;
import com.melvatro.pdf.parser.XRefTable;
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
import com.melvatro.pdf.parser.obj.ObjectReference;
import com.melvatro.pdf.parser.obj.ReferencedObject;
import com.melvatro.util.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A page dictionary that also acts as a content writer; the layout, margin and header fields below
 * are set only by the full constructor, so pages built by the two short constructors have zero
 * sizes and null margins.
 */
public class PdfPage extends PdfNullObject {
  public float pageWidth;
  public float pageHeight;
  PdfDocument context;
  public PdfNullObject resources;
  public PdfNullObject fonts;
  public PdfNullObject xObjects;
  public PdfArray procSets;
  public PdfContentStream contentStream;
  public int structParent;
  protected PageMargins margins;
  /**
   * Layout-to-PDF scale factor; every coordinate conversion and transform multiplies layout units
   * by it.
   */
  protected float scale;
  protected float baseScale;
  protected boolean noHeader;
  protected boolean rotated;
  /**
   * The constructor multiplies the header, footer and padding heights by scale, so they are in PDF
   * units.
   */
  protected float headerHeight;
  protected float footerHeight;
  protected float bottomPadding;
  /**
   * Read only in prependClipAndCtm, where a positive value replaces the width derived from the
   * margins.
   */
  protected double clipWidth;
  /**
   * True between beginClip and endClip; while set, writeClipRect drops the header and footer
   * bands, and toPdfY and writeBaseTransform stop subtracting the header height.
   */
  protected boolean inBackground;
  /**
   * Set by appendText; prependClipAndCtm does nothing until it is true.
   */
  protected boolean contentModified;
  /**
   * Set by addAnnotation; makes writeObject attach a transparency group whatever the document
   * settings are.
   */
  public boolean forceTransparencyGroup;

  public PdfPage(XRefTable xref, PageSize size, PageMargins margins, boolean rotated, float scale, float headerHeight, float footerHeight, float bottomPadding, int structParent, PdfDocument context) {
    super(xref);
    this.pageWidth = size.width;
    this.pageHeight = size.height;
    this.margins = margins;
    this.scale = scale;
    this.rotated = rotated;
    this.structParent = structParent;
    this.headerHeight = headerHeight * scale;
    this.footerHeight = footerHeight * scale;
    this.bottomPadding = bottomPadding * scale;
    this.context = context;
    this.put("Type", new PdfName("Page"));
    PdfArray mediaBox = new PdfArray(xref);
    mediaBox.add(new PdfNumber(0));
    mediaBox.add(new PdfNumber(0));
    // MediaBox takes the size truncated to whole units, e.g. a width of 595.28 becomes 595, while
    // pageWidth keeps the fraction for clip and transform math.
    mediaBox.add(new PdfNumber((int)this.pageWidth));
    mediaBox.add(new PdfNumber((int)this.pageHeight));
    this.put("MediaBox", mediaBox);
    this.put("Contents", new PdfArray(xref));
    this.put("StructParents", new PdfNumber(structParent));
    this.resources = new PdfNullObject(xref);
    this.put("Resources", this.resources);
    this.fonts = new PdfNullObject(xref);
    this.resources.put("Font", this.fonts);
    this.procSets = new PdfArray(xref);
    this.resources.put("ProcSet", this.procSets);
    this.procSets.add(new PdfName("PDF"));
    this.procSets.add(new PdfName("Text"));
    this.procSets.add(new PdfName("ImageB"));
    this.procSets.add(new PdfName("ImageC"));
    this.procSets.add(new PdfName("ImageI"));
  }

  /**
   * Wraps an existing page dictionary by sharing its entries map, so changes made through either
   * object show in both; layout fields keep their defaults.
   */
  public PdfPage(PdfNullObject page) {
    super(page.xref);
    this.entries = page.entries;
  }

  public PdfPage(XRefTable xref) {
    super(xref);
  }

  /**
   * Each call appends another indirect reference to the Contents array and makes the given stream
   * the target of write and appendText; Contents must already be an array, as the main constructor
   * leaves it.
   */
  public void setContentStream(PdfContentStream contentStream) {
    PdfArray contents = (PdfArray)this.get("Contents");
    contents.add(new PdfIndirectRef(contentStream.objectNumber, this.xref));
    this.contentStream = contentStream;
  }

  /**
   * Sets inBackground before writing anything, so the clip written here spans the whole margin box
   * with no header or footer band, and the transform puts the origin at the top margin without the
   * header offset. For a background, no clip is written and the transform starts at the page
   * corner. The q pushed here is popped by endClip. When the document merges bookmarks, turn is
   * ignored and no rotation is written.
   */
  public void beginClip(boolean paintBackground, boolean turn) {
    this.inBackground = true;
    this.saveState();
    if (!paintBackground) {
      this.writeClipRect();
    } else {
      this.write("% start background\n");
    }

    this.writeBaseTransform(paintBackground, this.context.mergeBookmarks ? false : turn);
  }

  /**
   * Writes the Q that pops the state saved by beginClip, bringing back the clip and transform in
   * effect before it; calls must pair with beginClip.
   */
  public void endClip() {
    this.inBackground = false;
    this.write("Q % reset paint mode to default\n");
  }

  public void applyPageFlags(boolean paintBackground, boolean turn) {
    this.beginClip(paintBackground, turn);
  }

  public void closePage() {
    this.endClip();
  }

  /** Opens the page content with the margin clip and the base transform. */
  public void begin() {
    this.beginClip(false, this.rotated);
  }

  /** Puts the pending clip prefix in front of appended text. */
  public void flush() {
    this.prependClipAndCtm();
  }

  public void endContent() {
    this.endClip();
  }

  // Content stays in memory until the document is written, so there is nothing to release.
  public void close(boolean keepOpen) {
  }

  // writeObject adds the group, colour space and clip prefix when the page is written.
  public void updateObject() {
  }

  public void saveState() {
    this.write("q\n");
  }

  /**
   * Example: with margins of 36 on every side, a 595 by 842 page, header 20, footer 10 and padding
   * 5 outside the background, fh is 15 and the rectangle starts at x 36, y 51 and is 523 wide and
   * 735 high. The re W n sequence sets the clip without painting anything. Margins must be set.
   */
  public void writeClipRect() {
    float hh = this.inBackground ? 0.0F : this.headerHeight;
    float fh = this.inBackground ? 0.0F : this.footerHeight + this.bottomPadding;
    StringBuilder b = new StringBuilder();
    b.append(this.margins.left).append(" ");
    b.append(this.margins.bottom + fh).append(" ");
    b.append(this.pageWidth - this.margins.left - this.margins.right).append(" ");
    b.append(this.pageHeight - this.margins.top - this.margins.bottom - fh - hh).append(" re W n\n");
    this.write(b.toString());
  }

  /**
   * Affects only transforms and conversions made after the call; content already written keeps the
   * old scale, and header, footer and padding heights scaled in the constructor are not rescaled.
   */
  public void setScale(float scale) {
    this.scale = scale;
  }

  public void writeTransform(boolean paintBackground) {
    this.writeBaseTransform(paintBackground, false);
  }

  /**
   * With rotation, a 90-degree matrix translated by (pageWidth − pageHeight, pageHeight) comes
   * first. The main matrix scales by scale and negates y, so layout y grows downward from the top
   * margin. Example: scale 0.75, left and top margins 36 and header 20 on an 842-high page give
   * 0.75 0 0 -0.75 36 786 cm. With null margins or a background, the origin is the page's top-left
   * corner.
   */
  public void writeBaseTransform(boolean paintBackground, boolean rotation) {
    StringBuilder tr = new StringBuilder();
    if (rotation) {
      tr.append("0 -1 1 0 ").append(this.pageWidth - this.pageHeight).append(" ").append(this.pageHeight).append(" cm\n");
    }

    float dx = !paintBackground && this.margins != null ? this.margins.left : 0.0F;
    float dy = !paintBackground && this.margins != null ? this.margins.top : 0.0F;
    tr.append(TextUtils.formatNumber(this.scale)).append(" 0 0 ").append(TextUtils.formatNumber(-this.scale)).append(" ").append(dx).append(" ").append(this.pageHeight - dy - (this.inBackground ? 0.0F : this.headerHeight)).append(" cm\n");
    // Miter line joins and projecting square caps for every later stroke in this state.
    tr.append("0 j\n2 J\n");
    this.write(tr.toString());
  }

  /**
   * Writes the six entries of ctm as a cm operator in a, b, c, d, e, f order, which concatenates
   * with the current transform; ctm needs at least six elements.
   */
  public void writeMatrix(double[] ctm) {
    StringBuilder b = new StringBuilder();
    b.append(TextUtils.formatNumber(ctm[0])).append(" ").append(TextUtils.formatNumber(ctm[1])).append(" ").append(TextUtils.formatNumber(ctm[2])).append(" ").append(TextUtils.formatNumber(ctm[3])).append(" ").append(TextUtils.formatNumber(ctm[4])).append(" ").append(TextUtils.formatNumber(ctm[5])).append(" cm\n");
    this.write(b.toString());
  }

  /**
   * Same scale, flip and offset as the non-background base transform, so pattern space is in
   * layout units: 0.75, 0, 0, −0.75, 36, 786 for the example above. It always subtracts the header
   * height, whatever inBackground holds, and needs margins set.
   */
  final PdfArray patternMatrix() {
    PdfArray array = new PdfArray(this.xref);
    array.add(new PdfReal(this.scale));
    array.add(new PdfNumber(0));
    array.add(new PdfNumber(0));
    array.add(new PdfReal(-this.scale));
    array.add(new PdfReal(this.margins.left));
    array.add(new PdfReal(this.pageHeight - this.margins.top - this.headerHeight));
    return array;
  }

  /**
   * With the numbers above, layout y 100 maps to 842 − 36 − 20 − 75 = 711; between beginClip and
   * endClip the header term is dropped, giving 731.
   */
  float toPdfY(float y) {
    return this.pageHeight - this.margins.top - (this.inBackground ? 0.0F : this.headerHeight) - y * this.scale;
  }

  /**
   * Example: x 100 at scale 0.75 with left margin 36 gives 111.
   */
  float toPdfX(float x) {
    return this.margins.left + x * this.scale;
  }

  /**
   * Returns the page's content operators as ISO-8859-1 characters, one per byte, not decoded text.
   * Contents may be a single indirect reference or an array of them, and a missing entry yields an
   * empty string. For a content stream that has both raw bytes and content, both are appended.
   */
  public String extractText() throws ParseException {
    StringBuilder buffer = new StringBuilder();
    ReferencedObject obj = this.get("Contents");

    try {
      if (obj instanceof PdfIndirectRef) {
        PdfObject part = this.xref.resolveObject(obj);
        if (part.getType() == 14 && ((PdfContentStream)part).rawBytes != null) {
          buffer.append(new String(((PdfContentStream)part).rawBytes, "ISO8859_1"));
        }

        if (part.getType() == 11 && ((PdfStream)part).decodedData != null) {
          buffer.append(new String(((PdfStream)part).decodedData.bytes(), "ISO8859_1"));
        }

        if (part.getType() == 14 && ((PdfContentStream)part).content != null) {
          buffer.append(new String(((PdfContentStream)part).content, "ISO8859_1"));
        }
      } else {
        // Reached when Contents is not an indirect reference; a missing entry casts to null and
        // returns an empty string below.
        PdfArray arr = (PdfArray)obj;
        if (arr == null) {
          return "";
        }

        for(int i = 0; i < arr.size(); ++i) {
          PdfObject part = this.xref.resolveObject(arr.get(i));
          if (part.getType() == 14 && ((PdfContentStream)part).rawBytes != null) {
            buffer.append(new String(((PdfContentStream)part).rawBytes, "ISO8859_1"));
          }

          if (part.getType() == 11 && ((PdfStream)part).decodedData != null) {
            buffer.append(new String(((PdfStream)part).decodedData.bytes(), "ISO8859_1"));
          }

          if (part.getType() == 14 && ((PdfContentStream)part).content != null) {
            buffer.append(new String(((PdfContentStream)part).content, "ISO8859_1"));
          }
        }
      }
    } catch (UnsupportedEncodingException e) {
    }

    return buffer.toString();
  }

  /**
   * Registers ref under id in the page's XObject resources and creates that dictionary on first
   * use.
   */
  public void addXObject(ImageXObject image, ObjectReference ref, String id) {
    PdfNullObject res = this.getResources();
    PdfNullObject xObjects = (PdfNullObject)res.get("XObject");
    if (xObjects == null) {
      xObjects = new PdfNullObject(this.xref);
      res.set("XObject", xObjects);
    }

    xObjects.set(id, new PdfIndirectRef(ref, this.xref));
  }

  /**
   * Adds the annotation by indirect reference, followed by any annotations it carries itself, into
   * the page's Annots array, and flags the page so writeObject adds a transparency group.
   */
  public void addAnnotation(PdfBuilderObject annot) {
    PdfArray annots = this.getAnnotations();
    annots.add(new PdfIndirectRef(annot.objectNumber, this.xref));
    PdfArray kids = annot.getAnnotations();
    if (kids != null) {
      annots.addAll(kids);
    }

    this.forceTransparencyGroup = true;
  }

  /**
   * Converts the rectangle corners with toPdfX and toPdfY, so the second y is lower than the
   * first; e.g. y 100 and height 40 at scale 0.75 give 711 and 681. The dictionary goes into
   * Annots directly rather than as a registered indirect object, and Contents is set only for
   * non-empty text.
   */
  public void addSquareAnnotation(ClipRect rect, String contents) {
    PdfArray annots = this.getAnnotations();
    PdfNullObject annot = new PdfNullObject(this.xref);
    annot.set("Subtype", new PdfName("Square"));
    if (contents != null && contents.length() != 0) {
      annot.set("Contents", new PdfString(contents));
    }

    PdfArray r = new PdfArray(this.xref);
    r.add(new PdfReal(this.toPdfX(rect.x)));
    r.add(new PdfReal(this.toPdfY(rect.y)));
    r.add(new PdfReal(this.toPdfX(rect.x + rect.width)));
    r.add(new PdfReal(this.toPdfY(rect.y + rect.height)));
    annot.set("Rect", r);
    annot.set("F", new PdfNumber(288));
    annots.add(annot);
  }

  /**
   * Null content only logs a message and adds nothing. Otherwise it builds four linked objects:
   * the embedded file stream with its Size, a file specification naming it under both UF and F, a
   * form XObject used as the appearance, and the FileAttachment annotation. Each is registered
   * with the xref before its objectNumber is used in a reference.
   */
  public void addFileAttachment(String name, String comment, ClipRect rect, byte[] content) {
    if (content == null) {
      this.context.log(8, "Cannot load attachment " + name + ":" + comment);
    } else {
      PdfArray annots = this.getAnnotations();
      PdfContentStream embeddedFile = new PdfContentStream(this.xref);
      this.xref.addObject(embeddedFile);
      embeddedFile.set("Type", new PdfName("EmbeddedFile"));
      embeddedFile.set("Size", new PdfNumber(content.length));
      embeddedFile.setBytes(content);
      PdfNullObject fileSpec = new PdfNullObject(this.xref);
      this.xref.addObject(fileSpec);
      fileSpec.set("Type", new PdfName("Filespec"));
      fileSpec.set("UF", new PdfString(name));
      fileSpec.set("F", new PdfString(name));
      PdfNullObject ef = new PdfNullObject(this.xref);
      ef.set("F", new PdfIndirectRef(embeddedFile.objectNumber, this.xref));
      fileSpec.set("EF", ef);
      PdfArray bbox = new PdfArray(this.xref);
      bbox.add(new PdfNumber(0));
      bbox.add(new PdfNumber(0));
      // The appearance box is the rect's size at the origin, or zero wide and high when there is
      // no rect.
      bbox.add(new PdfReal(rect != null ? rect.width : 0));
      bbox.add(new PdfReal(rect != null ? rect.height : 0));
      PdfContentStream appearanceStream = new PdfContentStream(this.xref);
      this.xref.addObject(appearanceStream);
      appearanceStream.set("Type", new PdfName("XObject"));
      appearanceStream.set("Subtype", new PdfName("Form"));
      appearanceStream.set("FormType", new PdfNumber(1));
      appearanceStream.set("BBox", bbox);
      PdfArray procSet = new PdfArray(this.xref);
      procSet.add(new PdfName("PDF"));
      PdfNullObject resources = new PdfNullObject(this.xref);
      resources.set("ProcSet", procSet);
      appearanceStream.set("Resources", resources);
      // A lone comment line, so the appearance stream has content but paints nothing.
      appearanceStream.append("%\n");
      PdfNullObject annot = new PdfNullObject(this.xref);
      this.xref.addObject(annot);
      annot.set("Subtype", new PdfName("FileAttachment"));
      // The fixed title T is set only together with a non-empty comment.
      if (comment != null && comment.length() != 0) {
        annot.set("Contents", new PdfString(comment));
        annot.set("T", new PdfString("Attachment"));
      }

      // Without a rect, the annotation gets neither Rect nor AP but is still added to Annots.
      if (rect != null) {
        PdfArray r = new PdfArray(this.xref);
        r.add(new PdfReal(this.toPdfX(rect.x)));
        r.add(new PdfReal(this.toPdfY(rect.y)));
        r.add(new PdfReal(this.toPdfX(rect.x + rect.width)));
        r.add(new PdfReal(this.toPdfY(rect.y + rect.height)));
        annot.set("Rect", r);
        PdfNullObject ap = new PdfNullObject(this.xref);
        ap.set("D", new PdfIndirectRef(appearanceStream.objectNumber, this.xref));
        ap.set("N", new PdfIndirectRef(appearanceStream.objectNumber, this.xref));
        annot.set("AP", ap);
      }

      annot.set("FS", new PdfIndirectRef(fileSpec.objectNumber, this.xref));
      annots.add(new PdfIndirectRef(annot.objectNumber, this.xref));
    }
  }

  /**
   * Builds a radial shading whose colour comes from a stitching function over two exponential
   * segments. It wraps the shading in a pattern object with the page pattern matrix, registers
   * that object in the xref, and lists it under name in the page's Pattern resources, creating the
   * Pattern dictionary on first use.
   */
  public void addShadingPattern(String name, PatternFill fill, int left, int top, int width, int height) {
    PdfNullObject res = this.getResources();
    PdfNullObject patterns = (PdfNullObject)res.get("Pattern");
    if (patterns == null) {
      patterns = new PdfNullObject(this.xref);
      res.set("Pattern", patterns);
    }

    Color2 sc = fill.startColor;
    Color2 ec = fill.endColor;
    GradientPoint sp = fill.startPoint;
    GradientPoint ep = fill.endPoint;
    PdfNullObject exp0 = new PdfNullObject(this.xref);
    PdfArray domain0 = new PdfArray(this.xref);
    domain0.add(new PdfNumber(0));
    domain0.add(new PdfNumber(1));
    exp0.set("Domain", domain0);
    PdfArray c0 = new PdfArray(this.xref);
    // Colour components are scaled from 0–255 to 0–1, e.g. 255 becomes 1.0 and 51 becomes 0.2.
    c0.add(new PdfReal(sc.red / 255.0F));
    c0.add(new PdfReal(sc.green / 255.0F));
    c0.add(new PdfReal(sc.blue / 255.0F));
    exp0.set("C0", c0);
    PdfArray c1 = new PdfArray(this.xref);
    c1.add(new PdfReal(ec.red / 255.0F));
    c1.add(new PdfReal(ec.green / 255.0F));
    c1.add(new PdfReal(ec.blue / 255.0F));
    exp0.set("C1", c1);
    exp0.set("FunctionType", new PdfNumber(2));
    exp0.set("N", new PdfReal(2.8F));
    PdfNullObject exp1 = new PdfNullObject(this.xref);
    PdfArray domain1 = new PdfArray(this.xref);
    domain1.add(new PdfNumber(0));
    domain1.add(new PdfNumber(1));
    exp1.set("Domain", domain1);
    PdfArray c10 = new PdfArray(this.xref);
    c10.add(new PdfReal(0.929F));
    c10.add(new PdfReal(0.357F));
    c10.add(new PdfReal(1.0F));
    exp1.set("C0", c10);
    PdfArray c11 = new PdfArray(this.xref);
    c11.add(new PdfReal(0.941F));
    c11.add(new PdfReal(0.4F));
    c11.add(new PdfReal(1.0F));
    exp1.set("C1", c11);
    exp1.set("FunctionType", new PdfNumber(2));
    exp1.set("N", new PdfReal(1.374F));
    // stitching function combining the two exponential segments
    PdfNullObject f = new PdfNullObject(this.xref);
    PdfArray domain = new PdfArray(this.xref);
    domain.add(new PdfNumber(0));
    domain.add(new PdfNumber(1));
    f.set("Domain", domain);
    PdfArray functions = new PdfArray(this.xref);
    functions.add(exp0);
    functions.add(exp1);
    f.set("Functions", functions);
    // With one bound of 1 on the domain 0 to 1, the first segment serves t below 1, and Encode 1 0
    // feeds it 1 − t: t near 0 gives the end colour and t near 1 the start colour.
    PdfArray bounds = new PdfArray(this.xref);
    bounds.add(new PdfReal(1.0F));
    f.set("Bounds", bounds);
    PdfArray encode = new PdfArray(this.xref);
    encode.add(new PdfNumber(1));
    encode.add(new PdfNumber(0));
    encode.add(new PdfNumber(0));
    encode.add(new PdfNumber(1));
    f.set("Encode", encode);
    f.set("FunctionType", new PdfNumber(3));
    // radial shading
    PdfNullObject shading = new PdfNullObject(this.xref);
    shading.set("ShadingType", new PdfNumber(3));
    shading.set("ColorSpace", new PdfName("DeviceRGB"));
    shading.set("Function", f);
    // The first circle is centred on the start point, with its radius equal to the start point's
    // distance to the end point; the second has the same centre and radius 0. So t runs from 0 at
    // the outer circle to 1 at the centre, putting the start colour in the middle.
    PdfArray coords = new PdfArray(this.xref);
    coords.add(new PdfReal(sp.x));
    coords.add(new PdfReal(sp.y));
    coords.add(new PdfReal(ep.distanceTo(sp)));
    coords.add(new PdfReal(sp.x));
    coords.add(new PdfReal(sp.y));
    coords.add(new PdfReal(0.0F));
    shading.set("Coords", coords);
    // Extending both ends keeps painting the edge colours beyond the circles, so the area outside
    // the outer circle gets the colour at t = 0.
    PdfArray extend = new PdfArray(this.xref);
    extend.add(new PdfBoolean(true));
    extend.add(new PdfBoolean(true));
    shading.set("Extend", extend);
    PdfNullObject pattern = new PdfNullObject(this.xref);
    pattern.set("Type", new PdfName("Pattern"));
    pattern.set("PatternType", new PdfNumber(2));
    pattern.set("Shading", shading);
    // Uses the same matrix as the base transform, so Coords are read in layout units rather than
    // PDF points.
    pattern.set("Matrix", this.patternMatrix());
    this.xref.addObject(pattern);
    patterns.set(name, new PdfIndirectRef(pattern.objectNumber, this.xref));
  }

  /**
   * Builds a coloured tiling pattern whose one cell draws fill's image XObject stretched to its
   * tile size times scale. For example, a 20 by 10 tile at scale 0.75 paints 15 by 7.5 and steps
   * by the same amounts. The cell is anchored at the converted layout point (left + dx, top + dy),
   * the stream's own Resources name the image and any overlay, and the name passed in is returned
   * unchanged.
   */
  String addTilingPattern(String name, ImageXObject fill, int left, int top, int dx, int dy) {
    PdfContentStream stream = new PdfContentStream(this.xref);
    this.xref.addObject(stream);
    int width = fill.tileSize.width();
    int height = fill.tileSize.height();
    StringBuilder bd = new StringBuilder();
    // The cm stretches the image's unit square to the scaled tile size at the cell origin.
    bd.append("q\n").append(TextUtils.formatNumber(width * this.scale)).append(" 0 0 ").append(TextUtils.formatNumber(height * this.scale)).append(" ").append(0).append(" ").append(0).append(" cm\n").append("\t/").append(fill.resourceName).append(" Do\n").append("Q\n");
    stream.append(bd.toString());
    stream.set("PatternType", new PdfNumber(1));
    stream.set("TilingType", new PdfNumber(1));
    stream.set("PaintType", new PdfNumber(1));
    PdfArray matrix = new PdfArray(this.xref);
    matrix.add(new PdfReal(1.0F));
    matrix.add(new PdfNumber(0));
    matrix.add(new PdfNumber(0));
    matrix.add(new PdfReal(1.0F));
    // The matrix only translates; all scaling is done inside the cell content.
    matrix.add(new PdfReal(this.toPdfX(left + dx)));
    matrix.add(new PdfReal(this.toPdfY(top + dy)));
    stream.set("Matrix", matrix);
    if (fill != null) {
      PdfNullObject resources = new PdfNullObject(this.xref);
      stream.set("Resources", resources);
      PdfNullObject xObjects = new PdfNullObject(this.xref);
      resources.set("XObject", xObjects);
      xObjects.set(fill.resourceName, new PdfIndirectRef(fill.objectNumber, this.xref));
      if (fill.overlay != null) {
        xObjects.set(fill.overlay.resourceName, new PdfIndirectRef(fill.overlay.objectNumber, this.xref));
      }
    }

    // BBox uses the unscaled tile size, while XStep and YStep use the scaled size.
    PdfArray bbox = new PdfArray(this.xref);
    bbox.add(new PdfNumber(0));
    bbox.add(new PdfNumber(0));
    bbox.add(new PdfNumber(width));
    bbox.add(new PdfNumber(height));
    stream.set("BBox", bbox);
    stream.set("XStep", new PdfReal(width * this.scale));
    stream.set("YStep", new PdfReal(height * this.scale));
    PdfNullObject res = this.getResources();
    PdfNullObject patterns = (PdfNullObject)res.get("Pattern");
    if (patterns == null) {
      patterns = new PdfNullObject(this.xref);
      res.set("Pattern", patterns);
    }

    patterns.set(name, new PdfIndirectRef(stream.objectNumber, this.xref));
    return name;
  }

  /**
   * Adds the font under its name only when that name is absent; a second font with the same name
   * keeps the first reference. The existing entry is cast to PdfIndirectRef.
   */
  public void addFont(FontBuilder font) {
    PdfNullObject res = this.getResources();
    PdfNullObject fonts = (PdfNullObject)res.get("Font");
    if (fonts == null) {
      fonts = new PdfNullObject(this.xref);
      res.set("Font", fonts);
    }

    PdfIndirectRef ref = (PdfIndirectRef)fonts.get(font.getName());
    if (ref == null) {
      fonts.set(font.getName(), new PdfIndirectRef(font.objectNumber, this.xref));
    }

  }

  /**
   * Creates and stores an empty Resources dictionary when none exists. An entry with type code 2
   * is resolved through the xref, and one with code 10 is returned as it is. Any other kind, or a
   * parse failure, whose trace is printed, gives null.
   */
  PdfNullObject getResources() {
    PdfNullObject result = null;
    ReferencedObject resources = this.get("Resources");
    if (resources == null) {
      result = new PdfNullObject(this.xref);
      this.set("Resources", result);
    } else if (resources.getType() == 2) {
      try {
        result = (PdfNullObject)this.xref.resolveObject(resources);
      } catch (ParseException e) {
        e.printStackTrace();
      }
    } else if (resources.getType() == 10) {
      result = (PdfNullObject)resources;
    }

    return result;
  }

  /**
   * Works like getResources for the Annots entry: it creates an empty array when absent, resolves
   * code 2, returns code 9 as is, and returns null otherwise.
   */
  public PdfArray getAnnotations() {
    PdfArray result = null;
    ReferencedObject annots = this.get("Annots");
    if (annots == null) {
      result = new PdfArray(this.xref);
      this.set("Annots", result);
    } else if (annots.getType() == 2) {
      try {
        result = (PdfArray)this.xref.resolveObject(annots);
      } catch (ParseException e) {
        e.printStackTrace();
      }
    } else if (annots.getType() == 9) {
      result = (PdfArray)annots;
    }

    return result;
  }

  /**
   * Collects every value of the XObject, Pattern and Font resource dictionaries into one list, as
   * stored. A parse error prints its trace and returns what was gathered so far.
   */
  public Collection<PdfObject> getResourceObjects() {
    ArrayList<PdfObject> list = new ArrayList();

    try {
      PdfNullObject resources = this.getResources();
      if (resources != null) {
        PdfNullObject xobjects = (PdfNullObject)this.xref.resolveObject(resources.get("XObject"));
        if (xobjects != null) {
          list.addAll(xobjects.getValues());
        }

        xobjects = (PdfNullObject)this.xref.resolveObject(resources.get("Pattern"));
        if (xobjects != null) {
          list.addAll(xobjects.getValues());
        }

        xobjects = (PdfNullObject)this.xref.resolveObject(resources.get("Font"));
        if (xobjects != null) {
          list.addAll(xobjects.getValues());
        }
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }

    return list;
  }

  /**
   * For each XObject, Pattern and Font entry whose reference is not yet a key in duplicateObjects,
   * resolves it and compares it with equals against each reference in uniqueObjects; the first
   * match maps the entry's reference to that unique reference. Unmatched entries are neither added
   * nor recorded, and the page's entries are not rewritten here. Every entry must be a
   * PdfIndirectRef, and every resolved object a PdfDictionary.
   */
  public void mergeDuplicateResources(HashSet uniqueObjects, HashMap duplicateObjects) throws ParseException {
    String[] resourceTypes = new String[]{"XObject", "Pattern", "Font"};
    PdfNullObject resources = this.getResources();
    if (resources != null) {
      for(int j = 0; j < resourceTypes.length; ++j) {
        ReferencedObject resourceEntry = resources.get(resourceTypes[j]);
        PdfNullObject resourceDict = (PdfNullObject)this.xref.resolveObject(resourceEntry);
        if (resourceDict != null) {
          Iterator<String> keys = resourceDict.entries.keySet().iterator();

          while(keys.hasNext()) {
            String key = keys.next();
            PdfIndirectRef ref = (PdfIndirectRef)resourceDict.get(key);
            PdfIndirectRef duplicate = (PdfIndirectRef)duplicateObjects.get(ref.reference);
            if (duplicate == null) {
              PdfDictionary xobject = (PdfDictionary)this.xref.resolveObject(ref);
              Iterator<PdfIndirectRef> it = uniqueObjects.iterator();

              while(it.hasNext()) {
                PdfIndirectRef unique = it.next();
                PdfDictionary uniqueObject = (PdfDictionary)unique.xref.resolveObject(unique);
                if (uniqueObject.equals(xobject)) {
                  duplicateObjects.put(ref.reference, unique);
                  break;
                }
              }
            }
          }
        }
      }

    }
  }

  /**
   * Needs a content stream set through setContentStream. Encodes with the platform default charset
   * and copies old plus new bytes into a fresh array on each call. Null or empty text changes
   * nothing and leaves contentModified as it was.
   */
  public void appendText(String text) {
    if (text != null && text.length() != 0) {
      this.contentModified = true;
      byte[] addBytes = text.getBytes();
      if (this.contentStream.content != null && this.contentStream.content.length != 0) {
        byte[] combinedBytes = new byte[this.contentStream.content.length + addBytes.length];
        System.arraycopy(this.contentStream.content, 0, combinedBytes, 0, this.contentStream.content.length);
        System.arraycopy(addBytes, 0, combinedBytes, this.contentStream.content.length, addBytes.length);
        this.contentStream.content = combinedBytes;
      } else {
        this.contentStream.content = addBytes;
      }

    }
  }

  /**
   * Appends to the current content stream without setting contentModified, so write alone never
   * triggers prependClipAndCtm.
   */
  public void write(String s) {
    this.contentStream.append(s);
  }

  // Puts the clip rectangle and the base transformation in front of the content once.
  public void prependClipAndCtm() {
    // Skips pages filled only through write; clipApplied on the stream stops a second call, e.g.
    // flush followed by writeObject, from adding the prefix again.
    if (this.contentModified) {
      try {
        PdfContentStream cs = this.contentStream;
        if (cs.clipApplied) {
          return;
        }

        // The rectangle subtracts footerHeight but not bottomPadding; e.g. margins of 36, footer
        // 10 and header 20 on a 595 by 842 page give origin 36, 46 and height 740.
        StringBuilder clip = new StringBuilder();
        clip.append(this.margins.left).append(" ");
        clip.append(this.margins.bottom + this.footerHeight).append(" ");
        if (this.clipWidth > 0.0) {
          clip.append(this.clipWidth).append(" ");
        } else {
          clip.append(this.pageWidth - this.margins.left - this.margins.right).append(" ");
        }

        clip.append(this.pageHeight - this.margins.top - this.margins.bottom - this.footerHeight - this.headerHeight).append(" re W n\n");
        clip.append("% modifyCTM\n");
        // Same scale, flip and offset as patternMatrix, written with plain float formatting; no q
        // comes before it, so this clip and transform stay in effect for the whole stream.
        clip.append(this.scale).append(" 0 0 ").append(-this.scale).append(" ").append(this.margins.left).append(" ").append(this.pageHeight - this.margins.top - this.headerHeight).append(" cm\n");
        byte[] clipBytes = clip.toString().getBytes();
        byte[] newContent = new byte[clipBytes.length + cs.content.length];
        System.arraycopy(clipBytes, 0, newContent, 0, clipBytes.length);
        System.arraycopy(cs.content, 0, newContent, clipBytes.length, cs.content.length);
        cs.content = newContent;
        cs.clipApplied = true;
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  }

  /**
   * Stores the value as given, without the scale factor the constructor applies.
   */
  public void setHeaderHeight(float headerHeight) {
    this.headerHeight = headerHeight;
  }

  /**
   * Stores the value as given, without the scale factor the constructor applies.
   */
  public void setFooterHeight(float footerHeight) {
    this.footerHeight = footerHeight;
  }

  /**
   * Adds a non-isolated, non-knockout DeviceRGB transparency group when this page has no context
   * of its own and the passed context does not calibrate gray, or when an annotation forced one.
   * When the page's own context calibrates gray, its colour space dictionary goes into the
   * resources. The clip prefix is applied last, before the superclass writes the dictionary.
   */
  @Override
  public void writeObject(PdfOutputStream out, PdfDocument context, HashMap objectRefs, PdfCrypto.Context crypto) throws IOException {
    if (this.context == null && context != null && !context.calibrateGray || this.forceTransparencyGroup) {
      PdfNullObject group = new PdfNullObject(this.xref);
      group.put("Type", new PdfName("Group"));
      group.put("S", new PdfName("Transparency"));
      group.put("I", new PdfBoolean(false));
      group.put("CS", new PdfName("DeviceRGB"));
      group.put("K", new PdfBoolean(false));
      this.put("Group", group);
    }

    if (this.context != null && this.context.calibrateGray) {
      PdfNullObject colorSpaces = this.context.createColorSpace(this.xref);
      PdfNullObject resources = this.getResources();
      resources.put("ColorSpace", colorSpaces);
    }

    this.prependClipAndCtm();
    super.writeObject(out, context, objectRefs, crypto);
  }
}
