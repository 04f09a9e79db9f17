package no.ralvebex.paypoint;

import java.util.EventObject;

/**
 * Com port event.
 */
final class ComEvent extends EventObject {

    /**
     * 1 device added, 2 device removed, 3 data available, 4 output empty.
     */
    private int eventType = 0;

    /**
     * Create com port event.
     *
     * @param source
     *            source object.
     * @param type
     *            event type.
     */
    public ComEvent(Object source, int type) {
        super(source);
        eventType = type;
    }

    /**
     * Get event type.
     *
     * @return type.
     */
    public final int getType() {
        return eventType;
    }
}
