/*
 * The README's example: one purchase, as a point-of-sale program makes it.
 *
 *   java -cp target/paypoint-1.46.jar:$(cat target/classpath.txt) example/PayPointExample.java \
 *        TERMINAL PROTOCOL AMOUNT
 *
 * TERMINAL is a serial port name, "USB", or an IP address with an optional ":port"; PROTOCOL is
 * paypoint, sofie or ethernet; AMOUNT is in the smallest unit (12345 is 123.45).
 */

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import no.ralvebex.paypoint.PayPoint;
import no.ralvebex.paypoint.PayPointEvent;
import no.ralvebex.paypoint.PayPointResultEvent;

public class PayPointExample {
    public static void main(String[] args) throws Exception {
        int protocol = args[1].equals("sofie") ? PayPoint.PROTOCOL_SOFIE
                : args[1].equals("ethernet") ? PayPoint.PROTOCOL_ETHERNET : PayPoint.PROTOCOL_PAYPOINT;
        CountDownLatch done = new CountDownLatch(1);

        PayPoint payPoint = new PayPoint();
        payPoint.setPayPointListener((PayPointEvent event) -> {
            System.out.println(event);
            if (event instanceof PayPointResultEvent) {
                done.countDown();
            }
        });
        payPoint.open(args[0], 0, "DEMO01", protocol);
        payPoint.startTransaction(PayPoint.TRANS_CARD_PURCHASE, Integer.parseInt(args[2]), 0, PayPoint.MODE_NORMAL);
        boolean finished = done.await(90, TimeUnit.SECONDS);
        // The result event may come just before the terminal's dialog ends.
        Thread.sleep(500);
        payPoint.close();
        System.exit(finished ? 0 : 1);
    }
}
