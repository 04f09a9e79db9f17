/*
 * Drives a PayPoint over PROTOCOL_ETHERNET against the terminal that StandIns.ethernetTerminal
 * starts once for the class, and checks each kind of request by the events it produces. Before
 * each test a fresh PayPoint gets a StandIns.Events listener and is opened with version "TEST01";
 * after each it is closed. Results are read with events.result() and status texts with
 * events.awaitStatus, and most checks look at the receipt text in getNormalPrint. Most tests also
 * show which bad input is refused with which exception.
 */
package no.ralvebex.paypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Requests that run through a terminal, against the terminal stand-in over Ethernet. */
public class EthernetTerminalTest {
    static String address;
    PayPoint payPoint;
    StandIns.Events events;

    @BeforeClass
    public static void startTerminal() throws Exception {
        // The terminal runs for the whole class; every test opens its own connection to the
        // address returned here.
        address = StandIns.ethernetTerminal();
    }

    @Before
    public void open() throws Exception {
        payPoint = new PayPoint();
        events = new StandIns.Events();
        payPoint.setPayPointListener(events);
        // "TEST01" is the version that testCom later finds echoed in a status from the terminal.
        payPoint.open(address, 0, "TEST01", PayPoint.PROTOCOL_ETHERNET);
    }

    @After
    public void close() throws Exception {
        payPoint.close();
    }

