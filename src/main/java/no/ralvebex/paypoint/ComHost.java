/*
 * Runs one background thread that owns a TCP connection and handles send, receive, timeout,
 * disconnect and stop requests in the order other threads queue them through post. configure reads
 * an address, port, response timeout, framing mode and payload from one byte array, then queues a
 * send. The thread connects when needed and writes the payload. In host mode it then reads the
 * reply on the same thread; in terminal mode a SocketReader thread buffers incoming bytes and
 * posts receive events. Replies are rebuilt from a length header when framing is on and passed to
 * the listener's setHostResponse with a type marker in byte 0 and a numeric error code. Timer
 * tasks post inactivity and response-timeout events back into the same queue, so connect, send,
 * receive and disconnect all run on the host thread.
 */
package no.ralvebex.paypoint;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Socket communication channel to a host or a terminal, driven by events on its own thread.
 */
final class ComHost implements Runnable {
	/**
	 * Event codes that run dispatches on; the timer tasks post 6 and 7.
	 */
	private static final int MSG_STOP_EVENT = 1;
	private static final int MSG_RECEIVE_EVENT = 2;
	private static final int MSG_SEND_EVENT = 3;
	private static final int MSG_DISCONNECT_EVENT = 4;
	private static final int MSG_INACTIVITY_TIMEOUT = 6;
	private static final int MSG_RECEIVE_TERMINAL_TIMEOUT = 7;

	/**
	 * Selectors for scheduleTimer and cancelTimer: the response-timeout task and the 60 s
	 * inactivity task.
	 */
	private static final int TIMER_RECEIVE_TIMEOUT = 1;
	private static final int TIMER_INACTIVITY_TIMEOUT = 2;
	private TerminalProtocol listener;
	private Thread thread;
	private boolean started;
	/**
	 * Set only when the stop event is handled on the host thread; it ends the run loop.
	 */
	private boolean stopRequested;
	private boolean connected;
	private boolean connecting;
	/**
	 * Holds the payload that configure copies from byte 10 onward; each send writes sendLength
	 * bytes of it.
	 */
	private byte[] sendBuffer;
	/**
	 * Reply bytes start at index 1, and index 0 holds the type marker 'r' or 'w' that processSend
	 * writes.
	 */
	private byte[] receiveBuffer;
	private int sendLength;
	/**
	 * Number of reply bytes ready for the listener, which is always handed pendingLength + 1 so
	 * that the marker byte is included.
	 */
	private int pendingLength;
	/**
	 * Bytes gathered so far by processReceive across terminal receive events; reset after each
	 * report to the listener.
	 */
	private int receivedLength;
	/**
	 * Frame length decoded from the first chunk of a terminal message, kept while splitPending is
	 * true.
	 */
	private int expectedLength;
	/**
	 * Seconds to wait for a reply, set by configure; 0 means disconnect right after sending and
	 * read nothing.
	 */
	private int responseTimeout;
	/**
	 * When true, replies are rebuilt using a length header; when false, each read is passed on as
	 * it arrived.
	 */
	private boolean defrag;
	private boolean splitPending;
	private boolean loadPoint;
	private InetAddress address;
	private int port;
	private Socket socket;
	private SocketReader reader;
	private Timer timer;
	private TimerTask receiveTask;
	private TimerTask inactivityTask;
	/**
	 * Counts host-mode reads that left fewer than 10 bytes in total; from 5 on, receiveMessage
	 * stops waiting for more. Only disconnect clears it.
	 */
	private int shortMessageCount;
	/**
	 * Set when configure byte 1 is '5'; together with statusOn it makes processSend prepend a
	 * five-byte status header.
	 */
	private boolean statusFlag;
	/**
	 * Set by enableStatus. A new connection or any disconnect clears it, and while it is set a
	 * failed connect is not retried.
	 */
	private boolean statusOn;
	/**
	 * Set after a host-mode send whose bytes 3 to 5 read "VFI"; it changes reply framing and read
	 * timeouts until disconnect.
	 */
	private boolean loadPointDetected;

