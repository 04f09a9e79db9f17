/*
 * Carries a device notification from its source with an int type; the field's note gives 1 for
 * present and 2 for removed.
 */
package no.ralvebex.paypoint.UsbComPort;

import java.util.EventObject;

/**
 * Device notification event.
 */
public final class DeviceNotificationEvent extends EventObject {

    /**
     * 1 device present, 2 device removed.
     */
    private int eventType = 0;

    public DeviceNotificationEvent(Object source, int type) {
        super(source);
        eventType = type;
    }

    public final int getEventType() {
        return eventType;
    }
}
