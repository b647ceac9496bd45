package se.zalrodex.operatingsystem.standard;

import java.io.File;

import se.zalrodex.helper.FilesHelper;
import se.zalrodex.helper.error.PlatformException;

/**
 * The operating system the service runs on. Linux, Windows and macOS are supported.
 */
public class Platform {

    /** JVM argument naming the install folder (the one holding conf/GespagePrintAgent.conf). */
    public static final String CORE_LOCATION = "se.zalrodex.gespage.core";

    /** The running platform, or PlatformException when the system is not supported. */
    public OS getPlatform() throws PlatformException {
        String name = System.getProperty("os.name", "").toLowerCase();
        if (name.startsWith("linux")) {
            return new OS("linux");
        } else if (name.startsWith("windows")) {
            return new OS("windows");
        } else if (name.startsWith("mac")) {
            return new OS("mac");
        }
        throw new PlatformException("Operating system not supported: " + System.getProperty("os.name"));
    }

    public static class OS {

        private final String platform;

        OS(String platform) {
            this.platform = platform;
        }

        /** "linux", "windows" or "mac". */
        public String getPlatform() {
            return platform;
        }

        /** The system temp folder, ending in a separator. */
        public String getTemp_Directory() {
            return new FilesHelper().testPath(System.getProperty("java.io.tmpdir"));
        }

        /**
         * The install folder, ending in a separator: the JVM argument se.zalrodex.gespage.core
         * when set, else the parent of the folder that holds the running code (install/ for
         * install/lib/service.jar, target/ for target/classes). "" when neither is known.
         */
        public String getGespageCoreLocation() {
            String dir = System.getProperty(CORE_LOCATION, "").trim();
            if (dir.isEmpty()) {
                try {
                    File code = new File(Platform.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                    File holder = code.isFile() ? code.getAbsoluteFile().getParentFile() : code.getAbsoluteFile();
                    dir = holder == null || holder.getParentFile() == null ? "" : holder.getParentFile().getPath();
                } catch (Exception ex) {
                    return "";
                }
            }
            return dir.isEmpty() ? "" : new FilesHelper().testPath(dir);
        }
    }
}
