import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Sound effects of caught coins, played through the handset's players.
 */
public class SoundTest extends HandsetCase
{
   /** Hears a player play to its end. */
   private static final class Ear implements PlayerListener
   {
      volatile boolean heard;

      public void playerUpdate(Player player, String event, Object data)
      {
         // Any END_OF_MEDIA sets heard; later events never clear it.
         heard |= event.equals(PlayerListener.END_OF_MEDIA);
      }
   }

   /** Puts a coin where the jumper stands; whether a coin's player then played. */
   private boolean coinHeard() throws Exception
   {
      SoundPlayer sound = (SoundPlayer) handset.object("soundPlayer");
      // Each call adds a fresh listener, so a play from an earlier call does not count.
      Ear ear = new Ear();

      // Listens on the first five players, any of which may play the coin.
      for (int i = 0; i < 5; i++)
      {
         sound.sounds[i].addPlayerListener(ear);
      }

      int coins = handset.get("coins");

      canvas.cells[handset.get("playerRow")][handset.get("playerColumn")] = 1;
      handset.until("coins", coins + 1);
      // After the coin is counted, a player has 1.5 s to play to its end.
      Thread.sleep(1500L);

      return ear.heard;
   }

   @Test
   public void caughtCoinPlaysACoinSoundOnlyWithSoundOn() throws Exception
   {
      handset.toGame();

      assertTrue(coinHeard());
      // A second coin checks that the sound is heard again, not just the first time.
      assertTrue(coinHeard());

      ((SoundPlayer) handset.object("soundPlayer")).soundEnabled = false;

      assertFalse(coinHeard());
   }
}
