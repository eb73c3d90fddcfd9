/*
 * Blocks on the holder connection's receive in an endless loop and, after each message, asks the
 * client UI to reconnect; any I/O exception, including an interruption, ends the thread silently.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

public final class ReceiveLoop extends Thread
{
  private final SmsConnectionHolder connection;

  private ReceiveLoop(SmsConnectionHolder connection)
  {
    this.connection = connection;
  }

  public final void run()
  {
    try {
      while (true) {
        connection.connection.receive();
        Client client = connection.owner.client;
        client.ui.reconnect();
      }
    }
    catch (InterruptedIOException iioe)
    {
    }
    catch (IOException ioe)
    {
    }
  }
  public ReceiveLoop(SmsConnectionHolder host, SessionCore ignored) {
    this(host);
  }
}
