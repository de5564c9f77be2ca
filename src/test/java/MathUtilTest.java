/*
 * Checks the integer math helpers against known values. Sine and cosine take whole degrees and
 * answer scaled so that 1 is 256, and arcsine maps such a value back to degrees. The square root
 * answers the whole part, and random stays in its range.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MathUtilTest
{
   @Test
   public void sineAndCosineAtTheQuartersAndBeyond()
   {
      assertEquals(0, MathUtil.sin(0));
      // Sine is scaled by 256, so a quarter turn gives 256 rather than 1.
      assertEquals(256, MathUtil.sin(90));
      assertEquals(0, MathUtil.sin(180));
      assertEquals(-256, MathUtil.sin(270));
      // Angles below zero or past a full turn are folded in, so -90 acts as 270 and 450 as 90.
      assertEquals(-256, MathUtil.sin(-90));
      assertEquals(256, MathUtil.sin(450));
      // 256 times sin 45°, about 0.7071, is 181.02, which comes out as 181.
      assertEquals(181, MathUtil.sin(45));
      assertEquals(256, MathUtil.cos(0));
      assertEquals(0, MathUtil.cos(90));
      assertEquals(-256, MathUtil.cos(180));
      assertEquals(-256, MathUtil.cos(-180));
   }

   @Test
   public void arcsineFromItsEdges()
   {
      // Arcsine takes the 256-scaled value and answers in whole degrees, the inverse of sin.
      assertEquals(-90, MathUtil.asin(-256));
      assertEquals(0, MathUtil.asin(0));
      assertEquals(90, MathUtil.asin(256));
      // 181 is sin(45) from the test above, so this checks the round trip back to 45.
      assertEquals(45, MathUtil.asin(181));
      // -128 is -0.5 scaled by 256, and its arcsine is -30 degrees.
      assertEquals(-30, MathUtil.asin(-128));
   }

   @Test
   public void squareRootOfSquaresAndNonSquares()
   {
      assertEquals(0, MathUtil.sqrt(0));
      assertEquals(12, MathUtil.sqrt(144));
      // Non-squares give the whole part of the root: √143 ≈ 11.96 gives 11 and √168 ≈ 12.96 gives
      // 12.
      assertEquals(11, MathUtil.sqrt(143));
      assertEquals(12, MathUtil.sqrt(168));
      // 46340² is 2147395600, while 46341² would pass Integer.MAX_VALUE, so this is the top of the
      // int range.
      assertEquals(46340, MathUtil.sqrt(2147395600));
   }

   @Test
   public void randomCoversItsRangeOnly()
   {
      // There is one flag per value 0 to 4, and after 1000 draws each one must have come up.
      boolean[] seen = new boolean[5];

      for (int i = 0; i < 1000; i++)
      {
         int n = MathUtil.random(5);
         assertTrue(n >= 0 && n < 5);
         seen[n] = true;
      }

      assertTrue(seen[0] && seen[1] && seen[2] && seen[3] && seen[4]);
   }
}
