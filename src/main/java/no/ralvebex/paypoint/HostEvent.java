package no.ralvebex.paypoint;

import java.util.EventObject;

/**
 * Host communication event.
 */
final class HostEvent extends EventObject {

    /**
     * Type values are interpreted in CommunicationHost.run; see the list there.
     */
    private int eventType = 0;

    /**
     * Create a host communication event.
     *
     * @param source
     *            source object.
     * @param type
     *            event type.
     */
    public HostEvent(Object source, int type) {
        super(source);
        eventType = type;
    }

    /**
     * Get the event type.
     *
     * @return type value.
     */
    public final int getEventType() {
        return eventType;
    }
}
