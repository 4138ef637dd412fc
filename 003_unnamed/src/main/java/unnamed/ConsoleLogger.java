/*
 * Prints one line per call to standard output: the current local time as year-month-day
 * hour:minute:second, the level in square brackets, then the message.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConsoleLogger {
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void log(String message, String logLevel) {
        System.out.println(dateFormat.format(new Date(System.currentTimeMillis())) + " [" + logLevel + "] - " + message);
    }
}