    /**
     * The amount is in the smallest unit, so 12345 prints on the receipt as NOK 123.45.
     */
    void purchase(int amount) throws Exception {
        payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, amount, 0, PayPoint.MODE_NORMAL);
    }

    @Test
    public void openAndClose() throws Exception {
        assertTrue(payPoint.isOpen());
        payPoint.close();
        assertFalse(payPoint.isOpen());
        payPoint.open(address, 0, "TEST01", PayPoint.PROTOCOL_ETHERNET);
        assertTrue(payPoint.isOpen());
        try {
            // A second open on an open PayPoint throws ComAlreadyInitialisedException and leaves
            // the first connection open, as the next assert checks.
            payPoint.open(address, 0, "TEST01", PayPoint.PROTOCOL_ETHERNET);
            fail("opened twice");
        } catch (ComAlreadyInitialisedException expected) {
        }
        assertTrue(payPoint.isOpen());
        try {
            // The version "TOOLONGVERSION" is refused with IllegalAppVersionException; the
            // connection stays usable, since the purchase below still gets its result.
            payPoint.open(address, 0, "TOOLONGVERSION", PayPoint.PROTOCOL_ETHERNET);
            fail("opened with a bad version");
        } catch (IllegalAppVersionException expected) {
        }

        // Once closed, no thread of the library keeps the program running.
        purchase(100);
        // Waiting for the result lets the purchase finish before close, so the thread check sees
        // the state after a full request.
        events.result();
        payPoint.close();
        // The half-second pause gives the library's threads time to end before they are counted.
        Thread.sleep(500);
        // No CommunicationHost.ReadThread may remain, and no non-daemon thread with the "Timer-"
        // prefix that java.util.Timer gives its threads, since either would keep the JVM alive.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof CommunicationHost.ReadThread || !t.isDaemon() && t.getName().startsWith("Timer-")));
        try {
            // open takes only an IP address with an optional port, so a host name is refused with
            // IllegalIpAddressException.
            payPoint.open("terminal.example:9500", 0, "TEST01", PayPoint.PROTOCOL_ETHERNET);
            fail("opened with a host name");
        } catch (IllegalIpAddressException expected) {
        }
    }

    @Test
    public void purchaseGivesStatusReceiptAndApprovedResult() throws Exception {
        purchase(12345);
        PayPointResultEvent result = events.result();
        events.awaitStatus("INSERT OR SWIPE CARD");
        assertEquals(PayPointResultEvent.RESULT_OK, result.getResult());
        assertEquals(PayPointResultEvent.ACCU_APPROVED_ONLINE, result.getAccumulator());
        // For the amount 12345 this terminal reports issuer 3, and field 9 of the local-mode data
        // carries the amount as sent, "12345".
        assertEquals(3, result.getIssuerId());
        assertTrue(result.getNormalPrint(), result.getNormalPrint().startsWith("PURCHASE NOK 123.45\n"));
        assertEquals("12345", result.getLocalModeFieldById(9));
    }

    @Test
    public void otherTransactionTypesAndBadInput() throws Exception {
        // This overload takes a fifth argument; the return of 500 prints as "RETURN OF GOODS NOK
        // 5.00".
        payPoint.startTransaction(PayPoint.TRANS_RETURN_GOODS, 500, 0, PayPoint.MODE_NORMAL, 100);
        assertTrue(events.result().getNormalPrint().startsWith("RETURN OF GOODS NOK 5.00\n"));
        try {
            // Transaction code '7' is not one the library knows, so
            // UnknownTransactionCodeException is thrown.
            payPoint.startTransaction((byte) '7', 500, 0, PayPoint.MODE_NORMAL);
            fail("unknown type accepted");
        } catch (UnknownTransactionCodeException expected) {
        }
        try {
            // 100000000 is above the largest amount startTransaction accepts and throws
            // IllegalAmountException.
            payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 100000000, 0, PayPoint.MODE_NORMAL);
            fail("amount too large accepted");
        } catch (IllegalAmountException expected) {
        }
        try {
            // Mode '5' is refused with UnknownModeException.
            payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 100, 0, (byte) '5');
            fail("unknown mode accepted");
        } catch (UnknownModeException expected) {
        }
    }

    @Test
    public void transactionDetailsReachTheTerminal() throws Exception {
        // These setters feed the next transaction, and the receipt shows the padding: ECR "12"
        // becomes 0012, cashier "42" becomes 000042, receipt "1234" becomes 00001234 and
        // transaction id 7 becomes 007.
        payPoint.setEcrId("12");
        payPoint.setCashierId("42");
        payPoint.setEcrReceiptNum("1234");
        payPoint.setEcrTransactionId(7);
        payPoint.setTransactionData("KID123");
        // Data set with DATA_TYPE_KID appears as "ADDITIONAL EXTRA", beside the plain call's "DATA
        // KID123".
        payPoint.setTransactionData("EXTRA", PayPoint.DATA_TYPE_KID);
        payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 2000, 0, PayPoint.MODE_NORMAL, 400, 0);
        List<String> receipt = List.of(events.result().getNormalPrint().split("\n"));
        assertTrue(receipt.toString(), receipt.containsAll(List.of("ECR 0012 CASHIER 000042", "DATA KID123",
                "RECEIPT 00001234", "ECR TRANS 007", "ADDITIONAL EXTRA")));

        // The transaction id and data go with one transaction; the receipt number stays.
        payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, 100, 0, PayPoint.MODE_NORMAL, 0, 0);
        // The second purchase still carries the receipt number, but the transaction id and data
        // were used up by the first.
        String second = events.result().getNormalPrint();
        assertTrue(second, second.contains("RECEIPT 00001234"));
        assertFalse(second, second.contains("ECR TRANS") || second.contains("DATA KID123"));
        try {
            // The receipt number must be digits only, so "12A" throws IllegalInputFormatException.
            payPoint.setEcrReceiptNum("12A");
            fail("receipt number with a letter accepted");
        } catch (IllegalInputFormatException expected) {
        }
        try {
            // 255 is the highest transaction id accepted; 256 throws IllegalInputFormatException.
            payPoint.setEcrTransactionId(256);
            fail("transaction id over 255 accepted");
        } catch (IllegalInputFormatException expected) {
        }
    }

    @Test
    public void xReportHasHeaderAndData() throws Exception {
        // A purchase runs first so the X report has at least one approved transaction, as the
        // [1-9] in the pattern demands.
        purchase(1000);
        events.result();
        payPoint.startAdmin(PayPoint.ADM_X_REPORT);
        PayPointResultEvent report = events.result();
        // A report result has no accumulator and splits its text into a header and data.
        assertEquals(PayPointResultEvent.ACCU_NONE, report.getAccumulator());
        assertEquals("REPORT 3136", report.getReportHeader());
        assertTrue(report.getReportData(), report.getReportData().matches("APPROVED [1-9]\\d* TOTAL NOK .*"));
    }

    @Test
    public void printOnTheTerminal() throws Exception {
        // Print text is handed over as ADM_DATA_PRINT before ADM_TERM_PRINT starts, and comes back
        // unchanged, newline included, as the normal print.
        payPoint.setAdminData("HELLO\nEXPIRY 12/25", PayPoint.ADM_DATA_PRINT);
        payPoint.startAdmin(PayPoint.ADM_TERM_PRINT);
        assertEquals("HELLO\nEXPIRY 12/25", events.result().getNormalPrint());
        try {
            // Empty print text is refused already at setAdminData.
            payPoint.setAdminData("", PayPoint.ADM_DATA_PRINT);
            fail("empty print accepted");
        } catch (IllegalInputFormatException expected) {
        }
    }

    @Test
    public void tokenRequestGivesTokens() throws Exception {
        // The request string from createTokenRequest goes in as ADM_DATA_TOKEN data; the terminal
        // answers with one Token whose function, scope and expiry match the request and whose
        // reference is filled in.
        payPoint.setAdminData(payPoint.createTokenRequest("1", "AB", "S", "251231"), PayPoint.ADM_DATA_TOKEN);
        payPoint.startAdmin(PayPoint.ADM_TOKEN_REQUEST);
        List<Token> tokens = events.result().getTokens();
        assertEquals(1, tokens.size());
        assertEquals("AB", tokens.get(0).getTokenFunction());
        assertEquals("S", tokens.get(0).getTokenScope());
        assertEquals("251231", tokens.get(0).getTokenExpiration());
        assertFalse(tokens.get(0).getTokenReference().isEmpty());
    }

    @Test
    public void vasGivesVasData() throws Exception {
        // Even with no data given, the VAS result names the id and the second argument.
        payPoint.startVAS("LOYAL1", "CLUB", PayPoint.VAS_CMD_GET_TOKEN, PayPoint.VAS_FLAG_DELIVER_XML,
                PayPoint.VAS_DATA_TYPE_NO_DATA, null);
        assertEquals("VAS LOYAL1 CLUB CMD 01", events.result().getVasData());
        try {
            // An empty VAS id is refused with IllegalInputFormatException.
            payPoint.startVAS("", "CLUB", PayPoint.VAS_CMD_GET_TOKEN, 0, PayPoint.VAS_DATA_TYPE_NO_DATA, null);
            fail("empty VAS id accepted");
        } catch (IllegalInputFormatException expected) {
        }
    }

    @Test
    public void cancelGivesRejectedResult() throws Exception {
        purchase(5000);
        // Cancel is sent only after the card prompt, so a request is running; the result is then
        // RESULT_REJECTED.
        events.awaitStatus("INSERT OR SWIPE CARD");
        payPoint.cancelRequest();
        assertEquals(PayPointResultEvent.RESULT_REJECTED, events.result().getResult());
        try {
            // With no request running, cancelRequest throws TerminalInLocalModeException.
            payPoint.cancelRequest();
            fail("cancel outside a transaction accepted");
        } catch (TerminalInLocalModeException expected) {
        }
    }

    @Test
    public void confirmReachesTheTerminal() throws Exception {
        purchase(5000);
        events.awaitStatus("INSERT OR SWIPE CARD");
        // confirmRequest during the card prompt ends the purchase with "CONFIRMED BY ECR" on the
        // receipt.
        payPoint.confirmRequest();
        assertTrue(events.result().getNormalPrint().contains("CONFIRMED BY ECR"));
    }

    @Test
    public void manualCardData() throws Exception {
        try {
            // Manual card data must start with ';' and end with '?'; without them
            // IllegalCardDataException is thrown, here before any transaction runs.
            payPoint.setManualCardData("4711123412341234=2512");
            fail("card data without sentinels accepted");
        } catch (IllegalCardDataException expected) {
        }
        purchase(5000);
        events.awaitStatus("INSERT OR SWIPE CARD");
        payPoint.setManualCardData(";4711123412341234=2512?");
        PayPointResultEvent result = events.result();
        // The receipt masks all but the last four digits of the card number.
        assertTrue(result.getNormalPrint(), result.getNormalPrint().contains("CARD ************1234"));
    }

    @Test
    public void encryptedPaymentData() throws Exception {
        purchase(5000);
        events.awaitStatus("INSERT OR SWIPE CARD");
        // A 200-byte payload with ticket "TICKET1" goes in at the card prompt; the receipt states
        // the ticket and the byte count.
        payPoint.setEncryptedPaymentData("TICKET1", new byte[200]);
        String receipt = events.result().getNormalPrint();
        assertTrue(receipt, receipt.contains("ENCRYPTED TICKET TICKET1 (200 BYTES)"));
    }

    @Test
    public void resetCardData() throws Exception {
        // resetCardData needs no transaction started first and ends in RESULT_OK.
        payPoint.resetCardData();
        assertEquals(PayPointResultEvent.RESULT_OK, events.result().getResult());
    }

    @Test
    public void terminalDataSend() throws Exception {
        // The terminal reports 5 bytes of type 3031, the count passed last, out of the 9-byte
        // array.
        payPoint.startTerminalDataSend(0x3031, "..HELLO..".getBytes("ISO-8859-1"), 2, 5);
        events.awaitStatus("GOT 5 BYTES OF TYPE 3031");
    }

    @Test
    public void testCom() throws Exception {
        // startTestCom gives RESULT_OK, and a status shows the version "TEST01" given to open.
        payPoint.startTestCom();
        assertEquals(PayPointResultEvent.RESULT_OK, events.result().getResult());
        events.awaitStatus("PAYPOINT ECR TEST01");
    }
}
