package no.ralvebex.paypoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handling of ethernet communication.
 *
 */
final class CommunicationHost implements Runnable {

    private ComProtocol listener = null;
    private Thread thread;
    private boolean running = false;
    private byte[] outBuffer = new byte[9000];
    /**
     * Index 0 of inBuffer is reserved for a prefix byte ('r' or 'w'), and received data starts at
     * index 1. That is why drains use receiveOffset + 1 and lengths handed to the listener add 1.
     */
    private byte[] inBuffer = new byte[9000];
    private Socket socket;
    private InetSocketAddress remoteAddress;
    private boolean connected;
    private boolean connecting;
    private boolean multiPacket;
    private Timer timer;
    private TimerTask receiveTimeoutTask;
    private TimerTask inactivityTask;
    private int idleTimeout;
    private int sendLength;
    private int receiveOffset;
    private int outLength;
    private int expectedLength;
    private boolean waitingForMore;
    private boolean pollMode;
    private ReadThread reader;
    /**
     * Only run() consumes this queue. The reader thread, the timers, stop() and the request
     * methods only enqueue. Types: 1 exit, 2 data read, 3 send, 4 disconnect, 6 inactivity, 7
     * receive timeout, 8 connection closed, 9 read error.
     */
    private final List<HostEvent> eventQueue = new LinkedList<HostEvent>();
    private boolean loadPointDetected; // set when first message from LP
    private boolean fromTerminal; // set for message type 0x35
    private boolean waitRequested; // set by setWaitRequested
    private boolean handshake; // current message is a handshake ('H')
    private boolean handshakeSeen; // a handshake was seen on this connection
    private int messageType; // message type byte of the incoming message

    /**
     * Create the host communication object.
     *
     */
    public CommunicationHost() {
    }

    /**
     * Enqueue host events.
     *
     * @param event
     *            object to enqueue.
     */
    final void enqueue(HostEvent event) {
        synchronized (eventQueue) {
            eventQueue.add(event);
            eventQueue.notify();
        }
    }

    /**
     * Take an event from queue, wait until event is available.
     *
     * @return host event.
     */
    private HostEvent takeEvent() {
        HostEvent item;

        synchronized (eventQueue) {
            // The loop re-checks after every wake, so a spurious or interrupted wait just waits
            // again.
            while (eventQueue.isEmpty()) {
                try {
                    log(ComProtocol.LOG_TRACE,
                            "Host thread waiting for event");
                    eventQueue.wait();
                    log(ComProtocol.LOG_TRACE,
                            "Host thread finished waiting");
                } catch (Exception e) {
                    log(ComProtocol.LOG_ERROR, "Host thread timeout error",
                            e);
                }
            }

            // Cancel the receive timeout timer
            cancelTimer(1);

            // Any event cancels the pending receive timeout. A timeout event that was already
            // queued is still delivered.
            item = eventQueue.remove(0);
        }

        return item;
    }

    /**
     * Starts a timer with given value and time.
     *
     * @param timerType
     *            timer type (1 receive timeout, 2 inactivity)
     * @param millis
     *            milli seconds to the timer times out.
     */
    private void startTimer(int timerType, long millis) {
        try {
            switch (timerType) {
            case 1:
                // Each start makes a new task and keeps only the latest in the field, so
                // cancelTimer reaches only the latest task of that type.
                receiveTimeoutTask = new TimerTask() {
                    @Override
                    public final void run() {
                        enqueue(new HostEvent(this,
                                7));
                    }
                };
                timer.schedule(receiveTimeoutTask, millis);
                break;

            case 2:
                inactivityTask = new TimerTask() {
                    @Override
                    public final void run() {
                        enqueue(new HostEvent(this,
                                6));
                    }
                };
                timer.schedule(inactivityTask, millis);
                break;

            default:
                log(ComProtocol.LOG_ERROR, "ComHost unknown timer type: "
                        + timerType, null);
                break;
            }
        } catch (Exception e) {
            log(ComProtocol.LOG_ERROR, "ComHost error starting timer "
                    + timerType, e);
        }
    }

