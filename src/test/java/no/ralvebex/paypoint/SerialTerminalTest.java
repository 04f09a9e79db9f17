package no.ralvebex.paypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** Purchases over a serial line (a socat pty pair) with the PayPoint and SoFIE protocols. */
public class SerialTerminalTest {
    static final String PAYPOINT_PORT = new File("ECR_PAYPOINT").getAbsolutePath();
    static final String SOFIE_PORT = new File("ECR_SOFIE").getAbsolutePath();

    @BeforeClass
    public static void namePorts() {
        System.setProperty("gnu.io.rxtx.SerialPorts", PAYPOINT_PORT + ":" + SOFIE_PORT);
    }

    static PayPointResultEvent purchaseOver(String port, int protocol, String... terminalOptions) throws Exception {
        String terminalSide = port.replace("ECR_", "TERMINAL_");
        StandIns.ptyPair(port, terminalSide);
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
        payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 4250, 0, PayPoint.MODE_NORMAL);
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
        assertTrue(result.getNormalPrint(), result.getNormalPrint().startsWith("PURCHASE NOK 42.50\nECR 0000 CASHIER 000007"));
    }

    @Test
    public void purchaseWithTheSofieProtocol() throws Exception {
        PayPointResultEvent result = purchaseOver(SOFIE_PORT, PayPoint.PROTOCOL_SOFIE, "--sofie");
        assertEquals(PayPointResultEvent.RESULT_OK, result.getResult());
        assertTrue(result.getNormalPrint(), result.getNormalPrint().startsWith("PURCHASE NOK 42.50\nECR 0000 CASHIER 000007"));
    }
}
