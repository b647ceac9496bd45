package se.zalrodex.gespagemobile.service;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

import se.zalrodex.helper.error.PlatformException;

/**
 * This is the main Start point for GespageMobile services
 *
 */
public class Main implements WrapperListener {

    private StartServicesMain m_app;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        // Start the application.  If the JVM was launched from the native
        //  Wrapper then the application will wait for the native Wrapper to
        //  call the application's start method.  Otherwise the start method
        //  will be called immediately.

        WrapperManager.start(new Main(), args);
    }

    /**
     * Private constructor, instances are only created by main
     */
    private Main() {
    }

    @Override
    public Integer start(String[] strings) {
        try {
            m_app = new StartServicesMain();
            m_app.start();
        } catch (PlatformException ex) {

            ex.printStackTrace(System.err);
            return 203;
        }

        // Just return null here.
        return null;
    }

    @Override
    public int stop(int exitCode) {
        m_app.stop();

        return exitCode;
    }

    @Override
    public void controlEvent(int event) {
        if (!WrapperManager.isControlledByNativeWrapper() && (event == WrapperManager.WRAPPER_CTRL_C_EVENT || event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT || event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT)) {
            WrapperManager.stop(0);
            // Will not get here.
        }
    }
}