    /**
     * Stop timer.
     *
     * @param timerType
     *            timer type (1 receive timeout, 2 inactivity).
     */
    private void cancelTimer(int timerType) {
        switch (timerType) {
        case 1:
            if (receiveTimeoutTask != null) {
                receiveTimeoutTask.cancel();
            }
            break;

        case 2:
            if (inactivityTask != null) {
                inactivityTask.cancel();
            }
            break;

        default:
            log(ComProtocol.LOG_ERROR, "ComHost unknown timer type: "
                    + timerType, null);
            break;
        }

        // Removes cancelled tasks from the timer's queue.
        timer.purge();
    }

    /**
     * Class for reading from host / terminal.
     *
     */
    final class ReadThread extends Thread {
        /**
         * Data read here piles up in readBuffer until the event thread drains it. Both methods
         * lock this thread object, and the buffer caps at 9000 bytes with the excess dropped.
         */
        private Socket socket;
        private int bufferedCount;
        private byte[] readBuffer = new byte[9000];
        private boolean stopRequested;
        private Exception readError;
        private CommunicationHost host;

        /**
         * Constructor for starting the reading thread.
         *
         * @param socket
         *            socket to read from.
         */
        public ReadThread(Socket socket) {
            host = CommunicationHost.this;

            this.socket = socket;
            bufferedCount = 0;
            readError = null;
            stopRequested = false;
        }

        /**
         * Request stop of read thread.
         */
        final void requestStop() {
            stopRequested = true;
        }

        /**
         * Empty received data from the external to the internal buffer.
         *
         * @param buffer
         *            destination buffer.
         * @param offset
         *            where to start in the buffer.
         * @return length of data copied.
         */
        final synchronized int drainBuffer(byte[] buffer, int offset) {
            // Copies no more than fits in the destination, and the rest is discarded, since the
            // count resets to 0. With 100 buffered, length 9000 and offset 8951, 49 are copied and
            // 51 lost.
            int copied = Math.max(0, Math.min(bufferedCount, buffer.length - offset));

            if (copied < bufferedCount) {
                host.log(ComProtocol.LOG_ERROR,
                        "Data lost! Buffer capacity exceeded. Received: "
                        + bufferedCount + " Capacity: " + copied);
            }

            System.arraycopy(readBuffer, 0, buffer, offset, copied);
            bufferedCount = 0;

            return copied;
        }

        /**
         * Copy data read to internal buffer.
         *
         * @param b
         *            data read.
         * @param count
         *            length of data.
         */
        private synchronized void appendData(byte[] b, int count) {
            if (count <= 0) {
                return;
            }

            int used = count;
            // With 8990 already buffered, a 20-byte read keeps 10 bytes.
            int max = 9000 - bufferedCount;

            if (count > max) {
                host.log(ComProtocol.LOG_ERROR,
                        "Data lost! Buffer capacity exceeded. Received: "
                        + count + " Capacity: " + max);
                used = max;
            }

            System.arraycopy(b, 0, readBuffer, bufferedCount, used);
            bufferedCount += used;
        }

        /**
         * Get exception read error.
         *
         * @return exception.
         */
        final Exception getReadError() {
            return readError;
        }

        /**
         * Thread method for reading operation.
         */
        @Override
        public final void run() {
            byte[] b = new byte[9000];
            int count;
            readError = null;

            // A read exception posts a read-error event and then a close event, which closes the
            // socket, and ends the loop.
            while (!stopRequested) {
                try {
                    InputStream stream = socket.getInputStream();
                    count = stream.read(b, 0, b.length);

                    // End of stream posts event 8 and ends the loop.
                    if (count == -1) {
                        // Connection closed
                        host.enqueue(new HostEvent(this,
                                8));
                        stopRequested = true;
                        continue;
                    }
                } catch (Exception e) {
                    readError = e;
                    host.log(ComProtocol.LOG_WARNING,
                            "ReadThread exception: ", e);
                    // Read error
                    host.enqueue(new HostEvent(this,
                            9));
                    host.enqueue(new HostEvent(this, 8));
                    stopRequested = true;
                    continue;
                }

                // One event per read. A drain may pick up several reads at once, and later events
                // may then drain 0 bytes.
                appendData(b, count);
                // Data read
                host.enqueue(new HostEvent(this, 2));
            }
        }
    }

    /**
     * Set new listener for the protocol handlere.
     *
     * @param listener
     *            new listener.
     */
    final void setListener(final ComProtocol listener) {
        this.listener = listener;
    }

