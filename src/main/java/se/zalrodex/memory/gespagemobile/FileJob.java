/*
 * Bean that groups the files of one watched-folder pass with the flow, server, folder, user and
 * machine they belong to. Each field is reached only through plain getters and setters.
 */
package se.zalrodex.memory.gespagemobile;

import java.util.ArrayList;
import java.util.List;

import se.zalrodex.memory.mail.EmailDocList;

/**
 * Files found in a watched folder, posted to the application server.
 */
public class FileJob {
    private long flowOid;
    private String serverId;
    private String folder;
    private String userId;
    /**
     * A boxed Long, so it can stay null when no advanced-scan id applies.
     */
    private Long advscanOid;
    private String machineName;
    /**
     * Starts as an empty list. getJobs hands out this list itself, so adding to it changes this
     * job, and setJobs replaces the reference outright.
     */
    private List<EmailDocList> jobs = new ArrayList<>();

    public long getFlowOid() {
        return flowOid;
    }

    public void setFlowOid(long flowOid) {
        this.flowOid = flowOid;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getAdvscanOid() {
        return advscanOid;
    }

    public void setAdvscanOid(Long advscanOid) {
        this.advscanOid = advscanOid;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public List<EmailDocList> getJobs() {
        return jobs;
    }

    public void setJobs(List<EmailDocList> jobs) {
        this.jobs = jobs;
    }
}
