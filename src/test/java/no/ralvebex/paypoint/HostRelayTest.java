/*
 * Runs a PayPoint over PROTOCOL_PAYPOINT on a serial line to a terminal program that sends its
 * host queries through the ECR to a bank host. Each test makes a linked pseudo-terminal pair with
 * StandIns.ptyPair, starts the "PayPointTerminal" program on the terminal end with the host's
 * address, and opens the PayPoint on the ECR end. The first test uses the "BankHost" program and
 * checks approval and decline against its log. The second serves a reply shorter than its
 * announced length before closing, and the approval must still reach the receipt.
 */
package no.ralvebex.paypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The terminal asks the bank host stand-in through the ECR ('q', 'r', 't') on a serial line. */
public class HostRelayTest {
    /**
     * The ports are absolute paths in the working directory, one pair per test so their terminals
     * stay apart.
     */
    static final String PORT = new File("ECR_RELAY").getAbsolutePath();
    static final String PARTIAL_PORT = new File("ECR_PARTIAL").getAbsolutePath();

    @BeforeClass
    public static void namePorts() {
        // RXTX takes its port list from this ':'-separated property, so both names are set before
        // any PayPoint opens.
        System.setProperty("gnu.io.rxtx.SerialPorts", PORT + ":" + PARTIAL_PORT);
    }

    static PayPoint openWithTerminal(String port, String host, StandIns.Events events) throws Exception {
        // The terminal end is named by turning "ECR_" into "TERMINAL_", so ECR_RELAY pairs with
        // TERMINAL_RELAY, whose program logs to TERMINAL_RELAY.log.
        String terminalSide = port.replace("ECR_", "TERMINAL_");
        StandIns.ptyPair(port, terminalSide);
        StandIns.stub(terminalSide + ".log", "PayPointTerminal", "--serial", terminalSide, "--host", host);
        PayPoint payPoint = new PayPoint();
        payPoint.setPayPointListener(events);
        payPoint.open(port, 0, "TEST01", PayPoint.PROTOCOL_PAYPOINT);
        return payPoint;
    }

    @Test
    public void hostApprovesUpToItsLimitAndDeclinesAbove() throws Exception {
        // The second word of the line StandIns.stub returns is taken as the port BankHost listens
        // on.
        String hostPort = StandIns.stub("bank-host.log", "BankHost", "0", "10000").split(" ")[1];
        StandIns.Events events = new StandIns.Events();
        PayPoint payPoint = openWithTerminal(PORT, "127.0.0.1:" + hostPort, events);

        payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 9000, 0, PayPoint.MODE_NORMAL);
        PayPointResultEvent approved = events.result();
        assertEquals(PayPointResultEvent.RESULT_OK, approved.getResult());
        // Field 8 of the local-mode data holds the approval code, which must match the host's
        // logged reply and the receipt.
        String code = approved.getLocalModeFieldById(8);
        assertTrue(Files.readAllLines(new File("bank-host.log").toPath()).contains("-> APPROVED;" + code));
        assertTrue(approved.getNormalPrint(), approved.getNormalPrint().contains("APPROVED " + code));

        // 10001 is one above the 10000 given to BankHost, and is declined where 9000 was approved.
        payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 10001, 0, PayPoint.MODE_NORMAL);
        PayPointResultEvent declined = events.result();
        assertEquals(PayPointResultEvent.RESULT_REJECTED, declined.getResult());
        assertTrue(declined.getNormalPrint(), declined.getNormalPrint().contains("DECLINED"));
        // A pause before close, as in PayPointExample, since the result may come before the
        // terminal's dialog ends.
        Thread.sleep(500);
        payPoint.close();
    }

    @Test
    public void replyCutShortByTheHostClosingStillReachesTheTerminal() throws Exception {
        // A one-shot server on a free loopback port plays the host for a single connection.
        try (ServerSocket host = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = host.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // The request is read whole: a two-byte unsigned big-endian length, then that
                    // many bytes.
                    in.readFully(new byte[in.readUnsignedShort()]);
                    // The length announces 40 bytes, and comes alone; then the host sends 15
                    // and closes.
                    socket.getOutputStream().write(new byte[] {0, 40});
                    // The 200 ms gap makes the length and the body arrive apart.
                    Thread.sleep(200);
                    // Only these 15 of the 40 announced bytes are sent; the socket then closes as
                    // the try block ends.
                    socket.getOutputStream().write("APPROVED;123456".getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException | InterruptedException e) {
                }
            }).start();
            StandIns.Events events = new StandIns.Events();
            PayPoint payPoint = openWithTerminal(PARTIAL_PORT, "127.0.0.1:" + host.getLocalPort(), events);
            payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 500, 0, PayPoint.MODE_NORMAL);
            PayPointResultEvent result = events.result();
            assertTrue(result.getNormalPrint(), result.getNormalPrint().contains("APPROVED 123456"));
            Thread.sleep(500);
            payPoint.close();
        }
    }
}
