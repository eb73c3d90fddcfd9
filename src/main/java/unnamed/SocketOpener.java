/*
 * Opens a socket connection on a worker thread while the caller waits on this object's monitor.
 * connect starts the thread and waits until run or fail calls notifyAll. fail closes any socket it
 * holds and records the exception, which connect rethrows unchecked through rethrow. A socket that
 * opens after fail was called is closed by run.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketOpener extends Thread
{
  private String host;
  private SocketConnection socket;
  private Exception failure;

  protected SocketOpener(String host)
  {
    this.host = host;
  }

  protected final synchronized void fail(Exception ex)
  {
    try {
      socket.close();
    }
    catch (Exception ex2)
    {
    }
    socket = null;
    failure = ex;
    notifyAll();
  }

  protected final synchronized SocketConnection connect()
  {
    try {
      start();
      wait();
      if (failure != null) {
        throw failure;
      }
      return socket;
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  public final void run()
  {
    try
    {
      socket = (SocketConnection)Connector.open("socket://" + host, Connector.READ_WRITE);
      synchronized (this) {
        // An open that ends after fail gave up is closed, not kept.
        if (failure != null) fail(failure);
      }
    }
    catch (Exception ex)
    {
      synchronized (this) {
        // Only the first failure is kept, so an exception recorded by fail is not overwritten.
        if (failure == null) failure = ex; 
      }
    } finally {
      synchronized (this) { notifyAll();
      }
    }
  }

  // throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
