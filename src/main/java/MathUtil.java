import java.util.Random;

/**
 * Integer maths: random numbers, sine and cosine x256 of whole degrees, arcsine, square root.
 */
final class MathUtil
{
   private static final Random random = new Random();

   /** A number in 0..n-1. */
   static int random(int n)
   {
      return random.nextInt(n);
   }

   /** sin(deg) x256. */
   static int sin(int deg)
   {
      return (int) Math.floor(Math.sin(Math.toRadians(deg)) * 256 + 0.5);
   }

   /** cos(deg) x256. */
   static int cos(int deg)
   {
      return sin(deg + 90);
   }

   /** Degrees -90..90 whose sine x256 is v (CLDC has no Math.asin). */
   static int asin(int v)
   {
      int deg = -90;

      while (deg < 90 && Math.sin(Math.toRadians(deg + 0.5)) * 256 < v)
      {
         deg++;
      }

      return deg;
   }

   /** The integer square root. */
   static int sqrt(int n)
   {
      return (int) Math.sqrt(n);
   }
}
