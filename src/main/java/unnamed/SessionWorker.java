/*
 * Runs a session's outgoing traffic as a loop driven by the global level from
 * ServerConnection.getEncryptionLevel(). Levels 0, 2 and 4 each build and send one handshake
 * bundle and then raise the level (0 to 1, 2 to 3, 4 to 5). Levels 5 to 8 take queued bundles and
 * decide whether to send, hold or drop each one. Every bundle carries its message id under key 5:
 * 19 for the hello, 21 for the secret, 77 for the inner user data and 23 for the settings. Levels
 * this loop never leaves, such as 1, 3 and 9, only sleep a second and poll again.
 */
package unnamed;

public final class SessionWorker implements Runnable {
    private Client account;
    public ServerConnection session;
    /**
     * Must be set before run starts, because run returns at once if it is still null. It is both
     * the wake-up signal and the source of the bundles that get sent.
     */
    public ObjectQueue messageQueue;
    private MainController errorHandler;

    public SessionWorker(MainController errorHandler, Client account) {
        this.errorHandler = errorHandler;
        this.account = account;
        this.messageQueue = null;
    }

    /**
     * Never returns normally once it has a queue. Only a Throwable, including an interrupt during
     * wait, sleep or take, ends the loop, and that Throwable is passed to errorHandler.
     */
    public final void run() {
        try {
            if (messageQueue != null) {
                while (true) {
                    synchronized (messageQueue) {
                        // The loop waits only while the queue is empty. Levels 0, 2 and 4 take
                        // nothing from it, so each of them runs only when at least one message is
                        // pending.
                        if (messageQueue.size() <= 0) {
                            messageQueue.wait();
                        }
                    }

                    if (ServerConnection.getEncryptionLevel() == 0) {
                        // The 20-byte nonce is kept on the session as well as sent in the hello
                        // bundle below.
                        this.session.peerNonce = ServerConnection.generateKey(20);

                        // State 0: send the client handshake with nonce and platform description
                        final Bundle resp = new Bundle(6);
                        resp.addEntry(new Payload(5, 0, new Integer(19)));
                        resp.addEntry(new Payload(75, 0, new Integer(3)));
                        resp.addEntry(new Payload(76, 4, this.session.peerNonce));
                        resp.addEntry(new Payload(77, 3,
                                1948 + "/" + "3.2.0.83" + "/" +
                                System.getProperty("microedition.platform") + "/" +
                                System.getProperty("microedition.profiles") + "/" +
                                System.getProperty("microedition.configuration") + "/" +
                                System.getProperty("microedition.encoding") + "/" +
                                System.getProperty("microedition.locale")));

                        String language = this.account.getLanguage();
                        if (language.length() == 0) {
                            language = "en-GB";
                        }
                        // A blank language falls back to "en-GB", and only the first two
                        // characters are sent, so "en-GB" becomes "en".
                        language = language.substring(0, 2);
                        resp.addEntry(new Payload(81, 3, language));
                        this.session.sendPacket(resp, true);
                        // On a failed send the queue is emptied and the level stays 0. The next
                        // pass then blocks until something new is queued and sends a fresh hello
                        // with a new nonce.
                        if (this.session.isConnected()) {
                            TimerTable.setTimer(12, System.currentTimeMillis());
                            TimerTable.setTimer(13, 0L);
                            if (ServerConnection.getEncryptionLevel() == 0) {
                                ServerConnection.setEncryptionLevel(1);
                            }
                        } else {
                            messageQueue.clear();
                        }
                    } else if (ServerConnection.getEncryptionLevel() == 2) {
                        // Timer 12 is started when the hello goes out and is cleared here. Timer
                        // 13 is cleared at the hello and started when this packet is sent.
                        TimerTable.setTimer(12, 0L);

                        // State 2: send the RSA-encrypted shared secret and the ciphered user data
                        final Bundle resp = new Bundle(2);
                        resp.addEntry(new Payload(5, 0, new Integer(21)));

                        // A new 20-byte secret is made on each pass through this state. initKeys
                        // is then called after it is stored and before userDataCipher encrypts the
                        // user data.
                        this.session.sharedSecret = ServerConnection.generateKey(20);
                        final byte[] data;
                        try {
                            final byte[] encryptedSecret = new BigNumber(BlockCipher.encodeBlock(this.session.sharedSecret, 48))
                                    .modPow(this.session.shortRsaKey.exponent, this.session.shortRsaKey.modulus).toByteArray();
                            // 50-byte block, right-aligned, prefixed with 'P', 'S'
                            data = new byte[50];
                            // The RSA result is right-aligned in the 50-byte buffer. For example,
                            // a 48-byte result fills offsets 2 to 49 and leaves offsets 0 and 1
                            // for the prefix.
                            System.arraycopy(encryptedSecret, 0, data, data.length - encryptedSecret.length, encryptedSecret.length);
                            data[0] = 80;
                            data[1] = 83;
                        } catch (Exception e) {
                            // The level stays 2, so after the queue is cleared the next queued
                            // message starts another attempt with a new secret.
                            messageQueue.clear();
                            this.errorHandler.handleError(new GameException(9));
                            continue;
                        }

                        this.session.initKeys();
                        resp.addEntry(new Payload(79, 4, data));

                        final Bundle userData = new Bundle(3);
                        userData.addEntry(new Payload(5, 0, new Integer(77)));
                        userData.addEntry(new Payload(121, 4, this.account.computeKey()));
                        userData.addEntry(new Payload(8, 3, this.account.getOwner()));
                        userData.addEntry(new Payload(122, 3, this.session.getLoginToken()));
                        byte[] userDataBlock = userData.serialize();
                        // The serialized user data is encrypted in place, one byte at a time and
                        // in order, before it is added as key 123.
                        for (int i = 0; i < userDataBlock.length; i++) {
                            userDataBlock[i] = this.session.userDataCipher.crypt(userDataBlock[i]);
                        }
                        resp.addEntry(new Payload(123, 4, userDataBlock));

                        // The packet is sent only if messages are still pending. If the queue has
                        // emptied, the level goes back to 0 and the whole handshake restarts.
                        if (messageQueue.size() > 0) {
                            TimerTable.setTimer(13, System.currentTimeMillis());
                            this.session.sendPacket(resp, true);
                            if (ServerConnection.getEncryptionLevel() == 2) {
                                ServerConnection.setEncryptionLevel(3);
                            }
                        } else {
                            ServerConnection.setEncryptionLevel(0);
                        }
                    } else if (ServerConnection.getEncryptionLevel() == 4) {
                        // State 4: send the client settings
                        final Bundle settingsData = new Bundle(3);
                        settingsData.addEntry(new Payload(5, 0, new Integer(23)));
                        settingsData.addEntry(new Payload(85, 2, new byte[] {0x7F, 0x0, 0x0, 0x1, 0x58, 0x4}));
                        settingsData.addEntry(new Payload(65, 3, this.account.status));
                        settingsData.addEntry(new Payload(126, 6, new int[] {1, 2, 3}));
                        settingsData.addEntry(new Payload(138, 3, LocalizedText.getLanguageCode()));
                        this.session.sendPacket(settingsData, true);
                        // The level is moved to 5 with no check on whether the send succeeded.
                        ServerConnection.setEncryptionLevel(5);
                    } else if (ServerConnection.getEncryptionLevel() == 5 || ServerConnection.getEncryptionLevel() == 8) {
                        // Levels 5 and 8 remove the message first. Ids 28 and 29 are dropped when
                        // stopRequested is set, and the other ids are put back at the tail.
                        final Bundle msg = (Bundle) messageQueue.take();

                        if (msg != null) {
                            final Integer messageId = msg.getInteger(5);
                            if (messageId != null && (messageId.intValue() == 28 ||
                                messageId.intValue() == 26 ||
                                messageId.intValue() == 29)) {
                                if (messageId.intValue() == 28 && !this.session.stopRequested) {
                                    // Outgoing 28 and 29 messages have the account status appended
                                    // under key 65 before sending, and each stamps its own timer
                                    // (0 or 19).
                                    msg.addEntry(new Payload(65, 3, this.account.status));
                                    TimerTable.setTimer(0, System.currentTimeMillis());
                                    this.session.sendPacket(msg, true);
                                } else if (messageId.intValue() == 29 && !this.session.stopRequested) {
                                    msg.addEntry(new Payload(65, 3, this.account.status));
                                    TimerTable.setTimer(19, System.currentTimeMillis());
                                    this.session.sendPacket(msg, true);
                                } else if (messageId.intValue() == 26) {
                                    // The level is set to 9 before the goodbye is sent, so after
                                    // the disconnect this loop only sleeps.
                                    ServerConnection.setEncryptionLevel(9);
                                    this.session.sendPacket(msg, true);
                                    this.session.disconnect();
                                }
                            } else {
                                // A held message makes a signed-in account reopen with its
                                // profile's first name and title before the message is requeued.
                                // The one-second sleep keeps this retry loop from spinning.
                                if (messageId != null && this.account.isSignedIn()) {
                                    Profile curProfile = this.account.loadDescriptor();
                                    String firstName = curProfile.firstName;
                                    curProfile = this.account.loadDescriptor();
                                    this.account.open(firstName, curProfile.title, true);
                                }
                                // Requeue the message and retry later
                                Thread.sleep(1000L);
                                messageQueue.put(msg);
                            }
                        }
                    } else if (ServerConnection.getEncryptionLevel() == 6) {
                        final Bundle msg = (Bundle) messageQueue.take();

                        // Level 6 expects every message to carry key 5. If one does not, intValue
                        // throws and the outer catch ends the loop.
                        int messageId = msg.getInteger(5).intValue();
                        if (messageId == 12) {
                            TimerTable.setTimer(11, System.currentTimeMillis());
                        } else if (messageId == 35) {
                            TimerTable.setTimer(2, System.currentTimeMillis());
                        } else if (messageId == 45) {
                            TimerTable.setTimer(9, System.currentTimeMillis());
                        } else if (messageId == 71) {
                            TimerTable.setTimer(10, System.currentTimeMillis());
                        }

                        // At this level every message is forwarded except 28, which is taken and
                        // discarded.
                        if (messageId != 28) {
                            this.session.sendPacket(msg, true);
                        }
                        // The level is checked again after sending, so 26 ends the session and 35
                        // moves to level 7 only if the level is still 6.
                        if (ServerConnection.getEncryptionLevel() == 6) {
                            if (messageId == 26) {
                                ServerConnection.setEncryptionLevel(9);
                                this.session.disconnect();
                            } else if (messageId == 35) {
                                ServerConnection.setEncryptionLevel(7);
                            }
                        }
                    } else if (ServerConnection.getEncryptionLevel() == 7) {
                        // State 7: only message 26 is sent, then the session closes
                        final Bundle msg = (Bundle) messageQueue.take();
                        // At level 7, messages other than 26 are removed and never sent.
                        if (msg.getInteger(5).intValue() == 26) {
                            this.session.sendPacket(msg, true);
                            ServerConnection.setEncryptionLevel(9);
                            this.session.disconnect();
                        }
                    } else {
                        // The sleep keeps unhandled levels from busy-waiting while other code
                        // moves the level on.
                        Thread.sleep(1000L);
                    }
                }
            }
        } catch (Throwable e) {
            this.errorHandler.handleError(e);
        }
    }
}
