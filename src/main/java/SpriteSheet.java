import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Images and glyph strips in numbered slots, frames that can be turned and scaled,
 * and text drawn in a bitmap font.
 */
final class SpriteSheet
{
   // frame i's source at frameData[frameTable[i][2]]:
   // [width, height, n, n further words, width * height pixels row by row]

   public int[][] frameData;

   // frame i: [shift x, shift y, index of its source]

   public int[][] frameTable;

   // frame i as transformFrame built it

   private Image[] drawn;

   private Canvas canvas;

   private Image[] images;

   // glyph k of a strip spans glyphX[k]..glyphX[k + 1]; a font's characters in the order of its glyphs

   private int[][] glyphX;
   private String[] glyphChars;

   /**
    * count sizes every slot and frame array; ids run from 0 to count - 1.
    */
   SpriteSheet(Canvas canvas, Thread thread, int count)
   {
      this.canvas = canvas;

      images = new Image[count];
      glyphX = new int[count][];
      glyphChars = new String[count];

      frameData = new int[count][];
      // Every row starts as {0, 0, 0}, so an unloaded frame points at source 0 with no shift.
      frameTable = new int[count][3];
      drawn = new Image[count];
   }

   //----------------------------------------
   // images

   void loadImage(int id, String path, boolean b)
   {
      try
      {
         // A failed load leaves the slot null; drawImage then draws nothing and the sizes read 0.
         images[id] = Image.createImage(path);
      }
      catch (IOException e)
      {
         images[id] = null;
      }
   }

   void setImagePath(int id, String path)
   {
      loadImage(id, path, false);
   }

   /**
    * Also drops the slot's glyph edges and characters.
    */
   void freeImage(int id, boolean b)
   {
      images[id] = null;
      glyphX[id] = null;
      glyphChars[id] = null;
   }

   void freeSprite(int id, boolean b)
   {
      freeImage(id, b);
   }

   /**
    * groups[g][k] is {slot id as decimal text, image path}.
    */
   void loadGroup(int g, String[][][] groups)
   {
      for (int k = 0; k < groups[g].length; k++)
      {
         loadImage(Integer.parseInt(groups[g][k][0]), groups[g][k][1], false);
      }
   }

   void unloadGroup(int g, String[][][] groups)
   {
      for (int k = 0; k < groups[g].length; k++)
      {
         freeImage(Integer.parseInt(groups[g][k][0]), false);
      }
   }

   int imageWidth(int id)
   {
      Image image = images[id];

      return image == null ? 0 : image.getWidth();
   }

   int imageHeight(int id)
   {
      Image image = images[id];

      return image == null ? 0 : image.getHeight();
   }

   void drawImage(Graphics g, int id, int x, int y, int anchor, boolean b)
   {
      Image image = images[id];

      if (image != null)
      {
         g.drawImage(image, x, y, anchor);
      }
   }

   //----------------------------------------
   // glyphs and text

   /** The whole numbers in a text. */
   private static int[] numbers(String s)
   {
      // A text of n characters holds at most n numbers.
      int[] n = new int[s.length()];
      int found = 0;
      int start = -1;

      // Runs one index past the end, so a number at the very end is still closed.
      for (int i = 0; i <= s.length(); i++)
      {
         // A '-' counts as part of a number, so negative values parse: "3 -12,7" gives {3, -12,
         // 7}.
         boolean digit = i < s.length() && (s.charAt(i) == '-' || Character.isDigit(s.charAt(i)));

         if (digit && start < 0)
         {
            start = i;
         }
         else if (!digit && start >= 0)
         {
            n[found++] = Integer.parseInt(s.substring(start, i));
            start = -1;
         }
      }

      int[] result = new int[found];
      System.arraycopy(n, 0, result, 0, found);

      return result;
   }

   /** The glyphs' left edges from their widths. */
   private static int[] edges(String widths)
   {
      int[] w = numbers(widths);
      int[] x = new int[w.length + 1];

      for (int k = 0; k < w.length; k++)
      {
         // Widths "4 6 5" give edges {0, 4, 10, 15}: n widths, n + 1 edges.
         x[k + 1] = x[k] + w[k];
      }

      return x;
   }

   void loadGlyphs(int id, String imagePath, String dataPath)
   {
      loadImage(id, imagePath, false);
      glyphX[id] = edges(readText(dataPath));
   }

   /** The data: the characters on the first line, then their widths. */
   void loadFont(int id, boolean b1, int n, boolean b2, String imagePath, String dataPath)
   {
      String data = readText(dataPath);
      int line = data.indexOf('\n');

      loadImage(id, imagePath, false);
      // The kth character on the first line is drawn with glyph k.
      glyphChars[id] = data.substring(0, line);
      glyphX[id] = edges(data.substring(line + 1));
   }

   void freeFont(int id)
   {
      freeImage(id, false);
   }

