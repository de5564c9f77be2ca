/*
 * Checks the start of the game: which soft key at the sound prompt turns music and sound on or
 * off, and that the exit dialog's no returns to state 21 while yes ends the thread, the canvas,
 * the ticker and the MIDlet. It also drives a bare BaseCanvas by hand to show how key events turn
 * into per-frame Pressed flags and Held flags.
 */
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The start at the sound prompt, the way to the main menu, the exit dialog and the key flags.
 */
public class StartTest extends HandsetCase
{
   @Test
   public void rightSoftKeyTurnsSoundOnAndTheLogoGivesWayToTheMenu() throws Exception
   {
      // A fresh start waits in state 1 until toMenu answers the prompt.
      handset.until("state", 1);

      handset.toMenu(Handset.RIGHT_SOFT);

      SoundPlayer sound = (SoundPlayer) handset.object("soundPlayer");
      assertTrue(sound.musicEnabled);
      assertTrue(sound.soundEnabled);
      assertEquals(21, handset.get("state"));
   }

   @Test
   public void leftSoftKeyTurnsSoundOff() throws Exception
   {
      handset.toMenu(Handset.LEFT_SOFT);

      SoundPlayer sound = (SoundPlayer) handset.object("soundPlayer");
      assertFalse(sound.musicEnabled);
      assertFalse(sound.soundEnabled);
   }

   @Test
   public void exitDialogNoReturnsToTheMenuYesEndsTheMidlet() throws Exception
   {
      handset.toMenu(Handset.LEFT_SOFT);

      handset.tap(canvas.menuBackX, canvas.menuBackY);
      handset.until("state", 61);
      // No closes the dialog and goes back to state 21.
      handset.tap(canvas.dialogNoX, canvas.dialogNoY);
      handset.until("state", 21);

      // The left soft key in the menu opens the dialog too, and the right soft key answers yes.
      handset.press(Handset.LEFT_SOFT);
      handset.until("state", 61);
      handset.press(Handset.RIGHT_SOFT);

      ((Thread) handset.object("thread")).join(10000);
      // Once the thread has ended, the canvas and the ticker have stopped, and MicroEmulator's
      // current MIDlet is no longer this one.
      assertFalse(canvas.running);
      assertFalse(((Ticker) handset.object("ticker")).running);
      assertNotSame(handset.midlet, MIDletBridge.getCurrentMIDlet());
   }

   /** A key goes down and up between two frames: its Pressed flag is up for the next frame only. */
   @Test
   public void pressedFlagLastsOneFrameHeldFlagWhileDown() throws Exception
   {

      // Each readKeys call takes one snapshot of four flags: down pressed, down held, left soft
      // pressed and fire pressed.
      final boolean[][] seen = new boolean[3][];
      BaseCanvas keys = new BaseCanvas()
      {
         int frame;

         protected void processQueuedActions()
         {
            seen[frame++] = new boolean[] {downKeyPressed, downKeyHeld, leftSoftKeyPressed, fireKeyPressed};
         }

         protected void paint(Graphics g) {}
      };

      // Down goes down and up before the first frame, so it counts as pressed but not as held.
      keys.keyPressed(Handset.DOWN);
      keys.keyReleased(Handset.DOWN);
      keys.keyPressed(Handset.LEFT_SOFT);
      keys.keyPressed(Handset.FIRE);
      keys.readKeys();
      // The second frame clears every Pressed flag; left soft is still held because it was never
      // released.
      keys.readKeys();
      // Down pressed and kept down shows as pressed and held in the third frame, and
      // downKeyPressed is false again once readKeys returns.
      keys.keyPressed(Handset.DOWN);
      keys.readKeys();

      assertTrue(seen[0][0] && !seen[0][1] && seen[0][2] && seen[0][3]);
      assertTrue(!seen[1][0] && !seen[1][2] && keys.leftSoftKeyHeld && !keys.rightSoftKeyHeld);
      assertTrue(seen[2][0] && seen[2][1]);
      assertFalse(keys.downKeyPressed);

      // resetKeys clears every Held flag.
      keys.resetKeys();
      assertFalse(keys.downKeyHeld || keys.leftSoftKeyHeld || keys.fireKeyHeld);
   }
}
