package se.zalrodex.memory.staticvalue.gespagmobile;

import se.zalrodex.memory.gespagemobile.ParameterSMTP;
import se.zalrodex.memory.gespagemobile.ParameterStandard;

/**
 * Values shared by all services, set once at start by StartServices.
 */
public class RemoteCommon {
    /** Address of the Gespage application server, e.g. http://localhost:7180 */
    public static String staticGespageAppLocation;
    public static ParameterStandard staticSP;
    public static ParameterSMTP staticPS;
    /** Server/site name whose printers and folders this service handles */
    public static String staticSiteName;
    /** Base URL of the mobile print web interface (uploads go to it) */
    public static String staticMobilePrintURL;
}
