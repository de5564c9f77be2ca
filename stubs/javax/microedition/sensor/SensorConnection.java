// Stand-in for the handset's JSR-256 sensor API: only what Accelerometer calls.
package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection
{
   Data[] getData(int bufferSize) throws IOException;
}
