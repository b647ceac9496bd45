/*
 * Holds one connection to an SMB share and a folder inside it, and offers listing, in-use checks,
 * deletion, renaming and reading of files in that folder. init must run first: it parses the
 * location into host, optional port, share and folder, then connects and authenticates. Every
 * later call resolves names through path(). The client, share and folder are shared by all threads
 * using the object, while the file opened by getStream is kept per thread, so closeStream closes
 * the handle that the same thread opened.
 */
package se.zalrodex.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.protocol.commons.EnumWithValue.EnumUtils;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import se.zalrodex.helper.error.MobiPrintBadDocumentException;
import se.zalrodex.helper.logger.Log;

/**
 * One folder on an SMB share, through the smbj library. File names are relative to that folder.
 */
public class Smbj {

    private final Log log = new Log(this.getClass().getName());
    /**
     * Closed and replaced on each init.
     */
    private SMBClient client;
    /**
     * Null until init connects; getList checks for this and throws IOException.
     */
    private DiskShare share;
    /**
     * Folder inside the share, with backslash separators and no trailing one; "" means the share
     * root.
     */
    private String folder = "";
    // Each process thread streams its own file
    private final ThreadLocal<File> stream = new ThreadLocal<>();

    /**
     * Connects to the share of smbUrl, smb://host[:port]/share/folder/ or \\host\share\folder.
     *
     * @param useDFS "true" or "1" resolves DFS paths
     */
    public void init(String user, String password, String smbUrl, String useDFS) throws MobiPrintBadDocumentException, IOException {
        // A repeated init closes the previous client and its connections before a new one is
        // built.
        if (client != null) {
            client.close();
        }
        share = null;
        String[] p = smbUrl.replaceFirst("(?i)^smb:", "").replace('\\', '/').replaceFirst("^/+", "").split("/", 3);
        if (p.length < 2 || p[0].isEmpty() || p[1].isEmpty()) {
            throw new MobiPrintBadDocumentException("Bad SMB location " + smbUrl);
        }
        client = new SMBClient(SmbConfig.builder().withDfsEnabled("true".equalsIgnoreCase(useDFS) || "1".equals(useDFS)).build());
        String[] host = p[0].split(":");
        // A port after the colon is parsed as a number, so a non-numeric port throws
        // NumberFormatException.
        Connection con = host.length > 1 ? client.connect(host[0], Integer.parseInt(host[1])) : client.connect(host[0]);
        share = (DiskShare) con.authenticate(new AuthenticationContext(user, password.toCharArray(), "")).connectShare(p[1]);
        // Trailing slashes are dropped and slashes become backslashes, so "in/new/" becomes
        // "in\new".
        folder = p.length > 2 ? p[2].replaceFirst("/+$", "").replace('/', '\\') : "";
    }

    private String path(String name) {
        return folder.isEmpty() ? name : folder + "\\" + name;
    }

    /** Names of the files (not folders) in the folder */
    public List<String> getList() throws IOException {
        if (share == null) {
            throw new IOException("Not connected to the SMB share");
        }
        List<String> names = new ArrayList<>();
        for (FileIdBothDirectoryInformation f : share.list(folder)) {
            // Entries with the directory attribute are skipped, so only plain file names are
            // returned.
            if (!EnumUtils.isSet(f.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                names.add(f.getFileName());
            }
        }
        return names;
    }

    /** True when the file cannot be opened for writing with no sharing; a missing file is not in use */
    public boolean isFileInUse(String name) {
        // Asking for no share access fails while any other handle is open on the file; a
        // successful open is closed at once by the try block.
        try (File f = share.openFile(path(name), EnumSet.of(AccessMask.GENERIC_WRITE), null, EnumSet.noneOf(SMB2ShareAccess.class), SMB2CreateDisposition.FILE_OPEN, null)) {
            return false;
        } catch (SMBApiException e) {
            // Only STATUS_OBJECT_NAME_NOT_FOUND counts as free; any other status, such as a
            // sharing or access violation, reports the file in use.
            return e.getStatus() != NtStatus.STATUS_OBJECT_NAME_NOT_FOUND;
        } catch (Exception e) {
            return true;
        }
    }

    public void doDeleteFile(String name) {
        share.rm(path(name));
    }

    public boolean renameTo(String name, String newName) {
        // DELETE access is needed for an SMB rename; the new name is resolved inside the same
        // folder through path().
        try (File f = share.openFile(path(name), EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)) {
            f.rename(path(newName));
            return true;
        } catch (Exception e) {
            log.setLogData("Unable to rename " + name + " to " + newName, e);
            return false;
        }
    }

    /** Opens the file for reading; closeStream() closes it */
    public InputStream getStream(String name) throws IOException {
        // FILE_SHARE_READ lets other readers open the file but blocks writers and deleters while
        // this handle is open.
        File f = share.openFile(path(name), EnumSet.of(AccessMask.GENERIC_READ), null, EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, null);
        // The handle is kept per thread so that closeStream can find it; call closeStream on the
        // same thread before that thread's next getStream.
        stream.set(f);
        return f.getInputStream();
    }

    public void closeStream() {
        File f = stream.get();
        if (f != null) {
            // Closing the file releases the server handle, and removing it from the slot makes a
            // second closeStream call do nothing.
            f.close();
            stream.remove();
        }
    }
}
