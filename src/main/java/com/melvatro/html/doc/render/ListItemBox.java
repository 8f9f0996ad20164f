/*
 * Renders list-related boxes (LI, OL, UL, DL, P, FLOATING and TABLE elements, plus anonymous
 * wrappers) through a Painter, and works out each item's zero-based number. render(RenderContext)
 * runs first: it fixes the item number and inside marker, then hands over to the superclass.
 * render() then opens a frame for the box: a table cell, a plain block, a paragraph end or
 * nothing. It paints the list marker or item number, renders the children, and closes whatever
 * frame it opened. getListIndex caches its result and walks back through earlier sibling items, so
 * each item's number builds on the one before it.
 */
package com.melvatro.html.doc.render;

import com.melvatro.cache.img.RasterImage;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.CommentNode;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.TagName;
import com.melvatro.rtf.RtfCell;
import java.io.IOException;
import java.util.Iterator;

/**
 * List-flow box whose listIndex cache and marker fields are shared between both render methods.
 */
public class ListItemBox extends RenderBox2 {
	
	/**
	 * Zero-based item number; -1 means not yet computed, so getListIndex recomputes it on the next
	 * call.
	 */
	private int listIndex = -1;
	/** Image of an inside marker (list-style-image), null when none. */
	public RasterImage markerImage;
	/** Text of an inside marker of a numbered item. */
	public String markerText;
	
	public ListItemBox(ElementNode elementNode) {
		super(elementNode);
	}
	
	/**
	 * Resolves the number in this order: an explicit "value", then the parent's "start" (first
	 * item only), then the previous LI sibling's index plus one. Example: an OL with start=3 and
	 * two LIs gives the first item 2 and the second 3, which numberLabel prints as "3." and "4.".
	 */
	@Override
	protected int getListIndex() {
		if (this.listIndex < 0)
			if (this.element.getTag() == TagName.LI) {
				// value=10 is stored as 9 by the else branch below. value=0 becomes -1, which the
				// next call treats as uncached.
				this.listIndex = getStyle().getIntOr("value", -1);
				if (this.listIndex < 0) {
					int count = getParentBox().getChildCount();
					RenderBox2 firstItem = null, previousItem = null;
					// Finds the first LI among the siblings and the last LI before this box,
					// stopping at this box.
					for (int index = 0; index < count; index++) {
						if (firstItem == null)
							if (getParentBox().getChild(index).getElement().getTag() == TagName.LI)
								firstItem = (RenderBox2)getParentBox().getChild(index);
						if (getParentBox().getChild(index) == this)
							break;
						if (getParentBox().getChild(index).getElement().getTag() == TagName.LI)
							previousItem = (RenderBox2)getParentBox().getChild(index);
					} 
					if (firstItem == this) {
						// A start of zero or less (or none) falls through, so the first item gets
						// 0.
						short s = (short)getParentBox().getStyle().getIntOr("start", -1);
						if (s > 0) {
							this.listIndex = (short)(s - 1);
							return this.listIndex;
						} 
					} 
					if (previousItem == null) {
						this.listIndex = 0;
					} else {
						// Recurses through earlier items; each caches its own index, so later
						// calls are cheap. The short cast keeps the stored value in short range.
						this.listIndex = (short)(previousItem.getListIndex() + 1);
					} 
				} else {
					this.listIndex = (short)(this.listIndex - 1);
				} 
			} else {
				// Boxes that are not LI elements always count as item 0.
				this.listIndex = 0;
			}  
		return this.listIndex;
	}
	
