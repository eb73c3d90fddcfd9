/*
 * Keeps one socket session to a server chosen from a fixed host list, and carries the protocol's
 * packets over it. connect opens the socket, moves state to 2 and starts run on a new thread. run
 * parses framed packets and hands them to the listener. sendPacket encodes a Bundle into a
 * 512-byte output buffer. A frame is a varint length, header byte 65, an entry count, then type,
 * key and value per entry, and a 4-byte little-endian checksum. encryptionLevel gates the ciphers
 * and the keyed checksum that initKeys derives, and a failed connect backs off and retries while
 * the account stays signed in.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.io.SocketConnection;

public final class ServerConnection implements Runnable
{
	private MessageListener listener = null;
	private MainController errorHandler = null;
	private ObjectQueue messageQueue = null;
	private Bundle currentPacket = new Bundle();
	private Client accountState = null;
	private String loginToken = null;
	/**
	 * 0 idle, 1 connecting, 2 connected with the reader thread running, 3 during teardown; connect
	 * does nothing unless it finds 0.
	 */
	private int state;
	/**
	 * Read-side fields are static because readByte is static; every instance shares one input
	 * stream, incoming checksum, incoming cipher and encryption level.
	 */
	private static InputStream inputStream = null;
	/**
	 * The current packet's body and checksum, read in full by readPacket before any field is
	 * parsed from it.
	 */
	private static ByteArrayInputStream packetBuffer = null;
	private static int bytesRead = 0;
	private static byte lastByte;
	private static int lastReadValue;
	/**
	 * writeByte and writeBytes flush this as soon as it holds 512 bytes, and sendPacket flushes
	 * the remainder after writing the checksum.
	 */
	private byte[] outBuffer = new byte[512];
	private int outLength = 0;
	private OutputStream outputStream = null;
	/**
	 * Reset per packet by run with sessionKey, which stays null until initKeys runs.
	 */
	private static Checksum inChecksum = new Checksum();
	private Checksum outChecksum = new Checksum();
	private static Rc4Cipher serverCipher = null;
	private Rc4Cipher clientCipher = null;
	/**
	 * Derived by initKeys but not used by this class.
	 */
	public Rc4Cipher userDataCipher = null;
	private static Random random = new Random();
	/**
	 * initKeys derives keys only when peerNonce, localNonce and sharedSecret are each exactly 20
	 * bytes long.
	 */
	public byte[] peerNonce = null;
	public byte[] localNonce = null;
	private byte[] sessionKey = null;
	public byte[] sharedSecret = null;
	public byte[] publicExponent = {1, 0, 1};
	// the 129-byte RSA modulus: 0, then the 1024-bit key of the stand-in server (stubs/standin)
	private byte[] modulus = {0, -100, 78, -88, -88, 28, 73, -14, -79, -57, -121, -7, 5, 37, -63, -105,
		-13, 111, -94, 18, -95, -71, -28, 0, 66, 37, 62, -3, -101, 6, -43, 44,
		36, -60, -43, -111, 59, -16, -12, 87, -23, 49, -113, 111, -45, 45, -24, -42,
		8, 41, -81, 94, -9, 33, -110, -78, 66, 41, -101, -88, -26, -91, -46, -79,
		7, 106, 4, 82, -20, 121, -70, -71, 50, 23, -12, -116, -113, 26, -66, 1,
		-62, -45, 117, 56, 100, -37, 127, 100, -24, 84, 110, 53, 3, 98, -49, 0,
		-76, 11, 84, 68, 78, 75, -58, 88, 32, -57, 51, -64, -81, 92, 63, -101,
		94, -8, -54, -71, -114, -117, 46, -47, 38, 50, -8, 101, 30, -102, 6, -40,
		-33};
	// placeholder for a 129-byte key
	public byte[] fallbackModulus = new byte[129];
	public BlockCipher rsaKey = new BlockCipher(1024, publicExponent, modulus);
	public BlockCipher shortRsaKey = new BlockCipher(384, publicExponent);
	public boolean paused = false;
	public boolean stopRequested = false;
	/**
	 * Largest values that fit in 1, 2, 3 and 4 seven-bit groups (2^7-1 up to 2^28-1); varintSize32
	 * counts how many of them a value exceeds.
	 */
	private static final int[] varintLimits32 = {127, 16383, 2097151, 268435455};
	/**
	 * The same bounds for up to 8 groups, then Long.MAX_VALUE, so the search in varintSize64 ends
	 * inside the table for any non-negative long.
	 */
	private static final long[] varintLimits64 = {127, 16383, 2097151, 268435455, 34359738367L, 4398046511103L, 562949953421311L, 72057594037927935L, Long.MAX_VALUE};
	private SocketConnection socket = null;
	/**
	 * 2 or more decrypts incoming bytes, 3 or more encrypts outgoing bytes, and 4 or more keys the
	 * outgoing checksum with sessionKey.
	 */
	private static int encryptionLevel = 0;
	private String host;
	private byte retryCount = 0;
	private boolean flushed = false;
	private long lastActivityTime = 0L;
	public boolean flushPending = false;
	public boolean retryOnFailure = false;
	/**
	 * Counts failed reconnect rounds and picks the backoff delay; wake and a successful connect
	 * reset it to 0.
	 */
	private int failCount;
	private int waitMillis;
	// the connection's own monitor, so that the reconnect backoff's wait inside connect releases it
	private final Object lock = this;
	/**
	 * pickServer chooses one of these at random, and after a failed open connect steps to the next
	 * one, wrapping at the end.
	 */
	private static String[] directoryServers = {"dir1.sd.skype.net:9010", "dir2.sd.skype.net:9010", "dir3.sd.skype.net:9010", 
		"dir4.sd.skype.net:9010", "dir5.sd.skype.net:9010", "dir6.sd.skype.net:9010", "dir7.sd.skype.net:9010", 
		"dir8.sd.skype.net:9010"};
	/**
	 * -1 until pickServer has chosen an index.
	 */
	private static int serverIndex = -1;
	private int maxRetries = 3;
	private int retryAttempts = 0;
	/**
	 * Kept so disconnect and forceClose can abort an open that is still in progress.
	 */
	private SocketOpener connector;

	/**
	 * setListener must run before any send or read, since sendPacket and readPacket call
	 * listener.refresh without a null check.
	 */
	public ServerConnection(MainController errorHandler, ObjectQueue messageQueue, Client accountState) {
		this.errorHandler = errorHandler;
		this.messageQueue = messageQueue;
		this.accountState = accountState;
	}

	/**
	 * Because lock is this, notifyAll ends a backoff wait inside connect early, and the reset
	 * makes the next backoff start at the shortest delay; it also wakes threads blocked in
	 * awaitSignal.
	 */
	public final void wake() {
		synchronized(lock) {
			failCount = 0;
			lock.notifyAll();
		}
	}

	/**
	 * Only from state 0: opens the socket and starts the reader thread. Without retryOnFailure, a
	 * failed open tries two other hosts before the error reaches the outer handlers. With
	 * retryOnFailure, it retries the same host with 10 s pauses.
	 */
	private synchronized void connect(){
		int connectAttempts;
		socket = null;
		inputStream = null;
		outputStream = null;
		retryAttempts = 0;
		retryCount++;
		connectAttempts = 0;
		String nextHost;

		if (state == 0) {
			state = 1;
			encryptionLevel = 0;

			try {
				while (true) {
					try {
						if (host == null || host.length() < 1) {
							host = pickServer();
						}

						if (stopRequested) {
							return;
						}

						sessionKey = null;
						// Timer 18 is stamped with the current time and a 30000 ms period while
						// the socket opens, and cleared to 0 once the open returns or fails.
						TimerTable.setTimer(18, System.currentTimeMillis());
						TimerTable.setPeriod(18, 30000L);
						outLength = 0;
						maxRetries = 3;
						connector = new SocketOpener(host);
						socket = connector.connect();
						TimerTable.setTimer(18, 0L);
						maxRetries = 3;
						inputStream = socket.openInputStream();
						outputStream = socket.openOutputStream();
						if (socket == null || inputStream == null || outputStream == null) {
							throw new IOException();
						}

						// run loops only while state is 2, so the state must change before the
						// thread starts.
						state = 2;
						if (state == 2) {
							Thread thread = new Thread(this);
							thread.start();
							failCount = 0;
						}

						if (retryOnFailure) {
							retryOnFailure = false;
						}

						return;
					}
					catch (Throwable e) {
						TimerTable.setTimer(18, 0L);
						try {
							// socket may still be null here; the exception is swallowed.
							socket.close();
						} catch (Exception ignored) {}
						// Goes to the SecurityException handler below, which reports error 0.
						if (e instanceof SecurityException) {
							throw e;
						}

						if (!retryOnFailure) {
							state = 0;
							getClass();
							// try up to two other directory servers before giving up
							if (connectAttempts < 2) {
								connectAttempts++;
								if (serverIndex == -1) {
									nextHost = pickServer(); 
								} else {
									// With eight hosts, serverIndex 7 wraps to 0, so the hosts are
									// visited in order from the random starting point.
									if (serverIndex < directoryServers.length - 1) {
										serverIndex++;
									} else {
										serverIndex = 0;
									}

									nextHost = directoryServers[serverIndex];
								}

								host = nextHost;
							} else {
								// Leaves a fresh random host for the next attempt and passes the
								// failure to the outer handlers.
								host = pickServer();
								throw e;
							}
						} else if (++retryAttempts < maxRetries) {
							try {
								if (stopRequested) {
									return;
								}

								Thread.sleep(10000L);
							} catch (InterruptedException ignored) {}
						} else {
							retryOnFailure = false;
							encryptionLevel = 0;
							throw new GameException(7);
						}
					}
				}
			} catch (IOException e) {
				state = 0;
				if (accountState.isSignedIn()) {
					ServerConnection thiz = this;
					if (!accountState.isSignedIn()) {
						errorHandler.handleError(new GameException(1));
					} else {
						// The comparison uses the old count. Trace: the first failure compares 0,
						// raises failCount to 1 and waits 5000 ms. Counts 10–14 wait 1 min, 15–18
						// wait 15 min and 19–67 wait 30 min; a round that finds 68 reports error 7
						// and empties the queue.
						if (thiz.failCount++ > 67) {
							thiz.errorHandler.handleError(new GameException(7));
							thiz.messageQueue.clear();
						} else {
							// back off longer the more attempts have failed, then reconnect
							synchronized (thiz.lock) {
								thiz.waitMillis = 0;
								if (thiz.failCount < 10) {
									thiz.waitMillis = 5000;
								} else if (thiz.failCount < 15) {
									thiz.waitMillis = 60000;
								} else if (thiz.failCount < 19) {
									thiz.waitMillis = 900000;
								} else if (thiz.failCount < 68) {
									thiz.waitMillis = 1800000;
								}

								try {
									// wait releases this monitor, which connect holds, so wake can
									// cut the delay short. The recursive connect runs only if the
									// account is still signed in and no connection was made
									// meanwhile.
									thiz.lock.wait(thiz.waitMillis);
									if (thiz.accountState.isSignedIn() && (thiz.state == 0 || thiz.state == 1)) {
										thiz.connect();
									}
								} catch (InterruptedException ignored) {}
							}
						}
					}
				} else if (failCount == 0) {
					errorHandler.handleError(new GameException(1));
				}
			} catch(SecurityException e1) {
				state = 0;
				errorHandler.handleError(new GameException(0));
			} 
			catch (Throwable e1) {
					state = 0;
					errorHandler.handleError(e1);
			}
		}
	}

	/**
	 * Aborts a pending open through connector, closes the socket and both streams and empties the
	 * outgoing queue, passing through state 3 to 0. From states 0 or 3 it only clears timer 16,
	 * retryCount and the encryption level.
	 */
	public final void disconnect() {
		retryCount = 0;
		TimerTable.setTimer(16, 0L);
		if (state == 2 || state == 1) {
			synchronized(this) {
				state = 3;
				try {
					connector.fail(new IOException());
				} catch (Exception ignored) {}
				try {
					socket.close();
				} catch (Exception ignored) {}
				try {
					inputStream.close();
				} catch (Exception ignored) {}
				try {
					outputStream.close();
				} catch (Exception ignored) {}
				messageQueue.clear();
				state = 0;
				encryptionLevel = 0;
			}
		}
		encryptionLevel = 0;
	}

	public final void shutdown() {
		// Set before disconnect so the connect loop and later sends stop instead of reopening.
		stopRequested = true;
		disconnect();
	}

	public final boolean isConnected() {
		if (state==2)
			return true;
		else
			return false;
	}

	public static int getEncryptionLevel() {
		return encryptionLevel;
	}

	public static void setEncryptionLevel(int level) {
		encryptionLevel = level;
	}

	public final void setListener(MessageListener listener) {
		this.listener = listener;
	}

	/**
	 * Reader thread body. The checksum is reset before each packet because sendPacket's framing
	 * starts a new checksum per top-level packet. A null packet, from a malformed nested header,
	 * leads to disconnect, which sets state 0 and ends the loop.
	 */
	public final void run() {
		try {
			while (state == 2) {
				inChecksum.reset(sessionKey);
				currentPacket = readPacket();
				bytesRead = 0;
				if(listener!=null) {
					if (currentPacket != null)
						listener.handleMessage(currentPacket);
				}

				if (currentPacket == null) {
					disconnect();
				}
			}
		} catch (Throwable e) {
			if (e instanceof IOException) {
				try {
					// An IOException after disconnect already ran finds state 0 and is dropped
					// without a report.
					if (state == 2 || state == 1) {
						disconnect();
						errorHandler.handleError(new GameException(2));
					}
				} catch (Throwable e2) {
					errorHandler.handleError(e2);
				}
			} else {
				errorHandler.handleError(e);
			}
		}
	}

	/**
	 * Writes one packet, or with writeChecksum false a nested bundle into the packet being
	 * written. While disconnected, at computeLevel 3 the packet is dropped. A packet whose field 5
	 * is 19 opens the connection and gets field 80 set to 0. Any other packet is queued and
	 * returns, unless no login token is available; then the queue is emptied, the UI goes offline
	 * and nothing is sent.
	 */
	public final synchronized void sendPacket(Bundle b, boolean writeChecksum) throws GameException {
		Integer id;
		Throwable e1;
		int length;

		id = b.getInteger(5);
		listener.refresh();
		try {
			if (isConnected() == false){
				if (accountState.computeLevel(false) == 3) {
					return;
				}

				if (loginToken == null) {
					loginToken = new SessionFetcher().getSessionId();
				}

				if (loginToken == null && stopRequested == false) {
					messageQueue.clear();
					accountState.ui.notifyOffline();
				} else if (id.intValue() == 19) {
					connect();
					failCount = 0;
					b.addEntry(new Payload(80, 0, new Integer(0)));
				} else {
					encryptionLevel = 0;
					messageQueue.put(b);
					return;
				}
			}

			if (stopRequested) {
				disconnect();
			}

			if (isConnected() == false) {
				return;
			}

			// The length excludes the header byte and entry count; the +2 below counts them as two
			// bytes, which holds while the top-level entry count fits one varint byte (under 128).
			length = computeSize(b, false);
			// A nested bundle keeps adding to the running checksum of its enclosing packet.
			if (!writeChecksum) {
				// a nested bundle goes on with the checksum of its packet
			} else if (encryptionLevel < 4) {
				outChecksum.reset(null);
			} else {
				outChecksum.reset(sessionKey);
			}

			if (writeChecksum == true) { 
				// The length prefix is written outside the checksum, matching readPacket, which
				// reads it with addToChecksum false.
				writeVarint(length + 2, false);
			}

			writeVarint(65, true); 
			int size = b.entries.size(); 
			writeVarint(size, true);

			for (int i = 0; i < size; i++) {
				Payload p = (Payload)b.entries.elementAt(i);
				writeVarint(p.type, true);
				writeVarint(p.key, true);
				// Type 2 is written raw with no length, as readPacket reads exactly 6 bytes. Type
				// 3 is UTF-8 plus a 0 terminator, and type 4 is a varint length then the bytes.
				// Type 5 recurses into the same buffer and checksum, and type 6 is a count then
				// one varint per element.
				switch (p.type) {
				case 0:
					writeVarint(p.getInt(), true);
					break;
				case 1:
					writeVarlong(p.getLong(), true);
					break;
				case 2:
					writeByteArray(p.getByteArray(), true);
					break;
				case 3:
					String s = (String)p.payload;
					writeBytes(s.getBytes("UTF-8"), true);
					writeByte((byte)0, true);
					break;
				case 4: 
					byte[] array = p.getByteArray();
					writeVarint(array.length, true);
					writeByteArray(array, true);
					break;
				case 5: 
					sendPacket((Bundle)p.payload, false);
					break;
				case 6: 
					writeIntArray(p.getIntArray(), true);
				}
			}

			if (writeChecksum == true) {
				int checksum = outChecksum.getValue();

				// Little-endian and outside the checksum, but still encrypted by writeByte at
				// level 3 or above; the flush then sends the whole frame.
				writeByte((byte)checksum, false);
				writeByte((byte)(checksum >> 8), false);
				writeByte((byte)(checksum >> 16), false);
				writeByte((byte)(checksum >>> 24), false);
				flushBuffer();
			}

			return;
		} catch (Throwable e) {
			e1 = e;
		}

		if (!(e1 instanceof IOException)) {
			// A NullPointerException anywhere in the send ends it without a report.
			if (e1 instanceof NullPointerException) {
				return;
			}

			errorHandler.handleError(e1);
			return;
		}

		try {
			// An I/O failure while connecting or connected tears the connection down and reports
			// error 2; in state 3 it reports error 4, and in state 0 nothing is reported.
			if (state != 0) {
				if (state == 2 || state == 1) {
					disconnect();
					errorHandler.handleError(new GameException(2));
					return; 
				}

				errorHandler.handleError(new GameException(4));
			}

			return;
		} catch (Throwable e2) {
			errorHandler.handleError(e2);
		}
	}

	/**
	 * Byte count of writeVarint's output. A negative int is written as unsigned and so always
	 * takes 5 bytes. Example: 300 exceeds 127 but not 16383, giving 2. Values above 268435455 run
	 * past the table, and the caught exception leaves position 4, giving 5.
	 */
	private static int varintSize32(int i) {
		if (i < 0) {
			return varintLimits32.length + 1;
		}

		int position = 0;
		try {
			for (position = 0; i > varintLimits32[position]; position++) {}
		} catch (IndexOutOfBoundsException ignore) {
		} 

		return position + 1;
	}

	/**
	 * Same count for longs: a negative long takes 10 bytes. Example: 2^35 exceeds the first five
	 * limits, giving 6.
	 */
	private static int varintSize64(long l) {
		if (l < 0L) {
			return varintLimits64.length + 1;
		}

		int position = 0;
		try {
			for (position = 0; l > varintLimits64[position]; position++) {}
		} catch (IndexOutOfBoundsException ignore) {
		}

		return position + 1;
	}

	/**
	 * Must agree byte for byte with what sendPacket writes, since the frame length is sent before
	 * the body. With includeLengthField a nested bundle also counts its header byte and
	 * entry-count varint.
	 */
	private static int computeSize(Bundle bundle, boolean includeLengthField) throws UnsupportedEncodingException {
		int accumulator = 0;
		int loop = 0;
		while (loop < bundle.entries.size()) {
			Payload p = (Payload)bundle.entries.elementAt(loop);
			accumulator += varintSize32(p.type);
			accumulator += varintSize32(p.key);
			switch (p.type) {
			case 0:
				accumulator += varintSize32(p.getInt());
				break;
			case 1:
				accumulator += varintSize64(p.getLong());
				break;
			case 2:
				accumulator += p.getByteArray().length;
				break;
			case 3:
				byte[] bytes = ((String)p.payload).getBytes("UTF-8");
				accumulator += bytes.length + 1;
				break;
			case 4:
				byte[] bytesArray = p.getByteArray();
				accumulator += p.getByteArray().length + varintSize32(bytesArray.length);
				break;
			case 5:
				accumulator += computeSize((Bundle)p.payload, true);
				break;
			case 6:
				accumulator += varintSize32(p.getIntArray().length);
				for (int loopArray = 0; loopArray < p.getIntArray().length; loopArray++) {
					accumulator += varintSize32(p.getIntArray()[loopArray]);
				}
				break;
			}

			loop++;
		}
		if (includeLengthField) {
			// a nested bundle carries its own header: 65 and the entry count
			accumulator += 1 + varintSize32(bundle.entries.size());
		}
		return accumulator;
	}

	/**
	 * Throws on end of stream. At level 2 or above the byte is decrypted before it reaches the
	 * checksum, so the checksum covers plaintext, as writeByte's does on the sending side.
	 */
	private static byte readByte(boolean addToChecksum, InputStream inputStream) throws IOException {
		lastReadValue = inputStream.read();
		if (lastReadValue == -1) {
			throw new IOException();
		}

		lastByte = (byte)lastReadValue;
		if (encryptionLevel >= 2) {
			lastByte = serverCipher.crypt(lastByte);
		}

		bytesRead++;
		if (addToChecksum == true) {
			inChecksum.update(lastByte);
		}

		return lastByte;
	}

	/**
	 * The checksum takes the plaintext byte while the buffer gets the encrypted one; reaching 512
	 * bytes flushes at once.
	 */
	private void writeByte(byte b, boolean addToChecksum) throws IOException {
		if (encryptionLevel >= 3) {
			outBuffer[outLength++] = clientCipher.crypt(b);
		} else {
			outBuffer[outLength++] = b;
		}

		if (addToChecksum == true) {
			outChecksum.update(b);
		}

		if (outLength == 512) {
			flushBuffer();
		}
	}

	/**
	 * Encrypts the caller's array in place at level 3 or above. Example: with 500 bytes buffered,
	 * a 30-byte array sends 12 bytes in a full flush and leaves 18 buffered.
	 */
	private void writeBytes(byte[] bytes, boolean addToChecksum) throws IOException {
		int loop = 0;

		if (addToChecksum == true) {
			outChecksum.update(bytes);
		}

		if (encryptionLevel >= 3) {
			for (int loop2 = 0; loop2 < bytes.length; loop2++) {
				bytes[loop2] = clientCipher.crypt(bytes[loop2]);
			}
		}

		while (outLength + (bytes.length - loop) > 512) {
			System.arraycopy(bytes, loop, outBuffer, outLength, 512 - outLength);
			loop += 512 - outLength;
			outLength = 512;
			flushBuffer();
		}

		System.arraycopy(bytes, loop, outBuffer, outLength, bytes.length - loop);
		outLength += bytes.length - loop;
		if (outLength == 512) {
			flushBuffer();
		}
	}

	/**
	 * Timer 16 holds the start time of a write that may block and is cleared when it returns. If
	 * flushPending is set, the listener's release is called once.
	 */
	private void flushBuffer() throws IOException {
		TimerTable.setTimer(16, System.currentTimeMillis());
		outputStream.write(outBuffer, 0, outLength);
		outputStream.flush();
		TimerTable.setTimer(16, 0L);
		if (flushPending){
			listener.release();
			flushPending = false;
		}
		outLength = 0;
	}

	/**
	 * The length varint comes straight from the socket and is not checksummed. Example: bytes 0x96
	 * 0x01 give 22 + (1 << 7) = 150. Then length plus 4 checksum bytes are read in full before
	 * parsing from packetBuffer. At level 2 or above readByte decrypts the length bytes as well.
	 */
	private Bundle readPacket() throws IOException {
		int packetLength = 0;
		int shift = 0;
		byte inByte = readByte(false, inputStream);
		while ((inByte & 0x80) > 0) {
			packetLength += (inByte & 0x7f) << shift;
			shift += 7;
			inByte = readByte(false, inputStream);
		}

		packetLength += inByte << shift;

		// packet body followed by a 4-byte checksum
		byte[] readBuffer = new byte[packetLength + 4];
		int bytesRead = 0;
		while (bytesRead != readBuffer.length) {
			int readSize = inputStream.read(readBuffer, bytesRead, readBuffer.length - bytesRead);
			if (readSize == -1) {
				throw new IOException();
			}
	
			bytesRead += readSize;
		}

		packetBuffer = new ByteArrayInputStream(readBuffer);
		listener.refresh();
		byte headerByte = readByte(true, packetBuffer);
		if (headerByte != 65) {
			throw new IOException();
		}

		int entryCount = readVarint(true); 
		Bundle packetBundle = new Bundle(entryCount);
		Object payloadValue = null;

		for (int loopBundle = 0; loopBundle < entryCount; loopBundle++) {
			int entryType = readVarint(true);
			int entryKey = readVarint(true);
			switch (entryType) {
			case 0:
				payloadValue = new Integer(readVarint(true));
				break;
			case 1:
				payloadValue = new Long(readVarlong(true));
				break;
			case 2:
				byte[] partialBytes = new byte[6];
				partialBytes[0] = readByte(true, packetBuffer);
				partialBytes[1] = readByte(true, packetBuffer);
				partialBytes[2] = readByte(true, packetBuffer);
				partialBytes[3] = readByte(true, packetBuffer);
				partialBytes[4] = readByte(true, packetBuffer);
				partialBytes[5] = readByte(true, packetBuffer);
				payloadValue = partialBytes;
				break;
			case 3:
				payloadValue = readString(true);
				break;
			case 4:
				payloadValue = readBytes(true);
				break;
			case 5:
				try {
					// A nested bundle with a bad header makes the whole packet null instead of
					// throwing, and run then disconnects.
					payloadValue = readPacketUnchecked();
				} catch (IllegalArgumentException e) {
					return null;
				}
				break;
			case 6:
				payloadValue = readIntArray(true);
			}

			packetBundle.addEntry(new Payload(entryKey, entryType, payloadValue));
		}

		// Taken before the trailing bytes are read; those use addToChecksum false, so the value
		// covers exactly the header and entries.
		int computedChecksum = inChecksum.getValue();
		int transmittedChecksum = 0;
		byte[] checksumBytes = new byte[4];
		checksumBytes[0] = readByte(false, packetBuffer);
		checksumBytes[1] = readByte(false, packetBuffer);
		checksumBytes[2] = readByte(false, packetBuffer);
		checksumBytes[3] = readByte(false, packetBuffer);
		transmittedChecksum |= checksumBytes[3] & 0xFF;
		transmittedChecksum <<= 8;
		transmittedChecksum |= checksumBytes[2] & 0xFF;
		transmittedChecksum <<= 8;
		transmittedChecksum |= checksumBytes[1] & 0xFF;
		transmittedChecksum <<= 8;
		transmittedChecksum |= checksumBytes[0] & 0xFF;
		if (computedChecksum != transmittedChecksum) {
			throw new IOException();
		}

		return packetBundle;
	}

	/**
	 * Parses a nested bundle from packetBuffer into the enclosing packet's running checksum; it
	 * has no length or checksum of its own.
	 */
	private Bundle readPacketUnchecked() throws IOException {
		byte headerByte = readByte(true, packetBuffer);
		if (headerByte != 65) {
			throw new IllegalArgumentException();
		}

		int entryCount = readVarint(true); 
		Object payloadValue = null;
		Bundle packetBundle = new Bundle(entryCount);

		for (int loopBundle = 0; loopBundle < entryCount; loopBundle++) {
			int entryType = readVarint(true);
			int entryKey = readVarint(true);
			switch (entryType) {
			case 0:
				payloadValue = new Integer(readVarint(true));
				break;
			case 1:
				payloadValue = new Long(readVarlong(true));
				break;
			case 2:
				byte[] partialBytes = new byte[6];
				partialBytes[0] = readByte(true, packetBuffer);
				partialBytes[1] = readByte(true, packetBuffer);
				partialBytes[2] = readByte(true, packetBuffer);
				partialBytes[3] = readByte(true, packetBuffer);
				partialBytes[4] = readByte(true, packetBuffer);
				partialBytes[5] = readByte(true, packetBuffer);
				payloadValue = partialBytes;
				break;
			case 3:
				payloadValue = readString(true);
				break;
			case 4:
				payloadValue = readBytes(true);
				break;
			case 5:
				payloadValue = readPacketUnchecked();
				break;
			case 6:
				payloadValue = readIntArray(true);
			}

			packetBundle.addEntry(new Payload(entryKey, entryType, payloadValue));
		}

		return packetBundle;
	}

	/**
	 * Reads a 0-terminated UTF-8 string into a buffer that grows 100 bytes at a time, returning ""
	 * for an immediate terminator or when decoding fails.
	 */
	private String readString(boolean addToChecksum) throws IOException {
		int byteValue;

		int position = 0;
		byte currentByte = readByte(true, packetBuffer);
		if (currentByte == 0) {
			return "";
		}

	    byte[] buffer = new byte[100];
	    while (currentByte != 0) {
			// 4-byte UTF-8 sequences (lead bytes 0xF0..0xF4) are replaced with '?'
			if (currentByte <= -12 && currentByte >= -16) {
				readByte(true, packetBuffer);
				readByte(true, packetBuffer);
				readByte(true, packetBuffer);
				currentByte = 63;
			} else if (currentByte == -52 || currentByte == -51) {
				// combining diacritical marks (U+0300..U+036F) are replaced with '?'
				byte secondByte = readByte(true, packetBuffer);
				byteValue = (currentByte & 0xFF) << 8 | secondByte & 0xFF;
				// Any other two-byte pair led by 0xCC or 0xCD is kept; the check first makes room
				// for both bytes.
				if (byteValue < 52352 || byteValue > 52655) {
					if (position >= buffer.length - 1) {
						byte[] newBuffer = new byte[buffer.length + 100];
						System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
						buffer = newBuffer;
					}

					buffer[position] = (byte)(byteValue >> 8);
					position++;
					buffer[position] = secondByte;
					currentByte = readByte(true, packetBuffer);
					position++;
					continue;
				}

				currentByte = 63;
			}

			if (position == buffer.length) {
				byte[] newBuffer = new byte[buffer.length + 100];
				System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
				buffer = newBuffer;
			}

			buffer[position] = currentByte;
			currentByte = readByte(true, packetBuffer);
			position++;
		}

		try {
			return new String(buffer, 0, position, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * A varint count followed by that many bytes.
	 */
	private byte[] readBytes(boolean addToChecksum) throws IOException {
		int byteCount = readVarint(true);
		byte[] data = new byte[byteCount];
		for (int loop = 0; loop < byteCount; loop++) {
			data[loop] = readByte(true, packetBuffer);
		}

		return data;
	}

	private int[] readIntArray(boolean addToChecksum) throws IOException {
		int i = readVarint(true);
		int[] array = new int[i];
		for (int loop = 0; loop < i; loop++) {
			array[loop] = readVarint(true);
		}

		return array;
	}

	/**
	 * Low seven-bit group first. Example: 0xAC 0x02 gives 44 + (2 << 7) = 300. The last byte is
	 * added as a signed byte, which matches writeVarint for the values it writes.
	 */
	private int readVarint(boolean addToChecksum) throws IOException {
		int shift = 0;
		int result = 0;
		byte currentByte = readByte(addToChecksum, packetBuffer);
		while ((currentByte & 0x80) > 0) {
			result += (currentByte & 0x7f) << shift;
			shift += 7;
			currentByte = readByte(addToChecksum, packetBuffer);
		}

		result += currentByte << shift;
		return result;
	}

	private long readVarlong(boolean addToChecksum) throws IOException {
		int shift = 0;
		long accumulator = 0;
		byte currentByte = readByte(true, packetBuffer);
		while ((currentByte & 0x80) > 0) {
			accumulator += (long)(currentByte & 0x7f) << shift;
			shift += 7;
			currentByte = readByte(true, packetBuffer);
		}

		accumulator += (long)currentByte << shift;
		return accumulator;
	}

	private void writeIntArray(int[] array, boolean addToChecksum) throws IOException {
		writeVarint(array.length, true);
		for (int loop = 0; loop < array.length; loop++) {
			writeVarint(array[loop], true);
		}
	}

	private void writeByteArray(byte[] byteArray, boolean addToChecksum) throws IOException {
		int loop = 0;
		while (loop < byteArray.length) {
			writeByte(byteArray[loop], addToChecksum);
			loop++;
		}
	}

	/**
	 * Emits groups until the unsigned remainder is 0. Example: 300 becomes 0xAC, 0x02. A negative
	 * value takes 5 bytes because shiftRight7 treats it as unsigned.
	 */
	private void writeVarint(int value, boolean addToChecksum) throws IOException {
		int shiftedValue = shiftRight7(value);

		while (shiftedValue > 0) {
			writeByte((byte)(value & 0x7F | 0x80), addToChecksum);
			value = shiftedValue;
			shiftedValue = shiftRight7(value);
		}

		writeByte((byte)value, addToChecksum);
	}

	// unsigned shift right by 7 bits
	private static int shiftRight7(int value) {
		int shifted = value >> 7;

		if (shifted < 0) {
			shifted &= 33554431;
		}

		return shifted;
	}

	/**
	 * Always adds to the checksum. The unsigned shift makes a negative value take 10 bytes, as
	 * varintSize64 counts.
	 */
	private void writeVarlong(long value, boolean addToChecksum) throws IOException {
		while ((value & ~127L) != 0) {
			writeByte((byte)(value & 127 | 128), true);
			value >>>= 7;
		}
		writeByte((byte)value, true);
	}

	/**
	 * Each key is SHA-1 over sharedSecret, peerNonce and localNonce plus a distinct label. The
	 * four results become the outgoing cipher, the incoming cipher, the checksum key and
	 * userDataCipher. sessionKey is copied because hash is overwritten by the next finish. Nothing
	 * here raises encryptionLevel; callers do that through setEncryptionLevel.
	 */
	protected final void initKeys() {
		if (sharedSecret.length == 20 && peerNonce.length == 20 && localNonce.length == 20) {
			Sha1Digest sha1 = new Sha1Digest();
			byte[] hash = new byte[20];
			sha1.update(sharedSecret, 0, sharedSecret.length);
			sha1.update(peerNonce, 0, peerNonce.length);
			sha1.update(localNonce, 0, localNonce.length);
			byte[] clientKey = {99, 108, 105, 101, 110, 116}; 
			sha1.update(clientKey, 0, clientKey.length);
			sha1.finish(hash, 0);
			clientCipher = new Rc4Cipher(hash);
			sha1.reset();
			sha1.update(sharedSecret, 0, sharedSecret.length);
			sha1.update(peerNonce, 0, peerNonce.length);
			sha1.update(localNonce, 0, localNonce.length);
			byte[] serverKey = {115, 101, 114, 118, 101, 114};
			sha1.update(serverKey, 0, serverKey.length);
			sha1.finish(hash, 0);
			serverCipher = new Rc4Cipher(hash);
			sha1.reset();
			sha1.update(sharedSecret, 0, sharedSecret.length);
			sha1.update(peerNonce, 0, peerNonce.length);
			sha1.update(localNonce, 0, localNonce.length);
			byte[] hashKey = {104, 97, 115, 104, 107, 101, 121};
			sha1.update(hashKey, 0, hashKey.length);
			sha1.finish(hash, 0);
			sessionKey = new byte[hash.length];
			System.arraycopy(hash, 0, sessionKey, 0, hash.length);
			inChecksum.reset(sessionKey);
			sha1.reset();
			sha1.update(sharedSecret, 0, sharedSecret.length);
			sha1.update(peerNonce, 0, peerNonce.length);
			sha1.update(localNonce, 0, localNonce.length);
			byte[] userdataKey = {10, 123, 35, 41, 98, 95, 74, 17};
			sha1.update(userdataKey, 0, userdataKey.length);
			sha1.finish(hash, 0);
			userDataCipher = new Rc4Cipher(hash);
		}
	}

	/**
	 * Always returns 20 bytes, the XOR of two Random streams seeded from the current time.
	 */
	protected static byte[] generateKey(int size) {
		byte[] newKeyBytes = new byte[20];
		random.setSeed(System.currentTimeMillis());
		int randomValue1 = random.nextInt();
		int randomValue2 = random.nextInt();
		random.setSeed(System.currentTimeMillis() *randomValue1);
		int loop = 0;
		while (loop < newKeyBytes.length) {
			newKeyBytes[loop] = (byte)random.nextInt();
			loop++;
		}
		random.setSeed(System.currentTimeMillis() * randomValue2);
		loop = 0;
		while (loop < newKeyBytes.length) {
			newKeyBytes[loop] ^= (byte)random.nextInt();
			loop++;
		}
		return newKeyBytes;
	}

	public final void setHost(String host) {
		this.host = host;
	}

	public final String getHost() {
		return this.host;
	}

	private static String pickServer() {
		// The remainder lies in -7..7 for eight hosts, so its absolute value is a valid index.
		serverIndex = Math.abs(random.nextInt() % directoryServers.length);
		return directoryServers[serverIndex];
	}

	/**
	 * Tears the socket down like disconnect, but keeps the message queue and the encryption level.
	 */
	public final void forceClose() {
		try {
			connector.fail(new IOException());
		} catch (Exception ignored) {}
		state = 3;
		try {
			inputStream.close();
		} catch (Exception ignored) {}
		try {
			outputStream.close();
		} catch (Exception ignored) {}
		try {
			socket.close();
		} catch (Exception ignored) {}
		state = 0;
	}

	/**
	 * Blocks until signal, wake or any other notify on this object.
	 */
	public final void awaitSignal() {
		try {
			synchronized (this) {
				wait();
			}
	    }
		catch (InterruptedException e) {
	    }
	}

	public final void signal() {
		synchronized (this) {
			notifyAll();
	    }
	} 

	/**
	 * sendPacket fetches the token once and reuses it; clearLoginToken makes the next send while
	 * disconnected fetch a new one.
	 */
	public final String getLoginToken() {
		return loginToken;
	}

	public final void clearLoginToken() {
		loginToken = null;
	}
}
