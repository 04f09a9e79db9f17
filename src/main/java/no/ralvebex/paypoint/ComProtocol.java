/*
 * Drives a payment terminal over a serial line, using either the standard or the Sofie framing, or
 * through a network host, and turns terminal replies into status and result callbacks on PayPoint.
 * The request methods check input and state on the caller's thread, build a command into
 * commandBuffer and post EVENT_SEND. A single worker thread, started by initCom, takes events from
 * a locked queue and does the sending, the ACK/NACK/EOT handshake, retries and the parsing of
 * received frames. Timer tasks and serial driver callbacks only post events, while
 * storeEthernetMessage copies host data under ethLock before posting its event. bankMode covers
 * the span from a transaction or admin request until the terminal's 'D' result or a locally
 * generated error. initCom must succeed before any other request, and closeCom refuses to close
 * while in bank mode.
 */
package no.ralvebex.paypoint;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.UnmappableCharacterException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for communication with the POS (terminal) through a serial port or via ethernet.
 * The communication, handshake, protocol and mode shifting is handled by this class
 */
final class ComProtocol implements Runnable {
    /**
     * The four bytes sent as the reply to each handled terminal message (see sendStatusRequest);
     * during a host session they are also copied into ethReceiveBuffer so a host-response retry
     * repeats them.
     */
    private static final byte[] STATUS_RETURN = new byte[]{'[', '0', '0', ']'};
    /**
     * Error codes passed to sendLocalResponse; each value is appended both to the localized text
     * and to the "!07;" extra text of the result, so changing a value changes what the caller
     * receives.
     */
    private static final int ECOM_NOT_INITIALISED = 1;
    private static final int ENO_CONNECTION = 2;
    private static final int ESEND_FAILED = 3;
    private static final int ENACK_RECEIVED = 4;
    private static final int EDEVICE_BUSY = 5;
    private static final int ECABLE_ERROR = 6;
    /**
     * Inactivity limit in milliseconds for bank mode: sendMessage and processReceived restart this
     * timer, and when it fires while still in bank mode the worker reports ENO_CONNECTION and
     * leaves bank mode.
     */
    private static final int TIMEOUT_KEEPALIVE = 60000;
    /**
     * Minimum gap in milliseconds between leaving and re-entering bank mode, enforced by
     * setBankMode; the longer split value is used when offlineState is 1.
     */
    private static final int BANK_MODE_DELAY = 400;
    private static final int BANK_MODE_DELAY_SPLIT = 700;
    /**
     * Number of resends after a NACK or a response timeout, so one frame goes out at most three
     * times before the failure path in processReadBuffer or in the EVENT_TIMEOUT handler runs.
     */
    private static final int MAX_RETRIES = 2;
    /**
     * Values of sendState: STATE_ACK means a frame was written and the next byte should be ACK or
     * NACK; STATE_EOT means a received Sofie frame was ACKed and its EOT is awaited before the
     * frame is processed; STATE_RECEIVING is set when a frame start is seen.
     */
    private static final int STATE_INITIAL = 0;
    private static final int STATE_ACK = 1;
    private static final int STATE_RECEIVING = 2;
    private static final int STATE_EOT = 3;
    /**
     * Control bytes for both serial framings: standard frames escape data bytes 0 to 3 with SOH,
     * while Sofie frames are wrapped in DLE STX ... DLE ETX and double every DLE in the data.
     */
    private static final byte SOH = 1;
    static final byte STX = 2;
    private static final byte ETX = 3;
    static final byte EOT = 4;
    private static final byte ACK = 6;
    private static final byte NACK = 21;
    private static final byte DLE = 0x10;
    /**
     * Starting value of the XOR checksum of Sofie frames, used both when sending and when checking
     * received frames; standard frames start from ETX instead.
     */
    private static final byte SOFIE_LRC_START = 0x13;
    /**
     * Size of the send, receive and read buffers; sendMessage stops copying data once the escaped
     * frame would reach MAX_BUFFER - 3 bytes, and received data beyond MAX_BUFFER bytes sets
     * frameState to ERROR.
     */
    private static final int MAX_BUFFER = 9000;
    /**
     * Values of frameState while parsing incoming bytes; INITIALIZED means between frames and
     * ERROR means bytes are discarded until the next frame start.
     */
    private static final int RECEIVED_SOH = 1;
    private static final int RECEIVED_STX = 2;
    private static final int RECEIVED_ETX = 3;
    private static final int INITIALIZED = 5;
    private static final int ERROR = 255;
    /**
     * Index of the message type byte in a command; sendMessage and processReadBuffer compare this
     * byte with 'Q', 'R' or 'S'.
     */
    private static final int PAYMENT_TYPE = 0;
    /**
     * Size of commandBuffer and pendingCommand; the builders write into them by index, so every
     * built command must fit in 4000 bytes.
     */
    private static final int COMMAND_LENGTH = 4000;
    /**
     * Values of protocol chosen by initCom; PROTOCOL_ETHERNET hands frames to the listener instead
     * of the serial driver and expects no ACK.
     */
    private static final int PROTOCOL_STANDARD = 1;
    private static final int PROTOCOL_SOFIE = 2;
    private static final int PROTOCOL_ETHERNET = 3;
    /**
     * Port used by parseAddress when the address string carries no ":port" suffix.
     */
    private static final int DEFAULT_PORT = 9500;
    private static final int VAS_DATATYPE_NONE = 0;
    /**
     * Administrative codes; buildAdministrative writes the high byte of the code at index 25 and
     * the low byte at index 26 of the command.
     */
    private static final int ADMIN_PRINT_AGAIN = 0x3030;
    private static final int ADMIN_RESET = 0x3037;
    private static final int ADMIN_PRINT = 0x3038;
    private static final int ADMIN_VAS_DATA = 0x3039;
    private static final int ADMIN_CONFIRM = 0x3131;
    private static final int ADMIN_CANCEL = 0x3132;
    private static final int ADMIN_VAS = 0x3839;
    private static final int ADMIN_TRANSACTION_DATA = 0x3937;
    /**
     * Type selectors for setAdminData, choosing whether the text becomes token, print or VAS data.
     */
    private static final int ADM_DATA_TOKEN = 0x30;
    private static final int ADM_DATA_PRINT = 0x31;
    private static final int ADM_DATA_VAS = 0x32;
    /**
     * Type selector in setTransactionData that stores into additionalTransData; any other value
     * stores into transData.
     */
    private static final int TRANS_DATA_ADDITIONAL = 0x32;
    /**
     * Values of language; any other value selects the English texts in sendLocalResponse and
     * waitForDisconnect.
     */
    private static final int LANGUAGE_NOR = 0;
    private static final int LANGUAGE_SWE = 4;
    /**
     * Status types passed to PayPoint.fireStatusEvent.
     */
    private static final int STATUS_EXTMESS = 1;
    private static final int STATUS_CARDINFO = 2;
    private static final int STATUS_AMOUNT = 3;
    private static final int STATUS_APPMESS = 4;
    private static final int STATUS_APPERROR = 5;
    /**
     * Selectors for startTimer and cancelTimer.
     */
    private static final int TIMER_RESPONSE = 1;
    private static final int TIMER_KEEPALIVE = 2;
    /**
     * Event types carried by SignalEvent and dispatched by the worker loop in run.
     */
    private static final int EVENT_EXIT_THREAD = 1;
    private static final int EVENT_HARDWARE_DATA_AVAIL = 2;
    private static final int EVENT_SEND = 3;
    private static final int EVENT_HOSTRESPONSE = 4;
    private static final int EVENT_MESSAGE_SENT = 5;
    private static final int EVENT_ACTIVITY_TIMEOUT = 6;
    private static final int EVENT_TIMEOUT = 7;
    private static final int EVENT_HARDWARE_REMOVED = 8;
    private static final int EVENT_HARDWARE_ADDED = 9;
    /**
     * Levels accepted by log; LOG_TRACE messages are written only when the logger has debug output
     * enabled.
     */
    static final int LOG_TRACE = 1;
    static final int LOG_INFO = 2;
    static final int LOG_WARNING = 3;
    static final int LOG_ERROR = 4;
    /**
     * Things related to the communication protocol
     */
    private int protocol;
    /**
     * Parsing state for incoming serial bytes: one of RECEIVED_SOH, RECEIVED_STX, RECEIVED_ETX,
     * INITIALIZED or ERROR.
     */
    private int frameState;
    /**
     * Handshake state, one of the STATE_* values; processReadBuffer checks it before parsing each
     * byte, and canSend, setBankMode and the timeout handler depend on it.
     */
    private int sendState;
    private int language;
    /**
     * Running XOR of the bytes of the frame being received; compared with STX (standard) or with
     * the trailing checksum byte (Sofie) when the frame ends.
     */
    private byte lrc;
    private byte[] sendBuffer;
    /**
     * Payload of the frame being received, without framing or escapes; for standard frames it also
     * holds the trailing checksum byte until processReadBuffer drops it from receivedLength.
     */
    private byte[] receiveBuffer;
    /**
     * Last message from the network host or the listener, guarded by ethLock; relayed to the
     * terminal on the serial protocols, or parsed from offset 6 for ethernet.
     */
    private byte[] ethReceiveBuffer;
    /**
     * Command being built by the caller-side methods; EVENT_SEND copies it into pendingCommand and
     * clears it.
     */
    private byte[] commandBuffer;
    /**
     * Command last sent, kept for resends until it is ACKed or given up; its type byte decides
     * logging and the handling of a frame that arrives before the ACK.
     */
    private byte[] pendingCommand;
    /**
     * Number of bytes stored in receiveBuffer for the current frame.
     */
    private int receivedLength;
    /**
     * True after a Sofie DLE, so the next byte is read as a control code (STX, ETX) or as an
     * escaped data DLE.
     */
    private boolean dleReceived;
    /**
     * Two bytes written at indexes 43 and 44 of the payment header.
     */
    private byte[] centuryBytes;
    /**
     * Length of the command held in pendingCommand.
     */
    private int outLength;
    /**
     * Length of the command in commandBuffer; 0 when nothing is built.
     */
    private int commandLength;
    /**
     * Number of valid bytes in ethReceiveBuffer.
     */
    private int ethLength;
    /**
     * Set when a NACK or timeout asks for the pending command again; it lets canSend pass and
     * keeps EVENT_SEND from replacing pendingCommand, and it stays set until clearPendingCommand
     * runs.
     */
    private boolean resending;
    /**
     * Admin code of the last administrative request, set to 0 by startTransaction; a 'D' result
     * while it is ADMIN_TRANSACTION_DATA sets offlineState to 1.
     */
    private int adminCode;
    /**
     * Resends done for the pending command; compared with MAX_RETRIES and reset on ACK, on giving
     * up or when a new frame replaces the pending one.
     */
    private int retryCount;
    /**
     * 0 normally; 1 after a 'D' result for ADMIN_TRANSACTION_DATA, which lengthens the next bank
     * mode delay; 2 after the terminal reports offline status, which makes setBankMode wait for a
     * 'q' host message. Every entry into bank mode resets it to 0.
     */
    private int offlineState;
    /**
     * Time of the last exit from bank mode, used by setBankMode to space out the next entry.
     */
    private long lastLocalModeTime;
    /**
     * Time of the last card info message; entering bank mode within 500 ms of it adds a 400 ms
     * pause.
     */
    private long lastCardInfoTime;
    /**
     * Things related to communication
     */
    private boolean bankMode;
    /**
     * True if a failed send is to be reported to the POS
     */
    private boolean reportOnFail;
    /**
     * True when the communication is initialised
     */
    private boolean comReady;
    /**
     * Serial driver created by initCom for the serial protocols; its callbacks post events, and
     * its read and write calls are made from the worker thread.
     */
    private ComPortBase serialDriver;
    /**
     * Raw bytes of the latest serial read, walked byte by byte by processReadBuffer; readLength is
     * their count.
     */
    private byte[] readBuffer;
    private int readLength;
    /**
     * Host address from parseAddress; sendMessage writes it into every ethernet frame header, so
     * it must be set before any ethernet send.
     */
    private InetSocketAddress address;
    /**
     * The serial port from openPort
     */
    private PortSettings serialPort;
    /**
     * stores the ECR and Cashier id and are patched into every paypoint communication
     */
    private byte[] ecrId;
    /**
     * Cashier id digits copied to indexes 11 to 16 of every command header by fillAdminHeader;
     * ecrId goes to indexes 17 to 20.
     */
    private byte[] cashierId;
    /**
     * Optional six-character value copied over the cashier id position of the next transaction
     * when useBaxNumber is set, and cleared once used.
     */
    private String baxNumber;
    /**
     * The timer to clear bankmode after timeout
     */
    private TimerTask activityTimeoutTask;
    /**
     * The timer for the response (ACK/EOT) timeout
     */
    private TimerTask responseTimeoutTask;
    /**
     * The timeout in seconds to wait for each read while waiting for the response
     */
    private int retrySeconds;
    /**
     * Number of attempts when reopening the com port
     */
    private int openRetries;
    /**
     * True if the current transaction has already been sent to the terminal
     */
    private boolean transactionSent;
    /**
     * The timer responsible for check of task execution
     */
    private Timer timer;
    /**
     * Thread for execution of the message interpretation
     */
    private Thread thread;
    /**
     * Main loop control field
     */
    private boolean running;
    /**
     * Host connection handler: handleIncoming receives frames bound for the host, and while
     * isActive is true the serial protocols refuse to send terminal commands.
     */
    private CommunicationHost listener;
    /**
     * Log sink; while it is null every log call does nothing.
     */
    private ILogger log;
    /**
     * Lock shared by storeEthernetMessage and the EVENT_HOSTRESPONSE handler, so ethReceiveBuffer
     * and ethLength are not replaced while the worker reads them.
     */
    private final Object ethLock = new Object();
    /**
     * The events to be handled by the thread
     */
    private final List<SignalEvent> eventQueue;
    /**
     * Encoded admin data set by setAdminData and written by buildAdministrative, which then clears
     * it.
     */
    private byte[] tokenData;
    private byte[] vasData;
    private byte[] printData;
    /**
     * VAS fields set by startVas and written by buildAdministrative for ADMIN_VAS; they are
     * cleared after every build.
     */
    private byte[] vasIdBytes;
    private byte[] vasNameBytes;
    private int vasCmd;
    private int vasFlags;
    private int vasDataType;
    private byte[] vasPayload;
    /**
     * When set, the send event is posted again after the current send is finished
     */
    private boolean resignalPending;
    /**
     * Indicator that a confirm message is pending
     */
    private boolean confirmPending;
    /**
     * Indicator that a cancel message is pending
     */
    private boolean cancelPending;
    /**
     * Indicates that waiting for response from terminal
     */
    private boolean waitingResponse;
    /**
     * False only after a print-again request; passed to fireResultEvent with the 'D' result and
     * set back to true afterwards.
     */
    private boolean sendReceiptFlag;
    /**
     * Controls the 'B' marker at index 47 of the non-Sofie payment header.
     */
    private boolean dataFlag;
    /**
     * Enables copying baxNumber into the next transaction.
     */
    private boolean useBaxNumber;
    private PayPoint payPoint;
    /**
     * Six-character application version copied into the payment header; initCom rejects other
     * lengths.
     */
    private String appVersion;
    /**
     * Receipt text gathered from 'B' messages, handed over with the 'D' result and then cleared;
     * while it is non-null, EVENT_SEND drops a pending cancel or confirm.
     */
    private String printText;
    /**
     * Texts gathered from 'I' messages and passed with the 'D' result: sub code 01 appends to
     * extraText1, 02 to 05 to extraText2, 31 to extraText3 and 45 to extraText4.
     */
    private String extraText1;
    private String extraText2;
    private String extraText4;
    /**
     * Eight-digit receipt number sent as tag C1 in split-layout transactions; it stays until
     * changed or until the session is reset.
     */
    private String receiptNumber;
    /**
     * Three-digit id sent as tag C2 with the next split-layout transaction only, then cleared.
     */
    private String ecrTransactionId;
    private String extraText3;
    /**
     * Transaction data set by setTransactionData and sent with the next transaction only;
     * additionalTransData forces the split layout and is sent as tag C3.
     */
    private String transData;
    private String additionalTransData;
    /**
     * Charset for decoding bytes received from terminal
     */
    private Charset charset;
    /**
     * Decoder to decode bytes using charset
     */
    private CharsetDecoder decoder;
    /**
     * Encoder for caller strings sent to the terminal; it throws on characters outside ISO-8859-1,
     * which setAdminData and startVas turn into IllegalInputFormatException.
     */
    private CharsetEncoder encoder;

