/*
 * Runs one messaging session. start() builds the outgoing queue, the server connection, a sender
 * worker and an optional SMS receiver, then starts a timer loop. The run loop wakes on TimerTable
 * deadlines and acts on each expired timer id, queuing requests or dropping the link.
 * handleMessage takes each server Bundle, picks a branch by the integer under key 5, and updates
 * client state, timers and the encryption level. Both paths lock the same workerThread monitor.
 * The send methods build Bundles keyed by small integers, often with a fresh id under key 145 that
 * a later reply can be matched against; they, like stop(), rely on start() having created outbox
 * and session.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;

/**
 * Implements MessageListener because start() registers it with the connection through setListener,
 * and Runnable for the timer loop on workerThread.
 */
public final class SessionCore
    implements MessageListener, Runnable
{
    /**
     * Receives the errors caught in run and handleMessage, and start() also hands it to
     * ServerConnection and SessionWorker.
     */
    private MainController errorListener;

    /**
     * Scratch slot reused for each entry while a kind 32 reply is unpacked; after that it still
     * holds the last entry.
     */
    private Payload currentElement;

    /**
     * Queue that every send method puts Bundles on. start() gives the same queue to
     * ServerConnection and, as messageQueue, to SessionWorker. Timers 12 and 13 empty it when the
     * link is dropped.
     */
    public ObjectQueue outbox;

    /**
     * Created in start(), so it is null before that and every method that touches it depends on
     * start() having run.
     */
    public ServerConnection session;

    /**
     * Runs on its own thread, which start() launches only after giving it session and outbox.
     */
    private SessionWorker connectionWorker;

    public Client client;

    /**
     * Holds the SMS MessageConnection; its connection stays null when opening fails in start().
     */
    private SmsConnectionHolder receiver;

    /**
     * Static, so all instances share it and each constructor replaces it. It is both the timer
     * thread and the monitor that run, handleMessage and stop synchronize on.
     */
    protected static Thread workerThread;

    /**
     * Set only by stop(); run checks it under the monitor and returns.
     */
    private boolean stopped;

    /**
     * Token sent with each page request (kind 36). Key 11 of a kind 37 reply replaces it, and a
     * new key in kind 73 or a kind 27 code 70 reply puts it back to 0.
     */
    private Integer pendingPage;

    /**
     * Token with the same role for sync requests (kind 0), updated from key 11 of kind 1 messages.
     */
    private Integer pendingId;

    /**
     * Id of the latest page request, -1 until requestPage first runs; compared with key 145 of
     * kind 27 replies.
     */
    private int pageRequestId;

    /**
     * Id of the latest sync request, used the same way for requestSync.
     */
    private int requestId;

    /**
     * Key bytes from the last kind 73 message; an empty array means none is held.
     */
    byte[] lastKey;

    /**
     * String under key 133 of the last kind 73 message that got past the key check.
     */
    String webAddress;

    /**
     * First value of the key 126 array in kind 24. sendNumberLookup sends it back as key 92, and
     * setCallState receives it.
     */
    int lastNumber;

    /**
     * Taken from key 136 of kind 24.
     */
    int retryCount;

    /**
     * Key 93 of kind 24 read as a number without its leading plus. dialNumberAlt and the two
     * counts come from keys 95, 94 and 96 of the same message.
     */
    long dialNumber;

    int dialCount;

    long dialNumberAlt;

    int dialCountAlt;

    /**
     * True when kind 73 brought the same key as lastKey. The session then restarts timer 3, sends
     * kind 58 and reopens the current conversation instead of starting fresh.
     */
    boolean resumed;

    /**
     * Gates the profile callbacks: it is checked when timer 6 expires and when a kind 32 reply
     * arrives. It is cleared on that timeout and on initial sync.
     */
    boolean profileSavePending;

    /**
     * Starts true and is cleared once an optional upgrade has been offered, so parseVersion
     * returns 1 at most once.
     */
    boolean mayOfferUpgrade;

    /**
     * Conversations already announced with a kind 61 message. addConversation checks it to avoid
     * sending twice, and removing an entry lets the conversation be announced again.
     */
    private Vector conversations;

    /**
     * requestPage clears it and a kind 37 reply sets it again. While it is false, kind 1 status
     * updates still change contacts but do not refresh the list.
     */
    private boolean pageEnabled;

    /**
     * Compared with key 8 of a kind 46 reply; only a matching reply fills in contact details.
     */
    String requestedLabel;

    private boolean syncing;

    /**
     * These four are passed to createAccount in the order phoneA, phoneD, phoneB, phoneC when kind
     * 25 arrives in UI state 28.
     */
    String phoneA;

    String phoneB;

    String phoneC;

    String phoneD;

    /**
     * sendStatus sets it from any second argument other than -1. With value 1, a kind 3 reply
     * carrying key 145 drops the link and arms timer 22.
     */
    public int mode;

    /**
     * Up to five expected values, compared with the nickname, website, email, phone and fax of the
     * next kind 32 reply and then dropped. Null entries are skipped.
     */
    String[] filters;

    /**
     * Lets the kind 78 warning be shown once; it is cleared after showing.
     */
    boolean notifyEnabled;

    /**
     * Set by sendCancel. A kind 74 reply that arrives while it is set ends the session instead of
     * logging in again. Kind 74 and timers 2 and 20 reset it.
     */
    private boolean cancelled;

    /**
     * Set when timer 22 fires, just before the client is opened again.
     */
    public boolean finished;

    /**
     * Only sets defaults and creates the worker thread; no queue or connection exists until
     * start().
     */
    public SessionCore(Client client, MainController errorListener)
    {
        stopped = false;
        pendingPage = new Integer(0);
        pendingId = new Integer(0);
        pageRequestId = -1;
        requestId = -1;
        lastKey = new byte[0];
        webAddress = null;
        lastNumber = 0;
        retryCount = 0;
        resumed = false;
        profileSavePending = false;
        mayOfferUpgrade = true;
        conversations = new Vector();
        pageEnabled = true;
        syncing = false;
        mode = 0;
        filters = null;
        notifyEnabled = true;
        cancelled = false;
        // The thread is created but not started. start() starts it, and because a Thread can be
        // started only once, start() is meant for a single call per instance.
        workerThread = new Thread(this);
        this.client = client;
        this.errorListener = errorListener;
    }

    public final void start()
    {
        // outbox is created first because both the session and the worker take it.
        outbox = new ObjectQueue();
        session = new ServerConnection(errorListener, outbox, client);
        connectionWorker = new SessionWorker(errorListener, client);
        receiver = new SmsConnectionHolder(this);
        try {
            // Opens a server-mode SMS connection on the localized port. An IOException or
            // SecurityException leaves receiver.connection null and the session runs without SMS.
            receiver.connection = (MessageConnection)Connector.open("sms://:" + LocalizedText.smsPort);
            if (receiver.connection != null) {
                // ReceiveLoop runs on its own thread over the holder.
                new ReceiveLoop(receiver, null).start();
            }
        } catch (IOException | SecurityException e) {
            // receiving SMS is optional
        }
        // The worker gets its fields before its thread starts, so it never sees them null.
        connectionWorker.session = session;
        connectionWorker.messageQueue = outbox;
        new Thread(connectionWorker).start();
        // From here on the connection hands incoming Bundles to handleMessage.
        session.setListener(this);
        session.setHost(client.state.getServerAddress());
        // Clearing the timers before the loop starts keeps stale timers from firing on the first
        // pass.
        TimerTable.clearTimers(null);
        workerThread.start();
    }

    /**
     * Stops both threads. stopped makes run return at its next check, disconnect drops the server
     * link, and closing the SMS connection ends receiving. Any exception from that close is
     * ignored, including the one from a null connection.
     */
    public final void stop()
    {
        stopped = true;
        session.disconnect();
        try {
            receiver.connection.close();
        } catch (Exception e) {
        }
        // notifyAll wakes run from its wait, so it sees stopped at once instead of at the next
        // deadline.
        synchronized(workerThread) {
            workerThread.notifyAll();
        }
    }

    /**
     * Timer loop. Each pass waits under the monitor until TimerTable.nextWakeMillis ms pass or
     * stop() notifies, then tests the timer ids in a fixed order and handles the expired ones.
     * Most handlers reset their timer to 0 after acting. The loop ends only when stopped is seen;
     * any Throwable goes to handleError and the loop goes on.
     */
    public final void run()
    {
        do {
            try {
                synchronized(workerThread) {
                    if (stopped) {
                        return;
                    }
                    // wait releases the monitor, so handleMessage can run while this thread
                    // sleeps. A value of 0 skips the wait.
                    if (TimerTable.nextWakeMillis != 0L) {
                        workerThread.wait(TimerTable.nextWakeMillis);
                    }

                    // After each wait the next deadline starts again at Long.MAX_VALUE.
                    TimerTable.nextWakeMillis = Long.MAX_VALUE;

                    // Timer 16 only marks the session for flushing while it is connected; the
                    // timer is not reset here.
                    if (TimerTable.isExpired(16) && session.isConnected()) {
                        session.flushPending = true;
                        client.notifyFlag(true);
                    }

                    // Timer 21 sends the own status with argument 1, which sets mode to 1; the
                    // kind 3 reply then drives the disconnect and reopen through timer 22. The
                    // send is skipped while MainController is locked, but the timer is reset
                    // either way.
                    if (TimerTable.isExpired(21)) {
                        if (!MainController.isLocked()) {
                            sendStatus(client.state.descriptor.status, 1);
                        }
                        TimerTable.setTimer(21, 0L);
                    }

                    // The timers in this block are handled only when the client is ready and the
                    // link is up; otherwise they are not acted on in this pass.
                    if (client.isReady() && session.isConnected()) {
                        if (TimerTable.isExpired(14)) {
                            // Timer 14 queues a single-entry kind 54 Bundle.
                            Bundle msg = new Bundle(1);
                            msg.addEntry(new Payload(5, 0, new Integer(54)));
                            outbox.put(msg);
                            TimerTable.setTimer(14, 0L);
                        }
                        // Timer 4 marks the client disconnected and asks for a page. If no profile
                        // is active yet, it sends a keep-alive when contacts are active, and
                        // otherwise restarts timer 7 to try later.
                        if (TimerTable.isExpired(4)) {
                            TimerTable.setTimer(4, 0L);
                            client.setConnected(false);
                            requestPage();
                            if (!client.state.descriptor.active) {
                                if (client.state.contacts.active) {
                                    sendKeepAlive();
                                } else {
                                    TimerTable.setTimer(7, System.currentTimeMillis());
                                }
                            }
                        }
                        // Timer 3 drives periodic page requests; requestPage resets it, and a kind
                        // 37 reply restarts it with a period of 5000 or 180000 ms.
                        if (TimerTable.isExpired(3)) {
                            requestPage();
                        }

                        // Timer 7 follows the same keep-alive rule as timer 4.
                        if (TimerTable.isExpired(7) && !client.state.descriptor.active) {
                            if (client.state.contacts.active) {
                                sendKeepAlive();
                            } else {
                                TimerTable.setTimer(7, System.currentTimeMillis());
                            }
                        }
                        if (TimerTable.isExpired(5)) {
                            client.ui.sendAll();
                            TimerTable.setTimer(5, 0L);
                        }
                        // The profile timeout callback runs only when a save was pending; a kind
                        // 32 reply that arrives in time resets timer 6 first.
                        if (TimerTable.isExpired(6)) {
                            if (profileSavePending) {
                                profileSavePending = false;
                                client.ui.onProfileTimeout();
                            }
                            TimerTable.setTimer(6, 0L);
                        }
                        // Timer 9 reports a details lookup that got no matching kind 46 reply.
                        if (TimerTable.isExpired(9)) {
                            client.ui.onDetailsTimeout();
                            TimerTable.setTimer(9, 0L);
                        }

                        // Timer 10 reports the hint as saved even without a matching kind 62,
                        // after clearing the current conversation's title.
                        if (TimerTable.isExpired(10)) {
                            if (client.getCurrent() != null) {
                                client.getCurrent().setTitle(null);
                            }
                            client.ui.onHintSaved();
                            TimerTable.setTimer(10, 0L);
                        }
                        // A kind 75 reply resets timer 11; if none comes, this reports the lookup
                        // timeout.
                        if (TimerTable.isExpired(11)) {
                            client.ui.onLookupTimeout();
                            TimerTable.setTimer(11, 0L);
                        }
                        // Timer 20 is not reset here; a kind 74 reply checks it before doing
                        // anything else.
                        if (TimerTable.isExpired(20)) {
                            client.ui.hideProgress();
                            cancelled = false;
                        }
                    }
                    // Timers 12 and 13 both drop the queued Bundles, disconnect and report the
                    // loss. Kind 22 resets timer 12, and kinds 25, 20 and 78 reset timer 13.
                    if (TimerTable.isExpired(12)) {
                        outbox.clear();
                        session.disconnect();
                        client.onConnectionLost();
                        TimerTable.setTimer(12, 0L);
                    }
                    if (TimerTable.isExpired(13)) {
                        outbox.clear();
                        session.disconnect();
                        client.onConnectionLost();
                        TimerTable.setTimer(13, 0L);
                    }
                    if (TimerTable.isExpired(15)) {
                        TimerTable.setTimer(15, 0L);
                        client.ui.showReminder();
                    }
                    // sendCancel arms timer 2 and a kind 74 reply resets it. If it expires, the
                    // client is ended here and any open link is dropped.
                    if (TimerTable.isExpired(2)) {
                        client.end();

                        if (client.core.session.isConnected()) {
                            session.disconnect();
                        }
                        cancelled = false;
                        TimerTable.setTimer(2, 0L);
                    }
                    if (TimerTable.isExpired(17)) {
                        TimerTable.setTimer(17, 0L);
                        client.ui.redraw();
                    }
                    // Timer 18 closes the connection with forceClose.
                    if (TimerTable.isExpired(18)) {
                        TimerTable.setTimer(18, 0L);
                        session.forceClose();
                    }
                    // Timer 19 counts down a login; kind 73 accepts a key while it runs and then
                    // resets it.
                    if (TimerTable.isExpired(19)) {
                        TimerTable.setTimer(19, 0L);
                        client.onLoginTimeout();
                    }
                    // A kind 3 reply in mode 1 arms timer 22, and kind 80 sets its period. On
                    // expiry it slows timer 17 to 10000 ms and opens the client again with the
                    // stored name and title.
                    if (TimerTable.isExpired(22)) {
                        TimerTable.setTimer(22, 0L);
                        TimerTable.setPeriod(17, 10000L);
                        finished = true;
                        client.open(client.state.descriptor.firstName, client.state.descriptor.title, true);
                    }
                    // Timer 23 repeats: it sends a sync request and restarts itself. Kind 80 sets
                    // its period.
                    if (TimerTable.isExpired(23)) {
                        requestSync();
                        TimerTable.setTimer(23, System.currentTimeMillis());
                    }
                }
            } catch(Throwable e) {
                errorListener.handleError(e);
            }
        } while(true);
    }

    /**
     * Handles one incoming Bundle under the same monitor as run, so one never acts while the other
     * is handling. The kind under key 5 picks a branch; before the client is ready only kinds 20,
     * 22, 25, 27, 73, 74 and 78 get through. Many branches read keys with intValue(), so a missing
     * key throws; a GameException is shown to the user and any other Exception goes to
     * handleError.
     */
    public final void handleMessage(Bundle message)
    {
        try {
            synchronized(workerThread) {
                Integer messageKind = message.getInteger(5);
                // A Bundle without key 5 is ignored.
                if (messageKind == null) {
                    return;
                }
                int kind = messageKind.intValue();
                if (client.isReady() || kind == 20 || kind == 22 || kind == 25 || kind == 73 || kind == 74
                        || kind == 27 || kind == 78) {
                    if (kind == 73) {
                        // Kinds 25, 20, 22, 73 and 74 each set their own encryption level in
                        // ServerConnection.
                        ServerConnection.setEncryptionLevel(6);
                        if (!session.stopRequested) {
                            if (message.getBytes(61) != null) {
                                // lastKey is empty at construction and after sendCancel. A key
                                // equal to the stored one sets resumed; any key arriving while
                                // nothing is stored is adopted and resets both counters to 0; any
                                // other key forces a new login.
                                if (TextUtils.equalBytes(lastKey, message.getBytes(61))) {
                                    resumed = true;
                                } else if (TextUtils.equalBytes(lastKey, new byte[0])) {
                                    lastKey = message.getBytes(61);
                                    resumed = false;
                                    pendingPage = new Integer(0);
                                    pendingId = new Integer(0);
                                } else {
                                    // the server key changed: log in again
                                    lastKey = message.getBytes(61);
                                    resumed = false;
                                    client.notifyFlag(true);
                                    session.disconnect();
                                    client.open(client.state.descriptor.firstName, client.state.descriptor.title, true);
                                    return;
                                }
                            }
                            webAddress = message.getString(133);
                            // The key is accepted only while timer 0 or timer 19 is running and
                            // not expired. Otherwise a cancel is sent unless the session is
                            // already paused.
                            if (!TimerTable.isExpired(0) && TimerTable.getTimer(0) > 0L || !TimerTable.isExpired(19)
                                    && TimerTable.getTimer(19) > 0L) {
                                TimerTable.setTimer(0, 0L);
                                // Timer 1 is restarted here and by each kind 1 message.
                                TimerTable.setTimer(1, System.currentTimeMillis());
                                if (resumed) {
                                    // A resumed session restarts timer 3, queues kind 58 and
                                    // reopens the current conversation after disabling it. A new
                                    // session resets timer 3 to 0 instead.
                                    TimerTable.setTimer(3, System.currentTimeMillis());
                                    Bundle msg = new Bundle(1);
                                    msg.addEntry(new Payload(5, 0, new Integer(58)));
                                    outbox.put(msg);
                                    ElementNode current;
                                    if ((current = client.getCurrent()) != null) {
                                        current.setEnabled(false);
                                        client.openConversation(current);
                                    }
                                } else {
                                    TimerTable.setTimer(3, 0L);
                                }
                                // The session is unpaused, timer 17 ticks every 1000 ms, the
                                // client begins, and timer 19 is reset so its login timeout does
                                // not fire.
                                session.paused = false;
                                TimerTable.setPeriod(17, 1000L);
                                client.begin();
                                TimerTable.setTimer(19, 0L);
                            } else if (TimerTable.getTimer(0) == 0L) {
                                if (!session.paused) {
                                    sendCancel();
                                }
                            } else if (TimerTable.isExpired(0) && !session.paused) {
                                sendCancel();
                            }
                        } else {
                            // While the session has a stop requested, every kind 73 is answered
                            // with a cancel.
                            sendCancel();
                        }
                    } else if (kind == 32) {
                        // Kind 32 carries the own profile; the key of each entry picks the field
                        // it fills.
                        Profile descriptor = client.state.descriptor;
                        for (int i1 = 0; i1 < message.entries.size(); i1++) {
                            currentElement = (Payload)message.entries.elementAt(i1);
                            switch (currentElement.key) {
                            case 8:
                                descriptor.firstName = (String)currentElement.payload;
                                break;

                            case 9:
                                descriptor.nickname = (String)currentElement.payload;
                                break;

                            // An empty string under key 18 keeps the previous last name.
                            case 18:
                                if (((String)currentElement.payload).length() > 0) {
                                    descriptor.lastName = (String)currentElement.payload;
                                }
                                break;

                            case 34:
                                descriptor.count = currentElement.getInt();
                                break;

                            case 37:
                                descriptor.street = (String)currentElement.payload;
                                break;

                            case 40:
                                descriptor.email = (String)currentElement.payload;
                                break;

                            case 41:
                                descriptor.phone = (String)currentElement.payload;
                                break;

                            case 42:
                                descriptor.fax = (String)currentElement.payload;
                                break;

                            case 46:
                                descriptor.website = (String)currentElement.payload;
                                break;

                            case 49:
                                descriptor.rank = currentElement.getInt();
                                break;

                            case 55:
                                descriptor.rating = currentElement.getInt();
                                break;

                            case 7:
                            case 35:
                            case 47:
                            case 50:
                            case 51:
                            case 54:
                            case 56:
                            case 57:
                            case 58:
                            case 59:
                            case 60:
                            case 80:
                                currentElement.getInt();
                                break;

                            default:
                                break;
                            }
                        }

                        // flag1 stays true when filters is null or every non-null filter equals
                        // its field. For example, filters {"ann", null, null, null, null} gives
                        // true with nickname "ann" and false with "bob". Filters are dropped after
                        // one use.
                        boolean flag1 = true;
                        descriptor.active = true;
                        client.showDescriptor(descriptor);
                        // A received profile resets timer 7, the keep-alive retry.
                        TimerTable.setTimer(7, 0L);
                        if (filters != null) {
                            if (filters[0] != null) {
                                flag1 = flag1 && filters[0].equals(descriptor.nickname);
                            }
                            if (filters[1] != null) {
                                flag1 = flag1 && filters[1].equals(descriptor.website);
                            }
                            if (filters[2] != null) {
                                flag1 = flag1 && filters[2].equals(descriptor.email);
                            }
                            if (filters[3] != null) {
                                flag1 = flag1 && filters[3].equals(descriptor.phone);
                            }
                            if (filters[4] != null) {
                                flag1 = flag1 && filters[4].equals(descriptor.fax);
                            }
                            filters = null;
                        }
                        Integer profileReplyId;
                        // The result is passed on only if the reply carries a request id while
                        // timer 6 is still running, and only if profileSavePending was set.
                        if ((profileReplyId = message.getInteger(145)) != null && TimerTable.getTimer(6) != 0L && !TimerTable.isExpired(6)) {
                            if (profileSavePending) {
                                client.ui.onProfileSaved(flag1);
                            }
                            TimerTable.setTimer(6, 0L);
                        }
                        // On initial sync, presence is sent with the current link type and the
                        // flag is cleared. Later profiles send a presence value from rating: 0
                        // gives 1, 1 and 2 give 2, 3 gives 4, anything else 1.
                        if (client.isInitialSync()) {
                            profileSavePending = false;
                            client.updatePresence(client.getLinkType(), client.getLinkType(), (byte)-1, false);
                            client.setInitialSync(false);
                        } else {
                            int j2 = 1;
                            switch (descriptor.rating) {
                            case 0:
                                j2 = 1;
                                break;

                            case 1:
                                j2 = 2;
                                break;

                            case 2:
                                j2 = 2;
                                break;

                            case 3:
                                j2 = 4;
                                break;

                            default:
                                break;
                            }
                            client.updatePresence(-1, -1, (byte)j2, false);
                        }
                    } else if (kind == 3) {
                        // Kind 3 sets the own status from key 10. If the reply carries key 145
                        // while mode is 1 and the app is not locked, clearTimers(null) is called,
                        // the link is dropped, timer 23 is reset and timer 22 is armed to reopen
                        // later.
                        Integer statusReplyId = message.getInteger(145);
                        int ownStatus = message.getInteger(10).intValue();
                        client.state.descriptor.status = ownStatus;
                        client.showDescriptor(client.state.descriptor);
                        if (statusReplyId != null && mode == 1 && !MainController.isLocked()) {
                            TimerTable.clearTimers(null);
                            session.disconnect();
                            if (TimerTable.getTimer(23) > 0L) {
                                TimerTable.setTimer(23, 0L);
                            }
                            TimerTable.setTimer(22, System.currentTimeMillis());
                        }
                    } else if (kind == 1) {
                        ContactBook contacts;
                        // Kind 1: key 11 replaces pendingId for the next sync request, and key 12
                        // lists status changes.
                        contacts = this.client.state.contacts;
                        Integer integer2;
                        if ((integer2 = message.getInteger(11)) != null) {
                            pendingId = integer2;
                        }
                        int ai[];
                        if ((ai = message.getIntArray(12)) != null) {
                            // each entry holds the contact in bits 8..23 and its status in the low byte
                            for (int j = 0; j < ai.length; j++) {
                                // Example: 0x012A05 gives contact 0x012A, which is 298, and status
                                // 5. Bits above 23 are masked away.
                                int contactId = (ai[j] & 0xffff00) >> 8;
                                // The old status is read before setStatus, so the client sees both
                                // values.
                                client.updateContactStatus(contactId, contacts.getStatus(contactId), ai[j] & 0xff);
                                contacts.setStatus(contactId, ai[j] & 0xff);
                            }

                        }
                        // The list refreshes only when entries arrived and no page request is
                        // pending.
                        if (ai != null && ai.length > 0 && pageEnabled) {
                            client.ui.refreshContacts();
                        }
                        TimerTable.setTimer(1, System.currentTimeMillis());
                    } else if (kind == 37) {
                        if (!client.isReady()) {
                            return;
                        }
                        // Kind 37 closes the pending page request: pageEnabled returns, timer 3
                        // restarts, and key 11 becomes the token for the next request.
                        pageEnabled = true;
                        TimerTable.setTimer(3, System.currentTimeMillis());
                        Integer listToken;
                        if ((listToken = message.getInteger(11)) != null) {
                            pendingPage = listToken;
                        }
                        ContactBook contactBook;
                        contactBook = client.state.contacts;
                        // While contacts are not yet active and key 104 is present, pages are
                        // asked again every 5000 ms. Otherwise they are asked every 180000 ms and
                        // the contact list counts as active.
                        if (!contactBook.active && message.getInteger(104) != null) {
                            TimerTable.setPeriod(3, 5000L);
                        } else {
                            TimerTable.setPeriod(3, 180000L);
                            contactBook.active = true;
                            client.setConnected(true);
                        }
                        // Table 103 is read only when key 13 is present; entries whose key 6 is 0
                        // are skipped.
                        if (message.getInteger(13) != null && message.getTable(103) != null
                                && message.getTable(103).entries.size() > 0) {
                            Enumeration enumeration = message.getTable(103).entries.elements();
                            while (enumeration.hasMoreElements()) {
                                Bundle message6 = (Bundle)((Payload)enumeration.nextElement()).payload;
                                int k;
                                if ((k = message6.getInteger(6).intValue()) != 0) {
                                    int k1 = message6.getInteger(10).intValue();
                                    String s = message6.getString(8);
                                    String s1 = message6.getString(18);
                                    // Status 99 removes the contact by keys 8 and 18. The old
                                    // display name is looked up first, since it is gone after
                                    // removal. It is reported only when key 8 was in
                                    // pendingRemovals, which then loses that entry.
                                    if (k1 == 99) {
                                        String oldName = null;
                                        try {
                                            oldName = client.state.contacts.findById(k).details.getDisplayName();
                                        } catch (NullPointerException ex) {
                                            // the contact may not be known yet
                                        }
                                        client.state.contacts.removeContact(s, s1);
                                        if (s != null && client.pendingRemovals != null && client.pendingRemovals.contains(s)) {
                                            client.onContactRemoved(oldName);
                                            client.pendingRemovals.removeElement(s);
                                        }
                                        continue;
                                    }
                                    // Status 0 with an empty key 8 but a non-empty key 18 is
                                    // stored as status 10.
                                    if (k1 == 0 && s1.length() > 0 && s.length() == 0) {
                                        k1 = 10;
                                    }
                                    String displayName = message6.getString(9);
                                    message6.getString(30);
                                    contactBook.addOrUpdate(s, displayName, s1, k, k1, message6.getString(46), message6.
                                            getString(40), message6.getString(42), message6.getString(41), message6.
                                            getString(139));
                                }
                            }

                            client.ui.refreshContacts();
                        }
                    } else if (kind == 46) {
                        // Kind 46 counts only if key 8 matches requestedLabel and timer 9 still
                        // runs. Timer 9 is reset so run reports no timeout, and the entry found by
                        // that key, if any, takes the new details.
                        String s3;
                        if ((s3 = message.getString(8)) != null && requestedLabel != null && s3.equals(requestedLabel) &&
                                TimerTable.getTimer(9) > 0L) {
                            TimerTable.setTimer(9, 0L);
                            ContactBook contacts2 = client.state.contacts;
                            ServerEntry contact = null;
                            if ((contact = contacts2.findByKey(s3)) != null) {
                                contact.details.nickname = message.getString(9);
                                contact.details.website = message.getString(46);
                                contact.details.street = message.getString(37);
                                contact.details.count = message.getInteger(34).intValue();
                                contact.details.rank = message.getInteger(49).intValue();
                                contact.details.email = message.getString(40);
                                contact.details.fax = message.getString(42);
                                contact.details.phone = message.getString(41);
                                client.ui.showContactDetails(contact);
                            }
                        }
                    } else if (kind == 41) {
                        // Kind 41 queues an entry for key 8; a missing or empty key 30 is replaced
                        // by localized text 158.
                        if (message.getString(8) != null) {
                            ContactEntry entry;
                            (entry = new ContactEntry()).nickname = message.getString(8);
                            if (message.getString(30) == null || message.getString(30).equals("")) {
                                entry.message = LocalizedText.getString((short)158);
                            } else {
                                entry.message = message.getString(30);
                            }
                            entry.mood = message.getString(46);
                            entry.fullName = message.getString(9);
                            client.state.queue.add(entry);
                            client.ui.refreshEntries();
                        }
                    } else if (kind != 7 && kind != 10) {
                        if (kind == 5) {
                            // Kind 5 shows an alert from keys 14 and 15 when both exist. If timer
                            // 5 is nonzero it is also reset, so run's sendAll for that timer does
                            // not follow.
                            if (message.getString(14) != null && message.getInteger(15) != null) {
                                if (TimerTable.getTimer(5) == 0L) {
                                    message.getString(14);
                                    message.getInteger(15).intValue();
                                    client.showAlert(message.getString(14), message.getInteger(15).intValue());
                                } else {
                                    client.showAlert(message.getString(14), message.getInteger(15).intValue());
                                    TimerTable.setTimer(5, 0L);
                                }
                            }
                        } else if (kind == 74) {
                            // While timer 20 is nonzero, the reply only closes the progress
                            // display and resets cancelled.
                            if (TimerTable.getTimer(20) > 0L) {
                                client.ui.hideProgress();
                                cancelled = false;
                                return;
                            }
                            // Otherwise timer 2 is reset, so the end that run would force after
                            // sendCancel does not happen.
                            TimerTable.setTimer(2, 0L);
                            ServerConnection.setEncryptionLevel(8);
                            if (client.isReady()) {
                                // When the client is ready, reason 1 under key 124 with no prior
                                // sendCancel clears the resume key, the timers and the client
                                // state, then logs in again. Any other case ends the client.
                                if (!cancelled && message.getInteger(124) != null && message.getInteger(124).intValue() == 1) {
                                    client.clearResumeKey();
                                    TimerTable.clearTimers(null);
                                    client.reset();
                                    client.open(client.state.descriptor.firstName, client.state.descriptor.title, true);
                                    return;
                                }
                                client.end();
                                cancelled = false;
                            } else {
                                // Before the client is ready, reasons map to error ids: 2 to 9
                                // give 44 to 51, 10 gives 53, and 11 gives 64. Reasons 0 and 1,
                                // other values and a missing key show nothing. Reason 5 also keeps
                                // key 125 as errorDetail. Example: reason 3 shows GameException(5,
                                // 45, "").
                                Integer reason = message.getInteger(124);
                                int word0 = -1;
                                if (reason != null) {
                                    switch (reason.intValue()) {
                                    case 0:
                                        word0 = -1;
                                        break;

                                    case 1:
                                        word0 = -1;
                                        break;

                                    case 2:
                                        word0 = 44;
                                        break;

                                    case 3:
                                        word0 = 45;
                                        break;

                                    case 4:
                                        word0 = 46;
                                        break;

                                    case 5:
                                        word0 = 47;
                                        client.errorDetail = message.getString(125);
                                        break;

                                    case 6:
                                        word0 = 48;
                                        break;

                                    case 7:
                                        word0 = 49;
                                        break;

                                    case 8:
                                        word0 = 50;
                                        break;

                                    case 9:
                                        word0 = 51;
                                        break;

                                    case 10:
                                        word0 = 53;
                                        break;

                                    case 11:
                                        word0 = 64;
                                        break;

                                    default:
                                        break;
                                    }
                                    if (word0 != -1) {
                                        errorListener.showError(new GameException(5, word0, ""));
                                    }
                                }
                            }
                            if (!TimerTable.isExpired(0) && TimerTable.getTimer(0) > 0L || !TimerTable.isExpired(2) && TimerTable.getTimer(2) > 0L
                                    || TimerTable.isExpired(0) || TimerTable.isExpired(2) || TimerTable.getTimer(0) == 0L
                                    || TimerTable.getTimer(2) != 0L) {
                            }
                        } else if (kind == 27) {
                            // Kind 27 reports a result code under key 98, with text under key 99
                            // and the matched id under key 145.
                            Integer integer6 = message.getInteger(98);
                            String text = message.getString(99);
                            Integer integer9 = message.getInteger(145);
                            ElementNode conversation;
                            // Code 6 removes the conversation at that position from the announced
                            // set, so addConversation can send it again.
                            if (integer6.intValue() == 6 && integer9 != null
                                    && (conversation = client.getConversations().findByPosition(integer9)) != null) {
                                conversations.removeElement(conversation);
                            }
                            // Code 70 for the latest sync or page request resets that token to 0
                            // and asks again, but only when the token was not already 0. A second
                            // code 70 for the retry therefore finds 0 and does not ask a third
                            // time.
                            if (integer6.intValue() == 70 && integer9 != null && integer9.intValue() == requestId) {
                                if (pendingId.intValue() != 0) {
                                    pendingId = new Integer(0);
                                    requestSync();
                                }
                            } else if (integer6.intValue() == 87) {
                                client.ui.showServerText(text, (short)1);
                            } else if (integer6.intValue() == 70 && integer9 != null && integer9.intValue() ==
                                    pageRequestId) {
                                if (pendingPage.intValue() != 0) {
                                    pendingPage = new Integer(0);
                                    requestPage();
                                }
                            } else if (integer6.intValue() == 17) {
                                // Code 17 before the client is ready drops the link and opens the
                                // client with false as the last argument. When ready, it marks
                                // contacts active, sets timers 3 and 7 to 180000 and 60000 ms, and
                                // marks the client connected.
                                if (!client.isReady()) {
                                    session.disconnect();
                                    client.open(client.state.descriptor.firstName, client.state.descriptor.title, false);
                                } else if (client.isReady()) {
                                    ContactBook contactbook = client.state.contacts;
                                    contactbook.active = true;
                                    TimerTable.setPeriod(3, 180000L);
                                    TimerTable.setPeriod(7, 60000L);
                                    client.setConnected(true);
                                    client.showMessage((short)178, (short)59);
                                }
                            } else {
                                // Any other code is shown as an error, including code 70 for an id
                                // that matches neither request. Code 53 also sets encryption level
                                // 8.
                                if (integer6.intValue() == 53) {
                                    ServerConnection.setEncryptionLevel(8);
                                }
                                errorListener.showError(new GameException(5, integer6.intValue(), text, message.getInteger(145)));
                            }
                        } else if (kind == 78) {
                            // Kind 78 with key 131 equal to 1 shows a warning, falling back to
                            // localized text 257, then resets timer 13 and shuts the session down.
                            // notifyEnabled then blocks any further warning.
                            if (message.getInteger(131).intValue() == 1 && notifyEnabled) {
                                String warning;
                                if ((warning = message.getString(132)) == null) {
                                    warning = LocalizedText.getString((short)257);
                                }
                                client.ui.showWarning(warning);
                                TimerTable.setTimer(13, 0L);
                                session.shutdown();
                                notifyEnabled = false;
                            }
                        } else if (kind == 68) {
                            Integer groupId;
                            // Kind 68 answers the kind 67 that sendOutgoing queues; the group id
                            // under key 29 finds the conversation.
                            if ((groupId = message.getInteger(29)) != null) {
                                ElementNode conversation1 = null;
                                // Unknown group ids get a fresh ElementNode, which only becomes
                                // visible to the server through addConversation.
                                if ((conversation1 = client.getConversations().findByKey(groupId.intValue())) == null) {
                                    conversation1 = new ElementNode();
                                }
                                Bundle message5;
                                // Only a non-empty table 108 fills in the index, title and count
                                // (0 when key 21 is missing) and announces the conversation.
                                if ((message5 = message.getTable(108)) != null) {
                                    if (message5.entries.size() > 0) {
                                        conversation1.setIndex(message5.getInteger(19).intValue());
                                        conversation1.setDefaultTitle(message5.getString(20));
                                        Integer integer11;
                                        if ((integer11 = message5.getInteger(21)) == null) {
                                            conversation1.setCount(0);
                                        } else {
                                            conversation1.setCount(integer11.intValue());
                                        }
                                        addConversation(conversation1);
                                        boolean flag2 = false;
                                        String taggedKeys;
                                        // If the conversation has tagged keys, they are sent and
                                        // the queued records stay queued. Otherwise each queued
                                        // record is sent with sendReply until none is left.
                                        if ((taggedKeys = conversation1.getTaggedKeys()) != null) {
                                            flag2 = true;
                                            client.core.sendTagUpdate(conversation1, taggedKeys);
                                        }
                                        if (!flag2) {
                                            while (conversation1.hasPending()) {
                                                sendReply(conversation1, conversation1.pollPending());
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (kind == 62) {
                            // Kind 62 updates one conversation by key 19. A conversation found
                            // only among the pending entries is moved out of them.
                            ElementNode conversation2 = null;
                            int k2 = message.getInteger(19).intValue();
                            if ((conversation2 = client.getConversations().findById(k2)) == null && (conversation2 =
                                    client.getConversations().findPending(k2)) != null) {
                                client.getConversations().removePending(conversation2);
                            }
                            if (conversation2 != null) {
                                int receivedState = message.getInteger(11).intValue();
                                // The local state only moves down: a received value lower than the
                                // local one replaces it, and a higher one is ignored.
                                if (conversation2.getState() > receivedState) {
                                    conversation2.setState(message.getInteger(11).intValue());
                                }
                                // The conversation leaves the announced set, so a later
                                // addConversation sends kind 61 again.
                                conversations.removeElement(conversation2);
                                conversation2.setDefaultTitle(message.getString(20));
                                // Server times under keys 7 and 23 are shifted by clockOffset into
                                // local seconds.
                                conversation2.setWeight(message.getInteger(7).intValue() - LocalizedText.clockOffset);
                                conversation2.raiseLevel(message.getInteger(23).intValue() - LocalizedText.clockOffset, true);
                                conversation2.setFlags(message.getInteger(24).intValue());
                                Integer integer12;
                                if ((integer12 = message.getInteger(116)) != null && conversation2.getCount() <= 0) {
                                    conversation2.setCount(integer12.intValue());
                                }
                                Tokenizer tokenizer;
                                // purgeMarked runs once before the loop. Then each space-separated
                                // name in key 25 is stored with removedMarker.
                                for (tokenizer = new Tokenizer(" ", message.getString(25)), conversation2.purgeMarked(); tokenizer
                                        .hasMore();) {
                                    conversation2.putAttribute(tokenizer.next(), ElementNode.removedMarker);
                                }

                                // A conversation that does not list the own firstName among its
                                // attributes is reset to state 0.
                                if (!conversation2.hasAttribute(client.state.descriptor.firstName)) {
                                    conversation2.setState(0);
                                }
                                conversation2.setHint(message.getString(26));
                                // While timer 10 runs, a hint equal to the title confirms the ack:
                                // timer 10 is reset and the save is reported. A different hint, or
                                // null, only re-announces the conversation. With timer 10 idle, a
                                // non-null hint is acknowledged through sendAck, which starts
                                // timer 10.
                                if (!TimerTable.isExpired(10) && TimerTable.getTimer(10) != 0L) {
                                    if (conversation2.getHint() != null && conversation2.getHint().equals(conversation2.
                                            getTitle())) {
                                        TimerTable.setTimer(10, 0L);
                                        client.ui.onHintSaved();
                                    } else {
                                        addConversation(conversation2);
                                    }
                                } else if (conversation2.getHint() != null) {
                                    sendAck(conversation2, conversation2.getHint());
                                    addConversation(conversation2);
                                }
                                // An id of 0 means the weight is formatted instead.
                                conversation2.setFormatted(TextUtils.formatTimestamp(conversation2.getId() ==
                                    0 ? conversation2.getWeight() : conversation2.getId()), true);
                                boolean flag3 = false;
                                int j3 = 0;
                                // merge into an unsaved conversation with the same attributes
                                while (j3 < client.getConversations().items.size()) {
                                    ElementNode conversation3;
                                    if ((conversation3 = (ElementNode)client.getConversations().getItem(j3)).getIndex() !=
                                            -1 && conversation3.getIndex() != -2 || !conversation2.sameAttributes(conversation3))
                                    {
                                        j3++;
                                        continue;
                                    }
                                    conversation3.copyFrom(conversation2);
                                    flag3 = true;
                                    if (conversation3 == client.getCurrent()) {
                                        sendConversationState(conversation3, true);
                                        conversation2 = conversation3;
                                    }
                                    break;
                                }
                                // Without a merge the conversation is added. In UI state 19 the
                                // list selection is read before and restored after, so adding does
                                // not move it.
                                if (!flag3) {
                                    Item viewState = null;
                                    if (client.ui.getState() == 19 && client.ui.getListView() != null) {
                                        viewState = client.ui.getListView().getSelectedEntry();
                                    }
                                    client.getConversations().add(conversation2);
                                    if (client.ui.getState() == 19 && client.ui.getListView() != null) {
                                        client.ui.getListView().selectEntry(viewState);
                                    }
                                }
                                conversation2.setLoaded(true);
                                client.showConversation(conversation2);
                            }
                        } else if (kind == 64) {
                            // Kind 64 carries history for the conversation under key 19 at the
                            // position under key 11, and is read only when key 13 is present.
                            if (message.getInteger(13) != null) {
                                int j = message.getInteger(19).intValue();
                                int position = message.getInteger(11).intValue();
                                ElementNode known;
                                // History is taken only for an unknown conversation or one whose
                                // local state is behind the received position; otherwise
                                // history counts as complete.
                                if ((known = client.getConversations().findById(j)) == null || position > known.
                                        getState()) {
                                    Bundle message4;
                                    if ((message4 = message.getTable(109)) != null) {
                                        if (message4.entries.size() > 0) {
                                            for (Enumeration enumeration1 = message4.entries.elements(); enumeration1.
                                                hasMoreElements();) {
                                                // Each entry of table 109 becomes one MessageRecord.
                                                Bundle message7 = (Bundle)((Payload)enumeration1.nextElement()).payload;
                                                MessageRecord update;
                                                (update = new MessageRecord()).address = message7.getString(8);
                                                update.name = message7.getString(9);
                                                update.type = message7.getInteger(111).shortValue();
                                                // Type 5 with no text gets "", type 7 gets "/me "
                                                // before its text, and any other type keeps key 27
                                                // as it is, even null.
                                                if (message7.getString(27) == null && update.type == 5) {
                                                    update.text = "";
                                                } else if (update.type == 7) {
                                                    if (message7.getString(27) != null) {
                                                        update.text = "/me " + message7.getString(27);
                                                    } else {
                                                        update.text = "/me ";
                                                    }
                                                } else {
                                                    update.text = message7.getString(27);
                                                }
                                                update.time = message7.getInteger(7).intValue() - LocalizedText.clockOffset;
                                                message7.getInteger(112).shortValue();
                                                update.members = message7.getString(25);
                                                Integer integer14;
                                                if ((integer14 = message7.getInteger(28)) != null) {
                                                    integer14.shortValue();
                                                }
                                                Integer slot;
                                                if ((slot = message7.getInteger(145)) != null) {
                                                    update.requestId = slot.intValue();
                                                }
                                                // The last boolean is true only for the final
                                                // record, so the client can tell where the batch
                                                // ends.
                                                if (enumeration1.hasMoreElements()) {
                                                    client.handleEvent(update, j, position, false);
                                                } else {
                                                    client.handleEvent(update, j, position, true);
                                                }
                                            }
                                        } else {
                                            // An empty table brings nothing new; checkCurrent is
                                            // called instead.
                                            client.checkCurrent(j);
                                        }
                                    }
                                } else {
                                    client.checkCurrent(j);
                                }
                            }
                        } else if (kind == 25) {
                            // Kind 25 drops the link, resets timer 13 and stores the server
                            // address from the bytes of key 97 in dotted form, all before the
                            // version check.
                            session.disconnect();
                            TimerTable.setTimer(13, 0L);
                            client.setServerAddress(TextUtils.formatIpAddress(message.getBytes(97)));
                            String s8 = message.getString(89);
                            String s9 = message.getString(149);
                            String s10 = message.getString(150);
                            byte byte0;
                            // A parseVersion result of 2 shows a required upgrade and 1 offers one
                            // once; either way timer 0 is reset and no login follows. Otherwise,
                            // unless a stop is requested, the client creates an account in UI
                            // state 28 or logs in.
                            if ((byte0 = parseVersion(message.getString(88))) == 2) {
                                TimerTable.setTimer(0, 0L);
                                client.showUpgrade(s8, s9, s10);
                            } else if (byte0 == 1) {
                                TimerTable.setTimer(0, 0L);
                                client.offerUpgrade(s8, s9, s10, true);
                                mayOfferUpgrade = false;
                            } else {
                                ServerConnection.setEncryptionLevel(0);
                                if (!session.stopRequested) {
                                    if (client.ui.getState() == 28) {
                                        client.createAccount(phoneA, phoneD, phoneB, phoneC);
                                    } else {
                                        client.open(client.state.descriptor.firstName, client.state.descriptor.title, true);
                                    }
                                }
                            }
                        } else if (kind == 20) {
                            // Kind 20 resets timer 13. A complete prompt in keys 146 to 148 is
                            // shown, and the link is dropped before anything else.
                            TimerTable.setTimer(13, 0L);
                            String s11 = message.getString(89);
                            String s12 = message.getString(149);
                            String s13 = message.getString(150);
                            byte byte1 = parseVersion(message.getString(88));
                            message.getBytes(87);
                            Integer serverTime = message.getInteger(144);
                            client.status = message.getString(65);
                            String s14 = message.getString(146);
                            String s15 = message.getString(147);
                            String s16;
                            if ((s16 = message.getString(148)) != null && s14 != null && s15 != null) {
                                client.ui.showPrompt(s14, s15, s16);
                                session.disconnect();
                                return;
                            }
                            // Example: a server time of 1000000 s and a local time of 999990 s
                            // give an offset of 10, so later received times minus 10 are local.
                            if (serverTime != null) {
                                // offset between server and local clock, in seconds
                                LocalizedText.clockOffset = serverTime.intValue() - (int)(System.currentTimeMillis() / 1000L);
                            }
                            // The upgrade cases match kind 25 but drop the link here. With no
                            // upgrade, the encryption level becomes 4.
                            if (byte1 == 2) {
                                session.disconnect();
                                TimerTable.setTimer(0, 0L);
                                client.showUpgrade(s11, s12, s13);
                            } else if (byte1 == 1) {
                                session.disconnect();
                                TimerTable.setTimer(0, 0L);
                                client.offerUpgrade(s11, s12, s13, true);
                                mayOfferUpgrade = false;
                            } else {
                                ServerConnection.setEncryptionLevel(4);
                            }
                        } else if (kind == 22) {
                            // Kind 22 resets timer 12 and makes the stored server address follow
                            // the host actually connected to.
                            TimerTable.setTimer(12, 0L);
                            if (!client.state.getServerAddress().equals(session.getHost())) {
                                client.setServerAddress(session.getHost());
                            }
                            byte abyte1[];
                            abyte1 = client.loadKeyBlock();
                            byte abyte5[] = null;
                            abyte5 = message.getBytes(91);
                            byte unchanged = 1;
                            // unchanged stays 1 only when the stored block and key 91 have equal
                            // length and equal bytes; a missing side counts as changed.
                            if (abyte1 == null || abyte5 == null || abyte5.length != abyte1.length) {
                                unchanged = 0;
                            } else {
                                for (int k3 = 0; k3 < abyte1.length; k3++) {
                                    if (abyte5[k3] != abyte1[k3]) {
                                        unchanged = 0;
                                        break;
                                    }
                                }

                            }
                            // An unchanged block reuses the stored decoded key, if there is one,
                            // as the short key modulus without decoding again.
                            if (unchanged != 0) {
                                if (client.loadDecodedKey() != null) {
                                    session.shortRsaKey.modulus = new BigNumber(client.loadDecodedKey());
                                }
                            } else {
                                // A new block is stored in slot 11 first. If the first decode
                                // gives null, decoding is tried once more with a fresh 1024-bit
                                // BlockCipher built from fallbackModulus.
                                client.storeBytes((byte)11, abyte5);
                                if ((abyte5 = BlockCipher.decodeBlock(message.getBytes(91), session)) == null) {
                                    session.rsaKey = new BlockCipher(1024, session.publicExponent, session.fallbackModulus);
                                    abyte5 = BlockCipher.decodeBlock(message.getBytes(91), session);
                                }
                                // If both tries fail, slot 11 is emptied so a later non-empty
                                // block will not match it, the link is dropped and a key error is
                                // shown.
                                if (abyte5 == null) {
                                    session.disconnect();
                                    client.storeBytes((byte)11, new byte[0]);
                                    client.ui.showKeyError();
                                } else {
                                    client.storeBytes((byte)12, abyte5);
                                    session.shortRsaKey.modulus = new BigNumber(abyte5);
                                }
                            }
                            // An unchanged block also reaches this step, since abyte5 then holds
                            // key 91. The nonce from key 78 is kept and the level is set to 2.
                            if (abyte5 != null) {
                                session.localNonce = message.getBytes(78);
                                ServerConnection.setEncryptionLevel(2);
                            }
                        } else if (kind == 50) {
                            // Kind 50 carries search results; k is key 71, or -1 when that key is
                            // missing.
                            SearchResults progress = client.getSearchResults();
                            int k = -1;
                            if (message.getInteger(71) != null) {
                                k = message.getInteger(71).intValue();
                            }
                            // Results count only when key 13 is present and the client accepts k
                            // and the phase under key 106 as its current search.
                            if (message.getInteger(13) != null && k != -1 && client.isCurrentSearch(k, message.getInteger(106))) {
                                if (message.getTable(105) != null) {
                                    // For the running search, unless it is in phase 4, items from
                                    // table 105 are appended. Any phase other than 1 and 2
                                    // publishes the results and shows them.
                                    if (progress.searchId == k && progress.phase != 4) {
                                        if (message.getTable(105).entries.size() > 0) {
                                            Enumeration enumeration2 = message.getTable(105).entries.elements();
                                            while (enumeration2.hasMoreElements()) {
                                                Bundle message9 = (Bundle)((Payload)enumeration2.nextElement()).payload;
                                                SearchResult item = new SearchResult();
                                                item.label = message9.getString(8);
                                                item.value = message9.getString(9);
                                                item.hint = message9.getString(37);
                                                progress.addItem(item);
                                            }
                                        }
                                        progress.phase = message.getInteger(106).intValue();
                                        if (message.getInteger(106).intValue() != 1 && message.getInteger(106).intValue() != 2) {
                                            if (progress != null && client.isCurrentSearch(progress.searchId, progress.phase)) {
                                                client.state.searchResults = progress;
                                                client.ui.showProgressResult();
                                            }
                                        }
                                    } else if (progress.searchId != k && message.getInteger(106).intValue() == 1 ||
                                            message.getInteger(106).intValue() == 2) {
                                        // Reached because && binds before ||: phase 2 always
                                        // adopts k and its phase, while phase 1 does so only for a
                                        // different search id.
                                        progress.searchId = k;
                                        progress.phase = message.getInteger(106).intValue();
                                    }
                                }
                            } else if (message.getInteger(106).intValue() == 2 || message.getInteger(106).intValue() == 1) {
                                // A search that is not current, in phase 1 or 2, is answered with
                                // kind 53 carrying its id through sendPageStatus.
                                sendPageStatus(k);
                            }
                        } else if (kind == 24) {
                            // Kind 24 stores call settings; each value changes only when its key
                            // is present.
                            if (message.getInteger(136) != null) {
                                retryCount = message.getInteger(136).intValue();
                            }
                            int ai3[];
                            if ((ai3 = message.getIntArray(126)) != null && ai3.length > 0) {
                                lastNumber = ai3[0];
                            }
                            if (message.getString(93) != null) {
                                String s20 = message.getString(93);
                                try {
                                    // A leading plus is stripped and remembered in intlPrefix:
                                    // "+123" gives 123 and true, "123" gives 123 and false. A
                                    // value that Long.parseLong rejects keeps the previous number
                                    // and flag.
                                    if (s20.startsWith("+")) {
                                        dialNumber = Long.parseLong(s20.substring(1, s20.length()));
                                        client.intlPrefix = true;
                                    } else {
                                        dialNumber = Long.parseLong(s20);
                                        client.intlPrefix = false;
                                    }
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                            if (message.getInteger(94) != null) {
                                dialCount = message.getInteger(94).intValue();
                            }
                            if (message.getString(95) != null) {
                                String s22 = message.getString(95);
                                try {
                                    if (s22.startsWith("+")) {
                                        dialNumberAlt = Long.parseLong(s22.substring(1, s22.length()));
                                        client.intlPrefixAlt = true;
                                    } else {
                                        dialNumberAlt = Long.parseLong(s22);
                                        client.intlPrefixAlt = false;
                                    }
                                } catch (Exception exception1) {
                                    exception1.printStackTrace();
                                }
                            }
                            if (message.getInteger(96) != null) {
                                dialCountAlt = message.getInteger(96).intValue();
                            }
                            String s17 = null;
                            if (message.getString(134) != null) {
                                s17 = message.getString(134);
                            }
                            String s19 = null;
                            if (message.getString(135) != null) {
                                s19 = message.getString(135);
                            }
                            // RequestThread gets keys 134 and 135, null when missing, and runs on
                            // its own thread; setCallState then receives the new lastNumber.
                            new RequestThread(client, s17, s19).start();
                            client.setCallState(lastNumber);
                        } else if (kind == 75) {
                            // Kind 75 counts only while timer 11 is nonzero, and resetting it
                            // stops run's lookup timeout. Key 18 loses a leading plus before the
                            // callback.
                            if (TimerTable.getTimer(11) != 0L) {
                                TimerTable.setTimer(11, 0L);
                                String s1 = message.getString(18);
                                String dialString = message.getString(114);
                                if (s1 != null && s1.startsWith("+")) {
                                    s1 = s1.substring(1, s1.length());
                                }
                                client.onCallReply(s1, dialString);
                            }
                        } else if (kind == 16) {
                            ;
                        } else if (kind == 59 || kind == 55) {
                            Bundle message10;
                            // Kinds 59 and 55 list conversations in table 107, read only when key
                            // 13 is present.
                            if (message.getInteger(13) != null && (message10 = message.getTable(107)) != null) {
                                if (message10.entries.size() > 0) {
                                    int i2 = 0;
                                    Enumeration enumeration3 = message10.entries.elements();
                                    while (enumeration3.hasMoreElements()) {
                                        Bundle message11;
                                        int conversationId = (message11 = (Bundle)((Payload)enumeration3.nextElement()).payload).
                                            getInteger(19).intValue();
                                        ElementNode conversation5 = null;
                                        // An unknown id gets a new node with that index, kept in
                                        // the pending list until a kind 62 moves it out.
                                        if ((conversation5 = client.getConversations().findById(conversationId)) == null
                                            && (conversation5 = client.getConversations().findPending(conversationId)) == null) {
                                            (conversation5 = new ElementNode()).setIndex(conversationId);
                                            client.getConversations().addPending(conversation5);
                                        }
                                        conversation5.setDefaultTitle(message11.getString(20));
                                        conversation5.raiseLevel(message11.getInteger(23).intValue() - LocalizedText.clockOffset, true);
                                        if (message11.getInteger(21) != null) {
                                            conversation5.setCount(message11.getInteger(21).intValue());
                                        }
                                        // i2 counts the entries so far with a positive count. From
                                        // the first such entry on, every later entry also calls
                                        // notifyUnread, even with a count of 0.
                                        if (conversation5.getCount() > 0) {
                                            i2++;
                                        }
                                        conversation5.formatValue();
                                        client.showConversation(conversation5);
                                        // An unselected conversation is announced. A selected one
                                        // is announced only when the own firstName is not among
                                        // its attributes; if it is also current, it is cleared,
                                        // enabled and its state is sent.
                                        if (!conversation5.isSelected()) {
                                            addConversation(conversation5);
                                        } else if (!conversation5.hasAttribute(client.state.descriptor.firstName)) {
                                            addConversation(conversation5);
                                            if (client.getCurrent() == conversation5) {
                                                conversation5.clearChildren();
                                                conversation5.setEnabled(true);
                                                sendConversationState(conversation5, true);
                                            }
                                        }
                                        if (i2 > 0) {
                                            client.ui.notifyUnread(conversation5);
                                        }
                                    }

                                }
                            }
                        } else if (kind == 80) {
                            // Kind 80 sets the periods of timers 22 and 23 in seconds, so 30 gives
                            // 30000 ms. The cast to long before multiplying keeps large values
                            // from overflowing int.
                            if (message.getInteger(141) != null) {
                                TimerTable.setPeriod(22, (long)message.getInteger(141).intValue() * 1000L);
                            }
                            if (message.getInteger(140) != null) {
                                TimerTable.setPeriod(23, (long)message.getInteger(140).intValue() * 1000L);
                            }
                        }
                    }
                }
            }
        } catch (GameException gameEx) {
            // A GameException is shown to the user; any other exception goes to handleError and
            // the message is dropped.
            errorListener.showError(gameEx);
            return;
        } catch (Exception e) {
            errorListener.handleError(e);
        }
    }

    /**
     * Queues kind 2 with status i under key 10. Nothing is sent when j is 0 while mode is 0, but j
     * of 0 with mode 1 sends once and sets mode back to 0. Any j other than -1 becomes the new
     * mode and adds key 142 and a fresh id under key 145. A j of -1 sends only the two entries and
     * leaves mode alone. Example: sendStatus(3, 1) sets mode to 1 and sends four entries.
     */
    protected final void sendStatus(int i, int j)
    {
        if (j != 0 || mode != 0) {
            if (j != -1) {
                mode = j;
            }
            Bundle msg;
            if (j == -1) {
                msg = new Bundle(2);
            } else {
                msg = new Bundle(4);
            }
            msg.addEntry(new Payload(5, 0, new Integer(2)));
            msg.addEntry(new Payload(10, 0, new Integer(i)));
            if (j != -1) {
                msg.addEntry(new Payload(142, 0, new Integer(j)));
                int k = LocalizedText.nextId();
                msg.addEntry(new Payload(145, 0, new Integer(k)));
            }
            outbox.put(msg);
        }
    }

    /**
     * Queues kind 35 and starts timer 2, which run acts on to end the client unless a kind 74
     * reply resets it first. cancelled keeps the kind 74 handler from logging in again, paused
     * makes kind 73 skip further cancels, and the emptied lastKey makes the next kind 73 key be
     * adopted as new.
     */
    protected final void sendCancel()
    {
        cancelled = true;
        Bundle msg;
        (msg = new Bundle(1)).addEntry(new Payload(5, 0, new Integer(35)));
        outbox.put(msg);
        TimerTable.setTimer(2, System.currentTimeMillis());
        session.paused = true;
        lastKey = new byte[0];
    }

    /**
     * Queues kind 30 and resets timer 7; run restarts timer 7 only while contacts are not active.
     */
    protected final void sendKeepAlive()
    {
        Bundle msg;
        (msg = new Bundle(1)).addEntry(new Payload(5, 0, new Integer(30)));
        outbox.put(msg);
        TimerTable.setTimer(7, 0L);
    }

    /**
     * Asks for the next page with kind 36 carrying pendingPage. Timer 3 is reset and pageEnabled
     * stays cleared until a kind 37 reply. The fresh id kept in pageRequestId lets a kind 27 code
     * 70 reply be matched to this request.
     */
    private void requestPage()
    {
        TimerTable.setTimer(3, 0L);
        pageEnabled = false;
        Bundle msg;
        (msg = new Bundle(2)).addEntry(new Payload(5, 0, new Integer(36)));
        msg.addEntry(new Payload(11, 0, pendingPage));
        int k = LocalizedText.nextId();
        pageRequestId = k;
        msg.addEntry(new Payload(145, 0, new Integer(k)));
        outbox.put(msg);
    }

    /**
     * Queues a kind 0 request carrying pendingId; the fresh id kept in requestId lets a kind 27
     * code 70 reply be matched to it.
     */
    private void requestSync()
    {
        Bundle msg;
        (msg = new Bundle(2)).addEntry(new Payload(5, 0, new Integer(0)));
        msg.addEntry(new Payload(11, 0, pendingId));
        int k = LocalizedText.nextId();
        requestId = k;
        msg.addEntry(new Payload(145, 0, new Integer(k)));
        outbox.put(msg);
    }

    /**
     * Queues kind 43 for the handle with key 31 set to 1, followed by a sync request.
     */
    protected final void sendUnblock(String handle)
    {
        Bundle msg;
        (msg = new Bundle(3)).addEntry(new Payload(5, 0, new Integer(43)));
        msg.addEntry(new Payload(8, 3, handle));
        msg.addEntry(new Payload(31, 0, new Integer(1)));
        outbox.put(msg);
        requestSync();
    }

    /**
     * Same as sendUnblock, but with key 31 set to 2.
     */
    protected final void sendBlock(String handle)
    {
        Bundle msg;
        (msg = new Bundle(3)).addEntry(new Payload(5, 0, new Integer(43)));
        msg.addEntry(new Payload(8, 3, handle));
        msg.addEntry(new Payload(31, 0, new Integer(2)));
        outbox.put(msg);
        requestSync();
    }

    /**
     * Queues kind 12 with lastNumber, taken from the last kind 24, under key 92 and the number
     * under key 18.
     */
    protected final void sendNumberLookup(String number)
    {
        Bundle msg;
        (msg = new Bundle(2)).addEntry(new Payload(5, 0, new Integer(12)));
        msg.addEntry(new Payload(92, 0, new Integer(lastNumber)));
        msg.addEntry(new Payload(18, 3, number));
        outbox.put(msg);
    }

    public final void refresh()
    {
        client.ui.update();
    }

    /**
     * Queues kind 53 with search id i under key 71; handleMessage sends it for kind 50 results of
     * a search that is not current.
     */
    protected final void sendPageStatus(int i)
    {
        Bundle msg;
        (msg = new Bundle(2)).addEntry(new Payload(5, 0, new Integer(53)));
        msg.addEntry(new Payload(71, 0, new Integer(i)));
        outbox.put(msg);
    }

    /**
     * Enables conv and queues kind 67 with the invitee, the group id and an empty text. The text
     * itself travels in a type 3 record built from the own first name and nickname; the kind 68
     * reply sends it through sendReply.
     */
    protected final void sendOutgoing(String invitee, ElementNode conv, String text, boolean flag)
    {
        conv.setEnabled(true);
        Bundle msg;
        (msg = new Bundle(4, 1)).addEntry(new Payload(5, 0, new Integer(67)));
        msg.addEntry(new Payload(8, 3, invitee));
        msg.addEntry(new Payload(29, 0, new Integer(conv.getGroupId())));
        msg.addEntry(new Payload(27, 3, ""));
        msg.addEntry(new Payload(115, 0, new Integer(1)));
        MessageRecord update;
        (update = new MessageRecord()).address = client.state.descriptor.firstName;
        update.name = client.state.descriptor.nickname;
        update.text = text;
        update.type = 3;
        // queued before the 67 goes: its reply 68 sends what is queued
        conv.enqueue(update);
        outbox.put(msg);
    }

    /**
     * Queues kind 66 with the conversation index and the record's text under a fresh id; the
     * record's other fields are not sent.
     */
    protected final void sendReply(ElementNode conv, MessageRecord update)
    {
        Bundle msg;
        (msg = new Bundle(4)).addEntry(new Payload(5, 0, new Integer(66)));
        msg.addEntry(new Payload(19, 0, new Integer(conv.getIndex())));
        msg.addEntry(new Payload(27, 3, update.text));
        msg.addEntry(new Payload(145, 0, new Integer(LocalizedText.nextId())));
        outbox.put(msg);
    }

    /**
     * Queues kind 71 with the hint and starts timer 10. A kind 62 whose hint equals its title
     * resets the timer; otherwise run's timer 10 handler reports the save after clearing the
     * current title.
     */
    protected final void sendAck(ElementNode conv, String hint)
    {
        Bundle msg;
        (msg = new Bundle(3)).addEntry(new Payload(5, 0, new Integer(71)));
        msg.addEntry(new Payload(19, 0, new Integer(conv.getIndex())));
        msg.addEntry(new Payload(26, 3, hint));
        outbox.put(msg);
        TimerTable.setTimer(10, System.currentTimeMillis());
    }

    /**
     * Enables or disables conv and queues kind 63 with its index and state. A flag of true adds
     * key 115 = 1; false adds 115 = 0 and 62 = 0. The id under key 145 is the conversation's slot
     * when positive, otherwise a fresh id that becomes its slot, so later calls reuse one id.
     */
    protected final void sendConversationState(ElementNode conv, boolean flag)
    {
        conv.setEnabled(flag);
        Bundle msg;
        (msg = new Bundle(4, 1)).addEntry(new Payload(5, 0, new Integer(63)));
        msg.addEntry(new Payload(19, 0, new Integer(conv.getIndex())));
        msg.addEntry(new Payload(11, 0, new Integer(conv.getState())));
        if (flag) {
            msg.addEntry(new Payload(115, 0, new Integer(1)));
        } else {
            msg.addEntry(new Payload(115, 0, new Integer(0)));
            msg.addEntry(new Payload(62, 0, new Integer(0)));
        }
        if (conv.getSlot() > 0) {
            msg.addEntry(new Payload(145, 0, new Integer(conv.getSlot())));
        } else {
            int k = LocalizedText.nextId();
            msg.addEntry(new Payload(145, 0, new Integer(k)));
            conv.setSlot(k);
        }
        outbox.put(msg);
    }

    /**
     * Queues kind 69 with the conversation index and the keys under key 25, the same key that kind
     * 62 splits on spaces.
     */
    public final void sendTagUpdate(ElementNode conv, String keys)
    {
        Bundle msg;
        (msg = new Bundle(3)).addEntry(new Payload(5, 0, new Integer(69)));
        msg.addEntry(new Payload(19, 0, new Integer(conv.getIndex())));
        msg.addEntry(new Payload(25, 3, keys));
        outbox.put(msg);
    }

    /**
     * Announces conv with kind 61 only once; a conversation already in the set is skipped until
     * kind 27 code 6 or kind 62 removes it. Its slot is handled as in sendConversationState, so
     * both messages carry the same id for one conversation.
     */
    public final void addConversation(ElementNode conv)
    {
        if (!conversations.contains(conv)) {
            conversations.addElement(conv);
            Bundle msg;
            (msg = new Bundle(2)).addEntry(new Payload(5, 0, new Integer(61)));
            msg.addEntry(new Payload(19, 0, new Integer(conv.getIndex())));
            if (conv.getSlot() > 0) {
                msg.addEntry(new Payload(145, 0, new Integer(conv.getSlot())));
            } else {
                int k = LocalizedText.nextId();
                msg.addEntry(new Payload(145, 0, new Integer(k)));
                conv.setSlot(k);
            }
            outbox.put(msg);
        }
    }

    public final void setHost(String host)
    {
        session.setHost(host);
    }

    private boolean isVersionNewer(Tokenizer st1, Tokenizer st2)
    {
        try {
            int i = Integer.parseInt(st1.next());
            int j = Integer.parseInt(st2.next());
            if (i < j) {
                return false;
            }
            if (i > j) {
                return true;
            }
            return isVersionNewer(st1, st2);
        } catch (NumberFormatException numberformatexception) {
            return false;
        }
    }

    /**
     * Returns 2 for a version starting with F whose rest is newer than 3.2.0.83. Returns 1 for an
     * unprefixed newer version, but only while mayOfferUpgrade holds, the client mode is 0 and the
     * UI kind is 20. Returns 0 otherwise, including for null or empty input.
     */
    private byte parseVersion(String version)
    {
        if (version == null || version.length() <= 0) {
            return 0;
        }
        if (version.charAt(0) == 'F' && isVersionNewer(new Tokenizer(".", version.substring(1)), new Tokenizer(".", "3.2.0.83"))) {
            return 2;
        }
        // mayOfferUpgrade is cleared whenever 1 is returned, so the optional upgrade is offered at
        // most once.
        if (version.charAt(0) != 'F' && mayOfferUpgrade && client.getMode() == 0 && client.ui.getKind() == 20 &&
                isVersionNewer(new Tokenizer(".", version), new Tokenizer(".", "3.2.0.83"))) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Clears the flag that timer 16 and a changed kind 73 key set with notifyFlag(true).
     */
    public final void release()
    {
        client.notifyFlag(false);
    }
}
