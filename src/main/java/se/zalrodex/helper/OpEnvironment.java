package se.zalrodex.helper;

import se.zalrodex.helper.logger.Log;

public class OpEnvironment {

    private final Log log = new Log(this.getClass().getName());

    public OpEnvironment(boolean debug) {
        log.setLogToConcole(debug);
    }

    /** The JVM argument -Dname=value, or defaultValue when it is not set. */
    public String getJvmArgument(String name, String defaultValue) {
        String value = System.getProperty(name, defaultValue);
        log.setLogDebugData("JVM argument " + name + " = " + value);
        return value;
    }

    /** The most heap the JVM will use, e.g. "1024 MB". */
    public String getHeapMaxSize() {
        return (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + " MB";
    }
}
