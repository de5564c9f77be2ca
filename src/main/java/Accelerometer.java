import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * The handset's acceleration sensor (JSR-256): keeps tiltX at the x axis in m/s^2 while running.
 */
final class Accelerometer implements Runnable
{
   boolean running = true;

   int tiltX;

   private SensorConnection connection;

   /** The sensor, started, or null on a handset without one or without JSR-256. */
   static Accelerometer find()
   {
      try
      {
         SensorInfo[] sensors = SensorManager.findSensors("acceleration", null);

         if (sensors.length > 0)
         {
            Accelerometer accelerometer = new Accelerometer();

            accelerometer.connection = (SensorConnection) Connector.open(sensors[0].getUrl());

            new Thread(accelerometer).start();

            return accelerometer;
         }
      }
      catch (Throwable e) {}

      return null;
   }

   public void run()
   {
      try
      {
         while (running)
         {
            Data[] data = connection.getData(1);

            tiltX = (int) data[0].getDoubleValues()[0];

            Thread.sleep(200L);
         }

         connection.close();
      }
      catch (Exception e) {}
   }
}
