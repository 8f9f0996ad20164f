package com.melvatro.pdf.builder;

import com.melvatro.cache.img.RasterImage;
import com.melvatro.pdf.parser.XRefTable;
import com.melvatro.pdf.parser.obj.PdfIndirectRef;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfStream;

/**
 * Image XObject with 8-bit DeviceRGB samples; transparency goes to a DeviceGray soft mask
 * (overlay) that is registered together with the image.
 */
public class ImageXObject extends PdfStream {

    /** Tile size in image pixels. */
    public record Size(int width, int height) {
    }

    public Size tileSize;
    public String resourceName;
    public ImageXObject overlay;

    /** Registers the image (and its mask) with the table; the resource name is Im + number. */
    public ImageXObject(XRefTable xref, RasterImage image) {
        this(xref, image.getWidth(), image.getHeight());
        int[] argb = image.getPixels();
        // getPixels must hold at least width times height ARGB values.
        int n = tileSize.width() * tileSize.height();
        byte[] rgb = new byte[n * 3];
        byte[] alpha = new byte[n];
        boolean transparent = false;
        for (int i = 0; i < n; i++) {
            int p = argb[i];
            // The byte cast keeps the low eight bits of each shifted channel.
            rgb[i * 3] = (byte) (p >> 16);
            rgb[i * 3 + 1] = (byte) (p >> 8);
            rgb[i * 3 + 2] = (byte) p;
            // The unsigned shift keeps alpha 0..255, so opaque pixels compare equal to 255.
            alpha[i] = (byte) (p >>> 24);
            // One pixel with alpha below 255 is enough to add a soft mask.
            transparent |= (p >>> 24) != 255;
        }
        put("ColorSpace", new PdfName("DeviceRGB"));
        setData(rgb);
        if (transparent) {
            // The mask has the image's size and is registered right after it.
            overlay = new ImageXObject(xref, tileSize.width(), tileSize.height());
            overlay.put("ColorSpace", new PdfName("DeviceGray"));
            overlay.setData(alpha);
            // /SMask names the mask by indirect reference, so the mask must already hold its
            // number.
            put("SMask", new PdfIndirectRef(overlay.reference, xref));
        }
    }

    private ImageXObject(XRefTable xref, int width, int height) {
        super(xref);
        tileSize = new Size(width, height);
        // Registered first, so the reference holds the number used in the resource name.
        xref.addObject(this);
        resourceName = "Im" + reference.objectNumber;
        put("Type", new PdfName("XObject"));
        put("Subtype", new PdfName("Image"));
        put("Width", new PdfNumber(width));
        put("Height", new PdfNumber(height));
        // Image and mask both use 8 bits per component.
        put("BitsPerComponent", new PdfNumber(8));
    }
}
