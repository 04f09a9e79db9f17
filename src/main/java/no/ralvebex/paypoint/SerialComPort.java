/*
 * Opens a serial port through gnu.io, either by the configured name or, for the USB setting, by
 * the COM number the USB helper reports. Port and USB device notifications are turned into
 * ComEvent codes for listeners. open must succeed before read, write or events are used, and close
 * undoes it. The input stream's monitor is shared by read, write and the DATA_AVAILABLE handler.
 * deviceRemoved is set by unplug signals, blocks writes, and is cleared only by a successful open.
 */
package no.ralvebex.paypoint;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.logging.Level;

import no.ralvebex.paypoint.UsbComPort.DeviceNotificationEvent;
import no.ralvebex.paypoint.UsbComPort.DeviceNotificationEventListener;
import no.ralvebex.paypoint.UsbComPort.UsbComPort;

/** This class is the implementation towards com ports. */
final class SerialComPort extends ComPortBase implements SerialPortEventListener,
DeviceNotificationEventListener {

	private SerialPort port;
	private InputStream input;
	private OutputStream output;
	/**
	 * Stays true from a successful open until close or a failed write; while it is true, open
	 * skips the search and returns true.
	 */
	private boolean portReady = false;
	/**
	 * True only when the port name equals PayPoint.USB_COMPORT; close then unregisters the USB
	 * notification listener.
	 */
	private boolean usbMode = false;
	private boolean deviceRemoved = false;

	@Override
	final synchronized boolean open(PortSettings ps) throws ComNotInitialisedException {
		String portName = ps.getPortName();

		usbMode = (portName.compareTo(PayPoint.USB_COMPORT) == 0);

		if (usbMode) {
			int comPort;
			try {
				UsbComPort.getUsbComPortInstance().addDeviceNotificationListener(this);
				comPort = UsbComPort.getUsbComPortInstance().getUsbComPort();
			} catch (Exception e) {
				log(Level.SEVERE, "USB com port function failed", e);
				throw new ComNotInitialisedException(e, "USB com port function failed");
			}

			// The helper's result must be a positive COM number; for example, 3 becomes the port
			// name COM3.
			if (comPort <= 0) {
				log(Level.SEVERE, "USB com port not found: " + comPort);
				throw new ComNotInitialisedException("USB com port not found: " + comPort);
			}

			portName = "COM" + comPort;
            log(Level.FINE, "USB com port found: " + comPort);
		}

		// Enumerating comports installed
		@SuppressWarnings("unchecked")
		Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId;
		// Only the first serial-type identifier whose name equals portName is opened; if none
		// matches, false is returned without an exception.
		while (!portReady && portList.hasMoreElements()) {
			portId = portList.nextElement();
			log(Level.FINE, "Init of com, finding correct port identifier. Current port: " + portId.getName() + ", type: " + portId.getPortType());

			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				if (portName.equals(portId.getName())) {
					log(Level.FINE, "Init of com, found port identifier");
					openPort(portId, ps.getBaudRate());
					portReady = true;
					deviceRemoved = false;
				}
			}
		}

		return portReady;
	}

	@Override
	final synchronized boolean close() {
		try {

			if (usbMode) {

				UsbComPort u = UsbComPort.getUsbComPortInstance();
				u.removeDeviceNotificationListener(this);

			}

			// Any exception below is only logged, and close still returns true.
			usbMode = false;
			portReady = false;

			if (port != null)
				port.removeEventListener();
			if (input != null) {
				input.close();
			}
			if (output != null)
				output.close();
			if (port != null)
				port.close();

			port = null;
		} catch (Exception e) {
			log(Level.SEVERE, "Error in closing of com port", e);
		}

        log(Level.FINE, "Serial port closed");

		return true;
	}

	/**
	 * Opens with owner name PayPoint and a 2000 ms timeout, then sets up the streams, the event
	 * listener, the notifications and the line settings. Each failure after the open closes the
	 * port and is rethrown as ComNotInitialisedException.
	 */
	private synchronized void openPort(CommPortIdentifier portId, int baudrate) throws ComNotInitialisedException {
		try {
			port = (SerialPort) portId.open("PayPoint", 2000);
		} catch (PortInUseException e) {
			log(Level.SEVERE, "Error in open", e);
			throw new ComNotInitialisedException(e, "Error in open");
		}

		log(Level.FINE, "Init of com, port opened");
		
		try {
			input = port.getInputStream();
			output = port.getOutputStream();
		} catch (IOException e) {
			log(Level.SEVERE, "Init of streams", e);
			port.close();
			throw new ComNotInitialisedException(e, "Init of streams");
		}

		try {
			port.addEventListener(this);
		} catch (TooManyListenersException e) {
			log(Level.SEVERE, "Adding listener", e);
			port.close();
			throw new ComNotInitialisedException(e, "Adding listener");
		}

		port.notifyOnDataAvailable(true);

		// In USB mode, carrier-detect changes are reported, so a dropped line arrives as a CD
		// event and is treated as an unplug.
		if (usbMode)
			port.notifyOnCarrierDetect(true);

		String osName = System.getProperty("os.name");
		String osV = osName.toLowerCase();
		// Output-empty notification, and with it event code 4, is enabled only when os.name does
		// not contain linux, ignoring case.
		if (osV.indexOf("linux") == -1) {

			//Only used on non-linux systems!
			log(Level.FINE, "Enabling notifyOnOutputEmpty");
			port.notifyOnOutputEmpty(true);
		}

		log(Level.FINE, "Init of com, setting port parameters, baudrate: " + baudrate);
		
		try {
			// Line format: the given baud rate, 8 data bits, 1 stop bit, even parity.
			port.setSerialPortParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
		} catch (UnsupportedCommOperationException e) {
			log(Level.SEVERE, "Error in init of port", e);
			port.close();
			throw new ComNotInitialisedException(e, "Error in init of port");
		}

	}

	@Override
	final int read(final byte[] array, int offset, int len) {
		int read = 0;
		try {

			synchronized (input) {
				// Drains whatever is available, up to len bytes, pausing 1 ms between reads so
				// trailing bytes can arrive. The returned count is the bytes read before any error.
				while ((read < len) && (input.available() > 0)) {
					read += input.read(array, read, len - read);
					Thread.sleep(1);
				}
			}

		} catch (IOException e) {
			log(Level.SEVERE, "Error receiving data", e);
			e.printStackTrace();
		} catch (Exception e) {
			log(Level.SEVERE, "Error receiving data 2", e);
		}

		return read;
	}

	@Override
	final boolean write(byte[] send, int sendLength) {
		if (!deviceRemoved) {
			boolean ok = true;
			try {
				// Takes the input stream's monitor, the same one that read and the DATA_AVAILABLE
				// handler use.
				synchronized (input) {
					output.write(send, 0, sendLength);
					output.flush();
				}
			} catch (IOException e) {
				log(Level.SEVERE, "Send", e);
				ok = false;
				// A failed write marks the port not ready, so the next open call runs the port
				// search again.
				portReady = false;
			}
			return ok;
		} else {
			log(Level.WARNING, "Write ignored, mySerialRemoved=true");
			return false;
		}
	}

	/**
	 * Line-state events other than CTS and CD are ignored; any exception thrown while handling an
	 * event is logged, not rethrown.
	 */
	public final void serialEvent(SerialPortEvent event) {
		try {
			switch (event.getEventType()) {
			case SerialPortEvent.BI:
			case SerialPortEvent.OE:
			case SerialPortEvent.FE:
			case SerialPortEvent.PE:
			case SerialPortEvent.RI:
			case SerialPortEvent.DSR:
				break;
			case SerialPortEvent.DATA_AVAILABLE:
				// Availability is checked under the input monitor, but the event is dispatched
				// after the monitor is released; after an unplug, data events are not forwarded.
				boolean dataAvailable = false;
				synchronized (input) {
					if (!deviceRemoved) {
						try {
							if (input.available() > 0) {
								dataAvailable = true;
							}
						} catch (IOException e) {
							log(Level.SEVERE, "Error in DATA_AVAILABLE", e);
							// A failure here is taken as an unplug: data notifications stop and
							// code 2 is dispatched.
							port.notifyOnDataAvailable(false);
							deviceRemoved = true;
							// device unplugged
							dispatchComEvent(new ComEvent(this, 2));
							return;
						}
					}
				}

				if (dataAvailable) {
					// data available
					dispatchComEvent(new ComEvent(this, 3));
				}
				break;
			case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
				// output buffer empty
				dispatchComEvent(new ComEvent(this, 4));
				break;
			case SerialPortEvent.CTS:
			case SerialPortEvent.CD:
				// A false new value on CTS or CD counts as an unplug; deviceRemoved makes code 2
				// go out only once until the next open.
				boolean returnDeviceRemoved = event.getNewValue();
				
				if (!returnDeviceRemoved) {
					log(Level.SEVERE, "SerialPortEvent.CD: " + event.getNewValue());
					
					if (!deviceRemoved) {
						deviceRemoved = true;
						// device unplugged
						dispatchComEvent(new ComEvent(this, 2));
					}
				}
				break;
			}
		} catch (Exception e) {
			log(Level.SEVERE, "Exception in serialEvent", e);
		}
		
	}

	/**
	 * Type 1 is always forwarded as code 1; type 2 sets deviceRemoved and is forwarded only if the
	 * flag was not already set.
	 */
	public final void deviceNotificationEventHandler(DeviceNotificationEvent ev) {
		switch(ev.getEventType()) {
		case 1: // device added
			dispatchComEvent(new ComEvent(this, 1));
			break;
		case 2: // device removed
			if (!deviceRemoved) {
				deviceRemoved = true;
				dispatchComEvent(new ComEvent(this, 2));
			}
			break;
		default:
			log(Level.WARNING, "Unhandled device event received: " + ev.getEventType());
		}
	}
	
	/**
	 * Reloads USB com port driver.
	 * @return true if driver was successfully reloaded, otherwise false is
	 * returned. This does not say anything about if devices have to be re-detected 
	 * by the system or if they are tested ok and ready for use. 
	 */
	@Override
	final boolean reloadDriver() {
		int errorCode = 0;
		
		log(Level.INFO, "Reloading USB driver");
		
		try {
			errorCode = UsbComPort.getUsbComPortInstance().reloadUSBDriver();
		} catch (Exception e) {
			log(Level.SEVERE, "USB driver reload failed", e);
			return false;
		}
		
		if (errorCode == 0)
			log(Level.INFO, "USB driver reload successful");
		else
			log(Level.SEVERE, "USB driver reload failed, errorCode: " + errorCode);
		
		// True only when the helper reports error code 0; an exception from the helper also gives
		// false.
		if (errorCode == 0)
			return true;
		else
			return false;
	}

}
