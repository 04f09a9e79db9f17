/*
 * Logs to a size-rotated file through a java.util.logging Logger named DefaultLogger, which is
 * shared by name, mapping debug, info, warn and error to FINE, INFO, WARNING and SEVERE. Setup
 * errors are swallowed, so if the FileHandler cannot be created, records get no file output.
 */
package no.ralvebex.paypoint;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

// Logs to a rotating file in the working directory
public class DefaultLogger implements ILogger {
	
  private Logger logger;
  private FileHandler fileHandler;

  public DefaultLogger() {
    logger = java.util.logging.Logger.getLogger("DefaultLogger");
    try {
    	logger.setUseParentHandlers(false);
    } catch (SecurityException ex) {
    }
    
    try {
	    // 10 000 000 = 10MB
	    // 2 = number of files
	    // true = append to logfile
    	fileHandler = new FileHandler("PayPointLog%g" + ".log", 10000000, 2, true);
	    fileHandler.setFormatter(new LogFormatter());
	    logger.addHandler(fileHandler);
	    logger.setLevel(Level.WARNING);
    } catch (Exception ex) {
    }
  }

  public void debug(Object message) {
    logger.log(Level.FINE, message.toString());
  }

  public void debug(Object message, Throwable t) {
    logger.log(Level.FINE, message.toString(), t);
  }

  public void warn(Object message) {
    logger.log(Level.WARNING, message.toString());
  }

  public void warn(Object message, Throwable t) {
    logger.log(Level.WARNING, message.toString(), t);
  }

  public void error(Object message) {
    logger.log(Level.SEVERE, message.toString());
  }

  public void error(Object message, Throwable t) {
    logger.log(Level.SEVERE, message.toString(), t);
  }

  public void info(Object message) {
    logger.log(Level.INFO, message.toString());
  }

  public void info(Object message, Throwable t) {
    logger.log(Level.INFO, message.toString(), t);
  }

  protected void finalize() throws Throwable {
    fileHandler.flush();
    fileHandler.close();
  }
  
  /**
   * Derived from the logger level: with the initial WARNING (900), FINE (500) is not loggable and
   * this returns false; after setLogLevel(Level.FINE) or lower it returns true.
   */
  public boolean isDebugEnabled() {
    return logger.isLoggable(Level.FINE);
  }

  public void setLogLevel(Level level) {
    try {
      logger.setLevel(level);
    } catch (SecurityException ex) {
    }
  }
  
}
