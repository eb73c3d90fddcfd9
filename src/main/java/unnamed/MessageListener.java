package unnamed;

/**
 * Receiver of the connection's events.
 */
public interface MessageListener {

    /**
     * A packet arrived from the server.
     */
    public void handleMessage(Bundle message);

    /**
     * Packet activity on the connection.
     */
    public void refresh();

    /**
     * A stalled write has completed.
     */
    public void release();
}
