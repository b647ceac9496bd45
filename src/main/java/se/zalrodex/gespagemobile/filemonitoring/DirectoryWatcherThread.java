package se.zalrodex.gespagemobile.filemonitoring;

import java.util.List;

import se.zalrodex.gespagemobile.filemonitoring.plugin.FolderInput;
import se.zalrodex.gespagemobile.filemonitoring.plugin.InputInterface;
import se.zalrodex.gespagemobile.filemonitoring.plugin.SmbInput;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.gespagemobile.ParameterFile;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

/**
 * One per parameter file. Picks local or SMB access, applies the init setting once, then hands
 * over to the input's folder scan.
 */
public class DirectoryWatcherThread extends Thread {

    private ParameterFile pf;
    private final Log log = new Log(this.getClass().getName());
    private boolean runThread = true;

    public DirectoryWatcherThread(ParameterFile _pf) {
        super("Directory main watch Thread Start " + _pf.getName());
        pf = _pf;
        log.setLogToConcole(RemoteCommon.staticSP.isDebug());
    }

    @Override
    public void run() {
        if (pf.isWatchSubfoldersOnly()) {
            log.setLogStandardData("[" + pf.getName() + "] Start watching for subfolders in folder" + pf.getDirectoryToWatch());
        } else {
            log.setLogStandardData("[" + pf.getName() + "] Start watching for files in folder" + pf.getDirectoryToWatch());
        }

        //First of all adopt the initsettings
        //Setting.init=0 /No handling at boot, then just go to monitoring
        //Setting.init=1 /Do handling all files in directory (only if they are not being tested at boot for concurrent access)
        //Setting.init=2 /Flush watcher.directory to watch when booting watching thread
        InputInterface input;
        // An empty SMB login means a local folder. FolderInput gets no init call.
        if (pf.getSmbLogin().isEmpty()) {
            input = new FolderInput();
        } else {
            input = new SmbInput();
            input.init(false, pf.getSmbLogin(), pf.getSmbPwd(), pf.getDirectoryToWatch(), pf.getUseDFS());
        }

        // Any init value other than 1 or 2 goes straight to monitoring.
        if (pf.getInitSettings() == 1) {//We need to handle old file or folders inside folder
            log.setLogStandardData("[" + pf.getName() + "] We are set to handle all data in folder: " + pf.getDirectoryToWatch());
            List<String> dir;
            if (pf.isWatchSubfoldersOnly()) {
                dir = input.getDirectoryList(pf.getDirectoryToWatch(), true);
                log.setLogStandardData("[" + pf.getName() + "] INIT is set to handle un handled subfolder in " + pf.getDirectoryToWatch() + ", number of dirs: " + (dir == null ? 0 : dir.size()));
            } else {
                dir = input.getDirectoryList(pf.getDirectoryToWatch(), false);
                log.setLogStandardData("[" + pf.getName() + "] INIT is set to handle un handled files in " + pf.getDirectoryToWatch() + " number of files: " + (dir == null ? 0 : dir.size()));
            }

            //Filter temp file we can get for concurent access
            if (dir != null && !dir.isEmpty()) {
                for (String f : dir) {
                    // Temp files left by concurrent access are skipped. A null from createTmp also
                    // skips the entry, so it is not processed at boot.
                    if (!input.isTmpFile(f)) {
                        String fTmp = input.createTmp(pf.getDirectoryToWatch(), f);
                        if (fTmp != null) {//Tmp created thread can start
                            log.setLogDebugData("[" + pf.getName() + "] INIT, new thread for " + f);
                            // The same input instance is shared by every process thread started
                            // here.
                            DirectoryWatcherProcessThread t = new DirectoryWatcherProcessThread(pf, f, fTmp, input);
                            t.start();
                            //Process one entry at a time
                            try {
                                // Joining makes the backlog run one entry at a time, and
                                // monitoring starts only after all of it is done.
                                t.join();
                            } catch (InterruptedException ex) {
                                log.setLogData("[" + pf.getName() + "] Interruppted when processing " + f, ex);
                            }
                            log.setLogDebugData("[" + pf.getName() + "] INIT, thread done " + f);
                        }
                    }
                }
            }
        } else if (pf.getInitSettings() == 2) {//Setting.init=2 /Flush watcher.directory to watch when booting watching thread
            log.setLogStandardData("[" + pf.getName() + "] We are set to delate all files and foler from: " + pf.getDirectoryToWatch());
            // Removes the watched folder itself, not just its contents. It is recreated below, so
            // this must stay before the create.
            input.doDeleteFolder(pf.getDirectoryToWatch());//clean up the whole folder
        }//End of initsettings

        //Ensure the root directory exists
        input.doCreateFolderIfNotExist(pf.getDirectoryToWatch());

        //Start monitoring
        input.scanFolder(pf);
    }

    public boolean isRunThread() {
        return runThread;
    }

    public void setRunThread(boolean runThread) {
        this.runThread = runThread;

    }

}