	/**
	 * The painter calls follow a fixed order: frame, alignment, marker, number, children, closing
	 * calls. Each closing call at the end depends on a flag set while the frame was opened.
	 */
	@Override
	public RenderResult render() throws IOException {
		Painter painter = (Painter)getPainter();
		painter.advance();
		// Hidden boxes return before anything is painted, so no block or cell is left open.
		if ("hidden".equals(this.element.getStyle().getStringOr("visibility", "visible")))
			return RenderResult.DONE; 
		float width = this.availableWidth;
		String direction = (isRtl() || this.element.isRtl()) ? "rtl" : null;
		// Floated, absolute and inline-block boxes get their own block, and they skip all list
		// framing and closing below.
		if (hasOwnBox()) {
			painter.setBlock((isRtl() || this.element.isRtl()), true);
			painter.setMargins(getOffsetX(width), computeMaxContentWidth(width), getHorizontalExtent(width), computeMinContentWidth(width));
		} 
		painter.setFont(this.element.getFont());
		boolean blockStarted = false;
		boolean numberPainted = false;
		boolean cellStarted = false;
		if (this.element.getTag() != TagName.HTML && !hasOwnBox()) {
			// Anonymous wrappers open a TD box, which the endBlock at the end of this method
			// closes.
			if (isAnonymous()) {
				painter.paintBox(Canvas.BoxKind.TD, false, this.element.getElementId(), "", 0.0F, 0.0F, getPaintFlags(), direction);
				painter.setFont(this.element.getFont());
			} else {
				boolean framed = false;
				if (this.element.getTag() != TagName.OL && this.element.getTag() != TagName.UL && this.element.getTag() != TagName.DL && this.element.getTag() != TagName.P) {
					if (this.element.getTag() != TagName.LI && this.element.getTag() != TagName.FLOATING && this.element.getTag() != TagName.TABLE && getParentBox().element.getTag() != TagName.OL && getParentBox().element.getTag() != TagName.UL && (!getParentBox().isAnonymous() || !this.element.getParent().containsChild(this.element))) {
						CssStyle.TextAlign cellAlign = null;
						// Used when the box has no border and no padding at all. It becomes a
						// plain block with half the content widths, for example a max content
						// width of 401 gives 200.
						if (getLeftBorderWidth(width) <= 0 && getTopBorderWidth(width) <= 0 && getRightBorderWidth(width) <= 0 && getBottomBorderWidth(width) <= 0 && getLeftPadding(width) <= 0 && getTopPadding(width) <= 0 && getRightPadding(width) <= 0 && getBottomPadding(width) <= 0) {
							int halfMax = computeMaxContentWidth(width) / 2;
							int halfMin = computeMinContentWidth(width) / 2;
							painter.setAlign(cellAlign);
							painter.beginBlock(framed, getOffsetX(width), halfMax, getHorizontalExtent(width), halfMin, this.element.getElementId(), this.element.getStyle().getColorOr("background-color", null), null, 0.0F, 0.0F, getPaintFlags(), direction);
							blockStarted = true;
						} else {
							int indent = 0;
							// sum up the insets of the enclosing boxes on the leading side
							if (getParentBox().getElement().getTag() == TagName.LI) {
								RenderBox renderBox = getParentBox();
								boolean rtl = this.element.isRtl();
								// Climbs the box chain until getParentBox yields no RenderBox,
								// adding the leading-side insets of each ancestor. In RTL that is
								// right padding plus horizontal extent; otherwise it is left
								// padding plus offset.
								for (; renderBox instanceof RenderBox; renderBox = renderBox.getParentBox()) {
									if (rtl) {
										indent += renderBox.getRightPadding(width) + renderBox.getHorizontalExtent(width);
									} else {
										indent += renderBox.getLeftPadding(width) + renderBox.getOffsetX(width);
									} 
								} 
							} 
							// The accumulated indent shifts the background so it starts inside the
							// nested item.
							painter.paintBackground(this.element.getStyle().getColorOr("background-color", null), true, getInnerWidth(), 0.0F, getOffsetX(width) + indent, getInnerHeight(), getHorizontalExtent(width), computeMinContentWidth(width), null, getPaintFlags(), direction);
							boolean hasHeight = this.element.getStyle().getIntOr("height", -1) > 0;
							// Fallback used when neither bordercolor nor the per-side colors are
							// set.
							Color2 defaultBorderColor = new Color2(15526360);
							Color2 borderColor = this.element.getStyle().getColorOr("bordercolor", defaultBorderColor);
							RtfCell[] cells = new RtfCell[1];
							boolean avoidBreak = "avoid".equalsIgnoreCase(this.element.getStyle().getStringOr("page-break-inside", "auto"));
							// The cell width subtracts both side insets from the box width, for
							// example 500 - 20 - 30 = 450.
							int cellWidth = (int)(getInnerWidth() - getHorizontalExtent(this.availableWidth) - getOffsetX(this.availableWidth));
							cells[0] = new RtfCell();
							cells[0].align = cellAlign;
							cells[0].cellX = cellWidth;
							// Only an explicit positive height fixes the cell height; otherwise
							// the largest short value is used.
							if (hasHeight || this.element.getStyle().getIntOr("height", -1) > 0) {
								cells[0].rowHeight = getOuterResolvedHeight();
							} else {
								cells[0].rowHeight = Short.MAX_VALUE;
							} 
							cells[0].padding.left = getLeftPadding(width);
							cells[0].padding.right = getRightPadding(width);
							cells[0].padding.top = getTopPadding(width);
							cells[0].padding.bottom = getBottomPadding(width);
							cells[0].margin.left = getLeftBorderWidth(width);
							cells[0].margin.right = getRightBorderWidth(width);
							cells[0].margin.top = getTopBorderWidth(width);
							cells[0].margin.bottom = getBottomBorderWidth(width);
							cells[0].borderColors = new RtfCell.CellBorder();
							// The null checks leave the CellBorder default in place for a side
							// whose lookup yields null.
							Color2 topColor = this.element.getStyle().getColorOr("border-top-color", borderColor);
							if (topColor != null)
								cells[0].borderColors.top = topColor; 
							Color2 leftColor = this.element.getStyle().getColorOr("border-left-color", borderColor);
							if (leftColor != null)
								cells[0].borderColors.left = leftColor; 
							Color2 bottomColor = this.element.getStyle().getColorOr("border-bottom-color", borderColor);
							if (bottomColor != null)
								cells[0].borderColors.bottom = bottomColor; 
							Color2 rightColor = this.element.getStyle().getColorOr("border-right-color", borderColor);
							if (rightColor != null)
								cells[0].borderColors.right = rightColor; 
							// RTL elements always right-align the cell; otherwise the element's
							// own alignment is used.
							cells[0].cellAlign = this.element.isRtl() ? CssStyle.TextAlign.Right : this.element.getAlign(null);
							cells[0].verticalAlign = this.element.getStyle().getStringOr("vertical-align", "top");
							cells[0].background = this.element.getStyle().getColorOr("background-color", null);
							painter.setBackground(cells[0].background);
							painter.paintCellBorders(cells, this.element.getStyle().getColorOr("background-color", null), avoidBreak, avoidBreak, false, null, 0.0F, 0.0F, getPaintFlags(), direction);
							painter.paintBox(Canvas.BoxKind.TD, false, this.element.getElementId(), null, 0.0F, 0.0F, getPaintFlags(), direction);
							painter.setFont(this.element.getFont());
							// Marks the cell so that endBlock, beginLine and endLine close it
							// after the children.
							cellStarted = true;
						} 
					} 
				} else {
					boolean followsList = false;
					// For OL, UL, DL and P elements: when the parent is a list or list-like
					// container, checks whether a list or paragraph comes right before this
					// element.
					if (this.element.getParent().getTag() == TagName.LI || this.element.getParent().getTag() == TagName.UL || this.element.getParent().getTag() == TagName.OL || this.element.getParent().getTag() == TagName.FLOATING || this.element.getParent().getTag() == TagName.TABLE) {
						// look at the nearest preceding sibling that is not a comment
						int index = this.element.getParent().indexOf(this.element) - 1;
						while (index >= 0) {
							ElementNode sibling = this.element.getParent().getChild(index);
							if (sibling instanceof CommentNode) {
								index--;
								continue;
							} 
							if (sibling.getTag() != TagName.OL && sibling.getTag() != TagName.UL && sibling.getTag() != TagName.DL && sibling.getTag() != TagName.P)
								break; 
							followsList = true;
							break;
						} 
					} 
					// Ends the running paragraph unless a list just preceded this one or the
					// parent itself is OL or UL. The end is marked nested when the parent is
					// list-like.
					if (!followsList && this.element.getParent().getTag() != TagName.OL && this.element.getParent().getTag() != TagName.UL) {
						boolean nested = false;
						if (this.element.getParent().getTag() == TagName.LI || this.element.getParent().getTag() == TagName.OL || this.element.getParent().getTag() == TagName.UL || this.element.getParent().getTag() == TagName.DL || this.element.getParent().getTag() == TagName.P)
							nested = true; 
						if (!followsList)
							painter.endParagraph(nested); 
					} 
				} 
			} 
		} 
		// Defaults to left, or to right when either the element or the document is RTL.
		CssStyle.TextAlign align = this.element.getAlign((!this.element.isRtl() && !isRtl()) ? CssStyle.TextAlign.Left : CssStyle.TextAlign.Right);
		painter.setAlign(align);
		String verticalAlign = this.element.getStyle().getStringOr("vertical-align", null);
		painter.setVerticalAlign(verticalAlign);
		if (this.element.getTag() == TagName.OL) {
			String styleType = this.element.getStyle().getStringOr("list-style-type", null);
			if (styleType == null)
				styleType = "default"; 
			// Marker codes are handed to paintListMarker as they stand. Unknown names and
			// "default" keep -1.
			int markerType = -1;
			if (styleType.equals("a") || styleType.equals("lower-alpha")) {
				markerType = 1;
			} else if (styleType.equals("A") || styleType.equals("upper-alpha")) {
				markerType = 2;
			} else if (styleType.equals("i") || styleType.equals("lower-roman")) {
				markerType = 3;
			} else if (styleType.equals("I") || styleType.equals("upper-roman")) {
				markerType = 4;
			} else if (styleType.equalsIgnoreCase("none")) {
				markerType = 0;
			} 
			painter.paintListMarker(true, markerType, hashCode(), null, 0.0F, 0.0F, getPaintFlags(), direction);
		} else if (this.element.getTag() == TagName.UL) {
			String styleType = this.element.getStyle().getStringOr("list-style-type", null);
			// A missing style type stays null only for a box without a parent, and that also
			// yields -1.
			if (styleType == null && getParentBox() != null)
				styleType = "default"; 
			int markerType = -1;
			if (styleType != null) {
				if (styleType.equalsIgnoreCase("disc")) {
					markerType = 5;
				} else if (styleType.equalsIgnoreCase("circle")) {
					markerType = 6;
				} else if (styleType.equalsIgnoreCase("square")) {
					markerType = 7;
				} else if (styleType.equalsIgnoreCase("dash")) {
					markerType = 8;
				} else if (styleType.equalsIgnoreCase("none")) {
					markerType = 0;
				} 
			} 
			painter.paintListMarker(false, markerType, hashCode(), null, 0.0F, 0.0F, getPaintFlags(), direction);
		} 
		int numbered = 0;
		if (getParentBox() != null && getParentBox().element.getTag() == TagName.OL) {
			if (this.element.getTag() == TagName.LI) {
				// Must run before numberLabel, which reads the cached listIndex directly and would
				// otherwise print "0.".
				getListIndex();
				if (numbered++ == 0) {
					// nesting depth of the enclosing lists
					int level = -1;
					String styleType = this.element.getStyle().getStringOr("list-style-type", null);
					if (styleType == null)
						styleType = this.element.getParent().getStyle().getStringOr("list-style-type", "1"); 
					for (ElementNode ancestor = this.element.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
						TagName tag = ancestor.getTag();
						if (tag != TagName.LI && tag != TagName.OL && tag != TagName.UL)
							break; 
						if (tag == TagName.UL || tag == TagName.OL)
							level++; 
					} 
					String label = numberLabel(styleType);
					// The parent box's hashCode ties each number to its list.
					painter.paintListNumber(level, true, label, getParentBox().hashCode(), null, 0.0F, 0.0F, getPaintFlags(), direction);
					numberPainted = true;
				} 
			} 
		} else if ((this.element.getTag() == TagName.LI || this.element.getTag() == TagName.FLOATING || this.element.getTag() == TagName.TABLE) && numbered++ == 0) {
			int level = -1;
			for (ElementNode ancestor = this.element.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
				TagName tag = ancestor.getTag();
				if (tag != TagName.LI && tag != TagName.OL && tag != TagName.UL && tag != TagName.DL && tag != TagName.P)
					break; 
				if (tag == TagName.UL || tag == TagName.OL || tag == TagName.DL || tag == TagName.P || tag == TagName.TABLE)
					level++; 
			} 
			// Bullet items pass no label; only the level and the parent's hashCode are given.
			painter.paintListNumber(level, false, null, getParentBox().hashCode(), null, 0.0F, 0.0F, getPaintFlags(), direction);
			numberPainted = true;
		} 
		if (this.children != null) {
			if (this.element.getTag() == TagName.LI || this.element.getTag() == TagName.FLOATING || this.element.getTag() == TagName.TABLE) {
				Iterator<Node> firstIterator = this.children.iterator();
				if (firstIterator.hasNext()) {
					Node first = firstIterator.next();
					if (first instanceof RenderBox) {
						RenderBox renderBox = (RenderBox)first;
						// A table or a framed box as the first child starts on a new line after
						// the marker. Clearing numberPainted then suppresses the closing line
						// break.
						if (first instanceof TableBox || renderBox.getLeftBorderWidth(width) > 0 || renderBox.getTopBorderWidth(width) > 0 || renderBox.getRightBorderWidth(width) > 0 || renderBox.getBottomBorderWidth(width) > 0 || renderBox.getLeftPadding(width) > 0 || renderBox.getTopPadding(width) > 0 || renderBox.getRightPadding(width) > 0 || renderBox.getBottomPadding(width) > 0) {
							painter.paintLineBreak(align, false);
							numberPainted = false;
						} 
					} 
				} 
			} 
			Iterator<Node> iterator = this.children.iterator();
			boolean hasText = false;
			// Children are rendered only if at least one has non-blank text; otherwise the whole
			// child list is skipped.
			while (iterator.hasNext()) {
				painter.advance();
				if (iterator.next().element.getText().trim().length() != 0) {
					hasText = true;
					break;
				} 
			} 
			if (hasText) {
				iterator = this.children.iterator();
				Node previous = null;
				for (int index = 0; index < this.children.size(); index++) {
					painter.advance();
					Node child = this.children.get(index);
					// Floating float boxes are not rendered here, but they still count as the
					// previous child for the paragraph rule below.
					if (child instanceof FloatBox && ((FloatBox)child).isFloating()) {
						previous = child;
						continue;
					} 
					Node next = nextVisibleChild(index);
					// A marker that is directly followed by a box only ends the paragraph and is
					// not rendered itself.
					if (child instanceof Marker && next instanceof RenderBox2) {
						painter.endParagraph(false);
						continue;
					} 
					// After a block or a float, a box child other than BR starts a new paragraph.
					if (previous != null && (previous.isBlock() || previous instanceof FloatBox) && !(previous instanceof Marker) && child instanceof RenderBox && child.element.getTag() != TagName.BR)
						painter.endParagraph(false); 
					if (child instanceof RenderBox2 && child.element.getTag() != TagName.LI && child.element.getText().trim().length() == 0) {
						// an empty box is only rendered right after text
						if (previous != null && previous.element.getText().trim().length() > 0) {
							// Clearing previous keeps the next child from taking a paragraph break
							// after this empty box.
							previous = null;
							child.render();
						} 
					} else {
						child.render();
						previous = child;
					} 
				} 
			} 
		} 
		// Own-box and HTML boxes opened no list frame, so there is nothing to close.
		if (this.element.getTag() == TagName.HTML || hasOwnBox())
			return RenderResult.DONE; 
		if (numberPainted) {
			boolean endsWithList = false;
			// Looks at the last non-comment child element. If that is a list or a paragraph, the
			// line break is told so.
			int index = this.element.getChildCount() - 1;
			while (index >= 0) {
				painter.advance();
				ElementNode child = this.element.getChild(index);
				if (child instanceof CommentNode) {
					index--;
					continue;
				} 
				if (child.getTag() == TagName.OL || child.getTag() == TagName.UL || child.getTag() == TagName.DL || child.getTag() == TagName.P)
					endsWithList = true; 
				break;
			} 
			painter.paintLineBreak(align, endsWithList);
		} 
		if (cellStarted) {
			painter.endBlock(false);
			painter.beginLine();
			painter.endLine();
		} 
		if (blockStarted) {
			// Chooses finishList for an anonymous box that is the last child under a RenderItem
			// parent; every other started block uses finishItem.
			if (getParentBox() instanceof RenderItem && this.element.getParent().isLastChild(this.element) && isAnonymous()) {
				painter.finishList();
			} else {
				painter.finishItem();
			} 
		} 
		// Closes the TD box opened for anonymous wrappers.
		if (isAnonymous())
			painter.endBlock(false); 
		return RenderResult.DONE;
	}
	
