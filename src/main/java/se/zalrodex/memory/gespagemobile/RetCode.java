package se.zalrodex.memory.gespagemobile;

/**
 * Reply of the application server to a post or update, 200 on success.
 */
public class RetCode {
    private int ret_code;

    public int getRet_code() {
        return ret_code;
    }

    public void setRet_code(int ret_code) {
        this.ret_code = ret_code;
    }
}
