/*
 * Sizes and draws one attachment box that sits inline in a line of content. The constructor picks
 * an icon and a default size from the style's type. layout resolves width and height from the
 * available width and the width, height, min and max measures, and applyFixedSize then lets a
 * fixed area size override them. render draws the border and icon, then gives the painter the
 * cached item for the source URL, along with a derived name and description. render reads margin,
 * availableWidth and the resolved size, so layout must complete first; outside the final pass,
 * layout may stop early and report a larger width it needs.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.img.RasterImage;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.ClipRect;
import com.melvatro.html.doc.util.Measure;
import com.melvatro.html.doc.util.Point;

import java.io.IOException;

/**
 * Renders an attachment icon or area and attaches the referenced file.
 */
public final class AttachmentRender extends RenderBox implements LayoutItem
{
    /**
     * Prefix of the cache key for the built-in icon images; each icon type appends its own file
     * name.
     */
    private static final String RESOURCE_PREFIX = "java:resources/";
    /**
     * Horizontal position set through setOriginX; render shifts the drawing origin by it, and
     * getAscent and describe report it.
     */
    private float offsetX;
    private RasterImage image;
    /**
     * fixedWidth and fixedHeight stay -1 unless the area type supplies a width or height of zero
     * or more; applyFixedSize then puts them over the laid-out size.
     */
    private float fixedWidth;
    private float fixedHeight;

    /**
     * The type value is matched case-insensitively: null, tag and any unknown value give a 40x40
     * tag icon, graph gives 40x40, paperclip 20x44 and pushpin 30x40. The area type loads no
     * image, starts at 0x0 and takes only style width and height values that are not negative.
     */
    public AttachmentRender(ElementNode e) throws ForcedTerminationException
    {
        super(e);
        final String type = e.getStyle().getStringOr("type", null);
        fixedWidth = -1;
        fixedHeight = -1;
        String img = null;
        if (type == null || type.equalsIgnoreCase("tag"))
        {
            resolvedWidth = 40;
            setResolvedHeight(40);
            img = RESOURCE_PREFIX + "tag.gif";
        }
        else if (type.equalsIgnoreCase("graph"))
        {
            resolvedWidth = 40;
            setResolvedHeight(40);
            img = RESOURCE_PREFIX + "graph.gif";
        }
        else if (type.equalsIgnoreCase("paperclip"))
        {
            resolvedWidth = 20;
            setResolvedHeight(44);
            img = RESOURCE_PREFIX + "paperclip-big.gif";
        }
        else if (type.equalsIgnoreCase("pushpin"))
        {
            resolvedWidth = 30;
            setResolvedHeight(40);
            img = RESOURCE_PREFIX + "pushpin.gif";
        }
        else if (type.equalsIgnoreCase("area"))
        {
            int imageWidth = e.getStyle().getIntOr("width", -1);
            if (imageWidth >= 0)
            {
                fixedWidth = imageWidth;
            }
            int imageHeight = e.getStyle().getIntOr("height", -1);
            if (imageHeight >= 0)
            {
                fixedHeight = imageHeight;
            }
            resolvedWidth = 0;
            setResolvedHeight(0);
        }
        else
        {
            resolvedWidth = 40;
            setResolvedHeight(40);
            img = RESOURCE_PREFIX + "tag.gif";
        }
        // Only the area type leaves img null, so an area never holds an image and render draws no
        // icon for it.
        if(img != null)
        {
            image = e.getContext().getCache().getImage(img);
        }
    }

    @Override
    public float getAscent()
    {
        return offsetX;
    }

    /**
     * including margins and padding
     */
    @Override
    public int getOuterWidth(float parentWidth)
    {
        // Content width is resolvedWidth truncated to int, so before layout this is the type's
        // default width plus the horizontal extent.
        return computeMinContentWidth(parentWidth) + getHorizontalExtent(parentWidth);
    }

    @Override
    public int computeMinContentWidth(float aParentWidth)
    {
        return (int) resolvedWidth;
    }

