/*
 * Runs one worker thread that owns a single TCP connection to a host or terminal. It turns caller
 * requests, socket input and timer expiries into events and handles them strictly in order from a
 * shared queue. Callers set a listener, call start, then call queueSend with the destination,
 * timeout and framing indicator. Those settings are written on the caller's thread and read by the
 * worker, which connects on demand, writes the bytes and arms a response timer. A SocketReader
 * thread posts received chunks back onto the same queue, where they are joined and split into
 * messages by the chosen framing. Each message goes to the listener behind an 'r' or 'w10000'
 * prefix, and failures go as 'u' status events carrying a two-byte code.
 */
package no.ralvebex.paypoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

final class HostCommunicator implements Runnable {
    /**
     * Set true by the worker when run begins and false by the exit event; start refuses to launch
     * a second worker while it is true.
     */
    private boolean                 running          = false;
    private boolean                 connected;
    /**
     * Framing flags chosen by queueSend: two-byte binary length, or, together with
     * fourDigitLength, a four-digit BCD length.
     */
    private boolean                 twoByteLength;
    private boolean                 fourDigitLength;
    /**
     * True while a message is incomplete and the receive timer is waiting for the rest; it decides
     * whether a receive timeout flushes buffered data or reports status 149.
     */
    private boolean                 partialMessage;
    private boolean                 connecting;
    /**
     * Once LoadPoint framing is detected it stays on for every later chunk until closeSession
     * clears it.
     */
    private boolean                 loadPoint;
    /**
     * In seconds; 0 means no reply is expected, so the session is closed right after the send.
     */
    private int                     responseTimeout;
    private ComProtocol             listener         = null;
    private Thread                  worker;
    /**
     * Received bytes not yet delivered; pendingCount counts how many chunks were joined into it,
     * which only the SSL handshake rule reads.
     */
    private byte[]                  pendingData      = null;
    private int                     pendingCount;
    private Socket                  socket;
    private InetSocketAddress       remoteAddress;
    private Timer                   timer;
    private TimerTask               inactivityTask;
    private TimerTask               receiveTask;
    /**
     * Set when the reply indicator is '5'; combined with connectAborted it selects the 'w10000'
     * prefix in deliverMessage.
     */
    private boolean                 terminalReply;
    /**
     * Written by abortConnect on another thread; read by connect to skip its retry, and cleared on
     * connect success, connect failure and closeSession.
     */
    private boolean                 connectAborted;
    private boolean                 sslHandshake;
    /**
     * Set by an 'H' send and left on by later sends until closeSession, so later replies in the
     * same session use the SSL wait rule.
     */
    private boolean                 sslConnection;
    /**
     * Reply indicator as an unsigned byte; '3' and '6' select LoadPoint detection and the longer
     * split-message waits.
     */
    private int                     indicator;
    private SocketReader            reader;

    /**
     * FIFO of events guarded by its own monitor; callers, timer tasks and SocketReader threads add
     * to it, and only the worker removes from it.
     */
    private final List<ComEvent>    events           = new LinkedList<ComEvent>();


    public HostCommunicator() {
        // EMPTY
    }

    final void setListener(ComProtocol listener) {
        this.listener = listener;
    }

    /**
     * Resets the per-session flags, creates a fresh timer and starts the worker; returns 0 both
     * when starting and when already running.
     */
    final int start() {
        if (running) {
            log(ComProtocol.LOG_WARNING, "Host communication thread already started");
            return 0;
        }

        connected     = false;
        connecting    = false;
        // Two-byte framing is the default until the first queueSend picks the framing.
        twoByteLength = true;
        fourDigitLength = false;
        partialMessage = false;
        terminalReply = false;
        connectAborted = false;
        sslHandshake = false;
        sslConnection = false;
        indicator = 0;
        loadPoint = false;

        // stop() cancels the timer, so each start makes a new one.
        timer = new Timer();
        worker = new Thread(this, "HostCommunication");
        worker.start();
        sleep(1);

        return 0;
    }

    /**
     * Posts the exit event, then polls the worker 100 times at 10 ms, about one second, before
     * warning; it needs start to have created the worker first.
     */
    final void stop() {
        enqueue(new ComEvent(this, 1));

        for (int i = 0; worker.isAlive() && i < 100; i++) {
            sleep(10);
        }

        if (worker.isAlive()) {
            log(ComProtocol.LOG_WARNING, "Host communication thread would not close");
        }
    }

