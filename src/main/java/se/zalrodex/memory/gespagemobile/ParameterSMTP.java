/*
 * Bean that holds the SMTP receive settings. Values are stored unchecked, and the two arrays are
 * kept by reference.
 */
package se.zalrodex.memory.gespagemobile;

/**
 * Settings of the SMTP receive service.
 */
public class ParameterSMTP {
    /**
     * Read and written through isSMTPServerActive and setSMTPServerActive.
     */
    private boolean smtpServerActive;
    /**
     * 0 when unset; the port is not validated here.
     */
    private int smtpServerPort;
    private boolean acceptCloudPrint;
    private String myDocFolder;
    /**
     * May be null; the array returned by the getter is this same array.
     */
    private String[] mobiFileFilter;

    /**
     * Under JavaBeans rules the property name is SMTPServerActive, because both leading letters
     * are capitals; it is not smtpServerActive.
     */
    public boolean isSMTPServerActive() {
        return smtpServerActive;
    }

    public void setSMTPServerActive(boolean SMTPServerActive) {
        this.smtpServerActive = SMTPServerActive;
    }

    public int getSmtpServerPort() {
        return smtpServerPort;
    }

    public void setSmtpServerPort(int smtpServerPort) {
        this.smtpServerPort = smtpServerPort;
    }

    public boolean isAcceptCloudPrint() {
        return acceptCloudPrint;
    }

    public void setAcceptCloudPrint(boolean acceptCloudPrint) {
        this.acceptCloudPrint = acceptCloudPrint;
    }

    public String getMyDocFolder() {
        return myDocFolder;
    }

    public void setMyDocFolder(String myDocFolder) {
        this.myDocFolder = myDocFolder;
    }

    public String[] getMobiFileFilter() {
        return mobiFileFilter;
    }

    public void setMobiFileFilter(String[] mobiFileFilter) {
        this.mobiFileFilter = mobiFileFilter;
    }
}