    /**
     * Creates an instance of <code>ComProtocol</code>
     * @param tillapp Object used to interface towards the calling application
     */
    public ComProtocol(PayPoint tillapp) {
        sendState = STATE_INITIAL;
        protocol = PROTOCOL_STANDARD;
        useBaxNumber = false;
        // The default 1 s gives a first response timeout of 2 s after a send and 1 s after the
        // write completes (see EVENT_SEND and EVENT_MESSAGE_SENT).
        retrySeconds = 1;
        // Default number of reopen attempts after a hardware event; reopenCom spaces them with
        // growing pauses.
        openRetries = 6;
        receiveBuffer = new byte[MAX_BUFFER];
        sendBuffer = new byte[MAX_BUFFER];
        ethReceiveBuffer = new byte[MAX_BUFFER];
        commandBuffer = new byte[COMMAND_LENGTH];
        pendingCommand = new byte[COMMAND_LENGTH];
        centuryBytes = new byte[]{'2', '0'};
        frameState = INITIALIZED;
        listener = null;
        readBuffer = new byte[MAX_BUFFER];
        ecrId = new byte[4];
        cashierId = new byte[6];
        running = false;
        dataFlag = false;
        lrc = 0x00;
        dleReceived = false;
        log = null;
        // java.util.Timer runs one background thread shared by both timeouts. It is a daemon, so it
        // does not keep the program running after close.
        timer = new Timer(true);
        eventQueue = new LinkedList<SignalEvent>();

        // ISO-8859-1 maps each byte to exactly one character, so decoded terminal text has the
        // same length as the bytes and any char up to 255 encodes to one byte.
        charset = Charset.forName("ISO-8859-1");
        decoder = charset.newDecoder();
        encoder = charset.newEncoder();
        // resetSession uses the buffers allocated above to build the empty headers, so it must run
        // after them; it does not touch payPoint, which is set last.
        resetSession();
        payPoint = tillapp;
    }

    /**
     * Puts an event on the threads event queue
     * @param event The event posted to the thread
     */
    final void enqueueEvent(SignalEvent event) {
        // Called from caller threads, timer tasks and serial driver callbacks; notify wakes the
        // worker blocked in takeEvent, and events are handled in the order they were added.
        synchronized (eventQueue) {
            eventQueue.add(event);
            eventQueue.notify();
        }
    }

    /**
     * Get new event from the queue. Waits until event is added if empty
     * @return The top event
     */
    private SignalEvent takeEvent() {
        synchronized (eventQueue) {
            // The loop re-checks the queue after every wake, so a spurious wakeup or a logged
            // interruption simply waits again.
            while (eventQueue.isEmpty()) {
                    try {
                        log(LOG_TRACE, "Waiting for event");
                        eventQueue.wait();
                        log(LOG_TRACE, "Finished waiting");
                    } catch (Exception e) {
                        log(LOG_ERROR, "Timeout error", e);
                    }
            }

            //Not waiting for timeout event anymore
            cancelTimer(TIMER_RESPONSE);

            // Every taken event has just cancelled the response timer; the handlers that still
            // wait for an ACK or EOT (EVENT_SEND, EVENT_MESSAGE_SENT) start it again.
            return eventQueue.remove(0);
        }
    }

    /**
     * Start a timeout timer. An event is posted if the timer expires
     * @param type The timer to start
     * @param timeoutMillis The timeout in milliseconds
     */
    private void startTimer(final int type, final long timeoutMillis) {
        // Each call creates a new task and replaces the field, so only the latest task of each
        // type can be cancelled; the task posts an event rather than acting on the timer thread.
        try {
            switch (type) {
            case TIMER_RESPONSE:
                responseTimeoutTask = new TimerTask() {
                    @Override
                    public final void run() {
                        enqueueEvent(new SignalEvent(this, EVENT_TIMEOUT));
                    }
                };
                // schedule throws if the timer is cancelled or the delay is negative; the catch
                // below logs the exception so callers never see it.
                timer.schedule(responseTimeoutTask, timeoutMillis);
                break;
            case TIMER_KEEPALIVE:
                activityTimeoutTask = new TimerTask() {
                    @Override
                    public final void run() {
                        enqueueEvent(new SignalEvent(this, EVENT_ACTIVITY_TIMEOUT));
                    }
                };
                timer.schedule(activityTimeoutTask, timeoutMillis);
                break;
            default:
                log(LOG_ERROR, "Start on unknown timer type: " + type);
            }
        } catch(Exception e) {
            log(LOG_ERROR, "Error starting timer " + type, e);
        }
    }

    /**
     * Cancels the running timeout timer
     * @param type The timer to cancel
     */
    private void cancelTimer(int type) {
        switch (type) {
        case TIMER_RESPONSE:
            if (responseTimeoutTask != null) {
                responseTimeoutTask.cancel();
            }
            break;
        case TIMER_KEEPALIVE:
            if (activityTimeoutTask != null) {
                activityTimeoutTask.cancel();
            }
            break;
        default:
            log(LOG_ERROR, "Cancel on unknown timer type: " + type);
        }
        // purge removes cancelled tasks from the timer's queue so repeated start and cancel cycles
        // do not pile them up.
        timer.purge();
    }

    /**
     * Resets the serial protocol state
     */
    private void resetProtocolState() {
        // Puts the parser back to waiting for a frame start; used after each processed frame and
        // by resetSession.
        frameState = INITIALIZED;
        dleReceived = false;
        receivedLength = 0;
    }

    /**
     * Clears the terminal Id
     */
    private void clearEcrId() {
        Arrays.fill(ecrId, (byte) '0');
    }

    /**
     * Clears the cashier Id
     */
    private void clearCashierId() {
        Arrays.fill(cashierId, (byte) '0');
    }

    /**
     * Resets the session state
     */
    private void resetSession() {
        // Puts every session field back to its initial value; used by the constructor and by
        // initCom, so ids, language, receipt number and pending data do not survive a
        // re-initialisation.
        baxNumber = null;
        lrc = 0;
        comReady = false;
        // setBankMode(false) also records the local mode time and drops any deferred resend.
        setBankMode(false);
        waitingResponse = false;
        cancelPending = false;
        confirmPending = false;
        clearCommand();
        clearPendingCommand();
        sendReceiptFlag = true;
        reportOnFail = false;
        sendState = STATE_INITIAL;
        retryCount = 0;
        ethLength = 0;
        transactionSent = false;
        address = null;
        transData = null;
        additionalTransData = null;
        tokenData = null;
        vasData = null;
        printData = null;
        resetProtocolState();
        clearEcrId();
        clearCashierId();
        receiptNumber = null;
        ecrTransactionId = null;
        language = LANGUAGE_NOR;
        printText = null;
        extraText1 = null;
        extraText2 = null;
        extraText4 = null;
        extraText3 = null;
        lastCardInfoTime = 0;
        adminCode = 0;
        offlineState = 0;
    }

    /**
     * Clears the stored transaction data
     */
    private void clearTransData() {
        // Called whenever a transaction request is rejected, so data set for it is not sent with a
        // later transaction.
        transData = null;
        additionalTransData = null;
        baxNumber = null;
    }

    /**
     * Clears the stored administrative data
     */
    private void clearAdminData() {
        // Called whenever an admin request is rejected, so its data is not sent with a later one.
        tokenData = null;
        printData = null;
        vasData = null;
    }
    
    final void setListener(CommunicationHost l) {
        listener = l;
    }

    final void setLogger(ILogger logger) {
        log = logger;
    }
    /* ************************************************************************
     ************* CONVERSION FUNCTIONS ***************************************
     ************************************************************************* */
    /**
     * Converts up to 5000 bytes of a byte array to a printable string
     * @param buffer The array to convert
     * @param length The length to run through
     * @return The string
     */
    private static String toPrintable(byte[] buffer, int length) {
        // Printable ASCII is kept and every other byte becomes two hex digits in angle brackets:
        // 0x02 gives "<02>" and 0xC8 gives "<c8>"; at most 5000 bytes are converted.
        String output = "";
        for (int i = 0; (i < 5000) && (i < length); i++) {
            // Unsign the byte
            char c = (char) (0xFF & buffer[i]);
            if ((c >= ' ') && (c <= '~')) {
                output = output.concat(String.valueOf(c));
            } else {
                output = output.concat("<");
                if (c < 16) {
                    output = output.concat("0");
                }
                output = output.concat(Integer.toHexString(c) + ">");
            }
        }

        // pos keeps the index from whichever indexOf matched first; "GYLDIG" is searched for only
        // when the message type byte is 'B'.
        int pos;
        //"Gyldig til" for norwegian (receipts only), "Expiry" for english, "Giltig till" for swedish
        if (((buffer[0] == 'B') && ((pos = output.indexOf("GYLDIG")) != -1))
            || ((pos = output.indexOf("EXPIRY")) != -1)
            || ((pos = output.indexOf("GILTIG")) != -1)) {
            //Found one of the above
            int start = pos - 4;
            // start is four characters before the keyword; end walks back from start until the
            // character before it is '>', that is, to just after the previous escaped byte.
            int end = start;

            while ((end - 1 > 0) && (output.charAt(end - 1) != '>')) {
                end--;
            }

            // Masking runs only when such a '>' exists before start: the text up to and including
            // index end is kept, then start - end '#' characters replace the text between end and
            // start, so the characters before the keyword do not reach the log.
            if ((end > 0) && (start > 0) && (start < output.length()) && (end < start)) {
                String newString = output.substring(0, end + 1);
                for (int i = 0; i < start - end; i++) {
                    newString += "#";
                }
                output = newString + output.substring(start, output.length());
            }
        }

        return output;
    }
    /**
     * Interface to log functions
     * @param loglevel Log level
     * @param message Message to log
     * @param e The exception to log, if any
     */
    final synchronized void log(int loglevel, Object message, Throwable e) {
        // Synchronized so messages from caller threads, the timer, driver callbacks and the worker
        // reach the logger one at a time; an unknown level is dropped.
        if (log != null) {
            switch (loglevel) {
            case LOG_TRACE:
                if (log.isDebugEnabled()) {
                    if (e != null) {
                        log.debug(message, e);
                    } else {
                        log.debug(message);
                    }
                }
                break;
            case LOG_INFO:
                if (e != null) {
                    log.info(message, e);
                } else {
                    log.info(message);
                }
                break;
            case LOG_WARNING:
                if (e != null) {
                    log.warn(message, e);
                } else {
                    log.warn(message);
                }
                break;
            case LOG_ERROR:
                if (e != null) {
                    log.error(message, e);
                } else {
                    log.error(message);
                }
                break;
            }
        }
    }

    /**
     * Interface to log functions
     * @param loglevel Log level
     * @param message Message to log
     */
    final void log(int loglevel, Object message) {
        log(loglevel, message, null);
    }

    final void logPlain(int loglevel, String message) {
        log(loglevel, message, null);
    }

