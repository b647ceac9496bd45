/*
 * Polls an SMB location through an Smbj helper instead of watching it for events: scanFolder lists
 * the share in a loop, claims each file not ending in ".tmp" by renaming it with that suffix, and
 * starts a DirectoryWatcherProcessThread for it, handing itself over so the thread can use the
 * upload, delete and in-use methods. init must run before any share access; it keeps the four
 * connection values in fields so a later call without data reconnects with the same settings.
 * nbRetries links the two, counting scan failures that reconnecting did not clear.
 */
package se.zalrodex.gespagemobile.filemonitoring.plugin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import se.zalrodex.gespagemobile.filemonitoring.DirectoryWatcherProcessThread;
import se.zalrodex.helper.Smbj;
import se.zalrodex.helper.error.MobiPrintBadDocumentException;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.gespagemobile.ParameterFile;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

public class SmbInput implements InputInterface
{
    private final Smbj smbj = new Smbj();
    private final Log log = new Log(this.getClass().getName());
    /**
     * Connection settings from the last init call that supplied data; they are reused by
     * init(false) during retries, and smbUrl also appears in the stop message.
     */
    private String credentialUser = null;
    private String credentialPwd = null;
    private String smbUrl = null;
    private String useDFS = null;
    /**
     * Raised by each failed scan and reset to 0 by every init whose smbj.init call does not throw.
     */
    private int nbRetries = 0;

    /**
     * Returns the list of the files contained in the configured SMB location.
     *
     * @param path not used, the location comes from init()
     *
     * @return list of the files, or null on error
     */
    @Override
    public List<String> getDirectoryList(String path)
    {
        List<String> dirList = null;
        try
        {
            // The path argument is ignored; the listed location is the one smbj was initialised
            // with.
            dirList = smbj.getList();
        } catch (Exception ex)
        {
            // On failure null is returned, and the isEmpty call in scanFolder then throws, which
            // is treated there as a failed scan.
            log.setLogStandardData("getDirectoryList: " + ex.getMessage());
        }
        return dirList;
    }

    /**
     * Initialize the connection to the SMB share
     *
     * @param debug not used
     * @param data user, password, SMB url and DFS setting; if absent the
     * previous values are reused
     */
    @Override
    public void init(boolean debug, Object... data)
    {
        try
        {
            // With fewer than four values the stored settings stay unchanged; a non-String value
            // throws ClassCastException, which the last catch logs.
            if (data != null && data.length >= 4)
            {
                credentialUser = (String) data[0];
                credentialPwd = (String) data[1];
                smbUrl = (String) data[2];
                useDFS = (String) data[3];

            }
            smbj.init(credentialUser, credentialPwd, smbUrl, useDFS);
            // Only reached when smbj.init did not throw, so a failed reconnect leaves the retry
            // count as it was.
            nbRetries = 0;
        } catch (MobiPrintBadDocumentException ex)
        {
            log.setLogData("init: ", ex);
        } catch (IOException ex)
        {
            log.setLogData("init: ", ex);
        } catch (Exception e)
        {
            log.setLogData("init: ", e);
        }
    }

    @Override
    public List<String> getDirectoryList(String directoryToWatch, boolean foldersOnly)
    {
        // foldersOnly is ignored and the plain listing is returned.
        return getDirectoryList(directoryToWatch);
    }

    @Override
    public void doDeleteFolder(String directoryToWatch)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void doCreateFolderIfNotExist(String directoryToWatch)
    {
    }

    @Override
    public boolean isFileInUse(String fileToTest)
    {
        return smbj.isFileInUse(fileToTest);
    }

    @Override
    public boolean doMoveFile(String sFileIn, String sFileOut)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Delete a specified file
     *
     * @param sFileName filename that should be delete
     * @return true if all is fines otherwise return false
     */
    @Override
    public boolean doDeleteFile(String sFileName)
    {
        try
        {
            smbj.doDeleteFile(sFileName);
            return true;
        } catch (Exception ex)
        {
            log.setLogData("doDeleteFile: ", ex);
        }
        return false;
    }

