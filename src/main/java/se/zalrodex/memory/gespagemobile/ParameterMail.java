/*
 * Bean that holds the connection and security settings of one polled mailbox. Values are stored
 * unchecked. Numeric fields left unset read as 0, so authent 0 means a password login and
 * clientType 0 falls under a known user. In Connector an authent of 1 means OAuth2, with tenant
 * and client naming the sign-in tenant and app.
 */
package se.zalrodex.memory.gespagemobile;

/**
 * Settings of one mailbox of the fetch mail service.
 */
public class ParameterMail {
    /**
     * The mailbox address as configured; it need not equal mailUserName, which is the login name.
     */
    private String email;
    /** plugin to load: POP3, IMAP_PUCH, IMAP_PULL, EWS365_PULL or EWS_PULL */
    private String mailType;
    /** 3 guest, 5 anonymous, else known user */
    private int clientType;
    private String mailServerAddress;
    /**
     * 0 when unset; there is no range check here.
     */
    private int mailPort;
    /**
     * Chooses between the plain and the SSL variant of the protocol.
     */
    private boolean mailSSL;
    private String mailUserName;
    /**
     * Under OAuth2 this holds a secret, so it should not be logged.
     */
    private String mailPassword;
    /**
     * A domain string kept apart from the user name.
     */
    private String domainName;
    /**
     * The name of the folder inside the mailbox.
     */
    private String mailFolder;
    /** seconds between two polls; -1 when the mailbox pushes */
    private int mailsyncTime;
    /**
     * A plain int with no unit stated here; 0 when unset.
     */
    private int timeout;
    /**
     * When empty or null, no trust setting is passed on.
     */
    private String trustCertFrom;
    /** password login or OAuth2 (tenant, client, password as client secret) */
    private int authent;
    /**
     * Read together with client only when authent selects OAuth2.
     */
    private String tenant;
    private String client;
    /**
     * 0 when unset; nothing here enforces the limit.
     */
    private int mailSecMaxDocuments;
    private String mailSecCode;
    /**
     * An int code with no values defined in this bean.
     */
    private int includePrintCodeType;
    /**
     * A string set apart from mailSecCode.
     */
    private String customSecCode;

    /**
     * The accessors below only read and write the fields; none of them checks, trims or copies a
     * value.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMailType() {
        return mailType;
    }

    public void setMailType(String mailType) {
        this.mailType = mailType;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public String getMailServerAddress() {
        return mailServerAddress;
    }

    public void setMailServerAddress(String mailServerAddress) {
        this.mailServerAddress = mailServerAddress;
    }

    public int getMailPort() {
        return mailPort;
    }

    public void setMailPort(int mailPort) {
        this.mailPort = mailPort;
    }

    public boolean isMailSSL() {
        return mailSSL;
    }

    public void setMailSSL(boolean mailSSL) {
        this.mailSSL = mailSSL;
    }

    public String getMailUserName() {
        return mailUserName;
    }

    public void setMailUserName(String mailUserName) {
        this.mailUserName = mailUserName;
    }

    public String getMailPassword() {
        return mailPassword;
    }

    public void setMailPassword(String mailPassword) {
        this.mailPassword = mailPassword;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getMailFolder() {
        return mailFolder;
    }

    public void setMailFolder(String mailFolder) {
        this.mailFolder = mailFolder;
    }

    public int getMailsyncTime() {
        return mailsyncTime;
    }

    public void setMailsyncTime(int mailsyncTime) {
        this.mailsyncTime = mailsyncTime;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getTrustCertFrom() {
        return trustCertFrom;
    }

    public void setTrustCertFrom(String trustCertFrom) {
        this.trustCertFrom = trustCertFrom;
    }

    public int getAuthent() {
        return authent;
    }

    public void setAuthent(int authent) {
        this.authent = authent;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public int getMailSecMaxDocuments() {
        return mailSecMaxDocuments;
    }

    public void setMailSecMaxDocuments(int mailSecMaxDocuments) {
        this.mailSecMaxDocuments = mailSecMaxDocuments;
    }

    public String getMailSecCode() {
        return mailSecCode;
    }

    public void setMailSecCode(String mailSecCode) {
        this.mailSecCode = mailSecCode;
    }

    public int getIncludePrintCodeType() {
        return includePrintCodeType;
    }

    public void setIncludePrintCodeType(int includePrintCodeType) {
        this.includePrintCodeType = includePrintCodeType;
    }

    public String getCustomSecCode() {
        return customSecCode;
    }

    public void setCustomSecCode(String customSecCode) {
        this.customSecCode = customSecCode;
    }
}
