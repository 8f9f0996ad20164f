package com.melvatro.cache;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.RasterImage;
import com.melvatro.util.Loggable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads resources by URL (file:, http(s):, data:, java: for class path resources, or a plain
 * path) and keeps them, decoding images into RasterImage.
 */
public class FileCache {

    /** Receives the log messages; none are written without one. */
    public Loggable logger;
    /** Painters of custom tags by tag name, e.g. "svg", for images given as SVG source. */
    public final TagHandlers tagHandlers = new TagHandlers();

    /**
     * Both maps are keyed by the URL string. Failures are never stored, so a failing URL is tried
     * again on every call.
     */
    private final Map<String, CachedItem> items = new ConcurrentHashMap<>();
    private final Map<String, RasterImage> images = new ConcurrentHashMap<>();

    public void log(short level, String msg) {
        if (logger != null)
            logger.log(level, msg);
    }

    /** The resource, or null (logged) when it cannot be read. */
    public CachedItem getItem(String url) {
        // Get and put are separate steps, so two threads may both load one URL; the later put
        // wins.
        CachedItem item = items.get(url);
        if (item == null) {
            try {
                item = load(url);
                items.put(url, item);
            } catch (IOException | RuntimeException e) {
                // RuntimeException is caught as well, so a data: URL with no comma or bad base64
                // is logged and gives null instead of throwing.
                log((short) 256, "ERROR: cannot load " + url + ": " + e);
            }
        }
        return item;
    }

    /** The decoded image, or null (logged) when it cannot be read or decoded. */
    public RasterImage getImage(String url) throws ForcedTerminationException {
        RasterImage image = images.get(url);
        if (image == null) {
            // The image bytes come through the item cache, so a URL is fetched only once for both
            // uses.
            CachedItem item = getItem(url);
            if (item == null)
                return null;
            try {
                // A decode failure is logged and null is returned; nothing is stored, so the next
                // call decodes again.
                image = new RasterImage(this, item.data);
                images.put(url, image);
            } catch (IOException e) {
                log((short) 256, "ERROR: cannot decode image " + url + ": " + e.getMessage());
            }
        }
        return image;
    }

    private static CachedItem load(String url) throws IOException {
        if (url.startsWith("data:")) {
            // The head lies between "data:" and the first comma. For example,
            // "data:text/plain;base64,QQ==" has the head "text/plain;base64" and the body "QQ==".
            int comma = url.indexOf(',');
            String head = url.substring(5, comma);
            String body = url.substring(comma + 1);
            boolean base64 = head.endsWith(";base64");
            // The MIME decoder skips line breaks and other non-alphabet characters. The
            // percent-decoding branch also turns '+' into a space.
            byte[] data = base64 ? Base64.getMimeDecoder().decode(body)
                    : URLDecoder.decode(body, "UTF-8").getBytes(StandardCharsets.UTF_8);
            // Cuts the 7 characters of ";base64", so "text/plain;base64" becomes "text/plain". An
            // empty type, as in "data:,hi", becomes null.
            String type = base64 ? head.substring(0, head.length() - 7) : head;
            return new CachedItem(url, type.isEmpty() ? null : type, data);
        }
        InputStream in;
        String type = null;
        if (url.startsWith("java:")) {
            in = FileCache.class.getResourceAsStream("/" + url.substring(5));
            if (in == null)
                throw new IOException("no class path resource " + url);
        } else if (url.indexOf(':') > 1) {
            URLConnection connection = new URL(url).openConnection();
            in = connection.getInputStream();
            // This may be null when the server sends no type.
            type = connection.getContentType();
        } else {
            in = new File(url).toURI().toURL().openStream();
        }
        // The stream is closed even when reading fails.
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return new CachedItem(url, type, bytes.toByteArray());
        }
    }

    /** The handlers by tag name; "svg" is there from the start. */
    public static class TagHandlers extends HashMap<String, TagHandler> {
        public TagHandlers() {
            // "svg" is present in every instance; the map is public, so more tag names can be put
            // in.
            put("svg", new TagHandler() {
                public CustomTag getInstance(String source, URL baseUrl) throws ForcedTerminationException {
                    return new SvgTag(source, baseUrl);
                }
            });
        }

        public TagHandler getTagHandler(String tagName) {
            return get(tagName);
        }
    }

    /** Makes the painter of one custom tag from its source text. */
    public interface TagHandler {
        CustomTag getInstance(String source, URL baseUrl) throws ForcedTerminationException;
    }
}
