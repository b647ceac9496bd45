/*
 * Bean that holds the settings of one watched folder. It does no checking: every setter stores its
 * value exactly as given. Numeric fields left unset read as 0 and reference fields as null, except
 * smbLogin, which starts as "".
 */
package se.zalrodex.memory.gespagemobile;

/**
 * Settings of one watched folder (local, or SMB when smbLogin is set).
 */
public class ParameterFile {
    private String name;
    private String directoryToWatch;
    /**
     * Only a flag; which folders are actually scanned is decided by whoever reads it.
     */
    private boolean watchSubfoldersOnly;
    /** seconds */
    private int timeoutWatching;
    /** 1: handle what is already in the folder, 2: empty the folder at start */
    private int initSettings;
    private boolean runningOnAppServer;
    /**
     * A primitive long, so an unset flow reads as 0 rather than null.
     */
    private long flowOid;
    /** "fromfile": the user (or machine) is read from the file name */
    private String fetchUserNameFrom;
    private String filenamePattern;
    private String printServerName;
    /**
     * May be null when never set; no extension is ignored here by itself.
     */
    private String[] ignorFileExt;
    /** "" (the default) for a local folder */
    private String smbLogin = "";
    /**
     * Kept as plain text in memory, next to smbLogin.
     */
    private String smbPwd;
    /**
     * A string, not a boolean, so no true or false values are enforced here.
     */
    private String useDFS;
    /**
     * Defaults to 0 when not set.
     */
    private int nbRetries;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDirectoryToWatch() {
        return directoryToWatch;
    }

    public void setDirectoryToWatch(String directoryToWatch) {
        this.directoryToWatch = directoryToWatch;
    }

    public boolean isWatchSubfoldersOnly() {
        return watchSubfoldersOnly;
    }

    public void setWatchSubfoldersOnly(boolean watchSubfoldersOnly) {
        this.watchSubfoldersOnly = watchSubfoldersOnly;
    }

    public int getTimeoutWatching() {
        return timeoutWatching;
    }

    public void setTimeoutWatching(int timeoutWatching) {
        this.timeoutWatching = timeoutWatching;
    }

    public int getInitSettings() {
        return initSettings;
    }

    public void setInitSettings(int initSettings) {
        this.initSettings = initSettings;
    }

    public boolean isRunningOnAppServer() {
        return runningOnAppServer;
    }

    public void setRunningOnAppServer(boolean runningOnAppServer) {
        this.runningOnAppServer = runningOnAppServer;
    }

    public long getFlowOid() {
        return flowOid;
    }

    public void setFlowOid(long flowOid) {
        this.flowOid = flowOid;
    }

    public String getFetchUserNameFrom() {
        return fetchUserNameFrom;
    }

    public void setFetchUserNameFrom(String fetchUserNameFrom) {
        this.fetchUserNameFrom = fetchUserNameFrom;
    }

    public String getFilenamePattern() {
        return filenamePattern;
    }

    public void setFilenamePattern(String filenamePattern) {
        this.filenamePattern = filenamePattern;
    }

    public String getPrintServerName() {
        return printServerName;
    }

    public void setPrintServerName(String printServerName) {
        this.printServerName = printServerName;
    }

    /**
     * Returns the stored array itself, so a change to its elements changes these settings.
     */
    public String[] getIgnorFileExt() {
        return ignorFileExt;
    }

    public void setIgnorFileExt(String[] ignorFileExt) {
        this.ignorFileExt = ignorFileExt;
    }

    public String getSmbLogin() {
        return smbLogin;
    }

    /**
     * Passing null replaces the "" default, so a reader testing isEmpty() on the login would then
     * fail.
     */
    public void setSmbLogin(String smbLogin) {
        this.smbLogin = smbLogin;
    }

    public String getSmbPwd() {
        return smbPwd;
    }

    public void setSmbPwd(String smbPwd) {
        this.smbPwd = smbPwd;
    }

    public String getUseDFS() {
        return useDFS;
    }

    public void setUseDFS(String useDFS) {
        this.useDFS = useDFS;
    }

    public int getNbRetries() {
        return nbRetries;
    }

    public void setNbRetries(int nbRetries) {
        this.nbRetries = nbRetries;
    }
}
