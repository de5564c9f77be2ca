/*
 * Takes the game into play before each test and checks the jumper's movement and what caught items
 * do. It reads canvas fields through handset.get and writes item codes straight into canvas.cells.
 * catchItem keeps placing an item in the jumper's cell until the cell turns negative, which means
 * caught. inSlots looks for an item's slot id in column 0 of canvas.slots.
 */
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The jumper in play: walking in, jumping, moving, wrapping, the scrolling view, coins and items.
 */
public class PlayTest extends HandsetCase
{
   private static final int BODY = 0x30A050, ITEM_ICON = 0x40A040;

   @Before
   public void toGame() throws Exception
   {
      handset.toGame();
   }

   /** Puts an item where the jumper is until it is caught. */
   private void catchItem(int item) throws Exception
   {
      // The jumper can leave the cell during the two frames, so up to 20 tries are made, and each
      // missed item is cleared so none stays behind.
      for (int tries = 0; tries < 20; tries++)
      {
         int row = handset.get("playerRow");
         int column = handset.get("playerColumn");

         canvas.cells[row][column] = (short) item;
         Handset.frames(2);

         // A negative cell means the item was caught; one more frame passes before the caller
         // asserts its effect.
         if (canvas.cells[row][column] < 0)
         {
            Handset.frames(1);
            return;
         }

         canvas.cells[row][column] = 0;
      }

      throw new AssertionError("item " + item + " not caught");
   }

   private boolean inSlots(int item)
   {
      for (int i = 0; i < canvas.slots.length; i++)
      {
         if (canvas.slots[i][0] == item)
         {
            return true;
         }
      }

      return false;
   }

   @Test
   public void jumperWalksInJumpsMovesWrapsAndTheViewFollows() throws Exception
   {
      // After the walk in, playerX is at least 100 and tutorial is still 1.
      assertTrue(handset.get("playerX") >= 100);
      assertEquals(1, handset.get("tutorial"));

      int x = handset.get("playerX");
      handset.hold(Handset.LEFT, 3);
      assertTrue(handset.get("playerX") < x);

      // Fire held for two frames jumps; leaving the ground also brings tutorial to 0.
      handset.hold(Handset.FIRE, 2);
      handset.until("onGround", 0);
      handset.until("tutorial", 0);

      // touch on the right half in the air

      x = handset.get("playerX");
      // A touch held for three frames on the right half moves the jumper right while it is in the
      // air.
      canvas.pointerPressed(canvas.screenWidth - 20, 150);
      Handset.frames(3);
      canvas.pointerReleased(canvas.screenWidth - 20, 150);
      assertTrue(handset.get("playerX") > x);

      // high above the ground the view has scrolled: the jumper is on the screen

      while (handset.get("playerY") < 400)
      {
         // Polls until playerY reaches 400, a height at which the view must have scrolled.
         Thread.sleep(10L);
      }

      Image screen = handset.screen();
      boolean seen = false;

      for (int y = 0; y < canvas.screenHeight; y++)
      {
         // playerX is clamped into the screen's columns, and that column is scanned top to bottom
         // for the body colour.
         seen |= Handset.pixel(screen, Math.max(0, Math.min(canvas.playerX, canvas.screenWidth - 1)), y) == BODY;
      }

      assertTrue(seen);

      // off the left edge, back at the right

      canvas.playerX = 0;
      // From x 0, moving left wraps the jumper past the middle of the screen to the right half.
      handset.hold(Handset.LEFT, 3);
      assertTrue(handset.get("playerX") > canvas.screenWidth >> 1);
   }

   @Test
   public void coinsAndItemsDoWhatTheySay() throws Exception
   {
      // jumpInAnEmptyLevel leaves no other items in the way of the ones placed below.
      handset.jumpInAnEmptyLevel();
      handset.until("onGround", 0);

      // a coin on the way down lifts the jumper

      while (handset.get("velocity") >= 0)
      {
         // Waits for the fall, when velocity drops below 0.
         Thread.sleep(10L);
      }

      // Item 3 is a coin: it gives 300 points, one coin and an upward velocity.
      catchItem(3);
      assertEquals(300, handset.get("points"));
      assertEquals(1, handset.get("coins"));
      assertTrue(handset.get("velocity") > 0);

      catchItem(13);
      // Item 13 adds 500, taking points from 300 to 800.
      assertEquals(800, handset.get("points"));

      catchItem(15);
      assertTrue(handset.get("fireState") > 0 && inSlots(canvas.slotFire));
      // Item 15 sets the fire state, fills a slot and sets velocity to fireVelocity.
      assertEquals(canvas.fireVelocity, handset.get("velocity"));

      catchItem(11);
      Handset.frames(2);
      // After two more frames the balloon item has made scaleX wider than baseScaleX.
      assertTrue(handset.get("balloonState") > 0 && inSlots(canvas.slotBalloon));
      assertTrue(handset.get("scaleX") > canvas.baseScaleX);

      catchItem(12);
      assertTrue(handset.get("magnetState") > 0 && inSlots(canvas.slotMagnet));

      catchItem(17);
      assertTrue(handset.get("weightState") > 0 && inSlots(canvas.slotWeight));

      // With items held, the first slot's icon colour shows at the slot base.
      assertEquals(ITEM_ICON, Handset.pixel(handset.screen(), canvas.itemSlotBaseX, canvas.itemSlotBaseY));

      catchItem(16);
      assertEquals(5, handset.get("anim"));
   }
}