    /**
     * Records the reply indicator, destination, timeout and framing for the next send, then queues
     * the data for the worker.
     */
    final void queueSend(byte replyData, InetSocketAddress remoteAddress, int responseTimeout, byte lengthField, byte[] data) {
        this.indicator      = (0xFF &replyData);
        this.terminalReply  = replyData == '5';
        this.remoteAddress  = remoteAddress;
        this.responseTimeout = responseTimeout;

        log(ComProtocol.LOG_TRACE, "Response timeout: " + responseTimeout);
        log(ComProtocol.LOG_TRACE, "Length field indicator: " + String.format("0x%02X", lengthField));

        // 'Y' gives a two-byte binary length and 'y' four BCD digits. 'H' waits for an SSL
        // handshake. 'N' and unknown values use no length field, so each chunk is delivered as it
        // arrives unless the SSL or LoadPoint rules apply.
        switch (lengthField) {
            case 'Y':   // 2 byte length
                twoByteLength   = true;
                fourDigitLength = false;
                sslHandshake    = false;
                break;

            case 'y':   // 4digit length
                twoByteLength   = true;
                fourDigitLength = true;
                sslHandshake    = false;
                break;

            case 'H':
                twoByteLength   = false;
                fourDigitLength = false;
                sslHandshake    = true;
                sslConnection   = true;
                break;

            case 'N':
                twoByteLength   = false;
                fourDigitLength = false;
                sslHandshake    = false;
                break;

            default:
                twoByteLength   = false;
                fourDigitLength = false;
                sslHandshake    = false;
                log(ComProtocol.LOG_WARNING, "Unknown length field indicator: " + String.format("0x%02X", lengthField));
                break;
        }

        enqueue(new ComEvent(this, 3, data));
    }

    final void disconnect() {
        enqueue(new ComEvent(this, 4));
    }

    /**
     * Also true while connect is still trying, so callers see a connection in progress as busy.
     */
    final boolean isConnected() {
        if (connected || connecting) {
            return true;
        }
        return false;
    }

    /**
     * Only raises a flag; an attempt already inside socket.connect still runs to its 5 s timeout,
     * and the flag then stops the retry.
     */
    final void abortConnect(boolean terminalDefrag) {
        connectAborted = true;
    }

