package unnamed;

import impl.MainMIDlet;

import javax.microedition.rms.RecordStoreException;

/**
 * Account and user state of the Client: the own profile, the lists shown by
 * the UI, and the settings kept in the record store.
 *
 * Record types: 0 state byte, 1 obscured secret, 2 account label, 3 account
 * title, 4 kind, 5 presence mode, 6 language code, 7 server "host:port",
 * 8 contact filter, 9 contact order, 11 server key block, 12 decoded key,
 * 13 UID of the gateway contact in the phone book.
 */
public final class ClientState {
    private static final byte STATE = 0;
    private static final byte SECRET = 1;
    private static final byte LABEL = 2;
    private static final byte TITLE = 3;
    private static final byte KIND = 4;
    private static final byte MODE = 5;
    private static final byte LANGUAGE = 6;
    private static final byte SERVER = 7;
    private static final byte FILTER = 8;
    private static final byte ORDER = 9;
    private static final byte KEY_BLOCK = 11;
    private static final byte DECODED_KEY = 12;
    private static final byte GATEWAY_CONTACT = 13;

    /** Own profile: firstName = user name, title = secret, status = own status */
    public Profile descriptor = new Profile();
    public ContactBook contacts = new ContactBook();
    /** Incoming contact requests (kind 41) */
    public ConversationList queue = new ConversationList();
    /** Entries removed with Client.deleteEntry (kind 18) */
    public ConversationList calls = new ConversationList();
    /** The conversations */
    public ConversationSet conversations = new ConversationSet();
    /** Search results */
    public SearchResults searchResults = new SearchResults();
    /** Rows of the options popup */
    public MenuItemList optionRows = new MenuItemList();
    /** Rows of the second menu list */
    public MenuItemList menuRows = new MenuItemList();
    /** The open conversation, or null */
    public ElementNode current;
    public RecordStorage storage = new RecordStorage();
    public Handler handler;
    public Callbacks callbacks;
    /** Worker wake-ups: flags bit 2 signal, 8 handler set, 16 callbacks set */
    public Object lock = new Object();
    public int flags;
    /** Signed in */
    public boolean signedIn;
    public boolean removalPending;
    public boolean blockPending;
    public boolean flagged;
    public boolean finished;

    private boolean enabled;
    private boolean dialNoticed;
    private byte[] key;
    private String keyOwner;
    private ContactStore contactStore = new ContactStore();

    public ClientState() {
        // One list shows the conversations and the requests together.
        ChoiceList listener = new ChoiceList();
        conversations.listener = listener;
        queue.listener = listener;
        calls.listener = listener;
    }

    /**
     * Drop all session data.
     */
    public final void clear() {
        contacts.clear();
        reset();
        searchResults.clearItems();
    }

    /**
     * Sign-out reset: conversations and requests go; the own profile must be
     * requested again.
     */
    public final void reset() {
        conversations.clear();
        queue.clear();
        calls.clear();
        current = null;
        descriptor.active = false;
    }

    /**
     * Drop the pending worker wake-ups.
     */
    public final void flush() {
        synchronized (lock) {
            flags = 0;
        }
    }

    /**
     * Sign-out requested: the stored sign-in is no longer used.
     */
    public final void signOut() {
        expire();
    }

    public final void setState(byte state) {
        writeByte(STATE, state);
    }

    public final byte getState() {
        return readByte(STATE, (byte) 0);
    }

    public final void configure(String label, String title, String language, byte state) {
        setLabel(label);
        setTitle(title);
        setLanguage(language);
        setState(state);
    }

    public final void setLabel(String label) {
        writeString(LABEL, label);
    }

    public final void setTitle(String title) {
        writeString(TITLE, title);
    }

    public final void setKind(byte kind) {
        writeByte(KIND, kind);
    }

    /**
     * The contact list is in sync with the server.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setOrder(byte order) {
        writeByte(ORDER, order);
    }

    /**
     * @param address UI language code, like "en-GB"
     */
    public final void setLanguage(String language) {
        writeString(LANGUAGE, language);
    }

    /**
     * @return the UI language code, "" when none is stored
     */
    public final String getLanguage() {
        return readString(LANGUAGE);
    }

    public final void setMode(byte mode) {
        writeByte(MODE, mode);
    }

    /**
     * @return the own presence mode, 0 when none is stored (SessionCore offers an optional upgrade
     *         only then)
     */
    public final byte getMode() {
        return readByte(MODE, (byte) 0);
    }

    /**
     * Signed in.
     */
    public final boolean isReady() {
        return signedIn;
    }

    /**
     * @return the account label, "" when none is stored
     */
    public final String getName() {
        return readString(LABEL);
    }

    public final byte getKind() {
        return readByte(KIND, (byte) 0);
    }

    /**
     * @return the contact order
     */
    public final byte getOrder() {
        return readByte(ORDER, (byte) 0);
    }

    public final void setFilter(byte filter) {
        writeByte(FILTER, filter);
    }

    public final byte getFilter() {
        return readByte(FILTER, (byte) 0);
    }

    /**
     * @return the user name
     */
    public final String getOwner() {
        return descriptor.firstName;
    }

