import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A level's ends: lives lost in falls, game over, level complete.
 */
public class EndTest extends HandsetCase
{
   /** The jumper put near the top of the level. */
   private void reachTheTop() throws Exception
   {
      // Holding FIRE for two frames jumps; waiting for onGround 0 moves the jumper only once it is
      // in the air.
      handset.hold(Handset.FIRE, 2);
      handset.until("onGround", 0);
      // Moves the jumper to 100 short of the level's height, then waits for state 44.
      canvas.playerY = canvas.levelHeights[canvas.level] - 100;
      handset.until("state", 44);
   }

   @Test
   public void fallCostsALifeTheLastEndsTheGameWhichRestartsOrGoesBack() throws Exception
   {
      handset.toGame();

      // a jump that catches nothing ends in a fall

      handset.jumpInAnEmptyLevel();
      // Both states in order, so the fall has run its course before lives is read.
      handset.until("state", 45);
      handset.until("state", 41);
      // One life gone from the 3 a restart gives.
      assertEquals(2, handset.get("lives"));
      assertEquals(1, handset.get("onGround"));

      // With one life left, the next fall is the last.
      canvas.lives = 1;
      handset.jumpInAnEmptyLevel();
      handset.until("state", 42);

      // the results count up to the points, the coins and the height of the fall

      handset.until("tween[5]", handset.get("points"));
      handset.until("tween[6]", handset.get("coins"));
      handset.until("tween[7]", handset.get("fallHeight"));

      handset.press(Handset.RIGHT_SOFT);
      handset.until("state", 41);
      // The right soft key restarts with lives back at 3.
      assertEquals(3, handset.get("lives"));

      canvas.lives = 1;
      handset.jumpInAnEmptyLevel();
      handset.until("state", 42);
      // The soft key is pressed only once tween[1] has reached 0.
      handset.until("tween[1]", 0);
      handset.press(Handset.LEFT_SOFT);
      // The left soft key goes back to the main menu, state 21.
      handset.until("state", 21);
   }

   @Test
   public void levelCompleteNextUnlocksSavesAndKeepsThePoints() throws Exception
   {
      handset.toGame();
      canvas.cells[handset.get("playerRow")][handset.get("playerColumn")] = 2;

      reachTheTop();

      // a key or tap before the panel is in is not taken

      handset.press(Handset.RIGHT_SOFT);
      handset.tap(canvas.rightBtnX, canvas.rightBtnY);

      int points = handset.get("points");
      handset.until("tween[7]", canvas.levelHeights[0]);
      handset.until("tween[5]", points);

      handset.tap(canvas.rightBtnX, canvas.rightBtnY);
      handset.until("state", 41);

      assertEquals(1, handset.get("level"));
      assertEquals(points, handset.get("points"));
      // unlocked[1] is the level after the first.
      assertEquals(1, handset.get("unlocked[1]"));

      // the record: music, sound, vibration, tutorial, best score, then the levels

      RecordStore store = RecordStore.openRecordStore("MyApp", false);
      DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      store.closeRecordStore();
      // Skips four 4-byte ints: music, sound, vibration, tutorial.
      record.skipBytes(16);

      assertEquals(points, record.readInt());
      // Levels 0 and 1 are unlocked, level 2 is not.
      assertEquals(1, record.readInt());
      assertEquals(1, record.readInt());
      assertEquals(0, record.readInt());
   }

   @Test
   public void lastLevelCompleteReturnsToTheMenu() throws Exception
   {
      handset.toMenu(Handset.RIGHT_SOFT);
      // Index 5 is the last of the six levels.
      canvas.unlocked[5] = 1;
      handset.press(Handset.FIRE);
      handset.until("state", 51);

      // one step up turns the last level to the front

      handset.hold(Handset.UP, 2);
      // One step turns the wheel 60 degrees.
      handset.until("orbitAngle", 60);
      handset.press(Handset.FIRE);
      handset.until("state", 41);
      assertEquals(5, handset.get("level"));

      reachTheTop();

      // the results count up in full before the game goes back

      handset.until("tween[7]", canvas.levelHeights[5]);
      // The state has not moved on while the count ran.
      assertEquals(44, handset.get("state"));
      handset.until("state", 21);
   }
}
