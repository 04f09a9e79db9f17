package no.ralvebex.paypoint;

import java.util.EventListener;

/**
 * A listener for PayPointEvents. Register it with
 * <code>setPayPointListener(this)</code> to receive status and result events
 * from the terminal.
 */
public interface PayPointListener extends EventListener {

    /**
     * Called on a new thread for each event.
     */
    public void getPayPointEvent(PayPointEvent event);
}
