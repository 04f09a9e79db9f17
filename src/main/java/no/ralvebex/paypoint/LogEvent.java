package no.ralvebex.paypoint;

import java.util.EventObject;
import java.util.logging.Level;

/**
 * An event containing information for a log-event. To receive log-events, the
 * listener must be subscribing and implement the LogListener interface.<br />
 * <p>For instance:
 * <pre><code>class Testclass implements LogListener{
 *   public void onLogEvent(LogEvent e) {
 *       System.out.println(e.getLevel() + ": " + e.getMessage());
 *       if(e.getError() != null)
 *           System.out.println("    " + e.getError().getMessage());
 *   }
 * }
 * </code></pre>
 */
final class LogEvent extends EventObject {

	/**
	 * These fields are set only in the constructor; nothing changes them afterwards.
	 */
	private Level	level;
	private Object	message;
	private Throwable error;

	/**
	 * Constructs a new LogEvent with the specified parameters. 
	 * @param	source	The object on which the event occurred. 
	 * @param	level	Severity level
	 * @param	message The log-event.
	 * @param	ex Throwable.
	 */
	public LogEvent(Object source, Level level, Object message, Throwable ex) {
		// EventObject rejects a null source, so every LogEvent needs one.
		super(source);
		this.level = level;
		this.message = message;
		// This may be null, since log(Level, Object) passes no throwable.
		this.error = ex;
	}

	/**
	 * Returns the Level (defined in java.util.logging) of this logevent.
	 */
	public final Level getLevel() {
		return level;
	}

	/**
	 * Returns the log message of this Logevent.
	 */
	public final Object getMessage() {
		return message;
	}

	/**
	 * Returns the error object of this Logevent. Can be <code>null</code>. 
	 */
	public final Throwable getError() {
		return error;
	}
}