    @Override
    public RenderResult layout(RenderContext frame)
    {
        final Canvas canvas = getRenderContext();
        // The available width is truncated to int once here; render later resolves padding, border
        // width and line height against this same value.
        availableWidth = (int) canvas.getAvailableWidth();
        margin = new Point(getLeftOffset(availableWidth), getTopOffset(availableWidth));
        // A fixed area width skips the whole measure resolution, because applyFixedSize sets the
        // width at the end.
        if (fixedWidth < 0)
        {
            float w = resolvedWidth;

            int extra = getHorizontalExtent(availableWidth);
            // resolvedWidth briefly holds the room left after the horizontal extent, for example
            // 300 available less 20 extent gives 280, and serves as the threshold for asking for
            // more width; w keeps the earlier width as the fallback.
            resolvedWidth = Math.max(0, availableWidth - extra);

            float maxw = -1;
            Measure m = getWidthMeasure();
            if (!m.isUndefined())
            {
                float tmpw = m.resolve(availableWidth, element);
                if(tmpw > resolvedWidth)
                {
                    // Outside the final pass, a width wider than the room stops layout and reports
                    // the total it needs, for example 300 plus extent 20 returns 320. On the final
                    // pass the wider width is kept.
                    if(!canvas.finalPass)
                        return new RenderResult(tmpw + extra);
                    w = tmpw;
                } else if(tmpw > 0)
                    w = tmpw;

                // A percent width also acts as the max-width cap, unless a max-width measure below
                // replaces it.
                if (hasPercentWidth())
                {
                    maxw = tmpw;
                }
            }

            m = getMaxWidthMeasure();
            if (!m.isUndefined())
            {
                maxw = m.resolve(availableWidth, element);
                if (maxw > 0)
                {
                    // Only a positive max-width clamps the width; zero or a negative value leaves
                    // w as it is.
                    if (w > maxw)
                    {
                        w = maxw;
                    }
                }
            }

            m = getMinWidthMeasure();
            if (!m.isUndefined())
            {
                float tmpw = m.resolve(availableWidth, element);
                if (tmpw > 0)
                {
                    // Min-width can also trigger the early return when it exceeds the room, and it
                    // then raises w to at least its own value, so min-width wins over max-width.
                    if (tmpw > resolvedWidth)
                    {
                        if(!canvas.finalPass)
                            return new RenderResult(tmpw + extra);
                        w = tmpw;
                    }
                    if (w < tmpw)
                    {
                        w = tmpw;
                    }
                    if (maxw > 0)
                    {
                        if (tmpw > maxw)
                        {
                            tmpw = maxw;
                        }
                    }
                }
            }
            // outerWidth adds the extent back, for example w 100 with extent 20 gives 120.
            resolvedWidth = w;
            outerWidth = (int) resolvedWidth + extra;
        }

        if (fixedHeight < 0)
        {
            // Height starts from the current resolved height, which is the type default on the
            // first layout; only positive height measures replace it, and they resolve against the
            // available width.
            float h = getResolvedHeight();

            float maxh = -1;
            Measure m = getHeightMeasure();
            if (!m.isUndefined())
            {
                float tmph = m.resolve(availableWidth, element);
                if (tmph > 0)
                {
                    h = tmph;
                    if (hasPercentWidth())
                    {
                        maxh = h;
                    }
                }
            }

            m = getMaxHeightMeasure();
            if (!m.isUndefined())
            {
                maxh = m.resolve(availableWidth, element);
                if (maxh > 0)
                {
                    if (h > maxh)
                    {
                        h = maxh;
                    }
                }
            }

            maxh = -1;
            m = getMinHeightMeasure();
            if (!m.isUndefined())
            {
                float tmph = m.resolve(availableWidth, element);
                if (tmph > 0)
                {
                    // Min-height is applied after max-height, so it wins when the two conflict.
                    if (h < tmph)
                    {
                        h = tmph;
                    }
                }
            }
            // resolvedHeight holds the resolved height; render uses it as the height of the attachment
            // area.
            resolvedHeight = (int) h;
        }
        // When the outer width is wider than the available width, a pass that is not final reports
        // it as the needed width; on the final pass layout goes on and the box overflows.
        if (outerWidth > availableWidth)
        {
            if(!canvas.finalPass)
                return new RenderResult(outerWidth);
        }
        applyFixedSize(canvas);
        return RenderResult.DONE;
    }

