/*
 * Keeps a growing array of items and draws the page of rows that holds the selected one, inside a
 * clip set from the origin and size. The setters (setColumns, setRows, setSize, setCellWidth,
 * setOrigin) give the layout that paint reads. onKey, selectNext and selectPrevious only change
 * selected; the next paint moves topPageRow so that the selected row is on screen. When focused,
 * the selected item gets a panel border and is drawn inline with text fitting, and every other
 * item goes through drawItem. When the rows outrun the page, a scrollbar is drawn after the
 * caller's clip is restored.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;

/**
 * Items are laid out row by row, cols per row, and a page shows rows of them starting at
 * topPageRow. selected indexes slots directly, and -1 means none.
 */
public class PagedMenu {

	private BattleInputHandler[] slots; // list items
	byte cols = 1;
	byte rows = 1;
	short cellWidth;
	/**
	 * Static fields are set before instance fields, so this reads rowSpace as 5; with a 12 px
	 * font, rowHeight starts at 17 until setRowHeight replaces it.
	 */
	short rowHeight = (short) (ResourceUtil.fontHeight + rowSpace);
	short selected = -1; // selected item index

	static byte rowSpace = 5;

	/**
	 * Any other kind makes drawItem draw nothing, and the focused selected item gets only its
	 * border.
	 */
	byte kind; // 1: text only, 3: icon with text
	boolean cell;
	// paging state
	/**
	 * Top row on page
	 */
	private short topPageRow;

	public byte showCount;
	private short width;
	short height;

	int innerMargin = 5;

	static int scrollTrack = 0xa85b1;
	static int scrollThumb = 0x263b68;
	static short cellSpacing = 10;

	private void drawItem(Graphics g,
			BattleInputHandler d, int x, int y) {
		// The colour is set before the kind branches so that plain strings use the item's colour.
		g.setColor(d.choice);
		if (kind == 1) { // text only
			if (showCount == 1) { // show counter
				g.drawString("" + d.actionState + " x " + d.slotCount, x, y, 20);
			} else {
				g.drawString(d.actionState, x, y, 20);
			}
		} else if (kind == 3) { // icon with text
			// In cell mode an item is drawn only when showCount is 1; otherwise nothing is drawn
			// for it.
			if (cell) {
				if (showCount == 1) { // show counter
					// draw sprite
					ResourceUtil.drawTile(g,
							d.menu, d.stage, d.turn, d.cursor,
							x, y + (ResourceUtil.fontHeight - d.turn) / 2, 20, 0);
					g.setColor(d.choice);
					// draw left justified text
					g.drawString(d.actionState,
							x + d.stage
									+ 2, y, 20);
					// draw right justified text

					if (HudRenderer.digitImage3 == null) {
						g.setColor(d.choice);
						g.drawString(d.slotCount + "",
								x + cellWidth - cellSpacing, y, 24);
					} else {
						// The counter ends at x + cellWidth - cellSpacing, which is 8 px further
						// right than in the focused layout in paint.
						ResourceUtil.drawNumber(g,
								d.slotCount,
								x + cellWidth
										 - cellSpacing, y + (ResourceUtil.fontHeight - HudRenderer.digitHeight3) / 2,
								HudRenderer.digitImage3, HudRenderer.digitWidth3,
								HudRenderer.digitHeight3, 24);
					}

				}
			} else {
				// draw sprite
				ResourceUtil.drawTile(g, d.menu, d.stage, d.turn,
						d.cursor, x, y + (ResourceUtil.fontHeight - d.turn) / 2, 20,
						0);
				// The caller's clip is saved so that the narrowed clip below cuts only this item's
				// text.
				int cx = g.getClipX();
				int cy = g.getClipY();
				int cw = g.getClipWidth();
				int ch = g.getClipHeight();
				// The clip starts just after the tile and stays one font line high, so long text
				// is cut rather than spilling into the next cell.
				g.setClip(x + d.stage + 2,
						y,
						cellWidth - d.stage,
						ResourceUtil.fontHeight);
				if (showCount == 1) { // show counter
					g.setColor(d.choice);
					g.drawString(d.actionState + " x " + d.slotCount,
							x + d.stage + 2, y, 20);
				} else { // draw as normal string
					g.setColor(d.choice);
					g.drawString(d.actionState,
							x + d.stage + 2, y, 20);
				}

				// Restores the previous clip, so later items in the same paint stay held to the
				// menu's clip.
				g.setClip(cx, cy, cw, ch);
			}
		}
	}

	/**
	 * Returns the selected item integral value
	 */
	public final short getSelectedValue() {
		// Returns 0 when nothing is selected or when selected points past the list, which can
		// happen after clear() and fewer new items.
		return (short) ((selected >= 0 && slots != null && selected < slots.length) ? slots[selected].rangeCode
				: 0);
	}

	public final void setColumns(int col) {
		// Keeping cols at least 1 guards every division and modulo by cols in paint and in the
		// selection methods.
		if (col > 0) {
			this.cols = (byte) col;
		} else {
			this.cols = 1;
		}
	}

	private short originX;
	short originY;

