/*
 * Stand-in for the payment terminal (a device that cannot be had here). It is not the terminal's
 * software: it answers the ECR as a terminal would, from what it receives, so that the library's
 * own code can be run and tested. JDK only; start it with
 *
 *   java stubs/PayPointTerminal.java --tcp PORT
 *   java stubs/PayPointTerminal.java --serial PATH [--sofie] [--host IP:PORT]
 *
 * --tcp listens on 127.0.0.1:PORT (Ethernet framing), --serial reads and writes a serial line
 * such as one end of a socat pty pair (PayPoint framing, or SoFIE framing with --sofie).
 * --host names the bank host that the terminal asks, through the ECR, on serial links.
 * Every message received and sent is printed, control bytes as <hh>.
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

/**
 * Answers an ECR over one of two links chosen by the command-line options: a loopback TCP server
 * with length-prefixed frames, or a serial path with PayPoint or SoFIE framing and ACK/NACK with
 * up to three send attempts. Each link unframes incoming bytes and passes the message to received,
 * which updates the running Transaction under the window lock for card data, confirm or cancel,
 * answers '[' status requests from the reply queue, hands 'r' to askHost and runs anything else in
 * order on one worker thread. Outgoing messages wait in the queue and go out one per status
 * request, except that after a 'q' or 't' the next message is sent at once. A purchase waits up to
 * two seconds for a cancel, then queues card info, receipt lines and a 'D' result. On a serial
 * link with --host, approval first comes from the bank host through the ECR.
 */
public class PayPointTerminal {
    static final byte SOH = 1, STX = 2, ETX = 3, EOT = 4, ACK = 6, DLE = 0x10, NACK = 0x15;

    public static void main(String[] args) throws Exception {
        String tcp = null, serial = null, host = null;
        boolean sofie = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--tcp": tcp = args[++i]; break;
                case "--serial": serial = args[++i]; break;
                case "--sofie": sofie = true; break;
                case "--host": host = args[++i]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        PayPointTerminal terminal = new PayPointTerminal(host);
        if (tcp != null) {
            terminal.link = new TcpLink(terminal, Integer.parseInt(tcp));
        } else if (serial != null) {
            terminal.link = new SerialLink(terminal, serial, sofie);
        } else {
            System.err.println("usage: --tcp PORT | --serial PATH [--sofie] [--host IP:PORT]");
            System.exit(2);
        }
        terminal.link.run();
    }

