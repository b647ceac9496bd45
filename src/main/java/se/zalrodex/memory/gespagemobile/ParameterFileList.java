package se.zalrodex.memory.gespagemobile;

import java.util.ArrayList;
import java.util.List;

/**
 * The folders the folder watch (or advanced scan) service watches.
 */
public class ParameterFileList {
    private List<ParameterFile> watchList = new ArrayList<>();

    public List<ParameterFile> getWatchList() {
        return watchList;
    }

    public void setWatchList(List<ParameterFile> watchList) {
        this.watchList = watchList;
    }
}
