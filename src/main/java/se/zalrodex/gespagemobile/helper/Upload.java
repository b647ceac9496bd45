/*
 * Sends one local file as a single multipart/form-data POST to the FlowUpload route under the
 * configured mobile print URL, and reports whether the server's reply has a line reading UPLOAD
 * OK. The request body is written by hand: an opening boundary with the part header, then the raw
 * file bytes, then the closing boundary. Network and file errors are logged and end as false, so
 * callers only ever see the boolean.
 */
package se.zalrodex.gespagemobile.helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

/**
 * Uploads a local file to the app server's FlowUpload, as SmbInput does for a file on a share.
 */
public class Upload {

    private final Log log = new Log(this.getClass().getName());

    public Upload() {
        this.log.setLogToConcole(RemoteCommon.staticSP.isDebug());
    }

    /**
     * @param documentName the original file name
     * @param fileName the local file to send
     * @return true when the server answers UPLOAD OK
     */
    public boolean uploadFile(String documentName, String fileName) {
        String urlString = RemoteCommon.staticMobilePrintURL + "/gespage/FlowUpload";
        log.setLogDebugData("Upload document to: " + urlString);
        boolean ok = false;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // The boundary declared here must match the "--*****" delimiters written into the body
            // below, or the server cannot split the parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(("--*****\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"" + documentName + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // The file is streamed straight into the request rather than loaded into memory; a
                // missing file throws IOException, which is caught below and gives false.
                Files.copy(new File(fileName).toPath(), out);
                out.write("\r\n--*****--\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // Reading the reply is what completes the request; a 4xx or 5xx status makes
            // getInputStream throw IOException, which is handled as a failed upload.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String str;
                while ((str = in.readLine()) != null) {
                    log.setLogDebugData("Server response is: " + str);
                    // Any single line equal to UPLOAD OK after trimming makes the result true; the
                    // remaining lines are still read and logged.
                    ok |= str.trim().equals("UPLOAD OK");
                }
            }
        } catch (IOException ex) {
            log.setLogData("Unable to upload " + fileName, ex);
        }
        // Reached both after an exception and after a reply without UPLOAD OK, so every failure
        // logs this error line.
        if (!ok) {
            log.setLogStandardErrorData("ERROR IN UPLOAD of " + fileName);
        }
        return ok;
    }
}
