/*
 * Runs two handsets one after the other. The first checks the first-start defaults, changes the
 * best score and one unlocked level, and exits through the dialog. The second is started only
 * after the first's thread has ended, and it must read back those values and the sound settings
 * chosen at the prompt.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Settings, the best score and the unlocked levels kept in the record store.
 */
public class SaveTest
{
   @Test
   public void firstStartHasTheDefaultsAndWhatAnExitSavedIsBackOnTheNext() throws Exception
   {
      Handset first = new Handset(true);
      first.until("state", 1);

      assertEquals(1, first.get("tutorial"));
      assertEquals(1, first.get("unlocked[0]"));
      assertEquals(0, first.get("unlocked[1]"));

      // The left soft key at the prompt turns music and sound off, which the second start must
      // keep; vibration stays on.
      first.toMenu(Handset.LEFT_SOFT);

      // The values to save are written straight into the canvas fields.
      first.canvas.bestScore = 4200;
      first.canvas.unlocked[1] = 1;

      // The left soft key opens the exit dialog in state 61 and the right soft key confirms it;
      // joining the thread waits up to 10 seconds for the exit.
      first.press(Handset.LEFT_SOFT);
      first.until("state", 61);
      first.press(Handset.RIGHT_SOFT);
      ((Thread) first.object("thread")).join(10000);

      Handset second = new Handset(true);
      second.until("state", 1);

      SoundPlayer sound = (SoundPlayer) second.object("soundPlayer");

      assertEquals(4200, second.get("bestScore"));
      assertEquals(1, second.get("unlocked[1]"));
      assertEquals(0, second.get("unlocked[2]"));
      assertEquals(false, sound.musicEnabled);
      assertEquals(false, sound.soundEnabled);
      assertEquals(true, sound.vibrationEnabled);

      // The second handset is stopped here; the first has already ended through the dialog.
      second.stop();
   }
}
