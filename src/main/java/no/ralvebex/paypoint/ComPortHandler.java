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

import no.ralvebex.paypoint.UsbComPort.UsbComPort;

/**
 * handles the signaling over serial com port
 *
 */
final class ComPortHandler  implements SerialPortEventListener {
   
   /* ------------------------------------ Fields -------------------------- */
   private TerminalProtocol protocolHandler;
   private OutputStream outputStream;
   private InputStream inputStream;
   private SerialPort serialPort;
   private boolean comIsInitialised = false, usbMode = false;
   private int baudRate, retryCount = 6;
   private boolean signalLost;
   
   /* ---------------------------------- Logic ---------------------------- */
   
   ComPortHandler(TerminalProtocol protocolHandler) {
      if (protocolHandler == null) {
         throw new IllegalArgumentException("protocolHandler is null");
      }
      this.protocolHandler = protocolHandler;
   }
   
   /**
    * opens the specified com port if it is not already open
    *
    * @param comPort The name of the com port to initialise ("USB" for USB-mode)
    * @param baudRate The baud rate to use
    *
    * @return true if we succeed, false if not. Any error will be logged
    */
   final synchronized boolean initPort(String comPort, int baudRate) throws ComNotInitialisedException {
      Enumeration list = null;
      CommPortIdentifier portId = null;
      
      // Obtain a CommPortIdentifier object for the port we want to open.
      usbMode = (comPort.compareTo(PayPoint.USB_COMPORT)==0);
      
      if (usbMode) {
         // The driver reload and the 5 s pause both happen before the USB port number is looked
         // up.
         reloadUsbDriver();
         sleepQuietly(5000);
      }
      
      if (usbMode) {
         try {
            UsbComPort usbComPort = new UsbComPort();
            int comPortNbr = usbComPort.getUsbComPort();
            if (comPortNbr <= 0) {
               String errorMessage = "USB com port not found: " + comPortNbr;
               log(4,errorMessage);
               throw new ComNotInitialisedException(errorMessage);
            }
            // The number found replaces the given name, so 3 becomes "COM3".
            comPort = "COM"+comPortNbr;
            log(1,"USB com port found: "+comPortNbr);
         } catch (Exception ex) {
            logWithCause(4,"USB com port function failed",ex);
            throw new ComNotInitialisedException(ex,"USB com port function failed");
         }
      }
      
      list = CommPortIdentifier.getPortIdentifiers();
      //find the correct port
      while (!comIsInitialised && list.hasMoreElements()) {
         portId = (CommPortIdentifier) list.nextElement();
         log(1,"Init of com, finding the correct port");
         if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL &&
               comPort.equals(portId.getName())) {
            log(1,"Init of com, found port");
            openPort(portId,baudRate);
            // The rate is stored only after a successful open. reconnect() treats 0 as never
            // opened and makes no attempt.
            this.baudRate = baudRate;
            comIsInitialised = true;
         }
      }
      return comIsInitialised;
   }
   
   /**
    * method for closing a serial COM port
    *
    * @return always true. Any error will be logged
    */
   final synchronized boolean closePort() {
      // Flags are cleared first so that a later initPort() searches for and opens the port again.
      // Errors are logged, never thrown.
      usbMode = false;
      comIsInitialised = false;
      try {
         // close the streams and the port
         if (serialPort!=null) {
            // The listener is removed before the streams close, so no event reaches a closed
            // stream.
            serialPort.removeEventListener();
         }
         
         if (inputStream != null) {
            inputStream.close();
         }
         if (outputStream != null) {
            outputStream.close();
         }
         
         log(1,"Before close of serialPort");
         if (serialPort != null) {
            serialPort.close();
         }
         log(1,"After close of serialPort");
         serialPort = null;
      } catch (Exception ex) {
         logWithCause(4,"Error in closing of com port",ex);
         // A stream that failed to close still leaves the port to be closed.
         if (serialPort != null) {
            serialPort.close();
            serialPort = null;
         }
      }
      log(1,"Returning from closeSerial");
      return true;
   }
   
   /**
    * open of port and setting of baudrate and other
    *
    * @throws ComNotInitialisedException If execution was not successfull
    */
   private synchronized void openPort(CommPortIdentifier portId,int baudRate) throws ComNotInitialisedException {
      try {
         // Waits up to 2000 ms for the port to become free before PortInUseException.
         serialPort = (SerialPort) portId.open("PayPoint", 2000);
      } catch (PortInUseException ex) {
         logWithCause(4,"Error in open", ex);
         throw new ComNotInitialisedException(ex,"Error in open");
      }
      log(1,"Init of com, port opened");
      //get streams
      try {
         inputStream = serialPort.getInputStream();
         outputStream = serialPort.getOutputStream();
      } catch (IOException ex) {
         logWithCause(4,"Init of streams", ex);
         closePort();
         throw new ComNotInitialisedException(ex,"Init of streams");
      }
      //add event listeners
      try {
         serialPort.addEventListener(this);
      } catch (TooManyListenersException ex) {
         logWithCause(4,"Adding listener", ex);
         closePort();
         throw new ComNotInitialisedException(ex,"Adding listener");
      }
      //tell the serialPort to notify when data available
      serialPort.notifyOnDataAvailable(true);
      // Carrier-detect events, and so signal-loss handling, are only enabled in USB mode.
      if (usbMode) {
         serialPort.notifyOnCarrierDetect(true);
      }
      
      // Output-empty events are enabled on every system except Linux, so event 5 is never posted
      // on Linux.
      if (System.getProperty("os.name").toLowerCase().indexOf("linux") == -1) {
         log(1,"Enabling notifyOnOutputEmpty");
         serialPort.notifyOnOutputEmpty(true);
      }
      
      log(1,"Init of com, setting port parameters");
      try {
         // 8 data bits, 1 stop bit, even parity.
         serialPort.setSerialPortParams(baudRate,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_EVEN);
      }catch (UnsupportedCommOperationException ex) {
         logWithCause(4,"Error in init of port", ex);
         closePort();
         throw new ComNotInitialisedException(ex,"Error in init of port");
      }
   }
   
   /**
    * method for receiving data from serial port
    *
    * @param response A byte array to put data in
    * @param offset Not used; data is always stored from the start of response
    * @param maxLength How long the response byte array is
    *
    * @return the length of data received
    */
   final int readData(byte[] response, int offset, int maxLength) {
      int responseLength=0;
      
      try {
         responseLength=0;
         // now read the data
         synchronized(inputStream) {
            while ((responseLength < maxLength) && (inputStream.available() > 0)) {
               responseLength+=
                     inputStream.read(response,responseLength,maxLength-responseLength);
               // The 1 ms pause lets the driver deliver further bytes before available() is
               // checked again.
               Thread.sleep(1);
            }
         }
      } catch (IOException ex) {
         logWithCause(4,"Error receiving data",ex);
         ex.printStackTrace();
      } catch (Exception ex) {
         logWithCause(4,"Error receiving data 2",ex);
      }
      return responseLength;
   }
   
   /**
    * method for sending data to serial port
    *
    * @param data The data to send
    * @param length The length of the data to send
    *
    * @return true if we succeed, false if not
    */
   final boolean sendData(byte[] data, int length) {
      // Once the signal is lost, every send fails until reconnect() clears the flag.
      if (signalLost) {
         return false;
      }
      
      try {
         synchronized(inputStream) {
            outputStream.write(data,0,length);
            outputStream.flush();
         }
      }catch (IOException ex) {
         logWithCause(4,"Send",ex);
         // Clears the flag so that initPort() will search for the port again instead of returning
         // early, and frees the port for it.
         comIsInitialised = false;
         closePort();
         return false;
      }
      return true;
   }
   
   /**
    * method for handling events from serial port
    *
    * @param event a SerialPortEvent containing the type of event
    */
   public final void serialEvent(SerialPortEvent event) {
      try {
         boolean dataAvailable=false;
         switch(event.getEventType()) {
            case SerialPortEvent.BI: {
               break;
            }
            case SerialPortEvent.OE: {
               break;
            }
            case SerialPortEvent.FE: {
               break;
            }
            case SerialPortEvent.PE: {
               break;
            }
            case SerialPortEvent.RI: {
               break;
            }
            // CTS falls through and shares the carrier-detect handling; a drop on either line
            // marks the signal lost.
            case SerialPortEvent.CTS:
            case SerialPortEvent.CD: {
               if (!event.getNewValue()) {
                  log(4,"SerialPortEvent.CD: " + event.getNewValue());
                  signalLost = true;
                  // 8: serial signal lost
                  protocolHandler.postEvent(new ComEvent(this,8));
               }
               break;
            }
            case SerialPortEvent.DSR: {
               break;
            }
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY: {
               // 5: data sent
               protocolHandler.postEvent(new ComEvent(this,5));
               break;
            }
            case SerialPortEvent.DATA_AVAILABLE: {
               synchronized(inputStream) {
                  // Incoming data is ignored while the signal is lost.
                  if (!signalLost) {
                     try {
                        if (inputStream.available() > 0) {
                           dataAvailable = true;
                        }
                     } catch (IOException ex) {
                        logWithCause(4,"Error in DATA_AVAILABLE",ex);
                        signalLost = true;
                        protocolHandler.postEvent(new ComEvent(this,8));
                        // Leaves the switch, so no data event follows the signal-lost event.
                        break;
                     }
                  }
               }
               
               // The event is posted after the monitor is released.
               if (dataAvailable) {
                  // 2: data available
                  protocolHandler.postEvent(new ComEvent(this,2));
               }
               break;
            }
         }
      } catch (Exception ex) {
         logWithCause(4,"Exception in serialEvent",ex);
      }
   }
   
   /**
    * Returns true at once if no signal loss was seen. Otherwise it retries initPort("USB") up to
    * retryCount times and returns whether one attempt succeeded.
    */
   final boolean reconnect() {
      boolean status = false;
      if (signalLost) {
         log(1,"Signal serial removed");
         closePort();
         protocolHandler.showMessage("RELOADING USB DRIVER");
         reloadUsbDriver();
         
         int retries = 0;
         // Cleared before retrying, so a new loss seen during reinit sets it again.
         signalLost = false;
         if (baudRate != 0) {
            sleepQuietly(4000);
            while (!comIsInitialised && retries < retryCount) {
               // The wait grows by 300 ms per attempt: 0, 300, 600 … 1500 ms with the default 6
               // retries. Each initPort() also reloads the driver and waits 5 s.
               sleepQuietly(300*retries);
               try {
                  log(4,"Reinit starts");
                  protocolHandler.showMessage("REOPENING COM " + (retries+1));
                  initPort(PayPoint.USB_COMPORT,baudRate);
                  if (comIsInitialised) {
                     log(2,"Reinit of com successfull");
                     status = true;
                  } else {
                     log(4,"Reinit of com failed, comIsInitialised false");
                  }
               } catch (Exception ex) {
                  logWithCause(4,"Reinit of com failed " + (retries+1),ex);
               }
               retries++;
            }
         }
         return status;
      } else {
         return true;
      }
   }
   
   private void reloadUsbDriver() {
      log(2,"Reloading USB driver");
      int errorCode = 0;
      try {
         UsbComPort usbComPort = new UsbComPort();
         errorCode = usbComPort.reloadUSBDriver();
      } catch (Exception ex) {
         logWithCause(4,"Reload USB driver failed", ex);
      }
      if (errorCode == 0) {
         log(2,"Reloading of USB driver succesfull");
      } else {
         log(4,"Reload USB driver failed, errorCode: " + errorCode);
      }
   }
   
   /**
    * Sets number of retries for retryable operations.
    * A minimum of 1 will be enforced.
    *
    * @param retryCount Maximum number of retries
    */
   final void setRetryCount(int retryCount) {
      // Zero or negative values become 1, so reconnect() always makes at least one attempt.
      if (retryCount <= 0) {
         retryCount = 1;
      }
      this.retryCount = retryCount;
   }
   
   
   
   /* ---------------------------------- Helper methods ---------------------- */
   
   private void logWithCause(int level, Object data, Throwable cause) {
      if (protocolHandler!=null) {
         protocolHandler.log(4, data, cause);
      }
   }
   
   private void log(int level, Object data) {
      if (protocolHandler!=null) {
         protocolHandler.log(level, data, null);
      }
   }
   
   private static void sleepQuietly(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException ex) {
         //Ignore thrown interruption exception
      }
   }
}
