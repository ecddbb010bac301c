/*
 * Plays frame animations stored in a DataFile and draws each frame by copying rectangles from the
 * atlas PixelLayer into the renderer PixelLayer, then drawing that buffer to a Graphics.
 * loadAnimation finds the name in the engine's tables, seeks the shared reader, and fills
 * per-frame arrays for timing, offsets, sizes, group flags and drawing-data positions.
 * setDirection picks the start frame and enables ticking. advance counts ticks, steps over
 * zero-duration frames, and recomputes the clamped draw position. paint rereads the current
 * frame's rectangle records, so it moves the reader's position, and needs renderer and atlas set
 * beforehand.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

  public int anchorX;
  public int anchorY;

  public int drawX;
  public int drawY;
  public int frameWidth;
  public int frameHeight;
  public String animationName;

  public int spriteWidth;
  public int spriteHeight;
  public int placement;

  public PixelLayer renderer;    // frame buffer where we draw sprite
  public PixelLayer atlas;       // image atlas the rectangles are copied from

  /**
   * Lower bounds for drawX and drawY; advance clamps to them and sets clippedLeft or clippedTop.
   */
  public int     minX, minY;
  /**
   * Subtracted from engine width or height minus sprite size to give the upper clamp bound in
   * advance.
   */
  public int     marginRight;
  public int     marginBottom;
  /**
   * Reset and recomputed on every advance call, so they describe only the latest clamp.
   */
  public boolean clippedLeft;
  public boolean clippedRight;
  public boolean clippedTop;
  public boolean clippedBottom;
  /**
   * Mirror both the frame offset sign in advance and the rectangle placement in paint.
   */
  public boolean flippedX;
  public boolean flippedY;
  public int     frameIndex;
  public int     frameCount;
  /**
   * Length of the per-frame arrays; they are reallocated only when an animation needs more frames,
   * so a shorter animation reuses larger arrays.
   */
  private int     capacity;
  private DataFile reader;

  private int   dataOffset;
  /**
   * Ticks left on the current frame; advance moves on when it drops to zero or below.
   */
  public int   ticksLeft;
  /**
   * Reader position of each frame's first group header; paint seeks here.
   */
  private int[] dataOffsets;
  private int[] durations;
  private int[] offsetXs;
  private int[] offsetYs;
  private int[] widths;
  private int[] heights;
  /**
   * Per frame, the group count in the low 7 bits and the record-size selector in the high bit.
   */
  private int[] flags;
  /**
   * Size of the frame setDirection starts from; paint uses it to align flipped frames of other
   * sizes.
   */
  private int   refWidth;
  private int   refHeight;
  public int   boundsX;
  public int   boundsY;
  private boolean forward;
  private boolean animating;
  /**
   * One entry per layer id; 64 covers every value of the 6-bit layer field read in paint.
   */
  private boolean[] visible;
  private GameCanvas engine;

  public Sprite(GameCanvas engine, DataFile d, String animationName, int anchorX, int anchorY, int spriteWidth, int spriteHeight, int placement) {
    this.engine = engine;
    reader      = d;
    this.anchorX    = anchorX;
    this.anchorY    = anchorY;
    this.spriteWidth  = spriteWidth;
    this.spriteHeight  = spriteHeight;
    this.placement   = placement;
    flippedX    = false;
    flippedY    = false;

    capacity = 0;
    visible = new boolean[64];
    for (int i = 0; i < 64; i++) {
      visible[i] = true;
    }

    // With -1000, drawX is clamped only below -1000 or above engine.width - spriteWidth + 1000.
    minX         = -1000;
    minY         = -1000;
    marginRight  = -1000;
    marginBottom = -1000;

    loadAnimation(animationName);
  }

  /**
   * layerId must lie in 0..63 to index the visibility array.
   */
  public void setLayerVisible(int layerId, boolean value) {
    visible[layerId] = value;
  }

  /**
   * Searches engine.animationNames linearly for an exact match; an unknown name returns early and
   * leaves the current animation and arrays unchanged.
   */
  public void loadAnimation(String name) {
    int index = 0;

    for (; index < engine.animationCount; index++) {
      if (name.compareTo(engine.animationNames[index]) == 0) {
        break;
      }
    }

    if (index == engine.animationCount) {
      return;
    }

    animationName = name;

    dataOffset = engine.animationOffsets[index];
    frameIndex = 0;
    animating  = false;
    ticksLeft  = 0;

    // Header: two shorts and an unsigned frame count; each frame then holds a duration byte, four
    // shorts, a flags byte and, for flags other than 0 and 255, a length short plus that many
    // bytes.
    reader.setPosition(dataOffset);
    boundsX    = reader.readShort(); 
    boundsY    = reader.readShort(); 
    frameCount = reader.readUnsignedByte();

    if (frameCount > capacity) {
      capacity     = frameCount;
      dataOffsets = new int[frameCount]; 
      durations  = new int[frameCount];
      offsetXs    = new int[frameCount];
      offsetYs    = new int[frameCount];
      widths      = new int[frameCount];
      heights     = new int[frameCount];
      flags       = new int[frameCount];
    }

    int drawDataOffset = 0;
    int drawFlags            = 0;

    for (int f = 0; f < frameCount; f++) {
      durations[f] = reader.readUnsignedByte();
      offsetXs[f]   = reader.readShort(); 
      offsetYs[f]   = reader.readShort(); 
      widths[f]     = reader.readShort(); 
      heights[f]    = reader.readShort(); 
      flags[f]      = reader.readUnsignedByte(); 

      // a flag of 255 reuses the drawing data of the previous frame
      if ((f == 0) || (flags[f] != 255)) {
        // The +2 steps over the length short that follows, so the offset points at the first group
        // header.
        drawDataOffset = reader.getPosition() + 2;
        drawFlags            = flags[f];
      }

      // A flag of 0 has no drawing block and 255 shares the previous one, so only other flags have
      // bytes to skip here.
      if ((flags[f] != 255) && (flags[f] != 0)) {
        short length = reader.readShort();
        reader.skip(length);
      }

      // Frames flagged 255 receive the previous frame's offset and flags, so paint draws the same
      // rectangles for them.
      dataOffsets[f] = drawDataOffset;
      flags[f]        = drawFlags;
    }

    // Called with animating false, so no tick is consumed; it only sets frame 0's size and draw
    // position.
    advance();
  }

  /**
   * Forward starts at frame 0, backward at the last frame, skipping frames whose duration is zero.
   * If every duration is zero the search runs past the end, frameIndex is put back on the end
   * frame and ticksLeft stays 0. refWidth and refHeight come from the end frame before any
   * skipping.
   */
  public void setDirection(boolean forward) {
    this.forward = forward;
    ticksLeft     = 0;

    if (this.forward) {
      frameIndex   = 0;
      refWidth   = widths[0];
      refHeight  = heights[0];

      while (durations[frameIndex] == 0) {
        ++frameIndex;
        if (frameIndex >= frameCount) {
          break;
        }
      }

      if (frameIndex < frameCount) {
        ticksLeft = durations[frameIndex];
      } else {
        frameIndex = frameCount - 1;
      }
    } else {
      frameIndex   = frameCount - 1;
      refWidth   = widths[frameIndex];
      refHeight  = heights[frameIndex];

      while (durations[frameIndex] == 0) {
        --frameIndex;
        if (frameIndex < 0) {
          break;
        }
      }

      if (frameIndex >= 0) {
        ticksLeft = durations[frameIndex];
      } else {
        frameIndex = 0;
      }
    }

    // Disabling ticking for this call refreshes position for the start frame without consuming one
    // of its ticks.
    animating = false;

    advance();

    animating = true;
  }

  /**
   * Returns false once the sequence end is passed and keeps returning false on later calls, since
   * ticksLeft stays at or below zero. Example forward with durations {2,0,3}: after setDirection,
   * frame 0 has 2 ticks; the second advance reaches 0, skips frame 1 and sets frame 2 with 3
   * ticks; the fifth call runs past the end and returns false on frame 2.
   */
  public boolean advance() {
    boolean result = true;

    if (animating) {
      ticksLeft--;

      if (ticksLeft <= 0) {
        if (forward) {
          ++frameIndex;

          if (frameIndex < frameCount) {
            while (durations[frameIndex] == 0) {
              ++frameIndex;
              if (frameIndex >= frameCount) {
                break;
              } 
            }
          }

          if (frameIndex >= frameCount) {  // reached end of sequence
            result     = false;
            frameIndex = frameCount - 1;
          } else {
            ticksLeft = durations[frameIndex];
          }
        } else {
          --frameIndex;

          if (frameIndex >= 0) {
            while (durations[frameIndex] == 0) {
              --frameIndex;
              if (frameIndex < 0) {
                break;
              } 
            }
          }

          if (frameIndex < 0) {  // reached end of sequence
            result     = false;
            frameIndex = 0;
          } else {
            ticksLeft = durations[frameIndex];
          }
        }
      }
    }

    // Base position comes from the engine for the anchor, size and placement; the frame offset is
    // added, or subtracted when flipped on that axis.
    drawX = engine.flipX(anchorX, spriteWidth, placement);
    drawY = engine.flipY(anchorY, spriteHeight, placement);

    frameWidth  = widths[frameIndex];
    frameHeight = heights[frameIndex];

    if (!flippedX) {
      drawX += offsetXs[frameIndex];
    } else {
      drawX -= offsetXs[frameIndex];
    }

    if (!flippedY) {
      drawY += offsetYs[frameIndex];
    } else {
      drawY -= offsetYs[frameIndex];
    }

    clippedLeft   = false;
    clippedTop    = false;
    clippedRight  = false;
    clippedBottom = false;

    // The right bound is checked only when the left clamp did not apply. Example: width 240,
    // spriteWidth 40, marginRight 0 gives maxX 200, so drawX 230 becomes 200 with clippedRight
    // set.
    if (drawX < minX) {
      drawX       = minX;
      clippedLeft = true;
    } else {
      int maxX = engine.width - spriteWidth - marginRight;
      if (drawX > maxX) {
        drawX        = maxX;
        clippedRight = true;
      }
    }

    if (drawY < minY) {
      drawY      = minY;
      clippedTop = true;
    } else {
      int maxY = engine.height - spriteHeight - marginBottom;
      if (drawY > maxY) {
        drawY         = maxY;
        clippedBottom = true;
      }
    }

    return result;
  }

  /**
   * x and y are added to the position computed by the last advance.
   */
  public void paint(Graphics g, int x, int y) {

    x += drawX;
    y += drawY;

    // Resizing and clearing first keeps pixels from the previous frame out of the buffer.
    renderer.resize(frameWidth, frameHeight);
    renderer.clear();

    reader.setPosition(dataOffsets[frameIndex]);

    // High bit set means each rectangle record is six unsigned bytes; clear means six signed
    // shorts, twelve bytes.
    int groupCount = flags[frameIndex];

    if ((groupCount & 0x80) != 0) {   // rectangles stored as unsigned bytes
      groupCount = groupCount & 0x7F;

      if (!flippedX) {
        if (!flippedY) {
          while (--groupCount >= 0) {
            // Group header: top 6 bits are the layer id, low 10 bits the rectangle count; 0x0C05
            // gives layer 3 with 5 rectangles.
            short dataLayerAndCount = reader.readShort();
            int layer    = (dataLayerAndCount >> 10) & 0x3F;
            int numRects = (dataLayerAndCount) & 0x3FF;

            if (visible[layer]) {
              while (--numRects >= 0) {
                int tx = reader.readUnsignedByte();
                int ty = reader.readUnsignedByte();
                int rw = reader.readUnsignedByte();
                int rh = reader.readUnsignedByte();
                int dx = reader.readUnsignedByte();
                int dy = reader.readUnsignedByte();
                // The last argument passed is 0 here, 1 with flippedY, 2 with flippedX and 3 with
                // both.
                renderer.blit(atlas, dx, dy, rw, rh, tx, ty, 0);
              }
            } else {
              // Hidden layers still advance the reader past their records so the next header is
              // read correctly.
              reader.skip(numRects * 6);
            }
          }
        } else {
          while (--groupCount >= 0) {
            short dataLayerAndCount = reader.readShort();
            int layer    = (dataLayerAndCount >> 10) & 0x3F;
            int numRects = (dataLayerAndCount) & 0x3FF;

            if (visible[layer]) {
              while (--numRects >= 0) {
                int tx = reader.readUnsignedByte();
                int ty = reader.readUnsignedByte();
                int rw = reader.readUnsignedByte();
                int rh = reader.readUnsignedByte();
                int dx = reader.readUnsignedByte();
                int dy = reader.readUnsignedByte();
                // Mirrors the destination vertically: frameHeight 32, dy 4, rh 10 places the
                // rectangle at y 18.
                renderer.blit(atlas, dx, frameHeight - dy - rh, rw, rh, tx, ty, 1);
              }
            } else {
              reader.skip(numRects * 6);
            }
          }
        }
      } else {
        if (!flippedY) {
          while (--groupCount >= 0) {
            short dataLayerAndCount = reader.readShort();
            int layer    = (dataLayerAndCount >> 10) & 0x3F;
            int numRects = (dataLayerAndCount) & 0x3FF;

            if (visible[layer]) {
              while (--numRects >= 0) {
                int tx = reader.readUnsignedByte();
                int ty = reader.readUnsignedByte();
                int rw = reader.readUnsignedByte();
                int rh = reader.readUnsignedByte();
                int dx = reader.readUnsignedByte();
                int dy = reader.readUnsignedByte();
                // Mirrors the destination horizontally, measuring dx from the right edge of the
                // frame.
                renderer.blit(atlas, frameWidth - dx - rw, dy, rw, rh, tx, ty, 2);
              }
            } else {
              reader.skip(numRects * 6);
            }
          }
        } else {
          while (--groupCount >= 0) {
            short dataLayerAndCount = reader.readShort();
            int layer    = (dataLayerAndCount >> 10) & 0x3F;
            int numRects = (dataLayerAndCount) & 0x3FF;

            if (visible[layer]) {
              while (--numRects >= 0) {
                int tx = reader.readUnsignedByte();
                int ty = reader.readUnsignedByte();
                int rw = reader.readUnsignedByte();
                int rh = reader.readUnsignedByte();
                int dx = reader.readUnsignedByte();
                int dy = reader.readUnsignedByte();
                renderer.blit(atlas, frameWidth - dx - rw, frameHeight - dy - rh, rw, rh, tx, ty, 3);
              }
            } else {
              reader.skip(numRects * 6);
            }
          }
        }
      }
    } else {
      // Same four flip cases as above, but with twelve-byte records of signed shorts.
      if (!flippedX) {
        if (!flippedY) {
          while (--groupCount >= 0) {
            short dataLayerAndCount = reader.readShort();
            int layer    = (dataLayerAndCount >> 10) & 0x3F;
            int numRects = (dataLayerAndCount) & 0x3FF;

            if (visible[layer]) {
              while (--numRects >= 0) {
                short tx = reader.readShort();
                short ty = reader.readShort();
                short rw = reader.readShort();
                short rh = reader.readShort();
                short dx = reader.readShort();
                short dy = reader.readShort();
                renderer.blit(atlas, dx, dy, rw, rh, tx, ty, 0);
              }
            } else {
              reader.skip(numRects * 12);
            }
          }
        } else {
          while (--groupCount >= 0) {
            short dataLayerAndCount = reader.readShort();
            int layer    = (dataLayerAndCount >> 10) & 0x3F;
            int numRects = (dataLayerAndCount) & 0x3FF;

            if (visible[layer]) {
              while (--numRects >= 0) {
                short tx = reader.readShort();
                short ty = reader.readShort();
                short rw = reader.readShort();
                short rh = reader.readShort();
                short dx = reader.readShort();
                short dy = reader.readShort();
                renderer.blit(atlas, dx, frameHeight - dy - rh, rw, rh, tx, ty, 1);
              }
            } else {
              reader.skip(numRects * 12);
            }
          }
        }
      } else {
        if (!flippedY) {
          while (--groupCount >= 0) {
            short dataLayerAndCount = reader.readShort();
            int layer    = (dataLayerAndCount >> 10) & 0x3F;
            int numRects = (dataLayerAndCount) & 0x3FF;

            if (visible[layer]) {
              while (--numRects >= 0) {
                short tx = reader.readShort();
                short ty = reader.readShort();
                short rw = reader.readShort();
                short rh = reader.readShort();
                short dx = reader.readShort();
                short dy = reader.readShort();
                renderer.blit(atlas, frameWidth - dx - rw, dy, rw, rh, tx, ty, 2);
              }
            } else {
              reader.skip(numRects * 12);
            }
          }
        } else {
          while (--groupCount >= 0) {
            short dataLayerAndCount = reader.readShort();
            int layer    = (dataLayerAndCount >> 10) & 0x3F;
            int numRects = (dataLayerAndCount) & 0x3FF;

            if (visible[layer]) {
              while (--numRects >= 0) {
                short tx = reader.readShort();
                short ty = reader.readShort();
                short rw = reader.readShort();
                short rh = reader.readShort();
                short dx = reader.readShort();
                short dy = reader.readShort();
                renderer.blit(atlas, frameWidth - dx - rw, frameHeight - dy - rh, rw, rh, tx, ty, 3);
              }
            } else {
              reader.skip(numRects * 12);
            }
          }
        }
      }
    }

    // Flipped frames shift by the reference size minus the frame size; refWidth 40 and frameWidth
    // 30 move x right by 10.
    if (!flippedX) {
      if (!flippedY) {
        renderer.draw(g, x, y);
      } else {
        renderer.draw(g, x, y + (refHeight - frameHeight));
      }
    } else {
      if (!flippedY) {
        renderer.draw(g, x + (refWidth - frameWidth), y);
      } else {
        renderer.draw(g, x + (refWidth - frameWidth), y + (refHeight - frameHeight));
      }
    }
  }
}