	/**
	 * FIFO of pending events, also the monitor that takeEvent waits on and post notifies.
	 */
	private final List<HostEvent> eventQueue = new LinkedList<HostEvent>();

	/**
	 * Blocks the host thread until an event is queued, then removes the oldest one. Taking any
	 * event cancels the pending response-timeout task, so an event that arrives in time stops that
	 * timeout from firing. An exception from wait is logged and the wait resumes.
	 */
	private HostEvent takeEvent() {
		synchronized (eventQueue) {
			for (;;) {
				if (!eventQueue.isEmpty())
					break;
				try {
					log(1, "Host thread waiting for event");
					eventQueue.wait();
					log(1, "Host thread finished waiting");
				} catch (Exception e) {
					log(4, "Host thread timeout error", e);
				}
			}
			cancelTimer(TIMER_RECEIVE_TIMEOUT);
			return eventQueue.remove(0);
		}
	}

	/**
	 * Callable from any thread; notify wakes the single host thread waiting in takeEvent.
	 */
	final void post(HostEvent message) {
		synchronized (eventQueue) {
			eventQueue.add(message);
			eventQueue.notify();
		}
	}

	/**
	 * Both buffers are fixed at 9000 bytes, so configure payloads must fit in 9000 bytes.
	 */
	public ComHost() {
		sendBuffer = new byte[9000];
		receiveBuffer = new byte[9000];
	}

	/**
	 * Set the protocol class to be used in callbacks.
	 */
	final void setListener(TerminalProtocol listener) {
		this.listener = listener;
	}