    static String printable(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            int c = b[i] & 0xFF;
            if (c >= ' ' && c <= '~') sb.append((char) c);
            else sb.append(String.format("<%02x>", c));
        }
        return sb.toString();
    }

    static synchronized void print(String s) {
        System.out.println(s);
        System.out.flush();
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static String text(byte[] b, int from, int to) {
        return new String(b, from, Math.max(0, Math.min(to, b.length) - from), StandardCharsets.ISO_8859_1);
    }

    // ------------------------------------------------------------------ links

    interface Link {
        void run() throws Exception;

        void send(byte[] message);
    }

    /** Ethernet: the ECR connects; 2-byte length, "ECR", message, ';' in; the same shape out. */
    static final class TcpLink implements Link {
        final PayPointTerminal terminal;
        final ServerSocket server;
        volatile OutputStream out;

        TcpLink(PayPointTerminal terminal, int port) throws IOException {
            this.terminal = terminal;
            server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
            print("LISTENING " + server.getLocalPort());
        }

        public void run() throws Exception {
            while (true) {
                Socket socket = server.accept();
                print("CONNECTED " + socket.getRemoteSocketAddress());
                out = socket.getOutputStream();
                Thread reader = new Thread(() -> read(socket), "tcp-reader");
                reader.setDaemon(true);
                reader.start();
            }
        }

        void read(Socket socket) {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = in.readUnsignedShort();
                    byte[] frame = new byte[length];
                    in.readFully(frame);
                    // "ECR", the message, ';'
                    terminal.received(Arrays.copyOfRange(frame, 3, Math.max(3, length - 1)));
                }
            } catch (IOException e) {
                print("DISCONNECTED");
            }
        }

        public synchronized void send(byte[] message) {
            print("-> " + printable(message, message.length));
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int length = message.length + 4;
            frame.write(length >> 8);
            frame.write(length);
            frame.writeBytes(bytes("TRM"));
            frame.writeBytes(message);
            frame.write(';');
            try {
                out.write(frame.toByteArray());
                out.flush();
            } catch (IOException | NullPointerException e) {
                print("SEND FAILED: " + e);
            }
        }
    }

    /** Serial line: PayPoint (STX data LRC ETX, SOH escapes) or SoFIE (DLE framing, EOT). */
    static final class SerialLink implements Link {
        final PayPointTerminal terminal;
        final boolean sofie;
        final InputStream in;
        final OutputStream out;
        final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
        final BlockingQueue<Byte> answers = new LinkedBlockingQueue<>();

        SerialLink(PayPointTerminal terminal, String path, boolean sofie) throws IOException {
            this.terminal = terminal;
            this.sofie = sofie;
            in = new FileInputStream(path);
            out = new FileOutputStream(path);
            print("OPEN " + path + (sofie ? " SOFIE" : " PAYPOINT"));
            Thread sender = new Thread(this::sendLoop, "serial-sender");
            sender.setDaemon(true);
            sender.start();
        }

        synchronized void write(byte[] b) throws IOException {
            out.write(b);
            out.flush();
        }

        public void send(byte[] message) {
            outbox.add(message);
        }

        byte[] frame(byte[] m) {
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            if (sofie) {
                int lrc = 0x13;
                f.write(DLE);
                f.write(STX);
                for (byte b : m) {
                    lrc ^= b;
                    if (b == DLE) f.write(DLE);
                    f.write(b);
                }
                f.write(DLE);
                f.write(ETX);
                f.write(lrc);
            } else {
                int lrc = ETX;
                f.write(STX);
                for (byte b : m) {
                    lrc ^= b;
                    writeEscaped(f, b);
                }
                writeEscaped(f, (byte) (lrc ^ STX));
                f.write(ETX);
            }
            return f.toByteArray();
        }

        static void writeEscaped(ByteArrayOutputStream f, byte b) {
            if ((b & 0xFF) <= ETX) {
                f.write(SOH);
                f.write(b | 4);
            } else {
                f.write(b);
            }
        }

        void sendLoop() {
            try {
                while (true) {
                    byte[] m = outbox.take();
                    byte[] f = frame(m);
                    boolean acked = false;
                    // A frame is sent at most three times, as the ECR does.
                    for (int attempt = 0; attempt < 3 && !acked; attempt++) {
                        answers.clear();
                        print("-> " + printable(m, m.length));
                        write(f);
                        Byte answer = answers.poll(2, TimeUnit.SECONDS);
                        acked = answer != null && answer == ACK;
                        if (!acked) print(answer == null ? "NO ANSWER" : "NACK");
                    }
                    if (acked && sofie) write(new byte[]{EOT});
                }
            } catch (Exception e) {
                print("SENDER STOPPED: " + e);
            }
        }

        public void run() throws Exception {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            boolean inFrame = false, escaped = false, dle = false, lrcNext = false;
            int c;
            while ((c = in.read()) != -1) {
                if (!inFrame) {
                    if (c == ACK || c == NACK) {
                        answers.add((byte) c);
                    } else if (sofie && c == DLE) {
                        dle = true;
                    } else if (c == STX && (!sofie || dle)) {
                        inFrame = true;
                        dle = false;
                        data.reset();
                    } else {
                        dle = false;
                    }
                    continue;
                }
                if (sofie) {
                    if (lrcNext) {
                        byte[] m = data.toByteArray();
                        int lrc = 0x13;
                        for (byte b : m) lrc ^= b;
                        finish(m, (lrc & 0xFF) == c);
                        inFrame = lrcNext = false;
                    } else if (dle) {
                        dle = false;
                        if (c == ETX) lrcNext = true;
                        else if (c == STX) data.reset();
                        else data.write(c);
                    } else if (c == DLE) {
                        dle = true;
                    } else {
                        data.write(c);
                    }
                } else if (escaped) {
                    data.write(c & 3);
                    escaped = false;
                } else if (c == SOH) {
                    escaped = true;
                } else if (c == STX) {
                    data.reset();
                } else if (c == ETX) {
                    byte[] all = data.toByteArray();
                    int lrc = ETX;
                    for (byte b : all) lrc ^= b;
                    finish(Arrays.copyOf(all, Math.max(0, all.length - 1)), (lrc & 0xFF) == STX && all.length > 0);
                    inFrame = false;
                } else {
                    data.write(c);
                }
            }
            print("LINE CLOSED");
        }

        void finish(byte[] m, boolean ok) throws IOException {
            write(new byte[]{ok ? ACK : NACK});
            if (ok) terminal.received(m);
            else print("BAD LRC, NACK: " + printable(m, m.length));
        }
    }

    // ------------------------------------------------------------------ terminal

    Link link;
    final String host;
    final Deque<byte[]> queue = new ArrayDeque<>();
    boolean idle = true;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final BlockingQueue<byte[]> hostReplies = new LinkedBlockingQueue<>();
    final Object window = new Object();
    Transaction current;
    List<String> lastReceipt = new ArrayList<>();
    int approvedCount;
    long approvedTotal;
    int transactionNumber;

    PayPointTerminal(String host) {
        this.host = host;
    }

    /** What the terminal is given while it waits for the card. */
    static final class Transaction {
        String card;
        boolean confirmed, cancelled;
    }

    /** One message from the ECR. Card data, confirm and cancel are taken at once. */
    void received(byte[] m) {
        print("<- " + printable(m, m.length));
        if (m.length == 0) return;
        int code = m.length > 26 ? ((m[25] & 0xFF) << 8) | (m[26] & 0xFF) : 0;
        synchronized (window) {
            if (m[0] == 'R' || (m[0] == 'S' && (code == 0x3131 || code == 0x3132))) {
                if (current == null) {
                    print("NO TRANSACTION RUNNING");
                } else if (m[0] == 'R') {
                    current.card = cardText(m);
                } else if (code == 0x3131) {
                    current.confirmed = true;
                } else {
                    current.cancelled = true;
                    window.notifyAll();
                }
                return;
            }
        }
        switch (m[0]) {
            case '[': poll(); break;
            case 'r': hostReplies.add(m); break;
            default: worker.execute(() -> handle(m));
        }
    }

    void queue(String message) {
        queue(bytes(message));
    }

    synchronized void queue(byte[] message) {
        queue.add(message);
        if (idle) next();
    }

    /** The ECR's status request: the next queued message, or a status reply. */
    synchronized void poll() {
        if (queue.isEmpty()) {
            link.send(bytes("[00]"));
            idle = true;
        } else {
            next();
        }
    }

    private void next() {
        byte[] m = queue.poll();
        link.send(m);
        // 'q' is answered by 'r' and 't' by nothing, so the next message goes out when ready.
        idle = m[0] == 'q' || m[0] == 't';
    }

    void handle(byte[] m) {
        try {
            switch (m[0]) {
                case 'Q': transaction(m); break;
                case 'S': admin(m); break;
                case 'a':
                    queue("A01 PAYPOINT ECR " + text(m, 17, 23).trim());
                    queue(result(0x20, '0', m, "", "", "", ""));
                    break;
                case 'I':
                    queue("A01 GOT " + (m.length - 11) + " BYTES OF TYPE " + String.format("%04X", ((m[1] & 0xFF) << 8) | (m[2] & 0xFF)));
                    break;
                default: print("IGNORED");
            }
        } catch (Exception e) {
            print("FAILED: " + e);
            e.printStackTrace();
        }
    }

    static String cardText(byte[] m) {
        if (m[1] == '@') {
            String track = text(m, 2, m.length);
            String pan = track.substring(1).split("[=?]")[0];
            return "CARD " + "*".repeat(Math.max(0, pan.length() - 4)) + pan.substring(Math.max(0, pan.length() - 4));
        }
        // 'A': C1 ticket, C2 data, each with a BER length
        int[] pos = {3};
        int length = berLength(m, pos);
        String ticket = text(m, pos[0], pos[0] + length);
        pos[0] += length + 1;
        return "ENCRYPTED TICKET " + ticket + " (" + berLength(m, pos) + " BYTES)";
    }

    static int berLength(byte[] m, int[] pos) {
        int first = m[pos[0]++] & 0xFF;
        if (first < 0x80) return first;
        int length = 0;
        for (int i = 0; i < (first & 0x7F); i++) length = (length << 8) | (m[pos[0]++] & 0xFF);
        return length;
    }

    static String typeName(char type) {
        switch (type) {
            case '0': return "PURCHASE";
            case '1': return "RETURN OF GOODS";
            case '2': return "REVERSAL";
            case '3': return "CASHBACK";
            case '8': return "DEPOSIT";
            case '9': return "WITHDRAWAL";
            case 's': return "LOYALTY";
            default: return "TYPE " + type;
        }
    }

    static String amount(long cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    /**
     * The result 'D': result, accumulator, issuer "03", then ';'-ended fields; the token records
     * land in field 15 of the result event whether the header is two or four characters long.
     */
    String result(int result, char accumulator, byte[] m, String card, String approval, String amount, String tokens) {
        String fields = String.join(";", card, String.format("%tY%<tm%<td%<tH%<tM%<tS", new Date()), "1", "001",
                String.format("%06d", transactionNumber), approval, amount, m[0] == 'Q' ? String.valueOf((char) m[26]) : "",
                text(m, 17, 21), text(m, 11, 17), "", "", tokens) + ";";
        return "D" + (char) result + accumulator + "03" + (accumulator == ' ' ? "" : ";") + fields;
    }

    void transaction(byte[] m) throws Exception {
        Transaction t = new Transaction();
        synchronized (window) {
            current = t;
        }
        queue("A01 INSERT OR SWIPE CARD");
        synchronized (window) {
            long end = System.currentTimeMillis() + 2000;
            while (!t.cancelled && System.currentTimeMillis() < end) {
                window.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            current = null;
        }
        char type = (char) m[26];
        long amount = Long.parseLong(text(m, 27, 38).trim());
        transactionNumber++;
        if (t.cancelled) {
            queue("A01 CANCELLED");
            queue(result(0x21, '0', m, "", "", Long.toString(amount), ""));
            return;
        }
        List<String> receipt = new ArrayList<>();
        receipt.add(typeName(type) + " NOK " + amount(amount));
        receipt.add("ECR " + text(m, 17, 21) + " CASHIER " + text(m, 11, 17));
        receipt.add(t.card != null ? t.card : "CARD ************0000");
        // Card info for the ECR: "I30", 8 characters, the card
        queue("I30" + "20000000" + receipt.get(2));
        if (t.confirmed) receipt.add("CONFIRMED BY ECR");
        if (m[50] == '9') {
            int length = Integer.parseInt(text(m, 74, 78), 16);
            if (length > 0) receipt.add("DATA " + text(m, 78, 78 + length));
            int pos = 78 + length;
            int tagged = pos + 4 <= m.length ? Integer.parseInt(text(m, pos, pos + 4), 16) : 0;
            pos += 4;
            for (int end = pos + tagged; pos < end; ) {
                String tag = text(m, pos, pos + 2);
                int l = tag.equals("C3") ? Integer.parseInt(text(m, pos + 2, pos + 4), 16) : Integer.parseInt(text(m, pos + 2, pos + 4));
                String value = text(m, pos + 4, pos + 4 + l);
                receipt.add(tag.equals("C1") ? "RECEIPT " + value : tag.equals("C2") ? "ECR TRANS " + value : "ADDITIONAL " + value);
                pos += 4 + l;
            }
        } else if (m.length > 62) {
            receipt.add("DATA " + text(m, 62, m.length));
        }
        boolean approved = true;
        String approval = String.format("%06d", Math.abs((amount * 7919 + transactionNumber * 104729) % 1000000));
        if (host != null && link instanceof SerialLink) {
            String reply = askHost(amount);
            approved = reply.startsWith("APPROVED");
            approval = approved ? reply.substring("APPROVED;".length()) : "";
        }
        receipt.add(approved ? "APPROVED " + approval : "DECLINED");
        receipt.add("TRANS " + String.format("%06d", transactionNumber));
        for (String line : receipt) queue("B01 " + line);
        lastReceipt = receipt;
        if (approved) {
            approvedCount++;
            approvedTotal += amount;
        }
        queue(result(approved ? 0x20 : 0x21, approved ? ' ' : '0', m, t.card != null ? t.card.substring(5) : "************0000",
                approval, Long.toString(amount), ""));
    }

    /** Asks the bank host through the ECR: 'q' with the host's address, then waits for 'r'. */
    String askHost(long amount) throws Exception {
        String[] hostPort = host.split(":");
        byte[] ip = InetAddress.getByName(hostPort[0]).getAddress();
        int port = Integer.parseInt(hostPort[1]);
        byte[] request = bytes("AUTH;" + amount + ";" + transactionNumber);
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        q.write('q');
        q.write('1');
        q.writeBytes(ip);
        q.write(port >> 8);
        q.write(port);
        q.write(10);
        q.write('Y');
        q.write(request.length >> 8);
        q.write(request.length);
        q.writeBytes(request);
        hostReplies.clear();
        queue(q.toByteArray());
        byte[] r = hostReplies.poll(20, TimeUnit.SECONDS);
        queue("t");
        // 'r', the 2-byte length, the reply
        return r == null || r.length < 3 ? "NO HOST REPLY" : text(r, 3, r.length);
    }

    void admin(byte[] m) {
        int code = ((m[25] & 0xFF) << 8) | (m[26] & 0xFF);
        Map<String, String> blocks = new LinkedHashMap<>();
        for (int pos = 28; pos + 6 <= m.length; ) {
            int length = Integer.parseInt(text(m, pos + 2, pos + 6));
            blocks.put(text(m, pos, pos + 2), text(m, pos + 6, pos + 6 + length));
            pos += 6 + length;
        }
        String tokens = "";
        switch (code) {
            case 0x3130: case 0x3135: case 0x3136: case 0x3137: case 0x3139:
                queue("I01" + "20000000" + String.format("REPORT %04X", code));
                queue("I02" + "20000000" + "APPROVED " + approvedCount + " TOTAL NOK " + amount(approvedTotal));
                break;
            case 0x3038:
                for (String line : blocks.getOrDefault("C4", "").replace("\f", "").split("\n")) queue("B01 " + line);
                break;
            case 0x3030:
                for (String line : lastReceipt) queue("B01 " + line);
                break;
            case 0x3035: {
                // E0 holds an "E2" token request: id, version, function (2), scope, expiration (6)
                String request = blocks.getOrDefault("E0", "");
                String d = request.length() > 4 ? request.substring(4) : "";
                if (d.length() >= 12) {
                    String reference = "R" + Integer.toHexString(Math.abs(d.hashCode())).toUpperCase();
                    String data = d.substring(0, 5) + "T" + d.substring(5, 6) + "01" + d.substring(6, 12)
                            + "C1" + String.format("%02d", reference.length()) + reference;
                    tokens = "E1" + String.format("%02d", data.length()) + data;
                }
                break;
            }
            case 0x3839:
                queue("I45" + "20000000" + "VAS " + blocks.getOrDefault("C6", "") + " " + blocks.getOrDefault("C7", "")
                        + " CMD " + printable(bytes(blocks.getOrDefault("C8", "")), blocks.getOrDefault("C8", "").length()));
                break;
            default:
                break;
        }
        queue(result(0x20, '0', m, "", "", "", tokens));
    }
}
