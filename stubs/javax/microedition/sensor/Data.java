// Stand-in for the handset's JSR-256 sensor API: only what Accelerometer calls.
package javax.microedition.sensor;

public interface Data
{
   double[] getDoubleValues();
}
