/*
 * Runs card purchases over a socat pty pair, with PayPoint on the ECR_ end and the
 * PayPointTerminal program on the TERMINAL_ end, once per protocol, and checks SerialComPort on
 * its own. purchaseOver is the shared path: it links the pair, starts the terminal with "--serial"
 * and any extra options, opens PayPoint, starts a 42.50 purchase, then waits for the result and an
 * "INSERT OR SWIPE CARD" status before closing. namePorts must run before any port is opened,
 * because the pty links have no standard device names and RXTX only lists them through the
 * gnu.io.rxtx.SerialPorts property.
 */
package no.ralvebex.paypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** Purchases over a serial line (a socat pty pair) with the PayPoint and SoFIE protocols. */
public class SerialTerminalTest {
    /**
     * Absolute paths in the working directory, so the socat links and the port names given to RXTX
     * match exactly.
     */
    static final String PAYPOINT_PORT = new File("ECR_PAYPOINT").getAbsolutePath();
    static final String SOFIE_PORT = new File("ECR_SOFIE").getAbsolutePath();
    static final String PLAIN_PORT = new File("ECR_PLAIN").getAbsolutePath();

    @BeforeClass
    public static void namePorts() {
        // RXTX reads this property as a colon-separated list of port names.
        System.setProperty("gnu.io.rxtx.SerialPorts", PAYPOINT_PORT + ":" + SOFIE_PORT + ":" + PLAIN_PORT);
    }

    static PayPointResultEvent purchaseOver(String port, int protocol, String... terminalOptions) throws Exception {
        String terminalSide = port.replace("ECR_", "TERMINAL_");
        StandIns.ptyPair(port, terminalSide);
        // The terminal gets "--serial TERMINAL_..." first and the caller's options after it, e.g.
        // "--sofie".
        String[] args = new String[terminalOptions.length + 2];
        args[0] = "--serial";
        args[1] = terminalSide;
        System.arraycopy(terminalOptions, 0, args, 2, terminalOptions.length);
        StandIns.stub(terminalSide + ".log", "PayPointTerminal", args);

        PayPoint payPoint = new PayPoint();
        StandIns.Events events = new StandIns.Events();
        payPoint.setPayPointListener(events);
        payPoint.open(port, 0, "TEST01", protocol);
        payPoint.setCashierId("7");
        // The amount is in øre: 4250 gives "NOK 42.50" on the receipt that the tests check.
        payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 4250, 0, PayPoint.MODE_NORMAL);
        // The result is taken first; awaitStatus still succeeds afterwards because it searches
        // every status collected so far.
        PayPointResultEvent result = events.result();
        events.awaitStatus("INSERT OR SWIPE CARD");
        // The ECR's status request after the result is still to be acknowledged.
        Thread.sleep(500);
        payPoint.close();
        return result;
    }

    @Test
    public void purchaseWithThePayPointProtocol() throws Exception {
        PayPointResultEvent result = purchaseOver(PAYPOINT_PORT, PayPoint.PROTOCOL_PAYPOINT);
        assertEquals(PayPointResultEvent.RESULT_OK, result.getResult());
        // Cashier id "7" shows on the receipt padded to six digits, "000007".
        assertTrue(result.getNormalPrint(), result.getNormalPrint().startsWith("PURCHASE NOK 42.50\nECR 0000 CASHIER 000007"));
    }

    @Test(timeout = 30000)
    public void portOpensAgainAfterABadBaudRateAndReadsNoMoreThanAsked() throws Exception {
        StandIns.ptyPair(PLAIN_PORT, "TERMINAL_PLAIN");
        SerialComPort port = new SerialComPort();
        try {
            // An unsupported rate of 12345 baud must throw; the same SerialComPort object must
            // then still open at 115200.
            port.open(new PortSettings(PLAIN_PORT, 12345));
            fail("opened at 12345 baud");
        } catch (ComNotInitialisedException expected) {
        }
        assertTrue(port.open(new PortSettings(PLAIN_PORT, 115200)));
        try (FileOutputStream terminal = new FileOutputStream("TERMINAL_PLAIN")) {
            terminal.write("0123456789".getBytes(StandardCharsets.ISO_8859_1));
        }
        // Lets the ten bytes cross the pty before reading, so the read of 4 shows the limit and
        // not a short arrival.
        Thread.sleep(300);
        byte[] four = new byte[4];
        assertEquals(4, port.read(four, 0, 4));
        assertEquals("0123", new String(four, StandardCharsets.ISO_8859_1));
        port.close();
    }

    @Test
    public void purchaseWithTheSofieProtocol() throws Exception {
        // "--sofie" switches the terminal to SoFIE framing to match PROTOCOL_SOFIE.
        PayPointResultEvent result = purchaseOver(SOFIE_PORT, PayPoint.PROTOCOL_SOFIE, "--sofie");
        assertEquals(PayPointResultEvent.RESULT_OK, result.getResult());
        assertTrue(result.getNormalPrint(), result.getNormalPrint().startsWith("PURCHASE NOK 42.50\nECR 0000 CASHIER 000007"));
    }
}
