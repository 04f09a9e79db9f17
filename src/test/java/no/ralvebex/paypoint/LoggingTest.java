/*
 * Checks the library's logging through the logger new PayPoint() sets up and through a caller's
 * ILogger. Loglevel=2 in paypoint.ini writes INFO lines to PayPointLog0.log but no trace lines.
 * Two PayPoints share that file even after the first is collected. A caller's logger gets info and
 * error lines, and debug lines only once isDebugEnabled returns true, with the terminal's card
 * data kept out of them.
 */
package no.ralvebex.paypoint;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class LoggingTest {
    /**
     * Read by the anonymous logger's isDebugEnabled, so the test can switch trace output on
     * midway.
     */
    boolean debug;

    @Test
    public void defaultLoggerWritesTheLogAtTheLevelOfPaypointIni() throws Exception {
        File ini = new File("paypoint.ini");
        File log = new File("PayPointLog0.log");
        // The old log is deleted so the asserts see only lines from this run.
        Files.deleteIfExists(log.toPath());
        Files.write(ini.toPath(), "Loglevel=2\n".getBytes(StandardCharsets.ISO_8859_1));
        try {
            PayPoint payPoint = new PayPoint();
            // Loopback port 9 is only opened and closed, with no request sent, which logs the "IP
            // address" line.
            payPoint.open("127.0.0.1:9", 0, "TEST01", PayPoint.PROTOCOL_ETHERNET);
            payPoint.close();
        } finally {
            // Deleted in finally so the level does not leak into other tests.
            ini.delete();
        }
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("INFO    ***Initialised PayPoint, version 1.46***"));
        assertTrue(text, text.contains("IP address: /127.0.0.1:9"));
        // Trace lines are for level 1 only.
        assertFalse(text, text.contains("Init of com"));
    }

    @Test
    public void payPointsShareOneLogFileThatOutlivesTheFirst() throws Exception {
        File ini = new File("paypoint.ini");
        Files.write(ini.toPath(), "Loglevel=2\n".getBytes(StandardCharsets.ISO_8859_1));
        PayPoint second;
        try {
            WeakReference<PayPoint> first = new WeakReference<>(new PayPoint());
            second = new PayPoint();
            // The first PayPoint is reachable only through the weak reference; once it is
            // collected, the second's lines must still go to PayPointLog0.log.
            StandIns.collect(first);
        } finally {
            ini.delete();
        }
        second.open("127.0.0.1:7", 0, "TEST01", PayPoint.PROTOCOL_ETHERNET);
        second.close();
        assertFalse(new File("PayPointLog0.log.1").exists());
        String text = new String(Files.readAllBytes(new File("PayPointLog0.log").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("IP address: /127.0.0.1:7"));
    }

    @Test
    public void callersLoggerReceivesTheLibrarysLines() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        ILogger logger = new ILogger() {
            public void debug(Object message) { lines.add("D " + message); }
            public void debug(Object message, Throwable t) { lines.add("D " + message); }
            public void info(Object message) { lines.add("I " + message); }
            public void info(Object message, Throwable t) { lines.add("I " + message); }
            public void warn(Object message) { lines.add("W " + message); }
            public void warn(Object message, Throwable t) { lines.add("W " + message); }
            public void error(Object message) { lines.add("E " + message); }
            public void error(Object message, Throwable t) { lines.add("E " + message); }
            public boolean isDebugEnabled() { return debug; }
        };
        PayPoint payPoint = new PayPoint(logger);
        try {
            // Port 99999 is above 65535, so open refuses the address and logs it at error level.
            payPoint.open("127.0.0.1:99999", 0, "TEST01", PayPoint.PROTOCOL_ETHERNET);
        } catch (IllegalIpAddressException expected) {
        }
        assertTrue(lines.toString(), lines.contains("I ***Initialised PayPoint, version 1.46***"));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("E Illegal IP address: 127.0.0.1:99999")));
        // isDebugEnabled is false here, so no "D " line may appear.
        assertFalse(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("D ")));

        // Trace lines leave out the card info that the terminal sends during a purchase.
        debug = true;
        // A new PayPoint picks up the logger with debug now true and runs a purchase against the
        // StandIns terminal.
        payPoint = new PayPoint(logger);
        StandIns.Events events = new StandIns.Events();
        payPoint.setPayPointListener(events);
        payPoint.open(StandIns.ethernetTerminal(), 0, "TEST01", PayPoint.PROTOCOL_ETHERNET);
        payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 100, 0, PayPoint.MODE_NORMAL);
        events.result();
        payPoint.close();
        assertTrue(lines.toString(), lines.contains("D Card info"));
        // The trace must hold the "Card info" line but none of the "I30" text from the terminal's
        // card data.
        assertFalse(lines.toString(), lines.stream().anyMatch(l -> l.contains("I30")));
    }
}
