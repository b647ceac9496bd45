/*
 * Starts the mobile service in two stages. The constructor resolves the application server
 * address, then polls the server for a work mode, retrying before it gives up with an exception.
 * Once the thread runs, it loads the standard parameters and, according to the service mode in
 * that work mode, fetches each sub-service's settings from the server and launches the matching
 * worker threads. The server address, site name and parameter objects are shared with other code
 * through static fields on RemoteCommon, so getInstallLocation must run before any RemoteService
 * call, and loadCommonParameter must run before getPrint.
 */
package se.zalrodex.gespagemobile.service;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import se.zalrodex.gespagemobile.StartGespageMobile;
import se.zalrodex.gespagemobile.fetchmail.MainFetchMailThread;
import se.zalrodex.gespagemobile.filemonitoring.DirectoryWatcherThread;
import se.zalrodex.gespagemobile.rmservice.RemoteService;
import se.zalrodex.gespagemobile.smtp.StartSmtp;
import se.zalrodex.helper.FilesHelper;
import se.zalrodex.helper.OpEnvironment;
import se.zalrodex.helper.error.GespageMobileServiceException;
import se.zalrodex.helper.error.PlatformException;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.helper.network.Computer;
import se.zalrodex.memory.gespagemobile.ParameterFile;
import se.zalrodex.memory.gespagemobile.ParameterFileList;
import se.zalrodex.memory.gespagemobile.ParameterMail;
import se.zalrodex.memory.gespagemobile.ParameterMailList;
import se.zalrodex.memory.gespagemobile.ParameterPrinting;
import se.zalrodex.memory.gespagemobile.ParameterSMTP;
import se.zalrodex.memory.gespagemobile.ParameterStandard;
import se.zalrodex.memory.gespagemobile.WorkMode;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;
import se.zalrodex.operatingsystem.standard.Platform;

public class StartServices extends Thread {

    private final Platform plat = new Platform();
    private final Log log = new Log(this.getClass().getName());
    private Computer com = new Computer();
    private final OpEnvironment env = new OpEnvironment(false);
    /**
     * Reused by every method: each one replaces it with a fresh connection and closes it after a
     * single request.
     */
    private RemoteService rm = null;
    /**
     * Set only by a successful constructor; run reads its service mode, and getPrint passes that
     * mode on.
     */
    private WorkMode wm = null;
    private FilesHelper file = new FilesHelper();

    /**
     * Connect to the Gespage application server and prepare the thread
     * @throws GespageMobileServiceException
     * @throws PlatformException
     */
    public StartServices() throws GespageMobileServiceException, PlatformException {
        super("Gespage Mobile Sub Starting Thread");
        log.setLogStandardData("--> INIT Gespage Mobile Sub Thread");

        // Resolved once, so every retry below reuses this address instead of looking it up again.
        String gespageLocation = getInstallLocation();
        int countTest = 0;
        boolean runTest = true;
        boolean runError = true;
        while (runTest) {
            try {
                countTest++;
                rm = new RemoteService(gespageLocation);
                // Sends the version as major plus minor, here "8" + "." + "2.1" = "8.2.1",
                // together with the local server name.
                wm = rm.getWorkMode(WorkMode.class, Version.AppVersion + "." + Version.AppMinor, com.getLocalServerName(15));
                // Closed before the return code is checked, so the connection is released on both
                // the success and the failure path; the catch below closes it when the request
                // throws.
                rm.close();
                // Only return code 200 counts as success; any other code is logged and falls
                // through to the retry logic below.
                if (wm.getRet_code() == 200) {
                    // success found work mode
                    log.setLogStandardData("Success connected to Gespage application server at " + gespageLocation);
                    // Every later RemoteService in run and its helpers connects to this stored
                    // address.
                    RemoteCommon.staticGespageAppLocation = gespageLocation;
                    runError = false;
                    runTest = false;
                    break;
                } else {
                    log.setLogStandardErrorData("Cant start Gespage Mobile service: " + wm.getRet_code() + "\nGespage Location: " + gespageLocation);
                }

            } catch (Exception e) {
                if (rm != null) {
                    rm.close();
                }
                log.setLogData("Error connectiong to Gespage app server", e);
            }
            // error occur,
            // sleep 10 seconds and retry
            // max 48 tries

            if (runError && countTest < 48) {
                // Attempts 1 to 47 each wait 10 seconds after a failure. On attempt 48, countTest
                // is no longer below 48, so the else branch ends the loop, which gives at most 48
                // attempts and about 470 seconds of waiting.
                log.setLogStandardErrorData("[Attempt " + countTest + "] We do a 10 seconds time out and try again to connect to Gespage application server at " + gespageLocation);
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ex) {
                }
            } else if (runError && countTest >= 4) {
                // stop after the last try
                runTest = false;
                break;
            }
        }