	public final void setOrigin(int x, int y) {
		this.originX = (short) x;
		this.originY = (short) y;
	}

	private boolean showScrollbar = true;

	boolean focused = true;

	public final void paint(Graphics g) {

		int c = g.getClipX();
		int r = g.getClipY();
		int w2 = g.getClipWidth();
		int h = g.getClipHeight();
		// The clip leaves cellSpacing free on the right; the scrollbar is drawn there after the
		// clip is restored.
		g.setClip(originX, originY, width
				- cellSpacing, height
				 + 5);
		if (selected >= 0) {
			// Row of the selected item = selected / cols; e.g. with cols 2, item 7 is on row 3.
			if ((selected / cols) < topPageRow) { // scroll up page
				this.topPageRow = (short) (selected / cols);
			}
			// With rows 3 and topPageRow 0, row 3 > 2, so topPageRow becomes 3 - 3 + 1 = 1 and the
			// page shows items 2 to 7.
			if ((selected / cols) > (topPageRow + rows - 1)) {
				// scroll down page
				this.topPageRow = (short) (selected / cols - rows + 1);
			}
			// render the visible page
			for (int j = topPageRow * cols; slots != null && j < slots.length; j++) {
				// Stops after rows * cols items, which is one full page.
				if (j >= topPageRow * cols + rows * cols) {
					break;
				}

				int x = originX
						+ innerMargin + (j % cols) * cellWidth;
				// y counts rows from the top of the page rather than from the start of the list.
				int y = originY
						+ innerMargin + ((j - topPageRow * cols) / cols) * rowHeight;
				// if it's the selected item, draw the item frame
				if (selected == j) {
					// The focused selection draws its own content 4 px inside the border instead
					// of calling drawItem.
					if (focused) {
						// draw the highlight
						BattleInputHandler d = slots[j];
						MenuScreen.drawPanelBorder(g, x, y, cellWidth
								- cellSpacing,
								ResourceUtil.fontHeight);
						if (kind == 1) { // text only, drawn inside the frame
							String s;
							// show counter
							if (this.showCount == 1) {
								s = "" + d.actionState + " x "
										+ d.slotCount;
							} else {
								s = d.actionState;
							}
							// justification to left-frame
							int destX = x + 4;
							int destY = y;
							// Width left for the text inside the frame; e.g. cellWidth 100 and
							// cellSpacing 10 leave 82.
							int textW = cellWidth
									- 8
									- cellSpacing;
							// Text wider than textW goes to HudRenderer.drawTextLine with that
							// width; shorter text is drawn as is.
							if (ResourceUtil.font.measureText(s) > textW) {
								HudRenderer.drawTextLine(g, s, destX, y, textW,
										ResourceUtil.fontHeight, 8,
										2, d.choice);
							} else {
								g.setColor(d.choice);
								g.drawString(s, destX, destY, 20);
							}
						} else if (kind == 3) { // icon with text
							if (cell) {
								if (this.showCount == 1) {
									// draw sprite
									int destX = x + 4;
									int destY = y
											+ (ResourceUtil.fontHeight - d.turn)
											/ 2;
									ResourceUtil.drawTile(g, d.menu,
											d.stage, d.turn,
											d.cursor, destX, destY, 20,
											0);
									// draw left justified text
									String s = d.actionState;
									destX = d.stage
											+ 2 + destX;
									int textW = cellWidth
											- 8
											- d.stage - 2
											- cellSpacing;
									// leave room for the counter
									if (HudRenderer.digitImage3 != null) {
										// Space for the counter is reserved from its digit count;
										// digitWidth3 6 and slotCount 120 take 6 * 3 + 4 = 22 px.
										textW -= HudRenderer
												.digitWidth3 * ResourceUtil.digitCount(d.slotCount) + 4;
									} else {
										textW -= ResourceUtil.font.measureText("" + d.slotCount) + 4;
									}
									if (ResourceUtil.font.measureText(s) > textW) {
										HudRenderer.drawTextLine(g, s, destX, y,
												textW,
												ResourceUtil.fontHeight, 8,
												2, d.choice);
									} else {
										g.setColor(d.choice);
										g.drawString(s, destX, y, 20);
									}

									// draw right justified text
									if (HudRenderer.digitImage3 == null) {
										g.setColor(d.choice);
										// The counter is right-anchored 8 px inside the cell's
										// usable width so that it clears the frame.
										g.drawString("" + d.slotCount, x
												+ cellWidth
												- 8
												- cellSpacing, y, 24);
									} else {
										ResourceUtil.drawNumber(g,
												d.slotCount, x + cellWidth
														- 8
														- cellSpacing,
												y
														+ (ResourceUtil.fontHeight - HudRenderer.digitHeight3)
														/ 2,
												HudRenderer.digitImage3, HudRenderer.digitWidth3,
												HudRenderer.digitHeight3, 24);
									}
								}
							} else { // normal picker
								// draw sprite
								int destX = x + 4;
								int destY = y
										+ (ResourceUtil.fontHeight - d.turn) / 2;
								ResourceUtil.drawTile(g, d.menu,
										d.stage, d.turn,
										d.cursor, destX, destY, 20,
										0);

								String s;
								if (this.showCount == 1) {
									s = "" + d.actionState + " x "
											+ d.slotCount;
								} else {
									s = d.actionState;
								}
								int textW = cellWidth
										- 8 - d.stage
										- 2 - cellSpacing;
								if (ResourceUtil.font.measureText(s) > textW) {
									// The wide-text path moves past the tile on its own, because
									// destX is only advanced in the else branch.
									HudRenderer.drawTextLine(g, s, d.stage + 2
											+ destX, y, textW,
											ResourceUtil.fontHeight, 8,
											2, d.choice);
								} else { // draw left justified text
									destX = d.stage
											+ 2 + destX;
									g.setColor(d.choice);
									g.drawString(s, destX, y, 20);
								}
							}
						}
					} else { // draw the string without the frame
						drawItem(g, slots[j], x, y);
					}
				} else {
					// process non-selected item drawing
					if (selected != j) {
						drawItem(g, slots[j], x, y);
					}
				}
			}
		} else {
			// nothing selected: draw the page plainly
			for (int j = topPageRow * cols; slots != null && j < slots.length; j++) {
				if (j >= topPageRow * cols + rows * cols) {
					break;
				}
				int x = originX
						+ innerMargin + (j % cols) * cellWidth;
				int y = originY
						+ innerMargin + ((j - topPageRow * cols) / cols) * rowHeight;
				BattleInputHandler d = slots[j];
				drawItem(g, d, x, y);
			}
		}
		// The caller's clip is restored before the scrollbar so that it can draw outside the item
		// area.
		g.setClip(c, r, w2, h);
		if (showScrollbar && slots != null) {
			// Despite its name, maxCols is the number of rows, rounded up: 7 items in 2 columns
			// give 3, then 4.
			int maxCols = slots.length / cols;
			if ((slots.length % cols) != 0) {
				maxCols++;
			}
			// This test also keeps maxCols - rows at least 1 for the position division below.
			if (maxCols > rows) {
				// draw the scrollbar
				HudRenderer.drawPanel(g, originX + width
						- cellSpacing - 4, originY + 5,
						rowHeight
								* rows - rowSpace, scrollTrack, scrollThumb, (100 * rows) / maxCols,
						(100 * topPageRow) /
								(maxCols - rows), 3);
			}
		}
	}

