import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one JumperCanvas, which ends it through quit().
 */
public class Main extends MIDlet
{
   private JumperCanvas canvas;

   protected void startApp()
   {
      if (canvas == null)
      {
         canvas = new JumperCanvas(this);
      }

      Display.getDisplay(this).setCurrent(canvas);
   }

   protected void pauseApp() {}

   protected void destroyApp(boolean unconditional) {}

   void quit()
   {
      notifyDestroyed();
   }
}