    /**
     * Sleeps the given time, interruption is ignored
     * @param millis The time to sleep in milliseconds
     */
    private static void sleep(long millis) {
        // An interrupt ends the sleep early and the interrupt flag is not restored, so callers
        // continue as if the full time had passed.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            return;
        }
    }
    /* ************************************************************************
     ************* MESSAGE BUILDING FUNCTIONS *********************************
     ************************************************************************* */
    /**
     * Converts an integer to ascii bytes and inserts into an existing message
     * @param buffer The buffer to insert into
     * @param location The location to insert at
     * @param value The value to convert and insert
     */
    private void writeNumber(byte[] buffer, int location, int value) {
        // Writes exactly 11 bytes at location to location + 10, right-aligned and zero-padded:
        // 1234 gives "00000001234" and -250 gives "-0000000250", the sign taking the first
        // position. startTransaction keeps values within eight digits, so they always fit.
        boolean neg = false;

        //Check if negative number
        if (value < 0) {
            neg = true;
            value = -value;
        }
        byte[] num = String.valueOf(value).getBytes(charset);

        int pt = num.length - 1;
        // Fills from the rightmost position back towards location, taking digits from the end of
        // num.
        for (int i = 10; i >= 0; i--) {
            if (pt < 0) {
                // Fill with zeroes if no more bytes from num
                buffer[i + location] = '0';
            } else{
                buffer[i + location] = num[pt];
            }
            pt--;
        }

        //Set minus sign when negative
        if (neg) {
            buffer[location] = '-';
        }
    }
    /**
     * Writes the length as four zero padded ascii digits at positions 3 to 6 of buffer[]
     *
     * @param buffer The destination
     * @param pos The position to write
     * @param length The lengt to convert
     */
    private void writeFourDigits(byte[] buffer, int pos, int length) {
        // Right-aligned and zero-padded, keeping only the last four digits of longer numbers: 97
        // gives "0097" and 12345 gives "2345".
        byte[] intBytes = String.valueOf(length).getBytes(charset);
        //Convert length to ascii
        int pt = intBytes.length - 1;
        for (int i = 3; i >= 0; i--) {
            if (pt < 0) {
                // Fill with zeroes if no more bytes from num
                buffer[i + 3] = '0';
            } else {
                buffer[i + 3] = intBytes[pt];
            }
            pt--;
        }
    }

    /**
     * Fills the default command header
     * @param buffer The buffer to insert into
     */
    private void fillAdminHeader(final byte[] buffer) {
        // The template is 62 bytes: index 0 is the type byte, indexes 1 to 24 hold ASCII '0' and
        // indexes 25 to 61 are zero; the ids are then copied over it so every command carries the
        // current cashier and ECR ids.
        byte[] administrative = new byte[] {
            // msgType
            0x00,
            // all data in header are zero
                  0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            0,
        };

        // Only the first 62 bytes are reset; bytes beyond that stay as the last command left them
        // but lie outside the new commandLength.
        System.arraycopy(administrative, 0, buffer, 0, administrative.length);
        System.arraycopy(cashierId, 0, buffer, 11, cashierId.length);
        System.arraycopy(ecrId, 0, buffer, 17, ecrId.length);
    }

    private void clearCommand() {
        // A zero type byte marks commandBuffer as empty; EVENT_SEND refuses to send in that case.
        fillAdminHeader(commandBuffer);
        commandLength = 0;
    }

    private void clearPendingCommand() {
        // Also ends a resend cycle by clearing resending.
        fillAdminHeader(pendingCommand);
        resending = false;
    }

    /**
     * Sends a status request to the host
     */
    private void sendStatusRequest() {
        // Answers a handled terminal message with STATUS_RETURN. During a host session the same
        // bytes go into ethReceiveBuffer, so a NACK or timeout retry, which re-posts
        // EVENT_HOSTRESPONSE, resends this reply rather than older host data.
        sleep(1);
        System.arraycopy(STATUS_RETURN, 0, pendingCommand, 0, STATUS_RETURN.length);
        outLength = STATUS_RETURN.length;

        if ((listener != null) && (listener.isActive())) {
            System.arraycopy(STATUS_RETURN, 0, ethReceiveBuffer, 0, STATUS_RETURN.length);
            ethLength = STATUS_RETURN.length;
        }
        // logIfSent is false, so a failed write here is not turned into a local error result.
        sendMessage(pendingCommand, outLength, false);
    }

    /**
     * Adds the header needed in all payment messages
     * @param buffer The buffer to insert into
     */
    private void fillPaymentHeader(final byte[] buffer) {
        // The 51-byte header carries the package version at indexes 11 to 16 (at most six bytes),
        // the application version at 17 to 22 and the century digits at 43 and 44; non-Sofie
        // headers also get '!' '1' at 49 and 50 and, with dataFlag, 'B' at 47.
        byte[] header = new byte[]{
            'a', 'p', 'a', 'y', 'p', 'o', 'i', 'n', 't', 'J',
            32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
            32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
            32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
            '2', '0', '3', '3', '2', '1', ' ', ' '
        };

        byte[] appVer = appVersion.getBytes(charset);
        byte[] userVer = PayPoint.packageVersion().getBytes(charset);
        System.arraycopy(header, 0, buffer, 0, header.length);
        System.arraycopy(userVer, 0, buffer, 11, Math.min(6, userVer.length));
        // The fixed six-byte copy relies on initCom having accepted only a six-character
        // appVersion, which is six bytes in ISO-8859-1.
        System.arraycopy(appVer, 0, buffer, 17, 6);
        buffer[43] = centuryBytes[0];
        buffer[44] = centuryBytes[1];
        if (dataFlag && (protocol != PROTOCOL_SOFIE)) {
            buffer[47] = 'B';
        }
        if (protocol != PROTOCOL_SOFIE) {
            buffer[49] = '!';
            buffer[50] = '1';
        }
    }

    /**
     * Sends the header needed in all payment messages.
     * Is used to check if the terminal is connected
     */
    private void sendHeader() {
        //Length of the header
        byte[] buffer = new byte[51];
        // Sent in reply to a '`' message; logIfSent is true, so a failed write becomes a local
        // error result.
        fillPaymentHeader(buffer);
        sendMessage(buffer, 51, true);
    }

    // ************************
    // *** MAIN FUNCTIONS *****
    // ************************
    /**
     * Notifies the Status listener
     * @param str String to be shown
     */
    private void notifyUser(String str) {
            // Shows a text to the caller as an external status message.
            payPoint.fireStatusEvent(STATUS_EXTMESS, str);
    }
    /**
     * Sends a message to POS when local error occurs
     * @param errorCode
     */
    private void sendLocalResponse(int errorCode) {
        String msgString;
        // Texts follow language: Norwegian for LANGUAGE_NOR, Swedish for LANGUAGE_SWE and English
        // otherwise; msgHeader goes to the status display and msgString, ending with the code, to
        // the result.
        String msgHeader = (language == LANGUAGE_NOR)?"Brudd med terminal":((language == LANGUAGE_SWE)?"Avbrott mot terminal":"No contact with term");
        switch (errorCode) {
        case ECOM_NOT_INITIALISED:
            msgString = (language == LANGUAGE_NOR)?"Kommunikasjon ikke initialisert.\nFeil:":((language == LANGUAGE_SWE)?"Kommunikation inte initierad.\nFel:":"Communication not initialised.\nError:");
            msgString += errorCode;
            break;
        case ENO_CONNECTION:
            msgString = (language == LANGUAGE_NOR)?"Brudd med betalingsterminal.\nFeil:":((language == LANGUAGE_SWE)?"Avbrott mot betalningsterminal.\nFel:":"No contact with payment terminal.\nError:");
            msgString += errorCode;
            break;
        case ESEND_FAILED:
            msgString = (language == LANGUAGE_NOR)?"Brudd med terminal\nSending feilet.\nFeil:":((language == LANGUAGE_SWE)?"Avbrott mot terminal\nS\u00e4ndning misslyckades.\nFel:":"No contact with terminal\nSending failed.\nError:");
            msgString += errorCode;
            break;
        case ENACK_RECEIVED:
            msgString = (language == LANGUAGE_NOR)?"Feil i melding.\nFeil:":((language == LANGUAGE_SWE)?"Fel i meddelande.\nFel:":"Error in message.\nError:");
            msgString += errorCode;
            break;
        case EDEVICE_BUSY:
            msgHeader = (language == LANGUAGE_NOR)?"Terminal opptatt":((language == LANGUAGE_SWE)?"Terminal upptagen":"Terminal busy");
            msgString = msgHeader + ((language == LANGUAGE_NOR)?".\nFeil:":((language == LANGUAGE_SWE)?".\nFel:":".\nError:"));
            msgString += errorCode;
            break;
        case ECABLE_ERROR:
            msgHeader = (language == LANGUAGE_NOR)?"Feil med kassekabel":((language == LANGUAGE_SWE)?"Fel med kassakabel":"ECR cable error");
            msgString = msgHeader + ((language == LANGUAGE_NOR)?".\nFeil:":((language == LANGUAGE_SWE)?".\nFel:":".\nError:"));
            msgString += errorCode;
            break;
        default:
            msgHeader = (language == LANGUAGE_NOR)?"Teknisk feil":((language == LANGUAGE_SWE)?"Tekniskt fel":"Technical error");
            msgString = msgHeader + ":";
            msgString += errorCode;
            break;
        }

        // Ends the exchange locally: stops the inactivity timer, drops a pending cancel or
        // confirm, shows the header, waits 1 s, leaves bank mode and fires a result with '!' and
        // '0', e.g. extra text "!07;2" for ENO_CONNECTION.
        cancelTimer(TIMER_KEEPALIVE);

        cancelPending = false;
        confirmPending = false;

        log(LOG_WARNING, "Local resp:" + msgString);
        notifyUser(msgHeader);
        sleep(1000);
        sendReceiptFlag = true;
        log(LOG_TRACE, "Local mode (e)");
        setBankMode(false);

        payPoint.fireResultEvent((byte) '!', (byte) '0', msgString, "!07;" + errorCode + ";", false, "", "", "", "", charset);
        printText = null;

        //Turns of splitPayment
        offlineState = 0;
        if(listener != null) {
            // For ethernet, the host connection is closed after every local error.
            if(protocol == PROTOCOL_ETHERNET) {
                listener.requestDisconnect();
            }
        }
    }

    /**
     * Send a message to the POS terminal
     *
     * @param buffer
     *            The data to send
     * @param length
     *            The length of the message
     */
    private void sendMessage(byte[] buffer, int length, boolean logIfSent) {
        //Do not log card data
        boolean logThis = true;
        // Commands whose type byte is 'R' carry card data (manual or encrypted), so their content
        // is never written to the log.
        if (buffer[0] == 'R') {
            logThis = false;
        }

        int fsLength;
        // Ethernet frame: two zero bytes, four address bytes, the port high byte first, '<' 'Y', a
        // two-byte length, "ECR", the message and ';'. The length field is message length + 4 and
        // the whole frame is message length + 16, e.g. a four-byte status reply gives length field
        // 8 and a 20-byte frame.
        if (protocol == PROTOCOL_ETHERNET) {
            sendBuffer[0] = 0x00;
            sendBuffer[1] = 0x00;
            //Insert network address
            System.arraycopy(address.getAddress().getAddress(), 0, sendBuffer, 2, 4);
            //Insert network port
            sendBuffer[6] = (byte) (0xFF & (address.getPort() >> 8));
            sendBuffer[7] = (byte) (0xFF & address.getPort());
            sendBuffer[8] = '<';
            sendBuffer[9] = 'Y';
            //3 for FS and LRC
            fsLength = length + 3;
            //Insert the network length, two bytes
            fsLength++;
            sendBuffer[10] = (byte) (0xFF & (fsLength >> 8));
            sendBuffer[11] = (byte) (0xFF & fsLength);
            fsLength += 12;
            sendBuffer[12] = 'E';
            sendBuffer[13] = 'C';
            sendBuffer[14] = 'R';
            //Insert the message
            System.arraycopy(buffer, 0, sendBuffer, 15, length);

            //Insert terminator
            sendBuffer[length + 15] = ';';

            log(LOG_TRACE, "Sending msg (" + length + "): " + (logThis?toPrintable(buffer, length):"(Card data not logged)"));

            // The frame goes to the listener and no ACK is expected, so sendState is unchanged and
            // EVENT_SEND starts no response timer for ethernet.
            if (listener != null) {
                listener.handleIncoming(sendBuffer, fsLength);
            }
            // transactionSent makes the next transaction with presentation '1' use '0'; it is
            // cleared when an ACK or an ethernet reply arrives.
            if (buffer[0] == 'Q') {
                //Payment command is sent
                transactionSent = true;
            }
        } else {
            // Without an initialised port the message is dropped; only when logIfSent is set does
            // the caller get an ECOM_NOT_INITIALISED result.
            if (!comReady) {
                //Could not send
                if (logIfSent) {
                    sendLocalResponse(ECOM_NOT_INITIALISED);
                }
                return;
            }

            fsLength = 0;
            byte sendLrc;
            // Sofie frames open with DLE STX and their checksum starts at SOFIE_LRC_START;
            // standard frames open with STX and their checksum starts at ETX.
            if (protocol == PROTOCOL_SOFIE) {
                sendLrc = SOFIE_LRC_START;
                sendBuffer[fsLength++] = DLE;
            } else {
                sendLrc = ETX;
            }

            sendBuffer[fsLength++] = STX;

            // The loop stops early once the escaped frame reaches MAX_BUFFER - 3 bytes, leaving
            // room for the trailer; the checksum covers the unescaped bytes.
            for (int i = 0; (i < length) && (fsLength < (MAX_BUFFER - 3)); i++) {
                byte b = buffer[i];
                sendLrc ^= b;
                if (protocol == PROTOCOL_SOFIE) {
                    //Double Dle if part of message
                    if (b == DLE) {
                        //Duplicate DLE if part of message
                        sendBuffer[fsLength++] = DLE;
                    }
                } else {
                    //Send SOH for chartype < ETX
                    if ((b & 0xFF) <= ETX) {
                        // A data byte 0 to 3 is sent as SOH followed by the byte with bit 2 set,
                        // e.g. 0x02 goes out as SOH 0x06; the receiver recovers it with & 3.
                        sendBuffer[fsLength++] = SOH;
                        b = (byte) (b | 4);
                    }
                }
                sendBuffer[fsLength++] = b;
            }

            // Sofie trailer: DLE ETX and then the checksum byte, which is not escaped.
            if (protocol == PROTOCOL_SOFIE) {
                sendBuffer[fsLength++] = DLE;
                sendBuffer[fsLength++] = ETX;

                sendBuffer[fsLength++] = sendLrc;
            } else {
                //Send SOH for chartype < ETX
                byte lastByte = (byte) (sendLrc ^ STX);
                // XORing with STX makes the checksum cover STX, data and ETX, so a receiver XORing
                // from ETX over the data and this byte ends at STX. The byte is escaped like data
                // when it falls in 0 to 3.
                if ((lastByte & 0xFF) <= ETX) {
                    sendBuffer[fsLength++] = SOH;
                    sendBuffer[fsLength++] = (byte) (lastByte | 4);
                } else {
                    sendBuffer[fsLength++] = lastByte;
                }
                sendBuffer[fsLength++] = ETX;
            }

            //fsLength is length of full serial message
            log(LOG_TRACE, "Sending msg (" + fsLength + "): " + (logThis?toPrintable(sendBuffer, fsLength):"(Card data not logged)"));

            // After a successful write the frame waits for ACK; reportOnFail remembers whether
            // giving up on it later should become a local error result.
            if (serialDriver.write(sendBuffer, fsLength)) {
                reportOnFail = logIfSent;

                //Wait for ACK. Timer set after ACK is sent
                sendState = STATE_ACK;

                if (buffer[0] == 'Q') {
                    transactionSent = true;
                }
            } else if (logIfSent) {
                //Only notify error if it is a local response
                sendLocalResponse(ENO_CONNECTION);
            }
        }

        //Start Activity Timeout
        cancelTimer(TIMER_KEEPALIVE);
        // Every send restarts the inactivity timer while in bank mode, so the 60 s limit counts
        // from the last exchange.
        if (bankMode) {
            startTimer(TIMER_KEEPALIVE, TIMEOUT_KEEPALIVE);
        }
    }

    /**
     * Acts on one complete message in receiveBuffer (type at index 0, receivedLength bytes);
     * reached after a standard frame, after a Sofie EOT or EOT timeout, or from an ethernet host
     * response. Most handled types are answered with STATUS_RETURN, '`' with the payment header,
     * and '[', 'b', 'q' and 't' get no answer.
     */
    private void processReceived() {
        int type = 0xFF & receiveBuffer[0];
        boolean msgResponse = true;
        boolean sendHeaderResponse = false;

        // Host requests and card info messages ('I' with sub code 30) are kept out of the log.
        if (!((type == 'q') || ((type == 'I') && ((0xFF & receiveBuffer[1]) == '3') && ((0xFF & receiveBuffer[2]) == '0')))) {
            log(LOG_TRACE, "Received msg (" + receivedLength + "): " + toPrintable(receiveBuffer, receivedLength));
        }

        //Messages that are handled also outside bank mode, followed by a status request
        boolean statusAfter = ((type == 'I') && ((0xFF & receiveBuffer[1]) == '3') && (((0xFF & receiveBuffer[2]) == '0') || ((0xFF & receiveBuffer[2]) == '2'))) || (type == '[');

        //Handles all messages unless cardinfo is received when not in bankmode
        if (bankMode || (type == 'q') || (type == 't') || (type == 'A') || statusAfter) {
            // Syncronise wit terminal
            cancelTimer(TIMER_KEEPALIVE);
            // Outside bank mode only 'q', 't', 'A', '[' and 'I' with sub code 30 or 32 are
            // handled; the inactivity timer is restarted only in bank mode.
            if (bankMode) {
             // Start Activity Timeout
             startTimer(TIMER_KEEPALIVE, TIMEOUT_KEEPALIVE);
            }

            switch (type) {
            // Display message: byte 2 selects application message ('2'), application error ('3')
            // or an external message for any other value; the text starts at index 4.
            case 'A':
                //Write to display
                int messCode = (0xFF & receiveBuffer[2]);
                String messageData;
                try {
                    decoder.reset();
                    messageData = decoder.decode(ByteBuffer.wrap(receiveBuffer, 4, receivedLength - 4)).toString();
                    log(LOG_TRACE, "Converted display");
                } catch (CharacterCodingException e) {
                    // The fallback constructor decodes with the platform default charset.
                    messageData = new String(receiveBuffer, 4, receivedLength - 4);
                }

                int msgType;
                switch (messCode) {
                case '2':
                    msgType = STATUS_APPMESS;
                    break;
                case '3':
                    msgType = STATUS_APPERROR;
                    break;
                default:
                    msgType = STATUS_EXTMESS;
                    break;
                }
                payPoint.fireStatusEvent(msgType, messageData);
                break;

                //Receipt
            case 'B':
                // Each 'B' message is one receipt part; parts are joined with newlines and kept
                // until the 'D' result hands them over.
                if (printText == null) {
                    printText = "";
                } else {
                    printText += "\n";
                }

                try {
                    decoder.reset();
                    messageData = decoder.decode(ByteBuffer.wrap(receiveBuffer, 4, receivedLength - 4)).toString();
                    log(LOG_TRACE, "Converted print");
                } catch (CharacterCodingException e) {
                    messageData = new String(receiveBuffer, 4, receivedLength - 4);
                }

                printText += messageData;
                break;

            // 'C' and 'R' need no action but still get the status reply.
            case 'C':
            case 'R':
                break;

                //Terminate local
            case 'D':
                // Final result: bytes 1 and 2 and the text from index 1 go to fireResultEvent with
                // the receipt and extra texts, which are then reset for the next exchange.
                cancelTimer(TIMER_KEEPALIVE);

                //Cancel and confirm are no longer pending
                cancelPending = false;
                confirmPending = false;

                String extraText = new String(receiveBuffer, 1, receivedLength - 1);
                setBankMode(false);
                log(LOG_TRACE, "Local mode (r)");

                if (printText == null) {
                    printText = "";
                }
                payPoint.fireResultEvent(receiveBuffer[1], receiveBuffer[2], printText, extraText, sendReceiptFlag, extraText1, extraText2, extraText3, extraText4, charset);
                printText = null;
                extraText1 = null;
                extraText2 = null;
                extraText4 = null;
                extraText3 = null;
                sendReceiptFlag = true;

                //Automatically disables split payment
                if((offlineState == 0) && (adminCode == ADMIN_TRANSACTION_DATA)) {
                    // After a result for ADMIN_TRANSACTION_DATA the next bank mode entry waits
                    // BANK_MODE_DELAY_SPLIT instead of BANK_MODE_DELAY.
                    offlineState = 1;
                }

                break;

                //Extra text dialog
            case 'I':
                // Bytes 1 and 2 are the sub code and the text starts at index 11; a message of 11
                // bytes or less returns below without a status reply and without clearing
                // waitingResponse.
                int sub0 = (0xFF & receiveBuffer[1]);
                int sub1 = (0xFF & receiveBuffer[2]);
                if (receivedLength > 11) {
                    extraText =  new String(receiveBuffer, 11, receivedLength - 11);
                } else {
                    log(LOG_WARNING, "Received data not treated (length: " + receivedLength + "): " + sub0 + " " + sub1);
                    return;
                }
                if ((sub0 == '0') && (sub1 == '1')) {
                    if (extraText1 == null) {
                        extraText1 = "";
                    }
                    extraText1 += extraText;
                } else if ((sub0 == '0') && (sub1 == '2')) {
                    if (extraText2 == null) {
                        extraText2 = "";
                    }
                    extraText2 += extraText;
                } else if ((sub0 == '0') && (sub1 == '3')) {
                    if (extraText2 == null) {
                        extraText2 = "";
                    }
                    extraText2 += extraText;
                } else if ((sub0 == '0') && (sub1 == '4')) {
                    if (extraText2 == null) {
                        extraText2 = "";
                    }
                    extraText2 += extraText;
                } else if ((sub0 == '0') && (sub1 == '5')) {
                    if (extraText2 == null) {
                        extraText2 = "";
                    }
                    extraText2 += extraText;
                } else if ((sub0 == '3') && (sub1 == '0')) {

                    //Card info or operator code
                    payPoint.fireStatusEvent(STATUS_CARDINFO, extraText);
                    // Recorded so setBankMode pauses 400 ms if bank mode starts within 500 ms of
                    // card info.
                    lastCardInfoTime = System.currentTimeMillis();

                } else if ((sub0 == '3') && (sub1 == '1')) {

                    if (extraText3 == null) {
                        extraText3 = "";
                    }
                    extraText3 += extraText;
                } else if ((sub0 == '3') && (sub1 == '2')) {

                    //Additional status message
                    payPoint.fireStatusEvent(STATUS_AMOUNT, extraText.substring(0, 1));
                    // The first character goes as an amount status and any rest follows 10 ms
                    // later as an external message; the length check above guarantees at least one
                    // character.
                    if(extraText.length() > 1) {
                        sleep(10);
                        payPoint.fireStatusEvent(STATUS_EXTMESS, extraText.substring(1));
                    }
                } else if ((sub0 == '3') && (sub1 == '3')) {

                    //Offline status
                    if(receiveBuffer[11] == '1') {
                        // Offline status '1' makes setBankMode wait, for up to 4 s, for the next
                        // 'q' host message before entering bank mode.
                        offlineState = 2;
                    }
                } else if ((sub0 == '4') && (sub1 == '5')) {

                    //VAS-messages
                    if (extraText4 == null) {
                        extraText4 = "";
                    }
                    extraText4 += extraText;
                } else {
                    log(LOG_WARNING, "Received data not known (length: " + receivedLength + "): " + sub0 + " " + sub1);
                }
                break;

            case '[':
                msgResponse = false;
                break;

                //Answered with the payment header
            case '`':
                sendHeaderResponse = true;
                break;

            case 'b':
                msgResponse = false;
                break;

                //Message from host
            case 'q':
                // A message for the host is passed to the listener on the serial protocols and
                // refused for ethernet; it also ends offline state 2, releasing a setBankMode that
                // waits for it.
                if (protocol == PROTOCOL_ETHERNET) {
                    log(LOG_ERROR, "Msg 0x71 not allowed for prot via ethernet");
                } else {
                    if(listener != null) {
                        listener.handleIncoming(receiveBuffer, receivedLength);

                        //Wait 1 ms to ensure that the POS terminal has started listening for response before sending reponse
                        sleep(1);
                    }
                }
                if(offlineState == 2) {
                    offlineState = 0;
                }
                msgResponse = false;
                break;

                //Turn off modem
            case 't':
                // Asks the listener to close the host connection, on the serial protocols only.
                if (protocol == PROTOCOL_ETHERNET) {
                    log(LOG_ERROR, "Msg 0x74 not allowed for prot via ethernet");
                } else {
                    if(listener != null) {
                        listener.requestDisconnect();
                    }
                }
                msgResponse = false;
                break;

            default:
                log(LOG_ERROR, "Unknown message:" + Integer.toHexString(0xFF & receiveBuffer[0]));
                break;
            }

            // The reply is written from the worker while the terminal waits for it; failures from
            // the status reply are not reported to the caller.
            if (sendHeaderResponse) {
                sendHeader();
            } else if (msgResponse) {
                //Get status as response
                sendStatusRequest();
            }
        } else {
            // Outside bank mode other messages are dropped without a reply, and waitingResponse is
            // left as it was.
            log(LOG_INFO, "Returning, not in bank mode: " + receiveBuffer[0]);
            //Return if not in banking mode and not host request
            return;
        }
        if (protocol == PROTOCOL_ETHERNET) {
            // For ethernet the host connection is closed once the 'D' result has been handled and
            // answered.
            if (type == 'D') {
                //Disconnect after local response
                if(listener != null) {
                    listener.requestDisconnect();
                }
            }
        }
        // Lets a waiting cancelRequest go ahead.
        waitingResponse = false;
    }

    /**
     * Runs the bytes of one read through two stages: first the send handshake (ACK or NACK while a
     * frame waits, EOT after a Sofie frame), then frame parsing with escapes and checksum. A frame
     * with a correct checksum is ACKed and, when standard, processed at once; a wrong checksum is
     * answered with NACK and the frame discarded. Parser state survives between reads.
     */
    private void processReadBuffer() {
        for (int i = 0; i < readLength; i++) {
            //DLE flag at the start of this byte, reset after the byte is handled
            boolean tryAgain = dleReceived;

            // Expecting ACK after command frame is send
            if ((sendState == STATE_ACK)) {
                // nextByte is the byte after a frame start, 0 when the read ended there; it tells
                // the type of a frame that arrives while an ACK is still awaited.
                byte readByte = readBuffer[i];
                byte nextByte;
                if (readLength > (i + 1)) {
                    nextByte = readBuffer[i + 1];
                } else {
                    nextByte = 0;
                }

                // On ACK the pending command is done: Sofie answers with EOT, the retry state
                // resets and a send deferred by canSend is posted again through resignal.
                if (readByte == ACK) {
                    log(LOG_TRACE, "Ack received");

                    if (protocol == PROTOCOL_SOFIE) {
                        byte[] buffer = new byte[] {
                            EOT
                        };
                        log(LOG_TRACE, "Sending eot");
                        serialDriver.write(buffer, 1);
                    }

                    clearPendingCommand();
                    retryCount = 0;
                    transactionSent = false;
                    sendState = STATE_INITIAL;
                    resignal();

                    //Avoid entering normal receive loop (Go to start of loop, i++)
                    continue;
                } else if (((protocol == PROTOCOL_STANDARD) && (readByte == STX))
                           || ((protocol == PROTOCOL_SOFIE) && (readByte == DLE))) {
                    // A frame start instead of an ACK: when a transaction or admin command is
                    // pending and the frame is a display or extra-text message, this start byte is
                    // skipped and the state stays STATE_ACK, so the bytes after it are also read
                    // as handshake bytes; otherwise the pending command is dropped and this byte
                    // starts a new frame.
                    log(LOG_WARNING, "Start of next msg while waiting for ack");
                    if (((pendingCommand[0] == 'Q') || (pendingCommand[0] == 'S')) && ((nextByte == 'A') || (nextByte == 'I'))) {
                        log(LOG_WARNING, "Ignore msg as ACK is not received on transaction/admin command");
                        //Exit loop
                        continue;
                    }
                    clearPendingCommand();
                    retryCount = 0;
                    sendState = STATE_INITIAL;
                    //The byte is handled as the start of a new message
                } else {
                    // Up to MAX_RETRIES resends: during a host session the host data in
                    // ethReceiveBuffer is sent again through EVENT_HOSTRESPONSE, otherwise the
                    // pending command is resent with resending set. After that the command is
                    // dropped, reported if reportOnFail, and a deferred send is released.
                    if (readByte == NACK) {
                        //POS PC received incorrect message
                        if (retryCount < MAX_RETRIES) {
                            retryCount += 1;
                            //Checks that the listener has been created and is active
                            if ((listener != null) && (listener.isActive())) {
                                //Retry get data
                                enqueueEvent(new SignalEvent(this, EVENT_HOSTRESPONSE));
                            } else {
                                resending = true;
                                enqueueEvent(new SignalEvent(this, EVENT_SEND));
                            }
                            log(LOG_INFO, "NACK received, sending retry (" + retryCount + ")");
                        } else {

                            //Failure
                            log(LOG_ERROR, "NACK received, aborting");

                            if (reportOnFail) {
                                sendLocalResponse(ENACK_RECEIVED);
                            }
                            retryCount = 0;
                            clearPendingCommand();

                            sendState = STATE_INITIAL;
                            resignal();
                        }
                    } else {
                        // Any other byte while an ACK is awaited is logged and skipped.
                        log(LOG_WARNING, "Not ack/nack: " + readByte);
                    }

                    //Avoid entering normal receive loop (Go to start of loop, i++)
                    continue;
                }
            } else if (sendState == STATE_EOT) {
                // A DLE here starts a new frame and the acknowledged frame waiting for EOT is not
                // processed; any other byte counts as the EOT, with a warning when it is not one,
                // and the waiting frame is processed.
                byte readByte = readBuffer[i];
                if (readByte == DLE) {
                    log(LOG_WARNING, "Received DLE when waiting for EOT");
                    dleReceived = true;
                    frameState = INITIALIZED;
                    sendState = STATE_INITIAL;
                    //Avoid entering normal receive loop (Go to start of loop, i++)
                    continue;
                }
                if (readByte != EOT) {
                    log(LOG_WARNING, "EOT not received");
                }
                sendState = STATE_INITIAL;
                processReceived();
                resetProtocolState();

                //Avoid entering normal receive loop (Go to start of loop, i++)
                continue;
            }

            // Wait for start of new message
            if (frameState != INITIALIZED || readBuffer[i] != EOT) {
                // An EOT between frames is ignored. This test is true while a frame is still
                // collecting and false when the current byte ends it: the byte after DLE ETX in
                // Sofie, or ETX in a standard frame.
                if (frameState != RECEIVED_ETX
                    && (frameState != RECEIVED_STX || readBuffer[i] != ETX || protocol != PROTOCOL_STANDARD)) {
                    // The first DLE only sets dleReceived; a second DLE right after it fails this
                    // test and is stored as one data DLE.
                    if ((readBuffer[i] == DLE) && !dleReceived && (protocol == PROTOCOL_SOFIE)) {
                        dleReceived = true;
                    } else if ((readBuffer[i] == STX) && ((protocol == PROTOCOL_STANDARD) || dleReceived)) {
                        // A new start inside a frame restarts it and drops the bytes collected so
                        // far.
                        if (frameState == RECEIVED_STX) {
                            log(LOG_WARNING, "Duplicate STX");
                        }

                        //Set frame state to expect new data
                        frameState = RECEIVED_STX;
                        receivedLength = 0;
                        //Set inital lrc value
                        if (protocol == PROTOCOL_SOFIE) {
                            lrc = SOFIE_LRC_START;
                        } else {
                            lrc = ETX;
                        }
                        sendState = STATE_RECEIVING;
                    } else if ((frameState != RECEIVED_STX) && (frameState != RECEIVED_SOH)) {
                        //Unknown character
                        log(LOG_ERROR, "Unexpected character: " + Integer.toHexString(readBuffer[i]));
                        // Bytes outside a frame, or after an error, keep frameState at ERROR until
                        // the next frame start.
                        frameState = ERROR;
                    } else if ((readBuffer[i] == SOH) && (protocol == PROTOCOL_STANDARD)) {
                        //Only happens on standard protocol
                        frameState = RECEIVED_SOH;
                    } else if ((readBuffer[i] == ETX) && (protocol == PROTOCOL_SOFIE) && dleReceived) {
                        //Sofie, dleReceived are only true when receiving DLE
                        frameState = RECEIVED_ETX;
                    } else if (receivedLength < MAX_BUFFER) {
                        // The byte after SOH is unescaped with & 3, undoing the sender's | 4 (0x06
                        // gives 0x02).
                        if (frameState == RECEIVED_SOH) {
                            //Unsets the escape bit of a received byte that is part of message
                            readBuffer[i] = (byte) (readBuffer[i] & 3);
                            frameState = RECEIVED_STX;
                        }
                        // In standard frames the checksum byte is stored and XORed like data and
                        // is removed from receivedLength after the ETX.
                        receiveBuffer[receivedLength] = readBuffer[i];

                        //Add byte value to lrc used to check data xor
                        lrc = (byte) (lrc ^ (receiveBuffer[receivedLength]));
                        //Position the pointer in receiveBuffer
                        receivedLength++;
                    } else {
                        // The frame is abandoned; nothing is ACKed or NACKed for it.
                        log(LOG_ERROR, "Too long message (" + receivedLength + ")");
                        frameState = ERROR;
                    }
                } else {
                    // Message completed
                    if ((lrc == STX && protocol == PROTOCOL_STANDARD)
                        || (lrc == readBuffer[i] && protocol == PROTOCOL_SOFIE)) {
                        // Sofie compares the running XOR with the checksum byte itself, while
                        // standard has already XORed its checksum byte in and must end at STX.
                        log(LOG_TRACE, "Received msg (" + receivedLength + ")");
                        int type = 0xFF & receiveBuffer[0];
                        if (!((type == 'q') || ((type == 'I') && ((0xFF & receiveBuffer[1]) == '3') && ((0xFF & receiveBuffer[2]) == '0')))) {
                            log(LOG_TRACE, "Msg: " + toPrintable(receiveBuffer, receivedLength));
                        } else if (type == 'q') {
                            log(LOG_TRACE, "Host request");
                        } else {
                            log(LOG_TRACE, "Card info");
                        }

                        //Send ack
                        sleep(1);
                        // A 1 ms pause comes before the ACK is written.
                        byte[] ack = new byte[] { ACK };
                        log(LOG_TRACE, "Sending ack");
                        serialDriver.write(ack, 1);

                        // Removes LRC at end of message
                        if ((receivedLength > 0) && (protocol == PROTOCOL_STANDARD)) {
                            // Standard frames drop their checksum byte and are processed at once;
                            // Sofie frames go to STATE_EOT and keep receiveBuffer and
                            // receivedLength until the EOT or its 2 s timeout.
                            receivedLength--;
                            processReceived();
                            resetProtocolState();
                        } else if (protocol == PROTOCOL_SOFIE) {
                            sendState = STATE_EOT;
                        }
                    } else {
                        // Returns nag on error
                        byte[] nack = new byte[] { NACK };
                        // NACK asks the terminal to resend; ERROR discards further bytes until the
                        // next frame start.
                        log(LOG_TRACE, "Sending nack");
                        serialDriver.write(nack, 1);

                        frameState = ERROR;
                        log(LOG_WARNING, "Incorrect LRC");
                        log(LOG_TRACE, "Msg wrong LRC (" + receivedLength + "): " + toPrintable(receiveBuffer, receivedLength));
                    }

                    //Set frame state to expect new data, unless a Sofie frame waits for EOT
                    if (sendState != STATE_EOT) {
                        // The length is kept only while a Sofie frame waits for its EOT.
                        receivedLength = 0;
                    }
                }

                //The byte following a DLE has been handled
                if (tryAgain) {
                    // The byte after a DLE has been used, so the flag is cleared; a DLE seen on
                    // this byte (tryAgain false) keeps the flag for the next byte, even across
                    // reads.
                    dleReceived = false;
                }
            }
        }
    }

    /**
     * Builds an 'S' command: code at indexes 25 and 26, header length 28 at index 27, then tagged
     * fields made of a two-character tag, four decimal length digits and the data. Every code
     * except cancel enters bank mode; cancel requires it. All admin and VAS inputs are cleared and
     * EVENT_SEND is posted.
     */
    private void buildAdministrative(int administrativeCode) throws TerminalInLocalModeException {
        int dataLength;
        log(LOG_TRACE, "Building administrative");

        //Logic and preconditioning
        if (administrativeCode == ADMIN_CANCEL) {

            //Cancel can only be sent in bank mode
            if(!bankMode) {
                clearAdminData();
                //ERROR: Not in banking mode
                log(LOG_ERROR, "Requesting cancel in local mode");
                throw new TerminalInLocalModeException("Requesting cancel in local mode");
            }
            //Do not turn on bankmode
        } else {
            //Turn on bankmode becuase admin message is sent
            log(LOG_TRACE, "Bank mode");
            // setBankMode may sleep on the caller's thread before bank mode begins.
            setBankMode(true);
        }

        // Remembered for the offline handling of the 'D' result.
        adminCode = administrativeCode;

        clearCommand();
        // Makes administrative frame
        commandBuffer[PAYMENT_TYPE] = 'S';

        // Command
        commandBuffer[25] = (byte) (administrativeCode >> 8);
        commandBuffer[26] = (byte) administrativeCode;

        // Length of header
        int frameStart = 28;

        commandBuffer[27] = (byte) frameStart;

        commandLength = frameStart;


        //Admin codes carrying token data
        if ((administrativeCode == PayPoint.ADM_TOKEN_REQUEST) || (administrativeCode == PayPoint.ADM_DEL_TOKEN)) {
            // Token data goes as tag E0; with no token data no field is added and the command ends
            // at the header.
            dataLength = tokenData != null ? tokenData.length : 0;
            if (dataLength > 0) {
                // Load token autho

                byte[] tag = new byte[] {
                    'E', '0'
                };
                // Store header
                System.arraycopy(tag, 0, commandBuffer, commandLength, 2);
                commandLength += 2;
                // Store data length
                int remaining = dataLength;
                // Writes the length as four decimal digits, most significant first, e.g. 150 gives
                // "0150"; with 150 bytes of data the command grows to 28 + 6 + 150 = 184 bytes.
                for (int i = 4; i > 0; i--) {
                    commandBuffer[commandLength + i - 1] = (byte) ((remaining % 10) + '0');
                    remaining = remaining / 10;
                }
                commandLength += 4;

                // Store data
                System.arraycopy(tokenData, 0, commandBuffer, commandLength, dataLength);
                commandLength += dataLength;
            }
        } else if (administrativeCode == ADMIN_PRINT) {
            // Print data goes as tag C4; setAdminData limits it to 1501 bytes.
            dataLength = printData != null ? printData.length : 0;
            if (dataLength > 0) {
                // Load print data

                byte[] tag = new byte[] {
                    'C', '4'
                };
                // Store header
                System.arraycopy(tag, 0, commandBuffer, commandLength, 2);
                commandLength += 2;
                // Store data length
                int remaining = dataLength;
                for (int i = 4; i > 0; i--) {
                    commandBuffer[commandLength + i - 1] = (byte) ((remaining % 10) + '0');
                    remaining = remaining / 10;
                }
                commandLength += 4;

                // Store data
                System.arraycopy(printData, 0, commandBuffer, commandLength, dataLength);
                commandLength += dataLength;
            }
        } else if (administrativeCode == ADMIN_VAS_DATA) {
            // VAS request data goes as tag C5.
            dataLength = vasData != null ? vasData.length : 0;
            if (dataLength > 0) {
                // Load VAS request data

                byte[] tag = new byte[] {
                    'C', '5'
                };
                // Store header
                System.arraycopy(tag, 0, commandBuffer, commandLength, 2);
                commandLength += 2;
                // Store data length
                int remaining = dataLength;
                for (int i = 4; i > 0; i--) {
                    commandBuffer[commandLength + i - 1] = (byte) ((remaining % 10) + '0');
                    remaining = remaining / 10;
                }
                commandLength += 4;

                // Store data
                System.arraycopy(vasData, 0, commandBuffer, commandLength, dataLength);
                commandLength += dataLength;
            }
        } else if (administrativeCode == ADMIN_VAS) {
            // VAS fields: C6 id of up to 36 bytes and C7 name of up to 16 bytes, each left out
            // with an error log when out of range; then C8, C9, an optional CA and the payload as
            // CB of up to 3800 bytes.
            dataLength = (vasIdBytes != null) ? vasIdBytes.length : 0;
            if ((dataLength > 0) && (dataLength <= 36)) {
                // Store header
                byte[] tag = new byte[] { 'C', '6' };
                System.arraycopy(tag, 0, commandBuffer, commandLength, 2);
                commandLength += 2;
                // Store data length
                int remaining = dataLength;
                for (int i = 4; i > 0; i--) {
                    commandBuffer[commandLength + i - 1] = (byte) ((remaining % 10) + '0');
                    remaining = remaining / 10;
                }
                commandLength += 4;
                // Store data
                System.arraycopy(vasIdBytes, 0, commandBuffer, commandLength, dataLength);
                commandLength += dataLength;
            } else {
                log(LOG_ERROR, "startVAS parameter VasId out of range");
            }

            dataLength = (vasNameBytes != null) ? vasNameBytes.length : 0;
            if ((dataLength > 0) && (dataLength <= 16)) {
                // Store header
                byte[] tag = new byte[] { 'C', '7' };
                System.arraycopy(tag, 0, commandBuffer, commandLength, 2);
                commandLength += 2;
                // Store data length
                int remaining = dataLength;
                for (int i = 4; i > 0; i--) {
                    commandBuffer[commandLength + i - 1] = (byte) ((remaining % 10) + '0');
                    remaining = remaining / 10;
                }
                commandLength += 4;
                // Store data
                System.arraycopy(vasNameBytes, 0, commandBuffer, commandLength, dataLength);
                commandLength += dataLength;
            } else {
                log(LOG_ERROR, "startVAS parameter VasName out of range");
            }

            // C8 carries a fixed length "0002" and vasCmd as two raw bytes, high byte first.
            commandBuffer[commandLength++] = 'C';
            commandBuffer[commandLength++] = '8';
            commandBuffer[commandLength++] = '0';
            commandBuffer[commandLength++] = '0';
            commandBuffer[commandLength++] = '0';
            commandBuffer[commandLength++] = '2';
            commandBuffer[commandLength++] = (byte) (vasCmd >> 8);
            commandBuffer[commandLength++] = (byte) (vasCmd);

            // C9 carries vasFlags as four raw bytes, high byte first: 0x01020304 gives 01 02 03
            // 04.
            commandBuffer[commandLength++] = 'C';
            commandBuffer[commandLength++] = '9';
            commandBuffer[commandLength++] = '0';
            commandBuffer[commandLength++] = '0';
            commandBuffer[commandLength++] = '0';
            commandBuffer[commandLength++] = '4';
            commandBuffer[commandLength++] = (byte) (vasFlags >>> 24);
            commandBuffer[commandLength++] = (byte) (vasFlags >> 16);
            commandBuffer[commandLength++] = (byte) (vasFlags >> 8);
            commandBuffer[commandLength++] = (byte) (vasFlags);

            // CA with the data type is written only when a data type is set.
            if (vasDataType != VAS_DATATYPE_NONE) {
                commandBuffer[commandLength++] = 'C';
                commandBuffer[commandLength++] = 'A';
                commandBuffer[commandLength++] = '0';
                commandBuffer[commandLength++] = '0';
                commandBuffer[commandLength++] = '0';
                commandBuffer[commandLength++] = '2';
                commandBuffer[commandLength++] = (byte) (vasDataType >> 8);
                commandBuffer[commandLength++] = (byte) (vasDataType);
            }

            dataLength = (vasPayload != null) ? vasPayload.length : 0;
            if ((dataLength > 0) && (dataLength <= 3800)) {
                // Store header
                byte[] tag = new byte[] { 'C', 'B' };
                System.arraycopy(tag, 0, commandBuffer, commandLength, 2);
                commandLength += 2;
                // Store data length
                int remaining = dataLength;
                for (int i = 4; i > 0; i--) {
                    commandBuffer[commandLength + i - 1] = (byte) ((remaining % 10) + '0');
                    remaining = remaining / 10;
                }
                commandLength += 4;
                // Store data
                System.arraycopy(vasPayload, 0, commandBuffer, commandLength, dataLength);
                commandLength += dataLength;
            }
        }

        // Cleared for every admin code, so VAS and admin data apply to the very next build only.
        vasIdBytes = null;
        vasNameBytes = null;
        vasCmd = 0;
        vasFlags = 0;
        vasDataType = 0;
        vasPayload = null;
        tokenData = null;
        printData = null;
        vasData = null;

        enqueueEvent(new SignalEvent(this, EVENT_SEND));
    }

    /**
     * Converts a string to an IP address based on format 000.000.000.000<:port>. if no port is defined the default port is
     * used
     * @param ip The IP and port as a string
     * @return The InetSocketAddress
     */
    private InetSocketAddress parseAddress(String ip) throws IllegalIpAddressException {
        String address = "(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(?::(\\d+))?";
        Pattern regexPattern = Pattern.compile(address);
        Matcher regexMatcher = regexPattern.matcher(ip);
        if (regexMatcher.matches()) {
            try {
                int port = (regexMatcher.group(2) != null) ? Integer.parseInt(regexMatcher.group(2)) : DEFAULT_PORT;
                return new InetSocketAddress(InetAddress.getByName(regexMatcher.group(1)), port);
            } catch (Exception e) {
                log(LOG_ERROR, "Illegal IP address: " + ip, e);
            }
        } else {
            log(LOG_ERROR, "Incorrect IP address: " + ip);
        }
        throw new IllegalIpAddressException(ip);
    }

    /**
     * Creates and sets up the communication object
     * @param port The port/router IP to use
     * @param baudrate The speed to use
     * @throws IllegalAppVersionException
     * @throws ComAlreadyInitialisedException
     * @throws ComNotInitialisedException
     * @throws IllegalIpAddressException
     */
    final void initCom(String port, int baudrate, String appVer, int prot) throws IllegalAppVersionException, ComAlreadyInitialisedException, ComNotInitialisedException, IllegalIpAddressException {
        // Must come first: checks the version length, refuses a second init while ready, resets
        // the session, then either parses the host address or opens the serial port, and starts
        // the worker thread on success.
        log(LOG_TRACE, "Init of com: " + port + ", baud: " + baudrate);

        if (appVer.length() != 6) {
            log(LOG_ERROR, "Incorrect version: " + appVer);
            throw new IllegalAppVersionException(appVer);
        }

        if (comReady) {
            log(LOG_WARNING, "Com inited before");
            throw new ComAlreadyInitialisedException();
        }
        // The session is reset before the new protocol is stored, so earlier settings do not carry
        // over.
        resetSession();

        protocol = prot;
        appVersion = appVer;

        if (protocol == PROTOCOL_ETHERNET) {
            //Get address from string
            address = parseAddress(port);

            log(LOG_INFO, "IP address: " + address);

            // No connection is opened for ethernet; comReady only means the address was valid.
            comReady = true;
        } else {
            //Open port
            log(LOG_TRACE, "Init of com, finding available serial ports");
            serialDriver = new SerialComPort();
            // Driver event types 1 to 4 become hardware added, removed, data available and message
            // sent events for the worker.
            serialDriver.addComEventListener(new ComEventListener() {

                @Override
                public void onComEvent(ComEvent event) {
                    switch (event.getType()) {
                    case 1:
                        //Hardware added
                        ComProtocol.this.enqueueEvent(new SignalEvent(this, EVENT_HARDWARE_ADDED));
                        break;
                    case 2:
                        //Hardware removed
                        ComProtocol.this.enqueueEvent(new SignalEvent(this, EVENT_HARDWARE_REMOVED));
                        break;
                    case 3:
                        //Data available
                        ComProtocol.this.enqueueEvent(new SignalEvent(this, EVENT_HARDWARE_DATA_AVAIL));
                        break;
                    case 4:
                        //Message sent
                        ComProtocol.this.enqueueEvent(new SignalEvent(this, EVENT_MESSAGE_SENT));
                        break;
                    default:
                        break;
                    }
                }
            });

            serialDriver.addLogListener(new LogListener() {

                @Override
                public void onLogEvent(LogEvent event) {
                    // java.util.logging levels map as SEVERE to error, WARNING to warning, INFO
                    // and CONFIG to info, and FINE and below to trace.
                    int level = event.getLevel().intValue();
                    int eventLevel;
                    if (level > Level.WARNING.intValue()) {
                        eventLevel = LOG_ERROR;
                    } else if (level > Level.INFO.intValue()) {
                        eventLevel = LOG_WARNING;
                    } else if (level > Level.FINE.intValue()) {
                        eventLevel = LOG_INFO;
                    } else {
                        eventLevel = LOG_TRACE;
                    }
                    ComProtocol.this.log(eventLevel, event.getMessage(), event.getError());
                }
            });

            serialPort = new PortSettings(port, baudrate);
            // A failed open leaves comReady false, so initCom throws ComNotInitialisedException
            // below.
            if (serialDriver.open(serialPort)) {
                comReady = true;
            }
        }
        if (comReady) {
            log(LOG_TRACE, "Com initiated successfully");
            String protocolString;
            if (protocol == PROTOCOL_STANDARD) {
                protocolString = "Using paypoint protocol";
            } else if (protocol == PROTOCOL_ETHERNET) {
                protocolString = "Using paypoint protocol via ethernet";
            } else {
                protocolString = "Using Sofie protocol";
            }
            log(LOG_INFO, protocolString);

            // running is set inside run, so this check sees true only after the worker has begun
            // its loop.
            if (running) {
                log(LOG_WARNING, "ComProtocol thread started before");
            } else {
                thread = new Thread(this, "ComProtocol");
                thread.start();
            }
        } else {
            log(LOG_ERROR, "Port not found");
            throw new ComNotInitialisedException("Port not found");
        }
    }

    /**
     * Closes the communication port
     * @throws TerminalInBankModeException
     */
    final void closeCom(boolean force) throws TerminalInBankModeException {
        // Refuses in bank mode; otherwise posts the exit event, polls up to 100 × 10 ms for the
        // worker to end and closes the serial driver. For ethernet comReady is cleared when run
        // returns.
        log(LOG_TRACE, "Closing of com");
        if ((bankMode)) {
            log(LOG_ERROR, "Trying to close com in bank mode");
            throw new TerminalInBankModeException("COM close");
        }

        if (thread != null) {
            // The exit event is queued behind earlier events, which are handled first.
            enqueueEvent(new SignalEvent(this, EVENT_EXIT_THREAD));
            for (int i = 0; (thread.isAlive()) && (i < 100); i++) {
                sleep(10);
            }
            if (thread.isAlive()) {
                log(LOG_WARNING, "Com thread would not close");
            }
        }

        if (serialDriver != null) {
            serialDriver.close();
            comReady = false;
        }
        log(LOG_TRACE, "Com closed successfully");
    }

    /**
     * Serial protocols only: while a host session is active it shows a wait message, asks the
     * listener to finish through setWaitRequested, polls up to 1500 × 10 ms (15 s) and then pauses
     * 200 ms, all on the caller's thread.
     */
    private void waitForDisconnect() {
        if (listener != null) {
            if(listener.isActive()) {
                if (protocol != PROTOCOL_ETHERNET) {
                    log(LOG_INFO, "Trans delaying to wait for disconnect");
                    notifyUser((language == LANGUAGE_NOR)?"Vennligst vent":((language == LANGUAGE_SWE)?"V\u00e4nligen v\u00e4nta":"Please wait"));
                    listener.setWaitRequested(true);
                    int i = 0;
                    while (listener.isActive() && (i++ < 1500)) {
                        sleep(10);
                     }
                     sleep(200);
                     log(LOG_INFO, "Finished waiting: " + i);
                }
            }
        }
    }

    /**
     * Creates the payment object
     * @param splitPay Is true if the extended transaction fields are to be sent
     * @param paymentType Transaction type of the transaction
     * @param amount The amount to pay
     * @param amountExtra Extra amount information (Tip, exchange fee etc.)
     * @param presentation The presentation mode
     * @param amountVat VAT information
     * @param amountAlt Alternative amount
     * @throws UnknownTransactionCodeException
     * @throws TerminalInBankModeException
     * @throws IllegalAmountException
     * @throws ComNotInitialisedException
     * @throws UnknownModeException
     */
    final void startTransaction(boolean splitPay, byte paymentType, int amount, int amountExtra, byte presentation, int amountVat, int amountAlt) throws UnknownTransactionCodeException, TerminalInBankModeException, IllegalAmountException, ComNotInitialisedException, UnknownModeException {
        // Checks run on the caller's thread, and each rejection clears the stored transaction data
        // before throwing; then bank mode is entered and a 'Q' command is built for the worker to
        // send.
        if(!comReady) {
            clearTransData();
            log(LOG_ERROR, "Starting transaction, com not inited");
            throw new ComNotInitialisedException("Starting transaction");
        }
        // Accepted transaction types are '0' to '3', '8', '9' and 's'; presentation must be '0' to
        // '4'.
        if (((paymentType < '0') || (paymentType > '3'))
            && (paymentType != '8') && (paymentType != '9') && (paymentType != 's')) {
            clearTransData();
            log(LOG_ERROR, "Illegal transaction type: " + Integer.toHexString(paymentType));
            throw new UnknownTransactionCodeException(String.valueOf(paymentType));
        }

        if ((presentation < '0') || (presentation > '4')) {
            clearTransData();
            log(LOG_ERROR, "Illegal mode code: " + Integer.toHexString(presentation));
            throw new UnknownModeException(String.valueOf(presentation));
        }

        // Amounts must stay below 100000000 to fit in 11 digits; VAT and alternative amounts may
        // also be negative down to -99999999.
        if ((amount >= 100000000) || (amount < 0) ||
            (amountExtra >= 100000000) || (amountExtra < 0) ||
            (amountVat >= 100000000) || (amountVat <= -100000000) ||
            (amountAlt >= 100000000) || (amountAlt <= -100000000)) {
            clearTransData();
            log(LOG_WARNING, "Illegal amount: " + String.valueOf(amount) + ", "
                + String.valueOf(amountExtra) + ", " + String.valueOf(amountVat) + ", " + String.valueOf(amountAlt));
            throw new IllegalAmountException(
                                             String.valueOf(amount) + ", "
                                             + String.valueOf(amountExtra) + ", "
                                             + String.valueOf(amountVat) + ", "
                                             + String.valueOf(amountAlt));
        }

        //Checks/waits for bankmode
        if (bankMode) {
            clearTransData();
            log(LOG_ERROR, "Starting transaction in bank mode");
            throw new TerminalInBankModeException("Start transaction");
        }

        // A host session must end before bank mode begins.
        waitForDisconnect();

        log(LOG_TRACE, "Building transaction, bank mode");
        setBankMode(true);
        sendReceiptFlag = true;

        //Presentation '1' is changed to '0' if a transaction was already sent
        if (transactionSent && (presentation == '1')) {
            // Presentation '1' becomes '0' when the previous transaction frame was sent but no ACK
            // or reply followed.
            presentation = '0';
        }
        transactionSent = false;

        clearCommand();
        commandBuffer[PAYMENT_TYPE] = 'Q';

        if ((useBaxNumber) && (baxNumber != null)) {
            // The six-byte bax number replaces the cashier id at indexes 11 to 16 for this
            // transaction only.
            System.arraycopy(baxNumber.getBytes(charset), 0, commandBuffer, 11, baxNumber.getBytes(charset).length);
            baxNumber = null;
        }

        // Fixed layout: presentation 25, type 26, amount 27 to 37, separator 38, extra amount 39
        // to 49 or spaces, flag 50 ('0', or '9' for the split layout), VAT 51 to 61 or spaces: 62
        // bytes in all.
        commandBuffer[25] = presentation;
        commandBuffer[26] = paymentType;

        writeNumber(commandBuffer, 27, amount);

        //Send semicolon if paypoint protocol, otherwise zero
        commandBuffer[38] = (protocol == PROTOCOL_SOFIE) ? (byte) '0' : (byte) ';';

        // A zero extra amount is sent as spaces, and Sofie always gets spaces for VAT.
        if (amountExtra > 0) {
            writeNumber(commandBuffer, 39, amountExtra);
        } else {
            //Set to spaces
            Arrays.fill(commandBuffer, 39, 50, (byte) 0x20);
        }

        commandBuffer[50] = '0';

        if ((amountVat > 0) && (protocol != PROTOCOL_SOFIE)) {
            writeNumber(commandBuffer, 51, amountVat);
        } else {
            //Set to spaces
            Arrays.fill(commandBuffer, 51, 62, (byte) 0x20);
        }

        commandLength = 62;

        //TransData info is send with splitPayment
        if (additionalTransData != null) {
            splitPay = true;
        }

        // Split layout: ';' at 62, alternative amount 63 to 73, transData length as four uppercase
        // hex digits at 74 to 77 and the data from 78, then a block of C1 receipt number, C2
        // transaction id and C3 additional data, preceded by its own four-hex-digit length.
        if ((protocol != PROTOCOL_SOFIE) && splitPay) {

            //Set lenghth and transdata properties
            int extraLength = 0;
            commandBuffer[50] = '9';
            //Insert separator between exact area and length info
            commandBuffer[62] = ';';

            //Sofie protocol does not support alternative amount
            if (amountAlt != 0) {
                writeNumber(commandBuffer, 63, amountAlt);
            } else {
                //Set to spaces if unused
                Arrays.fill(commandBuffer, 63, 74, (byte) 0x20);
            }

            //Length field is 4 zeroes if no TRANSDATA
            Arrays.fill(commandBuffer, 74, 78, (byte) 0x30);

            commandLength = 78;

            int transDataLength = 0;
            if ((transData != null)) {
                transDataLength = transData.length();
            }

            if (transDataLength > 0) {

                //Convert length to HEX and insert into command
                String lenHex = Integer.toHexString(transDataLength).toUpperCase();
                // For example 300 characters give "012C" at indexes 74 to 77.
                while (lenHex.length() < 4) {
                    lenHex = "0" + lenHex;
                }

                //Increment 3 and subtract x for each positin
                for (int i = 0; (i < 4) && (i < lenHex.length()); i++) {
                    commandBuffer[77 - i] = (byte) lenHex.charAt(3 - i);
                }

                // Store data
                System.arraycopy(transData.getBytes(charset), 0, commandBuffer, 78, transData.length());
                commandLength += transData.length();
            }

            // Four bytes are left at commandLength for the block length, which is written and
            // counted only when a tagged field is present.
            int pos = commandLength + 4;

            //Sets the receiptNumber if present
            if ((receiptNumber != null) && (receiptNumber.length() > 0)) {
                // C1 takes four bytes of tag and length plus eight digits: 12 bytes.
                extraLength += 12;

                commandBuffer[pos++] = 'C';
                commandBuffer[pos++] = '1';
                //Store length of the following data
                commandBuffer[pos++] = '0';
                commandBuffer[pos++] = '8';
                System.arraycopy(receiptNumber.getBytes(charset), 0, commandBuffer, pos, 8);
                pos += 8;
            }

            if ((ecrTransactionId != null) && (ecrTransactionId.length() > 0)) {
                // C2 takes four bytes of tag and length plus three digits: 7 bytes.
                extraLength += 7;

                commandBuffer[pos++] = 'C';
                commandBuffer[pos++] = '2';
                //Store length of the following data
                commandBuffer[pos++] = '0';
                commandBuffer[pos++] = '3';
                System.arraycopy(ecrTransactionId.getBytes(charset), 0, commandBuffer, pos, 3);
                pos += 3;

                //Store only once
                ecrTransactionId = null;
            }

            //Sets the AdditionalTransData if present
            if ((additionalTransData != null) && (additionalTransData.length() > 0)) {
                extraLength += 4 + additionalTransData.length();

                commandBuffer[pos++] = 'C';
                commandBuffer[pos++] = '3';
                //Store length of the following data
                String aLength = String.format("%02X", additionalTransData.length());
                commandBuffer[pos++] = (byte) aLength.charAt(0);
                commandBuffer[pos++] = (byte) aLength.charAt(1);
                System.arraycopy(additionalTransData.getBytes(charset), 0, commandBuffer, pos, additionalTransData.getBytes(charset).length);
            }

            //Store length info if extra length is present
            if (extraLength > 0) {
                //Convert length to HEX and insert into command
                String lenHex = Integer.toHexString(extraLength).toUpperCase();
                while (lenHex.length() < 4) {
                    lenHex = "0" + lenHex;
                }
                // Example: transData "ABC" and receipt "00001234": data ends at 81, C1 fills 85 to
                // 96, "000C" goes to 81 to 84 and commandLength becomes 97.
                Arrays.fill(commandBuffer, commandLength, commandLength + 4, (byte) 0x30);

                //Increment 3 and subtract x for each positin
                for (int i = 0; (i < 4) && (i < lenHex.length()); i++) {
                    commandBuffer[commandLength + 3 - i] = (byte) lenHex.charAt(3 - i);
                }
                commandLength += extraLength + 4;
            }
        } else {
            //Send data without any length info

            int transDataLength = 0;
            if ((transData != null)) {
                transDataLength = transData.length();
            }

            if (transDataLength > 0) {
                // Without the split layout transData follows the 62 fixed bytes directly, with no
                // length field.
                System.arraycopy(transData.getBytes(charset), 0, commandBuffer, 62, transDataLength);
                commandLength += transDataLength;
            }
        }

        //Insert message length for paypoint protocol
        if (protocol != PROTOCOL_SOFIE) {
            // Total length in decimal at indexes 3 to 6, e.g. 97 gives "0097"; Sofie commands do
            // not carry it.
            writeFourDigits(commandBuffer, 0x03, commandLength);
        }

        //Only transmit transData once (After the first transaction)
        if ((transData != null) && (transData.length() > 0)) {
            transData = null;
        }

        //Only transmit additinalTransData once (After the first transaction)
        if ((additionalTransData != null) && (additionalTransData.length() > 0)) {
            additionalTransData = null;
        }

        // With adminCode 0, the 'D' result of this transaction does not set offlineState.
        adminCode = 0;

        enqueueEvent(new SignalEvent(this, EVENT_SEND));
    }
    /**
     * Starts a administration dialog
     * @param administrativeCode The admin code to use
     * @throws TerminalInBankModeException
     * @throws ComNotInitialisedException
     * @throws TerminalInLocalModeException
     */
    final void startAdministration(int administrativeCode) throws TerminalInBankModeException, ComNotInitialisedException, TerminalInLocalModeException {
        // Caller-side checks; buildAdministrative then enters bank mode. Print-again turns off
        // receipt delivery with the result, and the prepare and transaction-data codes first wait
        // for a host session to end.
        if(!comReady) {
            clearAdminData();
            log(LOG_ERROR, "Starting amdinistration, com not inited");
            throw new ComNotInitialisedException("Starting administration");
        }
        if(bankMode) {
            clearAdminData();
            log(LOG_ERROR, "Starting administration in bank mode");
            throw new TerminalInBankModeException("Start administration");
        }

        //Do not send any receipt data
        if (administrativeCode == ADMIN_PRINT_AGAIN) {
            sendReceiptFlag = false;
        }

        if((administrativeCode == PayPoint.ADM_PREPARE_TRANS_PUR) || (administrativeCode == PayPoint.ADM_PREPARE_TRANS_OTHER) || (administrativeCode == ADMIN_TRANSACTION_DATA)) {
            waitForDisconnect();
        }

        buildAdministrative(administrativeCode);
    }
    /**
     * Passes the terminal data directly to POS in bank mode
     * @param type
     * @param transData The data to send directly to POS
     * @param pos The position in transData to start reading from
     * @param trLeng The number of bytes to send
     * @throws ComNotInitialisedException
     */
    final void sendTerminalData(int type, byte[] transData, int pos, int trLeng) throws ComNotInitialisedException {
        // Unlike the other request methods, this one neither checks nor changes bank mode before
        // posting the send.
        if(!comReady) {
            log(LOG_ERROR, "Starting terminal data sending, com not inited");
            throw new ComNotInitialisedException("Starting terminal data sending");
        }

        //Install command
        commandLength = new FrameBuilder(commandBuffer).buildFrame(type, transData, pos, trLeng);

        enqueueEvent(new SignalEvent(this, EVENT_SEND));
    }

    /**
     * Start a test message that keeps the terminal awake
     * @throws TerminalInBankModeException
     * @throws ComNotInitialisedException
     */
    final void startTestCom() throws TerminalInBankModeException, ComNotInitialisedException {
        // Sends the bare 51-byte payment header as a command in bank mode; the terminal's replies
        // then go through the normal result flow.
        if(!comReady) {
            log(LOG_ERROR, "Starting test com, com not inited");
            throw new ComNotInitialisedException("Starting test com");
        }
        //Checks/waits for bankmode
        if(bankMode) {
            log(LOG_ERROR, "Starting test com in bank mode");
            throw new TerminalInBankModeException("Start test com");
        }

        log(LOG_TRACE, "Building test trans, bank mode");
        setBankMode(true);

        fillPaymentHeader(commandBuffer);

        //Length of the header
        commandLength = 51;

        enqueueEvent(new SignalEvent(this, EVENT_SEND));

    }
    /**
     * Selects the cancel command in admin window
     * @throws TerminalInLocalModeException
     */
    final void cancelRequest() throws TerminalInLocalModeException {
        // Uninitialised or already pending requests return quietly, while a call outside bank mode
        // throws. It waits up to 100 × 10 ms for processReceived to clear waitingResponse and
        // gives up without sending if the previous message is still outstanding.
        if(!comReady) {
            clearAdminData();
            log(LOG_WARNING, "Cancelling, com not inited");
            return;
        } else if(cancelPending) {
            clearAdminData();
            log(LOG_WARNING, "Cancel sent before");
            return;
        } else if (!bankMode) {
            clearAdminData();
            log(LOG_ERROR, "Calling requestCancel in local mode");
            throw new TerminalInLocalModeException("Calling requestCancel in local mode");
        }

        //Cancel is send if last response is received
        int waitCount = 0;
        while (waitingResponse && (waitCount < 100)) {
            sleep(10);
            waitCount++;
        }

        if (waitingResponse) {
            clearAdminData();
            log(LOG_ERROR, "No response on previous request");
            return;
        }

        //After last transaction is finished
        cancelPending = true;

        // cancelPending keeps canSend from reporting the device as busy; EVENT_SEND still drops
        // the cancel unsent if bank mode has ended, a receipt has arrived or a host session is
        // active.
        buildAdministrative(ADMIN_CANCEL);
    }
    /**
     * Starts a confirm request
     * @throws ComNotInitialisedException
     * @throws TerminalInLocalModeException
     */
    final void confirmRequest() throws ComNotInitialisedException, TerminalInLocalModeException {
        if(!comReady) {
            clearAdminData();
            log(LOG_ERROR, "Confirm request, com not inited");
            throw new ComNotInitialisedException("Confirm request");
        } else if(confirmPending) {
            clearAdminData();
            log(LOG_WARNING, "Confirm sent before");
            return;
        } else if (!bankMode) {
            clearAdminData();
            log(LOG_ERROR, "Calling confirmRequest in local mode");
            throw new TerminalInLocalModeException("Calling confirmRequest in local mode");
        }
        // Like a cancel, the confirm is dropped in EVENT_SEND if bank mode has ended, a receipt
        // has arrived or a host session is active.
        confirmPending = true;

        buildAdministrative(ADMIN_CONFIRM);
    }
    /**
     * Sends the reset card data command
     * @throws ComNotInitialisedException
     * @throws TerminalInBankModeException
     */
    final void resetCardData() throws ComNotInitialisedException, TerminalInBankModeException {
        if(!comReady) {
            clearAdminData();
            log(LOG_ERROR, "Resetting card data, com not inited");
            throw new ComNotInitialisedException("Resetting card data");
        } else if (bankMode) {
            clearAdminData();
            log(LOG_ERROR, "Calling resetCardData in bank mode");
            throw new TerminalInBankModeException("Calling resetCardData in bank mode");
        }

        try {
            // Bank mode was checked to be off, and buildAdministrative throws only for a cancel
            // outside bank mode, so this catch never runs.
            buildAdministrative(ADMIN_RESET);
        } catch (TerminalInLocalModeException e) {
            //Exception impossible
        }
    }
    /**
     * Passes manually entered card data as a string to terminal
     * @param cardData The card data to send
     * @throws ComNotInitialisedException
     * @throws IllegalCardDataException
     */
    final void sendManualCardData(String cardData) throws ComNotInitialisedException, IllegalCardDataException {
        if (!comReady) {
            log(LOG_ERROR, "Sending manual card data, com not inited");
            throw new ComNotInitialisedException("Sending manual card data");
        }
        // Card data must be 1 to 29 characters, start with ';' and end with '?'; it is sent as 'R'
        // '@' and the data, without entering bank mode.
        if ((cardData.length() > 29) || (cardData.length() == 0)) {
            log(LOG_ERROR, "Illegal length of card data (max is 29 bytes): " + cardData.length());
            throw new IllegalCardDataException("Illegal length of card data: " + cardData.length());
        }

        byte[] data = cardData.getBytes(charset);
        if ((data[0] != ';') || (data[data.length - 1] != '?')) {
            log(LOG_ERROR, "Start or end sentinel missing (start: " + data[0] + ", end: " + data[data.length - 1] + ")");
            throw new IllegalCardDataException("Start or end sentinel missing");
        }

        log(LOG_TRACE, "Sending manual card data");
        clearCommand();
        commandBuffer[PAYMENT_TYPE] = 'R';
        commandBuffer[1] = '@';
        System.arraycopy(data, 0, commandBuffer, 2, data.length);
        commandLength = 2 + data.length;
        enqueueEvent(new SignalEvent(this, EVENT_SEND));
    }

    /**
     * Passes encrypted payment data to terminal
     * @param ticket The ticket/key string from server
     * @param encryptedData The encrypted data
     * @throws ComNotInitialisedException
     * @throws IllegalEncryptedDataException
     */
    final void sendEncryptedPaymentData(String ticket, byte[] encryptedData) throws ComNotInitialisedException, IllegalEncryptedDataException {
        if (!comReady) {
            log(LOG_ERROR, "Sending encrypted payment data, com not inited");
            throw new ComNotInitialisedException("Sending encrypted payment data");
        }
        byte[] ticketBytes = ticket.getBytes(charset);
        if ((ticketBytes.length == 0) || (encryptedData.length == 0)) {
            log(LOG_ERROR, "sendEncryptedPaymentData: Illegal length of parameter. Ticket length: " + ticketBytes.length + " EncryptedData length: " + encryptedData.length);
            throw new IllegalEncryptedDataException("Illegal length of parameter. Ticket length: " + ticketBytes.length + " EncryptedData length: " + encryptedData.length);
        }
        // Ticket and data together may be at most 800 bytes; e.g. a 30-byte ticket and 500 bytes
        // of data build 2 + 1 + 1 + 30 + 1 + 3 + 500 = 538 bytes.
        if ((ticketBytes.length + encryptedData.length) > 800) {
            log(LOG_ERROR, "Total length of parameters exceeds maximum: " + (ticketBytes.length + encryptedData.length) + "(max is 800" + " bytes");
            throw new IllegalEncryptedDataException("Total length of parameters exceeds maximum: " + (ticketBytes.length + encryptedData.length));
        }

        clearCommand();
        commandBuffer[PAYMENT_TYPE] = 'R';
        commandBuffer[1] = 'A';

        // Each part is a one-byte tag (0xC1 ticket, 0xC2 data), a BER length and the bytes.
        int pos = 2;
        // Store "encryption ticket or key" tag
        commandBuffer[pos++] = (byte) 0xC1;
        // Store "encryption ticket or key" content length
        pos += writeLengthField(ticketBytes.length, commandBuffer, pos);
        System.arraycopy(ticketBytes, 0, commandBuffer, pos, ticketBytes.length);
        pos += ticketBytes.length;

        commandBuffer[pos++] = (byte) 0xC2;
        pos += writeLengthField(encryptedData.length, commandBuffer, pos);
        System.arraycopy(encryptedData, 0, commandBuffer, pos, encryptedData.length);
        pos += encryptedData.length;
        commandLength = pos;
        enqueueEvent(new SignalEvent(this, EVENT_SEND));
    }
    /**
     * Makes a BER-TLV length field
     *
     * @param length
     *            length to write
     * @param buffer
     *            buffer to write length field into
     * @param offset
     *            offset within buffer to write length field
     *
     * @return number of bytes in length field
     */
    private int writeLengthField(int length, byte[] buffer, int offset) {
        int lenBytes;
        // Below 128 the length is one byte; otherwise 0x80 plus the count of following bytes, then
        // the length high byte first: 100 gives 0x64, 200 gives 0x81 0xC8 and 500 gives 0x82 0x01
        // 0xF4.
        if (length < 0x80) {
            lenBytes = 1;
        } else if (length < 0x100) {
            lenBytes = 2;
        } else if (length < 0x10000) {
            lenBytes = 3;
        } else if (length < 0x1000000) {
            lenBytes = 4;
        } else {
            lenBytes = 5;
        }
        if (lenBytes == 1) {
            buffer[offset] = (byte) length;
        } else {
                int lenLen = lenBytes - 1;
                buffer[offset++] = (byte) (0x80 | lenLen);
                for (int i = 0; i < lenLen; i++) {
                    buffer[offset++] = (byte) (length >>> (8 * (lenLen - i - 1)));
                }
            }
        return lenBytes;
    }
    /**
     * Sets the ECR ID field
     * @param id ECR ID field
     * @throws ComNotInitialisedException
     * @throws TerminalInBankModeException
     */
    final void setEcrId(String id) throws ComNotInitialisedException, TerminalInBankModeException {
        if(!comReady) {
            log(LOG_ERROR, "Setting Ecr id, com not inited");
            throw new ComNotInitialisedException("Setting Ecr id");
        } else if (bankMode) {
            log(LOG_ERROR, "Setting Ecr id in bank mode");
            throw new TerminalInBankModeException("Setting Ecr id");
        }

        // null becomes "0000"; shorter ids are zero-padded on the left ("12" gives "0012") and
        // longer ones keep their first four bytes. The id stays until changed or the session is
        // reset.
        if(id == null) {
            id = "0000";
        }
        while (id.length() < 4) {
            id = "0" + id;
        }
        byte[] idbuffer = id.getBytes(charset);
        int pos = (idbuffer.length < 4) ? 4 - idbuffer.length : 0;
        clearEcrId();
        System.arraycopy(idbuffer, 0, ecrId, pos, 4);
    }

    /**
     * Set the Cashier ID field. The setting has endurance until changed
     * @param id The cashiarId field
     * @throws ComNotInitialisedException
     * @throws TerminalInBankModeException
     */
    final void setCashierId(String id) throws ComNotInitialisedException, TerminalInBankModeException {
        if(!comReady) {
            log(LOG_ERROR, "Setting Cashier id, com not inited");
            throw new ComNotInitialisedException("Setting Cashier id");
        } else if (bankMode) {
            log(LOG_ERROR, "Setting Cashier id in bank mode");
            throw new TerminalInBankModeException("Setting Cashier id");
        }

        // null becomes "000000"; shorter ids are zero-padded ("123" gives "000123") and longer
        // ones keep their first six bytes.
        if(id == null) {
            id = "000000";
        }
        while (id.length() < 6) {
            id = "0" + id;
        }
        byte[] idbuffer = id.getBytes(charset);
        int pos = (idbuffer.length < 6) ? 6 - idbuffer.length : 0;
        clearCashierId();
        System.arraycopy(idbuffer, 0, cashierId, pos, 6);
    }
    /**
     * Sets the Receipt number field
     * @param number The receiptNumber field
     * @throws ComNotInitialisedException
     * @throws TerminalInBankModeException
     * @throws IllegalInputFormatException
     */
    final void setReceiptNumber(String number) throws ComNotInitialisedException, TerminalInBankModeException, IllegalInputFormatException {
        if(!comReady) {
            log(LOG_ERROR, "Setting Receipt number, com not inited");
            throw new ComNotInitialisedException("Setting Receipt number");
        } else if (bankMode) {
            log(LOG_ERROR, "Setting Receipt number in bank mode");
            throw new TerminalInBankModeException("Setting Receipt number");
        }

        // Up to eight digits, padded on the left: "1234" gives "00001234"; any non-digit is
        // rejected after padding.
        if (number == null) {
            log(LOG_ERROR, "Receipt number is null");
            throw new IllegalInputFormatException("Receipt number is null");
        } else if (number.length() > 8) {
            log(LOG_ERROR, "Receipt number too long: " + number.length());
            throw new IllegalInputFormatException("Receipt number too long: " + number.length());
        }

        //Pad with zeroes to the left
        while (number.length() < 8) {
            number = "0" + number;
        }

        //Checks if all characters are digits
        for (int i = 0; i < number.length(); i++) {
            if (!Character.isDigit(number.charAt(i))) {
                log(LOG_ERROR, "Erroneous receipt number: " + number);
                throw new IllegalInputFormatException("Erroneous receipt number: " + number);
            }
        }

        receiptNumber = number;
    }
    /**
     * Sets the ECR transaction id, sent once with the next transaction
     * @param id The transaction id field
     * @throws ComNotInitialisedException
     * @throws TerminalInBankModeException
     * @throws IllegalInputFormatException
     */
    final void setEcrTransactionId(int id) throws ComNotInitialisedException, TerminalInBankModeException, IllegalInputFormatException {
        if(!comReady) {
            log(LOG_ERROR, "Setting transaction id, com not inited");
            throw new ComNotInitialisedException("Setting transaction id");
        } else if (bankMode) {
            log(LOG_ERROR, "Setting Receipt number in bank mode");
            throw new TerminalInBankModeException("Setting Receipt number");
        }

        if ((id < 0) || (id > 255)) {
            log(LOG_ERROR, "Erroneous ECR transaction id: " + ecrTransactionId);
            throw new IllegalInputFormatException("Erroneous ECR transaction id: " + ecrTransactionId);
        }
        // Stored as three digits: 7 gives "007" and 255 stays "255".
        ecrTransactionId = Integer.toString(id);

        //Pad with zeroes to the left
        while (ecrTransactionId.length() < 3) {
            ecrTransactionId = "0" + ecrTransactionId;
        }
    }
    /**
     * Set the language to use in the POS display. The setting has endurance until changed
     * @param language The language to set
     * @throws ComNotInitialisedException
     * @throws TerminalInBankModeException
     */
    final void setLanguage(int language) throws ComNotInitialisedException, TerminalInBankModeException {
        if(!comReady) {
            log(LOG_ERROR, "Setting language, com not inited");
            throw new ComNotInitialisedException("Setting language");
        } else if (bankMode) {
            log(LOG_ERROR, "Setting language in bank mode");
            throw new TerminalInBankModeException("Setting language");
        }

        // Values outside 0 to 5 are ignored without an error, keeping the current language.
        if((language < 0) || (language > 5)) {
            //Language is not changed if the value is outside interval
            return;
        }
        this.language = language;
    }
    /**
     * Sets additional transaction data
     * @param transData The additional transaction data
     * @param adminType The type of transaction data
     * @throws ComNotInitialisedException
     * @throws TerminalInBankModeException
     * @throws IllegalInputFormatException
     */
    final void setTransactionData(String transData, int adminType) throws ComNotInitialisedException, TerminalInBankModeException, IllegalInputFormatException {
        if(!comReady) {
            log(LOG_ERROR, "Setting transaction data, com not inited");
            throw new ComNotInitialisedException("Setting transaction data");
        } else if (bankMode) {
            log(LOG_ERROR, "Setting transaction data in bank mode");
            throw new TerminalInBankModeException("Setting transaction data");
        }

        int count = 0;
        int charCode;
        // Accepts characters 32 to 127 up to the first NUL; any other character throws after
        // clearing all stored transaction data and the bax number. "AB\0CD" stores "AB", and an
        // empty result stores nothing, keeping an earlier value.
        if (adminType == TRANS_DATA_ADDITIONAL) {
            // ---------------------------------------
            // Additional transdata
            // --------------------------------------
            while ((count < transData.length()) && ((charCode = 0xFF & transData.charAt(count)) != 0)) {
                //Checks for illegal characters
                if (!((charCode < 32) || (charCode > 127))) {
                    count++;
                    continue;
                }

                clearTransData();
                log(LOG_ERROR, "Illegal additional transaction data");
                throw new IllegalInputFormatException("Illegal additional transaction data");
            }

            if (count > 0) {
                additionalTransData = transData.substring(0, count);
                log(LOG_TRACE, "TransData: " + additionalTransData);
            }
        } else {
            // ---------------------------------------
            // Orig transdata
            // --------------------------------------
            while ((count < transData.length()) && ((charCode = 0xFF & transData.charAt(count)) != 0)) {
                //Checks for illegal characters
                if (!((charCode < 32) || (charCode > 127))) {
                    count++;
                    continue;
                }

                clearTransData();
                log(LOG_ERROR, "Illegal additional transaction data");
                throw new IllegalInputFormatException("Illegal additional transaction data");
            }

            if (count > 0) {
                this.transData = transData.substring(0, count);
                log(LOG_TRACE, "TransData: " + this.transData);
            }
        }
    }
    /**
     * Sets additional admin data
     * @param admData The additional administrative data
     * @param adminType The type of admin data
     * @throws ComNotInitialisedException
     * @throws TerminalInBankModeException
     * @throws IllegalInputFormatException
     */
    final void setAdminData(String admData, int adminType) throws ComNotInitialisedException, TerminalInBankModeException, IllegalInputFormatException {
        if(!comReady) {
            log(LOG_ERROR, "Setting admin data, com not inited");
            throw new ComNotInitialisedException("Setting admin data");
        } else if (bankMode) {
            log(LOG_ERROR, "Setting admin data in bank mode");
            throw new TerminalInBankModeException("Setting admin data");
        }

        // Token and VAS data are only encoded; print data must be 1 to 1500 characters and gets a
        // form feed appended when it does not end with one, so at most 1501 bytes go out as tag
        // C4.
        switch (adminType) {
        case ADM_DATA_TOKEN:
            log(LOG_TRACE, "ADM_DATA_TOKEN: " + admData);
            try {
                encoder.reset();
                // The encoder reports characters outside ISO-8859-1 by throwing, which becomes
                // IllegalInputFormatException.
                this.tokenData = encoder.encode(CharBuffer.wrap(admData.toCharArray())).array();
            } catch (UnmappableCharacterException e) {
                log(LOG_ERROR, "Unable to encode token data. Exception: " + e.getMessage() + " Data: " + admData);
                throw new IllegalInputFormatException("Unable to encode token data: " + e.getMessage());
            } catch (CharacterCodingException e) {
                log(LOG_ERROR, "Unable to encode token data. Exception: " + e.getMessage() + " Data: " + admData);
                throw new IllegalInputFormatException("Unable to encode token data: " + e.getMessage());
            }
            break;
        case ADM_DATA_PRINT:
            if ((admData == null) || (admData.length() == 0) || (admData.length() > 1500)) {
                log(LOG_ERROR, "Print data not present or too long");
                throw new IllegalInputFormatException("Print data not present or too long");
            }
            log(LOG_TRACE, "ADM_DATA_PRINT: " + admData);
            // store end char
            if (admData.charAt(admData.length() - 1) != '\f') {
                admData += '\f';
            }
            try {
                encoder.reset();
                this.printData = encoder.encode(CharBuffer.wrap(admData.toCharArray())).array();
            } catch (UnmappableCharacterException e) {
                log(LOG_ERROR, "Unable to encode print data: " + e.getMessage() + " Data: " + admData);
                throw new IllegalInputFormatException("Unable to encode print data: " + e.getMessage());
            } catch (CharacterCodingException e) {
                log(LOG_ERROR, "Unable to encode print data " + e.getMessage() + " Data: " + admData);
                throw new IllegalInputFormatException("Unable to encode print data: " + e.getMessage());
            }
            break;
        case ADM_DATA_VAS:
            log(LOG_TRACE, "ADM_DATA_VAS: " + admData);
            try {
                encoder.reset();
                this.vasData = encoder.encode(CharBuffer.wrap(admData.toCharArray())).array();
            } catch (UnmappableCharacterException e) {
                log(LOG_ERROR, "Unable to encode token data. Exception: " + e.getMessage() + " Data: " + admData);
                throw new IllegalInputFormatException("Unable to encode token data: " + e.getMessage());
            } catch (CharacterCodingException e) {
                log(LOG_ERROR, "Unable to encode token data. Exception: " + e.getMessage() + " Data: " + admData);
                throw new IllegalInputFormatException("Unable to encode token data: " + e.getMessage());
            }
            break;
        default:
            log(LOG_ERROR, "Unknown additional admin data type");
            throw new IllegalInputFormatException("Unknown additional admin data type");
        }
    }

    /**
     * Puts the received message from internet to the ethernet receive buffer
     * @param data The data from the ethernet stream
     * @param tempLength The data length
     * @param error The error code, if any
     * @param offset Not used
     */
    final void storeEthernetMessage(byte[] data, int tempLength, int error, int offset) {
        //Only check buffer in synchronised mode
        synchronized(ethLock) {
            // A non-zero error becomes the five-byte message 'u', error high byte, error low byte,
            // 0, 0; for ethernet the worker treats it as a failed send, while on the serial
            // protocols it is relayed to the terminal like host data.
            if (error != 0) {
                //Copy error message
                ethLength = 5;
                ethReceiveBuffer[0] = 'u';
                ethReceiveBuffer[1] = (byte) (0xFF & error >> 8);
                ethReceiveBuffer[2] = (byte) (0xFF & error);
                ethReceiveBuffer[3] = 0;
                ethReceiveBuffer[4] = 0;
            } else {
                // Data longer than the buffer is cut to MAX_BUFFER bytes, and a negative length
                // stores nothing.
                int copyLength = Math.max(0, Math.min(tempLength, Math.min(data.length, ethReceiveBuffer.length)));
                System.arraycopy(data, 0, ethReceiveBuffer, 0, copyLength);
                ethLength = copyLength;
            }
        }
        // Posted after the lock is released; the worker takes the lock again before reading.
        enqueueEvent(new SignalEvent(this, EVENT_HOSTRESPONSE));
    }

    /**
     * Entering bank mode may sleep on the calling thread: 400 ms after recent card info, a wait
     * for an offline host message, or the 400 or 700 ms gap after the last local mode, also
     * waiting out a frame still awaiting ACK.
     */
    private void setBankMode(boolean b) {
        long time = System.currentTimeMillis();

        bankMode = b;
        if(!b) {
            // Leaving records the time from which the next gap is measured.
            lastLocalModeTime = time;
        } else {
            time = System.currentTimeMillis();
            long localTime = time - lastLocalModeTime;
            long cardInfoTime = time - lastCardInfoTime;
            if(cardInfoTime < 500) {
                log(LOG_TRACE, "Sleep after card info");
                sleep(400);
            }

            //Wait for offline transaction to complete
            if((localTime < 2000) && (offlineState == 2) && (listener != null) && (protocol != PROTOCOL_ETHERNET)) {
                // With offline state 2 within 2 s of local mode it polls up to 400 × 10 ms for a
                // 'q' message to clear it, then pauses 50 ms and waits for the host session to
                // end.
                log(LOG_TRACE, "Waiting for offline sending");
                int i=0;
                while ((offlineState == 2) && (i < 400)) {
                    sleep(10);
                    i++;
                }
                sleep(50);
                log(LOG_TRACE, "After waiting for offline sending: " + i);
                waitForDisconnect();
                log(LOG_TRACE, "End sleep before bankmode");
            } else {
                //Wait for 700 after paysplit, otherwise 400
                long waitTime = (offlineState == 1)?BANK_MODE_DELAY_SPLIT:BANK_MODE_DELAY;
                // Example: local mode ended 150 ms ago with offlineState 0, so waitTime is 400 and
                // the full 400 ms is slept, not just the remaining 250; an unacknowledged frame
                // first adds up to 4 s of polling.
                if ((localTime < waitTime) || (sendState == STATE_ACK)) {
                    log(LOG_TRACE, "Sleep before bankmode: " + waitTime);
                    if (sendState == STATE_ACK) {
                        log(LOG_TRACE, "Waiting for ACK, keep sleeping");
                        for (int i = 0; (sendState == STATE_ACK) && (i < 400); i++) {
                            sleep(10);
                        }
                        sleep(10);
                    }
                    sleep(waitTime);
                    waitForDisconnect();
                    log(LOG_TRACE, "End sleep before bankmode");
                }
            }
            // Every entry into bank mode resets offlineState.
            offlineState = 0;
        }

        if (b) {
            //Waiting for response on transaction
            waitingResponse = true;
        } else {
            // A deferred send is dropped on leaving bank mode, so resignal posts nothing after the
            // exchange has ended.
            resignalPending = false;
        }
    }

    final boolean isBankMode() {
        return bankMode;
    }

    final boolean isComReady() {
        return comReady;
    }

    final int getProtocol() {
        return protocol;
    }

    final void setRetrySeconds(int retrySecondsTemp) {
        // Clamped to 1 to 10 seconds: 0 gives 1 and 15 gives 10.
        if (retrySecondsTemp <= 0) {
            retrySecondsTemp = 1;
        } else if (retrySecondsTemp > 10) {
            retrySecondsTemp = 10;
        }
        retrySeconds = retrySecondsTemp;
    }
    /**
     * Getter for the retrySeconds property
     *
     * @return the retry timeout in seconds
     */
    private int getRetrySeconds() {
        // Falls back to 1 only when the stored value is outside 0 to 10.
        if ((retrySeconds < 0) || (retrySeconds > 10)) {
            retrySeconds = 1;
        }
        return retrySeconds;
    }

    final void setOpenRetries(int openRetriesTemp) {
        // At least one reopen attempt is always made when a port is known.
        if (openRetriesTemp <= 0) {
            openRetriesTemp = 1;
        }
        openRetries = openRetriesTemp;
    }

    private void resignal() {
        // Posts the send that canSend deferred while a frame awaited ACK; called after an ACK or
        // after giving up on a frame.
        if (resignalPending) {
            resignalPending = false;
            enqueueEvent(new SignalEvent(this, EVENT_SEND));
            log(LOG_INFO, "Resignaling");
        }
    }

    private boolean canSend() {
        // A resend always passes. A new send is deferred while a frame awaits ACK, and
        // resignalPending sends it later. On the serial protocols an active host session blocks
        // sending unless a cancel or confirm is pending, and in bank mode the caller then gets
        // EDEVICE_BUSY.
        if (!resending) {
            if (sendState == STATE_ACK) {
                //Wait for current send to complete
                resignalPending = true;
                log(LOG_INFO, "Set resignaling");
                return false;
            } else if (protocol != PROTOCOL_ETHERNET) {
                if ((listener != null) && listener.isActive() && !cancelPending && !confirmPending) {

                    if (bankMode) {
                        //Send no response
                        sendLocalResponse(EDEVICE_BUSY);
                    }

                    //Send while other connect is active
                    log(LOG_ERROR, "Send while connected");
                    return false;
                }
            }
        }
        return true;
    }

    // ////////////////////////////////////////////////////////////////////////
    // ///////////////////// MAIN LOOP ///////////////////// //////////////
    // ////////////////////////////////////////////////////////////////////////
    @Override
    public final void run() {
        // The worker handles one event at a time until EVENT_EXIT_THREAD; comReady is cleared when
        // the loop ends.
        running = true;
        while (running) {
            SignalEvent event = takeEvent();
            switch (event.getEventType()) {
            case EVENT_EXIT_THREAD:
                //EVENT: Exit thread
                log(LOG_TRACE, "Exit thread event");
                running = false;
                break;
            case EVENT_HARDWARE_DATA_AVAIL:
                //EVENT: Data ready to be read
                log(LOG_TRACE, "Read event");
                // Reads up to MAX_BUFFER bytes; a frame split over several reads is continued
                // because the parser keeps its state between calls.
                readLength = serialDriver.read(readBuffer, 0, MAX_BUFFER);

                if (readLength > 0) {
                    // Only logs when the read looks like part of a frame (a lone start byte, or a
                    // final byte that is not ETX); the bytes are processed the same way either
                    // way.
                    if ((readLength > 0) && ((readLength == 1) && (((protocol == PROTOCOL_STANDARD) && (readBuffer[0] == STX)) || ((protocol == PROTOCOL_SOFIE) && (readBuffer[0] == DLE)))
                                             || (readLength > 1) && (((protocol == PROTOCOL_STANDARD) && (readBuffer[readLength - 1] != ETX)) || ((protocol == PROTOCOL_SOFIE) && (readBuffer[readLength - 2] != ETX))))) {
                        log(LOG_TRACE, "Split msg: " + readLength);
                    }
                    processReadBuffer();
                }
                break;
            case EVENT_SEND:
                log(LOG_TRACE, resending ? "Send event (resend)" : "Send event");
                if (!canSend()) {
                    //Not able to send until last message is processed or sent
                    break;
                }

                //Clear pending timeout, it has completed
                cancelTimer(TIMER_KEEPALIVE);

                // Checks that this is a resend
                if (!resending) {

                    // A new send moves commandBuffer into pendingCommand and clears commandBuffer,
                    // so callers can build the next command while this one awaits ACK; a resend
                    // keeps pendingCommand and outLength.
                    if (commandBuffer[0] == 0) {
                        log(LOG_ERROR, "Send event without data");
                        break;
                    }
                    //Moves command to pending
                    System.arraycopy(commandBuffer, 0, pendingCommand, 0, commandBuffer.length);
                    outLength = commandLength;

                    //Allows new message to be built while sending
                    clearCommand();
                } else if (commandLength != 0) {
                    log(LOG_ERROR, "Resignal and new command at the same time");
                }

                // A pending cancel or confirm is dropped unsent when bank mode has ended or
                // receipt text has arrived.
                if (cancelPending || confirmPending) {
                    if (!bankMode || (printText != null)) {
                        if (cancelPending) {
                            cancelPending = false;
                            if (!bankMode) {
                                log(LOG_INFO, "Cancel in localmode");
                            } else {
                                log(LOG_INFO, "Cancel after print received");
                            }
                        }
                        if (confirmPending) {
                            confirmPending = false;
                            if (!bankMode) {
                                log(LOG_INFO, "Confirm in localmode");
                            } else {
                                log(LOG_INFO, "Confirm after print received");
                            }
                        }
                        //The pending cancel/confirm is not sent
                        break;
                    }
                }

                // During a host session on the serial protocols nothing is sent: a pending cancel
                // or confirm is just cleared, and any other command gets EDEVICE_BUSY.
                if ((listener != null) && listener.isActive() && (protocol != PROTOCOL_ETHERNET)) {

                    if (cancelPending || confirmPending) {
                        if (cancelPending) {
                            cancelPending = false;
                            log(LOG_INFO, "Cancel ignored");
                        }
                        if (confirmPending) {
                            confirmPending = false;
                            log(LOG_INFO, "Confirm ignored");
                        }
                    } else {
                        //Do not send message while connected
                        sendLocalResponse(EDEVICE_BUSY);
                    }
                } else {
                    // The first response timeout covers the write as well (retrySeconds + 1 s);
                    // EVENT_MESSAGE_SENT restarts it with retrySeconds from the end of
                    // transmission.
                    sendMessage(pendingCommand, outLength, true);

                    if (sendState == STATE_ACK) {
                        //Start resend timer
                        startTimer(TIMER_RESPONSE, getRetrySeconds() * 1000 + 1000);
                    }
                }
                break;
            case EVENT_HOSTRESPONSE:
                log(LOG_TRACE, "Host reponse event");
                // For ethernet the host data is the terminal's reply, parsed here; on the serial
                // protocols it is host data to forward to the terminal.
                cancelTimer(TIMER_KEEPALIVE);
                //Only check buffer in synchronised mode
                synchronized (ethLock) {
                    if (protocol == PROTOCOL_ETHERNET) {
                        //Response provided by host
                        clearPendingCommand();

                        // 'u' marks an error stored by storeEthernetMessage; it becomes
                        // ESEND_FAILED only in bank mode.
                        if (ethReceiveBuffer[0] == 'u') {
                            if (bankMode) {
                                sendLocalResponse(ESEND_FAILED);
                            }
                        } else {

                            transactionSent = false;
                            log(LOG_TRACE, "Received msg via eth (" + ethLength + ")");

                            // The message starts at index 6 with the type there and sub codes at 7
                            // and 8.
                            int type = 0xFF & ethReceiveBuffer[6];
                            if ((type == 'q') || ((type == 'I') && ((0xFF & ethReceiveBuffer[7]) == '3') && ((0xFF & ethReceiveBuffer[8]) == '0'))) {
                                    if (type == 'q') {
                                        log(LOG_TRACE, "Host request");
                                    } else {
                                        log(LOG_TRACE, "Card info");
                                    }
                            } else {
                                log(LOG_TRACE, "Msg: " + toPrintable(ethReceiveBuffer, ethLength));
                            }

                            if (ethLength >= 7) {
                                int copied = Math.min(ethLength - 7, receiveBuffer.length);
                                System.arraycopy(ethReceiveBuffer, 6, receiveBuffer, 0, copied);
                                int len1 = 0xFF00 & (ethReceiveBuffer[1]<<8);
                                int len2 = 0xFF & ethReceiveBuffer[2];
                                // The length in bytes 1 and 2 minus 4 must be positive and fit in
                                // the ethLength - 7 bytes copied; e.g. 0x00 0x0C gives 8, which
                                // needs ethLength of at least 15.
                                receivedLength = (len1 + len2) - 4;
                                if ((receivedLength > 0) && (receivedLength <= copied)) {
                                    processReceived();
                                } else {
                                    log(LOG_WARNING, "Inconsistent msg length via eth (" + receivedLength + ", " + copied + ")");
                                }
                            }
                            receivedLength = 0;
                        }
                    } else {
                        // Relayed to the terminal with logIfSent false, so it also waits for ACK
                        // and a NACK or timeout retries it through EVENT_HOSTRESPONSE.
                        log(LOG_TRACE, "Message to terminal");
                        //Forward to terminal
                        sendMessage(ethReceiveBuffer, ethLength, false);
                    }
                }
                break;
            case EVENT_MESSAGE_SENT:
                log(LOG_TRACE, "Message sent event");
                // After a Sofie frame was ACKed, the EOT wait starts here and lasts 2 s; on expiry
                // the frame is processed without its EOT.
                if (sendState == STATE_ACK) {
                    //Timeout metrics start from time of completed sending
                    startTimer(TIMER_RESPONSE, getRetrySeconds() * 1000);
                } else if(sendState == STATE_EOT) {
                    //Await eot for 2 seconds
                    startTimer(TIMER_RESPONSE, 2000);
                }
                break;
            case EVENT_ACTIVITY_TIMEOUT:
                log(LOG_TRACE, "No activity timeout event");
                // The 60 s limit expired in bank mode: a partly received frame is logged and the
                // caller gets ENO_CONNECTION.
                if (bankMode) {
                    if (receivedLength != 0) {
                        log(LOG_WARNING, "Partly received msg (" + receivedLength + "): " + toPrintable(receiveBuffer, receivedLength));
                    }
                    sendLocalResponse(ENO_CONNECTION);
                } else {
                    log(LOG_WARNING, "Not in bankmode");
                }
                break;
            case EVENT_TIMEOUT:
                // A timeout in STATE_ACK follows the same retry rules as a NACK, up to
                // MAX_RETRIES, then gives up with ESEND_FAILED if reportOnFail; in STATE_EOT the
                // frame is processed without its EOT.
                log(LOG_TRACE, "Timeout event");
                /*
                 * Check if response on sent message
                 */
                if (sendState == STATE_ACK) {
                    //Clean up
                    cancelTimer(TIMER_KEEPALIVE);
                    //Attempt to send message again if retries not exceeded
                    if (retryCount < MAX_RETRIES) {
                        retryCount += 1;

                        //Checks that the listener has been created and is active
                        if ((listener != null) && (listener.isActive())) {
                            //Retry get data
                            enqueueEvent(new SignalEvent(this, EVENT_HOSTRESPONSE));
                        } else {
                            resending = true;
                            enqueueEvent(new SignalEvent(this, EVENT_SEND));
                        }

                        log(LOG_INFO, "Send retry (" + retryCount + ")");

                    } else {
                        //FAILURE - No 'ACK' received
                        log(LOG_ERROR, "Send failed");

                        //Reports failure directly
                        if (reportOnFail) {
                            sendLocalResponse(ESEND_FAILED);
                        }
                        sendState = STATE_INITIAL;
                        retryCount = 0;
                        clearPendingCommand();

                        resignal();
                    }
                } else if (sendState == STATE_EOT) {
                    log(LOG_WARNING, "Timeout while waiting for EOT");
                    sendState = STATE_INITIAL;
                    processReceived();
                    resetProtocolState();
                }
                break;
            case EVENT_HARDWARE_REMOVED:
                log(LOG_TRACE, "Serial removed event");
                // reopenCom blocks the worker for at least 5 s; a failure in bank mode ends the
                // exchange with ECABLE_ERROR.
                if (reopenCom(openRetries)) {
                    notifyUser("PAYPOINT COM OK");
                    comReady = true;
                } else {
                    notifyUser("PAYPOINT COM FAILED");
                    if (bankMode) {
                        sendLocalResponse(ECABLE_ERROR);
                    }
                    comReady = false;
                }
                break;
            case EVENT_HARDWARE_ADDED:
                log(LOG_TRACE, "Serial added event");
                //ComPort added, try to reopen until success
                if (reopenCom(openRetries)) {
                    notifyUser("PAYPOINT COM OK");
                    comReady = true;
                } else {
                    notifyUser("PAYPOINT COM FAILED");
                    comReady = false;
                }
                break;
            default:
                //ERROR: Unknown event (Wrong program logic)

                break;
            }
        }
        comReady = false;
    }

    /**
     * Reopens com.
     */
    private boolean reopenCom(int retries) {
        // Closes the port, reloads the driver, waits 5 s and then tries to open the settings from
        // initCom up to retries times; it returns false without trying if initCom never opened a
        // serial port.
        boolean ok = false;
        serialDriver.close();

        notifyUser("RELOADING DRIVER");
        serialDriver.reloadDriver();
        sleep(5000);

        if (serialPort != null) {
            log(LOG_ERROR, "Reinit starts");
            for (int reopenCount = 0; !ok && (reopenCount < retries); reopenCount++) {
                // The pause before attempt n (counting from 0) is 300 × n ms, so six attempts
                // sleep 0 + 300 + 600 + 900 + 1200 + 1500 = 4500 ms in total.
                sleep(300 * reopenCount);
                try {
                    notifyUser("REOPENING COM " + (reopenCount + 1));
                    if (serialDriver.open(serialPort)) {
                        ok = true;
                        log(LOG_INFO, "Reinit of com successful");
                    } else {
                        log(LOG_ERROR, "Reinit of com failed" + (reopenCount + 1));
                    }
                } catch (Exception e) {
                    log(LOG_ERROR, "Reinit of com failed " + (reopenCount + 1), e);
                }
            }
        }
        return ok;
    }

    /**
     * Sets the dataFlag, marking the payment header with 'B' for the paypoint protocol
     */
    public final void enableDataFlag(boolean dataFlagTemp) {
        dataFlag = dataFlagTemp;
    }

    public final void setBaxNumber(String baxNumberTemp) {
        // Exactly six characters, since the value is copied over the six-byte cashier id field at
        // indexes 11 to 16.
        if (baxNumberTemp.length() != 6) {
            throw new IllegalArgumentException("The baxNumber must be exactly 6 characters");
        }

        // Kept until a transaction with enableBaxNumber(true) uses it, a transaction request is
        // rejected, or the session is reset.
        baxNumber = baxNumberTemp;
    }

    public final void enableBaxNumber(boolean useBaxNumberTemp) {
        useBaxNumber = useBaxNumberTemp;
    }

    public final void startVas(String vasId, String vasName, int vasCmd, int vasFlags, int vasDataType, byte[] vasPayload) throws ComNotInitialisedException, TerminalInBankModeException, IllegalInputFormatException {
        // The id must be 1 to 36 characters and the name 1 to 16; a payload of 1 to 3800 bytes is
        // required only when the data type is not VAS_DATATYPE_NONE.
        if(!comReady) {
            log(LOG_ERROR, "Starting VAS dialog, com not inited");
            throw new ComNotInitialisedException("Starting VAS dialog");
        }
        //Checks/waits for bankmode
        if(bankMode) {
            log(LOG_ERROR, "Starting test com in bank mode");
            throw new TerminalInBankModeException("Starting VAS dialog");
        }

        if ((vasId == null) || (vasId.length() == 0) || (vasName == null) || (vasName.length() == 0)
            || ((vasDataType != VAS_DATATYPE_NONE) && ((vasPayload == null) || (vasPayload.length == 0)))) {
            log(LOG_ERROR, "startVAS parameter empty or missing");
            throw new IllegalInputFormatException("startVAS parameter empty or missing");
        }
        if ((vasId.length() > 36) || (vasName.length() > 16) || ((vasDataType != VAS_DATATYPE_NONE) && (vasPayload.length > 3800))) {
            log(LOG_ERROR, "startVAS parameter too long");
            throw new IllegalInputFormatException("startVAS parameter too long");
        }

        log(LOG_TRACE, "startVAS(vasId=" + vasId + ", vasName=" + vasName + ", vasCmd=0x" + Integer.toHexString(vasCmd)
            + ", vasFlags=0x" + Integer.toHexString(vasFlags) + ", vasDataType=0x" + Integer.toHexString(vasDataType)
            + ", vasData" + ((vasPayload != null) ? " length=" + vasPayload.length : "=null") + ")");

        try {
            encoder.reset();
            // Encoding rejects characters outside ISO-8859-1; buildAdministrative then writes and
            // clears these fields.
            vasIdBytes = encoder.encode(CharBuffer.wrap(vasId.toCharArray())).array();
            vasNameBytes = encoder.encode(CharBuffer.wrap(vasName.toCharArray())).array();

            this.vasCmd = vasCmd;
            this.vasFlags = vasFlags;
            this.vasDataType = vasDataType;
            if (vasDataType != VAS_DATATYPE_NONE) {
                // With VAS_DATATYPE_NONE the payload is not stored, so no CB field is written.
                this.vasPayload = vasPayload;
            }
        } catch (UnmappableCharacterException e) {
            log(LOG_ERROR, "Unable to encode vas parameters: " + e.getMessage());
            throw new IllegalInputFormatException("Unable to encode vas parameters: " + e.getMessage());
        } catch (CharacterCodingException e) {
            log(LOG_ERROR, "Unable to encode vas parameters: " + e.getMessage());
            throw new IllegalInputFormatException("Unable to encode vas parameters: " + e.getMessage());
        }

        try {
            // Bank mode was checked to be off and buildAdministrative throws only for a cancel, so
            // this catch never runs; the build itself enters bank mode.
            buildAdministrative(ADMIN_VAS);
        } catch (TerminalInLocalModeException e) {
            //Exception impossible
        }
}

}
