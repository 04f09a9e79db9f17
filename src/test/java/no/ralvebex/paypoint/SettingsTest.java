/*
 * Checks settings against a terminal on a loopback TCP port. PayPoint takes its settings from
 * paypoint.ini while it is being constructed: the file is deleted just after the constructor, yet
 * open(null, 0, ...) still reaches the address it names. setOptConfig only accepts some options,
 * and only before open. A multibax number replaces the cashier id for one transaction only.
 * Loglevel=1 makes PayPoint write FINE trace lines to PayPointLog0.log.
 */
package no.ralvebex.paypoint;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.naming.OperationNotSupportedException;

import org.junit.Test;

/** paypoint.ini, setOptConfig and setMultiBaxNumber. */
public class SettingsTest {

    @Test
    public void iniSelectsTheTerminalAndOptionsChangeWhatItReceives() throws Exception {
        String address = StandIns.ethernetTerminal();
        File ini = new File("paypoint.ini");
        Files.write(ini.toPath(), ("ComPortOrIp=" + address + "\nIpProt=1\nLoglevel=1\n").getBytes(StandardCharsets.ISO_8859_1));
        PayPoint payPoint;
        try {
            payPoint = new PayPoint();
        } finally {
            // The file is removed even if construction fails, so later tests run without
            // paypoint.ini.
            ini.delete();
        }
        StandIns.Events events = new StandIns.Events();
        payPoint.setPayPointListener(events);
        try {
            // OPT_CONF_PRINT_NO_SIGN must be refused, while OPT_CONF_USE_MULTIBAX is accepted
            // before open and refused with ComAlreadyInitialisedException after it.
            payPoint.setOptConfig(PayPoint.OPT_CONF_PRINT_NO_SIGN);
            fail("unsupported option accepted");
        } catch (OperationNotSupportedException expected) {
        }
        payPoint.setOptConfig(PayPoint.OPT_CONF_USE_MULTIBAX);
        // Port, baud rate and protocol come from paypoint.ini.
        payPoint.open(null, 0, "TEST01", 0);
        try {
            payPoint.setOptConfig(PayPoint.OPT_CONF_USE_MULTIBAX);
            fail("options changed while open");
        } catch (ComAlreadyInitialisedException expected) {
        }
        payPoint.setCashierId("11");
        payPoint.setMultiBaxNumber("654321");
        payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 700, 0, PayPoint.MODE_NORMAL);
        String receipt = events.result().getNormalPrint();
        // "654321" takes the place of the padded cashier id on the receipt.
        assertTrue(receipt, receipt.contains("CASHIER 654321"));

        // The bax number goes with one transaction; then the cashier id is sent again.
        payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 700, 0, PayPoint.MODE_NORMAL);
        receipt = events.result().getNormalPrint();
        assertTrue(receipt, receipt.contains("CASHIER 000011"));
        payPoint.close();

        // Loglevel=1 writes trace lines.
        String log = new String(Files.readAllBytes(new File("PayPointLog0.log").toPath()), StandardCharsets.ISO_8859_1);
        // The trace line names the address that was read from the ini.
        assertTrue(log.contains("FINE    Init of com: " + address));
    }
}
