/*
 * Parses SVG source with Batik into a graphics tree once, in the constructor, and keeps the
 * document size Batik reports as the measured width and height. Painting rasterises that tree into
 * an ARGB buffer three times the requested size, encodes it as PNG and hands it to the page writer
 * to fill a box of the requested size. Every paint call redraws the same parsed tree.
 */
package com.melvatro.cache;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.RasterImage;
import com.melvatro.html.doc.render.to.TagGraphics;
import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

/**
 * The "svg" tag of images given as SVG source: Batik builds the drawing, which measures by its
 * declared width and height and paints as an image rendered at three times the drawn size.
 */
public class SvgTag extends CustomTag {

    private final GraphicsNode node;
    private final float width;
    private final float height;

    public SvgTag(String source, URL baseUrl) throws ForcedTerminationException {
        try {
            SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
            // Batik resolves relative references against a document URI, so without a base URL the
            // root file URI is used.
            Document document = factory.createDocument(baseUrl == null ? "file:/" : baseUrl.toString(), new StringReader(source));
            BridgeContext context = new BridgeContext(new UserAgentAdapter());
            node = new GVTBuilder().build(context, document);
            Dimension2D size = context.getDocumentSize();
            width = (float) size.getWidth();
            height = (float) size.getHeight();
        } catch (IOException e) {
            // Read failures surface as ForcedTerminationException, the one checked exception the
            // constructor declares, which is also what TagHandler.getInstance lets through.
            throw new ForcedTerminationException("cannot read SVG: " + e.getMessage());
        }
    }

    @Override
    public int getWidth(int availableWidth) {
        // Rounds to whole layout units and ignores availableWidth, so the measured size never
        // adapts to the container.
        return Math.round(width);
    }

    @Override
    public int getHeight(int availableWidth) {
        return Math.round(height);
    }

    @Override
    public void paint(String tagName, Object attributes, float width, float height, URL baseUrl, Object context,
                      TagGraphics g) {
        // Renders at three times the target size, at least one pixel each way: a box of 90 x 40
        // becomes a 270 x 120 buffer.
        BufferedImage image = new BufferedImage(Math.max(1, Math.round(width * 3)), Math.max(1, Math.round(height * 3)),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Maps the drawing's own coordinates onto the buffer: a document 90 wide painted into a
        // 270-pixel buffer gets the factor 270 / 90 = 3.
        g2.scale(image.getWidth() / this.width, image.getHeight() / this.height);
        node.paint(g2);
        g2.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
            // The PNG goes into a RasterImage with no owning cache and is drawn at the origin with
            // the rounded target size, so the threefold buffer fills the requested box.
            g.writer.drawImageWithLink(new RasterImage(null, png.toByteArray()), 0, 0, Math.round(width), Math.round(height),
                    -1, null, null, null, null, false);
        } catch (IOException e) {
            // Encoding failures become unchecked because paint declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