    @Override
    public String testPath(String sLocation)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isTmpFile(String sFile)
    {
        // Matches the suffix createTmp appends, so files already claimed by an earlier scan are
        // not claimed again.
        return sFile.endsWith(".tmp");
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
        boolean ok = false;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        DataInputStream inStream;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Multipart boundary; the body opens with "--*****" and closes with "--*****--".
        String boundary = "*****";
        // Each read takes at most 1 MiB, even though the buffer is larger.
        int maxBufferSize = 1 * 1024 * 1024;
        String urlString = RemoteCommon.staticMobilePrintURL + "/gespage/FlowUpload";
        log.setLogDebugData("Upload document to: " + urlString);
        try
        {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty(
                    "Content-Type",
                    "multipart/form-data;boundary=" + boundary);
            dos = new DataOutputStream(conn.getOutputStream());
            log.setLogDebugData("Sending data");
            // Part header: the boundary line, a Content-Disposition naming the field "upload" with
            // documentName as file name, then a blank line that ends the headers.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes(
                    "Content-Disposition: form-data; name=\"upload\"; filename=\""
                    + documentName + "\"" + lineEnd);
            dos.writeBytes(lineEnd);
            log.setLogDebugData("Data sent");
            byte[] buffer = new byte[16 * 1024 * 1024];
            InputStream fileInputStream = smbj.getStream(fileName);
            int bufferSize;
            try
            {
                // Copies until read returns -1 at end of stream.
                while ((bufferSize = fileInputStream.read(buffer, 0, maxBufferSize)) > 0)
                {
                    dos.write(buffer, 0, bufferSize);
                }
            } finally
            {
                // Runs even if a write fails, so both the returned stream and the one smbj holds
                // get closed.
                fileInputStream.close();
                smbj.closeStream();
            }

            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens
                    + lineEnd);
            dos.flush();
            dos.close();

        } catch (MalformedURLException ex)
        {
            log.setLogData("From ServletCom CLIENT REQUEST:", ex);
        } catch (IOException ioe)
        {
            log.setLogData("From ServletCom CLIENT REQUEST:", ioe);
        }
        // conn is null only when the URL could not be built or opened; in that case the server is
        // never asked for a response.
        if (conn == null)
        {
            return ok;
        }
        try
        {
            inStream = new DataInputStream(conn.getInputStream());
            String str;
            // ok becomes true if any response line is exactly "UPLOAD OK" once trimmed; other
            // lines are logged as errors but do not clear it.
            while ((str = inStream.readLine()) != null)
            {
                if (str.trim().matches("UPLOAD OK"))
                {
                    log.setLogDebugData("UPLOAD IS COMPLEAT");
                    ok = true;
                } else
                {
                    log.setLogStandardErrorData("ERROR IN UPLOAD");
                }
                log.setLogDebugData("Server response is: " + str);
            }
            inStream.close();
        } catch (IOException ioex)
        {
            log.setLogData("From (ServerResponse): ", ioex);
        }
        return ok;
    }

    @Override
    public void scanFolder(ParameterFile pf)
    {
        do
        {
            // A missing share, a failed listing or any other exception in this block counts as one
            // failed attempt.
            try
            {
                List<String> dir = getDirectoryList(pf.getDirectoryToWatch());
                if (!dir.isEmpty())
                {
                    for (String f : dir)
                    {
                        if (!isTmpFile(f))
                        {
                            String fTmp = createTmp(pf.getDirectoryToWatch(), f);
                            if (fTmp != null)
                            {
                                log.setLogDebugData("[" + pf.getName() + "] INIT, new thread for " + f);
                                new DirectoryWatcherProcessThread(pf, f, fTmp, this).start();
                            }
                        }
                    }
                }
            } catch (Exception e)
            {
                // Example with pf.getNbRetries() of 3 and a share that stays unreachable: the
                // count goes 1, 2, 3 with a timeout sleep after each, and on the fourth failure 4
                // > 3 stops scanning. If init reconnects, the count returns to 0 and the loop goes
                // on normally.
                nbRetries++;
                init(
                        false);
                if (nbRetries > pf.getNbRetries())
                {
                    log.setLogStandardErrorData("Unable to connect to " + smbUrl + ". STOP SCAN FOLDER. Please check configuration and restart service");
                    break;
                } else if (nbRetries > 0)
                {
                    try
                    {
                        // The timeout is taken as seconds; a value of 10 sleeps 10,000 ms.
                        Thread.sleep(pf.getTimeoutWatching() * 1000);
                    } catch (
                            InterruptedException ex)
                    {
                        log.setLogStandardData("scanFolder: " + ex.getMessage());
                        break;
                    }
                }
            }
            try
            {
                // The fixed 5 s pause between scans is skipped while a failed reconnect is
                // pending, because the timeout sleep above has already waited.
                if (nbRetries == 0)
                {
                    Thread.sleep(5000);
                }
            } catch (InterruptedException ex)
            {
                log.setLogStandardData("scanFolder: " + ex.getMessage());
                break;
            }
        } while (true);

    }

    @Override
    public String createTmp(String sDir, String sFileName)
    {
        // Renaming is the claim: a file renamed here is skipped by later scans, and null tells
        // scanFolder to start no thread for it.
        String sFileNameTmp = sFileName + ".tmp";
        if (smbj.renameTo(sFileName, sFileNameTmp))
        {
            return sFileNameTmp;
        } else
        {
            log.setLogStandardErrorData("unable to rename " + sFileName + " to " + sFileNameTmp);
            return null;
        }
    }
}
