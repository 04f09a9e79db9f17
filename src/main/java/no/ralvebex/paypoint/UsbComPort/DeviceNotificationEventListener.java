/*
 * Callback contract for receiving device presence notifications from UsbComPort.
 */
package no.ralvebex.paypoint.UsbComPort;

import java.util.EventListener;

public interface DeviceNotificationEventListener extends EventListener {
    void deviceNotificationEventHandler(DeviceNotificationEvent event);
}
