/*
 * Runs the print service against a local AppServer. Each test writes job JSON files into
 * data/printjobs/site6, starts a MainPrintThread and waits until the server's status log shows the
 * expected last entry. Each log line is a job id followed by a stage number or the word deleted,
 * so the whole log is compared as one string. runUntil owns the server's and the thread's
 * lifetimes and stops both in finally, even after a timeout.
 */
package se.zalrodex.gespagemobile.printing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import appserver.AppServer;
import se.zalrodex.documents.print.PrintRulesTest;
import se.zalrodex.memory.gespagemobile.ParameterPrinting;
import se.zalrodex.memory.gespagemobile.ParameterStandard;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

/** The print job through MainPrintThread and PrintThread against the app-server stand-in. */
class PrintJobTest {

    @TempDir
    Path data;
    @TempDir
    Path temp;

    /**
     * A time in the yyyy-MM-dd HH:mm:ss form the job files carry, moved into the past to age a
     * job.
     */
    private static String hoursAgo(int hours) {
        return LocalDateTime.now().minusHours(hours).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Writes one job file. more is raw JSON appended after printStage, so it must start with a
     * comma.
     */
    private void job(long id, int stage, String receivedTime, String more) throws Exception {
        Files.writeString(Files.createDirectories(data.resolve("printjobs/site6")).resolve(id + ".json"),
                "{\"cloudprintingOid\":" + id + ",\"userId\":\"u" + id + "\",\"docName\":\"doc" + id + ".pdf\",\"filename\":\"doc"
                + id + ".pdf\",\"printerDocDev\":\"PDF\",\"receivedTime\":\"" + receivedTime + "\",\"printStage\":" + stage + more + "}");
    }

    /** Runs the print service until the stand-in's status log holds last, and returns that log. */
    private String runUntil(String last) throws Exception {
        AppServer server = AppServer.start(0, data);
        RemoteCommon.staticGespageAppLocation = "http://localhost:" + server.port();
        RemoteCommon.staticSP = new ParameterStandard();
        RemoteCommon.staticSP.setTempFolder(temp + "/");
        RemoteCommon.staticSiteName = "site6";
        ParameterPrinting pp = new ParameterPrinting();
        // Retention of 48 h for finished jobs and 24 h for error stages, matching the ages used in
        // the expiry test.
        pp.setPrintingThreads(2);
        pp.setRemoveDocTime(48);
        pp.setRemoveDocErrorTime(24);
        pp.setPdfEngine(2);
        MainPrintThread m = new MainPrintThread("5", pp, 1);
        m.start();
        Path log = data.resolve("printjobs/status.log");
        try {
            // Polls up to 120 times 500 ms apart, about 60 s. If last never appears, the partial
            // log is still returned, so the failing assertion shows it.
            for (int i = 0; i < 120 && !(Files.exists(log) && Files.readString(log).contains(last)); i++) {
                Thread.sleep(500);
            }
            return Files.exists(log) ? Files.readString(log) : "";
        } finally {
            m.setRunThread(false);
            server.stop();
        }
    }

    @Test
    void pageRangeOfAPendingPdfIsPrinted() throws Exception {
        long id = System.currentTimeMillis();
        // Stage 1, a three-page document, with only pages 2 to 3 to print.
        job(id, 1, hoursAgo(0), ",\"pages\":3,\"printPages\":\"2-3\",\"pageSet\":\"none\",\"copies\":1,"
                + "\"duplex\":\"none\",\"color\":true,\"portrait\":true,\"format\":\"A4\"");
        try (PDDocument doc = PrintRulesTest.pdf(3)) {
            doc.save(data.resolve("printjobs/site6/doc" + id + ".pdf").toFile());
        }
        // The job is logged at stage 3, then at stage 9.
        assertEquals(id + " 3\n" + id + " 9\n", runUntil(id + " 9"));
        try (PDDocument out = PDDocument.load(PrintRulesTest.printed(id).toFile())) {
            // Only the two requested pages reach the output.
            assertEquals(2, out.getNumberOfPages());
        }
    }

    @Test
    void expiredJobsAreDeletedAndErrorStagesNotPrinted() throws Exception {
        job(1, 6, hoursAgo(25), "");  // error stage past the 24 h error retention
        job(2, 4, hoursAgo(23), "");  // error stage within it: kept, not printed
        job(3, 9, hoursAgo(49), "");  // past the 48 h retention
        job(4, 9, hoursAgo(47) + ".0", "");  // within it (as a SQL timestamp prints)
        job(5, 9, "yesterday", "");   // unreadable time
        // Only jobs 1, 3 and 5 are deleted. Jobs 2 and 4 stay, and no job is printed, since the
        // log holds no stage lines.
        assertEquals("1 deleted\n3 deleted\n5 deleted\n", runUntil("5 deleted"));
    }
}
