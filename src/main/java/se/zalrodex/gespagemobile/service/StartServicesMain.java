/*
 * Outer startup thread. Its constructor logs the platform name and version and throws
 * PlatformException when plat.getPlatform() does. Its run method builds StartServices, which
 * blocks through its connection retries, then starts it. When either the connection or the
 * platform check fails, it ends the whole JVM with status 0.
 */
package se.zalrodex.gespagemobile.service;

import se.zalrodex.helper.error.GespageMobileServiceException;
import se.zalrodex.helper.error.PlatformException;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.operatingsystem.standard.Platform;

public class StartServicesMain extends Thread {

    private final Platform plat = new Platform();
    private final Log log = new Log(this.getClass().getName());

    public StartServicesMain() throws PlatformException {
        super("Gespage Mobile Main Starting Thread");        
        log.setLogStandardData("--> INIT Gespage Mobile Main Thread");
        log.setLogStandardData("RUNNING ON: " + plat.getPlatform().getPlatform());
        log.setLogStandardData("VERSION: " + Version.AppVersion + "." + Version.AppMinor + "(" + Version.AppComment + ")");
    }
    
    @Override
    public void run() {
        try {
            new StartServices().start();
        } catch (GespageMobileServiceException ex) {
            log.setLogData("Unable to connect to Gespage, give up and stop service", ex);
            System.exit(0);
        } catch (PlatformException ex) {
            log.setLogData("Operating system is not supported by Gespage Mobile, stop service", ex);
            System.exit(0);
        }

    }
    
}