	/**
	 * Appends an item with its text, image and values.
	 */
	public final void addItem(String text, Bitmap2 image, int w, int h,
			int f, int c, int d, int i) {
		// Each add copies the whole array into one a slot longer, so n adds copy O(n²) entries.
		if (slots == null) {
			slots = new BattleInputHandler[1];
		} else {
			BattleInputHandler[] l2 = new BattleInputHandler[slots.length + 1];
			System.arraycopy(slots, 0, l2, 0, slots.length);
			slots = l2;
		}
		slots[slots.length - 1] = new BattleInputHandler(text, image, w, h,
				f, c, d, i);
	}

	public final void selectPrevious(boolean done) {
		if (slots != null) {
			// Moves up a row when one exists, else steps back one; from 0 or -1 it wraps to the
			// last item.
			if (selected >= cols) {
				this.selected -= cols;
			} else if (selected > 0) {
				this.selected--;
			} else {
				this.selected = (short) (slots.length - 1);
			}
		}
	}

	public final int getItemCount() {
		return slots != null ? slots.length : 0;
	}

	public final void selectNext(boolean done) {
		if (slots != null) {
			// From -1 this jumps to cols - 1; e.g. with 7 items and 3 columns, 3 goes to 6, 4 goes
			// to 5, and 6 wraps to 0.
			if (selected < slots.length - cols) {
				this.selected += cols;
			} else if (selected + 1 <= slots.length - (1)) {
				this.selected++;
			} else {
				this.selected = 0;
			}
		}
	}

	public final void setRows(int row) {
		if (row > 0) {
			this.rows = (byte) row;
		} else {
			this.rows = 1;
		}
	}

	public final void setSize(int w, int h) {
		this.width = (short) w;
		this.height = (short) h;
	}

	/**
	 * selected is kept, so once new items are added it indexes them again.
	 */
	public final void clear() {
		slots = null;
		cols = 1;
		rows = 1;
		topPageRow = 0;
	}

	public final void setCellWidth(int min) {
		this.cellWidth = (short) min;
	}

	public final void setRowHeight(int f) {
		this.rowHeight = (short) f;
	}

	// 2/5: previous/next item, 1/6: previous/next row
	public final void onKey(int keyCode) {
		// Keys 2 and 5 step one item and wrap at both ends; from -1, key 5 selects 0 and key 2
		// selects the last item.
		if (keyCode == 2) {
			if (slots != null) {
				if (selected > 0) {
					this.selected--;
				} else {
					this.selected = (short) (slots.length - 1);
				}
			}
		} else if (keyCode == 5) {
			if (slots != null) {
				if (selected < slots.length - 1) {
					this.selected++;
				} else {
					this.selected = 0;
				}
			}
		} else if (keyCode == 1) {
			selectPrevious(true);
		} else if (keyCode == 6) {
			selectNext(true);
		}
	}
}
