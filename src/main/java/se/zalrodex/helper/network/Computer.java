package se.zalrodex.helper.network;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Computer {

    /** The local host name, "localhost" when it cannot be resolved. */
    public String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            return "localhost";
        }
    }

    /** The local host name cut to at most length characters. */
    public String getLocalServerName(int length) {
        String name = getLocalHostName();
        return name.length() > length ? name.substring(0, length) : name;
    }
}
