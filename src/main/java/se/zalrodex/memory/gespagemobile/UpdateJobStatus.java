package se.zalrodex.memory.gespagemobile;

/**
 * New print stage of a print job, posted to the application server.
 */
public class UpdateJobStatus {
    private long job_id;
    private int job_status;

    public long getJob_id() {
        return job_id;
    }

    public void setJob_id(long job_id) {
        this.job_id = job_id;
    }

    public int getJob_status() {
        return job_status;
    }

    public void setJob_status(int job_status) {
        this.job_status = job_status;
    }
}
