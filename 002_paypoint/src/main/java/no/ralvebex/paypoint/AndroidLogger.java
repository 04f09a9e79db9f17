/*
 * Writes log messages to a size-rotated file in a PIM directory through a java.util.logging
 * Logger. When debug is enabled, it also copies each message to the Android log. Each level method
 * does the optional Android copy first and then logs to the file logger at FINE, INFO, WARNING or
 * SEVERE. The file gets only what the logger level lets through, while the Android copy ignores
 * that level.
 */
package no.ralvebex.paypoint;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

// Logs to a rotating file, and also to the Android log when debug is enabled
public class AndroidLogger implements ILogger {
	
  private static final String TAG = "PIM";

  private Logger logger;
  private FileHandler fileHandler;
  private boolean debugEnabled;

  public AndroidLogger() {
    this.debugEnabled = false;
    // Logger.getLogger returns the same named instance for every AndroidLogger, so the handlers
    // and level set below are shared between instances. It is set before anything can fail.
    logger = java.util.logging.Logger.getLogger(AndroidLogger.class.getName());
    
	  String basePath;

	  // compareTo returning 0 means the state string equals MEDIA_MOUNTED exactly; any other
	  // state, such as removed or mounted read-only, falls back to the data directory.
	  if (android.os.Environment.getExternalStorageState().compareTo(android.os.Environment.MEDIA_MOUNTED) == 0) {
	    // SD card available
	    basePath = android.os.Environment.getExternalStorageDirectory() + "/PIM/";
	  } else {
	    // SD card not available. Log to the data directory
	    basePath = android.os.Environment.getDataDirectory().getAbsolutePath() + "/PIM/";
	  }
	  
	  File logDir = new File(basePath);
	  
	  if (!logDir.exists()) {
	    if (!logDir.mkdirs()) {
	      Log.e(TAG, "Could not create log directory " + logDir.toString());
	      // Returning here leaves fileHandler null and the parent handlers enabled, so no file is
	      // written and close does nothing.
	      return;
	    }
	  }
	  
    try {
    	// Stops records from also reaching the parent (root) logger's handlers, so they go only to
    	// the file handler added below.
    	logger.setUseParentHandlers(false);
    } catch (SecurityException ex) {
    	Log.e(TAG, "Error disabling logger parent handlers: " + ex.getMessage());
    }
    
    try {
	    // 10 000 000 = 10MB
	    // 2 = number of files
	    // true = append to logfile
    	fileHandler = new FileHandler(basePath + "PayPointLog%g" + ".log", 10000000, 2, true);
	    fileHandler.setFormatter(new LogFormatter());
	    logger.addHandler(fileHandler);
	    // WARNING drops FINE and INFO records, so debug and info messages reach the file only
	    // after setLogLevel lowers the level.
	    logger.setLevel(Level.WARNING);
    } catch (Exception ex) {
    	Log.e(TAG, "Error initialising logger filehandler: " + ex.getMessage());
    }
  }

  public synchronized void debug(Object message) {
    if (debugEnabled) {
      Log.d(TAG, message.toString());
    }
    
    logger.log(Level.FINE, message.toString());
  }

  public synchronized void debug(Object message, Throwable t) {
    if (debugEnabled) {
      Log.d(TAG, message.toString(), t);
    }
    logger.log(Level.FINE, message.toString(), t);
  }

  public synchronized void warn(Object message) {
    if (debugEnabled) {
      Log.w(TAG, message.toString());
    }
    logger.log(Level.WARNING, message.toString());
  }

  public synchronized void warn(Object message, Throwable t) {
    if (debugEnabled) {
      Log.w(TAG, message.toString(), t);
    }
    logger.log(Level.WARNING, message.toString(), t);
  }

  public synchronized void error(Object message) {
    if (debugEnabled) {
      Log.e(TAG, message.toString());
    }
    logger.log(Level.SEVERE, message.toString());
  }

  public synchronized void error(Object message, Throwable t) {
    if (debugEnabled) {
      Log.e(TAG, message.toString(), t);
    }
    logger.log(Level.SEVERE, message.toString(), t);
  }

  public synchronized void info(Object message) {
    if (debugEnabled) {
      Log.i(TAG, message.toString());
    }
    logger.log(Level.INFO, message.toString());
  }

  public synchronized void info(Object message, Throwable t) {
    if (debugEnabled) {
      Log.i(TAG, message.toString(), t);
    }
    logger.log(Level.INFO, message.toString(), t);
  }

  @Override
  protected void finalize() throws Throwable {
  	close();
  }
  
  /**
   * Setting OFF on the shared named logger silences file logging for every AndroidLogger instance,
   * while the Android log copy keeps working when debug is enabled.
   */
  public synchronized void close() {
    if (fileHandler != null) {
      fileHandler.flush();
      fileHandler.close();
      logger.removeHandler(fileHandler);
      logger.setLevel(Level.OFF);
    }
  }
  
  public void setDebugEnabled(boolean debugEnabled) {
  	this.debugEnabled = debugEnabled;
  }

  public boolean isDebugEnabled() {
    return this.debugEnabled;
  }
  
  public synchronized void setLogLevel(Level level) {
    try {
      logger.setLevel(level);
    } catch (SecurityException ex) {
      Log.e(TAG, "Error setting log level", ex);
    }
  }
  
}
