/*
 * Holds either a read-only indexed image (bytes plus a palette, from the first constructor) or a
 * mutable int pixel buffer (from the second). blit copies a rectangle of an indexed layer into a
 * mutable one through the source palette, clipping to both layers and optionally mirroring or
 * flipping, and draw pushes the buffer to a Graphics with drawRGB. Each of resize, clear, blit and
 * draw returns at once on a layer that is not mutable. pixelCount fixes the buffer's capacity, and
 * width and height can be reshaped within it.
 */
import javax.microedition.lcdui.Graphics;

public class PixelLayer {
	public int width;
	public int height;
	public byte[] pixels;
	public int[] pixelBuffer;
	public int[] palette;
	public boolean mutable;
	public boolean transparent;
	/**
	 * Capacity of pixelBuffer, set by the mutable constructor; resize keeps width times height at
	 * or below it.
	 */
	public int pixelCount;
	public int paletteSize;

	private GameCanvas owner;

	public PixelLayer(GameCanvas gameCanvas, byte[] pixels, int[] palette, int w, int h, boolean transparent, int paletteSize) {
		owner = gameCanvas;
		this.pixels = pixels;
		this.palette = palette;
		width = w;
		height = h;
		this.paletteSize = paletteSize;
		mutable = false;
		this.transparent = transparent;
	}

	public PixelLayer(GameCanvas gameCanvas, int w, int h, boolean transparent) {
		owner = gameCanvas;
		pixelCount = w * h;
		pixelBuffer = new int[pixelCount];
		for (int i = 0; i < pixelCount; i++)
			pixelBuffer[i] = 0;
		width = w;
		height = h;
		mutable = true;
		this.transparent = transparent;
	}

	public void resize(int newWidth, int newHeight) {
		if (!mutable)
			return;
		if (newWidth * newHeight > pixelCount) {
			// Keeps the area within capacity by cutting the height: pixelCount 1000 with a 50 by
			// 30 request gives height 20.
			newHeight = pixelCount / newWidth;
		}
		this.width = newWidth;
		this.height = newHeight;
	}

	public void clear() {
		if (!mutable)
			return;
		// Only the current width by height entries are zeroed, not the whole capacity.
		int bufferLength = width * height;
		int i = 0;
		for (i = 0; i < bufferLength; i++) {
			pixelBuffer[i] = 0;
		}
	}

