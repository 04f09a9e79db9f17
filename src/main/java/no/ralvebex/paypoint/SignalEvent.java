package no.ralvebex.paypoint;

import java.util.EventObject;

/**
 * Signal event.
 */
final class SignalEvent extends EventObject {

    /**
     * The type is stored as given; nothing here defines or checks its values.
     */
    private int eventType = 0;

    /**
     * Create signal event.
     *
     * @param source
     *            source object.
     * @param type
     *            signal type.
     */
    public SignalEvent(Object source, int type) {
        super(source);
        eventType = type;
    }

    /**
     * Get signal type.
     *
     * @return type.
     */
    public final int getEventType() {
        return eventType;
    }
}
