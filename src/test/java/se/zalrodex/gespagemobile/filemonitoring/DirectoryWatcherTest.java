/*
 * Exercises the folder-watch path. DirectoryWatcherThread watches a local folder or an SMB share,
 * and each file it picks up goes to DirectoryWatcherProcessThread. That thread posts a job JSON to
 * the local AppServer under data/jobs/folder and uploads the file under data/uploads. setUp starts
 * a new server for each test and rewrites the static RemoteCommon settings, so every test gets its
 * own folders. Some tests run a watcher thread and poll for results; others call process to handle
 * one file synchronously, which keeps the order of jobs predictable.
 */
package se.zalrodex.gespagemobile.filemonitoring;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.share.DiskShare;

import appserver.AppServer;
import se.zalrodex.gespagemobile.filemonitoring.plugin.FolderInput;
import se.zalrodex.gespagemobile.filemonitoring.plugin.SmbInput;
import se.zalrodex.memory.gespagemobile.ParameterFile;
import se.zalrodex.memory.gespagemobile.ParameterStandard;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

/** Folder-watch jobs against the app-server stand-in; the SMB test needs the samba share of .ci/run. */
class DirectoryWatcherTest {

    // the samba share that .ci/run sets up
    static final String SMB_HOST = "localhost", SMB_SHARE = "scan", SMB_USER = "scanuser", SMB_PWD = "scan-pass";

    /**
     * An instance field, not static, so each test starts with an empty watch folder and an empty
     * job folder.
     */
    @TempDir
    Path tmp;
    Path data, watch;
    AppServer server;

