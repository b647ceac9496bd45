package se.zalrodex.gespagemobile.filemonitoring.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

import se.zalrodex.gespagemobile.filemonitoring.DirectoryWatcherProcessThread;
import se.zalrodex.gespagemobile.helper.Upload;
import se.zalrodex.helper.FilesHelper;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.gespagemobile.ParameterFile;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

public class FolderInput implements InputInterface
{
    private final Log log = new Log(this.getClass().getName());
    private final Upload up = new Upload();
    private final FilesHelper file = new FilesHelper();

    public FolderInput()
    {
        log.setLogToConcole(RemoteCommon.staticSP.isDebug());
    }
    @Override
    public void init(boolean debug, Object... data)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<String> getDirectoryList(String fname)
    {
        return file.getDirectoryList(fname);
    }

    @Override
    public List<String> getDirectoryList(String directoryToWatch, boolean foldersOnly)
    {
        return file.getDirectoryList(directoryToWatch, foldersOnly);
    }

    @Override
    public void doDeleteFolder(String directoryToWatch)
    {
        file.doDeleteFolder(directoryToWatch);
    }

    @Override
    public void doCreateFolderIfNotExist(String directoryToWatch)
    {
        file.doCreateFolderIfNotExist(directoryToWatch);
    }

    /**
     * Tests whether a file is currently in use
     *
     * @param fileToTest the file to test
     * @return true if the file is in use
     */
    @Override
    public boolean isFileInUse(String fileToTest)
    {
        return file.isFileInUse(fileToTest);
    }

    /**
     * Move file to another location
     *
     * @param sFileIn source
     * @param sFileOut destination
     * @return true if all is fines otherwise return false
     */
    @Override
    public boolean doMoveFile(String sFileIn, String sFileOut)
    {
        return file.doMoveFile(sFileIn, sFileOut);
    }

    /**
     * Delete a specified file
     *
     * @param sFile filename that should be delete
     * @return true if all is fines otherwise return false
     */
    @Override
    public boolean doDeleteFile(String sFile)
    {
        return file.doDeleteFile(sFile);
    }

    @Override
    public String testPath(String sLocation)
    {
        return file.testPath(sLocation);
    }

    /**
     * Local folders have no temporary files
     *
     * @param sFile filname
     * @return always false
     */
    @Override
    public boolean isTmpFile(String sFile)
    {
        return false;
    }

    /**
     * upload a file as a stream to the server "gespage"
     *
     * @param documentName the original file Name
     * @param fileName the filename to send to the server
     * @return true if all is fine
     */
    @Override
    public boolean uploadFile(String documentName, String fileName)
    {
        return up.uploadFile(documentName, fileName);
    }

    @Override
    public void scanFolder(ParameterFile pf)
    {
        WatchKey watchKey;
        try
        {
            File dir = new File(pf.getDirectoryToWatch());
            Path myDir = dir.toPath();
            boolean isFolder = false;
            boolean folderIssues = false;
            try
            {
                isFolder = (Boolean) Files.getAttribute(myDir, "basic:isDirectory", LinkOption.NOFOLLOW_LINKS);
            } catch (NoSuchFileException e)
            {
                folderIssues = true;
            }

            if (folderIssues)
            {
                isFolder = file.doCreateFolders(pf.getDirectoryToWatch());
            }

            if (isFolder)
            {
                log.setLogDebugData("[" + pf.getName() + "] Folder " + myDir + " is present in system");
                try (WatchService watcher = myDir.getFileSystem().newWatchService())
                {
                    myDir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
                    while ((watchKey = watcher.take()) != null)
                    {
                        for (WatchEvent<?> event : watchKey.pollEvents())
                        {
                            // OVERFLOW carries no file name
                            if (event.kind() != StandardWatchEventKinds.OVERFLOW)
                            {
                                new DirectoryWatcherProcessThread(pf, event.context().toString(), event.context().toString(), this).start();
                            }
                        }
                        if (!watchKey.reset())
                        {
                            log.setLogStandardErrorData("[" + pf.getName() + "] " + pf.getDirectoryToWatch() + " can no longer be watched, stop thread");
                            break;
                        }
                    }
                }
            } else
            {
                log.setLogStandardErrorData("[" + pf.getName() + "] " + pf.getDirectoryToWatch() + " is not a folder, stop thread");
            }
        } catch (IOException ex)
        {
            log.setLogData("[" + pf.getName() + "] Unable to find folder, thread is stoped", ex);
        } catch (InterruptedException ex)
        {
            log.setLogData("[" + pf.getName() + "] thread was interupted", ex);
        }
    }

    @Override
    public String createTmp(String sDir, String sFileName)
    {
        return sFileName;
    }
}
