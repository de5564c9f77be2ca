/*
 * Drives the game through the Handset helper, which presses keys, taps canvas coordinates and
 * waits until fields such as menuItem, menuPage and state reach expected values. Each test starts
 * at the menu. Screen pixels show what is drawn, and object reads fields such as textLines and
 * soundPlayer straight from the game.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The main menu, the settings page and the about and instructions pages.
 */
public class MenuTest extends HandsetCase
{
   @Before
   public void toMenu() throws Exception
   {
      // The right soft key answers the sound prompt with sound on, as StartTest shows.
      handset.toMenu(Handset.RIGHT_SOFT);
   }

   @Test
   public void selectionWrapsAndOpensThePagesTheBestScoreShows() throws Exception
   {
      // Up from item 0 wraps to item 2, and down from item 2 wraps back to 0.
      handset.press(Handset.UP);
      handset.until("menuItem", 2);
      handset.press(Handset.DOWN);
      handset.until("menuItem", 0);
      handset.press(Handset.DOWN);
      handset.until("menuItem", 1);

      // Fire on item 1 opens menu page 1, and the left soft key leaves it for page 0.
      handset.press(Handset.FIRE);
      handset.until("menuPage", 1);
      handset.press(Handset.LEFT_SOFT);
      handset.until("menuPage", 0);

      // A tap opens an item without selecting it first; the left soft key then goes from state 51
      // back to 21.
      handset.tap(canvas.item1X, canvas.item1Y);
      handset.until("state", 51);
      handset.press(Handset.LEFT_SOFT);
      handset.until("state", 21);

      // a second digit of the best score, where 0 has none

      int x = canvas.bestScoreX + canvas.bestScoreSpacing;
      // The pixel where a second digit would be is read with the score at 0, then again after
      // bestScore is set to 55, so the redrawn screen must follow the field.
      int empty = Handset.pixel(handset.screen(), x, canvas.bestScoreY);
      canvas.bestScore = 55;
      assertNotEquals(empty, Handset.pixel(handset.screen(), x, canvas.bestScoreY));

      handset.tap(canvas.menuInfoX, canvas.menuInfoY);
      handset.until("state", 30);
      // The info button opens the same text state 30 as the about item, with lines that begin with
      // the centred MENUS heading.
      assertEquals("<c>MENUS", ((String[]) handset.object("textLines"))[0]);
   }

   @Test
   public void settingsToggleMusicAndSoundByFireAndTap() throws Exception
   {
      SoundPlayer sound = (SoundPlayer) handset.object("soundPlayer");

      handset.press(Handset.DOWN);
      handset.until("menuItem", 1);
      handset.press(Handset.FIRE);
      handset.until("menuPage", 1);

      // the selected toggle shows whether it is on, inside its selection frame

      int on = Handset.pixel(handset.screen(), canvas.musicToggleX, canvas.musicToggleY + 20);

      // Fire toggles the selected music item; 20 pixels below the toggle's point lies inside its
      // frame, where the on and off looks differ.
      handset.press(Handset.FIRE);
      handset.until("soundPlayer.musicEnabled", 0);
      assertNotEquals(on, Handset.pixel(handset.screen(), canvas.musicToggleX, canvas.musicToggleY + 20));
      // After two frames the menu's music player in slot 0 has been released.
      Handset.frames(2);
      assertNull(sound.music[0]);

      // A tap toggles at once with no wait, so music is back on and its player already started.
      handset.tap(canvas.musicToggleX, canvas.musicToggleY);
      assertTrue(sound.musicEnabled);
      assertEquals(Player.STARTED, sound.music[0].getState());

      // Down moves to the sound toggle, which menuItem reports as 1, and fire turns sound off
      // before a tap turns it on again.
      handset.press(Handset.DOWN);
      handset.until("menuItem", 1);
      handset.press(Handset.FIRE);
      handset.until("soundPlayer.soundEnabled", 0);

      handset.tap(canvas.soundToggleX, canvas.soundToggleY);
      assertTrue(sound.soundEnabled);

      handset.tap(canvas.menuBackX, canvas.menuBackY);
      handset.until("menuPage", 0);
   }

   @Test
   public void aboutTextIsWrappedToTheFieldScrollsAndGoesBack() throws Exception
   {
      handset.tap(canvas.item3X, canvas.item3Y);
      handset.until("state", 30);

      SpriteSheet sprites = (SpriteSheet) handset.object("sprites");
      String[] lines = (String[]) handset.object("textLines");

      assertEquals("<c>JUMPER", lines[0]);
      assertTrue(lines.length > 9);

      for (int i = 0; i < lines.length; i++)
      {
         // Lines that start with a tag such as <c> are exempt, because wrapText passes them whole;
         // every other line must fit aboutTextW in font 0.
         assertTrue(lines[i], lines[i].startsWith("<") || sprites.textWidth(0, lines[i]) <= canvas.aboutTextW);
      }

      // Holding down for three frames scrolls with momentum; once scrollVelocity is back at 0 the
      // offset has gone negative.
      handset.hold(Handset.DOWN, 3);
      handset.until("scrollVelocity", 0);
      int offset = handset.get("scrollOffset");
      assertTrue(offset < 0);

      // A drag of 10 pixels downward moves the offset by exactly 10.
      canvas.pointerPressed(100, 200);
      canvas.pointerDragged(100, 210);
      canvas.pointerReleased(100, 210);
      assertEquals(offset + 10, handset.get("scrollOffset"));

      handset.tap(canvas.aboutBackX, canvas.aboutBackY);
      handset.until("state", 21);
   }
}
