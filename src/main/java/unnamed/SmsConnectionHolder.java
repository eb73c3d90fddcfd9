package unnamed;

import javax.wireless.messaging.MessageConnection;

/**
 * Holds the SMS wake-up connection and the session that opened it.
 */
public final class SmsConnectionHolder {
    /** Opened by the owner; null when SMS cannot be received */
    public MessageConnection connection;
    public SessionCore owner;

    public SmsConnectionHolder(SessionCore owner) {
        this.owner = owner;
    }
}
