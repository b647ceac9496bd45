/*
 * Runs RemoteService against a local AppServer whose data folder holds no parameter files and a
 * plain file named jobs. It checks the form each failure reaches the caller in: a missing
 * parameter gives null, a failed job post throws InternalServerErrorException, and a print job
 * with no file gives an empty string.
 */
package se.zalrodex.gespagemobile.rmservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.InternalServerErrorException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import appserver.AppServer;
import se.zalrodex.memory.gespagemobile.ParameterMailList;
import se.zalrodex.memory.gespagemobile.RetCode;
import se.zalrodex.memory.mail.SMTPJobs;

class RemoteServiceTest {

    @TempDir
    Path data;

    @Test
    void failuresReachTheCallersInTheFormTheyHandle() throws Exception {
        // The server creates jobs/smtp under this path before storing a posted job, so the plain
        // file makes that fail and the post is answered with 500.
        Files.writeString(data.resolve("jobs"), "a file where the job folders belong");
        // Port 0 lets the server pick a free port, which port() reads back.
        AppServer server = AppServer.start(0, data);
        RemoteService rm = new RemoteService("http://localhost:" + server.port());
        try {
            // nothing set up on the server: null (StartServices then skips fetch mail)
            assertNull(rm.getParamFetchMail(ParameterMailList.class));
            // a 500 reply: the exception ThreadSmtp catches
            assertThrows(InternalServerErrorException.class, () -> rm.doPostAddNewSMTPJobs(RetCode.class, new SMTPJobs()));
            // a job without file: "" (PrintThread retries)
            assertEquals("", rm.getPrintJobFile("7", data.resolve("7.pdf").toString()));
        } finally {
            // Closed in finally so the client and the server's threads end even when an assertion
            // fails.
            rm.close();
            server.stop();
        }
    }
}