    /*
     * Receive / send event processor thread
     */
    public final void run() {
        running = true;
        log(ComProtocol.LOG_TRACE, "Comhost thread started");

        while (running) {
            ComEvent event = nextEvent();

            switch (event.type()) {
                case 3:     // Handler for response from terminal to host or send to terminal
                    log(ComProtocol.LOG_TRACE, isTerminal() ? "Terminal send event comhost" : "Host send event comhost");

                    byte[]  bytes   = event.data();
                    int     err;

                    // A new send cancels the inactivity timer armed after the last received data.
                    cancelTimer(2);

                    // Host addresses are compared as strings together with the port; a session
                    // open to another destination is closed with status 145, and this data is not
                    // sent.
                    if (connected &&
                        (   (remoteAddress.getAddress().getHostAddress().compareTo(socket.getInetAddress().getHostAddress()) != 0)  ||
                            (remoteAddress.getPort() != socket.getPort())
                        )) {
                        sendStatus(145, 0);
                        log(ComProtocol.LOG_WARNING, "Connected to different host: " + socket.getInetAddress().getHostAddress() + " " + socket.getPort() + " " +
                                                    remoteAddress.getAddress().getHostAddress() + " " + remoteAddress.getPort());
                        closeSession();
                    } else {
                        // Host or terminal connection idle or same host as current
                        if ((err = sendToSocket(bytes)) != 0) {
                            sendStatus(err, 0);
                        } else {
                            // A response timeout of 0 means no response expected
                            if (responseTimeout != 0) {
                                // Seconds to milliseconds: a 30 s timeout arms a 30000 ms receive
                                // timer that posts event 7.
                                startTimer(1, responseTimeout * 1000);
                            }
                        }
                    }
                    break;

                case 2: // Data received from the socket reader
                    log(ComProtocol.LOG_TRACE, "Read event comhost");
                    onDataReceived(event.data());                   // Process whatever data we got
                    break;

                case 7:
                    log(ComProtocol.LOG_TRACE, "Timeout event comhost");
                    // A timeout during a split message hands on what has arrived instead of
                    // reporting an error.
                    if (partialMessage) {
                        log(ComProtocol.LOG_WARNING, "Partly received message");
                        partialMessage = false;
                        if (pendingData != null) {
                            deliverMessage(pendingData);
                            pendingData = null;
                        }
                    } else {
                        log(ComProtocol.LOG_WARNING, isTerminal() ? "Receive timeout terminal" : "Receive timeout host");
                        sendStatus(149, 0);
                    }
                    break;

                case 4:
                    log(ComProtocol.LOG_TRACE, "Disconnect event comhost");
                    closeSession();
                    break;

                // Posted by the inactivity timer, which onDataReceived arms for 60 s each time it
                // runs out of complete messages.
                case 6:
                    log(ComProtocol.LOG_TRACE, isTerminal() ? "No terminal activity, disconnecting" : "No host activity, disconneting");
                    closeSession();
                    break;

                case 1:
                    log(ComProtocol.LOG_TRACE, "Exit event comhost");
                    // The session, its reader and the timer end with this thread.
                    closeSession();
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException t) {
                            log(ComProtocol.LOG_ERROR, "Socket close failed", t);
                        }
                    }
                    timer.cancel();
                    running = false;
                    break;

                // The peer closed the connection. When the session is still open on this reader's
                // socket, partial data is flushed and status 141 is reported. The reader's socket is
                // released either way.
                case 8:
                    log(ComProtocol.LOG_TRACE, "Connection close event comhost");
                    // The source is the SocketReader that saw end of stream; its socket can be an
                    // older one than the current session socket, because each connect starts a new
                    // reader.
                    Socket closed = ((SocketReader) event.getSource()).socket;
                    // Only a close on the current session socket ends the session and reports
                    // status 141; a close from an earlier reader just releases that reader's
                    // socket below.
                    if (connected && (closed == socket)) {
                        closeSession();
                        log(ComProtocol.LOG_INFO, isTerminal() ? "Disconnected from terminal" : "Disconnected from host");

                        if (pendingData != null) {
                            deliverMessage(pendingData);
                            pendingData = null;
                            log(ComProtocol.LOG_WARNING, "Connection closed while waiting for more data, sending partly received message");
                        }

                        sendStatus(141, 0);
                    }

                    if (closed != null) {
                        try {
                            if (!closed.isInputShutdown()) {
                                closed.shutdownInput();
                            }
                        } catch (IOException t) {
                            log(ComProtocol.LOG_ERROR, "Shutdown input stream failed", t);
                        }

                        try {
                            if (!closed.isClosed()) {
                                closed.close();
                            }
                        } catch (IOException t) {
                            log(ComProtocol.LOG_ERROR, "Socket close failed", t);
                        }

                        // The field is cleared only when it still refers to this socket, so a
                        // newer session's socket is left alone.
                        if (closed == socket) {
                            socket = null;
                        }
                    }
                    break;

                case 9:
                    log(ComProtocol.LOG_TRACE, "Read failed event comhost");
                    // When not connected, closeSession has already run, and the read failure comes
                    // from tearing that session down.
                    if (connected) {
                        // Unexpected but make it appear that we close the session
                        log(ComProtocol.LOG_WARNING, "Disconnecting and reporting socket read error to terminal");
                        closeSession();
                        sendStatus(143, 0);
                    } else {
                        log(ComProtocol.LOG_WARNING, "Ignoring socket read failure, disconnect in progress");
                    }
                    break;

                default:
                    break;
            }
        }
        log(ComProtocol.LOG_TRACE, "Exit host thread");
    }

    /**
     * notify is enough because only the worker ever waits on this queue.
     */
    private void enqueue(ComEvent event) {
        synchronized(events) {
            events.add(event);
            events.notify();
        }
    }

    /**
     * Blocks until an event is queued; an interrupt is logged and the wait resumes, so this never
     * returns null.
     */
    private ComEvent nextEvent() {
        synchronized(events) {
            while (events.isEmpty()) {
                try {
                    log(ComProtocol.LOG_TRACE, "Host thread waiting for event");
                    events.wait();
                } catch (Exception e) {
                    log(ComProtocol.LOG_ERROR, "Host thread timeout error", e);
                }
            }

            return events.remove(0);
        }
    }

    /**
     * Type 1 is the receive timer, posting event 7; type 2 is the inactivity timer, posting event
     * 6. Each start cancels the pending task of the same type first, so at most one of each is
     * scheduled. Scheduling on a cancelled Timer throws, and that is logged here rather than
     * thrown.
     */
    private void startTimer(int type, long timeout) {
        try {
            switch (type) {
            case 1:
                cancelTimer(1);
                receiveTask = new TimerTask() { public final void run() { enqueue(new ComEvent(this, 7)); } };
                timer.schedule(receiveTask, timeout);
                break;

            case 2:
                cancelTimer(2);
                inactivityTask = new TimerTask() { public final void run() { enqueue(new ComEvent(this, 6)); } };
                timer.schedule(inactivityTask, timeout);
                break;

            default:
                log(ComProtocol.LOG_ERROR, "ComHost unknown timer type: " + type);
                break;
            }
        } catch (Exception e) {
            log(ComProtocol.LOG_ERROR, "ComHost error starting timer " + type, e);
        }
    }

    /**
     * purge drops cancelled tasks from the timer's queue so repeated restarts do not pile up.
     */
    private void cancelTimer(int type) {
        switch (type) {
        case 1:
            if (receiveTask != null) {
                receiveTask.cancel();
            }
            break;

        case 2:
            if (inactivityTask != null) {
                inactivityTask.cancel();
            }
            break;

        default:
            log(ComProtocol.LOG_ERROR, "ComHost unknown timer type: " + type);
            break;
        }
        timer.purge();
    }

    /**
     * Returns 0, the 132 from connect, or 138 when the write fails; after a failed write the
     * session is already closed.
     */
    private int sendToSocket(byte[] data) {
        int err;

        if ((err = connect()) != 0) {
            return err;
        }

        log(ComProtocol.LOG_INFO, isTerminal() ? "Connected to terminal" : "Connected to host");

        try {
            OutputStream out = socket.getOutputStream();
            out.write(data, 0, data.length);
            out.flush();
        } catch (Exception e) {
            log(ComProtocol.LOG_ERROR, "Send socket failed", e);
            closeSession();
            return 138;
        }

        log(ComProtocol.LOG_INFO, isTerminal() ? "Sent message to terminal" : "Sent message to host");

        // No response expected, close session now
        if (responseTimeout == 0) {
            log(ComProtocol.LOG_TRACE, "Sent response on defrag or close session");
            closeSession();
        }

        return 0;
    }

    /**
     * Connects to the remote address, retrying once unless the connect was aborted
     */
    private int connect() {
        boolean retry    = true;
        int     attempts = 0;

        // An open session is reused, so several sends to the same destination share one
        // connection.
        if (connected) {
            return 0;
        }
        log(ComProtocol.LOG_TRACE, "Connecting to " + remoteAddress);
        connecting = true;


        while (retry) {
            retry = false;
            try {
                socket = new Socket();
                socket.connect(remoteAddress, 5000);
            } catch (Exception e) {
                // First failure: attempts becomes 1, so it retries after 10 ms unless aborted.
                // Second failure: attempts becomes 2, and it gives up with 132.
                if (++attempts > 1 || connectAborted) {
                    log(ComProtocol.LOG_ERROR, "Connect failed", e);
                    connecting = false;
                    connectAborted = false;
                    return 132;
                } else {
                    // Retry
                    log(ComProtocol.LOG_INFO, "Connect retry", e);
                    retry = true;
                    sleep(10);
                }
            }
        }

        reader = new SocketReader(socket);
        reader.start();

        connected = true;
        connecting = false;
        partialMessage = false;
        connectAborted = false;
        return 0;
    }

    /**
     * Appends the chunk to pendingData and then loops. Each pass works out how many bytes the next
     * message needs, delivers a complete message and keeps any remainder. When the data is short,
     * it arms the split-message timer. When nothing complete is left, it arms the 60 s inactivity
     * timer and returns. Setting length to one more than the buffer is how each rule forces a
     * wait.
     */
    private void onDataReceived(byte[] bytes) {

        // Data arrived, so the response or split-message timer no longer applies.
        cancelTimer(1);
        log(ComProtocol.LOG_TRACE, "Received message from " + (isTerminal() ? "terminal " : "host ") +  "(R)(" + bytes.length + ")");

        if (pendingData == null) {
            pendingData  = bytes;
            pendingCount = 1;
        } else {
            // Combine
            pendingData = concat(pendingData, bytes);
            pendingCount++;
        }

        while (true) {
            /*
             * We assume length tells if complete packet
             */
            byte[] receivedData = null;

            if (pendingData == null) {
                // Wait for more data
            } else {
                int length = pendingData.length;

                // During the SSL handshake a lone chunk always waits; once a second chunk has been
                // joined, everything buffered is delivered, otherwise the receive timer flushes
                // the single chunk.
                if (sslHandshake) {
                    if (pendingCount < 2) {
                        length = pendingData.length+1;
                        log(ComProtocol.LOG_TRACE, "Forcing wait for SSL connection handshake");
                    }
                } else if (sslConnection) {
                    length = pendingData.length+1;
                    log(ComProtocol.LOG_TRACE, "Forcing wait for SSL connection");
                } else if (!isTerminal() && (indicator == '6' || loadPoint ||
                                             (indicator == '3' && (length > 0 && length < 10)))) {
                    // LoadPoint connection, length is taken from a W packet header
                    if (!loadPoint) {
                        loadPoint = true;
                        log(ComProtocol.LOG_TRACE, "LoadPoint connection detected");
                    }

                    byte[] pd = pendingData;

                    if (pd.length > 4) {
                        int stx = findStx(pd, 0, (byte)0x02);

                        // Waits when STX has been found but 'W' or its two length bytes are not
                        // all present yet. Example: 6 bytes with STX at index 3 and 'W' at index
                        // 4: 3+3 >= 6, so the second length byte is missing.
                        if (stx != -1 && stx + 3 >= pd.length && (stx + 1 >= pd.length || pd[stx+1] == 'W')) {
                            // W packet header not complete yet, wait for more data
                            log(ComProtocol.LOG_WARNING, "Forcing wait for more data from Loadpoint");
                            length = pd.length + 1;
                        } else if (stx != -1) {
                            // pd[stx+1] exists here because the previous test already covered STX
                            // as the last byte.
                            if (pd[stx+1] == 'W') {
                                log(ComProtocol.LOG_TRACE, "W packet received");
                                // The length is measured from the buffer start. Example: STX at
                                // index 0, 'W', 0x00, 0x14 gives 20 + 10 = 30 bytes.
                                length = (((0xFF &pd[stx+2]) << 8) | (0xFF &pd[stx+3])) + 10; // Two byte length after 'W', plus 10
                            } else {
                                // All data received
                                length = pd.length;
                            }
                        } else {
                            // All data received
                            log(ComProtocol.LOG_TRACE, "Forcing no wait for more data from Loadpoint");
                            length = pd.length;
                        }
                    } else {
                        // A single 0x04 byte is treated as a complete message.
                        if (pd.length == 1 && pd[0] == 0x04) {
                            // All data received
                            log(ComProtocol.LOG_TRACE, "Forcing no wait for more data from Loadpoint");
                            length = pd.length;
                        } else {
                            // Too short for a W packet header, wait for more data
                            log(ComProtocol.LOG_WARNING, "Forcing wait for more data from Loadpoint");
                            length++;
                        }
                    }
                } else if (twoByteLength) {
                    if (fourDigitLength) {
                        // Four BCD digits in bytes 2 and 3, plus 4 header bytes
                        if (pendingData.length > 4) {
                            // Bytes 2 and 3 each hold two decimal digits, one per nibble. Example:
                            // 0x01 0x23 gives 123, plus 4 header bytes, so 127.
                            length =         (0x0F&(pendingData[2]>>4))*1000+(0x0F&pendingData[2])*100+
                                                (0x0F&(pendingData[3]>>4))*10+(0x0F&pendingData[3]) + 4;
                        } else {
                            // Length not received yet, wait for more data
                            length++;
                        }
                    } else {
                        // Two byte binary length prefix
                        if (pendingData.length > 2) {
                            // Example: 0x00 0x1E gives 30, plus the 2 length bytes, so 32.
                            length = ((0x00FF&pendingData[0])<<8) + (0x00FF&pendingData[1])  + 2;
                        } else {
                            // Length not received yet, wait for more data
                            length++;
                        }
                    }
                }

                log(ComProtocol.LOG_INFO, "Calculated message length: " + length);

                if (pendingData.length >= length) {
                    // 1. We have a complete message or too many bytes
                    // 2. We have sufficient bytes to continue processing
                    log(ComProtocol.LOG_INFO, twoByteLength ? "Received complete message" : "Received message");
                    partialMessage = false;
                    // When more bytes are buffered than needed, only the first length bytes form
                    // this message.
                    receivedData   = Arrays.copyOfRange(pendingData, 0, length);

                    if (pendingData.length > length) {
                        // We have more than enough bytes, loop until we have no complete message
                        pendingData = Arrays.copyOfRange(pendingData, length, pendingData.length);
                        log(ComProtocol.LOG_INFO, "Setting received data remainder: " + pendingData.length);
                    } else {
                        pendingData = null;
                    }
                } else {
                    log(ComProtocol.LOG_INFO, "Waiting for split message");
                    partialMessage      = true;
                    long waitMillis;

                    // Split-message wait: 1000 ms in terminal mode, 1500 ms for '3' (750 ms over
                    // SSL), 5000 ms for '6', and 500 ms otherwise.
                    if (isTerminal()) {
                        waitMillis = 1000;
                    } else if (indicator == '3') {
                        waitMillis = sslConnection ? 750 : 1500;
                    } else if (indicator == '6') {
                        waitMillis = 5000;
                    } else {
                        waitMillis = 500;
                   }
                    startTimer(1, waitMillis);
                    log(ComProtocol.LOG_TRACE, "Waiting for more data: " + waitMillis);
                }
            }

            // After a delivery the loop runs again on the remainder; once nothing complete is
            // left, the inactivity timer is armed and the method returns.
            if (receivedData != null) {
                deliverMessage(receivedData);
            } else {
                startTimer(2, 60 * 1000);
                return;
            }
        }
    }

    /**
     * Returns 0, or 137 when shutting down or closing the socket fails. Flags and timers are reset
     * first in every case. In the normal path the socket is not closed here: shutting down output
     * lets the peer close, the reader then sees end of stream, and its close event releases the
     * socket.
     */
    private int closeSession() {
        int err;

        cancelTimer(1);
        cancelTimer(2);

        partialMessage  = false;
        connected       = false;
        connecting      = false;
        terminalReply   = false;
        connectAborted  = false;
        sslHandshake    = false;
        sslConnection   = false;
        indicator       = 0;
        loadPoint       = false;

        // No socket, or one already closed, has no reader to stop, so resetting the flags is all
        // that is needed.
        if (socket == null || socket.isClosed()) {
            return 0;
        }

        if (reader != null) {
            // The stop flag is only seen after the reader's current read returns, which is why the
            // output shutdown and the wait below follow.
            reader.requestStop();
        }

        try {
            if (!socket.isOutputShutdown()) {
                socket.shutdownOutput();
            }
        } catch (IOException e) {
            err = 137;
            log(ComProtocol.LOG_ERROR, "Shutdown output stream failed", e);
            try {
                socket.close();
            } catch (IOException t) {
                log(ComProtocol.LOG_ERROR, "Socket close failed", t);
            }
            return err;
        }

        if (reader != null)  {
            int i = 0;

            // Waits up to 50 polls of 10 ms, about 500 ms, for the reader to see end of stream.
            while (reader.isAlive() && i < 50) {
                i++;
                sleep(10);
            }

            if (reader.isAlive()) {
                log(ComProtocol.LOG_WARNING, "Reader thread would not terminate, closing socket");

                try {
                    // Closing the socket makes the reader's blocked read throw, so it posts events
                    // 9 and 8 and exits.
                    if (!socket.isClosed()) {
                        socket.close();
                    }
                    // With the field cleared, the reader's later close event closes only its own
                    // socket and does not report a disconnect.
                    socket = null;
                } catch (IOException e) {
                    err = 137;
                    log(ComProtocol.LOG_ERROR, "Socket close failed", e);
                    return err;
                }

                i = 0;
                while (reader.isAlive() && i < 50) {
                    i++;
                    sleep(10);
                }

                if (reader.isAlive()) {
                    log(ComProtocol.LOG_ERROR, "Reader thread would not terminate");
                }
            }
        }

        return 0;
    }

    /*
     * Run in the same thread as calling from run
     */
    private void deliverMessage(byte[] receivedData) {
        if (listener == null) {
            return;
        }

        byte[] fullMessage;

        if (terminalReply && connectAborted) {
            fullMessage = concat(new byte[] {'w', '1', '0', '0', '0', '0'}, receivedData);
        } else {
            fullMessage = concat(new byte[] {'r'}, receivedData);
        }

        listener.enqueue(new ComEvent2(this, 4, fullMessage));
    }

    /**
     * Packs the code big-endian after 'u' with two zero bytes; for example 141 gives 'u', 0x00,
     * 0x8D, 0, 0, sent as event type 5.
     */
    private void sendStatus(int error, int destination) {
        if (listener != null) {
           byte[] data = new byte[] {'u',(byte)((error >> 8)&0xFF), (byte)(error&0xFF), 0, 0};
           listener.enqueue(new ComEvent2(this, 5, data));
        }
    }

    /**
     * Protocol mode 3 marks terminal mode, which changes log texts, disables LoadPoint detection
     * and sets a 1000 ms split wait.
     */
    private boolean isTerminal() {
        if (listener != null && listener.getProtocolMode() == 3) {
            return true;
        }
        return false;
    }


    /*
     * Helper Methods
     */
    private static void sleep(long l) {
        try {Thread.sleep(l);} catch (InterruptedException e) {/* Ok */}
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Returns the index of the first 0x02 byte counting from index 0, or -1 when there is none or
     * the array is null.
     */
    private static int findStx(byte[] a, int i, byte stx) {
        if (a == null || a.length < 0) {
            return -1;
        }

        for (i = 0; i < a.length; i++) {
            if (a[i] == 0x02) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Log output is dropped while no listener is set.
     */
    private void log(int level, Object object, Throwable e) {
        if (listener != null) {
            listener.log(level, object, e);
        }
    }

    private void log(int level, Object object) {
        if (listener != null) {
            listener.log(level, object, null);
        }
    }

    /*
     * Reads from the socket and posts received data as events
     */
    private final class SocketReader extends Thread {
        /**
         * One reader per successful connect, bound to that socket. It posts each chunk as event 2,
         * end of stream as event 8, and a read failure as event 9 followed by event 8.
         */
        private Socket socket;
        /**
         * Set by the worker through requestStop and checked only between reads, so a blocked read
         * must end before the thread stops.
         */
        private boolean stopped;
        private HostCommunicator owner = HostCommunicator.this;

        public SocketReader(Socket socket) {
            this.socket  = socket;
            this.stopped = false;
        }

        final void requestStop() {
            stopped = true;
        }

        public final void run() {
            // Each read returns at most 9000 bytes, so a longer message arrives in several chunks
            // that onDataReceived joins.
            byte[] receiveBuffer = new byte[9000];

            while (!stopped) {
                try {
                    InputStream in  = socket.getInputStream();
                    int read        = in.read(receiveBuffer, 0, receiveBuffer.length);

                    if (read == -1) {
                        owner.enqueue(new ComEvent(this, 8));  // Terminal or host closed
                        stopped = true;
                    } else {
                        // The buffer is reused for the next read, so each chunk is copied before
                        // it is queued.
                        byte[] receiveData = Arrays.copyOfRange(receiveBuffer, 0, read);
                        owner.enqueue(new ComEvent(this, 2, receiveData));
                    }
                } catch (Exception e) {
                    owner.log(ComProtocol.LOG_WARNING, "Socket read failed", e);
                    // A read error, then a close event that releases the socket; the reader stops.
                    owner.enqueue(new ComEvent(this, 9));
                    owner.enqueue(new ComEvent(this, 8));
                    stopped = true;
                }
            }
        }
    }
}
