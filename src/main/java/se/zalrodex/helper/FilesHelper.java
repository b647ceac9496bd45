package se.zalrodex.helper;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.zalrodex.helper.logger.Log;

public class FilesHelper {

    private final Log log = new Log(this.getClass().getName());

    /** The path with a trailing separator, so callers can append names. */
    public String testPath(String path) {
        return path.endsWith("/") || path.endsWith(File.separator) ? path : path + File.separator;
    }

    /** Creates the folder and its parents; true when the folder exists afterwards. */
    public boolean doCreateFolders(String path) {
        File f = new File(path);
        return f.mkdirs() || f.isDirectory();
    }

    public void doCreateFolderIfNotExist(String path) {
        doCreateFolders(path);
    }

    /** Same as rm -fr path. */
    public void doDeleteFolder(String path) {
        delete(new File(path));
    }

    private void delete(File f) {
        File[] children = f.isDirectory() && !Files.isSymbolicLink(f.toPath()) ? f.listFiles() : null;
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    public boolean doDeleteFile(String file) {
        return new File(file).delete();
    }

    /** Moves a file, replacing the target; true on success. */
    public boolean doMoveFile(String from, String to) {
        try {
            Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException ex) {
            log.setLogData("Unable to move " + from + " to " + to, ex);
            return false;
        }
    }

    public boolean renameFileOrDirectory(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    /** Names of the files in the folder (empty when it cannot be read). */
    public List<String> getDirectoryList(String dir) {
        return getDirectoryList(dir, false);
    }

    /** Names of the sub folders when foldersOnly, else of the files, sorted by name. */
    public List<String> getDirectoryList(String dir, boolean foldersOnly) {
        List<String> names = new ArrayList<>();
        File[] list = new File(dir).listFiles();
        if (list != null) {
            Arrays.sort(list);
            for (File f : list) {
                if (foldersOnly ? f.isDirectory() : f.isFile()) {
                    names.add(f.getName());
                }
            }
        }
        return names;
    }

    /**
     * True when the file cannot be opened for writing or another program holds a lock on it. A
     * file that does not exist is not in use.
     */
    public boolean isFileInUse(String file) {
        try (FileChannel ch = FileChannel.open(Paths.get(file), StandardOpenOption.WRITE)) {
            FileLock lock = ch.tryLock();
            if (lock == null) {
                return true;
            }
            lock.release();
            return false;
        } catch (NoSuchFileException ex) {
            return false;
        } catch (IOException | OverlappingFileLockException ex) {
            return true;
        }
    }
}
