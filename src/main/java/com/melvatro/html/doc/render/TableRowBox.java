package com.melvatro.html.doc.render;

import com.melvatro.css.AttributeValue;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Measure;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Line box that holds a single layout item. Most operations delegate to that child and wrap the
 * call in paint.setPosition(...) and paint.restore().
 */
public class TableRowBox extends LineBox {

	// Only one element is held in this line box; a newly added child replaces the previous one.

	public LayoutItem child;

	public TableRowBox(RenderBox parent, com.melvatro.html.doc.util.Bounds bounds, boolean anonymous, int clipOverflow) {
		super(parent, bounds, anonymous, clipOverflow);
	}

	@Override
	public RenderResult addChildBox(Node node, Canvas g) {
		if (node instanceof LayoutItem) {
			LayoutItem item = (LayoutItem)node;

			float outerW = item.getOuterHeight();
			int outerH = item.getOuterResolvedHeight();
			int baseline = item.getBaselineOffset(g);

			// freeHeight is the space below the current ascent. The row grows only if the new
			// item's baseline, its outer value or its part below the baseline exceeds what is
			// already held. Example: resolvedHeight 20 and maxAscent 12 give freeHeight 8. An item with
			// baseline 15 and outerH 25 gives reqHeight 10, so maxAscent becomes 15 and resolvedHeight
			// becomes 15 + 10 = 25.
			float freeHeight = resolvedHeight - maxAscent;
			float reqHeight = outerH - baseline;

			if (baseline > maxAscent || outerH > resolvedHeight || reqHeight > freeHeight) {
				// we need a row with more height
				maxAscent = Math.max(maxAscent, baseline);
				if (freeHeight > reqHeight) {
					resolvedHeight = maxAscent + (int)freeHeight;
				} else {
					resolvedHeight = maxAscent + (int)reqHeight;
				}
			}

			item.setOriginX(resolvedWidth);
			// shift right-to-left content back when it exceeds the free width
			if (((RenderBox)node).isRtl() && outerW > remainingWidth) {
				slot.setX(slot.getX() - (outerW - remainingWidth));
			}
			remainingWidth -= outerW;

			resolvedWidth += outerW;
			// With clipping on, resolvedWidth is capped at containerWidth, but remainingWidth has already
			// been reduced by the full outerW.
			if (clipOverflow && resolvedWidth>containerWidth) {
				resolvedWidth = containerWidth;
			}
			item.setOwner(this);
			// Replaces any earlier child. The owner is set before the item is stored.
			child = item;
			return RenderResult.NONE;
		} else if (node instanceof FloatBox) {
			// A FloatBox goes through the inline path. Any other node is ignored and yields NONE.
			return addInlineChild(node, 0, g);
		} else {
			return RenderResult.NONE;
		}
	}

	@Override
	public void resolveReferences(Map<String, Node> map) {
		if (child!=null) {
			resolveNode(map, (Node)child);
			((Node)child).resolveReferences(map);
		}
	}

	@Override
	public RenderResult paint() throws IOException {

		RenderResult result = RenderResult.NONE;

		Painter paint = (Painter)getRenderContext();
		paint.setPosition(slot.getFloat());
		paint.setRowWidth(resolvedWidth);

		if (child!=null) {
			AttributeValue attr = ((Node)child).element.getStyle().getIdentifier("id");
			if (attr!=null) {
				float y = paint.getCurrentPoint().getY();
				// An anchor is recorded only when the cursor lies on the current page, 0 <= y <
				// page height.
				if (y >= 0 && y < paint.getPageHeight()) {
					paint.addAnchor((y - getTopBorderWidth(availableWidth)) , attr.toString());
				}
			}
			result = ((Node)child).paint();
		}
		// endLayout and restore run even without a child, balancing the setPosition call at the
		// start.
		paint.endLayout();
		paint.restore();

		return result;
	}

	/** The row's box at the row's place, as paint() reaches it. */
	@Override
	public boolean isInvisible() throws IOException {
		Painter paint = (Painter)getRenderContext();
		paint.setPosition(slot.getFloat());
		boolean invisible = child == null || ((Node)child).isInvisible();
		paint.restore();
		return invisible;
	}

	@Override
	public boolean canFitAll() throws IOException {
		boolean result = true;
		Painter paint = (Painter)getRenderContext();
		paint.setPosition(slot.getFloat());
		if (child!=null) {
			result = ((Node)child).canFitAll();
		}
		paint.restore();
		return result;
	}

	@Override
	public int layoutLines(Canvas.PageCut pageBreak) throws IOException {
		int result;
		Painter paint = (Painter)getRenderContext();
		paint.setPosition(slot.getFloat());

		// Requires a non-null child. The change in this measure across layout is added to
		// resolvedHeight, so the row grows with the child.
		int bottomBefore = (int)((RenderBox)child).margin.getTop() + ((RenderBox)child).getOuterResolvedHeight();

		if (child instanceof ReplacedBox) {
			float offs = paint.getOffsetX();
			int relOffsX = pageBreak.getPosition()-(int)offs;
			slot.moveX(relOffsX);
			result = paint.getBaseline();
			// The offset is restored only when the box was actually moved.
			if (relOffsX != 0)
				paint.restoreOffset();
		} else {
			result = ((RenderBox)child).layoutLines(pageBreak);
		}

		int bottomAfter = (int)((RenderBox)child).margin.getTop() + ((RenderBox)child).getOuterResolvedHeight();

		paint.restore();
		resolvedHeight = resolvedHeight + (bottomAfter - bottomBefore);
		return result;
	}

