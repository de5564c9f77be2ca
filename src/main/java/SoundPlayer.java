/*
 * Plays short WAV sound effects from numbered slots and looping MIDI music on numbered channels,
 * gated by soundEnabled and musicEnabled. Each slot keeps its path and holds a prefetched player.
 * playSound starts that player and at once loads a fresh one from the same path, so the slot is
 * ready for the next play while the started one closes itself at its end through playerUpdate.
 * playMusic closes a channel's old player before making the new one.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Sound effects and looping music through the handset's media players.
 */
final class SoundPlayer implements PlayerListener
{
   public boolean musicEnabled;
   public boolean soundEnabled;
   public boolean vibrationEnabled;

   Player[] music;
   Player[] sounds;

   private String[] paths;

   /**
    * Channels and slots fix the array sizes, so valid indices are 0..channels-1 and 0..slots-1.
    */
   SoundPlayer(Main midlet, int channels, int slots)
   {
      music = new Player[channels];
      sounds = new Player[slots];
      paths = new String[slots];
   }

   /** A prefetched player of the resource, or null where the handset can't play it. */
   private Player createPlayer(String path, String type)
   {
      try
      {
         // Realizing and prefetching here means a later start needs no further loading.
         Player player = Manager.createPlayer(getClass().getResourceAsStream(path), type);

         player.realize();
         player.prefetch();

         return player;
      }
      catch (IOException e) {}
      catch (MediaException e) {}

      // Null on an I/O or media failure, and callers skip null players.
      return null;
   }

   void loadSound(int slot, String path)
   {
      paths[slot] = path;
      sounds[slot] = createPlayer(path, "audio/x-wav");
   }

   void playSound(int slot)
   {
      if (soundEnabled && sounds[slot] != null)
      {
         try
         {
            // The listener is added on every play, as each play uses a new player.
            sounds[slot].addPlayerListener(this);
            sounds[slot].start();
         }
         catch (MediaException e)
         {
            // A player that fails to start is closed here; the slot is still reloaded below.
            sounds[slot].close();
         }

         // the played one closes at its end (the handset's sampled players close there anyway): the next is new

         loadSound(slot, paths[slot]);
      }
   }

   public void playerUpdate(Player player, String event, Object data)
   {
      if (event.equals(PlayerListener.END_OF_MEDIA))
      {
         player.close();
      }
   }

   /**
    * Leaves slots null, so playSound skips them until loadSound fills them again.
    */
   void release()
   {
      for (int i = 0; i < sounds.length; i++)
      {
         if (sounds[i] != null)
         {
            sounds[i].close();
            sounds[i] = null;
         }
      }
   }

   void playMusic(int channel, String path)
   {
      if (musicEnabled)
      {
         // Closes the channel's current player first, so at most one plays on each channel.
         stopMusic(channel);

         music[channel] = createPlayer(path, "audio/midi");

         if (music[channel] != null)
         {
            try
            {
               // A loop count of -1 repeats the music until stopMusic closes it.
               music[channel].setLoopCount(-1);
               music[channel].start();
            }
            catch (MediaException e) {}
         }
      }
   }

   void stopMusic(int channel)
   {
      if (music[channel] != null)
      {
         music[channel].close();
         music[channel] = null;
      }
   }
}
