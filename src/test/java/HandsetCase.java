import org.junit.After;
import org.junit.Before;

/**
 * A test on a MIDlet started anew on an empty record store, ended after the test.
 */
public abstract class HandsetCase
{
   Handset handset;
   JumperCanvas canvas;

   @Before
   public void startMidlet() throws Exception
   {
      // The record store is kept in memory, so every test starts with no saved settings.
      handset = new Handset(false);
      canvas = handset.canvas;
   }

   @After
   public void stopMidlet() throws Exception
   {
      handset.stop();
   }
}
