/*
 * Draws a scrolling map of 8 by 8 pixel tiles from a sheet image through an off-screen buffer one
 * tile wider and taller than the view, used as a ring. The constructor reads the map from a bundle
 * and fills the buffer with redraw. scrollHorizontal and scrollVertical move in steps of at most
 * eight pixels and, whenever a tile boundary is crossed, draw only the newly exposed column or row
 * at the ring offset bufferOffsetX or bufferOffsetY. paint unwraps the ring with four clipped
 * draws, and setPosition clamps, resets the offsets and redraws everything.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	public GameMenuCanvas loader;

	private Image tileSheet;
	private int sheetWidth;
	private int sheetHeight;
	private int sheetColumns;
	private int sheetRows;

	public int columns;
	public int rows;
	public int pixelWidth;
	public int pixelHeight;

	public int scrollX;
	public int scrollY;

	private int anchor;

	private int bufferOffsetX;
	private int bufferOffsetY;
	private Image buffer;
	private Graphics bufferGraphics;

	private int viewWidth;
	private int viewHeight;
	private int viewCols;
	private int viewRows;

	/**
	 * One unsigned attribute byte per cell, or null when the map header's flag byte is not 1.
	 */
	private byte[] cellAttributes;

	/**
	 * Per cell, the sheet column sits in the low byte and the sheet row, counted from the bottom,
	 * in the high byte.
	 */
	private short[] cellTiles;

	public TileMap(GameMenuCanvas menuCanvas, String mapName, int width, int height, Image atlas) {
		loader = menuCanvas;
		tileSheet = atlas;
		int cellWord;
		anchor = Graphics.LEFT | Graphics.TOP;
		DataFile m = loader.findBundle(mapName);
		columns = m.readShort();
		rows = m.readShort();
		sheetColumns = m.readShort();
		sheetRows = m.readShort();
		if (m.readUnsignedByte() == 1) {
			cellAttributes = new byte[columns * rows];
		} else
			cellAttributes = null;
		pixelWidth = columns << 3;
		pixelHeight = rows << 3;
		sheetWidth = sheetColumns << 3;
		sheetHeight = sheetRows << 3;

		viewCols = width >> 3;
		viewWidth = viewCols << 3;

		// Columns cover the width rounded up to whole tiles plus one spare: width 176 gives 23
		// columns (184 pixels), and width 180 gives 24 columns (192 pixels).
		if (viewWidth < width) {
			viewWidth += 8;
			viewCols++;
		}
		viewWidth += 8;
		viewCols++;

		viewRows = height >> 3;
		viewHeight = viewRows << 3;

		if (viewHeight < height) {
			viewHeight += 8;
			viewRows++;
		}

		viewHeight += 8;
		viewRows++;

		buffer = loader.createBlankImage(viewWidth, viewHeight, mapName);
		bufferGraphics = buffer.getGraphics();

		cellTiles = new short[columns * rows];

		for (int i = 0; i < columns * rows; i++) {
			cellWord = m.readShort() & 0xFFFF;

			// The low 14 bits index the sheet row by row; with 16 sheet columns and 8 sheet rows,
			// index 35 is column 3, row 2, stored as row 5, giving cell 0x0503.
			int tileIndex = cellWord & 0x3FFF;
			int cell = (tileIndex % sheetColumns) | ((sheetRows - (tileIndex / sheetColumns) - 1) << 8);

			cellTiles[i] = (short) cell;
			if ((cellWord & 0x8000) != 0) {
				// flagged cells carry extra data that is skipped
				m.readUnsignedByte();
				m.readShort();
			}
			if (cellAttributes != null)
				cellAttributes[i] = (byte) m.readUnsignedByte();
		}
		m = null;
		scrollX = 0;
		scrollY = 0;
		redraw();
	}

	public void redraw() {
		int pixelXOffset, pixelYOffset;
		bufferOffsetX = 0;
		bufferOffsetY = 0;
		int mapIndex = (scrollX >> 3) + (columns * (scrollY >> 3));
		int tile;
		bufferGraphics.setClip(0, 0, viewWidth, viewHeight);
		for (pixelYOffset = 0; pixelYOffset < viewHeight; pixelYOffset += 8) {
			for (pixelXOffset = 0; pixelXOffset < viewWidth; pixelXOffset += 8) {
				tile = cellTiles[mapIndex++];
				// (tile >> 5) & 0x7F8 is the high byte times 8, so cell 0x0503 shifts the sheet by
				// 24 and 40 pixels and only that tile shows through the 8 by 8 clip.
				bufferGraphics.setClip(pixelXOffset, pixelYOffset, 8, 8);
				bufferGraphics.drawImage(tileSheet,
						pixelXOffset - ((tile & 0xFF) << 3),
						pixelYOffset - (((tile >> 5) & 0x7F8)), anchor);
			}
			// Jumps from the row's last drawn cell to the first drawn column of the next map row.
			mapIndex += columns - viewCols;
		}
	}

	public int scrollHorizontal(int pixels) {
		int oldTileX;
		int leftover = 0;
		int mapIndex;
		int pixelYOffset, tile;
		if (pixels < 0) {
			pixels = -pixels;

			// Steps of at most eight pixels cross at most one tile boundary each, so drawing one
			// column per step is enough.
			while (pixels > 0) {
				oldTileX = scrollX >> 3;

				if (pixels > (8)) {
					pixels -= (8);
					scrollX -= (8);
				} else {
					scrollX -= pixels;
					pixels = 0;
				}

				// Pixels that could not be applied go into leftover: scrollX 3 scrolled by -10
				// stops at 0 and returns -7.
				if (scrollX < 0) {
					leftover += scrollX;
					scrollX = 0;
				}

				if (oldTileX != scrollX >> 3) {
					// Moving left, the ring slot steps back first and the new leftmost column is
					// drawn into it, overwriting the column that left on the right.
					bufferOffsetX -= (8);
					if (bufferOffsetX < 0)
						bufferOffsetX = viewWidth - (8);

					mapIndex = (scrollX >> 3) + (columns * (scrollY >> 3));
					for (pixelYOffset = 0; pixelYOffset < viewHeight; pixelYOffset += 8) {
						tile = cellTiles[mapIndex];
						int drawY = pixelYOffset + bufferOffsetY;
						// Rows wrap at viewHeight because the buffer's top map row sits at
						// bufferOffsetY.
						if (drawY >= viewHeight)
							drawY -= viewHeight;
						bufferGraphics.setClip(bufferOffsetX, drawY, 8, 8);
						bufferGraphics.drawImage(tileSheet,
								bufferOffsetX - ((tile & 0xFF) << 3),
								drawY - (((tile >> 5) & 0x7F8)), anchor);
						mapIndex += columns;
					}
				}
			}
		} else {
			while (pixels > 0) {
				oldTileX = scrollX >> 3;
				if (pixels > (8)) {
					pixels -= (8);
					scrollX += (8);
				} else {
					scrollX += pixels;
					pixels = 0;
				}

				// The largest scrollX is pixelWidth - viewWidth + 7, which keeps the rightmost
				// buffer column on the map: 50 columns with viewWidth 184 allow 223, whose last
				// column is 49.
				int overflow = scrollX - (pixelWidth - viewWidth + (8) - 1);
				if (overflow > 0) {
					scrollX = pixelWidth - viewWidth + (8) - 1;
					leftover += overflow;
				}

				if (oldTileX != (scrollX >> 3)) {
					// The new rightmost column goes into the current slot, which held the column
					// just scrolled off the left, and the slot then advances.
					mapIndex = ((scrollX + viewWidth - (8)) >> 3) + columns * (scrollY >> 3);
					for (pixelYOffset = 0; pixelYOffset < viewHeight; pixelYOffset += (8)) {
						tile = cellTiles[mapIndex];
						int drawY = pixelYOffset + bufferOffsetY;
						if (drawY >= viewHeight)
							drawY -= viewHeight;
						bufferGraphics.setClip(bufferOffsetX, drawY, 8, 8);
						bufferGraphics.drawImage(tileSheet,
								bufferOffsetX - ((tile & 0xFF) << 3),
								drawY - (((tile >> 5) & 0x7F8)), anchor);
						mapIndex += columns;
					}
					bufferOffsetX += (8);
					if (bufferOffsetX >= (viewWidth))
						bufferOffsetX = 0;
				}
			}
		}
		return leftover;
	}

	public int scrollVertical(int pixels) {
		int oldTileY, tile, pixelXOffset;
		int mapIndex;
		int leftover = 0;
		if (pixels < 0) {
			pixels = -pixels;
			while (pixels > 0) {
				oldTileY = (scrollY) >> 3;

				if (pixels > (8)) {
					pixels -= (8);
					scrollY -= (8);
				} else {
					scrollY -= pixels;
					pixels = 0;
				}

				if (scrollY < 0) {
					leftover += scrollY;
					scrollY = 0;
				}

				if (oldTileY != ((scrollY) >> 3)) {
					bufferOffsetY -= (8);
					if (bufferOffsetY < 0)
						bufferOffsetY = viewHeight - (8);

					mapIndex = (((scrollX) >> 3) + columns * ((scrollY) >> 3));
					for (pixelXOffset = 0; pixelXOffset < viewWidth; pixelXOffset += (8)) {
						tile = cellTiles[mapIndex++];
						int drawX = pixelXOffset + bufferOffsetX;
						if (drawX >= viewWidth)
							drawX -= viewWidth;
						bufferGraphics.setClip(drawX, bufferOffsetY, 8, 8);
						bufferGraphics.drawImage(tileSheet,
								drawX - (((tile) & 0xFF) << 3),
								bufferOffsetY - (((tile >> 5) & 0x7F8)), anchor);
					}
				}
			}
		} else {
			while (pixels > 0) {
				oldTileY = (scrollY) >> 3;
				if (pixels > (8)) {
					pixels -= (8);
					scrollY += (8);
				} else {
					scrollY += pixels;
					pixels = 0;
				}

				int overflow = scrollY - (pixelHeight - viewHeight + (8) - 1);
				if (overflow > 0) {
					scrollY = pixelHeight - viewHeight + (8) - 1;
					leftover += overflow;
				}

				if (oldTileY != (scrollY >> 3)) {
					// This is the same ring step as horizontally: the new bottom row fills the
					// current slot before bufferOffsetY advances.
					mapIndex = (scrollX >> 3) + columns * ((scrollY + viewHeight - (8)) >> 3);
					for (pixelXOffset = 0; pixelXOffset < viewWidth; pixelXOffset += (8)) {
						tile = cellTiles[(mapIndex++)];
						int drawX = pixelXOffset + bufferOffsetX;
						if (drawX >= viewWidth)
							drawX -= viewWidth;
						bufferGraphics.setClip(drawX, bufferOffsetY, 8, 8);
						bufferGraphics.drawImage(tileSheet,
								drawX - (((tile) & 0xFF) << 3),
								bufferOffsetY - (((tile >> 5) & 0x7F8)), anchor);
					}
					bufferOffsetY += (8);

					if (bufferOffsetY >= (viewHeight))
						bufferOffsetY = 0;

				}
			}
		}
		return leftover;
	}

	/**
	 * Uses the same limits as the scroll methods, and redraw resets both ring offsets to zero.
	 */
	public void setPosition(int x, int y) {
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		if (x > (pixelWidth - viewWidth + (8) - 1))
			x = pixelWidth - viewWidth + (8) - 1;
		if (y > (pixelHeight - viewHeight + (8) - 1))
			y = pixelHeight - viewHeight + (8) - 1;
		scrollX = x;
		scrollY = y;

		redraw();
	}

	public void paint(Graphics g, int x, int y) {
		// The buffer's logical top-left lies at the ring offset plus the sub-tile scroll; the four
		// draws below show the parts before and after the wrap in each direction.
		int partialScrollX = scrollX & (8 - 1);
		int partialScrollY = scrollY & (8 - 1);
		int rightClipWidth = viewWidth - partialScrollX - bufferOffsetX;
		// At most viewWidth - 8 pixels of width are shown, one tile less than the buffer.
		if (rightClipWidth > viewWidth - (8))
			rightClipWidth = viewWidth - (8);
		int bottomClipHeight = viewHeight - partialScrollY - bufferOffsetY;
		if (bottomClipHeight > viewHeight - (8))
			bottomClipHeight = viewHeight
					- (8);
		g.setClip(0, 0, rightClipWidth, bottomClipHeight);
		g.drawImage(buffer, x - partialScrollX - bufferOffsetX,
				y - partialScrollY - bufferOffsetY, anchor);

		int drawPosY = viewHeight - (8) - partialScrollY - bufferOffsetY;
		g.setClip(0, drawPosY, rightClipWidth, bufferOffsetY + partialScrollY);
		g.drawImage(buffer, x - partialScrollX - bufferOffsetX,
				viewHeight - partialScrollY - bufferOffsetY, anchor);

		int drawPosX = viewWidth - (8) - partialScrollX - bufferOffsetX;
		g.setClip(drawPosX, 0, bufferOffsetX + partialScrollX, bottomClipHeight);
		g.drawImage(buffer, viewWidth - partialScrollX - bufferOffsetX,
				y - partialScrollY - bufferOffsetY, anchor);

		g.setClip(drawPosX, drawPosY, bufferOffsetX + partialScrollX, bufferOffsetY + partialScrollY);
		g.drawImage(buffer, viewWidth - partialScrollX - bufferOffsetX,
				viewHeight - partialScrollY - bufferOffsetY, anchor);
	}

	/**
	 * Returns -1 outside the map, 0 when the map has no attribute layer, and otherwise the cell's
	 * unsigned attribute.
	 */
	public int getCellAttribute(int x, int y) {
		if (x < 0 || y < 0 || x >= columns || y >= rows)
			return -1;
		if (cellAttributes == null)
			return 0;
		return cellAttributes[x + y * columns] & 0xFF;
	}

}
