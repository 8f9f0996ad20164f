package com.melvatro.cache;

import com.melvatro.cache.img.RasterImage;

/**
 * A loaded resource decoded as an image.
 */
public class CachedImage extends CachedItem {

    public final RasterImage image;

    public CachedImage(CachedItem item, RasterImage image) {
        // Shares the item's url, type and byte array; the bytes are not copied.
        super(item.url, item.contentType, item.data);
        this.image = image;
    }
}
