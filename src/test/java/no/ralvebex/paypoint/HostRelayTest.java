package no.ralvebex.paypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The terminal asks the bank host stand-in through the ECR ('q', 'r', 't') on a serial line. */
public class HostRelayTest {

    @Test
    public void hostApprovesUpToItsLimitAndDeclinesAbove() throws Exception {
        String port = new File("ECR_RELAY").getAbsolutePath();
        System.setProperty("gnu.io.rxtx.SerialPorts", port);
        String hostPort = StandIns.stub("bank-host.log", "BankHost", "0", "10000").split(" ")[1];
        StandIns.ptyPair(port, "TERMINAL_RELAY");
        StandIns.stub("terminal-relay.log", "PayPointTerminal", "--serial", "TERMINAL_RELAY", "--host", "127.0.0.1:" + hostPort);

        PayPoint payPoint = new PayPoint();
        StandIns.Events events = new StandIns.Events();
        payPoint.setPayPointListener(events);
        payPoint.open(port, 0, "TEST01", PayPoint.PROTOCOL_PAYPOINT);

        payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 9000, 0, PayPoint.MODE_NORMAL);
        PayPointResultEvent approved = events.result();
        assertEquals(PayPointResultEvent.RESULT_OK, approved.getResult());
        String code = approved.getLocalModeFieldById(8);
        assertTrue(Files.readAllLines(new File("bank-host.log").toPath()).contains("-> APPROVED;" + code));
        assertTrue(approved.getNormalPrint(), approved.getNormalPrint().contains("APPROVED " + code));

        payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 10001, 0, PayPoint.MODE_NORMAL);
        PayPointResultEvent declined = events.result();
        assertEquals(PayPointResultEvent.RESULT_REJECTED, declined.getResult());
        assertTrue(declined.getNormalPrint(), declined.getNormalPrint().contains("DECLINED"));
        Thread.sleep(500);
        payPoint.close();
    }
}
