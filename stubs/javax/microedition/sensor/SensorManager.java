// Stand-in for the handset's JSR-256 sensor API, which no served package has: only what
// Accelerometer calls. There is an acceleration sensor only while the system property
// acceleration.x gives its x value in m/s^2.
package javax.microedition.sensor;

public class SensorManager
{
   /**
    * This stub ignores contextType, which JSR-256 matches on, and a null quantity finds nothing
    * here, where JSR-256 matches every quantity.
    */
   public static SensorInfo[] findSensors(String quantity, String contextType)
   {
      if (!"acceleration".equals(quantity) || System.getProperty("acceleration.x") == null)
      {
         return new SensorInfo[0];
      }

      return new SensorInfo[]
             {
                new SensorInfo()
                {
                   public String getUrl()
                   {
                      return "sensor:acceleration";
                   }
                }
             };
   }
}
