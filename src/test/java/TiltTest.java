/*
 * Starts a new Handset for each test, with or without the system property acceleration.x, which
 * SensorManager and the sensor Connection read as the x acceleration. Each test checks whether the
 * game found a sensor, which tip image it loaded, and that the jumper moves right. tip draws image
 * slot 27 and returns its colour at (1, 1). After each test the property is removed and the
 * handset stopped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Steering by the acceleration sensor where the handset has one, by the keys where not.
 */
public class TiltTest
{
   // the placeholders' colours of the tilt tip and the keys tip

   private static final int TILT_TIP = 0xC0FFC0, KEYS_TIP = 0xC0C0FF;

   private Handset handset;

   @After
   public void stop() throws Exception
   {
      // With the property removed, findSensors finds no sensor for the next test.
      System.getProperties().remove("acceleration.x");
      handset.stop();
   }

   /** The colour of the tip loaded now. */
   private int tip() throws Exception
   {
      Image image = Image.createImage(10, 10);
      ((SpriteSheet) handset.object("sprites")).drawImage(image.getGraphics(), 27, 0, 0, Graphics.LEFT | Graphics.TOP, false);

      return Handset.pixel(image, 1, 1);
   }

   @Test
   public void tiltToTheRightMovesTheJumperRightInTheAir() throws Exception
   {
      // The property must be set before the handset starts for the game to find a sensor; an x of
      // -3 is expected to steer right.
      System.setProperty("acceleration.x", "-3");

      handset = new Handset(false);
      handset.toGame();

      assertNotNull(handset.object("accelerometer"));

      handset.until("tipStep", 2);
      assertEquals(TILT_TIP, tip());

      // The jump comes first, because the tilt is checked while the jumper is in the air.
      handset.hold(Handset.FIRE, 2);
      handset.until("onGround", 0);

      int x = handset.get("playerX");
      Handset.frames(4);

      assertTrue(handset.get("playerX") > x);
   }

   @Test
   public void withoutASensorTheKeysSteer() throws Exception
   {
      handset = new Handset(false);
      handset.toGame();

      assertNull(handset.object("accelerometer"));

      handset.until("tipStep", 2);
      assertEquals(KEYS_TIP, tip());

      int x = handset.get("playerX");
      // Without a sensor, holding right for four frames is what moves the jumper.
      handset.hold(Handset.RIGHT, 4);

      assertTrue(handset.get("playerX") > x);
   }
}
