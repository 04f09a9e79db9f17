package no.ralvebex.paypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

/** A terminal on "USB": the UsbComPort stand-in finds COM7, a socat link in the working directory. */
public class UsbTerminalTest {

    static void plugIn() throws Exception {
        StandIns.ptyPair("COM7", "TERMINAL_USB");
        StandIns.stub("terminal-usb.log", "PayPointTerminal", "--serial", "TERMINAL_USB");
    }

    /** Socat and the terminal end, and the link COM7 goes away. */
    static void unplug() {
        StandIns.started.forEach(Process::destroy);
        StandIns.started.clear();
    }

    static void purchase(PayPoint payPoint, StandIns.Events events) throws Exception {
        payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 777, 0, PayPoint.MODE_NORMAL);
        assertEquals(PayPointResultEvent.RESULT_OK, events.result().getResult());
        // The ECR's status request after the result is still to be acknowledged.
        Thread.sleep(500);
    }

    @Test
    public void purchaseOverUsbAndReopenAfterUnplugging() throws Exception {
        System.setProperty("gnu.io.rxtx.SerialPorts", "COM7");
        plugIn();
        PayPoint payPoint = new PayPoint();
        StandIns.Events events = new StandIns.Events();
        payPoint.setPayPointListener(events);
        payPoint.open(PayPoint.USB_COMPORT, 0, "TEST01", PayPoint.PROTOCOL_PAYPOINT);
        purchase(payPoint, events);

        // Unplugged, and plugged in again while the library tries to reopen the port: without
        // paypoint.ini it tries 6 times, and one of them succeeds.
        events.statuses.clear();
        unplug();
        events.awaitStatus("REOPENING COM 1");
        plugIn();
        events.awaitStatus("PAYPOINT COM OK");
        assertFalse(events.statuses.toString(), events.statuses.stream().anyMatch(s -> s.contains("FAILED")));
        // Plugging in also reopens the port once more.
        events.statuses.clear();
        events.awaitStatus("PAYPOINT COM OK");
        purchase(payPoint, events);

        // Unplugged until every attempt has failed.
        unplug();
        events.awaitStatus("PAYPOINT COM FAILED");

        events.statuses.clear();
        plugIn();
        events.awaitStatus("PAYPOINT COM OK");
        purchase(payPoint, events);
        payPoint.close();
        new File("COM7").delete();
    }
}