   void drawGlyph(Graphics g, int id, int n, int x, int y, int anchor, boolean b)
   {
      Image image = images[id];
      int[] x0 = glyphX[id];

      if (image != null && x0 != null)
      {
         // Glyph n is the strip from x0[n] to x0[n + 1], the image's full height.
         g.drawRegion(image, x0[n], 0, x0[n + 1] - x0[n], image.getHeight(), Sprite.TRANS_NONE, x, y, anchor);
      }
   }

   int lineHeight(int font)
   {
      return imageHeight(font);
   }

   int textWidth(int font, String s)
   {
      int w = 0;

      for (int i = 0; i < s.length(); i++)
      {
         int k = glyphChars[font].indexOf(s.charAt(i));

         // A character missing from the font adds no width.
         w += k < 0 ? 0 : glyphX[font][k + 1] - glyphX[font][k];
      }

      return w;
   }

   void drawText(Graphics g, int font, String s, int x, int y)
   {
      for (int i = 0; i < s.length(); i++)
      {
         int k = glyphChars[font].indexOf(s.charAt(i));

         // A character missing from the font is skipped without moving x, matching textWidth.
         if (k >= 0)
         {
            drawGlyph(g, font, k, x, y, Graphics.LEFT | Graphics.TOP, false);
            x += glyphX[font][k + 1] - glyphX[font][k];
         }
      }
   }

   String readText(String path)
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      try
      {
         InputStream in = getClass().getResourceAsStream(path);

         for (int b = in.read(); b >= 0; b = in.read())
         {
            out.write(b);
         }

         in.close();
      }
      catch (IOException e) {}