    @BeforeEach
    void setUp() throws IOException {
        data = Files.createDirectories(tmp.resolve("data"));
        watch = Files.createDirectories(tmp.resolve("box1"));
        // A new server on a free port for each test. Both the app location and the mobile print
        // URL point at it, since the code under test reads both.
        server = AppServer.start(0, data);
        RemoteCommon.staticGespageAppLocation = RemoteCommon.staticMobilePrintURL = "http://localhost:" + server.port();
        RemoteCommon.staticSiteName = "site1";
        RemoteCommon.staticSP = new ParameterStandard();
        RemoteCommon.staticSP.setTempFolder(tmp + "/");
        RemoteCommon.staticSP.setRemoteScanDirectory(Files.createDirectories(tmp.resolve("remote")) + "/");
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    /**
     * Baseline settings: the user comes from the file name via %username%_%date%, flow 1, one
     * retry and a watch timeout of 1. Tests change single fields on the returned object.
     */
    ParameterFile pf(String dir) {
        ParameterFile pf = new ParameterFile();
        pf.setName("t");
        pf.setDirectoryToWatch(dir);
        pf.setTimeoutWatching(1);
        pf.setFlowOid(1);
        pf.setFetchUserNameFrom("fromfile");
        pf.setFilenamePattern("%username%_%date%");
        pf.setPrintServerName("srv1");
        pf.setNbRetries(1);
        return pf;
    }

    Thread watch(ParameterFile pf) throws InterruptedException {
        // A daemon thread, so a watcher that never ends cannot keep the JVM alive after the test.
        Thread t = new DirectoryWatcherThread(pf);
        t.setDaemon(true);
        t.start();
        // Returns once the watcher blocks or has ended. Files written afterwards therefore arrive
        // while it is already watching, not before it registered the folder.
        await(() -> t.getState() == Thread.State.WAITING || t.getState() == Thread.State.TIMED_WAITING || !t.isAlive());
        return t;
    }

    /** Handles one file the way the watcher does, in this thread. */
    void process(ParameterFile pf, String name) {
        // run, not start, so the file is handled on the test thread and its job exists when this
        // returns.
        new DirectoryWatcherProcessThread(pf, name, name, new FolderInput()).run();
    }

    static void await(BooleanSupplier ok) throws InterruptedException {
        // Up to 150 polls 100 ms apart, about 15 s, then one final check that asserts.
        for (int i = 0; i < 150 && !ok.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(ok.getAsBoolean(), "timed out");
    }

    List<JsonNode> jobs() {
        List<JsonNode> r = new ArrayList<>();
        // Sorted by file name. The catch below also covers the folder not existing before the
        // first job, so polling simply continues.
        try (Stream<Path> s = Files.list(data.resolve("jobs/folder"))) {
            for (Path p : (Iterable<Path>) s.sorted()::iterator) {
                r.add(new ObjectMapper().readTree(p.toFile()));
            }
        } catch (IOException e) {
            // none yet
        }
        return r;
    }

    String upload(String name) throws IOException {
        // The server's stored copy of an uploaded file, looked up under its document name.
        return Files.readString(data.resolve("uploads").resolve(name));
    }

    @Test
    void localFileBecomesJobWithUserFromName() throws Exception {
        watch(pf(watch + "/"));
        Files.writeString(watch.resolve("jdoe_20250101.pdf"), "PDF1");
        // Both must hold: the job appears and the source file is removed, so a job without cleanup
        // times out.
        await(() -> jobs().size() == 1 && !Files.exists(watch.resolve("jdoe_20250101.pdf")));
        JsonNode job = jobs().get(0);
        assertEquals("jdoe", job.path("userId").asText());
        assertEquals(1, job.path("flowOid").asLong());
        assertEquals("site1", job.path("serverId").asText());
        assertEquals("jdoe_20250101.pdf", job.path("jobs").get(0).path("documentName").asText());
        assertEquals("PDF1", upload("jdoe_20250101.pdf"));
    }

    @Test
    void localWatchOutlivesAnOverflow() throws Exception {
        Thread t = watch(pf(watch + "/"));
        for (int i = 0; i < 5000; i++) { // more events at once than a watch key holds: OVERFLOW
            Files.createFile(watch.resolve(i + ".lck"));
        }
        // Gives the burst of events time to arrive before checking that the thread is back to
        // WAITING.
        Thread.sleep(1000);
        // Only WAITING counts, so the watcher must still be alive and blocked after the overflow.
        await(() -> t.getState() == Thread.State.WAITING);
        Files.writeString(watch.resolve("jdoe_2.pdf"), "after");
        // Exactly one job: the 5000 .lck files make none, and the pdf written after the overflow
        // is still seen.
        await(() -> jobs().size() == 1);
    }

    @Test
    void httpsUploadKeepsTheJvmCertificateChecks() throws IOException {
        // Saved so the assertions can show that uploadFile leaves the JVM-wide defaults as they
        // were.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // Binds a free port and then closes it, so the https URL points at a port with nothing
        // listening and the upload fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            RemoteCommon.staticMobilePrintURL = "https://localhost:" + closed.getLocalPort();
        }
        // A failed connection comes back as false, not as an exception.
        assertFalse(new SmbInput().uploadFile("a.pdf", "a.pdf"));
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    void localSubfolderWithTwoFilesBecomesOneJob() throws Exception {
        ParameterFile pf = pf(watch + "/");
        // With subfolders only and the user taken from the folder, a new subfolder becomes one job
        // holding all its files.
        pf.setWatchSubfoldersOnly(true);
        pf.setFetchUserNameFrom("folder");
        watch(pf);
        Path sub = Files.createDirectory(watch.resolve("job1"));
        Files.writeString(sub.resolve("a.pdf"), "A");
        Files.writeString(sub.resolve("b.pdf"), "B");
        // The whole subfolder is removed once it is handled.
        await(() -> jobs().size() == 1 && !Files.exists(sub));
        JsonNode job = jobs().get(0);
        // machineName is the print server name plus the watched folder's last name: srv1 and box1.
        assertEquals("srv1/box1", job.path("machineName").asText());
        assertEquals(2, job.path("jobs").size());
        assertEquals("a.pdf", job.path("jobs").get(0).path("documentName").asText());
        assertEquals("b.pdf", job.path("jobs").get(1).path("documentName").asText());
        assertEquals("A", upload("a.pdf"));
        assertEquals("B", upload("b.pdf"));
    }

    @Test
    void fileOnSambaShareBecomesJob() throws Exception {
        // A random folder for each run keeps leftovers on the shared samba share from interfering.
        String dir = "t" + UUID.randomUUID().toString().substring(0, 8);
        try (SMBClient client = new SMBClient();
                DiskShare share = (DiskShare) client.connect(SMB_HOST).authenticate(
                        new AuthenticationContext(SMB_USER, SMB_PWD.toCharArray(), "")).connectShare(SMB_SHARE)) {
            share.mkdir(dir);
            // FILE_CREATE makes the open fail if the file already exists.
            try (com.hierynomus.smbj.share.File f = share.openFile(dir + "\\alice_1.pdf", EnumSet.of(AccessMask.GENERIC_WRITE),
                    null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_CREATE, null); OutputStream out = f.getOutputStream()) {
                out.write("SMB".getBytes());
            }
            ParameterFile pf = pf("smb://" + SMB_HOST + "/" + SMB_SHARE + "/" + dir + "/");
            pf.setSmbLogin(SMB_USER);
            pf.setSmbPwd(SMB_PWD);
            pf.setUseDFS("false");
            watch(pf);
            // Listing an emptied folder returns . and .., so a size of 2 means the file was
            // removed.
            await(() -> jobs().size() == 1 && share.list(dir).size() == 2); // only . and .. left
            assertEquals("alice", jobs().get(0).path("userId").asText());
            assertEquals("SMB", upload("alice_1.pdf"));
            // Removes the folder recursively before the refused-login case.
            share.rmdir(dir, true);

            // a refused login is retried nbRetries times, then the scan stops
            pf.setSmbPwd("wrong");
            // join waits up to 10 s; a thread still alive after that means the scan kept retrying.
            Thread t = watch(pf);
            t.join(10000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    void fileNamePatterns() throws Exception {
        ParameterFile adv = pf(watch + "/"); // advanced scan: flow -1, user and scan from "user_scan_x"
        adv.setFlowOid(-1);
        adv.setFilenamePattern("_");
        // jdoe_42_scan.pdf gives user jdoe and scan 42. a.b_7_x.pdf puts a dot in the user part.
        // jdoe_scan.pdf has no number.
        for (String f : new String[]{"jdoe_42_scan.pdf", "a.b_7_x.pdf", "jdoe_scan.pdf"}) {
            Files.writeString(watch.resolve(f), f);
            process(adv, f);
        }
        ParameterFile user = pf(watch + "/"); // "%username%_%date%"
        // jdoe_20240101_2.pdf has an extra field after the date; jdoe-20240101.pdf lacks the _
        // separator.
        for (String f : new String[]{"jdoe_20240101_2.pdf", "jdoe-20240101.pdf"}) {
            Files.writeString(watch.resolve(f), f);
            process(user, f);
        }
        ParameterFile folder = pf(watch + "/");
        folder.setFetchUserNameFrom("folder");
        Files.writeString(watch.resolve("x.pdf"), "x");
        // x.pdf lies directly in box1, so taking the user from the folder gives no user and a
        // machineName of srv1/box1.
        process(folder, "x.pdf");

        List<JsonNode> jobs = jobs();
        // Six jobs: files that do not fit their pattern still make a job, only without user or
        // scan.
        assertEquals(6, jobs.size());
        assertEquals("jdoe", jobs.get(0).path("userId").asText());
        assertEquals(42, jobs.get(0).path("advscanOid").asLong());
        assertEquals("a.b", jobs.get(1).path("userId").asText()); // only the extension is cut off
        assertEquals(7, jobs.get(1).path("advscanOid").asLong());
        assertTrue(jobs.get(2).path("userId").isNull() && jobs.get(2).path("advscanOid").isNull()); // name does not fit
        assertEquals("jdoe", jobs.get(3).path("userId").asText()); // the first field takes as little as it can
        assertTrue(jobs.get(4).path("userId").isNull()); // name does not fit
        assertEquals("srv1/box1", jobs.get(5).path("machineName").asText());
        assertTrue(jobs.get(5).path("userId").isNull());
    }

    @Test
    void ignoredExtensionsAreLeftAlone() throws Exception {
        ParameterFile pf = pf(watch + "/");
        // Only .part is listed, yet .lck and .PART are left too. So .lck is skipped without being
        // listed, and the extension match ignores case.
        pf.setIgnorFileExt(new String[]{".part"});
        for (String f : new String[]{"a_1.lck", "b_1.part", "c_1.PART", "d_1.pdf"}) {
            Files.writeString(watch.resolve(f), f);
            process(pf, f);
        }
        assertEquals(1, jobs().size());
        // d comes from d_1.pdf under %username%_%date%.
        assertEquals("d", jobs().get(0).path("userId").asText());
        String[] left = watch.toFile().list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{"a_1.lck", "b_1.part", "c_1.PART"}, left);
    }

    @Test
    void onAppServerFileIsMovedToRemoteScanFolder() throws Exception {
        ParameterFile pf = pf(watch + "/");
        // On the app server the file is moved instead of uploaded.
        pf.setRunningOnAppServer(true);
        Files.writeString(watch.resolve("jdoe_1.pdf"), "R");
        process(pf, "jdoe_1.pdf");
        // The remote scan directory ends in /, so the file name is appended to it directly.
        String moved = RemoteCommon.staticSP.getRemoteScanDirectory() + "jdoe_1.pdf";
        assertEquals(moved, jobs().get(0).path("jobs").get(0).path("fileName").asText());
        assertEquals("R", Files.readString(Path.of(moved)));
        assertFalse(Files.exists(watch.resolve("jdoe_1.pdf")));
        // No upload folder exists, so nothing went to the server over HTTP.
        assertFalse(Files.exists(data.resolve("uploads")));
    }

    @Test
    void initSettings() throws Exception {
        Files.writeString(watch.resolve("old_1.pdf"), "old");
        ParameterFile pf = pf(watch + "/");
        pf.setInitSettings(1); // handle what is there at start
        watch(pf);
        // The file that was present before start is processed.
        await(() -> jobs().size() == 1 && !Files.exists(watch.resolve("old_1.pdf")));
        assertEquals("old", jobs().get(0).path("userId").asText());

        Path other = Files.createDirectories(tmp.resolve("box2"));
        Files.writeString(other.resolve("gone_1.pdf"), "x");
        ParameterFile flush = pf(other + "/");
        flush.setInitSettings(2); // empty the folder at start
        // watch returns once the thread waits, and the flush is already done by then.
        watch(flush);
        assertTrue(Files.isDirectory(other));
        // The folder itself is kept but emptied.
        assertEquals(0, other.toFile().list().length);
        // Still one job, so the flushed file made none.
        assertEquals(1, jobs().size());
    }
}