	@Override
	public RenderResult paginate(List<Canvas.PageCut> pageCuts, int offset, int rangeHeight) throws IOException {
		RenderResult result = RenderResult.NONE;
		if (getRenderContext() instanceof Painter) {
			Painter paint = (Painter)getRenderContext();
			paint.setPosition(slot.getFloat());
			float relX = paint.getOffsetX();
			// Rows without a child, rows that end at or before offset, or start past offset+rangeHeight,
			// are skipped. Every early return restores the painter first.
			if (child == null || (relX + getResolvedHeight() <= offset) || relX > offset+rangeHeight) {
				paint.restore();
				return result;
			}
			if (((RenderBox)child).isPageBreakInside() && relX + getResolvedHeight() > offset+rangeHeight && getResolvedHeight()  < paint.getPageHeight()) {
				RenderBox curr = (isFirstLine()) ? getParent() : (RenderBox)child;
				Canvas.PageCut cut = createPageCut(true, 0);
				if (!paint.isCutAllowed(cut)) {
					pageCuts.add(cut);
					result = new RenderResult(1, paint);
				}
				paint.restore();
				return result;
			}

			result = ((Node)child).paginate(pageCuts, offset, rangeHeight);
			paint.restore();
		}
		return result;
	}

	@Override
	public Canvas getRenderContext() {
		// The child's context takes precedence, then the parent's. With neither, the result is
		// null.
		return (child==null) ? ((getParent()==null) ? null : getParent().getRenderContext()):((Node)child).getRenderContext();
	}

	@Override
	public boolean hasContentAt(int offset) {
		boolean result = true;
		if (child!=null) {
			// With no child this reports true.
			result &= ((Node)child).hasContentAt(offset);
		}
		return result;
	}

	@Override
	public boolean needsSpaceBefore(LineBox prev) {
		return false;
	}

	@Override
	public RenderBox getFallbackBox() {
		return (RenderBox)child;
	}

	@Override
	public void trimTrailingSpace() {
	}

	@Override
	public boolean isBlank() {
		if (hasSpacing)
			return false;
		if (child==null) {
			return true;
		}

		// Explicit spacing takes precedence over an empty or blank-display child.
		if (((Node)child).element.getDisplay() == CssKeyword.BLANK_DISPLAY)
			return true;

		return false;
	}

	@Override
	public StringBuilder toDebugString(int flags, int depth) {
		StringBuilder sb = indent(depth);
		sb = new StringBuilder(sb);
		sb.append("<row>");
		sb.append(" (").append((int)slot.getX()).append(", ").append((int)slot.getY()).append(")\n");

		if (child!=null)
			sb.append(child.toDebugString(flags, depth+1));
		return sb;
	}

	@Override
	public float measureSingleChild(float containerMaxWidth) {
		if (child == null)
			return -1;
		return ((RenderBox)child).computeMinContentWidth(containerMaxWidth);
	}

	@Override
	public float getMinContentWidth(Canvas context) {
		if (child != null) {
			// A TableBox child uses its baseline offset. Any other child must be a RenderBox2.
			if (child instanceof TableBox)
				return child.getBaselineOffset(context);
			else
				return ((RenderBox2)child).getLastBaseline(context);
		} else {
			return maxAscent;
		}
	}

	@Override
	public boolean isEmpty() {
		if (child==null) {
			return true;
		}
		RenderBox childBox = (RenderBox)child;
		// Images and replaced boxes count as content even when their content length is zero.
		if (childBox.getContentLength()==0 && !(childBox instanceof ImageRender) && !(childBox instanceof ReplacedBox)) {
			return true;
		} else {
			return false;
		}
	}

    @Override
    public float getScaledWidth() {
        if (child == null)
            return 0;
        Measure measure = ((Node)child).getMeasure();
        if (measure.isScaled()) {
            return resolvedWidth / measure.getScale(1F, element);
        }
        return resolvedWidth;
    }

    @Override
    public boolean hasChild() {
        return child != null;
    }

	public boolean hasReplacedChild() {
		if (child == null)
			return false;
		return child instanceof ReplacedBox;
	}

	@Override
	public boolean hasNoChild() {
		return child == null;
	}

	@Override
	public boolean isSplittable() {
		// Splittable only when the child is a RenderBox2 that has absolute boxes.
		return child != null && child instanceof RenderBox2 && ((RenderBox2)child).absoluteBoxes != null;
	}

	@Override
	public LayoutItem getFirstItem() {
		return child;
	}

	public boolean isDetached() {
		return child instanceof DetachedNode;
	}
}
