/*
 * Takes the game into play before each test, then interrupts it and checks what resuming, the
 * pause page's buttons and a change of screen size do. The helper paused waits for state 43 and
 * then for tween[1] to reach 0. Play's music lives in player slot 1, and after going back to the
 * menu slot 0 is filled.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The game interrupted: paused by the player or by the handset, and turned to landscape.
 */
public class PauseTest extends HandsetCase
{
   /**
    * These colours are read at (5, 5): white for the landscape notice, and the game's background
    * in portrait.
    */
   private static final int WHITE = 0xFFFFFF, GAME_BACKGROUND = 0x9CC8E8;

   @Before
   public void toGame() throws Exception
   {
      handset.toGame();
   }

   private void paused() throws Exception
   {
      // Reaching state 43 is not enough: the wait for tween[1] to reach 0 lets that animation end
      // before any button is tapped.
      handset.until("state", 43);
      handset.until("tween[1]", 0);
   }

   @Test
   public void pausedByButtonSoftKeyOrHidingResumesTogglesAndGoesBack() throws Exception
   {
      SoundPlayer sound = (SoundPlayer) handset.object("soundPlayer");

      handset.tap(canvas.pauseButtonX, canvas.pauseButtonY);
      paused();
      handset.tap(canvas.pauseResumeX, canvas.pauseResumeY);
      handset.until("state", 41);

      // The left soft key pauses as well, and the right soft key later resumes.
      handset.press(Handset.LEFT_SOFT);
      paused();

      handset.tap(canvas.soundBtnX, canvas.soundBtnY);
      assertFalse(sound.soundEnabled);
      handset.tap(canvas.musicBtnX, canvas.musicBtnY);
      assertFalse(sound.musicEnabled);
      // Turning music off releases play's player in slot 1; turning it on again fills the slot
      // with a started player.
      assertNull(sound.music[1]);
      handset.tap(canvas.musicBtnX, canvas.musicBtnY);
      assertEquals(Player.STARTED, sound.music[1].getState());

      handset.press(Handset.RIGHT_SOFT);
      handset.until("state", 41);

      // the handset hides the game once the tutorial is over

      handset.hold(Handset.FIRE, 2);
      handset.until("tutorial", 0);

      // hideNotify drops the music, and showNotify comes back in the paused state with the music
      // started again.
      canvas.hideNotify();
      assertNull(sound.music[1]);
      canvas.showNotify();
      paused();
      assertEquals(Player.STARTED, sound.music[1].getState());

      handset.tap(canvas.pauseBackX, canvas.pauseBackY);
      handset.until("state", 21);
      // Back from pause leads to state 21, where the menu's player in slot 0 is present.
      assertNotNull(sound.music[0]);
   }

   @Test
   public void landscapeShowsTheNoticeAndPortraitTheGameAgain() throws Exception
   {
      // In landscape the corner is white and some pixels are pure black, which is the notice being
      // drawn.
      canvas.sizeChanged(320, 240);

      Image screen = handset.screen();
      int dark = 0;

      for (int x = 0; x < 320; x++)
      {
         for (int y = 0; y < 240; y++)
         {
            dark += Handset.pixel(screen, x, y) == 0 ? 1 : 0;
         }
      }

      assertEquals(WHITE, Handset.pixel(screen, 5, 5));
      assertTrue(dark > 0);

      canvas.sizeChanged(240, 320);

      // Back in portrait, the game's background is drawn again at the same corner.
      assertEquals(GAME_BACKGROUND, Handset.pixel(handset.screen(), 5, 5));
   }
}
