/*
 * Standalone entry point that builds StartServices, which blocks while it connects and retries,
 * and then starts its thread; connection or platform failures are only logged, with no exit code.
 */
package se.zalrodex.gespagemobile.service;

import java.util.logging.Level;
import java.util.logging.Logger;

import se.zalrodex.helper.error.GespageMobileServiceException;
import se.zalrodex.helper.error.PlatformException;

public class Smtpserver_test {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        try {
            new StartServices().start();
        } catch (GespageMobileServiceException | PlatformException ex) {
            Logger.getLogger(Smtpserver_test.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
}
