package no.ralvebex.paypoint;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Useful log function.
 * 
 *
 */
public class DefaultLogger implements ILogger {
	private static final Logger logger;
	
	private static FileHandler fileHandler;
	
	private static int instances; // the last instance finalized closes the handler
	
	static {
		logger = Logger.getLogger(
				DefaultLogger.class.getName());
	}
	
	/**
     * Constructor.
     * Enables the logger.
     */
    public DefaultLogger() {
    	synchronized (DefaultLogger.class) {
    		instances++;
    	}
    	// Failures here are ignored, and the logger then also keeps its parent handlers.
    	try {
    		logger.setUseParentHandlers(false);
    	}
    	catch (SecurityException e) {
    	}
    	    	
    	try {
	        // The relative file name resolves against the working directory. Rotation works as in
	        // AndroidLogger: two files of 10000000 bytes each. An earlier instance's handler is
	        // closed first, so the shared logger writes one file.
	        if (fileHandler != null) {
	        	fileHandler.close();
	        	logger.removeHandler(fileHandler);
	        }
	        fileHandler = new FileHandler("PayPointLog%g" + ".log", 10000000, 2, true);
	        fileHandler.setFormatter(new LogFormatter());
	        fileHandler.setLevel(Level.WARNING);
	        
	        logger.addHandler(fileHandler);
	        logger.setLevel(Level.WARNING);
    	}
    	catch (Exception e) {
    		// Without the file, records go to the parent handlers again.
    		logger.setUseParentHandlers(true);
    	}
    }
    
    @Override
    public void debug(Object message) {
    	logger.log(Level.FINE, message.toString());
    }

    @Override
    public void debug(Object message, Throwable t) {
    	logger.log(Level.FINE, message.toString(), t);
    }
    
    @Override
    public void warn(Object message) {
    	logger.log(Level.WARNING, message.toString());
    }

    @Override
    public void warn(Object message, Throwable t) {
    	logger.log(Level.WARNING, message.toString(), t);
    }

    @Override
    public void error(Object message) {
        logger.log(Level.SEVERE, message.toString());
    }

    @Override
    public void error(Object message, Throwable t) {
    	logger.log(Level.SEVERE, message.toString(), t);
    }
    
    @Override
    public void info(Object message) {
        logger.log(Level.INFO, message.toString());
    }

    @Override
    public void info(Object message, Throwable t) {
    	logger.log(Level.INFO, message.toString(), t);
    }
    
    @Override
    protected void finalize() throws Throwable {
    	// The shared handler is closed only when no other instance is left.
    	synchronized (DefaultLogger.class) {
    		if (--instances == 0) {
    			fileHandler.flush();
    			fileHandler.close();
    		}
    	}
    }
    
    @Override
    public boolean isDebugEnabled() {
    	// This is true only once setLogLevel lowers the logger to FINE or below; it starts at
    	// WARNING.
    	return logger.isLoggable(Level.FINE);
    }
    
    /**
     * Both levels are set because a record must pass the logger and the handler.
     */
    public void setLogLevel(Level level) {
    	try {
    		logger.setLevel(level);
    		if (fileHandler != null) {
    			fileHandler.setLevel(level);
    		}
    	}
    	catch(SecurityException e) {
    	}
    }
}
