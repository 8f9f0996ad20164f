package com.melvatro.cache;

/**
 * One loaded resource: its URL, content type (may be null) and bytes.
 */
public class CachedItem {

    public final String url;
    public final String contentType;
    /**
     * Kept as passed; later changes to the array show in the item.
     */
    public final byte[] data;

    public CachedItem(String url, String contentType, byte[] data) {
        this.url = url;
        this.contentType = contentType;
        this.data = data;
    }
}
