package unnamed;

/**
 * Calls target.updateAnimations about every 33 ms and parks after idleTimeout ms without reported
 * activity, until setIdleTimeout (or halt, which ends it) wakes it.
 */
public final class RefreshThread extends Thread 
{
  private boolean running = true;
  private static int idleTimeout = 30000;
  private long lastActivity = 0;
  private ScrollListCanvas target;

  public RefreshThread(ScrollListCanvas target)
  {
    this.target = target;
  }

  public final void run() 
  {
    lastActivity = System.currentTimeMillis();

    while (running) 
    {
      synchronized(this)
      { 
        try
        { 
          //check if we should go to sleep
          if((lastActivity > 0) && (System.currentTimeMillis() - lastActivity >= idleTimeout))
            wait();

          //update the screen
          if(target.updateAnimations())
            lastActivity = System.currentTimeMillis();
 
          sleep(33);
        } 
        catch(InterruptedException ie)
        {
          ie.printStackTrace();
        }
      } 
    }
  }

  public final synchronized void setIdleTimeout(int timeout) 
  { 
    // Only extends: the timeout is applied when it ends later than the current deadline, and the
    // idle clock then restarts.
    if((lastActivity + idleTimeout) < (System.currentTimeMillis() + timeout))
    {
      idleTimeout = timeout;
      lastActivity = System.currentTimeMillis();
      notify();
    }
  }

  public final synchronized void halt() 
  { 
    running = false; 
    notify();
  }
}
