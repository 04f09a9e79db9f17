/*
 * Base for port implementations: subclasses provide initialise, close, write, send and isReady.
 * This class keeps lists of port-event and log listeners and passes each event to them in the
 * order they were added. A listener already in a list is not added again, and the add call then
 * returns false. Both log methods wrap their arguments in a LogEvent whose source is this handler.
 */
package no.ralvebex.paypoint;

import java.util.ArrayList;
import java.util.logging.Level;

abstract class PortHandler {
    private ArrayList<PortEventListener> portListeners = new ArrayList<PortEventListener>();
    private ArrayList<LogListener>       logListeners  = new ArrayList<LogListener>();

    abstract boolean    initialise(PortConfig portConfig)   throws  ComNotInitialisedException;
    abstract boolean    close();
    abstract int        write(byte[] bytes, int offset, int length);
    abstract boolean    send(byte[] bytes, int length);
    abstract boolean    isReady();

    final boolean addPortListener(PortEventListener listener) {
        if (!portListeners.contains(listener)) {
            return portListeners.add(listener);
        }
        return false;
    }

    final void firePortEvent(PortEvent event) {
        // Listeners run one after another on the caller's thread; an exception from one stops
        // delivery to the listeners after it.
        for (PortEventListener l : portListeners) {
            l.onPortEvent(event);
        }
    }

    final boolean addLogListener(LogListener listener) {
        if (!logListeners.contains(listener)) {
            return logListeners.add(listener);
        }
        return false;
    }


    final void log(Level level, Object object, Throwable e) {
        fireLogEvent(new LogEvent(this, level, object, e));
    }


    final void log(Level level, Object object) {
        fireLogEvent(new LogEvent(this, level, object, null));
    }

    private void fireLogEvent(LogEvent event) {
        // Log listeners are called in the order they were added, on the logging thread.
        for (LogListener l : logListeners) {
            l.onLogEvent(event);
        }
    }
}
