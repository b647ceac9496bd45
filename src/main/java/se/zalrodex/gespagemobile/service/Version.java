package se.zalrodex.gespagemobile.service;

/**
 * Main version file of the program
 */
public class Version {

    /**
     * Major version number of the application.
     */

    public static final String AppVersion = "8";
    /**
     * Minor version number of the application.
     */

    public static final String AppMinor = "2.1";  
    /**
     * Name of the application.
     */
    public static final String AppName = "Gespage Mobile";

    /**
     * Comment of the application, with the date of the build.
     */
    public static final String AppComment = "(Final build(20200505))";   
}
