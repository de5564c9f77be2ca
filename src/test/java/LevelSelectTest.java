/*
 * Drives the level wheel with keys and with a pointer drag, and checks which level snaps to the
 * front. It also checks that fire on a locked level leaves the wheel (state 51) showing, and that
 * an unlocked level starts play (state 41) with its images loaded. snapped polls until the wheel
 * has a target angle and has reached it.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The wheel of levels: turned by keys and drags, snapping to a level, starting the unlocked ones.
 */
public class LevelSelectTest extends HandsetCase
{
   /** The level in front once the wheel has snapped. */
   private int snapped() throws Exception
   {
      // Waits while orbitTarget is negative or the angle has not reached it, for at most 500 polls
      // of 20 ms.
      for (int i = 0; handset.get("orbitTarget") < 0 || handset.get("orbitAngle") != handset.get("orbitTarget"); i++)
      {
         assertTrue("the wheel snaps", i < 500);
         Thread.sleep(20L);
      }

      // Each level takes 60 degrees and the angle counts backwards. For example, angle 300 gives
      // (360 - 300) / 60 = 1, and angle 0 gives 6 % 6 = 0.
      return (360 - handset.get("orbitAngle")) / 60 % 6;
   }

   @Test
   public void wheelTurnsAndSnapsLockedLevelStaysUnlockedOneStarts() throws Exception
   {
      handset.toMenu(Handset.LEFT_SOFT);

      // Only level 2 is unlocked here, and level 1 is left as the fresh store has it.
      canvas.unlocked[2] = 1;

      handset.press(Handset.FIRE);
      handset.until("state", 51);
      // The left soft key backs out of the wheel to the menu.
      handset.press(Handset.LEFT_SOFT);
      handset.until("state", 21);
      handset.press(Handset.FIRE);
      handset.until("state", 51);

      // Holding DOWN for two frames turns the wheel one step, to level 1.
      handset.hold(Handset.DOWN, 2);
      assertEquals(1, snapped());

      handset.press(Handset.FIRE);
      Handset.frames(4);
      // Once levelStep is back at 0, the state is still 51: the locked level did not start.
      handset.until("levelStep", 0);
      assertEquals(51, handset.get("state"));

      canvas.pointerPressed(canvas.orbitX, canvas.orbitY);
      Handset.frames(1);
      // A drag of 120 px upward turns the wheel one step further, to level 2.
      canvas.pointerDragged(canvas.orbitX, canvas.orbitY - 120);
      Handset.frames(2);
      canvas.pointerReleased(canvas.orbitX, canvas.orbitY - 120);
      assertEquals(2, snapped());

      handset.tap(canvas.orbitX, canvas.orbitY);
      handset.until("state", 41);

      SpriteSheet sprites = (SpriteSheet) handset.object("sprites");

      assertEquals(2, handset.get("level"));
      // The level's images in slots 22, 25 and 27 are loaded, and the one in slot 22 is taller
      // than the screen.
      assertTrue(sprites.imageHeight(22) > canvas.screenHeight);
      assertTrue(sprites.imageWidth(25) > 0);
      assertTrue(sprites.imageWidth(27) > 0);
   }
}
