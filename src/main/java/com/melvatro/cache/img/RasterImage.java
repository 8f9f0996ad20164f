/*
 * Detects an image's type from its leading bytes (PNG, JPEG, GIF). Failing that, it looks for an
 * "<svg" marker in the first 1024 bytes. Non-SVG data is decoded through ImageIO when the object
 * is built. Size and ARGB pixels come from the decoded image, while SVG instances report a zero
 * size and keep only their source bytes.
 */
package com.melvatro.cache.img;

import com.melvatro.cache.FileCache;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A decoded image: its source bytes, type, size and ARGB pixels. SVG sources are kept as text and
 * have no pixels.
 */
public class RasterImage {

    public enum ImageType { GIF, JPEG, PNG, PNGE, SVG }

    private final FileCache owner;
    private final byte[] data;
    private final ImageType type;
    private BufferedImage image;

    public RasterImage(FileCache owner, byte[] data) throws IOException {
        this.owner = owner;
        this.data = data;
        // Each signature test looks at two or three leading bytes; data that matches none and
        // lacks "<svg" is rejected.
        if (data.length > 3 && (data[0] & 255) == 0x89 && data[1] == 'P')
            type = ImageType.PNG;
        else if (data.length > 2 && (data[0] & 255) == 0xFF && (data[1] & 255) == 0xD8)
            type = ImageType.JPEG;
        else if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F')
            type = ImageType.GIF;
        else if (new String(data, 0, Math.min(data.length, 1024), StandardCharsets.UTF_8).contains("<svg"))
            type = ImageType.SVG;
        else
            throw new IOException("unsupported image format");
        if (type != ImageType.SVG) {
            image = ImageIO.read(new ByteArrayInputStream(data));
            // ImageIO returns null when no reader accepts the data; turning that into an
            // IOException lets FileCache log the failure and skip the image.
            if (image == null)
                throw new IOException("cannot decode " + type + " image");
        }
    }

    public FileCache getOwner() {
        return owner;
    }

    public ImageType getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return image == null ? 0 : image.getWidth();
    }

    public int getHeight() {
        return image == null ? 0 : image.getHeight();
    }

    public int[] getPixels() {
        // Needs a decoded image, so SVG instances, whose image stays null, must be ruled out by
        // type first.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** The bytes to embed: the source for PNG and JPEG, a PNG re-encoding for GIF. */
    public byte[] getEncodedBytes() {
        // SVG sources also fall through here and are returned as their source text bytes.
        if (type != ImageType.GIF)
            return data;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }
}