	/** Label of this item in a numbered list, e.g. index 2 gives "3.", "c." or "iii.". */
	private String numberLabel(String styleType) {
		// Decimal is the default, also for unknown style names.
		String label = "" + (this.listIndex + 1) + ".";
		if (styleType.equals("a") || styleType.equals("lower-alpha")) {
			label = "" + (char)(97 + this.listIndex) + ".";
		} else if (styleType.equals("A") || styleType.equals("upper-alpha")) {
			label = "" + (char)(65 + this.listIndex) + ".";
		} else if (styleType.equals("i") || styleType.equals("lower-roman")) {
			// Roman numerals are built from the one-based number, for example index 3 gives "iv."
			// or "IV.".
			Numerals.RomanNumber romanNumber = new Numerals.RomanNumber(this.listIndex + 1);
			label = romanNumber.toString().toLowerCase() + ".";
		} else if (styleType.equals("I") || styleType.equals("upper-roman")) {
			Numerals.RomanNumber romanNumber = new Numerals.RomanNumber(this.listIndex + 1);
			label = romanNumber.toString() + ".";
		} else if (styleType.equalsIgnoreCase("none")) {
			label = "";
		} 
		return label;
	}

	/** A box of its own (float, absolute, inline-block) is painted outside the list flow. */
	protected boolean hasOwnBox() {
		return isFloated() || isAbsolutelyPositioned() || isInlineBlock();
	}

