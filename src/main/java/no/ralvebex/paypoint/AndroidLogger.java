package no.ralvebex.paypoint;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Useful log function.
 * 
 */
public class AndroidLogger implements ILogger {
	/**
	 * Both fields are static, so every instance shares one logger, and the handler field holds the
	 * one made by the most recent constructor, which closes the one before it.
	 */
	private static final Logger logger;
	
	private static FileHandler fileHandler;
	
	private static int instances; // the last instance finalized closes the handler
	
	private boolean debugEnabled = false;
	
	static {
		logger = Logger.getLogger(
				AndroidLogger.class.getName());
	}
	
	/**
     * Constructor.
     * Enables the logger.
     */
    public AndroidLogger() {
    	synchronized (AndroidLogger.class) {
    		instances++;
    	}
    	String logDirName;
    	String state = Environment.getExternalStorageState();
    	// External storage is used only while it is mounted read-write; otherwise logs go under
    	// the data directory.
    	if (state.compareTo(Environment.MEDIA_MOUNTED) == 0)
    		logDirName = Environment.getExternalStorageDirectory() + "/PIM/";
    	else
    		logDirName = Environment.getDataDirectory().getAbsolutePath() + "/PIM/";
    	
    	File logDir = new File(logDirName);
    	// If the directory cannot be created, the constructor returns before adding a file
    	// handler, and close() then does nothing.
    	if (!logDir.exists() && !logDir.mkdirs()) {
    		Log.e("PIM", "Could not create log directory " + logDir.toString());
    		return;
    	}
    	
    	try {
    		// This keeps records from also reaching the root logger's handlers.
    		logger.setUseParentHandlers(false);
    	}
    	catch (SecurityException e) {
    		Log.e("PIM", "Error disabling logger parent handlers: " + e.getMessage());
    	}
    	    	
    	try {
	        // The %g generation number gives PayPointLog0.log and PayPointLog1.log, each rotating
	        // at 10000000 bytes (about 10 MB). Append mode keeps earlier content across restarts.
	        // An earlier instance's handler is closed first, so the shared logger writes one file.
	        if (fileHandler != null) {
	        	fileHandler.close();
	        	logger.removeHandler(fileHandler);
	        }
	        fileHandler = new FileHandler(logDirName + "PayPointLog%g" + ".log", 10000000, 2, true);
	        fileHandler.setFormatter(new LogFormatter());
	        // The handler and the logger both start at WARNING, so debug and info records are
	        // dropped until setLogLevel lowers both.
	        fileHandler.setLevel(Level.WARNING);
	        
	        logger.addHandler(fileHandler);
	        logger.setLevel(Level.WARNING);
    	}
    	catch (Exception e) {
    		Log.e("PIM", "Error initialising logger filehandler: " + e.getMessage());
    		// Without the file, records go to the parent handlers again.
    		logger.setUseParentHandlers(true);
    	}
    }
    
    @Override
    public synchronized void debug(Object message) {
    	// The flag only mirrors messages to the Android log; the file is still filtered by level
    	// alone.
    	if (debugEnabled) {
    		Log.d("PIM", message.toString());
    	}
    	// A null message throws NullPointerException from toString().
    	logger.log(Level.FINE, message.toString());
    }

    @Override
    public synchronized void debug(Object message, Throwable t) {
    	if (debugEnabled) {
    		Log.d("PIM", message.toString(), t);
    	}
    	logger.log(Level.FINE, message.toString(), t);
    }
    
    @Override
    public synchronized void warn(Object message) {
    	if (debugEnabled) {
    		Log.w("PIM", message.toString());
    	}
    	logger.log(Level.WARNING, message.toString());
    }

    @Override
    public synchronized void warn(Object message, Throwable t) {
    	if (debugEnabled) {
    		Log.w("PIM", message.toString(), t);
    	}
    	logger.log(Level.WARNING, message.toString(), t);
    }
    
    @Override
    public synchronized void error(Object message) {
    	if (debugEnabled) {
    		Log.e("PIM", message.toString());
    	}
        logger.log(Level.SEVERE, message.toString());
    }

    @Override
    public synchronized void error(Object message, Throwable t) {
    	if (debugEnabled) {
    		Log.e("PIM", message.toString(), t);
    	}
    	logger.log(Level.SEVERE, message.toString(), t);
    }
    
    @Override
    public synchronized void info(Object message) {
    	if (debugEnabled) {
    		Log.i("PIM", message.toString());
    	}
        logger.log(Level.INFO, message.toString());
    }

    @Override
    public synchronized void info(Object message, Throwable t) {
    	if (debugEnabled) {
    		Log.i("PIM", message.toString(), t);
    	}
    	logger.log(Level.INFO, message.toString(), t);
    }
    
    @Override
    protected void finalize() throws Throwable {
    	// The shared handler is closed only when no other instance is left.
    	synchronized (AndroidLogger.class) {
    		if (--instances == 0) {
    			close();
    		}
    	}
    }
    
    public synchronized void close() {
    	// After close the level is OFF, so the shared logger drops every later record, even from
    	// other instances.
    	if (fileHandler != null) {
    		fileHandler.flush();
	        fileHandler.close();
	        logger.removeHandler(fileHandler);
	        logger.setLevel(Level.OFF);
    	}
    }
    
    /**
     * Enables/disables Android log functionality
     * @param enabled <code>true</code> to also write messages to the Android log
     */
    public void setDebugEnabled(boolean enabled) {
    	this.debugEnabled = enabled;
    }
    
    /**
     * Returns whether Android log debugging is enabled or not.
     * @return <code>true</code> if messages are also written to the Android log
     */
    @Override
    public boolean isDebugEnabled() {
    	return this.debugEnabled;
    }
    
    /**
     * A record must pass both the logger level and the handler level, so both are set together.
     */
    public synchronized void setLogLevel(Level level) {
    	try {
    		logger.setLevel(level);
    		if (fileHandler != null) {
    			fileHandler.setLevel(level);
    		}
    	}
    	catch(SecurityException e) {
    		Log.e("PIM", "Error setting log level", e);
    	}
    }
}