    /**
     * A secret is stored for the automatic sign-in.
     */
    public final boolean hasSession() {
        return getEncrypted() != null;
    }

    /**
     * Take the stored account label as the user name; the secret is read with
     * Client.readSecret.
     */
    public final void restore() {
        descriptor.firstName = getName();
    }

    public final boolean isExpired() {
        return !hasSession();
    }

    /**
     * Forget the stored secret (an empty record reads as absent).
     */
    public final void expire() {
        writeBytes(SECRET, new byte[0]);
    }

    /**
     * @return the own name as it appears in member tables
     */
    public final String getSelfName() {
        return descriptor.firstName;
    }

    /**
     * The 1:1 conversation with the contact: an existing one, or a new one added
     * to the conversations, holding the own name and the contact's label marked
     * as the member to invite.
     */
    public final ElementNode conversationFor(ServerEntry contact) {
        for (int i = 0; i < conversations.items.size(); i++) {
            ElementNode node = (ElementNode) conversations.items.elementAt(i);
            if (node.getFlags() != 2 && node.attributeCount() <= 2 && node.hasAttribute(contact.label)) {
                // Leaving a never-created conversation drops the own name (Client.leaveConversation).
                if (node.getIndex() == -1) {
                    node.putAttribute(getSelfName(), ElementNode.removedMarker);
                }
                return node;
            }
        }
        ElementNode node = new ElementNode(LocalizedText.nextId());
        node.setDefaultTitle(contact.details.getDisplayName());
        node.putAttribute(getSelfName(), ElementNode.removedMarker);
        node.putAttribute(contact.label, ElementNode.hiddenMarker);
        conversations.add(node);
        return node;
    }

    /**
     * @exception javax.microedition.rms.InvalidRecordIDException when the record is absent
     */
    public final String getStoredValue(byte type) throws RecordStoreException {
        return storage.readString(type);
    }

    /**
     * Store the server address (record 7).
     */
    public final void storeServerAddress(String value) {
        writeString(SERVER, value);
    }

    /**
     * @return the raw server key block, or null
     */
    public final byte[] loadKeyBlock() {
        return readBytes(KEY_BLOCK);
    }

    /**
     * @return the decoded server key, or null
     */
    public final byte[] loadDecodedKey() {
        return readBytes(DECODED_KEY);
    }

    public final void writeBytes(byte type, byte[] data) {
        try {
            storage.writeBytes(type, data);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * No display widget is kept in the state (Client.getActive, its only user, has no caller).
     */
    public final ProgressBar getDisplay() {
        return null;
    }

    /**
     * @return the obscured secret, or null
     */
    public final byte[] getEncrypted() {
        return readBytes(SECRET);
    }

    /**
     * @return the credential hash stored for the current label and user name, or null
     */
    public final byte[] loadKey() {
        if (key != null && (getName() + ' ' + getOwner()).equals(keyOwner)) {
            return key;
        }
        return null;
    }

    public final void storeKey(byte[] key) {
        this.key = key;
        keyOwner = getName() + ' ' + getOwner();
    }

    /**
     * A conversation is open.
     */
    public final boolean isChatOpen() {
        return current != null;
    }

    /**
     * The calls-available notice has not been given yet.
     */
    public final boolean needsCallNotice() {
        return !dialNoticed;
    }

    public final void markCallNoticed() {
        dialNoticed = true;
    }

    /**
     * @return the stored state byte (3 = offline: no connection is made); the flag is not used
     */
    public final byte computeLevel(boolean unused) {
        return getState();
    }

    /**
     * @return the account title, "" when none is stored
     */
    public final String getDescription() {
        return readString(TITLE);
    }

    /**
     * @return the stored server address; when none is stored, the JAD property Server-Address;
     *         "" when neither is set
     */
    public final String getServerAddress() {
        try {
            return storage.readString(SERVER);
        } catch (RecordStoreException e) {
            String address = MainMIDlet.instance.getAppProperty("Server-Address");
            return address == null ? "" : address;
        }
    }

    /**
     * Key and value pushed by the server (kind 24 fields 134, 135): the gateway
     * contact in the phone book is replaced by one with that name and number.
     */
    public final void replaceGatewayContact(String name, String number) {
        try {
            contactStore.removeContact(storage.readString(GATEWAY_CONTACT));
        } catch (RecordStoreException e) {
        }
        String uid = contactStore.addContact(name, number);
        writeString(GATEWAY_CONTACT, uid == null ? "" : uid);
    }

    private String readString(byte type) {
        try {
            return storage.readString(type);
        } catch (RecordStoreException e) {
            return "";
        }
    }

    private void writeString(byte type, String value) {
        try {
            storage.writeString(type, value);
        } catch (RecordStoreException e) {
        }
    }

    private byte readByte(byte type, byte absent) {
        try {
            return storage.readByte(type);
        } catch (RecordStoreException e) {
            return absent;
        }
    }

    private void writeByte(byte type, byte value) {
        try {
            storage.writeByte(type, value);
        } catch (RecordStoreException e) {
        }
    }

    private byte[] readBytes(byte type) {
        try {
            return storage.readBytes(type);
        } catch (RecordStoreException e) {
            return null;
        }
    }
}
