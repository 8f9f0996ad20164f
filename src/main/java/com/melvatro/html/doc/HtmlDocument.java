package com.melvatro.html.doc;

import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.elements.RootElement;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.util.Loggable;
import com.melvatro.util.Output;

import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

/**
 * The document handed to the renderers: the element tree (a RootElement made with this
 * document), meta values, properties, output switches, the fonts, files and logger the
 * elements use, and the canvas the layout currently draws on.
 */
public class HtmlDocument {
    private RootElement root;
    private Canvas canvas;
    private RepeatedContent repeatedContent;
    private final FontCache fontCache;
    private final FileCache fileCache;
    private final Loggable logger = new Loggable();
    private final HashMap<String, String> meta = new HashMap<>();
    /**
     * Properties rejects null names and values, so setProperty and getProperty throw on null,
     * unlike meta.
     */
    private final Properties properties = new Properties();
    private final Output.Settings outputSettings = new Output.Settings();
    /** Base of relative resource URLs (may be null). */
    public URL baseUrl;
    /**
     * Output switches read by the renderers; all start on except bookmarks and tagging.
     */
    public boolean bidiEnabled = true;
    public boolean titleEnabled = true;
    public boolean linksEnabled = true;
    public boolean bookmarks;
    public boolean tagging;
    public boolean transparency = true;
    /** Font family and sample text of form fields. */
    public String textName = "SansSerif";
    public String formName;

    public HtmlDocument(FontCache fontCache, FileCache fileCache) {
        this.fontCache = fontCache;
        this.fileCache = fileCache;
        // The file cache logs through this document's logger; a null fileCache makes the
        // constructor throw.
        fileCache.logger = logger;
    }

    // ---- tree and canvas

    public RootElement getRootElement() {
        return root;
    }

    /** Called by the RootElement constructor. */
    public void setRootElement(RootElement root) {
        this.root = root;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Another name for setCanvas: page writer and render context are one canvas field.
     */
    public void setPageWriter(Canvas canvas) {
        setCanvas(canvas);
    }

    public void setRenderContext(Canvas canvas) {
        setCanvas(canvas);
    }

    public float getViewportWidth() {
        // Without a canvas the viewport is 0 by 0, so ElementNode.getPageHeight also gives 0.
        return canvas != null ? canvas.getCanvasWidth() : 0;
    }

    public float getViewportHeight() {
        return canvas != null ? canvas.getCanvasHeight() : 0;
    }

    // ---- output settings

    public void setRepeatedContent(RepeatedContent repeatedContent) {
        this.repeatedContent = repeatedContent;
    }

    public boolean hasRepeatedContent() {
        return repeatedContent != null;
    }

    /**
     * The outline is the repeated content itself; both names read the same field.
     */
    public boolean hasOutline() {
        return hasRepeatedContent();
    }

    public RepeatedContent getRepeatedContent() {
        return repeatedContent;
    }

    public RepeatedContent getOutline() {
        return repeatedContent;
    }

    /**
     * Both getters return the same mutable settings object, so a change through one is seen
     * through the other.
     */
    public Output.Settings getOutputOptions() {
        return outputSettings;
    }

    public Output.Settings getRenderSettings() {
        return outputSettings;
    }

    /** Always null: nothing creates a licence. */
    public License getLicense() {
        return null;
    }

    public boolean useBookmarks() {
        return bookmarks;
    }

    public boolean useTagging() {
        return tagging;
    }

    public boolean useTransparency() {
        return transparency;
    }

    public String getMeta(String name) {
        return meta.get(name);
    }

    /**
     * HashMap accepts null names and values; a stored null reads back like an absent name.
     */
    public void setMeta(String name, String value) {
        meta.put(name, value);
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    // ---- services for elements and boxes

    public FontCache getFontCache() {
        return fontCache;
    }

    public FontCache getFontProvider() {
        return fontCache;
    }

    /**
     * The three file-cache getters all return the instance the constructor was given.
     */
    public FileCache getCache() {
        return fileCache;
    }

    public FileCache getImageCache() {
        return fileCache;
    }

    public FileCache getImageLoader() {
        return fileCache;
    }

    public Loggable getLogger() {
        return logger;
    }

    public boolean isBidiEnabled() {
        return bidiEnabled;
    }

    public boolean isTitleEnabled() {
        return titleEnabled;
    }

    public boolean isLinksEnabled() {
        return linksEnabled;
    }

    public String getTextName() {
        return textName;
    }

    public String getFormName() {
        return formName;
    }

    /** The document as the holder of its resource base URL. */
    public HtmlDocument getResources() {
        return this;
    }

    public URL getBaseUrl() {
        return baseUrl;
    }

    /** Base direction of the document: that of the root element. */
    public boolean isRtl() {
        // False while no root is set, so a document without a tree counts as left-to-right.
        return root != null && root.isRtl();
    }
}
