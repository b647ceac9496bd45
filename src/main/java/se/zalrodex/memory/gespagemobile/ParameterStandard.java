/*
 * Bean that holds the settings shared by all services, mostly as strings. Nothing here is
 * validated or combined. The three user-interface fields are stored separately.
 */
package se.zalrodex.memory.gespagemobile;

/**
 * Settings common to all services.
 */
public class ParameterStandard {
    /**
     * false unless set, so debug output stays off by default.
     */
    private boolean debug;
    private String tempFolder;
    private String remoteScanDirectory;
    private String defaultLanguage;
    private String userInterfaceProt;
    private String userInterfaceIP;
    /**
     * Kept as a String like the protocol and address, so no numeric check happens here.
     */
    private String userInterfacePort;

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getTempFolder() {
        return tempFolder;
    }

    public void setTempFolder(String tempFolder) {
        this.tempFolder = tempFolder;
    }

    public String getRemoteScanDirectory() {
        return remoteScanDirectory;
    }

    public void setRemoteScanDirectory(String remoteScanDirectory) {
        this.remoteScanDirectory = remoteScanDirectory;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public String getUserInterfaceProt() {
        return userInterfaceProt;
    }

    public void setUserInterfaceProt(String userInterfaceProt) {
        this.userInterfaceProt = userInterfaceProt;
    }

    public String getUserInterfaceIP() {
        return userInterfaceIP;
    }

    public void setUserInterfaceIP(String userInterfaceIP) {
        this.userInterfaceIP = userInterfaceIP;
    }

    /**
     * Returns the text as stored, which may be null or not a number.
     */
    public String getUserInterfacePort() {
        return userInterfacePort;
    }

    public void setUserInterfacePort(String userInterfacePort) {
        this.userInterfacePort = userInterfacePort;
    }
}