	public void blit(PixelLayer layer, int destX, int destY, int blitWidth, int blitHeight, int srcX, int srcY,
			int transform) {
		if (!mutable)
			return;

		int srcIndex;
		int destIndex;
		int destMaxX;
		int source;

		int[] sourcePalette;
		byte[] sourceData;

		int layerWidth = layer.width;

		// Left and top clipping shift the source start by the same amount: destX -3, blitWidth 10,
		// srcX 0 becomes destX 0, blitWidth 7, srcX 3.
		if (destX < 0) {
			blitWidth += destX;
			srcX -= destX;
			destX = 0;
		}

		if (destY < 0) {
			blitHeight += destY;
			srcY -= destY;
			destY = 0;
		}

		// Right edge: width 100, destX 95 and blitWidth 10 leave blitWidth 5.
		if (destX + blitWidth >= width) {
			blitWidth -= destX + blitWidth - width;
		}

		if (destY + blitHeight >= height) {
			blitHeight -= destY + blitHeight - height;
		}

		// Second pass clips against the source layer, moving the destination by whatever is cut
		// from a negative source start.
		if (srcX < 0) {
			destX -= srcX;
			blitWidth += srcX;
			srcX = 0;
		}

		if (srcY < 0) {
			destY -= srcY;
			blitHeight += srcY;
			srcY = 0;
		}

		if (srcX + blitWidth >= layerWidth) {
			blitWidth -= srcX + blitWidth - layerWidth;
		}

		if (srcY + blitHeight >= layer.height) {
			blitHeight -= srcY + blitHeight - layer.height;
		}

		// A non-positive blitHeight needs no test: destEnd then lies at or before destOffset, so
		// no row loop runs.
		if (blitWidth <= 0)
			return;

		int destEndRow = blitHeight + destY;
		int destOffset = destY * width;
		int destEnd = destEndRow * width;
		int srcOffset = srcY * layerWidth;
		sourcePalette = layer.palette;
		sourceData = layer.pixels;

		// 0: as is, 2: mirrored horizontally, 1: flipped vertically, 3: both
		switch (transform) {
		case 0:
			// Transparency comes from this layer's flag; when it is set, source index 0 is skipped
			// and the pixel below stays.
			if (transparent)
				for (; destOffset < destEnd; destOffset += width) {
					destIndex = destOffset + destX;
					destMaxX = destIndex + blitWidth;
					srcIndex = srcX + srcOffset;
					while (destIndex < destMaxX) {
						source = sourceData[srcIndex++] & 0xff;
						if (source != 0)
							pixelBuffer[destIndex] = sourcePalette[source];
						destIndex++;
					}
					srcOffset += layerWidth;
				}
			else
				for (; destOffset < destEnd; destOffset += width) {
					destIndex = destOffset + destX;
					destMaxX = destIndex + blitWidth;
					srcIndex = srcX + srcOffset;
					while (destIndex < destMaxX) {
						source = sourceData[srcIndex++] & 0xff;
						pixelBuffer[destIndex++] = sourcePalette[source];
					}
					srcOffset += layerWidth;
				}
			break;
		case 2:
			if (transparent)
				for (; destOffset < destEnd; destOffset += width) {
					destIndex = destOffset + destX;
					destMaxX = destIndex + blitWidth;
					// srcIndex starts one past the row's last source column and is decremented
					// before each read, so the rightmost source pixel lands in the leftmost
					// destination column.
					srcIndex = srcX + srcOffset + blitWidth;
					while (destIndex < destMaxX) {
						srcIndex--;
						source = sourceData[srcIndex] & 0xff;
						if (source != 0)
							pixelBuffer[destIndex] = sourcePalette[source];
						destIndex++;
					}
					srcOffset += layerWidth;
				}
			else
				for (; destOffset < destEnd; destOffset += width) {
					destIndex = destOffset + destX;
					destMaxX = destIndex + blitWidth;
					srcIndex = srcX + srcOffset + blitWidth;
					while (destIndex < destMaxX) {
						srcIndex--;
						source = sourceData[srcIndex] & 0xff;
						pixelBuffer[destIndex++] = sourcePalette[source];
					}
					srcOffset += layerWidth;
				}
			break;
		case 1:
			if (transparent)
				while (destEnd > destOffset) {
					destEnd -= width;
					destIndex = destEnd + destX;
					destMaxX = destIndex + blitWidth;
					srcIndex = srcX + srcOffset;
					while (destIndex < destMaxX) {
						source = sourceData[srcIndex++] & 0xff;
						if (source != 0)
							pixelBuffer[destIndex] = sourcePalette[source];
						destIndex++;
					}
					srcOffset += layerWidth;
				}
			else
				while (destEnd > destOffset) {
					destEnd -= width;
					destIndex = destEnd + destX;
					destMaxX = destIndex + blitWidth;
					srcIndex = srcX + srcOffset;
					while (destIndex < destMaxX) {
						source = sourceData[srcIndex++] & 0xff;
						pixelBuffer[destIndex++] = sourcePalette[source];
					}
					srcOffset += layerWidth;
				}
			break;
		case 3:
			if (transparent)
				while (destEnd > destOffset) {
					destEnd -= width;
					destIndex = destEnd + destX;
					destMaxX = destIndex + blitWidth;
					srcIndex = srcX + srcOffset + blitWidth;
					while (destIndex < destMaxX) {
						srcIndex--;
						source = sourceData[srcIndex] & 0xff;
						if (source != 0)
							pixelBuffer[destIndex] = sourcePalette[source];
						destIndex++;
					}
					srcOffset += layerWidth;
				}
			else
				while (destEnd > destOffset) {
					destEnd -= width;
					destIndex = destEnd + destX;
					destMaxX = destIndex + blitWidth;
					srcIndex = srcX + srcOffset + blitWidth;
					while (destIndex < destMaxX) {
						srcIndex--;
						source = sourceData[srcIndex] & 0xff;
						pixelBuffer[destIndex++] = sourcePalette[source];
					}
					srcOffset += layerWidth;
				}
			break;
		}
	}

	public void draw(Graphics g, int absX, int absY) {
		if (!mutable)
			return;
		if (absX + width <= 0 || absY + height <= 0)
			return;

		int bufferPtr;
		int newWidth = width;
		int newHeight = height;

		bufferPtr = 0;

		// Off-screen left or top parts are skipped by starting bufferPtr further in: absX -5 gives
		// bufferPtr 5 and five fewer columns, and each off-screen row adds width.
		if (absX < 0) {
			bufferPtr = -absX;
			newWidth += absX;
			absX = 0;
		}

		if (absY < 0) {
			bufferPtr += -absY * width;
			newHeight += absY;
			absY = 0;
		}
		if (absX + newWidth >= owner.width) {
			newWidth = owner.width - absX;
		}
		if (absY + newHeight >= owner.height) {
			newHeight = owner.height - absY;
		}
		if (newWidth <= 0 || newHeight <= 0)
			return;

		g.setClip(absX, absY, width, height);
		// Scanlength is the full width, so rows stay aligned when fewer than width columns are
		// drawn.
		g.drawRGB(pixelBuffer, bufferPtr, width, absX, absY, newWidth, newHeight, transparent);
	}
}
