/*
 * Tests what PayPoint does without a terminal to talk to. An unreachable address gives a local
 * error result whose print follows the ECR language. Requests need a registered listener, and
 * PayPointFactory picks its class from a system property. A result event with empty local-mode
 * data still gives issuer id 0, and the token builders keep fixed layouts that Token parses back.
 */
package no.ralvebex.paypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** What the library does without a terminal. */
public class PayPointLocalTest {

    /** A PayPoint subclass named through the factory's system property. */
    public static class CustomPayPoint extends PayPoint {
        /**
         * Mirrors PayPoint's two constructors; the factory test builds it with a logger.
         */
        public CustomPayPoint() {
        }

        public CustomPayPoint(ILogger logger) {
            super(logger);
        }
    }

    @Test
    public void unreachableTerminalGivesLocalErrorInTheEcrLanguage() throws Exception {
        int port;
        // The socket binds a free port and closes at once, so the port is most likely unused when
        // open connects; open still succeeds and the failure only shows in the result.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PayPoint payPoint = new PayPoint();
        StandIns.Events events = new StandIns.Events();
        payPoint.setPayPointListener(events);
        payPoint.open("127.0.0.1:" + port, 0, "TEST01", PayPoint.PROTOCOL_ETHERNET);

        payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 1000, 0, PayPoint.MODE_NORMAL);
        PayPointResultEvent norwegian = events.result();
        // Without contact the result code is '!' with local-mode data "!07;3;", and the print is
        // Norwegian until the language changes.
        assertEquals('!', norwegian.getResult());
        assertEquals("!07;3;", norwegian.getLocalModeData());
        assertTrue(norwegian.getNormalPrint(), norwegian.getNormalPrint().startsWith("Brudd med terminal"));

        // LANG_ENG changes only the print text; the local-mode data stays the same.
        payPoint.setEcrLanguage(PayPoint.LANG_ENG);
        payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 1000, 0, PayPoint.MODE_NORMAL);
        PayPointResultEvent english = events.result();
        assertEquals("!07;3;", english.getLocalModeData());
        assertTrue(english.getNormalPrint(), english.getNormalPrint().startsWith("No contact with terminal"));
        payPoint.close();
    }

    @Test
    public void requestsNeedAListener() throws Exception {
        PayPoint payPoint = new PayPoint();
        // A new PayPoint has no listener, so startTransaction throws
        // NoListenerRegisteredException; after removePayPointListener, startAdmin throws it too.
        assertFalse(payPoint.hasListener());
        try {
            payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 1000, 0, PayPoint.MODE_NORMAL);
            fail("started without a listener");
        } catch (NoListenerRegisteredException expected) {
        }
        payPoint.setPayPointListener(new StandIns.Events());
        assertTrue(payPoint.hasListener());
        payPoint.removePayPointListener();
        try {
            payPoint.startAdmin(PayPoint.ADM_X_REPORT);
            fail("started without a listener");
        } catch (NoListenerRegisteredException expected) {
        }
    }

    @Test
    public void factoryMakesTheStockClassOrTheNamedOne() {
        assertSame(PayPoint.class, PayPointFactory.createPayPoint().getClass());
        // With the property naming CustomPayPoint, createPayPoint returns that class while
        // createStockPayPoint still returns plain PayPoint.
        System.setProperty("no.ralvebex.paypoint.PayPointImplementationClass", CustomPayPoint.class.getName());
        try {
            assertSame(CustomPayPoint.class, PayPointFactory.createPayPoint(new DefaultLogger()).getClass());
            assertSame(PayPoint.class, PayPointFactory.createStockPayPoint().getClass());
            // A class name that cannot be found makes createPayPoint throw IllegalStateException.
            System.setProperty("no.ralvebex.paypoint.PayPointImplementationClass", "no.such.PayPoint");
            try {
                PayPointFactory.createPayPoint();
                fail("made a class that does not exist");
            } catch (IllegalStateException expected) {
            }
        } finally {
            // Cleared in finally so later factory calls get the stock class.
            System.clearProperty("no.ralvebex.paypoint.PayPointImplementationClass");
        }
    }

    @Test
    public void approvedResultWithoutLocalModeData() {
        PayPointResultEvent result = new PayPointResultEvent(this, PayPointResultEvent.RESULT_OK,
                PayPointResultEvent.ACCU_APPROVED_ONLINE, "", null, false, null, null, null, null, StandardCharsets.ISO_8859_1);
        // Empty local-mode data with a null in its place yields issuer id 0 rather than an
        // exception.
        assertEquals(0, result.getIssuerId());
    }

    @Test
    public void tokenStringsFollowTheirLayouts() {
        PayPoint payPoint = new PayPoint();
        // Exact strings pin the layouts that createTokenRequest and createToken build from their
        // arguments.
        assertEquals("E212101ABS251231", payPoint.createTokenRequest("1", "AB", "S", "251231"));
        String token = payPoint.createToken("1", "AB", "T", "S", "01", "251231", "REF9");
        assertEquals("E123101ABTS01251231C104REF9", token);

        // Parsing the createToken string gives back each argument in its own field, so building
        // and parsing agree.
        Token read = new Token(token);
        assertEquals("1", read.getTokenId());
        assertEquals("01", read.getTokenVersion());
        assertEquals("AB", read.getTokenFunction());
        assertEquals("T", read.getTokenOrigin());
        assertEquals("S", read.getTokenScope());
        assertEquals("01", read.getTokenType());
        assertEquals("251231", read.getTokenExpiration());
        assertEquals("REF9", read.getTokenReference());
    }
}
