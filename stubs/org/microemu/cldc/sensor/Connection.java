// Stand-in for the handset's acceleration sensor device: MicroEmulator opens it for a
// "sensor:" URL. Its x axis reads the system property acceleration.x (m/s^2).
package org.microemu.cldc.sensor;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, SensorConnection
{
   public javax.microedition.io.Connection open(String name)
   {
      return this;
   }

   public Data[] getData(int bufferSize)
   {
      final double x = Double.parseDouble(System.getProperty("acceleration.x", "0"));

      return new Data[]
             {
                new Data()
                {
                   public double[] getDoubleValues()
                   {
                      return new double[] {x};
                   }
                }
             };
   }

   public void close() {}
}