    /**
     * Wait for a given amount of time.
     *
     * @param millis
     *            time to sleep.
     */
    private static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Indicate if the current connection is to a terminal.
     *
     * @return true if connected to terminal.
     */
    private boolean isTerminal() {
        // The Ethernet protocol is treated as a terminal connection. Anything else, or no
        // listener, counts as a host.
        if (listener != null) {
            if (listener.getProtocol() == PayPoint.PROTOCOL_ETHERNET) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Start method for this thread.
     *
     * @return error code
     */
    final int start() {
        // running is set by run() itself and cleared only by the exit event.
        if (running) {
            log(ComProtocol.LOG_WARNING,
                    "Host communication thread started before");
            return 0;
        }

        connected = false;
        connecting = false;
        multiPacket = true;
        pollMode = false;
        waitingForMore = false;
        receiveOffset = 0;
        fromTerminal = false;
        waitRequested = false;
        handshake = false;
        handshakeSeen = false;
        messageType = 0;

        loadPointDetected = false;

        // stop() cancels the timer, so each start makes a new one.
        timer = new Timer();
        thread = new Thread(this, "HostCommunication");
        thread.start();
        sleep(1);

        return 0;
    }

    /**
     * Stop method for this thread.
     */
    final void stop() {
        // Exit event
        enqueue(new HostEvent(this, 1));

        // Waits at most 100 x 10 ms, about 1 s. The exit event closes the connection.
        int waitCount = 0;
        while (thread.isAlive() && waitCount < 100) {
            sleep(10);
            ++waitCount;
        }

        if (thread.isAlive()) {
            log(ComProtocol.LOG_WARNING, "Host communication thread would not close");
        }
    }

    /**
     * Connect to the terminal.
     *
     * @return 0 if connection was successful, else an error code.
     */
    private int connect() {
        if (connected) {
            return 0;
        }

        // Each attempt waits up to 5 s. There are at most two attempts 10 ms apart, or one if
        // waiting was requested. Both outcomes clear waitRequested.
        boolean retry = true;
        int retryCount = 0;

        log(ComProtocol.LOG_TRACE, "Connecting to " + remoteAddress);
        connecting = true;

        while (retry) {
            retry = false;

            try {
                socket = new Socket();
                socket.connect(remoteAddress, 5000);
            } catch (Exception e) {
                retryCount++;

                // Retry once, unless waiting was requested
                if (retryCount > 1 || waitRequested) {
                    connecting = false;
                    waitRequested = false;
                    log(ComProtocol.LOG_ERROR, "Connect failed", e);

                    return 132;
                }

                retry = true;
                log(ComProtocol.LOG_INFO, "Connect retry", e);

                sleep(10);
            }
        }

        // A fresh reader thread is started for every new connection.
        reader = new ReadThread(socket);
        reader.start();

        connected = true;
        connecting = false;

        waitingForMore = false;
        receiveOffset = 0;
        waitRequested = false;

        return 0;
    }

    /**
     * Disconnect from host or terminal.
     *
     * @return 0 if disconnect was successful, else an error code.
     */
    private int disconnect() {
        // Per-connection state is cleared before the socket is shut down, so it is reset even when
        // shutdown fails with 137. The socket is closed later, on event 8.
        cancelTimer(2);
        waitingForMore = false;
        receiveOffset = 0;
        connected = false;
        connecting = false;
        fromTerminal = false;
        waitRequested = false;
        handshake = false;
        handshakeSeen = false;
        messageType = 0;
        loadPointDetected = false;

        if ((socket != null) && !socket.isClosed()) {
            if (reader != null) {
                reader.requestStop();
            }

            try {
                socket.shutdownOutput();
                // After shutdownInput the reader's read returns end of stream. The reader then
                // posts event 8, and run() closes the socket when it handles that event.
                socket.shutdownInput();
            } catch (Exception e) {
                log(ComProtocol.LOG_ERROR, "Shutdown failed", e);

                return 137;
            }

            if (reader != null) {
                int waitCount = 0;
                while (reader.isAlive() && waitCount < 100) {
                    sleep(10);
                    ++waitCount;
                }

                if (reader.isAlive()) {
                    log(ComProtocol.LOG_WARNING, "Reader thread would not "
                            + "terminate");
                }
            }
        }

        return 0;
    }

    /**
     * Check if the current connection to host / terminal is active.
     *
     * @return true if the current connection is active.
     */
    final boolean isActive() {
        if (connected || connecting) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Send a message to the terminal.
     *
     * @return 0 if send was successful, else an error code.
     */
    private int sendMessage() {
        // Connects on demand. Returns 132 if the connect fails and 138 if the write fails, and a
        // write failure also disconnects.
        int connect = connect();
        if (connect != 0) {
            return connect;
        }

        if (isTerminal()) {
            log(ComProtocol.LOG_INFO, "Connected to terminal");
        } else {
            log(ComProtocol.LOG_INFO, "Connected to host");
        }

        try {
            OutputStream stream = socket.getOutputStream();
            stream.write(outBuffer, 0, outLength);
            stream.flush();
        } catch (Exception e) {
            log(ComProtocol.LOG_ERROR, "Send socket failed", e);

            disconnect();
            return 138;
        }

        if (isTerminal()) {
            log(ComProtocol.LOG_INFO, "Sent message to terminal");
        } else {
            log(ComProtocol.LOG_INFO, "Sent message to host");
        }

        sendLength = 0;
        waitingForMore = false;
        receiveOffset = 0;

        // An idle timeout of 0 closes the connection right after the send.
        if (idleTimeout == 0) {
            log(ComProtocol.LOG_TRACE, "Sent response on defrag or close "
                    + "session");
            disconnect();
        }

        return 0;
    }

    /**
     * Handle an incoming message.
     *
     * @param b
     *            data received.
     * @param count
     *            length of data received.
     */
    final void handleIncoming(byte[] b, int count) {
        // Header: [1] message type, [2..5] IPv4 address, [6..7] big-endian port, [8] idle timeout
        // in seconds, [9] mode, then the payload. Ports 0x1F 0x90 give 8080. b must hold at least
        // 10 bytes.
        messageType = b[1] & 0xff;

        if (b[9] == 'H') {
            handshake = true;
            handshakeSeen = true;
            log(ComProtocol.LOG_INFO, "myHandshakeMessage = TRUE;");
        } else {
            handshake = false;
        }

        // Only type 0x35 marks the message as coming from a terminal.
        fromTerminal = b[1] == 0x35;

        try {
            byte ip[] = new byte[4];
            System.arraycopy(b, 2, ip, 0, 4);

            int port = ((b[6] & 0xff) << 8);
            port += (b[7] & 0xff);

            remoteAddress = new InetSocketAddress(
                    InetAddress.getByAddress(ip), port);
        } catch (Exception e) {
            log(ComProtocol.LOG_ERROR, "Error in IP address:", e);
        }

        // Unsigned, so 0x80..0xFF give 128..255 seconds.
        idleTimeout = b[8] & 0xff;
        // 'Y' selects multipacket and 'y' poll mode, which implies multipacket. Any other value,
        // 'H' included, turns both off.
        multiPacket = b[9] == 'Y';
        pollMode = b[9] == 'y';

        if (pollMode) {
            multiPacket = pollMode;
        }

        // Strip header
        int length = Math.max(0, Math.min(count, b.length) - 10);

        if (length > outBuffer.length) {
            log(ComProtocol.LOG_ERROR, "Outgoing message too long: " + length);
            length = outBuffer.length;
        }

        // Send event with its own copy, which the main loop moves to the output buffer, so a
        // message that follows at once cannot replace this one before it is sent
        enqueue(new HostEvent(Arrays.copyOfRange(b, 10, 10 + length), 3));
    }

    /**
     * Add the request to the queue.
     *
     */
    final void requestDisconnect() {
        // Disconnect event
        enqueue(new HostEvent(this, 4));
    }

    /**
     * Read data from connection.
     *
     * @return data from connection.
     */
    private boolean readData() {
        // This part handles received messages from the communication port

        if (connected && (reader != null)) {
            int dataLength = reader.drainBuffer(inBuffer, receiveOffset + 1);

            log(ComProtocol.LOG_TRACE, "Received message from "
                    + ((isTerminal()) ? "terminal " : "host ") + "(R)("
                    + dataLength + ")");

            // The LoadPoint branch applies on host connections for type 54, for type 51 with under
            // 10 bytes, or once detected. Detection lasts until disconnect, and the length is
            // fixed only on the first chunk.
            if (!isTerminal() &&
                    (messageType == 54 || loadPointDetected ||
                    (messageType == 51 && dataLength < 10))) {
                if (!loadPointDetected) {
                    loadPointDetected = true;
                    log(ComProtocol.LOG_TRACE, "LoadPoint connection detected");
                }
                
                if (receiveOffset == 0) {
                    multiPacket = true;

                    if (dataLength > 4) {
                        int stx = -1;
                        // Looks for STX (0x02). A following 'W' announces the total as 10 plus a
                        // big-endian 16-bit value: 0x01 0x2C gives 310. Without 'W' or STX, the
                        // chunk counts as complete.
                        for (int i = 1; i < (dataLength + 1); ++i) {
                            if (inBuffer[i] == ComProtocol.STX) {
                                stx = i;
                                break;
                            }
                        }

                        // Check for wait for more data indication W
                        if (stx != -1) {
                            if (inBuffer[stx + 1] == 'W') {
                                log(ComProtocol.LOG_TRACE, "W packet received");

                                expectedLength = 10;
                                expectedLength += (inBuffer[stx + 2] & 0xff) << 8;
                                expectedLength += (inBuffer[stx + 3] & 0xff);
                            } else {
                                expectedLength = dataLength;
                            }
                        } else {
                            log(ComProtocol.LOG_TRACE, "Forcing no wait for more data from Loadpoint");
                            expectedLength = dataLength;
                        }
                    } else if (inBuffer[1] == ComProtocol.EOT && dataLength == 1) {
                        // Single EOT byte: no wait for more data
                        expectedLength = dataLength;
                        log(ComProtocol.LOG_TRACE, "Forcing no wait for more data from Loadpoint");
                    } else {
                        // A short chunk other than a lone EOT expects one more byte than it has,
                        // so it always waits.
                        expectedLength = dataLength + 1;
                        log(ComProtocol.LOG_WARNING, "Forcing wait for more data from Loadpoint");
                    }
                }
            }
            else {

                if (multiPacket) {
                    // Get the expected length from the length prefix, once the chunks of the
                    // message hold it. Until then, wait for more data.
                    if (pollMode) {
                        // Poll mode: the 3rd and 4th bytes of the message hold a 4-digit BCD
                        // length, and 4 is added. 0x01 0x23 gives 127.
                        if ((receiveOffset <= 4) && (receiveOffset + dataLength > 4)) {
                            expectedLength = 0;
                            expectedLength = expectedLength
                                    + (((inBuffer[3] >> 4) & 0x0f) * 1000);
                            expectedLength = expectedLength
                                    + ((inBuffer[3] & 0x0f) * 100);
                            expectedLength = expectedLength
                                    + (((inBuffer[4] >> 4) & 0x0f) * 10);
                            expectedLength = expectedLength
                                    + (inBuffer[4] & 0x0f);
                            expectedLength = expectedLength + 4;
                        } else if (receiveOffset <= 4) {
                            expectedLength = receiveOffset + dataLength + 1;
                        }
                    } else {
                        // Otherwise a 2-byte big-endian length plus 2: 0x01 0x00 gives 258.
                        if ((receiveOffset <= 2) && (receiveOffset + dataLength > 2)) {
                            expectedLength = 0;
                            expectedLength = ((0xff & inBuffer[1]) << 8)
                                    + (0xff & inBuffer[2]);
                            expectedLength = expectedLength + 2;
                        } else if (receiveOffset <= 2) {
                            expectedLength = receiveOffset + dataLength + 1;
                        }
                    }
                }
            }

            if (multiPacket) {
                // Reaching the expected length completes the message. Surplus bytes are kept and
                // forwarded, only logged.
                if ((receiveOffset + dataLength) < expectedLength) {
                    log(ComProtocol.LOG_INFO, "Waiting for split message");
                    waitingForMore = true;
                } else {
                    if ((receiveOffset + dataLength) > expectedLength) {
                        log(ComProtocol.LOG_WARNING, "Message too long");
                    } else {
                        log(ComProtocol.LOG_INFO, "Received complete message");
                    }

                    waitingForMore = false;
                }
            }

            receiveOffset = receiveOffset + dataLength;

            // During a handshake the wait flag flips on each read, so every second read forwards
            // the data held so far.
            if (handshake) {
                waitingForMore = !waitingForMore;

                if (waitingForMore) {
                    log(ComProtocol.LOG_INFO, "myWaitForMoreRec = TRUE;");
                } else {
                    log(ComProtocol.LOG_INFO, "myWaitForMoreRec = FALSE;");
                }
            } else if (handshakeSeen && ((messageType == 50) || (messageType == 53))) {
                waitingForMore = true;
            }

            if (!waitingForMore) {
                sendLength = receiveOffset;
            }
        }

        if ((listener != null) && (sendLength != 0)) {
            // Wait header: the payload moves from index 1 to 6, bytes 1..5 become
            // '1','0','0','0','0' and index 0 becomes 'w', so the length grows by 5.
            // System.arraycopy handles the overlap.
            if (fromTerminal && waitRequested) {
                inBuffer[0] = 'w';

                // Shift data to make room for the wait header
                if (sendLength > inBuffer.length - 6) {
                    log(ComProtocol.LOG_ERROR, "Data lost! Buffer capacity exceeded. Received: "
                            + sendLength + " Capacity: " + (inBuffer.length - 6));
                    sendLength = inBuffer.length - 6;
                }

                System.arraycopy(inBuffer, 1, inBuffer, 6, sendLength);

                inBuffer[1] = (waitRequested) ? (byte) '1' : (byte) '0';
                inBuffer[2] = '0';
                inBuffer[3] = '0';
                inBuffer[4] = '0';
                inBuffer[5] = '0';

                sendLength = sendLength + 5;
            }

            // The +1 counts the prefix byte at index 0.
            listener.storeEthernetMessage(inBuffer, sendLength + 1,
                    0, 0);

            sendLength = 0;
            receiveOffset = 0;
        }

        // Updating the inactivity timer should be done regardless of multipacket-ness
        cancelTimer(2);
        startTimer(2,
                60000L);

        return true;
    }

    /**
     * Set wait requested flag.
     *
     * @param wait
     *            true to setup waiting for more data.
     */
    final void setWaitRequested(boolean wait) {
        // The flag is cleared again by a finished connect attempt and by disconnect.
        waitRequested = wait;
    }

    /**
     * Thread to handle communcation with a host.
     */
    public final void run() {
        running = true;

        log(ComProtocol.LOG_TRACE, "Comhost thread started");

        while (running) {
            HostEvent event = takeEvent();
            int type = event.getEventType();

            // Error codes passed on: 132 connect, 137 shutdown, 138 send, 141 closed, 143 read
            // error, 145 different host, 149 receive timeout.
            switch (type) {
            case 1: // exit
                log(ComProtocol.LOG_TRACE, "Exit event comhost");
                // The connection, its reader and the timer end with this thread.
                disconnect();
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        log(ComProtocol.LOG_ERROR, "Socket close exception: ", e);
                    }
                }
                timer.cancel();
                running = false;
                break;

            case 2: // data read
                log(ComProtocol.LOG_TRACE, "Read event comhost");

                if (readData()) {
                    // Partial data restarts the receive timeout: 5 s for host type 54, 500 ms for
                    // other hosts, 1 s for terminals.
                    if (waitingForMore) {
                        if (!isTerminal()) {
                            if (messageType == 54) {
                                startTimer(1,
                                        5000L);
                                log(ComProtocol.LOG_TRACE, "Waiting for more data: 5000");
                            } else {
                            	startTimer(1,
                                     	500L);
                                log(ComProtocol.LOG_TRACE, "Waiting for more data: 500");
                            }
                        } else {
                            startTimer(1,
                                    1000L);
                            log(ComProtocol.LOG_TRACE, "Waiting for more data: 1000");
                        }
                    }
                }
                break;

            case 3: { // send
                byte[] message = (byte[]) event.getSource();
                outLength = message.length;
                System.arraycopy(message, 0, outBuffer, 0, outLength);

                if (isTerminal()) {
                    log(ComProtocol.LOG_TRACE, "Terminal send event comhost");
                } else {
                    log(ComProtocol.LOG_TRACE, "Host send event comhost");
                }

                cancelTimer(2);
                boolean noError = true;

                if (connected) {

                    // Check for a different *host*.
                    if (remoteAddress.getAddress().getHostAddress().compareTo(
                            socket.getInetAddress().getHostAddress()) != 0
                            || remoteAddress.getPort() != socket.getPort()) {
                        noError = false;
                        if (listener != null) {
                            listener
                                    .storeEthernetMessage(
                                            null,
                                            0,
                                            145,
									0);
                        }
                        log(ComProtocol.LOG_WARNING,
                                "Connected to different host: "
                                + socket.getInetAddress().getHostAddress()
                                + " " + socket.getPort() + " "
                                + remoteAddress.getAddress().getHostAddress()
                                + " " + remoteAddress.getPort());

                        disconnect();
                    }
                }

                if (noError) {
                    // Sets the prefix byte now, since an error report below hands over inBuffer.
                    inBuffer[0] = 'r';
                    int errorCode = sendMessage();

                    if ((listener != null)
                            && (errorCode != 0)) {
                        noError = false;
                        listener.storeEthernetMessage(inBuffer,
                                sendLength + 1, errorCode, 0);
                    }
                }

                if (noError) {
                    // The receive timeout is idleTimeout seconds. With 0 there is none, since the
                    // connection is already closed.
                    if (idleTimeout != 0) {
                        startTimer(1,
                                idleTimeout * 1000);
                    }
                }
                break;
            }

            case 4: // disconnect request
                log(ComProtocol.LOG_TRACE, "Disconnect event comhost");
                disconnect();
                break;

            case 7: // receive timeout
                log(ComProtocol.LOG_TRACE, "Timeout event comhost");

                int errorCode = 0;

                // A timeout on partial data forwards it with code 0. Otherwise 149 is reported
                // with whatever is buffered.
                if (waitingForMore) {
                    log(ComProtocol.LOG_WARNING, "Partly received message");
                } else {
                    log(ComProtocol.LOG_WARNING, "Receive terminal timeout");

                    errorCode = 149;
                }

                listener.storeEthernetMessage(inBuffer,
                        receiveOffset + 1, errorCode, 0);

                sendLength = 0;
                receiveOffset = 0;
                break;

            case 6: // inactivity
                if (isTerminal()) {
                    log(ComProtocol.LOG_TRACE, "No terminal activity, disconnecting");
                } else {
                    log(ComProtocol.LOG_TRACE, "No host activity, disconneting");
                }
                disconnect();
                break;

            case 8: // connection closed
                log(ComProtocol.LOG_TRACE, "Connection close event comhost");

                // Only reported while still connected. A close that follows disconnect() just
                // closes the socket, and one from an earlier connection's reader only its own.
                Socket closed = ((ReadThread) event.getSource()).socket;
                if (connected && (closed == socket)) {
                    // Partial data is forwarded before disconnect() clears it.
                    if (waitingForMore) {
                        listener.storeEthernetMessage(inBuffer,
                                receiveOffset + 1,
                                0, 0);
                        log(ComProtocol.LOG_WARNING,
                                "Connection closed while waiting for more "
                                + "data, sending partly received message");
                    } else {
                        listener.storeEthernetMessage(null, 0,
                                141, 0);
                    }

                    disconnect();
                    log(ComProtocol.LOG_INFO, isTerminal() ? "Disconnected from terminal" : "Disconnected from host");
                }

                try {
                    closed.close();
                } catch (IOException e) {
                    log(ComProtocol.LOG_ERROR, "Socket close exception: ", e);
                }

                // The next send creates a new socket in connect().
                if (closed == socket) {
                    socket = null;
                }
                break;

            case 9: // read error
                log(ComProtocol.LOG_TRACE,
                        "Read error event comhost");
                ReadThread failed = (ReadThread) event.getSource();
                log(ComProtocol.LOG_ERROR,
                        "Socket read error", failed.getReadError());

                // Like a close, only reported from the current connection's reader while still
                // connected. One from a connection already closed is just logged.
                if (connected && (failed.socket == socket)) {
                    disconnect();
                    listener.storeEthernetMessage(null, 0,
                            143, 0);
                }
                break;

            default:
                break;
            }
        }

        log(ComProtocol.LOG_TRACE, "Exit host thread");
    }

    /**
     * Log message to current listener.
     *
     * @param level log level.
     * @param message message to log.
     * @param cause  thrown.
     */
    final void log(int level, Object message, Throwable cause) {
        if (listener != null) {
            listener.log(level, message, cause);
        }
    }

    /**
     * Log message to current listener.
     *
     * @param level log level.
     * @param message log message.
     */
    final void log(int level, Object message) {
        if (listener != null) {
            listener.log(level, message, null);
        }
    }
}
