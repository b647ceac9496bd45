package se.zalrodex.helper.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes log lines to the console: standard and debug lines to System.out, error lines to
 * System.err. Debug lines are written only while setLogToConcole(true) is in force.
 */
public class Log {

    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private final String name;
    private String logID = "";
    private boolean debug = false;

    public Log(String name) {
        this.name = name;
    }

    /** Debug lines are written only while this is true. */
    public void setLogToConcole(boolean debug) {
        this.debug = debug;
    }

    /** Prefix for every line, e.g. the id of an SMTP connection. */
    public void setLogID(String logID) {
        this.logID = logID == null ? "" : logID;
    }

    public void setLogStandardData(String text) {
        System.out.println(line("INFO", text));
    }

    public void setLogStandardErrorData(String text) {
        System.err.println(line("ERROR", text));
    }

    public void setLogDebugData(String text) {
        if (debug) {
            System.out.println(line("DEBUG", text));
        }
    }

    /** An error line followed by the stack trace of e. */
    public void setLogData(String text, Throwable e) {
        StringWriter sw = new StringWriter();
        if (e != null) {
            e.printStackTrace(new PrintWriter(sw));
        }
        System.err.println(line("ERROR", text) + System.lineSeparator() + sw.toString().trim());
    }

    private String line(String level, String text) {
        return LocalDateTime.now().format(FMT) + " " + level + " [" + name + "] "
                + (logID.isEmpty() ? "" : "[" + logID + "] ") + text;
    }
}