	/**
	 * An interrupt ends the sleep early and is ignored.
	 */
	private static void sleepMs(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Start the communication thread.
	 * 
	 * @return 0, also when the thread was started before.
	 */
	final int start() {
		if (started) {
			log(3, "Host communication thread started before");
			return 0;
		}
		// Resets all per-session flags; framing stays on by default until configure sets it.
		this.started = false;
		this.stopRequested = false;
		this.connected = false;
		this.connecting = false;
		this.defrag = true;
		this.loadPoint = false;
		this.shortMessageCount = 0;
		this.splitPending = false;
		this.receivedLength = 0;
		this.statusFlag = false;
		this.statusOn = false;
		this.loadPointDetected = false;
		// stop() cancels the timer, so each start makes a new one.
		this.timer = new Timer();

		this.thread = new Thread(this, "HostCommunication");
		this.thread.start();

		// The short pause lets the new thread begin; start does not wait for run to set started.
		sleepMs(1L);
		return 0;
	}

	/**
	 * Request thread stop and wait up to one second for it to end.
	 */
	final void stop() {
		// The stop event is queued behind earlier events, which the thread handles first; the wait
		// below polls every 10 ms, up to 100 times.
		post(new HostEvent(this, MSG_STOP_EVENT));
		int j = 0;
		while ((this.thread.isAlive()) && (j < 100)) {
			sleepMs(10L);
			j++;
		}
		if (j == 100)
			log(3, "Host communication thread would not close");
	}

	/**
	 * Returns 0 at once when already connected. Otherwise it connects with a 5 s timeout and
	 * retries once after 10 ms, unless statusOn is set, in which case the first failure returns
	 * 132. The reader thread is created in both modes but started only for a terminal, because
	 * host mode reads the socket directly in receiveMessage.
	 */
	private int connect() {
		boolean retry = true;
		int failures = 0;
		if (this.connected)
			return 0;
		log(1,
				"Connecting to " + this.address.toString() + " " + this.port);
		this.connecting = true;
		while (retry) {
			try {
				retry = false;
				this.socket = new Socket();
				InetSocketAddress address = new InetSocketAddress(this.address, this.port);
				this.socket.connect(address, 5000);
			} catch (Exception e) {
				failures++;
				if ((failures <= 1) && (!this.statusOn)) {
					log(2, "Connect retry", e);
					retry = true;
					sleepMs(10L);
				} else {
					log(4, "Connect failed", e);
					this.connecting = false;
					this.statusOn = false;
					return 132;
				}
			}
		}
		this.reader = new SocketReader(this.socket);
		if (isTerminal())
			this.reader.start();
		this.connected = true;
		this.connecting = false;
		this.splitPending = false;
		this.receivedLength = 0;
		this.statusOn = false;
		return 0;
	}

	/**
	 * State flags are reset before the socket is touched, even if shutdown then fails with 137. A
	 * terminal socket is shut down, and closed once its reader has stopped. It waits up to 1 s for
	 * the reader thread.
	 */
	private int disconnect() {
		cancelTimer(TIMER_INACTIVITY_TIMEOUT);
		this.splitPending = false;
		this.receivedLength = 0;
		this.connected = false;
		this.connecting = false;
		this.shortMessageCount = 0;
		this.statusFlag = false;
		this.statusOn = false;
		this.loadPointDetected = false;
		// Flags are cleared even without an open socket, so calling this twice has no further
		// effect.
		if (this.socket == null || this.socket.isClosed())
			return 0;
		// The reader is flagged first so that the read error caused by shutdownInput does not post
		// another receive event.
		if (this.reader != null)
			this.reader.requestStop();
		// A terminal socket is closed only after its reader ends. A host socket is closed right
		// away, and the final close below then has no further effect.
		if (isTerminal()) {
			try {
				this.socket.shutdownInput();
				this.socket.shutdownOutput();
			} catch (Exception e) {
				log(4, "Shutdown failed", e);
				return 137;
			}
		} else {
			try {
				this.socket.shutdownInput();
				this.socket.shutdownOutput();
				this.socket.close();
			} catch (Exception e) {
				log(4, "Disconnect failed", e);
				return 137;
			}
			log(2, "Disconnected from host");
		}
		if (this.reader != null) {
			int i = 0;
			while ((this.reader.isAlive()) && (i < 100)) {
				sleepMs(10L);
				i++;
			}
			if (i == 100)
				log(3, "Reader thread would not terminate");
		}
		try {
			this.socket.close();
		} catch (Exception e) {
			log(4, "Disconnect failed", e);
		}
		return 0;
	}

	final boolean isConnected() {
		// A connection still being set up also counts as connected.
		return (this.connected) || (this.connecting);
	}

	/**
	 * Terminal mode means the listener reports the Ethernet protocol; any other protocol, or no
	 * listener, means host mode.
	 */
	private boolean isTerminal() {
		if ((this.listener != null)
				&& (this.listener.getProtocol() == PayPoint.PROTOCOL_ETHERNET))
			return true;
		return false;
	}

	/**
	 * Connects if needed, writes sendLength bytes of sendBuffer and resets the receive state for
	 * the reply. A write failure disconnects and returns 138.
	 */
	private int sendMessage() {
		int error = connect();
		if (error != 0)
			return error;
		log(2, isTerminal() ? "Connected to terminal" : "Connected to host");
		try {
			OutputStream out = this.socket.getOutputStream();
			out.write(this.sendBuffer, 0, this.sendLength);
			out.flush();
		} catch (Exception e) {
			log(4, "Send socket failed", e);
			disconnect();
			return 138;
		}
		log(2, isTerminal() ? "Sent message to terminal" : "Sent message to host");
		// Only in host mode with LoadPoint framing: a payload longer than 5 bytes whose bytes 3 to
		// 5 read "VFI" in ASCII marks the connection as LoadPoint until disconnect.
		if ((!isTerminal()) && (!this.loadPointDetected) &&
				(this.loadPoint) && (this.sendLength > 5)) {
			if ("VFI".equals(new String(this.sendBuffer, 3, 3, Charset.forName("US-ASCII")))) {
				this.loadPointDetected = true;
				log(1, "LoadPoint connection detected");
			}
		}
		this.pendingLength = 0;
		this.splitPending = false;
		this.receivedLength = 0;
		// With no reply expected, the session ends after each send.
		if (this.responseTimeout == 0) {
			log(1, "Sent response on defrag or close session");
			disconnect();
		}
		return 0;
	}

	/**
	 * Host mode only: sends, then reads the reply on this thread into receiveBuffer from index 1
	 * and leaves its byte count in pendingLength. The first read waits responseTimeout seconds.
	 * Later reads wait 500 ms after a complete frame, or 1500 ms (5500 ms for LoadPoint) while a
	 * frame is split. A timeout with no data disconnects and returns 142.
	 */
	private int receiveMessage() {
		boolean newMsg = true;
		boolean splitWait = false;
		int total = 0;
		int length = 0;
		int splitLength = 0;
		int timeout = 0;
		int i = sendMessage();
		if (i != 0)
			return i;
		if (this.responseTimeout == 0)
			return 0;
		timeout = this.responseTimeout * 1000;
		// Keeps reading while fewer than 10 bytes have arrived and fewer than 5 short reads have
		// been counted, or while a frame is incomplete.
		while (((total < 10) && (this.shortMessageCount < 5)) || (splitWait)) {
			try {
				InputStream in = this.socket.getInputStream();
				this.socket.setSoTimeout(timeout);
				// data is stored from index 1, index 0 holds the response type
				i = in.read(this.receiveBuffer, total + 1, this.receiveBuffer.length - total - 1);
			} catch (SocketTimeoutException e) {
				// Data already read is taken as the reply, whether or not its frame was complete.
				if (total > 0) {
					if (splitWait) {
						log(3, "Partly received message");
						this.pendingLength = total;
						return 0;
					}
					log(2, "Short message");
					this.pendingLength = total;
					return 0;
				}
				log(3, "Connection timed out", e);
				disconnect();
				return 142;
			} catch (Exception e) {
				log(4, "Receive failed", e);
				disconnect();
				return 143;
			}
			// read gives 0 only when no buffer space is left; the code ends with 141 in that case.
			if (i == 0) {
				log(3, "Connection closed");
				disconnect();
				return 141;
			}
			if (i == -1) {
				log(4, "Receive failed");
				disconnect();
				return 143;
			}
			log(1, "Received message from " + (isTerminal() ? "terminal " : "host ") + "(SR)(" + i + ")");
			// Lengths are decoded only from the first chunk of each frame (newMsg); later chunks
			// of a split frame are only counted against that length.
			if (this.defrag) {
				if (this.loadPoint) {
					if ((newMsg) && (i > 4)) {
						// For a detected LoadPoint under the PayPoint protocol, the frame starts
						// at the first STX in the data so far. After a 'W', the next two bytes
						// give a big-endian body length plus 10: 'W', 0x00, 0x20 gives 32 + 10 =
						// 42. Any other byte after STX makes this chunk the whole frame.
						if ((this.loadPointDetected) && (this.listener.getProtocol() == PayPoint.PROTOCOL_PAYPOINT)) {
							int index = -1;
							for (int n = 1; (n < this.receiveBuffer.length) && (n < (total + i + 1)); n++) {
								if (this.receiveBuffer[n] == ComProtocol.STX) {
									index = n;
									break;
								}
							}
							if ((index != -1) && (index + 3 <= total + i)) {
							if (this.receiveBuffer[(index+1)] == 'W') {
								log(1, "W packet received");
								length = (this.receiveBuffer[(index+2)] & 0xFF) << 8 |
									(this.receiveBuffer[(index+3)] & 0xFF);
								length += 10;
							} else {
								length = i;
							}								
							} else {
								// With no STX, or too few bytes after it, length is set one past
								// what has arrived so that the loop keeps waiting.
								log(3, "STX not found in message from Loadpoint");
								length = splitLength + i + 1;
							}
						} else {
							// four BCD digits of message length
							int thousands = 15 & this.receiveBuffer[(total + 3)] >> 4;
							int hundreds = 15 & this.receiveBuffer[(total + 3)];
							int tens = 15 & this.receiveBuffer[(total + 4)] >> 4;
							int ones = 15 & this.receiveBuffer[(total + 4)];
							log(1, "Not W packet received");
							// Example: 0x01, 0x23 gives 123 + 4 = 127 bytes expected.
							length = thousands * 1000 + hundreds * 100 + tens * 10 + ones + 4;
						}
						newMsg = false;
					} else if (((newMsg) && (this.loadPointDetected))
							&& ((i < 5))) {
						// A lone EOT byte counts as a complete one-byte frame; any other short
						// first chunk forces a wait.
						if ((this.receiveBuffer[1] == ComProtocol.EOT) && (i == 1)) {
							length = i;
						} else {
							length = splitLength + i + 1;
							log(3, "Forcing wait for more data from Loadpoint");
						}
					}
				} else if ((newMsg) && (i > 2)) {
					// Two big-endian length bytes plus those 2 bytes themselves: 0x00, 0x10 gives
					// 16 + 2 = 18.
					length = ((this.receiveBuffer[(total + 1)] & 0xFF) << 8) + (this.receiveBuffer[(total + 2)] & 0xFF) + 2;
					newMsg = false;
				}
				// While the frame is short, the chunk is added to splitLength and splitWait keeps
				// the loop reading; otherwise the frame ends here and any extra bytes still count
				// in total.
				if (splitLength + i < length) {
					log(2, "Waiting for split message");
					splitWait = true;
					splitLength += i;
				} else {
					if (splitLength + i > length)
						log(3, "Message too long");
					else
						log(2, "Received complete message");
					newMsg = true;
					splitWait = false;
					splitLength = 0;
				}
			}
			total += i;
			if (splitWait)
				if (this.loadPointDetected)
					timeout = 5500;
				else
					timeout = 1500;
			else
				timeout = 500;
			// The short-read count persists across calls until disconnect, so after five short
			// replies the loop no longer waits for more.
			if ((total < 10) && (!this.loadPointDetected)) {
				this.shortMessageCount++;
				if (this.shortMessageCount >= 5)
					log(2, "Short message, no wait");
			}
		}
		this.pendingLength = total;
		return 0;
	}

	/**
	 * Layout: byte 1 '5' enables the status header, bytes 2 to 5 hold an IPv4 address, bytes 6 and
	 * 7 a big-endian port, byte 8 the reply timeout in seconds, and byte 9 the framing ('Y' length
	 * header, 'y' LoadPoint, anything else none). The payload starts at byte 10. Example: port
	 * bytes 0x1F, 0x90 give 8080. The fields are written on the caller's thread before the send is
	 * queued.
	 */
	final void configure(byte[] bytes, int length) {
		byte[] ipAddress = new byte[4];
		this.statusFlag = (bytes[1] == '5');
		for (int i = 0; i < ipAddress.length; i++)
			ipAddress[i] = bytes[(i + 2)];
		try {
			this.address = InetAddress.getByAddress(ipAddress);
		} catch (Exception e) {
			log(4, "Error in IP address");
		}
		this.port = ((bytes[7] & 0xFF) + ((bytes[6] & 0xFF) << 8));
		this.responseTimeout = bytes[8];
		this.defrag = (bytes[9] == 'Y');
		this.loadPoint = (bytes[9] == 'y');
		if (this.loadPoint)
			this.defrag = this.loadPoint;
		this.sendLength = (length - 10);
		for (int i = 0; i < this.sendLength; i++)
			this.sendBuffer[i] = bytes[(i + 10)];
		post(new HostEvent(this, MSG_SEND_EVENT));
	}

	final void requestDisconnect() {
		post(new HostEvent(this, MSG_DISCONNECT_EVENT));
	}

	/**
	 * Lasts only until the next connect or disconnect, both of which clear the flag; while set, it
	 * also stops connect from retrying.
	 */
	final void enableStatus(boolean enabled) {
		this.statusOn = enabled;
	}

	/**
	 * Terminal-mode reader thread. Each blocking read is appended to a 9000-byte buffer under the
	 * object lock, and a receive event is then posted so the host thread can drain it with
	 * readInto. Errors are stored, not thrown, and still trigger a receive event so that the host
	 * thread sees them.
	 */
	final class SocketReader extends Thread {
		private Socket socket;
		private byte[] buffer;
		private int count;
		private Exception error;
		private boolean stopped;
		private boolean endOfStream;
		private ComHost host;

		public SocketReader(Socket socket) {
			this.host = ComHost.this;
			this.buffer = new byte[9000];
			this.socket = socket;
			this.count = 0;
			this.error = null;
		}

		final void requestStop() {
			this.stopped = true;
		}

		/**
		 * Copies as many buffered bytes as fit from offset onward, moves the rest to the front and
		 * returns the count; 0 means nothing was buffered. Example: 100 buffered and 40 free gives
		 * 40 copied and 60 kept.
		 */
		final synchronized int readInto(byte[] buffer, int offset) {
			// End of stream is reported once the buffered bytes have been taken.
			if ((this.count == 0) && this.endOfStream)
				return -1;
			int i = Math.min(this.count, Math.max(0, buffer.length - offset));
			System.arraycopy(this.buffer, 0, buffer, offset, i);
			System.arraycopy(this.buffer, i, this.buffer, 0, this.count - i);
			this.count -= i;
			return i;
		}

		private synchronized void append(byte[] buffer, int length) {
			// Bytes beyond the 9000-byte capacity are dropped.
			for (int k = 0; k < length && this.count + k < this.buffer.length; k++)
				this.buffer[(this.count++)] = buffer[k];
			// -1 from read marks end of stream. Once the buffer is empty, readInto returns -1.
			if (length == -1)
				this.endOfStream = true;
		}

		final Exception getError() {
			return this.error;
		}

		final boolean hasError() {
			if (this.error != null)
				return true;
			return false;
		}

		@Override
		public final void run() {
			byte[] buffer = new byte[9000];
			this.error = null;
			// A read that is blocked when stop is requested ends when disconnect shuts down the
			// socket input.
			while (!this.stopped) {
				try {
					InputStream in = this.socket.getInputStream();
					int length = in.read(buffer, 0, buffer.length);
					append(buffer, length);
				} catch (Exception e) {
					this.error = e;
				}
				if (!this.stopped)
					this.host.post(new HostEvent(this, MSG_RECEIVE_EVENT));
			}
		}
	}

	/**
	 * Handles one send event. A live connection to an address or port other than the configured
	 * one is reported with 145 and dropped without sending. Returns false once a reply or error
	 * has gone to the listener, and true when the send succeeded with any terminal reply still to
	 * come through the reader.
	 */
	private boolean processSend() {
		cancelTimer(TIMER_INACTIVITY_TIMEOUT);
		if ((this.connected)
				&& ((this.address.getHostAddress().compareTo(this.socket.getInetAddress().getHostAddress()) != 0)
					|| (this.port != this.socket.getPort()))) {
			if (this.listener != null)
				this.listener.setHostResponse(null, 0, 145, 0);
			log(3, "Connected to different host: "
					+ this.socket.getInetAddress().getHostAddress() + " "
					+ this.socket.getPort() + " " + this.address.getHostAddress() + " "
					+ this.port);
			disconnect();
			return false;
		}
		// Marks a plain response; the status path below replaces the marker with 'w'.
		this.receiveBuffer[0] = 'r';
		int error;
		if (isTerminal())
			error = sendMessage();
		else
			error = receiveMessage();
		if ((this.listener != null) && ((error != 0) || (this.pendingLength != 0))) {
			if ((this.statusFlag) && (this.statusOn)) {
				// shift data to make room for a five byte status header
				if (this.pendingLength + 6 > this.receiveBuffer.length)
					this.receiveBuffer = Arrays.copyOf(this.receiveBuffer, this.pendingLength + 6);
				// Example: 3 data bytes at indices 1 to 3 move to 6 to 8, the header fills 0 to 5,
				// and 9 bytes are reported. statusOn is always true here, so byte 1 is '1'.
				this.receiveBuffer[0] = 'w';
				for (int k = this.pendingLength; k > 0; k--)
					this.receiveBuffer[(k + 5)] = this.receiveBuffer[k];
				this.receiveBuffer[1] = (this.statusOn ? (byte)'1' : (byte)'0');
				this.receiveBuffer[2] = '0';
				this.receiveBuffer[3] = '0';
				this.receiveBuffer[4] = '0';
				this.receiveBuffer[5] = '0';
				this.pendingLength += 5;
			}
			this.listener.setHostResponse(this.receiveBuffer, this.pendingLength + 1,
				error, 0);
			return false;
		}
		// Only host connections get the 60 s idle disconnect here; terminal connections get it in
		// processReceive.
		if ((!isTerminal()) && (error == 0))
			scheduleTimer(TIMER_INACTIVITY_TIMEOUT, 60000L);
		return true;
	}

	/**
	 * Terminal mode: drains the reader buffer after receivedLength and decodes the frame length
	 * from the first chunk, as receiveMessage does. It keeps splitPending and expectedLength
	 * across events until the frame is complete. Complete data or an error goes to the listener,
	 * and the counters then reset. Each call that ends with no error restarts the 60 s inactivity
	 * timer.
	 */
	private boolean processReceive() {
		int error = 0;
		if ((this.connected) && (this.reader != null)) {
			if (this.reader.hasError()) {
				log(4, "Receive failed", this.reader.getError());
				error = 143;
			} else {
				int count;
				// 0 means an earlier event already took the buffered bytes; it is reported as
				// timeout 142.
				if ((count = this.reader.readInto(this.receiveBuffer, this.receivedLength + 1)) == 0) {
					log(3, "Receive timeout");
					error = 142;
				} else if (count == -1) {
					disconnect();
					log(4, "Receive failed");
					error = 143;
				} else {
					log(1, "Received message from " + (isTerminal() ? "terminal " : "host ") + "(R)(" + count + ")");
					if (this.defrag) {
						if (this.loadPoint) {
							if ((!this.splitPending) && (count > 4)) {
								// four BCD digits of message length
								int thousands = 15 & this.receiveBuffer[(this.receivedLength + 3)] >> 4;
								int hundreds = 15 & this.receiveBuffer[(this.receivedLength + 3)];
								int tens = 15 & this.receiveBuffer[(this.receivedLength + 4)] >> 4;
								int ones = 15 & this.receiveBuffer[(this.receivedLength + 4)];
								this.expectedLength = (thousands * 1000 + hundreds * 100 + tens * 10 + ones + 4);
							}
						} else if ((!this.splitPending) && (count > 2))
							this.expectedLength = (((this.receiveBuffer[(this.receivedLength + 1)] & 0xFF) << 8) + (this.receiveBuffer[(this.receivedLength + 2)] & 0xFF) + 2);
						if (this.receivedLength + count < this.expectedLength) {
							log(2, "Waiting for split message");
							this.splitPending = true;
						} else {
							if (this.receivedLength + count > this.expectedLength)
								log(3, "Message too long");
							else
								log(2, "Received complete message");
							this.splitPending = false;
						}
					}
					this.receivedLength += count;
					// Without framing, splitPending stays false, so each chunk is reported as soon
					// as it is read.
					if (!this.splitPending)
						this.pendingLength = this.receivedLength;
				}
			}
		}
		if ((this.listener != null) && ((error != 0) || (this.pendingLength != 0))) {
			this.listener.setHostResponse(this.receiveBuffer, this.pendingLength + 1,
				error, 0);
			this.pendingLength = 0;
			this.receivedLength = 0;
		}
		if (error == 0) {
			cancelTimer(TIMER_INACTIVITY_TIMEOUT);
			scheduleTimer(TIMER_INACTIVITY_TIMEOUT, 60000L);
			return true;
		}
		return false;
	}

	/**
	 * Each task only posts an event, so its work runs on the host thread. Scheduling on the timer
	 * after stop has cancelled it throws IllegalStateException, which is logged.
	 */
	private void scheduleTimer(int type, long millis) {
		try {
			switch (type) {
			case TIMER_RECEIVE_TIMEOUT:
				this.receiveTask = new TimerTask() {
					@Override
					public final void run() {
						post(new HostEvent(this, MSG_RECEIVE_TERMINAL_TIMEOUT));
					}
				};
				timer.schedule(this.receiveTask, millis);
				break;
			case TIMER_INACTIVITY_TIMEOUT:
				this.inactivityTask = new TimerTask() {
					@Override
					public final void run() {
						post(new HostEvent(this, MSG_INACTIVITY_TIMEOUT));
					}
				};
				this.timer.schedule(this.inactivityTask, millis);
				break;
			default:
				log(4, "ComHost unknown timer type: " + type, null);
				break;
			}
		} catch (Exception e) {
			log(4, "ComHost error starting timer " + type, e);
		}
	}

	/**
	 * Cancelling a task that already ran or was cancelled has no effect; purge removes cancelled
	 * tasks from the timer queue.
	 */
	private void cancelTimer(int type) {
		switch (type) {
		case TIMER_RECEIVE_TIMEOUT:
			if (this.receiveTask != null)
				this.receiveTask.cancel();
			break;
		case TIMER_INACTIVITY_TIMEOUT:
			if (this.inactivityTask != null)
				this.inactivityTask.cancel();
			break;
		default:
			log(4, "ComHost unknown timer type: " + type);
			break;
		}
		this.timer.purge();
	}

	@Override
	public final void run() {
		HostEvent event;
		boolean received = false;
		this.started = true;
		log(1, "Com host thread started");
		while (!this.stopRequested) {
			event = takeEvent();
			switch (event.getType()) {
			case MSG_STOP_EVENT:
				// The connection, its reader and the timer end with this thread.
				disconnect();
				this.timer.cancel();
				this.stopRequested = true;
				break;
			case MSG_SEND_EVENT:
				log(1, isTerminal() ? "Terminal send event"
						: "Host send event");
				// Terminal sends arm a response timeout of responseTimeout seconds; the next event
				// taken cancels it, so it fires only when nothing arrives first.
				if ((!processSend()) || (!isTerminal())
						|| (this.responseTimeout == 0))
					break;
				scheduleTimer(TIMER_RECEIVE_TIMEOUT, this.responseTimeout * 1000);
				break;
			case MSG_RECEIVE_EVENT:
				if ((this.reader != null) && (!this.reader.hasError())) {
					received = processReceive();
					// A split frame gets 1 s for the rest before the timeout event reports what
					// has arrived.
					if ((received) && (this.splitPending)) {
						scheduleTimer(TIMER_RECEIVE_TIMEOUT, 1000L);
						break;
					}
				} else {
					log(4, "Receive error", this.reader.getError());
					// Reported before disconnect() clears connected.
					if ((this.connected) && (isTerminal()))
						this.listener.setHostResponse(null, 0, 1, 0);
					disconnect();
					log(2, isTerminal() ? "Disconnected from terminal" : "Disconnected from host");
					// Clearing the socket makes later disconnect calls return before touching it.
					this.socket = null;
				}
				break;
			case MSG_INACTIVITY_TIMEOUT:
				log(1, isTerminal() ? "No terminal activity, disconnecting"
						: "No host activity, disconneting");
				disconnect();
				break;
			case MSG_DISCONNECT_EVENT:
				log(1, "Disconnect event");
				disconnect();
				break;
			case MSG_RECEIVE_TERMINAL_TIMEOUT:
				if (isTerminal()) {
					int error;
					// An incomplete frame is delivered with error 0; with no frame pending, the
					// timeout is reported as 149.
					if (this.splitPending) {
						log(3, "Partly received message");
						error = 0;
					} else {
						log(3, "Receive terminal timeout");
						error = 149;
					}
					this.listener.setHostResponse(this.receiveBuffer, this.receivedLength + 1,
						error, 0);
					this.pendingLength = 0;
					this.receivedLength = 0;
					this.splitPending = false;
				} else {
					log(3, "Wait host thread timeout");
				}
				break;
			}
		}
		log(1, "Exit host thread");
		this.started = false;
	}

	/**
	 * Messages are dropped when no listener is set.
	 */
	private void log(int level, Object message, Throwable tr) {
		if (this.listener != null)
			this.listener.log(level, message, tr);
	}
	private void log(int level, Object message) {
		if (this.listener != null)
			this.listener.log(level, message, null);
	}
}
