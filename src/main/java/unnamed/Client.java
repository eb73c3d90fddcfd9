/*
 * Client connects the UI controller (ui) to the session core (core) and the shared ClientState
 * (state). UI actions become Bundles of Payload entries, with field 5 carrying the message kind,
 * and each Bundle is put on core.outbox. Server-driven calls such as handleEvent,
 * updateContactStatus and onCallReply update state and call back into ui. A conversation is an
 * ElementNode whose index is -1 before the server knows it, -2 while a create request is in
 * flight, and the server id afterwards. Several markers (removalPending, blockPending,
 * pendingRemovals, leavingId, conversation index -2) are set before a request goes, so that the
 * matching reply can be recognised.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

public final class Client implements Callback {
	/**
	 * The constructor leaves core and state null, so both must be assigned before any other method
	 * runs; nearly every method dereferences one of them.
	 */
	public SessionCore core;
	public ClientState state;
	public String text = "";
	/**
	 * Number from the last requestCall or setLocalNumberPublic, kept without a leading plus;
	 * onCallReply acts only on replies for this number.
	 */
	private String calledNumber = "";
	private boolean autoDial = true;
	/**
	 * Server id of the conversation that leaveConversation asked to leave, or -1 when none;
	 * handleEvent resets it when the client's own leave event arrives.
	 */
	private int leavingId = -1;
	/**
	 * When true, URIs built from core.dialNumber get a plus after "tel:".
	 */
	boolean intlPrefix = false;
	/**
	 * Same as intlPrefix, but for URIs built from core.dialNumberAlt in dialAlternate.
	 */
	boolean intlPrefixAlt = false;
	public String selectedAddress = null;
	public MainController ui;
	/**
	 * Labels of contacts with a removal request out; updateContactStatus takes a label off when
	 * that contact's status turns to 99, and end empties the list.
	 */
	protected Vector pendingRemovals = new Vector();
	/**
	 * Guards startChat, so the check for index -2 and the setting of -2 happen as one step.
	 */
	private Object lock = new Object();
	public String status = "";
	public String errorDetail = "";
	/**
	 * Set by begin; read and cleared through isInitialSync and setInitialSync.
	 */
	private boolean initialSync = false;

	/**
	 * Only the UI controller is stored here.
	 */
	public Client(MainController listener) {
		this.ui = listener;
	}

	/**
	 * State is cleared before the core is stopped.
	 */
	public final void resetSession() {
		state.clear();
		core.stop();
	}

	public final void flushQueue() {
		core.outbox.clear();
	}

	public final void setState(byte state) {
		this.state.setState(state);
	}

	public final void configure(String label, String title, String language, byte state) {
		this.state.configure(label, title, language, state);
	}

	public final void setLabel(String label) {
		state.setLabel(label);
	}

	public final void setLanguage(String language) {
		state.setLanguage(language);
	}

	public final void setKind(byte kind) {
		state.setKind(kind);
	}

	/**
	 * A mode of -1 and an id of -1 each mean "leave that part alone". For example,
	 * updatePresence(-1, 0, 2, false) only sets mode 2 and queues nothing. With an id, a kind 31
	 * message carrying id and value is queued, the same kind saveProfile sends, and
	 * core.profileSavePending is set to flag.
	 */
	public final void updatePresence(int id, int value, byte mode, boolean flag) {
		if (mode != -1) {
			this.state.setMode(mode);
		}
		if (id != -1) {
			core.profileSavePending = flag;
			Bundle message = new Bundle(3);
			message.addEntry(new Payload(5, 0, new Integer(31)));
			message.addEntry(new Payload(55, 0, new Integer(id)));
			message.addEntry(new Payload(56, 0, new Integer(value)));
			core.outbox.put(message);
		}
	}

	public final void setEnabled(boolean enabled) {
		state.setEnabled(enabled);
	}

	public final boolean isReady() {
		return state.isReady();
	}

	public final void setTitle(String title) {
		state.setTitle(title);
	}

	public final String getName() {
		return state.getName();
	}

	public final byte getStateByte() {
		return state.getState();
	}

	public final byte getKind() {
		return state.getKind();
	}

	public final byte getMode() {
		return state.getMode();
	}

	/**
	 * Maps the mode to a link type: 1 gives 0, 2 and 3 give 2, and 4 gives 3. A mode of -1, or any
	 * other value, leaves the result at 0.
	 */
	public final int getLinkType() {
		int result = 0;
		byte mode = state.getMode();
		if (mode != -1) {
			if (mode == 1) {
				result = 0;
			} else if (mode == 2) {
				result = 2;
			} else if (mode == 3) {
				result = 2;
			} else if (mode == 4) {
				result = 3;
			}
		}
		return result;
	}

	public final String getOwner() {
		return state.getOwner();
	}

	public final String getLanguage() {
		return state.getLanguage();
	}

	/**
	 * Queues a login (kind 28) carrying core.lastKey, the name and the secret. Name and secret are
	 * also kept in the descriptor, so restartSession can send them again. A fresh login (resume
	 * false) empties lastKey first, so an empty key goes.
	 */
	public final void open(String name, String secret, boolean resume) {
		ui.setBusy(true);
		if (resume == false) core.lastKey = new byte[0];
		ui.keepSecret(secret);
		state.descriptor.firstName = name;
		state.descriptor.title = secret;
		// At encryption level 7, a still-running timer 2 (started by signOut) means the old
		// connection is dropped and the timer cleared before the new login.
		if (ServerConnection.getEncryptionLevel() == 7 && TimerTable.getTimer(2) > 0L) {
			core.session.disconnect();
			TimerTable.setTimer(2, 0L);
		}
		// A resumed login keeps the call settings until its answer (24) replaces them: the
		// connection worker opens again for each message queued meanwhile, also after that answer.
		if (resume == false) {
			core.dialNumber = 0L;
			core.dialCount = 0;
			core.dialNumberAlt = 0L;
			core.dialCountAlt = 0;
			core.retryCount = 0;
		}
		Bundle message = new Bundle(5);
		message.addEntry(new Payload(5, 0, new Integer(28)));
		message.addEntry(new Payload(61, 4, core.lastKey));
		message.addEntry(new Payload(8, 3, name));
		message.addEntry(new Payload(64, 3, secret));
		// Timer 0 is started here only when a connection already exists.
		if (core.session.isConnected()) {
			TimerTable.setTimer(0, System.currentTimeMillis());
		}
		core.outbox.put(message);
	}

	/**
	 * Timer 2 records the sign-out time; open checks it before the next login. The cancel goes out
	 * only over a live connection.
	 */
	public final void signOut() {
		state.signOut();
		TimerTable.setTimer(2, System.currentTimeMillis());
		if (core.session.isConnected()) {
			core.sendCancel();
		}
	}

	public final void setPaused(boolean paused) {
		core.session.retryOnFailure = false;
	}

	/**
	 * Marks the client signed in and starts the initial sync. The UI is shown before
	 * notifyFlag(false) turns its auto refresh off.
	 */
	public final void begin() {
		ui.setBusy(false);
		state.signedIn = true;
		initialSync = true;
		ui.show();
		notifyFlag(false);
	}

	/**
	 * Full teardown. Contact and pending state are reset, search results and the selection are
	 * cleared, state is flushed and the UI shows signed out. The socket is dropped last. Emptying
	 * pendingRemovals keeps a later status change from reporting an old removal.
	 */
	public final void end() {
		reset();
		getSearchResults().clearItems();
		ui.clearSelection();
		state.flush();
		state.signedIn = false;
		ui.showSignedOut();
		core.session.disconnect();
		pendingRemovals.removeAllElements();
	}

	public final void flush() {
		state.flush();
	}

	/**
	 * Both pending flags are cleared together with the contacts, so replies that arrive after a
	 * reset raise no removal or block notice.
	 */
	public final void reset() {
		state.contacts.clear();
		state.contacts.sortPending = false;
		state.reset();
		state.removalPending = false;
		state.blockPending = false;
	}

	public final boolean isSignedIn() {
		return state.signedIn;
	}

	public final void clearBusy() {
		state.signedIn = false;
	}

	/**
	 * Unlike end, this empties only the outbox and flushes state. Contacts and conversations stay,
	 * and the UI shows a lost connection instead of a sign-out.
	 */
	public final void stop() {
		flushQueue();
		ui.showConnectionLost();
		state.flush();
		state.signedIn = false;
		core.session.disconnect();
	}

	// Handshake timeout (timers 12/13): the queue is cleared and the socket dropped already.
	public final void onConnectionLost() {
		stop();
	}

	// A login (kind 28/29) got no reply before timer 19.
	public final void onLoginTimeout() {
		cancel();
		ui.handleError(new GameException(1));
	}

	// True from a login until the first own profile (kind 32) is handled.
	public final boolean isInitialSync() {
		return initialSync;
	}

	public final void setInitialSync(boolean syncing) {
		initialSync = syncing;
	}

	// The contact list is in sync with the server.
	public final void setConnected(boolean connected) {
		setEnabled(connected);
	}

	/**
	 * An empty server address is stored through setServerAddress; end runs only when the client is
	 * signed in.
	 */
	public final void close() {
		ui.stopRefresh();
		setServerAddress("");
		if (isSignedIn()) end();
	}

	public final ContactBook getContacts() {
		return state.contacts;
	}

	private ConversationList getCallList() {
		return state.calls;
	}

	public final ConversationList getQueue() {
		return state.queue;
	}

	/**
	 * Queues an add request (kind 39) with the addressee and text, plus two fields sent as empty
	 * strings.
	 */
	public final void addContact(String addressee, String text) {
		Bundle message = new Bundle(5);
		message.addEntry(new Payload(5, 0, new Integer(39)));
		message.addEntry(new Payload(8, 3, addressee));
		message.addEntry(new Payload(30, 3, text));
		message.addEntry(new Payload(9, 3, ""));
		message.addEntry(new Payload(18, 3, ""));
		core.outbox.put(message);
	}

	/**
	 * Same kind as addContact, keyed by the number; the name field is left out when name is null.
	 */
	public final void addPhoneContact(String number, String name) {
		Bundle message = new Bundle(3);
		message.addEntry(new Payload(5, 0, new Integer(39)));
		if (name != null) {
			message.addEntry(new Payload(9, 3, name));
		}
		message.addEntry(new Payload(18, 3, number));
		core.outbox.put(message);
	}

	/**
	 * The contact must exist in the book, since its label is read from it. The label joins
	 * pendingRemovals so updateContactStatus can match the status change to this request.
	 */
	public final void removeContact(int contactId) {
		Bundle message = new Bundle(2);
		message.addEntry(new Payload(5, 0, new Integer(42)));
		message.addEntry(new Payload(6, 0, new Integer(contactId)));
		// marked before the request goes, so that a quick answer still tells of the removal
		state.removalPending = true;
		ServerEntry contact = getContacts().findById(contactId);
		pendingRemovals.addElement(contact.label);
		core.outbox.put(message);
	}

	public final void unblockContact(String label) {
		core.sendUnblock(label);
	}

	public final void acceptRequest(String label) {
		Bundle message = new Bundle(3);
		message.addEntry(new Payload(5, 0, new Integer(43)));
		message.addEntry(new Payload(8, 3, label));
		message.addEntry(new Payload(31, 0, new Integer(0)));
		core.outbox.put(message);
	}

	/**
	 * The number is saved without its plus sign so onCallReply can match the server's answer to
	 * it.
	 */
	public final void requestCall(String number, boolean c) {
		core.sendNumberLookup(number);
		autoDial = c;
		setCalledNumber(number);
	}

	public final void blockContact(String label) {
		// marked before the request goes, so that a quick answer still tells of the block
		state.blockPending = true;
		core.sendBlock(label);
	}

	public final Profile getDescriptor() {
		return state.descriptor;
	}

	/**
	 * Sends a keep-alive and returns the descriptor as it stands now, without waiting for any
	 * answer.
	 */
	public final Profile loadDescriptor() {
		core.sendKeepAlive();
		return state.descriptor;
	}

	public final void showDescriptor(Profile descriptor) {
		ui.showOwnProfile(descriptor);
	}

	/**
	 * Hiding records the time in timer 5, which setFlagCheck clears. The kind 4 message is queued
	 * whether the argument is true or false.
	 */
	public final void setVisible(boolean a) {
		if (!a) {
			TimerTable.setTimer(5, System.currentTimeMillis());
		}
		Bundle message = new Bundle(1, 1);
		message.addEntry(new Payload(5, 0, new Integer(4)));
		core.outbox.put(message);
	}

	public final void showAlert(String message, int type) {
		ui.showAlert(message, type);
	}

	public final void sendStatus(int status, int mode) {
		core.sendStatus(status, mode);
	}

	public final boolean hasSession() {
		return state.hasSession();
	}

	public final void restore() {
		state.restore();
	}

	public final boolean isExpired() {
		return state.isExpired();
	}

	public final void expire() {
		state.expire();
	}

	// Builds a tel: URI from the base dial number plus an offset, or null when out of range.
	public final String getDialUri(int offset) {
		if (core.dialNumber != 0L && core.dialCount >= offset && offset > 0) {
			if (intlPrefix) {
				return "tel:+" + (core.dialNumber + offset);
			}
			return "tel:" + (core.dialNumber + offset);
		}
		return null;
	}

	/**
	 * Unlike getDialUri, offset 0 (the base number itself) is allowed, and the call is placed
	 * directly. Any exception raised while calling passes the built URI to ui.dialFailed.
	 */
	public final void dialAlternate(int offset) {
		String uri = null;
		try {
			if (offset >= 0 && core.dialNumberAlt != 0L && core.dialCountAlt >= offset) {
				if (intlPrefixAlt) {
					uri = "tel:+" + (core.dialNumberAlt + offset);
				} else {
					uri = "tel:" + (core.dialNumberAlt + offset);
				}
				ui.callNumber(uri);
			}
		} catch (Exception e) {
			ui.dialFailed(uri);
		}
	}

	// Invites the member tagged as invitee unless it is the local user; marks the conversation as pending.
	private boolean startChat(ElementNode conversation, String text) {
		synchronized (lock) {
			// Index -2 means a create request is already in flight, so a second call sends nothing
			// and returns false.
			if (conversation.getIndex() == -2) {
				return false;
			}
			Enumeration keys = conversation.attributeKeys();
			Hashtable table = conversation.getAttributes();
			String invitee = "";
			// Values are compared by identity with ElementNode.hiddenMarker; when several keys
			// carry it, the last one enumerated becomes the invitee.
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				if (table.get(key) == ElementNode.hiddenMarker) {
					invitee = (String) key;
				}
			}
			if (!invitee.equals(state.getSelfName())) {
				conversation.putAttribute(invitee, ElementNode.removedMarker);
				// marked before the 67 goes: a quick reply 68 sets the id, which this must not undo
				conversation.setIndex(-2);
				// the queued copy of the first line goes out once the server has made the chat (68)
				core.sendOutgoing(invitee, conversation, text, true);
				return true;
			}
			return false;
		}
	}

	/**
	 * The line is shown and queued on the conversation first. If the chat has a server id, one
	 * pending line is taken and sent per call; type 1 events in handleEvent send the rest. If the
	 * index is -1, the line travels as startChat's copy and is queued again only when startChat
	 * sends nothing. At -2 it waits in the queue until the chat exists.
	 */
	public final void sendLine(MessageRecord event) {
		ElementNode current = state.current;
		current.insertChild(event);
		current.enqueue(event);
		current.setFormatted(TextUtils.formatTimestamp(event.time), true);
		if (current.getIndex() != -1 && current.getIndex() != -2) {
			MessageRecord pending = current.pollPending();
			if (pending != null) {
				core.sendReply(current, pending);
			}
			return;
		}
		if (current.getIndex() != -2) {
			// the line goes as the copy startChat queues; taken out before the 67 can be answered
			current.pollPending();
			if (!startChat(current, event.text)) {
				current.enqueue(event);
			}
		}
	}

	private void sync(ElementNode conversation) {
		core.addConversation(conversation);
	}

	public final void setTopic(ElementNode conversation, String text) {
		// Topics are capped at 256 characters; a 300-character text keeps its first 256.
		if (text.length() > 256) {
			text = text.substring(0, 256);
		}
		// A chat with a server id gets the new title acknowledged and is synced again at once.
		// Otherwise the title is kept locally and startChat creates the chat with an empty first
		// line; at index -2 startChat sends nothing.
		if (conversation.getIndex() != -1 && conversation.getIndex() != -2) {
			conversation.setTitle(text);
			core.sendAck(conversation, text);
			core.addConversation(conversation);
			return;
		}
		conversation.setTitle(text);
		startChat(conversation, "");
	}

	public final void showConversation(ElementNode conversation) {
		ui.showConversation(conversation);
	}

	public final ConversationSet getConversations() {
		return state.conversations;
	}

	public final ElementNode getCurrent() {
		return state.current;
	}

	/**
	 * Timer 15 is cleared first and restarted only when a state message goes. The unread mark is
	 * cleared only when the queue is empty and no conversation has a positive count; this
	 * conversation's count has just been set to 0. A disabled conversation with a server id is
	 * told it is active again.
	 */
	public final void openConversation(ElementNode conversation) {
		TimerTable.setTimer(15, 0L);
		state.current = conversation;
		conversation.setCount(0);
		if (state.queue.items.size() == 0 && !state.conversations.hasPositiveCount()) {
			ui.clearUnreadMark();
		}
		if (!conversation.isEnabled() && conversation.getIndex() != -1) {
			core.sendConversationState(conversation, true);
			TimerTable.setTimer(15, System.currentTimeMillis());
		}
	}

	/**
	 * Works like openConversation, but state.conversationFor supplies the conversation for the
	 * contact first.
	 */
	public final void openChat(ServerEntry contact) {
		TimerTable.setTimer(15, 0L);
		ElementNode conversation = state.conversationFor(contact);
		state.current = conversation;
		conversation.setCount(0);
		if (state.queue.items.size() == 0 && !state.conversations.hasPositiveCount()) {
			ui.clearUnreadMark();
		}
		if (!getCurrent().isEnabled() && getCurrent().getIndex() != -1) {
			core.sendConversationState(getCurrent(), true);
			TimerTable.setTimer(15, System.currentTimeMillis());
		}
	}

	public final void closeCurrent() {
		// Only a conversation with a real server id (0 or more) tells the server it is closed; at
		// -1 or -2 the current conversation is simply dropped. A current conversation must exist.
		if (getCurrent().getIndex() >= 0) {
			core.sendConversationState(getCurrent(), false);
		}
		state.current = null;
	}

	/**
	 * For a chat with an id, this queues a leave (kind 70) with the id and a slot token. A
	 * positive slot is reused; otherwise a new token from LocalizedText.nextId is stored on the
	 * conversation, so a repeated leave carries the same token. leavingId lets handleEvent spot
	 * the client's own leave event. A chat without an id just drops the own name from its members
	 * and closes.
	 */
	public final void leaveConversation() {
		if (state.current.getIndex() != -1) {
			leavingId = state.current.getIndex();
			ElementNode conversation = state.current;
			Bundle message = new Bundle(3);
			message.addEntry(new Payload(5, 0, new Integer(70)));
			message.addEntry(new Payload(19, 0, new Integer(conversation.getIndex())));
			if (conversation.getSlot() > 0) {
				message.addEntry(new Payload(145, 0, new Integer(conversation.getSlot())));
			} else {
				int token = LocalizedText.nextId();
				message.addEntry(new Payload(145, 0, new Integer(token)));
				conversation.setSlot(token);
			}
			// shown before the message goes: the reply may close the chat at once
			ui.showLoading();
			core.outbox.put(message);
			return;
		}
		state.current.removeAttribute(state.getSelfName());
		ui.closeChat();
	}

	/**
	 * Current is cleared even when the removed conversation was not the open one; the server is
	 * told afterwards.
	 */
	public final void removeConversation(ElementNode conversation) {
		state.conversations.remove(conversation);
		state.current = null;
		if (getQueue().items.size() == 0 && !getConversations().hasPositiveCount()) {
			ui.clearUnreadMark();
		}
		core.sendConversationState(conversation, false);
	}

	public final String getSelfName() {
		return state.getSelfName();
	}

	public final String getTitle() {
		return state.descriptor.title;
	}

	public final String getLastName() {
		return state.descriptor.lastName;
	}

	/**
	 * Refreshes only when the id belongs to the conversation that is open now.
	 */
	protected final void checkCurrent(int id) {
		ElementNode conversation = state.conversations.findById(id);
		if (conversation != null && conversation == state.current) {
			ui.refreshConversation(true);
		}
	}

	/**
	 * Routes an incoming event to its conversation by server id. For a known conversation, the
	 * level is stored and only events with requestId -1 are added; types 5, 1 and 4 sync the
	 * conversation again. An unknown id adopts a conversation from findPending, or creates and
	 * registers a new one. The sender and any listed members are added, a title is set and the
	 * count becomes 1. Afterwards the timestamp may move on, and the open conversation is
	 * refreshed or a background one raises a notice.
	 */
	protected final void handleEvent(MessageRecord event, int id, int level, boolean live) {
		ElementNode conversation = state.conversations.findById(id);
		// Stays 1 for an event with a requestId on a known conversation; such an event is not
		// added and raises no notice.
		int ignored = 1;
		if (conversation != null) {
			conversation.setState(level);
			if (event.requestId == -1) {
				ignored = 0;
				conversation.insertChild(event);
				if (event.type == 5) {
					sync(conversation);
				} else if (event.type == 1) {
					sync(conversation);
					// A type 1 event sends every queued line, whereas sendLine sends one line per
					// call.
					while (conversation.hasPending()) {
						core.sendReply(conversation, conversation.pollPending());
					}
				} else if (event.type == 4) {
					// A leave event (type 4) for the chat this client is leaving. When the leaver
					// is the client itself, leavingId is reset and the chat, if it is open, is
					// removed and closed. Another member leaving, or a replayed (non-live) event,
					// only syncs the chat again.
					if (live && id == leavingId) {
						if (event.address.equals(state.getSelfName())) {
							leavingId = -1;
							if (state.current != null && conversation.getIndex() == state.current.getIndex()) {
								// taken off the list first: closeChat draws the page under the chat
								removeConversation(conversation);
								ui.closeChat();
							}
						} else {
							sync(conversation);
						}
					} else {
						sync(conversation);
					}
				}
			}
		} else {
			if ((conversation = state.conversations.findPending(id)) == null) {
				conversation = new ElementNode();
				conversation.setIndex(id);
				state.conversations.add(conversation);
				sync(conversation);
			}
			ignored = 0;
			conversation.insertChild(event);
			// The sender becomes a member with the same removedMarker that startChat gives the
			// invitee.
			conversation.putAttribute(event.address, ElementNode.removedMarker);
			if (event.type == 5) {
				conversation.setTitle(event.text);
			} else {
				conversation.setDefaultTitle(event.name);
			}
			if (event.members != null) {
				// The member list is split on spaces; for example, "a b c" adds three members.
				Tokenizer tokens = new Tokenizer(" ", event.members);
				while (tokens.hasMore()) {
					conversation.putAttribute(tokens.next(), ElementNode.removedMarker);
				}
			} else {
				// Without a member list, the formatted text is the sender contact's website
				// detail. It is "" when the contact is unknown or has no website.
				if (getContacts().findByLabel(event.address) != null) {
					if (getContacts().findByLabel(event.address).details.website != null) {
						conversation.setFormatted(getContacts().findByLabel(event.address).details.website, false);
					} else {
						conversation.setFormatted("", false);
					}
				} else {
					conversation.setFormatted("", false);
				}
			}
			conversation.setCount(1);
			conversation.setState(level);
		}
		if (conversation != null) {
			// The timestamp moves only for events at or after conversation.getId(), so older
			// replayed events leave it alone.
			if (conversation.getId() <= event.time) {
				conversation.setFormatted(TextUtils.formatTimestamp(event.time), true);
			}
		}
		if (conversation == state.current) {
			ui.refreshConversation(live);
			return;
		}
		if (conversation != null) {
			// Leave events never raise a notice; other added events in a background conversation
			// set the count to 1 and notify the UI.
			if (event.type != 4 && conversation.isBackground() && ignored == 0) {
				conversation.setCount(1);
				ui.notifyConversation(conversation);
			}
		}
	}

	public final SearchResults getSearchResults() {
		return state.searchResults;
	}

	public final void onContactRemoved(String name) {
		state.removalPending = false;
		ui.showContactRemoved(name);
	}

	public final void setFlagCheck() {
		TimerTable.setTimer(5, 0L);
	}

	public final void requestMoreResults(int searchId) {
		Bundle message = new Bundle(2);
		message.addEntry(new Payload(5, 0, new Integer(52)));
		message.addEntry(new Payload(71, 0, new Integer(searchId)));
		core.outbox.put(message);
	}

	/**
	 * searchId -1 marks a new search still waiting for its id; in that state isCurrentSearch
	 * accepts any id during phase 2.
	 */
	public final void search(String query) {
		getSearchResults().query = query;
		getSearchResults().searchId = -1;
		Bundle message = new Bundle(2);
		message.addEntry(new Payload(5, 0, new Integer(49)));
		message.addEntry(new Payload(70, 3, query));
		core.outbox.put(message);
	}

	/**
	 * values needs at least five elements, and null entries are left out of the message. The
	 * values go to core.filters and profileSavePending is set before the message is queued. Timer
	 * 6 starts once it is queued.
	 */
	public final void saveProfile(String[] values) {
		Bundle message = new Bundle(2);
		core.filters = values;
		core.profileSavePending = true;
		message.addEntry(new Payload(5, 0, new Integer(31)));
		if (values[0] != null) message.addEntry(new Payload(9, 3, values[0]));
		if (values[1] != null) message.addEntry(new Payload(46, 3, values[1]));
		if (values[2] != null) message.addEntry(new Payload(40, 3, values[2]));
		if (values[3] != null) message.addEntry(new Payload(41, 3, values[3]));
		if (values[4] != null) message.addEntry(new Payload(42, 3, values[4]));
		int token = LocalizedText.nextId();
		message.addEntry(new Payload(145, 0, new Integer(token)));
		core.outbox.put(message);
		TimerTable.setTimer(6, System.currentTimeMillis());
	}

	public final MenuItemList getOptionRows() {
		return state.optionRows;
	}

	public final MenuItemList getMenuRows() {
		return state.menuRows;
	}

	public final void setServerAddress(String address) {
		try {
			// Record 7 holds the stored address. Only a changed address is stored and passed to
			// core.setHost.
			String stored = state.getStoredValue((byte) 7);
			if (!address.equals(stored)) {
				state.storeServerAddress(address);
				core.setHost(address);
			}
		} catch (InvalidRecordIDException e) {
			state.storeServerAddress(address);
			core.setHost(address);
		} catch (RecordStoreException e) {
			ui.handleError(e);
		}
	}

	protected final byte[] loadKeyBlock() {
		return state.loadKeyBlock();
	}

	protected final byte[] loadDecodedKey() {
		return state.loadDecodedKey();
	}

	/**
	 * Walks the contact book from the end. Each selected contact that is not yet a member is
	 * tagged with tagMarker. A chat with an id gets the tagged keys sent when there are any; a
	 * chat without one goes through startChat.
	 */
	public final void inviteSelected() {
		ElementNode conversation = state.current;
		ContactBook book = getContacts();
		for (int i = book.items.size() - 1; i >= 0; i--) {
			ServerEntry contact = book.getItemAt(i);
			if (contact != null && contact.selected && !conversation.hasAttribute(contact.label)) {
				conversation.putAttribute(contact.label, ElementNode.tagMarker);
			}
		}
		if (conversation.getIndex() != -1) {
			String keys = conversation.getTaggedKeys();
			if (keys != null) core.sendTagUpdate(conversation, keys);
		} else {
			startChat(conversation, "");
		}
	}

	/**
	 * Field 0 matches labels without regard to case and skips contacts whose status is -12. Field
	 * 1 matches last names exactly. Any other field, or no match, gives false.
	 */
	public final boolean hasEntry(String value, int field) {
		if (getContacts() != null) {
			int i = (state == null) ? 0 : (state.contacts == null) ? 0 : state.contacts.items.size();
			while (--i >= 0) {
				ServerEntry contact = getContacts().getItemAt(i);
				if (contact != null) {
					if (field == 0) {
						if (TextUtils.equalsIgnoreCase(contact.label, value)) {
							if (contact.status == -12) {
								continue;
							}
							return true;
						}
					} else if (field == 1) {
						if (contact.details.lastName.equals(value)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Phases 1 to 3 send a page status first. searchId -2 marks the search stopped; it is no
	 * longer -1, so the phase-2 rule in isCurrentSearch stops applying.
	 */
	public final void stopSearch(int phase, int searchId) {
		if (phase == 3 || phase == 2 || phase == 1) {
			core.sendPageStatus(searchId);
		}
		getSearchResults().searchId = -2;
	}

	/**
	 * Example: while searchId is -1, a reply with id 17 in phase 2 counts as current, but the same
	 * reply in phase 1 does not.
	 */
	public final boolean isCurrentSearch(int searchId, int phase) {
		if (getSearchResults().searchId == searchId || (getSearchResults().searchId == -1 && phase == 2)) return true;
		return false;
	}

	/**
	 * The local entry is removed from the call list and its listener only when it exists; the
	 * delete request (kind 18) with the index is queued either way.
	 */
	public final void deleteEntry(int index) {
		ConversationList callList = getCallList();
		ContactEntry entry = (ContactEntry) callList.getItem(index);
		if (entry != null) {
			callList.items.removeElement(entry);
			callList.listener.removeItem(entry);
		}
		Bundle message = new Bundle(2);
		message.addEntry(new Payload(5, 0, new Integer(18)));
		message.addEntry(new Payload(72, 0, new Integer(index)));
		core.outbox.put(message);
	}

	/**
	 * The requested label and timer 9 are recorded before the profile request (kind 45) is queued.
	 */
	public final void requestProfile(ServerEntry contact) {
		core.requestedLabel = contact.label;
		TimerTable.setTimer(9, System.currentTimeMillis());
		Bundle message = new Bundle(2);
		message.addEntry(new Payload(5, 0, new Integer(45)));
		message.addEntry(new Payload(6, 0, new Integer(contact.id)));
		core.outbox.put(message);
	}

	public final boolean isFlagged() {
		return state.flagged;
	}

	public final void setFlagged(boolean flag) {
		ui.setFlag(flag);
	}

	/**
	 * Negative earlier values are ignored. A missing contact leaves label and displayName null
	 * through the caught exceptions. A change into 99 completes a pending removal, and a change
	 * into 9 or 11 completes a pending block. A change out of 9 or 11 reports an unblock. Example:
	 * 3 to 99 with the label in pendingRemovals and removalPending set reports the removal, clears
	 * the flag and drops the label.
	 */
	public final void updateContactStatus(int contactId, int earlierValue, int laterValue) {
		if (earlierValue >= 0) {
			String label = null;
			String displayName = null;
			try {
				label = getContacts().findById(contactId).label;
			} catch (NullPointerException e) {
			}
			try {
				displayName = getContacts().findById(contactId).details.getDisplayName();
			} catch (NullPointerException e) {
			}
			if (earlierValue != 99 && laterValue == 99 && label != null) {
				if (pendingRemovals.contains(label) && state.removalPending) {
					onContactRemoved(displayName);
					pendingRemovals.removeElement(label);
				}
			}
			if ((earlierValue != 9 && laterValue == 9 && state.blockPending) || (earlierValue != 11 && laterValue == 11 && state.blockPending)) {
				state.blockPending = false;
				ui.showNotice(displayName);
			}
			if (earlierValue == 9 && laterValue != 9) {
				ui.showContactUnblocked();
			}
			if (earlierValue == 11 && laterValue != 11) {
				ui.showContactUnblocked();
			}
		}
	}

	public final ProgressBar getActive() {
		return state.getDisplay();
	}

	/**
	 * True empties the outbox and asks the session to stop; false only clears the stop request.
	 */
	public final void setEncryptionFlag(boolean b) {
		if (b) core.outbox.clear();
		core.session.stopRequested = b;
	}

	protected final void storeBytes(byte type, byte[] data) {
		state.writeBytes(type, data);
	}

	/**
	 * Replies for any other number are ignored. A dial number from the reply is used as given;
	 * otherwise core.dialNumber is used, with a plus when intlPrefix is set. A missing connection
	 * handler or a refused permission shows that the call failed.
	 */
	public final void onCallReply(String number, String dialNumber) {
		if (number.equals(calledNumber)) {
			ui.hideCallProgress();
			try {
				if (dialNumber != null) {
					ui.callNumber("tel:" + dialNumber);
					return;
				}
				if (intlPrefix == true) {
					ui.callNumber("tel:+" + core.dialNumber);
				} else {
					ui.callNumber("tel:" + core.dialNumber);
				}
			} catch (ConnectionNotFoundException e) {
				ui.showCallFailed();
				return;
			} catch (SecurityException e) {
				ui.showCallFailed();
				return;
			}
		}
	}

	/**
	 * signal, setHandler and setListener each set their own bit (2, 8 or 16) in state.flags under
	 * state.lock and wake one waiter, so the waiter can tell which change happened.
	 */
	public final void signal() {
		synchronized (state.lock) {
			state.flags |= 2;
			state.lock.notify();
		}
	}

	/**
	 * Example: "+4912" is stored as "4912"; a number without a plus is stored as given.
	 */
	private void setCalledNumber(String value) {
		if (value.startsWith("+")) {
			calledNumber = value.substring(1, value.length());
		} else {
			calledNumber = value;
		}
	}

	/**
	 * Any exception from disconnect is swallowed, so cancel never throws.
	 */
	public final void cancel() {
		try {
			core.session.disconnect();
		} catch (Exception e) {
		}
	}

	public final void setHandler(Handler callback) {
		synchronized (state.lock) {
			state.handler = callback;
			state.flags |= 8;
			state.lock.notify();
		}
	}

	public final void setListener(Callbacks callback) {
		synchronized (state.lock) {
			state.callbacks = callback;
			state.flags |= 16;
			state.lock.notify();
		}
	}

	public final void reportError(Exception e) {
		ui.handleError(e);
	}

	public final int getCount() {
		return core.retryCount;
	}

	public final int getIndex() {
		return core.lastNumber;
	}

	public final boolean isResumed() {
		return core.resumed;
	}

	public final void clearResumeKey() {
		core.lastKey = new byte[0];
	}

	/**
	 * Collects the ids of conversations with a non-zero count, growing the array by one each time.
	 * For example, counts 0, 2 and 1 on ids 5, 7 and 9 give [7, 9]. The list (kind 83) is sent
	 * even when empty, and counts are then reset. The unread mark is cleared only when the queue
	 * is empty.
	 */
	public final void markAllRead() {
		ConversationSet conversations = state.conversations;
		int[] ids = new int[0];
		for (int index = 0; index < conversations.items.size(); index++) {
			if (((ElementNode) conversations.items.elementAt(index)).getCount() != 0) {
				int[] extended = new int[ids.length + 1];
				System.arraycopy(ids, 0, extended, 0, ids.length);
				extended[extended.length - 1] = ((ElementNode) conversations.items.elementAt(index)).getIndex();
				ids = extended;
			}
		}
		Bundle message = new Bundle(2);
		message.addEntry(new Payload(5, 0, new Integer(83)));
		message.addEntry(new Payload(151, 6, ids));
		core.outbox.put(message);
		conversations.resetCounts();
		if (state.queue.items.size() == 0) ui.clearUnreadMark();
	}

	protected final void showMessage(short textId, short iconId) {
		ui.showIconNotice(textId, iconId);
	}

	protected final void showUpgrade(String text, String url, String more) {
		ui.showForcedUpgrade(text, url, more);
	}

	protected final void offerUpgrade(String text, String url, String more, boolean flag) {
		ui.showOptionalUpgrade(text, url, more, true);
	}

	/**
	 * Timer 0 starts only when connecting; the encryption level becomes 4 in both cases.
	 */
	public final void setConnectOnStart(boolean connect) {
		if (connect) {
			TimerTable.setTimer(0, System.currentTimeMillis());
		}
		ServerConnection.setEncryptionLevel(4);
	}

	public final byte getOrder() {
		return state.getOrder();
	}

	public final void setFilter(byte filter) {
		state.setFilter(filter);
	}

	public final byte getFilter() {
		return state.getFilter();
	}

	public final void setOrder(byte order) {
		state.setOrder(order);
	}

	/**
	 * Drops the encryption level to 0, then logs in again as a resumed login with the saved name
	 * and secret, so lastKey and the dial settings are kept.
	 */
	public final void restartSession() {
		ServerConnection.setEncryptionLevel(0);
		core.client.open(core.client.getDescriptor().firstName, core.client.getDescriptor().title, true);
	}

	public final void setCheck(boolean a) {
		core.mayOfferUpgrade = true;
	}

	/**
	 * Each byte is XORed with an RC4 keystream keyed by the bytes of state.getName(), and the
	 * result is stored as record type 1. readSecret undoes this with a new keystream from the same
	 * key, so the name must not change between saving and reading. If building the cipher throws
	 * ArithmeticException, nothing is stored.
	 */
	public final void saveSecret(String secret) {
		byte[] data = secret.getBytes();
		try {
			Rc4Cipher cipher = new Rc4Cipher(state.getName().getBytes());
			for (int i = 0; i < data.length; i++) {
				data[i] ^= cipher.nextKeyByte();
			}
			storeBytes((byte) 1, data);
		} catch (ArithmeticException e) {
			return;
		}
	}

	public final String readSecret() {
		Rc4Cipher keystream = null;
		byte[] secret = state.getEncrypted();
		try {
			keystream = new Rc4Cipher(state.getName().getBytes());
		} catch (ArithmeticException e) {
			return "";
		}
		// No stored secret gives ""; the same happens when the cipher cannot be built.
		if (secret == null) return "";
		byte[] decoded = new byte[secret.length];
		for (int i = 0; i < decoded.length; i++) {
			decoded[i] = (byte) (secret[i] ^ keystream.nextKeyByte());
		}
		return new String(decoded);
	}

	protected final void notifyFlag(boolean a) {
		ui.setAutoRefresh(a);
	}

	/**
	 * A stored key is returned as is. Otherwise the key is the first 8 of the 20 SHA-1 bytes over
	 * the name bytes followed by the owner bytes, and it is stored so later calls return the same
	 * value.
	 */
	public final byte[] computeKey() {
		byte[] out = null;
		byte[] stored = null;
		if ((stored = state.loadKey()) != null) return stored;
		Sha1Digest digest = new Sha1Digest();
		String phone = state.getName();
		byte[] phoneBytes = phone.getBytes();
		digest.update(phoneBytes, 0, phoneBytes.length);
		String username = state.getOwner();
		byte[] usernameBytes = username.getBytes();
		digest.update(usernameBytes, 0, usernameBytes.length);
		byte[] digestOut = new byte[20];
		digest.finish(digestOut, 0);
		out = new byte[8];
		System.arraycopy(digestOut, 0, out, 0, 8);
		state.storeKey(out);
		return out;
	}

	public final RecordStorage getStorage() {
		return state.storage;
	}

	public final void setCallState(int callState) {
		ui.setConnectionState(callState);
		// For a non-zero state, the icon notice appears only when no chat is open and state asks
		// for it; markCallNoticed runs in either case.
		if (callState != 0) {
			if (!state.isChatOpen() && state.needsCallNotice()) {
				ui.showIconNotice((short) 184, (short) 78);
			}
			state.markCallNoticed();
		}
	}

	/**
	 * Queues an account request (kind 29) with lastKey, label, secret, display name, email and
	 * field 100 set to 0. Label and secret go to the descriptor as in open, and all four values
	 * are also kept on core.
	 */
	public final void createAccount(String label, String displayName, String secret, String email) {
		this.state.descriptor.firstName = label;
		this.state.descriptor.title = secret;
		core.phoneA = label;
		core.phoneD = displayName;
		core.phoneB = secret;
		core.phoneC = email;
		Bundle message = new Bundle(7);
		message.addEntry(new Payload(5, 0, new Integer(29)));
		message.addEntry(new Payload(61, 4, core.lastKey));
		message.addEntry(new Payload(8, 3, label));
		message.addEntry(new Payload(64, 3, secret));
		message.addEntry(new Payload(9, 3, displayName));
		message.addEntry(new Payload(66, 3, email));
		message.addEntry(new Payload(100, 0, new Integer(0)));
		core.outbox.put(message);
	}

	public final void markComplete() {
		state.finished = true;
	}

	/**
	 * Sends the request again as kind 40 with label and text, without the empty fields that
	 * addContact sends.
	 */
	public final void resendRequest(String label, String text) {
		Bundle message = new Bundle(3);
		message.addEntry(new Payload(5, 0, new Integer(40)));
		message.addEntry(new Payload(8, 3, label));
		message.addEntry(new Payload(30, 3, text));
		core.outbox.put(message);
	}

	/**
	 * Like requestCall, but autoDial is left alone and the number is saved before the lookup goes.
	 */
	public final void setLocalNumberPublic(String a) {
		setCalledNumber(a);
		core.sendNumberLookup(a);
	}

	public final void clearPending() {
		core.session.wake();
	}

	public final void setDirty(boolean z) {
		core.notifyEnabled = z;
	}

	public final String getDescriptionText() {
		return core.webAddress;
	}

	public final byte computeLevel(boolean a) {
		return state.computeLevel(a);
	}

	/**
	 * Reads a platform system property; when it is absent, empty or "00", the result is 0. The
	 * first entry of countryMccs equal to it selects the dial code at the same index. The phone's
	 * leading digits, skipping a plus, are compared with that code: a match gives 1, otherwise 2.
	 * Example: code "12" and phone "+1234" compare "12", which gives 1. A phone shorter than the
	 * code throws StringIndexOutOfBoundsException.
	 */
	public final byte classifyCarrier(String phone) {
		byte result = 0;
		String property = System.getProperty("com.sonyericsson.net.cmcc");
		if (property != null && !(property.equals("")) && !(property.equals("00"))) {
			for (int i = 0; i < LocalizedText.countryMccs.length; i++) {
				if (property.equals(LocalizedText.countryMccs[i])) {
					int len = LocalizedText.countryDialCodes[i].length();
					String toMatch;
					if (phone.startsWith("+")) {
						toMatch = phone.substring(1, len + 1);
					} else {
						toMatch = phone.substring(0, len);
					}
					if (toMatch.equals(LocalizedText.countryDialCodes[i])) {
						result = 1;
					} else {
						result = 2;
					}
					break;
				}
			}
		}
		return result;
	}

	public final void endSession() {
		core.session.signal();
	}

	public final String getDescription() {
		return state.getDescription();
	}
}