        // Still set only after the last failed attempt, because the success path clears it before
        // breaking out.
        if (runError) {
            throw new GespageMobileServiceException(
                    "Cant start Gespage Mobile service, unable to connect to Gespage application at " + gespageLocation
                    + "\nVersion: " + Version.AppVersion + "." + Version.AppMinor);
        }

    }

    @Override
    public void run() {

        try {
            log.setLogStandardData("--> START MAIN Gespage Mobile Thread");
            // Must come first, because getPrint builds its folder from the temp folder that this
            // method sets on RemoteCommon.staticSP.
            loadCommonParameter();
            // Mode 0 starts SMTP, mail fetching, printing and both directory watchers; mode 1
            // starts only printing and directory watching; mode 2 starts only SMTP and printing;
            // any other value starts no sub-service.
            switch (wm.getService_mode()) {
                case 0:
                    log.setLogStandardData("WORK MODE IS SMTP, FECH MAIL, PRINT AND SCAN DIRECTORY");
                    getParamSMTP();
                    getFetchMail();
                    getPrint();
                    getDirectoryWatch();
                    getAdvScanWatch();
                    break;
                case 1:
                    log.setLogStandardData("WORK MODE IS PRINT AND SCAN DIRECTORY");
                    getPrint();
                    getDirectoryWatch();
                    break;
                case 2:
                    log.setLogStandardData("WORK MODE IS SMTP AND PRINT");
                    getParamSMTP();
                    getPrint();
                    break;

            }
        } catch (PlatformException ex) {
            // A PlatformException from loadCommonParameter skips every sub-service, and the thread
            // only logs it and ends.
            log.setLogData("Unable to load service", ex);
        }

    }

    private void getPrint() {
        log.setLogStandardData("STARTING GESPAGE MOBILE PRINTING SERVICE");
        rm = new RemoteService(RemoteCommon.staticGespageAppLocation);
        ParameterPrinting pp = rm.getParamPrinting(ParameterPrinting.class);
        rm.close();
        try {
            // On Linux, a PDF engine of 0 is replaced by engine 2 with forcePrintPDFInImage set to
            // 1; any other engine value, or any other platform, keeps the settings the server
            // sent.
            if (plat.getPlatform().getPlatform().equals("linux")) {
                if (pp.getPdfEngine() == 0) {
                    pp.setForcePrintPDFInImage(1);
                    pp.setPdfEngine(2);
                }
            }
        } catch (PlatformException e) {
            // cant happen,
            // Platform was already tested at this point
        }

        // Creates the printing subfolder under the local temp folder before the printing thread
        // starts.
        file.doCreateFolders(RemoteCommon.staticSP.getTempFolder() + "printing/");
        new StartGespageMobile(pp, wm.getService_mode()).start();
    }

    private void getFetchMail() {
        rm = new RemoteService(RemoteCommon.staticGespageAppLocation);
        ParameterMailList pml = rm.getParamFetchMail(ParameterMailList.class);
        rm.close();
        // A null or empty mail list starts nothing; otherwise one fetch thread starts per
        // configured mailbox, so two entries give two threads.
        if (pml != null && !pml.getMailList().isEmpty()) {
            log.setLogStandardData("STARTING Gespage Mobile FETCH MAIL SERVICE");
            for (ParameterMail pm : pml.getMailList()) {
                new MainFetchMailThread(pm).start();
            }
        } else {
            log.setLogStandardData("Gespage Mobile FETCH MAIL SERVICE IS NOT SETUP, WE DO NOT START");
        }
    }

    private void getParamSMTP() {
        rm = new RemoteService(RemoteCommon.staticGespageAppLocation);
        // Kept in a static field, so the SMTP settings stay reachable through RemoteCommon after
        // this method returns.
        RemoteCommon.staticPS = rm.getParamSMTPService(ParameterSMTP.class);
        rm.close();

        // The document folder is created whether or not the SMTP server is active.
        file.doCreateFolders(RemoteCommon.staticPS.getMyDocFolder());

        if (RemoteCommon.staticPS.isSMTPServerActive()) {
            log.setLogStandardData("LISTNING TO PORT: " + RemoteCommon.staticPS.getSmtpServerPort());
            log.setLogStandardData("Accept Mobile print: " + RemoteCommon.staticPS.isAcceptCloudPrint());
            log.setLogStandardData("MOBILE PRINT FILTER: ");
            int i = 0;
            try {

                // Logs each filter with its index, so a two-entry array logs entries 0 and 1; any
                // exception while reading the array is swallowed, so the SMTP service still
                // starts.
                for (; i <= RemoteCommon.staticPS.getMobiFileFilter().length - 1; i++) {
                    log.setLogStandardData(i + " -->" + RemoteCommon.staticPS.getMobiFileFilter()[i]);
                }
            } catch (RuntimeException e) {
                // problem with filter array, ignore
            } catch (Exception e) {
                // problem with filter array, ignore
            }
            log.setLogStandardData("MAX MEMORY TO USE: " + env.getHeapMaxSize());
            log.setLogStandardData("STARTING GESPAGE MOBILE SMTP SERVICE");
            // start it
            new StartSmtp().start();
        } else {
            log.setLogStandardData("GESPAGE MOBILE SMTP SERVICE IS NOT ACTIVE");
        }
    }
    
    private void getDirectoryWatch() {
        rm = new RemoteService(RemoteCommon.staticGespageAppLocation);
        ParameterFileList pfl = rm.getParamDirectoryWatch(ParameterFileList.class, RemoteCommon.staticSiteName);
        rm.close();
        // A null or empty watch list starts no thread and logs nothing; otherwise one
        // DirectoryWatcherThread starts per entry.
        if (pfl != null && !pfl.getWatchList().isEmpty()) {
            for (ParameterFile pf : pfl.getWatchList()) {
                new DirectoryWatcherThread(pf).start();
            }
        }
    }

    private void getAdvScanWatch() {
        rm = new RemoteService(RemoteCommon.staticGespageAppLocation);
        // Follows the same pattern as getDirectoryWatch but with the advanced scan watch list;
        // both requests use the site name fixed in getInstallLocation.
        ParameterFileList pfl = rm.getParamAdvScanWatch(ParameterFileList.class, RemoteCommon.staticSiteName);
        rm.close();
        if (pfl != null && !pfl.getWatchList().isEmpty()) {
            for (ParameterFile pf : pfl.getWatchList()) {
                new DirectoryWatcherThread(pf).start();
            }
        }
    }    
    
    private void loadCommonParameter() throws PlatformException {
        rm = new RemoteService(RemoteCommon.staticGespageAppLocation);
        RemoteCommon.staticSP = rm.getStandardParam(ParameterStandard.class);
        rm.close();
        // The temp folder from the server is overwritten with this machine's platform temp
        // directory, and that local folder is created next.
        RemoteCommon.staticSP.setTempFolder(plat.getPlatform().getTemp_Directory());

        file.doCreateFolders(RemoteCommon.staticSP.getTempFolder());
        
        // build Gespage Mobile printing URL
        
        String port = RemoteCommon.staticSP.getUserInterfacePort();
        
        if (port.equals("80") || port.equals("443")){
            port = "";
        } else {
            port = ":" + port;
        }
        RemoteCommon.staticMobilePrintURL = RemoteCommon.staticSP.getUserInterfaceProt() + "://" + RemoteCommon.staticSP.getUserInterfaceIP() + port;
        
        log.setLogStandardData("Gespage Mobile printing URL: " + RemoteCommon.staticMobilePrintURL);
    }

    private String getInstallLocation() throws PlatformException {

        // this will have precedence over the install values
        String gespageLocation = env.getJvmArgument("se.zalrodex.gespage.location", "");

        // Stays empty when the JVM argument supplies the location, so the site name then comes
        // from the local server name.
        String sitename = ("");

        // The install configuration is read only when the JVM argument gave no location.
        if (gespageLocation.isEmpty()) {

            String installDir = plat.getPlatform().getGespageCoreLocation();
            Properties systemProps = new Properties();
            boolean foundInstallDir = false;
            if (!installDir.isEmpty()) {
                FileInputStream fis = null;
                try {
                    // get information from GespagePrintAgent.conf
                    fis = new FileInputStream(installDir + "conf/GespagePrintAgent.conf");
                    // The configuration file is read from conf under the detected install
                    // directory, with the two path parts joined directly.
                    systemProps.load(fis);

                    String ip = systemProps.getProperty("GespageIP", "").trim();

                    // first check for gespagemobile port, then for the standard port if not found
                    String port = systemProps.getProperty("GespageMobilePort", "").trim();
                    // GespageMobilePort takes precedence; GespagePort is read only when the mobile
                    // port is absent or blank.
                    if ( port.isEmpty() ) {
                        // check for standard port
                        port = systemProps.getProperty("GespagePort", "").trim();
                    }

                    String ssl = systemProps.getProperty("SSL", "").trim();

                    // Any one of IP, port or SSL being set is enough to build an address; when all
                    // three are blank, foundInstallDir stays false and the fallback below applies.
                    if ((!ip.isEmpty()) || (!port.isEmpty()) || (!ssl.isEmpty())) {
                        if (ip.isEmpty()) {
                            ip = "localhost";
                        }

                        boolean with_ssl = true;
                        // Only the value false, in any letter case, selects http; an empty or any
                        // other SSL value means https.
                        if (ssl.equalsIgnoreCase("false")) {
                            with_ssl = false;
                            gespageLocation = "http";
                        } else {
                            gespageLocation = "https";
                        }

                        if (port.isEmpty()) {
                            if (with_ssl) {
                                port = "7181";
                            } else {
                                port = "7180";
                            }
                        }

                        if (port.equals("80") || port.equals("443")) {
                            port = "";
                        } else {
                            port = ":" + port;
                        }
                        gespageLocation = gespageLocation + "://" + ip + port;
                        foundInstallDir = true;
                    }

                    // The site name is read even when the file yields no address.
                    sitename = systemProps.getProperty("SiteName", "").trim();

                } catch (FileNotFoundException ex) {
                    log.setLogStandardErrorData("Cant find system.properties file: " + installDir + "conf/GespagePrintAgent.conf");
                } catch (IOException ex) {
                    log.setLogStandardErrorData("Cant access system.properties file: " + installDir + "conf/GespagePrintAgent.conf");
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            } else {
                log.setLogStandardErrorData("Installation directory was not detected");
            }

            if (!foundInstallDir) {
                // cant find the Gespage app server location
                log.setLogStandardErrorData("Unable to detect path to Gespage app server, fallback to jvm args or localhost");                
                // fall back to the jvm argument or the local default
                gespageLocation = env.getJvmArgument("se.zalrodex.gespage.location", "http://localhost:7180");
            }
        }

        // Without a SiteName entry, the local server name is used; this value is what both
        // directory watch requests send to the server.
        if (sitename.isEmpty()) {
            sitename = com.getLocalServerName(15);
        }
        RemoteCommon.staticSiteName = sitename;
        log.setLogStandardData("Connecting to Gespage app server on address: " + gespageLocation);
        // The returned address is trimmed, while the logged one is not.
        return gespageLocation.trim();
    }
}
