/*
 * Turns key events into two bit masks, pressed and held, both guarded by the canvas's lock, and
 * mirrors them into the boolean flags that subclasses read. keyPressed and keyReleased rewrite the
 * Held flags at once, while presses only collect in the pressed mask. readKeys runs once a frame:
 * it takes and clears that mask, sets the Pressed flags just while processQueuedActions runs, then
 * clears them, so each press is seen in exactly one frame even when its key was already released.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Canvas with key flags: a Held flag while its key is down, a Pressed flag
 * for the one frame after its key went down.
 */
public abstract class BaseCanvas extends Canvas
{
   /**
    * One bit a key, so several keys combine into one int with |; GAME_B at 256 is the highest.
    */
   private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16,
                            RIGHT_SOFT = 32, LEFT_SOFT = 64, GAME_A = 128, GAME_B = 256;

   Main midlet;

   /**
    * These are true only inside processQueuedActions as called from readKeys, and false at every
    * other time.
    */
   boolean upKeyPressed, downKeyPressed, leftKeyPressed, rightKeyPressed, fireKeyPressed,
           rightSoftKeyPressed, leftSoftKeyPressed, gameAKeyPressed, gameBKeyPressed;

   boolean upKeyHeld, downKeyHeld, leftKeyHeld, rightKeyHeld, fireKeyHeld,
           rightSoftKeyHeld, leftSoftKeyHeld, gameAKeyHeld, gameBKeyHeld;

   // keys gone down since the last frame, keys down now

   private int pressed;
   private int held;

   protected abstract void processQueuedActions();

   /**
    * The soft keys are matched by their raw codes, -6 left and -7 right, before any game action is
    * looked up. Any other key without a mapped game action gives 0, which leaves both masks
    * unchanged.
    */
   private int key(int keyCode)
   {
      if (keyCode == -6)
      {
         return LEFT_SOFT;
      }
      if (keyCode == -7)
      {
         return RIGHT_SOFT;
      }

      switch (getGameAction(keyCode))
      {
         case Canvas.UP:     return UP;
         case Canvas.DOWN:   return DOWN;
         case Canvas.LEFT:   return LEFT;
         case Canvas.RIGHT:  return RIGHT;
         case Canvas.FIRE:   return FIRE;
         case Canvas.GAME_A: return GAME_A;
         case Canvas.GAME_B: return GAME_B;
         default:            return 0;
      }
   }

   protected synchronized void keyPressed(int keyCode)
   {
      // The pressed bit is not cleared on release. A press and release between two frames, as
      // Handset.press sends them, still shows as Pressed for one frame.
      pressed |= key(keyCode);
      held |= key(keyCode);
      setHeld(held);
   }

   protected synchronized void keyReleased(int keyCode)
   {
      // Clears only this key's held bit, so other keys stay held and a pending press still counts.
      held &= ~key(keyCode);
      setHeld(held);
   }

   /**
    * Called once a frame: the presses since the last frame become the Pressed flags
    * while processQueuedActions runs.
    */
   protected final void readKeys()
   {
      int keys;

      // Copying and clearing under the lock means a press that arrives while processQueuedActions
      // runs is kept for the next frame, not lost.
      synchronized (this)
      {
         keys = pressed;
         pressed = 0;
      }

      setPressed(keys);
      processQueuedActions();
      // Clearing here keeps the flags from being true outside the handler call.
      setPressed(0);
   }

   /**
    * Drops the pending presses as well as the held keys, so nothing pressed before the reset is
    * seen afterwards.
    */
   protected synchronized void resetKeys()
   {
      pressed = 0;
      held = 0;
      setHeld(0);
      setPressed(0);
   }

   private void setPressed(int keys)
   {
      upKeyPressed        = (keys & UP) != 0;
      downKeyPressed      = (keys & DOWN) != 0;
      leftKeyPressed      = (keys & LEFT) != 0;
      rightKeyPressed     = (keys & RIGHT) != 0;
      fireKeyPressed      = (keys & FIRE) != 0;
      rightSoftKeyPressed = (keys & RIGHT_SOFT) != 0;
      leftSoftKeyPressed  = (keys & LEFT_SOFT) != 0;
      gameAKeyPressed     = (keys & GAME_A) != 0;
      gameBKeyPressed     = (keys & GAME_B) != 0;
   }

   private void setHeld(int keys)
   {
      upKeyHeld        = (keys & UP) != 0;
      downKeyHeld      = (keys & DOWN) != 0;
      leftKeyHeld      = (keys & LEFT) != 0;
      rightKeyHeld     = (keys & RIGHT) != 0;
      fireKeyHeld      = (keys & FIRE) != 0;
      rightSoftKeyHeld = (keys & RIGHT_SOFT) != 0;
      leftSoftKeyHeld  = (keys & LEFT_SOFT) != 0;
      gameAKeyHeld     = (keys & GAME_A) != 0;
      gameBKeyHeld     = (keys & GAME_B) != 0;
   }
}
