import javax.microedition.lcdui.Display;

/**
 * Keeps the backlight lit while the game runs, as tilting presses no key.
 */
final class Ticker implements Runnable
{
   boolean running = true;

   private Main midlet;

   Ticker(Main midlet)
   {
      this.midlet = midlet;

      new Thread(this).start();
   }

   public void run()
   {
      while (running)
      {
         Display.getDisplay(midlet).flashBacklight(5000);

         try
         {
            Thread.sleep(4000L);
         }
         catch (InterruptedException e) {}
      }
   }
}
