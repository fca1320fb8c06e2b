/*
 * Formats each log record as one line: the record's time as yyyy-MM-dd HH:mm:ss, its level and its
 * formatted message, then the platform line separator.
 */
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record for Debug.log: time, level, message.
 */
class LogFormatter extends Formatter {
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public String format(LogRecord record) {
		return format.format(new Date(record.getMillis())) + " " + record.getLevel() + " "
			+ formatMessage(record) + System.lineSeparator();
	}
}
