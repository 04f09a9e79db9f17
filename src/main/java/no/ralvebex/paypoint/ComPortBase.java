package no.ralvebex.paypoint;

import java.util.ArrayList;
import java.util.logging.Level;

/** Base class for all ComPort classes. */
abstract class ComPortBase {
	private ArrayList<ComEventListener> comListeners = new ArrayList<ComEventListener>();
	private ArrayList<LogListener> logListeners = new ArrayList<LogListener>();
	
	abstract boolean open(PortSettings ps) throws ComNotInitialisedException;

	/**
	 * Closes com port.
	 * @return true if port was successfully closed, otherwise false.
	 */
	abstract boolean close();

	abstract boolean write(byte[] data, int length);

	abstract int read(byte[] data, int start, int length);

	/**
	 * Add a ComEventListener to this instance.
	 * @param listener listener to add
	 * @return true if listener is added, otherwise false
	 */
	final boolean addComEventListener(ComEventListener listener) {
		// A listener already registered is refused and false is returned, so each listener gets an
		// event once.
		if(!comListeners.contains(listener))
			return comListeners.add(listener);
		else
			return false;
	}

	/**
	 * Dispatch a com event.
	 * @param e ComEvent to be dispatched.
	 */
	final void dispatchComEvent(ComEvent e) {
		// Listeners run in registration order on the dispatching thread. An exception from one
		// stops delivery to the rest.
		for(ComEventListener listener : comListeners) {
			listener.onComEvent(e);
		}
	}

	final boolean addLogListener(LogListener listener) {
		if(!logListeners.contains(listener))
			return logListeners.add(listener);
		else
			return false;
	}

	private void dispatchLogEvent(LogEvent e) {
		for(LogListener l : logListeners) {
			l.onLogEvent(e);
		}
	}
	
	/**
	 * The event source is always this port instance.
	 */
	final void log(Level l, Object o, Throwable t) {
		dispatchLogEvent(new LogEvent(this, l, o, t));
	}
	
	final void log(Level l, Object o) {
		dispatchLogEvent(new LogEvent(this, l, o, null));
	}

	/**
	 * Reloads USB com port driver. Will only work if reload is supported by 
	 * the implementation.
	 * @return true if driver was successfully reloaded, otherwise false is
	 * returned. This dont say anything about if devices have to be re-detected 
	 * by the system or if they are tested ok and ready for use. 
	 */
	abstract boolean reloadDriver();
	
}
