/*
 * Paints a table box to a Painter as a grid of RTF cells, row by row. paint() first builds a
 * rectangular grid from the rows, filling absent positions with placeholder cells. It then works
 * out whether the table opens a line and how far it is shifted, and opens the table with beginRow.
 * For each row it builds one RtfCell per column, holding right boundary, height, borders, colours,
 * alignment and span flags, then passes the row to beginRowCells and paints the cells. The call
 * order on the Painter is beginRow, then per row nextCell per column, beginRowCells, cell painting
 * and endRow, and finally endTable.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.elements.CellElement;
import com.melvatro.html.doc.elements.ChildList;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.LineBreak;
import com.melvatro.html.doc.elements.TextElement;
import com.melvatro.html.doc.render.to.Canvas;
import com.melvatro.html.doc.render.to.Painter;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.TagName;
import com.melvatro.rtf.RtfCell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class TableBox2 extends TableBox {

	public TableBox2(BoxElement element) {
		super(element);
	}

	@Override
	public RenderResult paint() throws IOException {

		// The render context must be a Painter; any other Canvas makes this cast throw.
		Painter paint = (Painter)getRenderContext();

		// A hidden table returns before any Painter call, so no row or table is opened at all.
		if ("hidden".equals(element.getStyle().getStringOr("visibility", "visible"))) {
			return RenderResult.NONE;
		}

		ArrayList<BlockBox> rows = getAllRows();
		// Inner arrays are sized to the column count below, so every row gets the same width
		// whatever number of cells it declares.
		RenderItem[][] cells = new RenderItem[rows.size()][];

		// build the cell grid, filling empty positions with placeholder cells
		Iterator<BlockBox> iter = rows.iterator();
		int rowIndex = 0; int colIndex;
		int cols = getColumnCount();
		while (iter.hasNext()) {
			BlockBox row = iter.next();
			cells[rowIndex] = new RenderItem[cols];
			for (colIndex = 0; colIndex < cols; colIndex++) {
				cells[rowIndex][colIndex] = row.getCellBox(colIndex);
				if (cells[rowIndex][colIndex]==null) {
					// The placeholder is built against this row, so it becomes TH in a header row
					// and TD otherwise.
					cells[rowIndex][colIndex] = buildPlaceholderCell(row);
				}
			}
			rowIndex++;
		}

		boolean pageBreakInside = "avoid".equalsIgnoreCase(element.getStyle().getStringOr("page-break-inside", "auto"));

		CssStyle.TextAlign textAlign = element.getTextAlign();

		// The table opens a line unless the nearest preceding node that is not whitespace-only
		// text is non-blank text or a LineBreak. Example: [LineBreak, " ", table] skips " ", hits
		// the LineBreak and gives false; [div, table] gives true. If the element is not found, idx
		// equals size and the scan starts from the last entry.
		boolean isFirst = true;
		{
			ChildList list = element.getChildList();
			if (list != null) {
				int idx;
				for (idx = 0; idx < list.size(); idx++) {
					ElementNode node = list.get(idx);
					if (element == node)
						break;
				}
				for (int i = idx - 1; i >= 0; --i) {
					ElementNode node = list.get(i);
					if (!(node instanceof TextElement)) {
						isFirst = !(node instanceof LineBreak);
						break;
					}
					String text = ((TextElement) node).getText();
					if (!"".equals(text.trim())) {
						isFirst = false;
						break;
					}
				}
			}
		}

		// Percent-based borders, margins and widths below are resolved against this width.
		float pctAvail = availableWidth;

		int xOffs = 0;
		// Only under an OFFSET_PARENT parent; the walk stops when getParent() yields a
		// non-RenderBox such as null. Example: two ancestors each with border 1 and margin 10 give
		// xOffs 22.
		if (getParent().getElement().getTagName() == TagName.OFFSET_PARENT) {
			// accumulate the horizontal insets of all ancestors
			RenderBox parent = getParent();
			boolean rtl = element.isRtl();
			while (parent instanceof RenderBox) {
				if (rtl) {
					xOffs += parent.getRightBorderWidth(pctAvail) + parent.resolveRightMargin(pctAvail);
				} else {
					xOffs += parent.getLeftBorderWidth(pctAvail) + parent.resolveLeftMargin(pctAvail);
				}
				parent = parent.getParent();
			}
		}
		int maxContentWidth = computeMaxContentWidth(pctAvail);
		int minContentWidth = computeMinContentWidth(pctAvail);


		// The left indent passed here is the table's own left margin plus the accumulated ancestor
		// insets.
		paint.beginRow(element.getStyle().getColorOr("background-color", null), isFirst,
				       (int)getOuterHeight(), 0F, resolveLeftMargin(pctAvail) + xOffs,
				       maxContentWidth, resolveRightMargin(pctAvail),
				       minContentWidth, null, getBackgroundStyle(),
				       null);

		// A positive height on the table makes every cell use its resolved height, not only cells
		// with their own height.
		boolean hasHeight = element.getStyle().getIntOr("height", -1) > 0;

		// Fallback colour for table sides without a border colour; per-cell colours take
		// precedence further down.
		Color2 defaultBorderColor = new Color2(0xece9d8);
		Color2 leftBC = getCssStyle().getColorOr("border-left-color", defaultBorderColor);
		Color2 rightBC = getCssStyle().getColorOr("border-right-color", defaultBorderColor);
		Color2 topBC = getCssStyle().getColorOr("border-top-color", defaultBorderColor);
		Color2 botBC = getCssStyle().getColorOr("border-bottom-color", defaultBorderColor);

		for (int row = 0; row < cells.length; row++) {

			RtfCell[] rtfCells = new RtfCell[cells[row].length];

			BlockBox rowInfo = rows.get(row);

			// Row-level avoid, checked separately from the table-level value read before the loop.
			boolean rowPageBreakInside = "avoid".equalsIgnoreCase(rowInfo.getCssStyle().getStringOr("page-break-inside", "auto"));

			int cellRight;

			float leftBorderW;
			float rightBorderW;
			float topBorderW;
			float bottomBorderW;


			CssStyle tableCss = getCssStyle();

			// Table border styles decide below whether a side whose cell style is none is really
			// drawn.
			String tableBLS = tableCss.getStringOr("border-left-style", "none");
			String tableBRS = tableCss.getStringOr("border-right-style", "none");
			String tableBTS = tableCss.getStringOr("border-top-style", "none");
			String tableBBS = tableCss.getStringOr("border-bottom-style", "none");

			for (int col = 0; col < cells[row].length; col++) {
				// nextCell is called for every slot, hidden span repeats included, so the count
				// always equals the column count.
				paint.nextCell();
				int span = cells[row][col].getColspan();
				// The right boundary is read at index col+span, clamped to the last entry. Example:
				// with 4 boundaries, col 2 and span 2 read index 3, and col 3 with span 2 also reads
				// index 3.
				int end = Math.min(columnBoundaries.length - 1, col + span);
				cellRight = columnBoundaries[end];

				RtfCell rtfCell = new RtfCell();
				rtfCells[col] = rtfCell;
				rtfCell.align = textAlign;
				rtfCell.cellX = cellRight;
				// An explicit height on the table or on this cell fixes the row height to the
				// cell's outer resolved height.
				if (hasHeight || cells[row][col].element.getStyle().getIntOr("height", -1) > 0) {
					rtfCell.rowHeight = cells[row][col].getOuterResolvedHeight();
				} else {
					rtfCell.rowHeight = Short.MAX_VALUE;
				}

				float availHeight = availableHeight;
				leftBorderW = cells[row][col].getLeftBorder(availHeight);
				topBorderW = cells[row][col].getTopBorder(availHeight);
				rightBorderW = cells[row][col].getRightBorder(pctAvail);
				bottomBorderW = cells[row][col].getBottomBorder(pctAvail);

				String cell_border_left_style = cells[row][col].getCssStyle().getStringOr("border-left-style", "none");
				String cell_border_right_style = cells[row][col].getCssStyle().getStringOr("border-right-style", "none");
				String cell_border_top_style = cells[row][col].getCssStyle().getStringOr("border-top-style", "none");
				String cell_border_bottom_style = cells[row][col].getCssStyle().getStringOr("border-bottom-style", "none");

				boolean single;

				// A specified side with a border-style keyword is drawn one unit wide, replacing
				// the computed width.
				single = cells[row][col].element.getDefinedSides().left.isSpecified() && (cells[row][col].getCssStyle().getKeyword("border-left-style") != null);
				if (single) {
					leftBorderW = 1;
				}
				single = cells[row][col].element.getDefinedSides().top.isSpecified() && (cells[row][col].getCssStyle().getKeyword("border-top-style") != null);
				if (single) {
					topBorderW = 1;
				}
				single = cells[row][col].element.getDefinedSides().right.isSpecified() && (cells[row][col].getCssStyle().getKeyword("border-right-style") != null);
				if (single) {
					rightBorderW = 1;
				}
				single = cells[row][col].element.getDefinedSides().bottom.isSpecified() && (cells[row][col].getCssStyle().getKeyword("border-bottom-style") != null);
				if (single) {
					bottomBorderW = 1;
				}

				// A side is zeroed only when both the cell and the table say none; this runs after
				// the one-unit override and so wins over it.
				if ("none".equals(cell_border_left_style) && (tableBLS==null || "none".equals(tableBLS))) {
					leftBorderW = 0F;
				}
				if ("none".equals(cell_border_top_style) && (tableBTS==null || "none".equals(tableBTS))) {
					topBorderW = 0F;
				}
				if ("none".equals(cell_border_right_style) && (tableBRS==null || "none".equals(tableBRS))) {
					rightBorderW = 0F;
				}
				if ("none".equals(cell_border_bottom_style) && (tableBBS==null || "none".equals(tableBBS))) {
					bottomBorderW = 0F;
				}

				// Placeholder cells never draw borders, whatever the two steps above chose.
				if (cells[row][col].getDisplay() == CssKeyword.PLACEHOLDER_CELL) {
					bottomBorderW = topBorderW = rightBorderW = leftBorderW = 0F;
				}

				// The margin fields get the cell's resolved border widths, kept apart from the
				// possibly adjusted borderWidths.
				rtfCell.margin.left = cells[row][col].getLeftBorderWidth(pctAvail);
				rtfCell.margin.right = cells[row][col].getRightBorderWidth(pctAvail);
				rtfCell.margin.top = cells[row][col].getTopBorderWidth(pctAvail);
				rtfCell.margin.bottom = cells[row][col].getBottomBorderWidth(pctAvail);

				rtfCell.borderWidths.left = leftBorderW;
				rtfCell.borderWidths.right = rightBorderW;
				rtfCell.borderWidths.top = topBorderW;
				rtfCell.borderWidths.bottom = bottomBorderW;

				// Each side colour is the cell's own, else the table's side colour, else the
				// default; a side is only set when the result is non-null.
				rtfCell.borderColors = new RtfCell.CellBorder();
				Color2 borderColor = cells[row][col].element.getStyle().getColorOr("border-top-color", topBC);
				if (borderColor != null)
					rtfCell.borderColors.top = borderColor;
				borderColor = cells[row][col].element.getStyle().getColorOr("border-left-color", leftBC);
				if (borderColor != null)
					rtfCell.borderColors.left = borderColor;
				borderColor = cells[row][col].element.getStyle().getColorOr("border-bottom-color", botBC);
				if (borderColor != null)
					rtfCell.borderColors.bottom = borderColor;
				borderColor = cells[row][col].element.getStyle().getColorOr("border-right-color", rightBC);
				if (borderColor != null)
					rtfCell.borderColors.right = borderColor;

				// Right-to-left tables force right alignment; otherwise the cell's alignment is
				// resolved with the row's as fallback.
				rtfCell.cellAlign = element.isRtl() ? CssStyle.TextAlign.Right : cells[row][col].element.resolveAlign(rowInfo.element.resolveAlign((CssStyle.TextAlign) null));
				rtfCell.verticalAlign = cells[row][col].element.getStyle().getStringOr("vertical-align", rowInfo.element.getStyle().getStringOr("vertical-align", null));
				rtfCell.background = cells[row][col].element.getStyle().getColorOr("background-color", null);

				// A spanned cell is the same object in several slots. Horizontal repeats set
				// hidden. A vertical repeat from above sets merged, which takes precedence
				// over spanStart.
				if (col > 0 && cells[row][col] == cells[row][col - 1]) {
					rtfCell.hidden = true;
				}
				// Example: a cell spanning rows 0 and 1 in one column is spanStart in row 0 and
				// merged in row 1.
				if (row > 0 && cells[row][col] == cells[row - 1][col]) {
					rtfCell.merged = true;
				} else if ((row < cells.length - 1) && (cells[row][col] == cells[row + 1][col])) {
					rtfCell.spanStart = true;
				}
				paint.setBackground(rtfCell.background);

			} // for all cells

			boolean headerCopy = false;
			// Header rows are copied only for the first row, only when it avoids breaks inside,
			// has a header group with children, and the table has not turned copying off.
			if (rowPageBreakInside && row == 0 && headerGroup != null && headerGroup.children != null &&
					element.getStyle().getKeyword("melvatro-new-page-table-header-copy")!= CssKeyword.HEADER_COPY_OFF)
				headerCopy = true;

			// The table-level avoid flag is passed as false for the last row.
			paint.beginRowCells(rtfCells, rowInfo.element.getStyle().getColorOr("background-color", null),
					             pageBreakInside && (row < cells.length - 1), rowPageBreakInside,
					             headerCopy, null, 0F, 0F, getBackgroundStyle(), null);

			for (int col = 0; col < cells[row].length; col++) {

				// Vertically merged slots that are not horizontal repeats get an empty TD opened
				// in their place; horizontal repeats emit nothing, and each cell is painted only
				// at its first slot.
				if (row > 0 && cells[row][col] == cells[row - 1][col]) {
					if (!rtfCells[col].hidden) {
						// add empty cell
						paint.beginCell(Canvas.BoxKind.TD, true, cells[row][col].element.getCellStyle(), null, 0, 0, getBackgroundStyle(), null);
						paint.setInCell(true);
					}
				} else if (!rtfCells[col].hidden) {
					cells[row][col].paint();
				}
			}
			paint.endRow();
		}
		// Closed once after all rows; the result is NONE whatever was painted.
		paint.endTable();

		return RenderResult.NONE;
	}

	/**
	 * Background of the table, handed to the row and cell hooks of the Painter.
	 */
	public Object getBackgroundStyle() {
		return element.getStyle().getColorOr("background-color", null);
	}

	/**
	 * The placeholder has an empty style and PLACEHOLDER_CELL display, which paint() checks to
	 * drop all its borders.
	 */
	private RenderItem buildPlaceholderCell(BlockBox rowInfo) {
		CssStyle style = new CssStyle();

		CellElement element = new CellElement((ChildList) rowInfo.element, style, rowInfo.isHeader() ? TagName.TH : TagName.TD, CssKeyword.PLACEHOLDER_CELL, this.element.getContext() );
		RenderItem cell = new RenderItem(element);
		cell.setRowInfo(rowInfo);
		return cell;
	}
}