    /**
     * Render the attachment icon and register the attached file.
     */
    @Override
    public RenderResult render() throws IOException
    {
        // The render context must be a Painter at this point; any other Canvas fails the cast.
        final Painter tr = (Painter) getRenderContext();
        // The src style value wins, and the element's text serves as the URL when src is absent.
        String url = element.getStyle().getStringOr("src",null);
        if(url == null)
        {
            url = element.getText();
        }
        // Without src or text nothing is drawn. When melvatro.disable.external.attachments is "true",
        // only data: URLs are attached.
        if (url == null || (!(url.startsWith("data:")) && "true".equalsIgnoreCase(element.getContext().getProperty("melvatro.disable.external.attachments"))))
        {
            // Only a missing URL is logged; a URL that the property rejects is skipped without a
            // log entry.
            if(url== null)
                element.getContext().getLogger().log(16,"attachment: NO SRC");
            return RenderResult.DONE;
        }
        // The origin first moves by the margin, then by offsetX across and by the line box's max
        // ascent less this box's baseline down.
        tr.setOrigin(margin);
        tr.setOrigin(new Point(offsetX, box.maxAscent - getBaseline(tr)));
        final Point p = tr.getPosition();
        paintBorder(tr);
        if (image != null)
        {
            // The icon is drawn at the current position, sized to the content width and resolved
            // height.
            tr.drawImage(image, (int) p.getX(), (int) p.getY(), (int) getContentWidth(), getResolvedHeight(), -1, null,
                    getPaddingFor(tr), getStyleFlags(), null, getMarginFor(tr));
        }
        // The area spans the resolved width and resolvedHeight down from the current position, where
        // the icon is drawn; applyFixedSize has put a fixed width or height in them.
        ClipRect r = new ClipRect(p.getX(), p.getY(), resolvedWidth, resolvedHeight);

        String name = element.getStyle().getStringOr("name", null);
        String desc = element.getStyle().getStringOr("description", null);
        CachedItem attachment = element.getContext().getCache().getItem(url);
        if (name == null)
        {
            // Without a name, the name is the text after the later of the first slash and the
            // first backslash. For example, "dir/file.txt" gives "file.txt". When there is no
            // separator, or it falls in the last two characters as in "files/", the whole URL is
            // used.
            int sep = Math.max(url.indexOf('/'), url.indexOf('\\'));
            if (sep < 0 || sep >= url.length() - 2)
            {
                name = url;
            }
            else
            {
                name = url.substring(sep + 1);
            }
        }
        // The description falls back to the name, which is non-null by this point because it falls
        // back to the URL.
        if (desc == null)
        {
            if (name != null)
                desc = name;
            else
                desc = "";
        }
        // When the cache cannot supply the URL, the event is logged and nothing is attached,
        // though the border and icon are already drawn.
        if (attachment != null)
        {
            tr.drawAttachment(r, attachment, name, desc);
        }
        else
        {
            element.getContext().getLogger().log(16,"attachment: cannot load");
        }
        computeLineHeight(tr);

        tr.finishAttachment();
        return RenderResult.DONE;
    }

    private boolean hasPercentWidth()
    {
        return getWidthMeasure().isPercent();
    }

    /**
     * Settles the final size: a fixed area size wins, and the outer width adds the horizontal
     * extent.
     */
    private void applyFixedSize(Canvas canvas)
    {
        // applyFixedSize runs at the end of every layout that completes, so a fixed area size
        // always replaces the measured one, and outerWidth is recomputed from whichever width won.
        if (fixedWidth >= 0)
        {
            resolvedWidth = fixedWidth;
        }
        if (fixedHeight >= 0)
        {
            resolvedHeight = (int) fixedHeight;
        }
        outerWidth = (int) resolvedWidth + getHorizontalExtent(availableWidth);
    }

    private int getPaddingFor(Painter tr)
    {
        // Left padding resolved against the width saved by layout, which render passes to
        // drawImage.
        return getLeftPadding(availableWidth);
    }

    private int getMarginFor(Painter tr)
    {
        return getLeftBorderWidth(availableWidth);
    }

    private void paintBorder(Painter tr)
    {
        paintBorders(tr);
    }

    private int computeLineHeight(Canvas tr) throws ForcedTerminationException
    {
        return computeLineHeight(availableWidth);
    }

    /** Layout and paint entries of the box tree. */
    @Override
    public RenderResult render(RenderContext mode)
    {
        return layout(mode);
    }

    @Override
    public RenderResult paint() throws IOException
    {
        return render();
    }

    @Override
    public int getBaselineOffset(Canvas frame)
    {
        return getOuterResolvedHeight();
    }

    @Override
    public float getContentWidth()
    {
        return resolvedWidth;
    }

    @Override
    public float getOuterWidth()
    {
        return outerWidth;
    }

    @Override
    public void setBox(LineBox line)
    {
        this.box = line;
    }

    @Override
    public Node breakAt(Node aChild)
    {
        // The attachment never splits across lines, so it offers no break point and reports no
        // breaks.
        return null;
    }

    @Override
    public int getBreakCount()
    {
        return 0;
    }

    @Override
    public StringBuilder describe(int level, int indent)
    {
        StringBuilder bf = indent(indent);
        StringBuilder debug = new StringBuilder(bf);
        debug.append("<").append((element == null ? "anonymous" : element.getTagName()));
        // Above level 4, the line also shows the x position (margin plus offsetX), the y margin
        // and the size as width x height.
        if (level > 4)
        {
            debug.append("> ").append(margin.getX() + offsetX).append(", ").append(margin.getY()).append(" <-")
                    .append((int) resolvedWidth).append('x').append(resolvedHeight).append("->\n");
        }
        else
        {
            debug.append(">\n");
        }
        return debug;
    }

    @Override
    public void setOriginX(float x)
    {
        offsetX = x;
    }
}
