/*
 * Bean for the server's reply listing pending print jobs: a return code and the jobs themselves.
 */
package se.zalrodex.memory.gespagemobile;

import java.util.ArrayList;
import java.util.List;

import se.zalrodex.web.entity.Cloudprinting;

/**
 * Pending print jobs of a site.
 */
public class PrintJobList {
    /**
     * Defaults to 0 when the reply sets no code.
     */
    private int ret_code;
    /**
     * Starts empty, so a reply without jobs yields an empty list, not null.
     */
    private List<Cloudprinting> pendingJobs = new ArrayList<>();

    public int getRet_code() {
        return ret_code;
    }

    public void setRet_code(int ret_code) {
        this.ret_code = ret_code;
    }

    public List<Cloudprinting> getPendingJobs() {
        return pendingJobs;
    }

    public void setPendingJobs(List<Cloudprinting> pendingJobs) {
        this.pendingJobs = pendingJobs;
    }
}
