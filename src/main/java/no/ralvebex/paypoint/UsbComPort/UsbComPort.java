/*
 * Wraps a native library behind a lazily created single instance, and the library is loaded when
 * the class initializes. The public methods forward to native calls for the port number and for a
 * driver reload. Native device notification starts when the first listener is added and stops when
 * the last is removed. deviceNotification passes a presence flag to every registered listener as
 * event code 1 or 2.
 */
package no.ralvebex.paypoint.UsbComPort;

import java.util.ArrayList;

public final class UsbComPort {
    private static UsbComPort instance = null;
    private ArrayList<DeviceNotificationEventListener> deviceNotificationListeners = new ArrayList<>();
    
    public static UsbComPort getUsbComPortInstance() {
        if (instance == null)
            instance = new UsbComPort();
        
        return instance;
    }
    
    private UsbComPort() {}
    
    /**
     * Gether os serial comport number
     * 
     * @return COM PORT
     */
    private native int getComPort();
    
    /**
     * Gether os serial comport number
     * 
     * @return COM PORT
     */
    public int getUsbComPort() {
        return getComPort();
    }
    
    /**
     * Reload USB drivers
     */
    private native int reloadDriver();
    
    /**
     * Reload USB drivers
     */
    public int reloadUSBDriver() {
        return reloadDriver();
    }
    
    private native boolean startDeviceNotification();
    
    public synchronized boolean addDeviceNotificationListener(DeviceNotificationEventListener listener) {
        // Native notification is started only for the first listener; if starting fails, the
        // listener is not added and false is returned.
        if (deviceNotificationListeners.size() < 1) {
            if (!startDeviceNotification()) return false;
        }
        
        // A duplicate registration is ignored but still returns true.
        if (!deviceNotificationListeners.contains(listener))
            deviceNotificationListeners.add(listener);
        
        return true;
    }
    
    private native boolean stopDeviceNotification();
    
    public synchronized void removeDeviceNotificationListener(DeviceNotificationEventListener listener) {
        deviceNotificationListeners.remove(listener);
        
        // Removing an unregistered listener while the list is empty also calls stop.
        if (deviceNotificationListeners.size() < 1) {
            stopDeviceNotification();
        }
    }
    
    // Event code 1 = device present, 2 = device removed
    private synchronized void deviceNotification(boolean devicePresent) {
        for (DeviceNotificationEventListener listener : deviceNotificationListeners) {
            // Each listener receives its own event object, with true mapped to 1 and false to 2.
            listener.deviceNotificationEventHandler(new DeviceNotificationEvent(this, devicePresent ? 1 : 2));
        }
    }
    
    static {
        // Loading happens at class initialization, before any native method can run; an unloadable
        // library throws UnsatisfiedLinkError.
        System.loadLibrary("UsbComPort");
    }
}
