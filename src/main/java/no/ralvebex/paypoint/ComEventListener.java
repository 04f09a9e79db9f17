package no.ralvebex.paypoint;

import java.util.EventListener;

/**
 * A listener for ComEvents from a com port.
 */
interface ComEventListener extends EventListener {

    /**
     * Called on the com port's thread, once per event.
     */
    public void onComEvent(ComEvent e);
}
