package se.zalrodex.memory.gespagemobile;

/**
 * Reply to the work mode request: 0 SMTP, fetch mail, print and folder watch; 1 print and folder
 * watch; 2 SMTP and print.
 */
public class WorkMode {
    private int ret_code;
    private int service_mode;

    public int getRet_code() {
        return ret_code;
    }

    public void setRet_code(int ret_code) {
        this.ret_code = ret_code;
    }

    public int getService_mode() {
        return service_mode;
    }

    public void setService_mode(int service_mode) {
        this.service_mode = service_mode;
    }
}