	/** Flags handed to the painter hooks: 1 right-to-left, 2 anonymous box. */
	protected int getPaintFlags() {
		// Example: an anonymous box in an RTL document gives 3.
		return (isRtl() || this.element.isRtl() ? 1 : 0) | (isAnonymous() ? 2 : 0);
	}

	protected float getInnerWidth() {
		return this.outerWidth;
	}

	protected float getInnerHeight() {
		return this.height;
	}

	/**
	 * Sets the inside marker of the item before its first line is built: the list-style-image,
	 * or the number label in an ordered list.
	 */
	@Override
	public RenderResult render(RenderContext mode) throws IOException {
		// Computes the label before the first line is built, so that markerText is set when the
		// superclass lays out the item.
		if (this.element.getTag() == TagName.LI && getParentBox() != null && getParentBox().element.getTag() == TagName.OL) {
			getListIndex();
			this.markerText = numberLabel(this.element.getStyle().getStringOr("list-style-type",
					this.element.getParent().getStyle().getStringOr("list-style-type", "1")));
		}
		String image = this.element.getStyle().getStringOr("list-style-image", "none");
		// Loads the image only once. For example, url("a.png") has its url( prefix, closing
		// parenthesis and quotes removed, leaving a.png for the image loader.
		if (this.markerImage == null && image.startsWith("url(")) {
			this.markerImage = this.element.getContext().getImageLoader().getImage(image.substring(4, image.length() - 1).replace("\"", "").replace("'", ""));
		}
		return super.render(mode);
	}

	/**
	 * Returns the next child that is not a floating float box, or null when none follows.
	 */
	private Node nextVisibleChild(int index) {
		for (int i = index + 1; i < this.children.size(); i++) {
			Node node = this.children.get(i);
			if (!(node instanceof FloatBox) || !((FloatBox)node).isFloating())
				return node; 
		} 
		return null;
	}
	
	/**
	 * Takes the direction from the whole document. Callers above OR it with the element's own
	 * direction.
	 */
	@Override
	public boolean isRtl() {
		return this.element.getDocument().isRtl();
	}
}
