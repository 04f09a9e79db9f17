/*
 * Turns each log record into text: a millisecond timestamp, the level padded to seven characters,
 * and the raw message, ended by CRLF. If an exception was thrown, its description and each stack
 * frame follow on their own CRLF lines.
 */
package no.ralvebex.paypoint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Log formatter for logging.
 *
 */
final class LogFormatter extends Formatter {

    /**
     * Format a log record.
     *
     * @param rec
     *            record to format.
     * @return string log message.
     */
    public final String format(LogRecord rec) {
        DateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
        String level = rec.getLevel().toString();
        Throwable thrown = rec.getThrown();

        // Pads short level names so that messages line up, so "INFO" becomes "INFO" plus three
        // spaces. Longer names such as "WARNING" are left as they are.
        while (level.length() < 7) {
            level = level.concat(" ");
        }

        String string = format.format(new Date(rec.getMillis())) + " "
                + level + " " + rec.getMessage() + "\r\n";

        if (thrown != null) {
            StackTraceElement[] trace = thrown.getStackTrace();
            string = string.concat(thrown.toString()) + "\r\n";

            for (int i = 0; i < trace.length; ++i) {
                string = string.concat("\tat " + trace[i].toString())
                        + "\r\n";
            }
        }

        return string;
    }
}
