/*
 * Renders text from a bitmap font stored as a PNG glyph atlas plus a table of per-glyph metrics.
 * The constructor copies the PNG into memory chunk by chunk. While copying it pulls out the custom
 * metrics chunk, or reads a separate .fnt resource when there is none, and records where the
 * palette sits. It then builds one Image per colour page by rewriting that palette and its CRC in
 * place. Drawing places each glyph from its bearings, clips the Graphics to the glyph's rectangle
 * inside the caller's clip, draws the whole atlas offset so only that glyph shows, and then
 * restores the clip.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont
{
  private Image[] pageImages = null;
  /**
   * A pixel buffer of width*height ints, allocated only for pages whose flag in the colors
   * argument is nonzero.
   */
  private int[][] pageData = null;
  private int[] pageWidths = null;
  private int[] pageHeights = null;
  private int firstChar, lastChar, glyphCount, lineHeight, ascent, descent;
  private int pageCount = 0;
  private int currentPage = 0;
  /**
   * Per-glyph metrics, indexed by character code minus firstChar: originX/originY locate the glyph
   * inside the atlas, bearingX/bearingY offset it from the pen and baseline, and advances moves
   * the pen on.
   */
  private short[] originX, originY, glyphWidths, glyphHeights, bearingX, bearingY,advances;
  /**
   * The caller's clip as cached by saveClip; intersectClip measures against it and restoreClip
   * puts it back, so saveClip must run before either.
   */
  private int clipX, clipY, clipWidth, clipHeight, clipRight, clipBottom;
  private int maxGlyphHeight, maxGlyphWidth;
  /**
   * Holds the CRC-32 of the palette chunk most recently rewritten by buildPageChunk.
   */
  protected long crc;
  private static long[] crcTable = new long[256];


  // CRC-32 lookup table used to re-checksum recoloured PNG palette chunks
  static
  {
    // Each entry is the reflected CRC-32 remainder of one byte value, taken through eight
    // shift-and-xor steps with polynomial 0xEDB88320.
    for (int i=0; i < 256 ; i++)
    {
      long crc = i;
      for (int j=0; j < 8; j++)
      {
        if ((crc & 1) != 0)
          crc = 0xEDB88320L ^ (crc >> 1);
        else
          crc >>= 1;
      }
      crcTable[i] = crc;
    }
  }


  public int getLineHeight()
  {
    return lineHeight;
  }


  /**
   * colors[0] is the number of recoloured pages, followed by one triple per page: start colour,
   * end colour, and a flag that allocates a pageData buffer when nonzero. For example, {2, a, b,
   * 0, c, d, 1} gives three pages: the unchanged image, a page blended a to b, and a page blended
   * c to d with a buffer. An IOException is swallowed, so the font keeps whatever was set before
   * the failure.
   */
  public BitmapFont(String fontName, int[] colors)
  {
    boolean readMetrics = false, readImage = true, imageEnd = false;
    int chunkOffset = 0, chunkLength = 0;
    byte[] chunkData = null;
    ByteArrayOutputStream baos;
    DataOutputStream output;
    DataInputStream input;

    int pngType, chunkLen;

    try
    {
      baos = new ByteArrayOutputStream();
      output = new DataOutputStream(baos);
      InputStream is = fontName.getClass().getResourceAsStream("/" + fontName + ".png");
      input = new DataInputStream(is);

      // Copies the 8-byte PNG signature through unchanged.
      for (int i=0; i < 8; i++)
      {
        output.writeByte( input.readByte());
      }

      // Every chunk is length, type, data and CRC; the type int is the chunk's four ASCII letters
      // read big-endian.
      while (!imageEnd)
      {
        chunkLen = input.readInt();
        pngType = input.readInt();
        readImage = true;

        switch (pngType)
        {
          case 0x49454e44:
            // PNG "IEND" (image end), still copied as the last chunk
            imageEnd = true;
            break;

          case 0x504c5445:
            // PNG "PLTE" (palette), its position is kept for recolouring
            chunkOffset = baos.size();
            chunkLength = chunkLen;

            output.writeInt(chunkLen);
            output.writeInt(pngType);
            chunkData = new byte[chunkLen];
            input.readFully(chunkData, 0, chunkLen);
            output.write(chunkData, 0, chunkLen);
            output.writeInt(input.readInt()); // copy the CRC
            readImage = false;
            break;

          case 0x666f4e74:
            // custom "foNt" chunk holding the font metrics
            readFontMetrics(input);
            readMetrics = true;
            input.skip(4);  // skip the CRC
            readImage = false;
            break;
        }

        // any other chunk is copied unchanged
        if (readImage)
        {
          output.writeInt(chunkLen);
          output.writeInt(pngType);

          byte[] copyData = new byte[chunkLen];
          input.readFully(copyData, 0, chunkLen);
          output.write(copyData, 0, chunkLen);
          output.writeInt(input.readInt());   // copy the CRC
        }
      }

      input.close();
      byte[] bfi = baos.toByteArray();
      baos = null;
      output = null;

      pageCount = colors[0]+1;
      pageImages = new Image[pageCount];
      pageData = new int[pageCount][];
      pageWidths = new int[pageCount];
      pageHeights = new int[pageCount];


      // Page 0 is decoded before any palette rewrite, so it keeps the file's own colours.
      pageImages[0] = Image.createImage(bfi, 0, bfi.length);

      for (int i = 0; i < pageCount-1; i++)
      {
        // Each call overwrites the palette and CRC inside bfi in place, so the image is decoded
        // straight after and before the next page rewrites the same bytes.
        buildPageChunk(bfi, chunkData, chunkOffset, chunkLength, colors[i*3+1], colors[i*3+2]);

        pageImages[i+1] = Image.createImage(bfi, 0, bfi.length);
        if (colors[i*3+3] != 0)
        {
          pageWidths[i+1] = pageImages[i+1].getWidth();
          pageHeights[i+1] = pageImages[i+1].getHeight();
          pageData[i+1] = new int[pageWidths[i+1] * pageHeights[i+1]];
        }
      }

      // The metrics are read from a .fnt resource, in the same layout, only when the PNG carried
      // no metrics chunk.
      if (!readMetrics)
      {
        InputStream fis = fontName.getClass().getResourceAsStream("/" + fontName + ".fnt");
        readFontMetrics(new DataInputStream(fis));
        fis.close();
        fis = null;
      }
    }
    catch (java.io.IOException fe)
    {
    }

    return;
  }


  /**
   * Recolours the palette chunk that starts at chunkOffset in bfi, reading the original entries
   * from cd, and then replaces that chunk's CRC so the PNG still decodes.
   */
  private void buildPageChunk(byte[] bfi, byte[] cd, int chunkOffset, int length, int color1, int color2)
  {
    int byt, offset;
    int[] col1 = new int[3];
    int[] diff = new int[3];


    col1[0] = (color1 >> 16) & 255;
    col1[1] = (color1 >> 8) & 255;
    col1[2] = color1 & 255;
    diff[0] = ((color2 >> 16) & 255) - col1[0];
    diff[1] = ((color2 >> 8) & 255) - col1[1];
    diff[2] = (color2 & 255) - col1[2];

    // palette entries from 1 on are blended from color1 to color2 by their first byte
    for (int pos = 1; pos < (length / 3); pos++)
    {
      // The first byte of each original entry is the 0–255 blend weight. For example, color1
      // 0x000000, color2 0xFFFFFF and weight 128 give 255*128>>8 = 127 in each channel.
      byt = cd[pos * 3];
      if (byt < 0) byt += 256;

      // +8 skips the chunk's length and type fields to reach the palette data.
      offset = chunkOffset + 8 + (pos * 3);
      for (int i=0; i < 3; i++)
      {
        // Multiplication binds before the shift. A negative diff still lands in range, e.g. 255 +
        // (-255*255>>8) = 255 - 255 = 0.
        bfi[offset + i] = (byte)(col1[i] + (diff[i] * byt >> 8));
      }
    }

    // set the new CRC value
    crc = 0xFFFFFFFFL;
    // The CRC covers the type and data fields, and is then stored big-endian in the four bytes
    // right after the data.
    for (int pos = chunkOffset+4; pos < chunkOffset+8+length; pos++)
    {
      byt = bfi[pos];
      // byt may be negative, but the mask lets only its low eight bits choose the table entry.
      crc = crcTable[(int)(crc ^ byt) & 0xff] ^ (crc >> 8);
    }
    crc ^= 0xFFFFFFFFL;

    bfi[chunkOffset + 8 + length] = (byte)((int)(crc >> 24));
    bfi[chunkOffset + 9 + length] = (byte)((int)(crc >> 16));
    bfi[chunkOffset + 10 + length] = (byte)((int)(crc >> 8));
    bfi[chunkOffset + 11 + length] = (byte)(int)(crc);
  }


  /**
   * Reads big-endian shorts for firstChar, lastChar, lineHeight, ascent and descent, and then one
   * 9-byte record per glyph. For example, firstChar 32 and lastChar 126 give 95 glyphs and 855
   * bytes of records.
   */
  private void readFontMetrics(DataInputStream input) throws IOException
  {
    firstChar = input.readShort();
    lastChar = input.readShort();
    glyphCount = lastChar - firstChar + 1;
    lineHeight = input.readShort();
    ascent = input.readShort();
    descent = input.readShort();
    // The six header bytes after descent are skipped.
    input.skipBytes(6);
    originX = new short[glyphCount];
    originY = new short[glyphCount];
    glyphWidths = new short[glyphCount];
    glyphHeights = new short[glyphCount];
    bearingX = new short[glyphCount];
    bearingY = new short[glyphCount];
    advances = new short[glyphCount];

    maxGlyphHeight = 0;
    maxGlyphWidth = 0;

    for (int i=0; i < glyphCount; i++)
    {
      originY[i] = (short)input.readUnsignedShort();
      originX[i] = (short)input.readUnsignedByte();
      glyphHeights[i] = (short)input.readUnsignedByte();
      glyphWidths[i] = (short)input.readUnsignedByte();
      bearingY[i] = (short)input.readByte();
      bearingX[i] = (short)input.readByte();
      advances[i] = (short)input.readUnsignedByte();

      // track maximum glyph limits
      if (glyphHeights[i] > maxGlyphHeight)
      {
        maxGlyphHeight = glyphHeights[i];
      }
      if (glyphWidths[i] > maxGlyphWidth)
      {
        maxGlyphWidth = glyphWidths[i];
      }
    }

    return;
  }


  public void setPage(int page)
  {
    // Page numbers at or above pageCount are ignored and the current page stays.
    if (page < pageCount)
    {
      currentPage = page;
    }
    return;
  }


  /**
   * Returns the glyph's bitmap width rather than its advance, and 0 outside the font's range;
   * unlike glyphIndex there is no '?' substitution.
   */
  public int getCharWidth(char ch)
  {
    int index = ch - firstChar;

    if (index >= 0 && index < glyphCount)
    {
      return glyphWidths[index];
    }

    return 0;
  }


  /**
   * Adds advances for every character but the last, which adds its bitmap width instead, so the
   * width ends at the last glyph's edge. For "ab" that is advance(a) + width(b); an empty string
   * gives 0.
   */
  public int stringWidth(String str)
  {
    int width = 0;
    int index;
    char chr;

    for (int i = 0; i < str.length()-1; i++)
    {
      chr = str.charAt(i);
      index = glyphIndex(chr);
      width += advances[index];
    }
    if (str.length() > 0)
    {
      chr = str.charAt(str.length()-1);
      index = glyphIndex(chr);
      width += glyphWidths[index];
    }

    return width;
  }


  /**
   * Sums advances of num characters from start, the last included, and shortens num to the
   * string's end. For "hello", 3, 10 it measures two characters.
   */
  public int stringWidth(String str, int start, int num)
  {
    int width = 0;
    int index;
    char chr;

    if (start + num > str.length())
    {
      num = str.length() - start;
    }

    for (int i = start; i < start+num; i++)
    {
      chr = str.charAt(i);
      index = glyphIndex(chr);
      width += advances[index];
    }

    return width;
  }


  /**
   * The '?' fallback requires the font to cover code 63; otherwise the returned index is out of
   * range.
   */
  int glyphIndex(int chr)
  {
    int index = chr - firstChar;

    // characters outside the font's range, or without a glyph (except space), are drawn as '?'
    if ((index < 0) || (index >= glyphCount))
    {
      index = 63 - firstChar;
    }

    if ((glyphWidths[index] == 0) && (chr != 32))
    {
      index = 63 - firstChar;
    }

    return index;
  }


  public void drawChar(Graphics g, char ch, int x, int y, int anchor)
  {
    int index;
    int px, py;

    // y is the baseline unless TOP, BOTTOM or VCENTER shifts it by ascent, descent or descent
    // minus half the line height.
    if ((anchor & Graphics.HCENTER) != 0)
    {
      x -= getCharWidth(ch) >> 1;
    }
    else if ((anchor & Graphics.RIGHT) != 0)
    {
      x -= getCharWidth(ch);
    }

    if ((anchor & Graphics.TOP) != 0)
    {
      y += ascent;
    }
    else if ((anchor & Graphics.BOTTOM) != 0)
    {
      y -= descent;
    }
    else if ((anchor & Graphics.VCENTER) != 0)
    {
      y -= (descent - (lineHeight / 2));
    }

    index = glyphIndex(ch);

    saveClip(g);

    px = x + bearingX[index];
    py = y - bearingY[index];
    if (intersectClip(g, px, py, glyphWidths[index], glyphHeights[index]))
    {
      // The whole atlas is drawn so that the glyph's atlas origin lands on (px, py); the clip set
      // by intersectClip leaves only that glyph visible.
      g.drawImage(pageImages[currentPage], px - originX[index], py - originY[index], Graphics.LEFT|Graphics.TOP);
    }

    restoreClip(g);
  }


  public void drawString(Graphics g, String str, int x, int y, int anchor)
  {
    int glyph;
    char chr;
    int px, py;

    // The clip is cached first so the early vertical test can use clipBottom; nothing has changed
    // the clip yet, so that return needs no restore.
    saveClip(g);

    // don't waste time with vertical clipping
    if (y - lineHeight > clipBottom) return;

    if ((anchor & Graphics.HCENTER) != 0)
    {
      x -= stringWidth(str) / 2;
    }
    else if ((anchor & Graphics.RIGHT) != 0)
    {
      x -= stringWidth(str);
    }

    if ((anchor & Graphics.TOP) != 0)
    {
      y += ascent;
    }
    else if ((anchor & Graphics.BOTTOM) != 0)
    {
      y -= descent;
    }
    else if ((anchor & Graphics.VCENTER) != 0)
    {
      y -= (descent - (lineHeight / 2));
    }

    for (int i = 0; i < str.length(); i++)
    {
      chr = str.charAt(i);
      glyph = glyphIndex(chr);
      // Zero-height glyphs such as space are not drawn, but the pen still advances by their width.
      if (glyphHeights[glyph] > 0)
      {
        px = x + bearingX[glyph];
        py = y - bearingY[glyph];
        if (intersectClip(g, px, py, glyphWidths[glyph], glyphHeights[glyph]))
        {
          // 20 is Graphics.LEFT|Graphics.TOP (4|16), the same anchor drawChar uses.
          g.drawImage(pageImages[currentPage], px - originX[glyph], py - originY[glyph], 20);
        }
      }

      x += advances[glyph];

      // Stops once the pen reaches the clip's right edge, since later glyphs cannot be visible.
      if (x >= clipRight) break;
    }

    restoreClip(g);

    return;
  }


  private void saveClip(Graphics g)
  {
    clipX = g.getClipX();
    clipY = g.getClipY();
    clipWidth  = g.getClipWidth();
    clipHeight = g.getClipHeight();
    clipRight = clipX + clipWidth;
    clipBottom = clipY + clipHeight;
  }


  private void restoreClip(Graphics g)
  {
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }


  /**
   * Clamps the rectangle to the saved clip and sets it as the clip. It returns false, leaving the
   * clip as it was, when either axis is empty. For example, with clip x 0–176 and a glyph at x 170
   * with width 10, the glyph is cut to width 6.
   */
  private boolean intersectClip(Graphics g, int x, int y, int w, int h)
  {
    int left;
    int right;
    int top;
    int bottom;


    left = x;
    right = left+w;
    if (left < clipX) left = clipX;
    if (right > clipRight) right = clipRight;
    if (right <= left) return false;
    w = right - left;

    top = y;
    bottom = top+h;
    if (top < clipY) top = clipY;
    if (bottom > clipBottom) bottom = clipBottom;
    if (bottom <= top) return false;
    h = bottom - top;

    g.setClip(left, top, w, h);
    return true;
  }

}
