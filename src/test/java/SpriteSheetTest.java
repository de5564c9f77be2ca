/*
 * Builds a new SpriteSheet for each test over the canvas of one Handset that the whole class
 * shares, and checks its drawing by pixels. frame writes raw data into frameData and points
 * frameTable entry i at it. transformFrame turns, scales and moves that frame about a pivot, and
 * draw renders it onto a 20 by 20 image. Other tests load glyphs, a font and an image group from
 * resources and check cell colours, wrapped lines and sizes.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Frames turned and scaled, glyphs, wrapped text and image groups.
 */
public class SpriteSheetTest
{
   private static final int WHITE = 0xFFFFFF, RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

   private static Handset handset;

   /**
    * A new sheet is made before each test, so frame data written by one test does not reach the
    * next.
    */
   private SpriteSheet sprites;

   @BeforeClass
   public static void start() throws Exception
   {
      handset = new Handset(false);
   }

   @AfterClass
   public static void stop() throws Exception
   {
      handset.stop();
   }

   @Before
   public void newSheet()
   {
      sprites = new SpriteSheet(handset.canvas, null, 140);
   }

   /** Frame i as loadFrame lays it out: width, height, no further words, opaque pixels. */
   private void frame(int i, int width, int height, int[] pixels)
   {
      // There are three header words, width, height and a third left at 0; the pixels follow, each
      // made opaque by setting the alpha byte.
      int[] data = new int[3 + pixels.length];
      data[0] = width;
      data[1] = height;

      for (int k = 0; k < pixels.length; k++)
      {
         data[3 + k] = 0xFF000000 | pixels[k];
      }

      sprites.frameData[i] = data;
      // Setting frameTable[i][2] to i makes entry i use frameData[i].
      sprites.frameTable[i][2] = i;
   }

   /** Frame i drawn by its top-left at (x, y) on a white image. */
   private Image draw(int i, int x, int y)
   {
      // A new mutable MIDP image starts white, which is why WHITE is expected wherever nothing was
      // drawn.
      Image image = Image.createImage(20, 20);
      sprites.drawFrame(image.getGraphics(), i, x, y, Graphics.LEFT | Graphics.TOP, false);

      return image;
   }

   @Test
   public void frameTurnedAQuarterAndScaledTwiceHasItsSizeAndPixels()
   {
      frame(0, 2, 1, new int[] {RED, BLUE});
      // The arguments here are frame, point x and y, pivot x and y, angle in degrees, then x and y
      // scale, where 200 doubles and 100 keeps the size.
      sprites.transformFrame(0, 0, 0, 0, 0, 90, 200, 200, -1);

      Image image = draw(0, 5, 5);

      // 2 wide and 4 high, the left pixel turned to the top

      for (int y = 4; y < 10; y++)
      {
         for (int x = 4; x < 8; x++)
         {
            // Drawn at (5, 5), the frame covers x 5 to 6 and y 5 to 8, red in the top two rows and
            // blue in the bottom two, with the ring around it white.
            int expected = x < 5 || x > 6 || y < 5 || y > 8 ? WHITE : y < 7 ? RED : BLUE;

            assertEquals("at " + x + "," + y, expected, Handset.pixel(image, x, y));
         }
      }
   }

   @Test
   public void frameShiftsAsItsPointTurnsAndScalesAboutThePivot()
   {
      frame(0, 1, 1, new int[] {RED});

      // (13, 10) is 3 right of the pivot (10, 10): turned a quarter clockwise and doubled, 6 below it

      sprites.transformFrame(0, 13, 10, 10, 10, 90, 200, 200, -1);

      Image image = draw(0, 5, 5);

      // The point (13, 10) moves to (10, 16), a shift of (-3, +6), so drawing at (5, 5) puts the
      // doubled pixel at x 2 to 3 and y 11 to 12.
      assertEquals(RED, Handset.pixel(image, 2, 11));
      assertEquals(RED, Handset.pixel(image, 3, 12));
      assertEquals(WHITE, Handset.pixel(image, 4, 11));
      assertEquals(WHITE, Handset.pixel(image, 2, 10));
   }

