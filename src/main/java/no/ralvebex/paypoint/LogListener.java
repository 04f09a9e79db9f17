package no.ralvebex.paypoint;

import java.util.EventListener;

/**
 * A listener for LogEvents. Implement this interface to listen for
 * log-events. Use the method <code>addLogListener(this)</code>
 * to subscribe to log-events.
 */
interface LogListener extends EventListener{

    /**
     * Called synchronously by the logging port, once per log call.
     */
    public void onLogEvent(LogEvent e);
}
