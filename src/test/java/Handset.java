import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * The MIDlet started in MicroEmulator headless, its canvas driven by keys and touch.
 */
final class Handset
{
   /**
    * Negative key codes as fed to keyPressed. -6 and -7 are the codes BaseCanvas takes as the soft
    * keys.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   static
   {
      // record stores on file go to a folder of this run's own

      try
      {
         // Reserves a unique name, then puts a directory in place of the file.
         File home = File.createTempFile("handset", "");
         home.delete();
         home.mkdir();
         // Set before any Handset starts the emulator, so every stored file goes under this
         // folder.
         System.setProperty("user.home", home.getPath());
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
   }

   final Main midlet;
   final JumperCanvas canvas;

   /** Starts the MIDlet on the record store kept on file, or on a new one in memory. */
   Handset(boolean fileStore) throws Exception
   {
      // A 240×320 screen. The system class loader means the casts below refer to the same Main and
      // JumperCanvas classes the test uses.
      Headless.main(new String[] {"--rms", fileStore ? "file" : "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "Main"});

      midlet = (Main) MIDletBridge.getCurrentMIDlet();
      canvas = (JumperCanvas) object(midlet, "canvas");
   }

   /** Ends the game's run loop and waits for it. */
   void stop() throws Exception
   {
      // Waits at most 5 s for the loop to end.
      canvas.running = false;
      ((Thread) object(canvas, "thread")).join(5000);
   }

   static Object object(Object owner, String name) throws Exception
   {
      // getDeclaredField sees only fields declared in the object's own class, not ones inherited
      // from BaseCanvas.
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);

      return field.get(owner);
   }

   Object object(String name) throws Exception
   {
      return object(canvas, name);
   }

   /** An int or boolean field of the canvas, an element "name[i]" of an int array, or "field.name" of a field. */
   int get(String name) throws Exception
   {
      int bracket = name.indexOf('[');
      int dot = name.indexOf('.');

      if (bracket > 0)
      {
         // "tween[5]" reads element 5 of the int array tween.
         return ((int[]) object(name.substring(0, bracket)))[Integer.parseInt(name.substring(bracket + 1, name.length() - 1))];
      }

      Object value = dot > 0 ? object(object(name.substring(0, dot)), name.substring(dot + 1)) : object(name);

      // Booleans read as 1 or 0, so until can wait on them.
      return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Integer) value).intValue();
   }

   void until(String name, int value) throws Exception
   {
      // Polls every 20 ms for up to 30 s, then fails with the last value.
      long end = System.currentTimeMillis() + 30000L;

      while (get(name) != value)
      {
         if (System.currentTimeMillis() > end)
         {
            fail(name + " is " + get(name) + ", not " + value);
         }

         Thread.sleep(20L);
      }
   }

   static void frames(int n) throws InterruptedException
   {
      // A frame is taken as 80 ms; this sleeps and counts no real frames.
      Thread.sleep(n * 80L);
   }

   void press(int key)
   {
      // Down and up at once: Held is already clear, but the Pressed bit waits for the next
      // readKeys.
      canvas.keyPressed(key);
      canvas.keyReleased(key);
   }

   void hold(int key, int n) throws InterruptedException
   {
      canvas.keyPressed(key);
      frames(n);
      canvas.keyReleased(key);
   }

   void tap(int x, int y)
   {
      canvas.pointerPressed(x, y);
      canvas.pointerReleased(x, y);
   }

   /** Answers the sound prompt with a soft key once its dialog is in, and waits for the main menu. */
   void toMenu(int softKey) throws Exception
   {
      until("state", 1);

      // A press may come before the prompt takes keys, so it is repeated every two frames until
      // promptStep leaves 0 or the state changes.
      while (get("state") == 1 && get("promptStep") == 0)
      {
         press(softKey);
         frames(2);
      }

      until("state", 21);
   }

   /** From the start to the first level in play, sound on. */
   void toGame() throws Exception
   {
      toMenu(RIGHT_SOFT);
      press(FIRE);
      until("state", 51);
      press(FIRE);
      until("state", 41);
   }

   /** A jump in a level cleared of coins and items: it catches only what a test puts in its way. */
   void jumpInAnEmptyLevel() throws InterruptedException
   {
      for (int row = 0; row < canvas.cells.length; row++)
      {
         for (int column = 0; column < canvas.cells[row].length; column++)
         {
            canvas.cells[row][column] = 0;
         }
      }

      hold(FIRE, 2);
   }

   /** The screen as the canvas paints it now. */
   Image screen()
   {
      Image image = Image.createImage(canvas.screenWidth, canvas.screenHeight);
      // Painted into an offscreen image, outside the run loop.
      canvas.paint(image.getGraphics());

      return image;
   }

   static int pixel(Image image, int x, int y)
   {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);

      // Alpha is dropped; only RGB is compared.
      return rgb[0] & 0xFFFFFF;
   }
}