      // The bytes are decoded in the platform's default encoding.
      return new String(out.toByteArray());
   }

   String[] wrapText(int font, String text, int width, boolean b1, boolean b2)
   {
      return wrap(font, null, text, width);
   }

   /** Draws the text in the handset's font, wrapped to width, centred on a cleared screen. */
   void drawMessage(Graphics g, String text, int width, boolean b1, boolean b2)
   {
      Font font = Font.getDefaultFont();
      String[] lines = wrap(0, font, text, width);

      int w = canvas.getWidth();
      int h = canvas.getHeight();
      // Centred vertically: 5 lines of 16 px on a 320 px screen start at y 120.
      int y = (h - lines.length * font.getHeight()) >> 1;

      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, w, h);
      g.setColor(0x0);
      g.setFont(font);

      for (int i = 0; i < lines.length; i++)
      {
         g.drawString(lines[i], w >> 1, y + i * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
      }
   }

   /**
    * Splits the text at line breaks and, where a line is wider than width, at the last
    * space that fits (inside a word too wide, at the last character that fits).
    * Lines that start with <c> or <p>, and single characters, pass whole. Widths are of the bitmap font,
    * or of f where it is given.
    */
   private String[] wrap(int font, Font f, String text, int width)
   {
      Vector lines = new Vector();
      int start = 0;

      while (start < text.length())
      {
         int end = text.indexOf('\n', start);
         // The last line may have no '\n' and then ends at the text's end.
         end = end < 0 ? text.length() : end;

         String line = text.substring(start, end);
         // Skips the '\n'. A trailing '\n' adds no empty line, and an empty text gives no lines.
         start = end + 1;

         // A line must be longer than 1 character to be split, so every piece holds at least one
         // character and the loop ends.
         while (!line.startsWith("<c>") && !line.startsWith("<p>") && line.length() > 1 && width(font, f, line) > width)
         {
            int cut = line.length() - 1;

            // Stops at 1 so a cut never leaves an empty piece.
            while (cut > 1 && width(font, f, line.substring(0, cut)) > width)
            {
               cut--;
            }

            // Searches at or before cut. A space at index 0 is not used, as it would give an empty
            // line.
            int space = line.lastIndexOf(' ', cut);

            // "ab cd" with room for "ab c": cut 4 and space 2 give "ab", then "cd" goes on; the
            // space itself is dropped.
            lines.addElement(line.substring(0, space > 0 ? space : cut));
            line = line.substring(space > 0 ? space + 1 : cut);
         }

         lines.addElement(line);
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);

      return result;
   }

   private int width(int font, Font f, String s)
   {
      return f != null ? f.stringWidth(s) : textWidth(font, s);
   }

   //----------------------------------------
   // frames

   /** Frame i from a PNG's pixels, mirrored as flipX and flipY say, opaque unless alpha. */
   void loadFrame(int i, String path, boolean flipX, boolean flipY, boolean alpha)
   {
      try
      {
         Image image = Image.createImage(path);

         int w = image.getWidth();
         int h = image.getHeight();

         int[] pixels = new int[w * h];
         image.getRGB(pixels, 0, w, 0, 0, w, h);

         // data[2], the count of further words, stays 0, so the pixels start at index 3.
         int[] data = new int[3 + w * h];
         data[0] = w;
         data[1] = h;

         for (int y = 0; y < h; y++)
         {
            for (int x = 0; x < w; x++)
            {
               // Reads the mirrored source pixel. Without alpha the top byte is forced to FF, so
               // every pixel is opaque.
               data[3 + y * w + x] = pixels[(flipY ? h - 1 - y : y) * w + (flipX ? w - 1 - x : x)] | (alpha ? 0 : 0xFF000000);
            }
         }

         // A loaded frame points at its own source.
         frameTable[i][2] = i;
         frameData[i] = data;
         // An earlier turned image is dropped; nothing draws until transformFrame runs again.
         drawn[i] = null;
      }
      catch (IOException e) {}
   }

   void loadFrames(int g, String[][][] frames)
   {
      for (int k = 0; k < frames[g].length; k++)
      {
         // frames[g][k] is {path, flipX, flipY, alpha}, each flag "1" for true. Every group loads
         // into frames from 0.
         loadFrame(k, frames[g][k][0], frames[g][k][1].equals("1"), frames[g][k][2].equals("1"), frames[g][k][3].equals("1"));
      }
   }

   void freeFrame(int i)
   {
      // Frees the source this frame points at, which other frames may share.
      frameData[frameTable[i][2]] = null;
      drawn[i] = null;
   }

   void unloadFrames(int g, String[][][] frames)
   {
      for (int k = 0; k < frames[g].length; k++)
      {
         freeFrame(k);
      }
   }

   int frameWidth(int i)
   {
      return frameData[frameTable[i][2]][0];
   }

   int frameHeight(int i)
   {
      return frameData[frameTable[i][2]][1];
   }

   /** Frames first..first+count-1 of a layout: a line a frame of "part x y" triplets. */
   int[][] loadFrameData(String path, int first, int count)
   {
      String text = readText(path);
      int[][] frames = new int[count][];
      int start = 0;

      // One line per frame, counted from 0. Lines before first are read only to be skipped.
      for (int k = 0; k < first + count; k++)
      {
         int end = text.indexOf('\n', start);
         end = end < 0 ? text.length() : end;

         if (k >= first)
         {
            frames[k - first] = numbers(text.substring(start, end));
         }

         start = end + 1;
      }

      return frames;
   }

   /**
    * Frame i's drawn pixels: its source scaled to xScale and yScale percent and turned
    * clockwise by angle degrees; its shift: how far (px, py) moves when turned and
    * scaled about (pivotX, pivotY).
    */
   void transformFrame(int i, int px, int py, int pivotX, int pivotY, int angle, int xScale, int yScale, int mode)
   {
      int[] source = frameData[frameTable[i][2]];

      int w = source[0];
      int h = source[1];

      // Sine and cosine are scaled so that 256 stands for 1.
      int sin = MathUtil.sin(angle);
      int cos = MathUtil.cos(angle);

      // Source size after scaling, in whole pixels.
      int sw = w * xScale / 100;
      int sh = h * yScale / 100;

      // Bounding box of the turned rectangle, rounded up. 20×20 at 45° (sin and cos 181) gives
      // (7240 + 255) >> 8 = 29.
      int dw = (Math.abs(sw * cos) + Math.abs(sh * sin) + 255) >> 8;
      int dh = (Math.abs(sw * sin) + Math.abs(sh * cos) + 255) >> 8;

      int[] pixels = new int[dw * dh];

      for (int y = 0; y < dh; y++)
      {
         for (int x = 0; x < dw; x++)
         {
            // the pixel's centre from the frame's centre, in half pixels, turned back into the source

            int rx = 2 * x + 1 - dw;
            int ry = 2 * y + 1 - dh;

            // Turned back by the angle and divided by the scale, then moved by the source's centre
            // (w half pixels). Everything is multiplied by xScale × 256 so the division can come
            // last.
            int ux = (rx * cos + ry * sin) * 100 + w * xScale * 256;
            int uy = (ry * cos - rx * sin) * 100 + h * yScale * 256;

            // A negative ux becomes -1 because integer division rounds toward zero; otherwise
            // values just below 0 would read column 0.
            int sx = ux < 0 ? -1 : ux / (512 * xScale);
            int sy = uy < 0 ? -1 : uy / (512 * yScale);

            // Pixels outside the source stay 0, fully transparent in the alpha image.
            if (sx >= 0 && sx < w && sy >= 0 && sy < h)
            {
               // Skips the header and its further words to reach the pixels.
               pixels[y * dw + x] = source[3 + source[2] + sy * w + sx];
            }
         }
      }

      // Offset of (px, py) from the pivot after scaling, turned like the pixels, then read back as
      // a shift.
      int dx = (px - pivotX) * xScale / 100;
      int dy = (py - pivotY) * yScale / 100;

      frameTable[i][0] = pivotX + ((dx * cos - dy * sin) >> 8) - px;
      frameTable[i][1] = pivotY + ((dx * sin + dy * cos) >> 8) - py;
      // A size of 0 on either side, as at scale 0, leaves no image, and drawFrame draws nothing.
      drawn[i] = dw > 0 && dh > 0 ? Image.createRGBImage(pixels, dw, dh, true) : null;
   }

   void drawFrame(Graphics g, int i, int x, int y, int anchor, boolean b)
   {
      Image image = drawn[i];

      if (image != null)
      {
         // The shift keeps the pivot in place while the frame turns and scales.
         g.drawImage(image, x + frameTable[i][0], y + frameTable[i][1], anchor);
      }
   }
}
