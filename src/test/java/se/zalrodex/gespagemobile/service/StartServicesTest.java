/*
 * Drives StartServices against one local AppServer, started once for the class, that serves work
 * mode 1 and the standard, printing and folder-watch parameters from JSON files. Each test
 * connects by setting the location system property before construction. It then runs the whole
 * start, or calls single private steps by reflection. The results are read back from static fields
 * of RemoteCommon. System properties are cleared after each test, and the start thread that work
 * mode 1 leaves running is interrupted at the end.
 */
package se.zalrodex.gespagemobile.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import appserver.AppServer;
import se.zalrodex.helper.network.Computer;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;
import se.zalrodex.operatingsystem.standard.Platform;

class StartServicesTest {

    /**
     * System property holding the app-server URL; when it is set, getInstallLocation returns it
     * ahead of anything in the agent configuration.
     */
    private static final String LOCATION = "se.zalrodex.gespage.location";
    @TempDir
    static Path data;
    @TempDir
    static Path install;
    private static AppServer server;
    private static String serverUrl;

    @BeforeAll
    static void startAppServer() throws Exception {
        Files.writeString(data.resolve("workmode.json"), "{\"ret_code\":200,\"service_mode\":1,\"serverVersion\":\"8.2\"}");
        standard("https", "443");
        Files.writeString(data.resolve("printing.json"), "{\"printingThreads\":2,\"removeDocTime\":48,\"removeDocErrorTime\":24,\"pdfEngine\":2}");
        Files.writeString(data.resolve("folderwatch.json"), "{\"watchList\":[]}");
        server = AppServer.start(0, data);
        serverUrl = "http://localhost:" + server.port();
    }

    @AfterAll
    static void stopAll() {
        // the print watchdog started by work mode 1 ends when interrupted
        Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Gespage Mobile Start Thread")).forEach(Thread::interrupt);
        server.stop();
    }

    @AfterEach
    void clearProperties() {
        System.clearProperty(LOCATION);
        System.clearProperty(Platform.CORE_LOCATION);
    }

    /**
     * The server reads standard.json again on each request, so rewriting it changes what the next
     * parameter load sees.
     */
    private static void standard(String prot, String port) throws Exception {
        Files.writeString(data.resolve("standard.json"), "{\"debug\":false,\"userInterfaceProt\":\"" + prot
                + "\",\"userInterfaceIP\":\"print.example\",\"userInterfacePort\":\"" + port + "\"}");
    }

    /**
     * The constructor takes the URL from the property, which is why it is set first; the first
     * test checks it landed in RemoteCommon.staticGespageAppLocation.
     */
    private static StartServices connected() throws Exception {
        System.setProperty(LOCATION, serverUrl);
        return new StartServices();
    }

    /**
     * Only no-argument methods can be called this way; setAccessible lifts the private check.
     */
    private static Object call(StartServices s, String method) throws Exception {
        Method m = StartServices.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(s);
    }

    @Test
    void startConnectsLoadsParametersAndStartsTheServicesOfTheWorkMode() throws Exception {
        StartServices s = connected();
        assertEquals(serverUrl, RemoteCommon.staticGespageAppLocation);
        s.run();
        // The temp folder comes from the platform default, not from the served JSON.
        assertEquals(new Platform().getPlatform().getTemp_Directory(), RemoteCommon.staticSP.getTempFolder());
        assertEquals("https://print.example", RemoteCommon.staticMobilePrintURL);
        // work mode 1: the print service runs
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("Gespage Mobile Start Thread") && t.isAlive()));
    }

    @Test
    void mobilePrintUrlKeepsOtherPorts() throws Exception {
        StartServices s = connected();
        // Changed after connecting and restored to 443 in finally, because the data folder is
        // shared and the other tests expect the default port.
        standard("https", "7190");
        try {
            call(s, "loadCommonParameter");
        } finally {
            standard("https", "443");
        }
        // 7190 is not the default https port, so it stays in the URL.
        assertEquals("https://print.example:7190", RemoteCommon.staticMobilePrintURL);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "http://gespage.example:9000 | GespageIP=other.example;SiteName=s1 | http://gespage.example:9000 |",
        " | GespageIP=gs.example;GespageMobilePort=7443;GespagePort=7180;SSL=true;SiteName=siteA | https://gs.example:7443 | siteA",
        " | GespageIP=gs.example;GespagePort=7190;SSL=false | http://gs.example:7190 |",
        " | GespageIP=gs.example | https://gs.example:7181 |",
        " | GespagePort=80;SSL=false | http://localhost |",
        " | SiteName=siteB | http://localhost:7180 | siteB",
        " | | http://localhost:7180 |"})
    void locationFromJvmArgumentElseAgentConfElseDefault(String jvmArg, String conf, String location, String site)
            throws Exception {
        StartServices s = connected();
        System.setProperty(Platform.CORE_LOCATION, install.toString());
        Files.createDirectories(install.resolve("conf"));
        // Deleted first because the install folder is shared by all rows, so a row with no conf
        // must not see the previous row's file.
        Files.deleteIfExists(install.resolve("conf/GespagePrintAgent.conf"));
        if (conf != null) {
            // Semicolons in the row become the line breaks of the conf file.
            Files.writeString(install.resolve("conf/GespagePrintAgent.conf"), conf.replace(';', '\n'));
        }
        if (jvmArg == null) {
            System.clearProperty(LOCATION);
        } else {
            System.setProperty(LOCATION, jvmArg);
        }
        assertEquals(location, call(s, "getInstallLocation"));
        // With no site in the row, the site name falls back to getLocalServerName(15) of the
        // computer.
        assertEquals(site == null ? new Computer().getLocalServerName(15) : site, RemoteCommon.staticSiteName);
    }
}