   @Test
   public void flipDirectionMirrorsTheSideFramesForTheNextTransform() throws Exception
   {
      // Frames 12 to 16 all get the same red and blue frame to be flipped.
      for (int i = 12; i < 17; i++)
      {
         frame(i, 2, 1, new int[] {RED, BLUE});
      }

      // flipDirection is private and works on the canvas's own sprites field, so the test swaps
      // its sheet in by reflection, calls it, and puts the canvas's sheet back for the later
      // tests.
      Field field = JumperCanvas.class.getDeclaredField("sprites");
      field.setAccessible(true);
      Object own = field.get(handset.canvas);
      field.set(handset.canvas, sprites);

      Method flip = JumperCanvas.class.getDeclaredMethod("flipDirection");
      flip.setAccessible(true);
      flip.invoke(handset.canvas);

      field.set(handset.canvas, own);

      // With no turn and scale 100, frame 16 comes out mirrored: blue on the left, red on the
      // right.
      sprites.transformFrame(16, 0, 0, 0, 0, 0, 100, 100, -1);

      Image image = draw(16, 0, 0);

      assertEquals(BLUE, Handset.pixel(image, 0, 0));
      assertEquals(RED, Handset.pixel(image, 1, 0));
   }

   @Test
   public void glyphIsDrawnFromItsCell()
   {
      // cells 4, 6 and 5 wide: red, green, blue

      sprites.loadGlyphs(89, "/cells.png", "/cells.txt");

      Image image = Image.createImage(20, 20);
      // Glyph 1 of set 89 is the second cell, green and 6 wide, so x 0 to 5 is green and x 6 stays
      // white.
      sprites.drawGlyph(image.getGraphics(), 89, 1, 0, 0, Graphics.LEFT | Graphics.TOP, false);

      assertEquals(GREEN, Handset.pixel(image, 0, 0));
      assertEquals(GREEN, Handset.pixel(image, 5, 1));
      assertEquals(WHITE, Handset.pixel(image, 6, 0));
   }

   /**
    * The timeout fails the test rather than letting it hang if wrapping never moves on.
    */
   @Test(timeout = 5000)
   public void wrapTextBreaksAtLineBreaksAtSpacesAndInsideTooWideWords()
   {
      // glyphs 7 wide, the space 4

      sprites.loadFont(0, true, 0, false, "/g/font1.png", "/g/font1data.png");

      // At width 60, "aaa bbb" is 46 wide and adding " ccc" makes 71. Runs of e split after eight,
      // since 8 × 7 = 56 fits and nine would make 63, so 18 e's become 8, 8 and 2. The <c> line
      // passes whole although it is longer.
      String[] lines = sprites.wrapText(0, "aaa bbb ccc\nd eeeeeeeeeeeeeeeeee\n<c>a centred line passes whole", 60, false, false);

      assertArrayEquals(new String[] {"aaa bbb", "ccc", "d", "eeeeeeee", "eeeeeeee", "ee", "<c>a centred line passes whole"}, lines);
      assertEquals(46, sprites.textWidth(0, "aaa bbb"));

      // a glyph wider than the width stands alone on its line

      assertArrayEquals(new String[] {"a", "b"}, sprites.wrapText(0, "ab", 5, false, false));
   }

   @Test
   public void groupLoadsIntoItsSlotsAndUnloads()
   {
      // There is one group of two entries, each an image slot number and a resource path.
      String[][][] groups = {{{"5", "/g/coin0.png"}, {"41", "/g/slot_big.png"}}};

      sprites.loadGroup(0, groups);

      assertEquals(30, sprites.imageWidth(5));
      assertEquals(100, sprites.imageHeight(41));

      sprites.unloadGroup(0, groups);

      // After unloading, both slots report width and height 0.
      assertEquals(0, sprites.imageWidth(5));
      assertEquals(0, sprites.imageHeight(41));
   }
}
